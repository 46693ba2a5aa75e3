/*
 * Draws a circular time dial with a gap at the bottom, and lets the user set a position on it by
 * dragging or by tapping up and down arrows. The position lives in current_Diff as a fraction,
 * normally 0 to 1, of the 316-degree arc that runs clockwise from 112° to 68° in screen angles,
 * where 90° points down. onDraw lays out the bitmaps from the view width and stores the track
 * centre and radius in m_rx, m_ry and m_base_r. It then turns current_Diff into touchPoint through
 * calTp to place the thumb and the filled wedge. onTouchEvent relies on that stored geometry, so
 * drags take effect only after the first draw; it converts the touch angle back to a fraction with
 * calDiff and correctDiff and reports changes to the listeners.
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
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import co.valdadex.zuweie.smokemachine20.R;

public class CircleSeekbar extends View {

    public static final String TAG = "CircleSeekbar";

    /**
     * Values for setMode; onDraw picks the centre picture by comparing draw_pic with them, and any
     * other value leaves the centre empty.
     */
    public static final int MODE_SMOKER = 1;
    public static final int MODE_COOK = 2;

    DownClickListener downClickListener;
    UpClickListener upClickListener;
    SeekingListener seekingListener;

    /**
     * Inset of the drawing box from each view edge; the whole dial layout in onDraw is computed
     * inside that box.
     */
    float padding = 0;
    /**
     * Margin between the box edge and the base image, which the tick marks and hour labels drawn
     * outside the base fall into.
     */
    float scale_width = 30;
    float scale_tx_size = 30;
    float scale_line_length = 0;
    float thumb_width;

    boolean drawSeekbar = true;      //true 画进度条，false 不画
    /**
     * Share of the base half-width trimmed off to get the track radius m_base_r; e.g. a 600 px
     * wide base gives 300 × (1 − 0.059) = 282.3 px.
     */
    float seekbarbase_barwidth_2_r_f = 0.059f;

    float seekbar_barwidth_2_r_f = 0.055f;
    /**
     * Ratios to the drawn base height: arrow gap from the top and arrow size, then the cook
     * picture's height as a share of the space between the arrows, and its reach past each arrow
     * side in arrow widths.
     */
    float udb_gep_height_2_seekbase_height = 0.100f;
    float udb_height_2_seekbase_height = 0.13f;
    float cook_height_2_gep_height_b_udb = 0.482f;
    float cook_half_width_2_udb_half_width = 0.93f;

    /**
     * Screen rectangles of the up and down arrows, refreshed on every draw and hit-tested by
     * onTouchEvent; they stay empty until the first draw.
     */
    RectF up_dist = new RectF();
    RectF down_dist = new RectF();
    /**
     * A touch counts as a drag only beyond m_base_r minus this many pixels, so presses in the
     * inner area do not move the thumb.
     */
    float invalid_dist = 30;
    /**
     * Track radius and centre cached by onDraw; they are zero until then, and onTouchEvent ignores
     * drags while any of them is zero.
     */
    float m_base_r = 0f;
    float m_rx = 0f;
    float m_ry = 0f;

    /**
     * Number of tick intervals on the arc, so 41 ticks are drawn; scale_tx_dist is how many
     * intervals lie between labels.
     */
    int scale_line_number = 40;
    int scale_tx_dist = 4;
    /**
     * Label range: each label adds 60 to min and is shown divided by 60 with an "h" suffix, but
     * only while the value is below max.
     */
    int max = 10 * 60;
    int min = 0;

    Bitmap mSeekbar;
    Bitmap mSeekbarBase;
    Bitmap mDown;
    Bitmap mUp;
    Bitmap mThumb;
    Bitmap mCenterPic;

    /**
     * Shared by touch and draw: onTouchEvent writes the raw finger position, while calTp
     * overwrites it with the point for current_Diff, so its meaning depends on which ran last.
     */
    PointF touchPoint = new PointF();
    /**
     * Boxed Float, unboxed in every arithmetic use below.
     */
    Float current_Diff = 0.0f;

    /*
            两次滑动事件中，如果两次返回的偏差的差值大于0.95，
         那么就判定如下的逻辑：当后一个偏差大于0.95于时，判定
         为向下滚动越界，当前偏差设为0；否则就判为向上滚动对
         界，当前偏差设为1；
      */
    boolean lock_bar = false;
    /**
     * Count ACTION_DOWN hits on each arrow; an ACTION_UP on the same arrow fires only while its
     * count is positive, and both counts reset at every ACTION_UP.
     */
    int clicking_up = 0;
    int clicking_down = 0;

    int draw_pic = MODE_COOK;
    /**
     * Fraction added or removed per arrow tap; it starts at 0, so the arrows move nothing until
     * setDiffStep is called.
     */
    float diff_step = 0f;

    /**
     * Half-width in degrees of the gap centred on the bottom (90°), which leaves an arc of 360 −
     * 44 = 316 degrees.
     */
    final float OPEN_AGNLE = 22;
    /**
     * Corrected fraction from the previous drag event; a large difference from the new one marks a
     * jump across the gap.
     */
    float last_diff_pos = 0;

    Paint mpaint;
    Paint mpaint2;

    public CircleSeekbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // getIndex visits only the attributes set in XML, so an absent one keeps its field
        // initializer; thumb_width then stays 0 and the thumb draws into an empty rectangle.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.timeseekbar,
                0,
                0);

        for ( int i = 0; i < typedArray.getIndexCount(); i++){

            int attr = typedArray.getIndex(i);
            switch (attr){
                case R.styleable.timeseekbar_thumb_width:
                    thumb_width = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.timeseekbar_scale_width:
                    scale_width = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.timeseekbar_scale_tx_size:
                    scale_tx_size = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.timeseekbar_scale_line_length:
                    scale_line_length = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
                    break;
            }
        }
        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        RectF canvas_box = new RectF(padding, padding, width - padding, height - padding);
        RectF dist = new RectF();

        if (drawSeekbar) {

            if (mSeekbarBase == null) {
                mSeekbarBase = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_adjust_bg_47);
            }

            // The base's aspect ratio: the base is scaled to the box width less two margins, and
            // its height follows from this ratio.
            float whf = (float) mSeekbarBase.getWidth() / mSeekbarBase.getHeight();

            float seekbarbase_width = (canvas_box.right - canvas_box.left) - 2 * scale_width;
            float seekbarbase_height = seekbarbase_width / whf;

            float left = canvas_box.left + scale_width;
            float top = canvas_box.top + scale_width;
            float right = left + seekbarbase_width;
            float bottom = top + seekbarbase_height;

            // Centre of the box; it matches the base centre when both the view, as onMeasure makes
            // it, and the base image are square.
            float rx = canvas_box.left + (canvas_box.right - canvas_box.left) / 2.0f;
            float ry = canvas_box.top + (canvas_box.bottom - canvas_box.top) / 2.0f;
            float base_r = ((right - left) / 2) * (1 - seekbarbase_barwidth_2_r_f);

            // Cached so onTouchEvent can map touches to the track without redoing this layout.
            m_base_r = base_r;
            m_rx = rx;
            m_ry = ry;

            // Moves touchPoint onto the track at current_Diff, so the thumb follows the stored
            // value rather than the raw finger; the projection and gap clamp below only guard that
            // point.
            calTp();

            PointF thumbpointf = calThumbPByTP(rx, ry, base_r, touchPoint.x, touchPoint.y);
            resetThumbPoint(thumbpointf, rx, ry);

            dist.set(left, top, right, bottom);
            canvas.drawBitmap(mSeekbarBase, null, dist, null);

            if (mUp == null) {
                mUp = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_arrow_up);
            }

            if (mDown == null) {
                mDown = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_arrow_down);
            }

            // The up arrow is a square 0.13 base heights wide, 0.1 base heights below the base top
            // and centred horizontally; e.g. a 600 px base gives a 78 px arrow starting 60 px
            // down.
            float up_height = udb_height_2_seekbase_height * (dist.bottom - dist.top);
            float up_width = up_height;
            float up_gap_height = udb_gep_height_2_seekbase_height * (dist.bottom - dist.top);
            float up_top = dist.top + up_gap_height;
            float up_left = dist.left + (dist.right - dist.left) / 2 - up_width / 2;
            float up_right = up_left + up_width;
            float up_bottom = up_top + up_height;

            up_dist.set(up_left, up_top, up_right, up_bottom);
            canvas.drawBitmap(mUp, null, up_dist, null);


            float down_height = up_height;
            float down_width = up_width;
            float down_left = dist.left + (dist.right - dist.left) / 2 - down_width / 2;
            // The down arrow mirrors it but sits flush with the base bottom.
            float down_top = dist.bottom - down_height;
            float down_right = down_left + down_width;
            float down_bottom = dist.bottom;

            down_dist.set(down_left, down_top, down_right, down_bottom);
            canvas.drawBitmap(mDown, null, down_dist, null);

            if (draw_pic == MODE_SMOKER) {
                mCenterPic = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_ic_smoke);

                // The smoker picture fills the column between the two arrows at arrow width.
                float smoker_top = up_dist.bottom;
                float smoker_left = up_dist.left;
                float smoker_right = up_dist.right;
                float smoker_bottom = down_dist.top;
                RectF sf = new RectF(smoker_left, smoker_top, smoker_right, smoker_bottom);
                canvas.drawBitmap(mCenterPic, null, sf, null);

            } else if (draw_pic == MODE_COOK) {

                mCenterPic = BitmapFactory.decodeResource(getResources(), R.mipmap.set_cook_time_ic_cook);

                // The cook picture takes 0.482 of the space between the arrows, centred vertically
                // there, and is 1 + 2 × 0.93 = 2.86 arrow widths wide.
                float cook_height = cook_height_2_gep_height_b_udb * (down_dist.top - up_dist.bottom);
                float cook_top = up_dist.bottom + ((down_dist.top - up_dist.bottom) / 2) - cook_height / 2;
                float cook_bottom = cook_top + cook_height;
                float cook_left = up_dist.left - cook_half_width_2_udb_half_width * (up_dist.right - up_dist.left);
                float cook_right = up_dist.right + cook_half_width_2_udb_half_width * (up_dist.right - up_dist.left);

                RectF cf = new RectF(cook_left, cook_top, cook_right, cook_bottom);
                canvas.drawBitmap(mCenterPic, null, cf, null);
            }


            // Ticks run clockwise from 112° to 428°, that is 68°; with 40 intervals each step is
            // 316 / 40 = 7.9 degrees.
            float sweep_agnle = 360 - 2 * OPEN_AGNLE;
            float per_angle = sweep_agnle / scale_line_number;
            float start_angle = 90 + OPEN_AGNLE;
            float base_box_r = (right - left) / 2;

            int scale_tx_number = scale_line_number / scale_tx_dist;
            int scale_thumb_text = (max - min) / scale_tx_number;

            // i runs up to scale_line_number inclusive so both ends of the arc get a tick; j
            // counts the labels drawn so far.
            for (int i = 0, j = 0; i < scale_line_number + 1; i++) {

                // The same cached Paint serves ticks and labels, so its colour is reset to gray on
                // each pass after a label turned it black.
                Paint paint = getPaint();
                paint.setColor(Color.GRAY);

                float scale_angle = start_angle + i * per_angle;
                float scale_arc = a2r(scale_angle);
                float scale_sx = rx + base_box_r * (float) Math.cos(scale_arc);
                float scale_sy = ry + base_box_r * (float) Math.sin(scale_arc);
                float scale_ex = rx + (base_box_r + scale_line_length) * (float) Math.cos(scale_arc);
                float scale_ey = ry + (base_box_r + scale_line_length) * (float) Math.sin(scale_arc);

                canvas.drawLine(scale_sx, scale_sy, scale_ex, scale_ey, paint);

                if (i % scale_tx_dist == 0) {
                    // Labels are centred on a point 40 px beyond the tick ends.
                    float scale_tx_x = rx + (base_box_r + scale_line_length + 40) * (float) Math.cos(scale_arc);
                    float scale_tx_y = ry + (base_box_r + scale_line_length + 40) * (float) Math.sin(scale_arc);

                    paint.setColor(Color.BLACK);
                    paint.setTextSize(scale_tx_size);
                    paint.setTextAlign(Paint.Align.CENTER);

                    // With min 0 and max 600 this draws 0h to 9h on ticks 0 to 36; the value 600
                    // fails the test, so the last tick gets no label.
                    if (min + j * 60 < max) {
                        String time_tx = String.format("%dh", (min + j++ * 60) / 60);
                        canvas.drawText(time_tx, scale_tx_x, scale_tx_y, paint);
                    }
                }
            }

            if (mSeekbar == null) {
                mSeekbar = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_adjust_bg);
            }

            // The progress image is scaled by the same factor as the base, which keeps the two
            // bitmaps' relative sizes.
            float seekbar_width_2_seekbarbase_width_f = (float) mSeekbar.getWidth() / mSeekbarBase.getWidth();

            whf = (float) mSeekbar.getWidth() / mSeekbar.getHeight();

            float seekbar_width = seekbarbase_width * seekbar_width_2_seekbarbase_width_f;
            float seekbar_height = seekbar_width / whf;

            // Its square top part is centred on the dial centre, and the bottom follows the
            // image's aspect ratio.
            left = rx - seekbar_width / 2;
            top = ry - seekbar_width / 2;
            right = rx + seekbar_width / 2;
            bottom = top + seekbar_height;

            dist.set(left, top, right, bottom);

            Paint paint2 = getPaint2();
            // Drawing into an offscreen layer lets DST_OUT below erase only the progress image,
            // not the base and ticks already on the canvas.
            canvas.saveLayer(0, 0, width, height, paint2, Canvas.ALL_SAVE_FLAG);
            canvas.drawBitmap(mSeekbar, null, dist, null);

            paint2.setStyle(Paint.Style.FILL);
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            RectF seekbar_box = new RectF();
            // The wedge box is the progress square grown by 10 px on each side, so the erase
            // reaches past its edges.
            seekbar_box.set( left -10, top -10, right + 10, ry + seekbar_width / 2 + 10);

            // Clears the wedge from the thumb angle clockwise to 90°, leaving the part from the
            // arc start to the thumb; e.g. a thumb at 270° sweeps 360 − 180 = 180 degrees over the
            // right half.
            float angle = calAngleByTP(thumbpointf.x, thumbpointf.y, rx, ry);

            if (angle > 90) {
                canvas.drawArc(seekbar_box, angle, 360 - (angle - 90), true, paint2);
            } else {
                canvas.drawArc(seekbar_box, angle, 90 - angle, true, paint2);
            }

            paint2.setXfermode(null);
            // Restoring composites the layer back onto the canvas.
            canvas.restore();

            if (mThumb == null) {
                mThumb = BitmapFactory.decodeResource(getResources(), R.mipmap.set_smoke_time_bt_adjust_yellow);
            }

            // The thumb is a thumb_width square centred on the projected point.
            left = thumbpointf.x - thumb_width / 2;
            top = thumbpointf.y - thumb_width / 2;
            right = left + thumb_width;
            bottom = top + thumb_width;
            dist.set(left, top, right, bottom);

            canvas.drawBitmap(mThumb, null, dist, null);


        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Always square, with the width taken from the spec size; the height spec is ignored,
        // which the centred layout in onDraw relies on.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns true whenever the view is enabled, so it keeps receiving the rest of the
        // gesture; when disabled it reports the event as unhandled.
        boolean down_event = false;

        if (isEnabled()) {

            down_event = true;
            touchPoint.x = event.getX();
            touchPoint.y = event.getY();

            // Geometry is known only after a draw; presses on either arrow are left to the click
            // logic below instead of moving the thumb.
            if (m_base_r > 0 && m_rx > 0 && m_ry > 0) {

                if (tpInRect(up_dist)) {
                    ;
                } else if (tpInRect(down_dist)) {
                    ;
                } else {
                    float tr = (float) Math.sqrt((touchPoint.x - m_rx) * (touchPoint.x - m_rx) + (touchPoint.y - m_ry) * (touchPoint.y - m_ry));

                    // Only the outer ring and anything beyond it count as drags.
                    if (tr > m_base_r - invalid_dist) {

                        // calDiff can exceed 1 inside the gap, and correctDiff maps such values to
                        // 1 or 0.
                        float calDiff = calDiff();

                        float diff = correctDiff(calDiff);

                        boolean trigger_1_lock = false;
                        boolean trigger_2_lock = false;

                        // A new gesture starts where it touches, so only moves can cross the gap.
                        float direction = event.getActionMasked() == MotionEvent.ACTION_DOWN ? 0 : diff - last_diff_pos;

                        // While unlocked, a jump of more than 0.95 means the finger crossed the
                        // gap: backwards from near 0 to near 1, or from near 1 into the far side
                        // of the gap, where calDiff is above 1 and the corrected value is 0.
                        if (!lock_bar) {
                            Log.d(TAG, "direction " + direction + "   caldiff " + calDiff + "   cor diff " + diff + "   las diff " + last_diff_pos);
                            if (direction > 0.95f) {
                                lock_bar = true;
                                trigger_1_lock = true;
                            } else if (direction < -0.95f && calDiff > 1.0f) {

                                lock_bar = true;
                                trigger_2_lock = true;
                            }
                        }

                        if (!lock_bar){
                            Log.d(TAG, "! lock bar");
                            updateDiff(correctDiff(diff));
                            notifySeeking();
                            postInvalidate();
                        }

                        // On a crossing, the value is pinned to the end the finger came from, and
                        // the lock stays until ACTION_UP so later moves are ignored. setDiff with
                        // false also moves touchPoint to that end, and the arrow checks below then
                        // test that point.
                        if (trigger_1_lock) {
                            updateDiff(0f);
                            setDiff(current_Diff, false);
                            Log.d(TAG, "trigger 1 lock");
                            notifySeeking();
                            postInvalidate();
                        }else if (trigger_2_lock){
                            Log.d(TAG, "trigger 2 lock");
                            updateDiff(1f);
                            setDiff(current_Diff, false);
                            notifySeeking();
                            postInvalidate();
                        }else if (lock_bar) {
                        }

                        // Stored even while locked.
                        last_diff_pos = diff;
                    }
                }
            }

            // For an arrow click, the press and the release must both land on the same arrow; a
            // release anywhere also clears the drag lock.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                if (tpInRect(up_dist)) {
                    clicking_up++;
                } else if (tpInRect(down_dist)) {
                    clicking_down++;
                }

            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                // The release first steps the value, then passes the new value to the listener.
                if (tpInRect(up_dist) && clicking_up > 0) {
                    plusDiff();
                    Log.d(TAG, "Plus diff, current diff is " + current_Diff);
                    notifyUpClicked();
                } else if (tpInRect(down_dist) && clicking_down > 0) {
                    minusDiff();
                    Log.d(TAG, "Minus diff, current diff is " + current_Diff);
                    notifyDownClicked();
                }

                clicking_up     = 0;
                clicking_down   = 0;
                lock_bar        = false;

            }
        }
        return down_event;
    }

    /**
     * Takes effect at the next draw; it does not invalidate.
     */
    public void setMode(int mode){
        draw_pic = mode;
    }

    /**
     * Edges count as inside.
     */
    boolean tpInRect(RectF rectf){
        return touchPoint.x >= rectf.left && touchPoint.x <= rectf.right && touchPoint.y >= rectf.top && touchPoint.y <= rectf.bottom;
    }

    /**
     * Maps touchPoint's angle to a fraction: the angle minus 112, wrapped into 0..360, divided by
     * 316. E.g. 270° at the top gives 158 / 316 = 0.5, and 90° at the bottom gives 338 / 316 ≈
     * 1.07, so points in the gap give values above 1.
     */
    public float calDiff(){

        float start_angle = 90 + OPEN_AGNLE;
        float tpa = calAngleByTP(touchPoint.x, touchPoint.y, m_rx, m_ry);
        float sweep_angle = 360 - 2 * OPEN_AGNLE;
        float diffangle = tpa - start_angle;
        if (diffangle < 0){
            diffangle += 360;
        }
        return diffangle / sweep_angle;
    }

    public void updateDiff(float diff) {
        current_Diff = diff;
    }

    public float correctDiff(float diff) {

        // 1.0611111 约为 1 + OPEN_AGNLE / 360
        if (diff > 1 && diff <= 1.0611111f) {
            // Gap values up to the threshold snap to the end of the arc. Larger ones snap to the
            // start while current_Diff is below 1.1222222, which holds whenever it lies in 0..1.
            // E.g. 80° gives 328 / 316 ≈ 1.04 → 1, while 100° gives 348 / 316 ≈ 1.10 → 0.
            diff = 1.0f;
        } else if (diff > 1.0611111f && current_Diff < 1.1222222f) {
            diff = 0f;
        }
        return diff;
    }

    /**
     * The inverse of calDiff: turns current_Diff into an angle and places touchPoint on the track
     * circle there. It needs m_rx, m_ry and m_base_r from a previous draw; before that the point
     * lands at the origin.
     */
    public void calTp() {

        float start_angle = 90 + OPEN_AGNLE;
        float sweep_angle = 360 - 2 * OPEN_AGNLE;
        float angle = start_angle + current_Diff * sweep_angle;
        if (angle > 360) {
            angle -= 360;
        }

        touchPoint.x = (float) (m_rx + m_base_r * Math.cos(a2r(angle)));
        touchPoint.y = (float) (m_ry + m_base_r * Math.sin(a2r(angle)));
    }

    /**
     * Sets the value without clamping, moves touchPoint and schedules a redraw; the listeners are
     * not notified.
     */
    public void setDiff(float diff) {

        current_Diff = diff;
        calTp();
        postInvalidate();
    }

    /**
     * With update false it skips the redraw, which suits callers that invalidate the view
     * themselves.
     */
    public void setDiff(float diff, boolean update) {
        if (update) {
            setDiff(diff);
        } else {
            current_Diff = diff;
            calTp();
        }
    }

    /**
     * Recomputes current_Diff from whatever touchPoint holds, either the last raw touch or the
     * point calTp placed, and returns it. The result does not go through correctDiff, so it can
     * exceed 1.
     */
    public float getDiff(){
        updateDiff(calDiff());
        return current_Diff;
    }

    /**
     * Steps forward by diff_step, clamped to 1, then redraws.
     */
    public void plusDiff(){

        current_Diff += diff_step;
        if (current_Diff > 1) {
            current_Diff = 1.0f;
        }
        setDiff(current_Diff);
    }

    /**
     * Steps back by diff_step, clamped to 0, then redraws.
     */
    public void minusDiff(){

        current_Diff -= diff_step;
        if (current_Diff < 0) {
            current_Diff = 0f;
        }
        setDiff(current_Diff);
    }


    public float a2r(float angle) {

        return (float) (angle * Math.PI / 180);
    }

    public float r2a(float r) {

        return (float) (180 * r / Math.PI);
    }

    /**
     * Projects the touch onto the circle of radius r along the ray from the centre, using the
     * slope when x differs from rx. E.g. for centre (100, 100), r 50 and touch (130, 140), the
     * slope is 4/3 and x = √(2500 / (25/9)) = 30, y = 40, so the result is (130, 140).
     */
    public PointF calThumbPByTP(float rx, float ry, float r, float tx, float ty) {

        PointF pointf = new PointF();

        if (tx - rx > 0) {
            float gr = (ty - ry) / (tx - rx);
            pointf.x = (float) Math.sqrt((r * r) / (gr * gr + 1));
            pointf.y = gr * pointf.x;
        } else if (tx - rx < 0) {

            float gr = (ty - ry) / (tx - rx);
            pointf.x = (float) -Math.sqrt((r * r) / (gr * gr + 1));
            pointf.y = gr * pointf.x;
        } else {
            // Straight above or below the centre.
            pointf.x = 0;
            // A touch exactly at the centre takes the bottom point.
            pointf.y = ty < ry ? -r : r;
        }

        pointf.x = pointf.x + rx;
        pointf.y = pointf.y + ry;

        return pointf;
    }

    /**
     * Rotates a point in the bottom gap to the nearer gap edge, keeping its distance from the
     * centre; e.g. 80° becomes 68° and 100° becomes 112°. Exactly 90° fails both tests and is left
     * unchanged.
     */
    public void resetThumbPoint(PointF curpointF, float rx, float ry) {

        float angle = calAngleByTP(curpointF.x, curpointF.y, rx, ry);
        boolean needreset = true;
        if (angle > 90 && angle < 90 + OPEN_AGNLE) {
            angle = 90 + OPEN_AGNLE;
        } else if (angle < 90 && angle > 90 - OPEN_AGNLE) {
            angle = 90 - OPEN_AGNLE;
        } else {
            needreset = false;
        }

        if (needreset) {
            float r = (float) Math.sqrt((curpointF.x - rx) * (curpointF.x - rx) + (curpointF.y - ry) * (curpointF.y - ry));
            float ra = a2r(angle);
            curpointF.x = r * (float) Math.cos(ra) + rx;
            curpointF.y = r * (float) Math.sin(ra) + ry;
        }
    }

    /**
     * Gives degrees in 0..360, clockwise from +x in screen coordinates where y grows downward:
     * acos gives 0..180, and points above the centre are mirrored to 180..360. A point at the
     * centre gives r = 0 and a NaN angle.
     */
    public float calAngleByTP(float tx, float ty, float rx, float ry) {

        float r = (float) Math.sqrt((ty - ry) * (ty - ry) + (tx - rx) * (tx - rx));
        float angle = r2a((float) Math.acos((tx - rx) / r));
        if (ty < ry) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Created once and reused across draws, so any setting made on it carries over between frames.
     */
    Paint getPaint() {

        if (mpaint == null) {
            mpaint = new Paint();
        }
        return mpaint;
    }

    Paint getPaint2() {
        if (mpaint2 == null) {
            mpaint2 = new Paint();
        }
        return mpaint2;
    }

    public void setUpClickListener(UpClickListener ul) {
        this.upClickListener = ul;
    }

    public void setDownClickListener(DownClickListener dl) {
        this.downClickListener = dl;
    }

    public void setSeekingListener(SeekingListener skl) {
        this.seekingListener = skl;
    }

    public void setDiffStep(float step) {
        this.diff_step = step;
    }

    /**
     * Listeners receive current_Diff after the arrow step has been applied.
     */
    public void notifyUpClicked() {
        if (upClickListener != null) {
            upClickListener.OnUpClick(current_Diff);
        }
    }

    public void notifyDownClicked() {
        if (downClickListener != null) {
            downClickListener.OnDownClick(current_Diff);
        }
    }

    public void notifySeeking() {
        if (seekingListener != null) {
            seekingListener.OnSeeking(current_Diff);
        }
    }

    public interface UpClickListener {
        void OnUpClick(float diff);
    }

    public interface DownClickListener {
        void OnDownClick(float diff);
    }

    public interface SeekingListener {
        void OnSeeking(float diff);
    }


    /**
     * The range and scale setters do not invalidate; they apply at the next draw.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * scale_line_number / scale_tx_dist must stay above 0, or the integer division in onDraw
     * throws ArithmeticException.
     */
    public void setScalelinenumber(int Number) {
        this.scale_line_number = Number;
    }

    /**
     * Also the modulus for choosing label ticks, so zero throws in onDraw.
     */
    public void setScaleTxDist(int dist) {
        this.scale_tx_dist = dist;
    }

}
