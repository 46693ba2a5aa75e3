/*
 * Stand-in for MPAndroidChart, which no reachable registry serves: what a chart reads of a line.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    Entry getEntryForIndex(int index);

    int getEntryCount();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    /** Dash length and gap in pixels, or null for a solid line. */
    float[] getDashIntervals();
}
