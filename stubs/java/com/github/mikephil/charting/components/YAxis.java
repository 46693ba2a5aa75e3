/*
 * Stand-in for MPAndroidChart, which no reachable registry serves: a y axis, left or right.
 */
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    public enum AxisDependency { LEFT, RIGHT }
}
