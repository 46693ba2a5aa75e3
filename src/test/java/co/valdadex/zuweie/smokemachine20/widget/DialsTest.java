package co.valdadex.zuweie.smokemachine20.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The time dial and the thermograph as their screens use them: where the thumb is drawn and what
 * a touch does to the value.
 */
@RunWith(RobolectricTestRunner.class)
public class DialsTest {

    /** Lays the view out at the given size and draws it, keeping where the last bitmap went. */
    static RectF draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        RectF last = new RectF();
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                last.set(dst);
                super.drawBitmap(bitmap, src, dst, paint);
            }
        });
        return last;
    }

    static void touch(View view, int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    /** A point just outside the time dial's ring at the given value. */
    static float[] at(CircleSeekbar dial, float diff) {
        double angle = Math.toRadians(112 + diff * 316);
        float r = dial.m_base_r + 5;
        return new float[]{(float) (dial.m_rx + r * Math.cos(angle)), (float) (dial.m_ry + r * Math.sin(angle))};
    }

    @Test
    public void timeDialDrawsHalfAtTheTopAndANewTouchNearTheEndFollowsIt() {
        CircleSeekbar dial = new CircleSeekbar(RuntimeEnvironment.getApplication(), null);
        draw(dial, 600, 600);
        dial.setDiff(0.5f);
        // The last bitmap drawn is the thumb.
        RectF thumb = draw(dial, 600, 600);
        assertTrue("thumb above the centre", thumb.centerY() < dial.m_ry - dial.m_base_r / 2);

        touch(dial, MotionEvent.ACTION_DOWN, at(dial, 0.02f));
        touch(dial, MotionEvent.ACTION_UP, at(dial, 0.02f));
        touch(dial, MotionEvent.ACTION_DOWN, at(dial, 0.98f));
        assertEquals(0.98f, dial.current_Diff, 0.01f);
        touch(dial, MotionEvent.ACTION_UP, at(dial, 0.98f));
    }

    @Test
    public void thermographKeepsAValueSetBeforeItsFirstDraw() {
        Thermograph thermograph = new Thermograph(RuntimeEnvironment.getApplication(), null);
        thermograph.setMaxtemp(100);
        thermograph.setMintemp(0);
        thermograph.setValue(75);
        draw(thermograph, 300, 600);
        assertEquals(0.75f, thermograph.calPercentByTp(), 0.01f);
    }
}
