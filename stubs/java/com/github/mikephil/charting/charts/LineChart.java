/*
 * Stand-in for MPAndroidChart's LineChart, which no reachable registry serves: a View that draws
 * each data set of its LineData as a line in the set's colour, dashed where the set asks for it,
 * scaled to the data's x and y ranges, with the x axis labels and the marker at the highlighted
 * value.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;

public class LineChart extends View {

    private static final int X_LABELS = 6;

    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    /**
     * The description and legend only keep their settings here, since this stub never draws them,
     * while the library draws both by default.
     */
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();
    private final Transformer transformer = new Transformer();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextSize(dp(10));
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlight = new Highlight(x, dataSetIndex);
        invalidate();
    }

    /**
     * The axis argument is ignored, so both sides share one transformer scaled to the exact data
     * ranges, whereas the library keeps one transformer per y axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        float[] r = data == null ? null : data.getRanges();
        float label = textPaint.getTextSize() + dp(4);
        RectF content = new RectF(dp(8), dp(8), getWidth() - dp(8), getHeight() - dp(8));
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= label;
            } else {
                content.top += label;
            }
        }
        if (r == null) {
            transformer.prepare(content, 0, 1, 0, 1);
        } else {
            transformer.prepare(content, r[0], r[1], r[2], r[3]);
        }
        return transformer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library shows its no-data text.
        if (data == null) {
            return;
        }
        Transformer t = getTransformer(YAxis.AxisDependency.LEFT);
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                MPPointD p = t.getPixelForValues(e.getX(), e.getY());
                if (i == 0) {
                    path.moveTo((float) p.x, (float) p.y);
                } else {
                    path.lineTo((float) p.x, (float) p.y);
                }
            }
            linePaint.setColor(set.getColor());
            float[] dash = set.getDashIntervals();
            linePaint.setPathEffect(dash == null ? null : new DashPathEffect(dash, 0));
            canvas.drawPath(path, linePaint);
        }
        float[] r = data.getRanges();
        if (xAxis.isEnabled() && r != null) {
            textPaint.setColor(xAxis.getTextColor());
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float y = bottom ? getHeight() - dp(8) : dp(8) + textPaint.getTextSize();
            // The labels are six evenly spaced x values rounded to whole numbers, not the
            // library's computed intervals passed through a value formatter.
            for (int i = 0; i < X_LABELS; i++) {
                float x = r[0] + (r[1] - r[0]) * i / (X_LABELS - 1);
                String label = String.valueOf(Math.round(x));
                float px = (float) t.getPixelForValues(x, r[2]).x - textPaint.measureText(label) / 2;
                canvas.drawText(label, px, y, textPaint);
            }
        }
        drawMarker(canvas, t);
    }

    private void drawMarker(Canvas canvas, Transformer t) {
        if (marker == null || highlight == null || highlight.getDataSetIndex() >= data.getDataSets().size()) {
            return;
        }
        ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        Entry nearest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (nearest == null || Math.abs(e.getX() - highlight.getX()) < Math.abs(nearest.getX() - highlight.getX())) {
                nearest = e;
            }
        }
        if (nearest != null) {
            MPPointD p = t.getPixelForValues(nearest.getX(), nearest.getY());
            marker.refreshContent(nearest, highlight);
            marker.draw(canvas, (float) p.x, (float) p.y);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
