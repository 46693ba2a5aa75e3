/*
 * Draws a vertical temperature control made of a numbered scale, a base bitmap overlaid by a
 * progress bitmap that is cut off at a draggable thumb on a slider track, and a marker placed at
 * the height of the actual temperature. onDraw lays everything out from the measured size and
 * fixed width and height fractions. The scale pass stores progress_top and progress_height, the Y
 * span from maximum down to minimum, which the thumb, marker, touch handling and setDiff all
 * reuse. Touches move thumbY, clamp it with resetTp, report a fraction 0..1 through OnSeekListener
 * and redraw, while setValue and setDiff move the thumb the other way.
 */
package co.valdadex.zuweie.smokemachine20.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import co.valdadex.zuweie.smokemachine20.R;

public class Thermograph extends View {

    static final String TAG = "Thermograph";

    public final static int THEME_COOK_TEMP = 1;
    public final static int THEME_PROBE1_TEMP = 2;
    public final static int THEME_PROBE2_TEMP = 3;

    private Paint m_mainPaint;
    private Paint m_mainPaint2;

    /**
     * Top and bottom of the scale; setValue and the marker divide by their difference, so they
     * must differ.
     */
    private int m_maxTemp = 100;
    private int m_minTemp = 0;

    // 刻度的分段数
    private int m_scaleNumber = 10;

    boolean bDrawScale = true;
    /**
     * Fields ending in widthf or heightf are fractions of the drawing width or height, while the
     * plain gaps and sizes below are in pixels.
     */
    float scale_tx_widthf = 0.080f;
    float scale_tx_heightf = 0.766f;
    float scale_line_widthf = 0.062f;
    float scale_line_heightf = 0.766f;
    float scale_head_gap_heightf = 0.064f;
    /**
     * Horizontal pixels between the right edge of the label text and the start of each tick line.
     */
    float scale_tx_line_gap = 10;
    /**
     * Pixels reserved above the drawing; onMeasure subtracts it from both sides and onDraw
     * subtracts it from the height and adds it back to Y offsets.
     */
    float tpgbase_top_gap = 30;

    float scale_tx_size = 40;
    int scale_tx_color = 0;

    boolean bDrawThermographBase = true;
    Bitmap m_tgbase;
    float tg_widthf = 0.237f;
    // 温度条与 SCALE 的间隔
    float tg_scale_gap = 15;
    boolean bDrawThermograpProgress = true;
    Bitmap m_tgprogress;
    // 控件的高宽比例
    float hwf = 1.087f;
    boolean bDrawSeekbar = true;
    Bitmap m_seekbar;
    float seekbar_tgb_gap_widthf = 0.244f;
    boolean bDrawThumb = true;
    Bitmap m_thumb;
    float thumb_heightf = 0.073f;
    boolean bDrawArrow = true;
    Bitmap m_arrow;

    boolean bDrawActual = true;
    float actual_label_tx_size;
    float actual_temp_tx_size;
    Bitmap m_actual;

    float thumbX = 0;
    /**
     * -1 means not placed yet; onDraw and setDiff replace it with a Y on the scale once
     * progress_height is known.
     */
    float thumbY = -1;
    /**
     * The last value set, 1 (the top) until then. The first draw places the thumb by it.
     */
    float m_diff = 1;
    /**
     * Y of the maximum temperature; progress_top + progress_height is the Y of the minimum. Both
     * stay 0 until onDraw draws the scale.
     */
    float progress_top;
    float progress_height;

    OnSeekListener onSeekListener;

    public final static int TEMP_UNIT_F = 0x00;
    public final static int TEMP_UNIT_C = 0x01;

    String str_temp_unit = "℃";
    String actual_label = "";
    /**
     * Temperature shown by the marker, in the same units as m_minTemp and m_maxTemp.
     */
    int actual_temp = 75;
    int temp_unit = TEMP_UNIT_C;
    int main_theme = THEME_COOK_TEMP;

    public Thermograph(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.thermograph, 0, 0);

        // Only attributes present in the XML are visited, so an absent attribute leaves its field
        // at the initial value, which is 0 for the two actual text sizes and the scale color.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.thermograph_actual_label_tx_size:
                    actual_label_tx_size =
                            typedArray.getDimensionPixelSize(attr,
                                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                                            getResources().getDisplayMetrics()));
                    break;

                case R.styleable.thermograph_actual_temp_tx_size:
                    actual_temp_tx_size =
                            typedArray.getDimensionPixelSize(attr,
                                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                                            getResources().getDisplayMetrics()));
                    break;

                case R.styleable.thermograph_scale_tx_color:
                    scale_tx_color = typedArray.getColor(attr, Color.GRAY);
                    break;

                case R.styleable.thermograph_scale_tx_size:
                    scale_tx_size = typedArray.getDimensionPixelSize(attr,
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                                    getResources().getDisplayMetrics()));
                    break;


            }
        }
        // The TypedArray is recycled once all values have been copied into fields, as the
        // framework requires.
        typedArray.recycle();
    }

    public void setActualTemp(int actualTemp) {
        actual_temp = actualTemp;
        postInvalidate();
    }

    public void setTempUnit(int tempUnit) {
        temp_unit = tempUnit;
        postInvalidate();
    }

    public String getTempUnit() {
        return temp_unit == TEMP_UNIT_C ? "℃":"℉";
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing height excludes the top gap, so every Y below is offset by tpgbase_top_gap
        // to land in the lower part of the view.
        int canvas_height = getMeasuredHeight() - (int)tpgbase_top_gap;
        int canvas_width = getMeasuredWidth();

        getMainPaint(true);
        float tpgbase_left = 0;
        float tpgbase_right = 0;
        if (bDrawScale) {
            float txs_width = canvas_width * scale_tx_widthf;
            float txs_height = canvas_height * scale_tx_heightf;
            float txs_head_gap = canvas_height * scale_head_gap_heightf + tpgbase_top_gap;
            float line_width = canvas_width * scale_line_widthf;

            // Only this branch sets progress_top and progress_height; if the scale is turned off
            // they stay 0 and the thumb, slider and marker collapse onto the top gap.
            this.progress_height = txs_height;
            this.progress_top = txs_head_gap;
            // thumbY is -1 until the scale is known, so the first draw places the thumb by the
            // last value set, or at the top, which is the maximum.
            if (thumbY < 0) {
                thumbY = ((1 - m_diff) * progress_height) + progress_top;
            }

            // The label step is rounded to an integer: with 0..100 and 10 segments it is 10,
            // giving labels 100, 90 … 0. The last label equals m_minTemp only when the range
            // divides evenly.
            int tempScale = Math.round((m_maxTemp - m_minTemp) / ((float)m_scaleNumber));
            float hpx = txs_height / m_scaleNumber;
            int tempNum = m_maxTemp;
            Paint tx_paint = getTextPaint();
            Rect tr = new Rect();
            tx_paint.getTextBounds("0", 0, 1, tr);
            // Text bounds are measured above the baseline, so tr.top is negative and tx_height is
            // minus the glyph height; subtracting half of it moves the baseline down so each digit
            // is centered on its tick.
            float tx_height = tr.top - tr.bottom;

            PointF drawTxPonit = new PointF(txs_width, txs_head_gap - tx_height / 2);
            PointF drawLP1 = new PointF(txs_width + scale_tx_line_gap, txs_head_gap);
            PointF drawLP2 = new PointF(txs_width + line_width + scale_tx_line_gap, txs_head_gap);

            // m_scaleNumber segments need m_scaleNumber + 1 labels and ticks, one at each end.
            for (int i = 0; i < m_scaleNumber + 1; i++) {
                int o = m_maxTemp - tempScale * i;
                Log.d(TAG, "draw scale tx <"+o+"> on " + drawTxPonit.x + "," + drawTxPonit.y);
                canvas.drawText(String.valueOf(o), drawTxPonit.x, drawTxPonit.y, tx_paint);
                drawTxPonit.y += hpx;
                canvas.drawLine(drawLP1.x, drawLP1.y, drawLP2.x, drawLP2.y, tx_paint);
                drawLP1.y += hpx;
                drawLP2.y += hpx;
            }
        }

        if (bDrawThermographBase) {

            if (m_tgbase == null) {
                m_tgbase = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_thermometer_bg);
            }

            float tgh = m_tgbase.getHeight();

            float tgw = m_tgbase.getWidth();
            float whf = tgw / tgh;

            // The base keeps its bitmap's aspect ratio with its height stretched to the whole
            // drawing height.
            float tgotw = canvas_height * whf;

            // The base starts right of the label and tick columns plus tg_scale_gap; tpgbase_left
            // and tpgbase_right are kept for the slider, arrow and marker placed later.
            float tgotleft = canvas_width * (scale_tx_widthf + scale_line_widthf);
            float tgottop = tpgbase_top_gap;

            tgotleft += tg_scale_gap;

            float tgotright = tgotleft + tgotw;
            float tgotbottom = canvas_height + tpgbase_top_gap;

            tpgbase_left = tgotleft;
            tpgbase_right = tgotright;

            RectF disrect = new RectF(tgotleft, tgottop, tgotright, tgotbottom);
            canvas.drawBitmap(m_tgbase, null, disrect, null);


            if (bDrawThermograpProgress) {
                m_tgprogress = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_thermometer_red);

                if (!isThumbOnTop()) {

                    // cut away the part of the progress above the thumb
                    float clipBottom = thumbY;
                    Paint p2 = getmainPaint2();

                    // The progress bitmap is drawn into an offscreen layer so the DST_OUT
                    // rectangle erases only its pixels above the thumb, not the base already on
                    // the canvas; restore composites what is left.
                    canvas.saveLayer(0, 0, canvas_width, canvas_height + tpgbase_top_gap, p2, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(m_tgprogress, null, disrect, null);
                    p2.setStyle(Paint.Style.FILL);
                    p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                    // The erased band runs from the top of the base down to thumbY, so the visible
                    // fill ends exactly at the thumb.
                    canvas.drawRect(tgotleft, tgottop, tgotright, clipBottom, p2);

                    p2.setXfermode(null);
                    canvas.restore();

                } else {

                    // if thumb is on top then no need for clip.
                    canvas.drawBitmap(m_tgprogress, null, disrect, null);

                }

            }
        }

        if (bDrawSeekbar) {

            if (m_seekbar == null) {
                m_seekbar = BitmapFactory.decodeResource(getResources(), R.mipmap.bt_adjust_bg);
            }

            float sbw = m_seekbar.getWidth();
            float sbh = m_seekbar.getHeight();

            float whf = sbw / sbh;
            // The track is stretched to the scale span, keeping the bitmap's aspect ratio, so its
            // ends match the maximum and minimum ticks.
            sbh = progress_height;
            sbw = sbh * whf;

            float sbleft = tpgbase_right + seekbar_tgb_gap_widthf * canvas_width;
            float tbtop = progress_top;
            float tbright = sbleft + sbw;
            float tbbottom = tbtop + sbh;

            RectF disrect = new RectF(sbleft, tbtop, tbright, tbbottom);

            canvas.drawBitmap(m_seekbar, null, disrect, null);

            if (bDrawThumb) {
                if (m_thumb == null) {
                    m_thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_adjust);
                }

                float tw = m_thumb.getWidth();
                float th = m_thumb.getHeight();

                whf = tw / th;
                // Thumb height is a fraction of the drawing height plus 20 pixels; width follows
                // the bitmap's aspect ratio.
                th = thumb_heightf * canvas_height + 20;
                tw = th * whf;

                // Centers the thumb on the track horizontally and on thumbY vertically.
                sbleft = sbleft + (tbright - sbleft) / 2 - tw / 2;
                tbright = sbleft + tw;
                tbtop = thumbY - th / 2;
                tbbottom = tbtop + th;
                disrect.set(sbleft, tbtop, tbright, tbbottom);
                canvas.drawBitmap(m_thumb, null, disrect, null);

                if (bDrawArrow) {
                    if (m_arrow == null) {
                        m_arrow = BitmapFactory.decodeResource(getResources(), R.mipmap.arrow_left_black);
                    }

                    float arw = m_arrow.getWidth();
                    float arh = m_arrow.getHeight();

                    // Here whf is height over width, the inverse of its earlier use, because the
                    // arrow's width is fixed first.
                    whf = arh / arw;
                    // The arrow fills the gap between the base's right edge and the thumb's left
                    // edge, centered on thumbY.
                    arw = sbleft - tpgbase_right;
                    arh = arw * whf;

                    float arleft = tpgbase_right;
                    float artop = thumbY - arh / 2;
                    float arright = arleft + arw;
                    float arbottom = artop + arh;

                    disrect.set(arleft, artop, arright, arbottom);

                    canvas.drawBitmap(m_arrow, null, disrect, null);
                }
            }
        }

        if (bDrawActual) {
            // The marker bitmap is chosen from main_theme on the first draw and then kept, so a
            // later setMainTheme changes only the number's color; a theme other than the three
            // constants leaves m_actual unset.
            setActualIndexbmp();

            float ai_h = m_actual.getHeight();
            float ai_w = m_actual.getWidth();
            float wh = ai_h / ai_w;

            // The marker spans from the base's left edge to the right edge of the view, with
            // height from its bitmap's aspect ratio.
            ai_w = canvas_width - tpgbase_left;
            ai_h = ai_w * wh;

            // Maps actual_temp onto the scale: with min 0, max 100 and 75, the marker's center is
            // a quarter of progress_height below progress_top.
            float thtop = progress_top + progress_height * ( 1 - ((actual_temp - m_minTemp) / (float)(m_maxTemp - m_minTemp)));
            float ai_top = thtop - ai_h / 2;
            float ai_left = tpgbase_left;
            float ai_bottom = ai_top + ai_h;
            float ai_right = ai_left + ai_w;

            RectF ai_rect = new RectF(ai_left, ai_top, ai_right, ai_bottom);

            canvas.drawBitmap(m_actual, null, ai_rect, null);

            String temp = String.valueOf(actual_temp);
            Rect tr = new Rect();
            // This is the shared m_mainPaint reset by getTextPaint, so its settings are
            // overwritten here and cleared again by reset below.
            Paint tp = getTextPaint();
            tp.setColor(getActualTemptextColor());
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(actual_temp_tx_size);
            tp.getTextBounds(temp, 0, temp.length(), tr);

            // The number is centered in the rightmost 16.2% of the marker and, through the
            // measured bounds, vertically centered on it.
            float tx = ai_right - ai_w * 0.162f / 2;
            float ty = ai_h / 2 + ai_top + (tr.bottom - tr.top) / 2;

            canvas.drawText(temp, tx, ty, tp);

            tp.reset();
            tp.setColor(Color.BLACK);
            tp.setTextAlign(Paint.Align.RIGHT);
            tp.setTextSize(actual_label_tx_size);
            String ti = "Actual " + getTempUnit();
            // The label is right-aligned 10 pixels inside the marker's right edge and 20 pixels
            // above its top.
            tx = ai_right - 10;
            ty = ai_top - 20;
            canvas.drawText(ti, tx, ty, tp);
        }
    }

    @Override

    public boolean onTouchEvent(MotionEvent event) {

        // A disabled view returns false and so does not take the gesture.
        if (!isEnabled()) {
            return false;
        }

        // Every action, down, move or up, moves the thumb to the touch Y; returning true keeps the
        // move events coming.
        thumbX = event.getX();
        thumbY = event.getY();

        // Clamping first keeps the reported fraction and the drawn thumb inside the scale.
        resetTp();

        if (onSeekListener != null) {
            onSeekListener.onSeek(calPercentByTp());
        }

        postInvalidate();

        return true;
    }

    // 计算实际的矩形的高宽。
    @Override
    public void onMeasure(int widthMeasure, int heightMeasure) {
        int w = MeasureSpec.getSize(widthMeasure);
        int h = MeasureSpec.getSize(heightMeasure);

        // Example: 1000 by 2000 gives mh 1087, less than 2000, so the size is 970 by 1057; onDraw
        // then works with a drawing height of 1027.
        int mh = (int)(w * hwf);
        if (mh < h) {
            mh = (int)(w * hwf) - (int)tpgbase_top_gap;
            setMeasuredDimension(w - (int)tpgbase_top_gap, mh);

        } else {
            // When the height is the limit, the width is derived from it and both sides lose the
            // top gap.
            w = (int)(h / hwf);
            setMeasuredDimension(w - (int)tpgbase_top_gap, h - (int)tpgbase_top_gap);
        }
    }

    /**
     * These three setters do not redraw, and setValue reads the range when called, so set them
     * before setValue.
     */
    public void setMaxtemp(int maxtemp) {
        m_maxTemp = maxtemp;
    }

    public void setMintemp(int mintemp) {
        m_minTemp = mintemp;
    }

    public void setScaleTxNumber(int scaleTxNumber) {
        m_scaleNumber = scaleTxNumber;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    /**
     * m_mainPaint is shared by the scale and the marker text; with reset true any settings from an
     * earlier caller are cleared.
     */
    Paint getMainPaint(boolean reset) {
        if (m_mainPaint == null) {
            m_mainPaint = new Paint();
        }
        if (reset) {
            m_mainPaint.reset();
        }

        return m_mainPaint;
    }

    /**
     * Always reset, so the Xfermode and style set during the previous draw do not carry over.
     */
    Paint getmainPaint2() {
        if (m_mainPaint2 == null) {
            m_mainPaint2 = new Paint();
        }
        m_mainPaint2.reset();

        return m_mainPaint2;
    }

    Paint getTextPaint() {
        Paint paint = getMainPaint(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(scale_tx_size);
        paint.setColor(scale_tx_color);
        paint.setAntiAlias(true);

        return paint;
    }

    /**
     * Fraction of the scale at the thumb, 1 at the top and 0 at or below the bottom: with top 100,
     * height 500 and thumbY 350 it is 1 - 250/500 = 0.5.
     */
    public float calPercentByTp() {

        if (thumbY < progress_top) {
            return 1;
        } else if (thumbY >= progress_top + progress_height) {
            return 0;
        } else {
            return 1 - (thumbY - progress_top) / progress_height;
        }
    }

    public void setDiff(float diff) {
        // Inverse of calPercentByTp, with no clamping. It depends on progress_top and
        // progress_height, which are only set in onDraw when the scale is drawn; before that the
        // value waits for the first draw.
        m_diff = diff;
        this.thumbY = progress_height == 0 ? -1 : ((1-diff) * progress_height) + progress_top;
        postInvalidate();
    }

    public void setValue(int value) {
        // Converts a temperature to a scale fraction: with min 0, max 200 and value 150 it is
        // 0.75.
        float df = (float) (value - m_minTemp) / (m_maxTemp - m_minTemp);
        setDiff(df);
    }

    // return -1 : thumb above the top of the scale
    // return 1  : thumb within the scale;
    // return 2  : thumb below the bottom of the scale.
    public int resetTp() {
        // progress_top 是最大值在控件中的 Y 值，progress_top+progress_height 即为最小值在控件中的 Y 值。
        int onBetween = 1;
        // Y grows downward, so a thumb above the scale has a smaller Y than progress_top.
        if (thumbY < progress_top) {
            thumbY = progress_top;
            onBetween = -1;
        } else if (thumbY > progress_top + progress_height) {
            thumbY = progress_top + progress_height;
            onBetween = 2;
        }

        return onBetween;
    }

    public boolean isThumbOnTop() {
        // Exact float comparison; it holds after resetTp clamps to the top or after setDiff(1),
        // which puts thumbY at progress_top, and then onDraw draws the progress bitmap without
        // clipping.
        return thumbY == progress_top;
    }

    /**
     * Also selects the marker bitmap, but only if set before the first draw.
     */
    public void setMainTheme(int index) {
        main_theme = index;
    }

    public int getActualTemptextColor() {
        // A theme that matches none of the three constants keeps the number black.
        int color = Color.BLACK;
        switch (main_theme) {
            case THEME_COOK_TEMP:
                color = Color.rgb(0x1d, 0xac, 0xec);
                break;

            case THEME_PROBE1_TEMP:
                color = Color.rgb(0x58, 0xaf, 0x2d);
                break;

            case THEME_PROBE2_TEMP:
                color = Color.rgb(0xea, 0xb9, 0x13);
                break;


        }

        return color;
    }

    public void setActualIndexbmp() {

        if (m_actual == null) {

            switch (main_theme) {

                case THEME_COOK_TEMP:
                    m_actual = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_meat_target_temperature_measure_blue);
                    break;

                case THEME_PROBE1_TEMP:
                    m_actual = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_meat_target_temperature_measure);
                    break;

                case THEME_PROBE2_TEMP:
                    m_actual = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_meat_target_temperature_measure_orange);
                    break;
            }
        }
    }


    /**
     * Receives the thumb's fraction of the scale, from 0 at the minimum to 1 at the maximum, after
     * each touch event.
     */
    public interface OnSeekListener {
        void onSeek(float percent);
    }

}
