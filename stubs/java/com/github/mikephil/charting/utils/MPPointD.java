/*
 * Stand-in for MPAndroidChart, which no reachable registry serves: a point in double pixels.
 */
package com.github.mikephil.charting.utils;

public class MPPointD {

    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
