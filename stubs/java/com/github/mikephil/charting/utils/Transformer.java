/*
 * Stand-in for MPAndroidChart, which no reachable registry serves: maps chart values to pixels
 * inside the chart's content rectangle, the y axis pointing up.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {

    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;

    public void prepare(RectF content, float xMin, float xMax, float yMin, float yMax) {
        this.content.set(content);
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public MPPointD getPixelForValues(float x, float y) {
        float xSpan = xMax - xMin == 0 ? 1 : xMax - xMin;
        float ySpan = yMax - yMin == 0 ? 1 : yMax - yMin;
        return new MPPointD(content.left + (x - xMin) / xSpan * content.width(),
                content.bottom - (y - yMin) / ySpan * content.height());
    }
}
