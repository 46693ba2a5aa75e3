/*
 * These tests run the app's start sequence on Robolectric's paused main looper, so the splash only
 * advances as simulated time is idled. Once enough time has passed, StartupActivity has shown all
 * its frames, started SmokerService, launched ChooseDeviceActivity and begun finishing. The second
 * test shows that pressing back and destroying the activity during the intro leaves neither start
 * behind.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import co.valdadex.zuweie.myviewpager.MyViewpagerFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start as the launcher runs it: the application opens its database session, the
 * splash plays its frames, then the service starts and the model chooser shows its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** intro_00000 to intro_00214, every second one. */
    static final int FRAMES = 108;

    @Test
    public void startPlaysIntroThenStartsServiceAndShowsModels() {
        // The application Robolectric creates has its DaoSession ready before any activity runs.
        assertNotNull(SmokerApp.getInstance().getDaosession().getReminderDao());

        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // After 600 ms of simulated time, the animation is past its first frame but not yet
        // finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("frames advance", startup.imgIndex > 1 && startup.imgIndex < FRAMES);
        assertNotNull(startup.smoke.getDrawable());

        // Five more simulated seconds are enough for imgIndex to reach FRAMES, which ends the
        // intro.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(FRAMES, startup.imgIndex);
        assertTrue(startup.isFinishing());
        Intent service = shadowOf(startup).getNextStartedService();
        assertEquals(SmokerService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(ChooseDeviceActivity.class.getName(), next.getComponent().getClassName());

        // The chooser is built from the intent the splash launched, so it sees the same extras.
        ChooseDeviceActivity chooser = Robolectric.buildActivity(ChooseDeviceActivity.class, next).setup().get();
        MyViewpagerFragment pager = (MyViewpagerFragment) chooser.getSupportFragmentManager().findFragmentByTag("viewpager");
        ViewPager viewPager = pager.getViewPager();
        // The pager has seven pages, and the indicator holds one child view per page.
        assertEquals(7, viewPager.getAdapter().getCount());
        assertEquals(7, ((ViewGroup) pager.getView().findViewById(R.id.indicator)).getChildCount());
        // The first page is the one laid out at child index 0; its title is the first model name.
        TextView title = (TextView) viewPager.getChildAt(0).findViewById(R.id.title);
        assertEquals("Smoker 916", title.getText().toString());
    }

    @Test
    public void backDuringTheIntroStartsNothing() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controller.get().onBackPressed();
        // Destroying the activity after back is pressed must cancel the pending end of the intro.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Null here means neither the service nor the chooser was ever started.
        assertNull(shadowOf(controller.get()).getNextStartedService());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
