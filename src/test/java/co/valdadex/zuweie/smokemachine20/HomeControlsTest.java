/*
 * Drives the home screen through a simulated phone and smoker, checking both what the app sends
 * and what the smoker's next frame puts on screen. Every test but the demo-mode one reaches the
 * home screen through connect(). connect() also empties the smoker's received frames, so sent()
 * sees only the frames the test's own taps cause. Taps, drags and menu picks go through Phone.
 * Static state, such as Config values and MainActivity's chosen recipe index, is set directly
 * where a test needs it.
 */
package co.valdadex.zuweie.smokemachine20;

import static co.valdadex.zuweie.smokemachine20.AppHost.menu;
import static co.valdadex.zuweie.smokemachine20.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.widget.CircleSeekbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.SmokerDevice;

/**
 * The home screen's controls with the smoker connected: start and stop, the timers, the set-points,
 * the units and the menu; what the smoker received and what its next frame shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeControlsTest {

    /**
     * Toast text that appears when a timer or set-point is tapped while the smoker runs; tests
     * compare the latest toast with it.
     */
    static final String LOCKED = "Please press STOP before doing any adjustments";

    Phone phone;
    MainActivity main;

    @Before
    public void setUp() {
        phone = AppHost.boot();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Opens the home screen with the smoker connected, then empties its received list so later
     * sent() calls count only frames caused after this point.
     */
    void connect() {
        main = AppHost.home(phone);
        phone.smoker.received.clear();
    }

    /** The command data of each frame the smoker received with that command. */
    List<Integer> sent(int command) {
        // Waits half a second so the frames written for the last action have reached the smoker
        // before they are read.
        phone.waitFor(500);
        List<Integer> data = new ArrayList<>();
        for (byte[] frame : phone.smoker.received.toArray(new byte[0][])) {
            // Byte 2 of a frame is the command; frames of other commands are skipped.
            if (frame[2] == command) {
                // Bytes 3 and 4 form a big-endian 16-bit value; masking with 0xff keeps a byte
                // such as 0x80 from widening to -128 before the shift.
                data.add((frame[3] & 0xff) << 8 | frame[4] & 0xff);
            }
        }
        return data;
    }

    Object top() {
        return main.frm.getTopFragment();
    }

    /** Opens a timer field, sets it by a drag on the seekbar and confirms it. */
    void setTime(String field, float toX, float toY) {
        assertTrue(phone.click(field));
        // The drag starts near the top of the ring, 5% down the view, and ends at the given
        // fractions of its width and height.
        assertTrue(phone.drag("time_seekbar", 0.5f, 0.05f, toX, toY));
        assertTrue(phone.click("set_btn"));
    }

    /** Drags the thermograph from its foot to a height, and returns the value it shows. */
    int dragTemp(float toY) {
        // Starting at 95% of the height is the thermograph's foot; 0.5 ends higher and reads above
        // 120, while 0.99 ends below the starting point.
        assertTrue(phone.drag("temp_seek", 0.5f, 0.95f, 0.5f, toY));
        return Integer.parseInt(text(phone, "temp_tx"));
    }

    boolean frameShows(String field, String value) {
        // Polls for up to 3 s, because a set value shows only once a later frame from the smoker
        // carries it, not when the button is pressed.
        return AppHost.waitUntil(phone, 3000, () -> value.equals(text(phone, field)));
    }

    @Test
    public void startSendsTheTimerAndSwitchesOnStopSwitchesOff() {
        connect();
        setTime("smoke_time_tx", 0.9f, 0.5f);
        String shown = text(phone, "smoke_time_tx");
        // The field reads "HH:MM", so characters 0-1 are the hours and 3 onward the minutes.
        int hour = Integer.parseInt(shown.substring(0, 2));
        int minute = Integer.parseInt(shown.substring(3));
        Config.putInt("CHOSEN_device", ChooseDeviceActivity.RECIPE_INDEX);
        MainActivity.user_chosen_recipe_index = 3;

        assertTrue(phone.click("start"));
        // Command 5 carries the smoke timer with the minutes in the high byte: for 01:30 that is
        // 30 << 8 | 1 = 7681.
        assertEquals(List.of(minute << 8 | hour), sent(5));
        // Command 1 carries 0x0301: 3 in the high byte, matching the recipe index set above, and 1
        // in the low byte.
        assertEquals(List.of(0x0301), sent(1));
        // The cook timer is 0:00, so that side sends nothing.
        assertEquals(List.of(), sent(6));
        assertEquals(List.of(), sent(2));
        SmokerService service = phone.service(SmokerService.class);
        // Start switches the service's sampling on, and stop switches it off again below.
        assertTrue(service.sampling_on);
        // The running state comes from the smoker's frames, so the test waits for a frame that
        // reports it.
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().isSmokerStarted()));
        assertEquals("STOP", text(phone, "start"));
        // While running, a timer tap only raises the LOCKED toast, and the home fragment stays on
        // top.
        assertTrue(phone.click("smoke_time_tx"));
        assertEquals(LOCKED, ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof HomeFragment);

        assertTrue(phone.click("start"));
        // Stop sends command 1 again with data 0; the start frame is still in the list, so both
        // appear.
        assertEquals(List.of(0x0301, 0), sent(1));
        assertFalse(service.sampling_on);
        // Stopping resets the chosen recipe index to 0.
        assertEquals(0, MainActivity.user_chosen_recipe_index);
        // The label returns to START only when a frame reports the smoker stopped.
        assertTrue(frameShows("start", "START"));
    }

    @Test
    public void timerArrowsStepItAndTheGapPastTheEndIsCappedAt580Minutes() {
        connect();
        assertTrue(phone.click("cook_time_tx"));
        CircleSeekbar seekbar = (CircleSeekbar) phone.find("time_seekbar");
        phone.drag("time_seekbar", 0.5f, 0.5f, 0.5f, 0.5f);
        // The arrow hit areas are private fields, read by reflection; their centres are divided by
        // the view size because drag takes fractions.
        RectF up = ReflectionHelpers.getField(seekbar, "up_dist");
        RectF down = ReflectionHelpers.getField(seekbar, "down_dist");
        float w = seekbar.getWidth();
        float h = seekbar.getHeight();
        // Each arrow is tapped as a zero-length drag at its centre: up twice, then down once.
        for (RectF arrow : new RectF[]{up, up, down}) {
            phone.drag("time_seekbar", arrow.centerX() / w, arrow.centerY() / h, arrow.centerX() / w, arrow.centerY() / h);
        }
        assertEquals("00:04", text(phone, "time_tx"));
        assertTrue(phone.click("set_btn"));
        assertEquals("00:04", text(phone, "cook_time_tx"));

        // A finger that ends in the gap below the ring reads past the end: stored as 9:40.
        setTime("smoke_time_tx", 0.56f, 0.92f);
        assertEquals("09:40", text(phone, "smoke_time_tx"));
        // Config keeps the hours and the minutes as two integers: 9 × 60 + 40 = 580 minutes is
        // stored as 9 and 40.
        assertEquals(9, Config.getInt("smoker_setting_timer_hour"));
        assertEquals(40, Config.getInt("smoker_setting_timer_minute"));
    }

    @Test
    public void cookSetPointIsSentWithItsLowerBoundAndShownFromTheNextFrame() {
        connect();
        assertTrue(phone.click("cook_temp_set_tx"));
        int chosen = dragTemp(0.5f);
        // At mid-height the set-point is above 120, so command 7 sends it unchanged.
        assertTrue(chosen > 120);
        assertTrue(phone.click("set_btn"));
        assertEquals(List.of(chosen), sent(7));
        assertTrue(frameShows("cook_temp_set_tx", String.valueOf(chosen)));

        assertTrue(phone.click("cook_temp_set_tx"));
        // A value dragged below 120 goes out as 120, and the next frame shows 120.
        assertTrue(dragTemp(0.99f) < 120);
        assertTrue(phone.click("set_btn"));
        // Both command-7 frames are listed because received was cleared only in connect().
        assertEquals(List.of(chosen, 120), sent(7));
        assertTrue(frameShows("cook_temp_set_tx", "120"));
    }

    @Test
    public void probeTargetsOpenOnlyWhileTheOvenRunsAndTheCookSetPointIsLocked() {
        connect();
        // Before the oven runs, a probe target tap does nothing and home stays on top.
        assertTrue(phone.click("probe_temp_1_tx"));
        assertTrue(top() instanceof HomeFragment);
        // A cook time set before start makes start run the oven side too, which the wait below
        // confirms.
        setTime("cook_time_tx", 0.9f, 0.5f);
        assertTrue(phone.click("start"));
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().isOvenStarted()));

        assertTrue(phone.click("cook_temp_set_tx"));
        assertEquals(LOCKED, ShadowToast.getTextOfLatestToast());
        // The set-cook-temp message posted straight to EventBus, not by a tap, is refused too
        // while the oven runs.
        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_COOK_TEMP));
        phone.waitFor(100);
        assertTrue(top() instanceof HomeFragment);

        assertTrue(phone.click("probe_temp_1_tx"));
        // question_btn shows the help overlay with the dialog's title; close_btn hides it before
        // the drag.
        assertTrue(phone.click("question_btn"));
        assertEquals(View.VISIBLE, phone.find("help_c").getVisibility());
        assertEquals("Probe 1 Set-Point", text(phone, "title"));
        assertTrue(phone.click("close_btn"));
        assertEquals(View.GONE, main.findViewById(R.id.help_c).getVisibility());
        int first = dragTemp(0.2f);
        assertTrue(phone.click("set_btn"));
        // Probe 1's target goes out with command 8, and probe 2's with command 9 below.
        assertEquals(List.of(first), sent(8));
        assertTrue(frameShows("probe_temp_1_tx", String.valueOf(first)));

        assertTrue(phone.click("probe_temp_2_tx"));
        int second = dragTemp(0.1f);
        assertTrue(phone.click("set_btn"));
        assertEquals(List.of(second), sent(9));
        assertTrue(frameShows("probe_temp_2_tx", String.valueOf(second)));
    }

    @Test
    public void unitsSwitchTheSmokerAndTheHomeScreenAndTheDialogsBoundsFollow() {
        connect();
        // Menu row 0 holds the unit choice: temp_c_tx sends command 3 with 1, and temp_f_tx later
        // sends it with 0.
        menu(phone, 0);
        assertTrue(phone.click("temp_c_tx"));
        assertEquals(List.of(1), sent(3));
        phone.back();
        // The next frame reports the reading in the new unit: 22 in °C here, and 72 once back in
        // °F.
        assertTrue(frameShows("cook_temp_act_tx", "22"));
        assertEquals("\u2103", text(phone, "cook_temp_unit"));

        assertTrue(phone.click("cook_temp_set_tx"));
        assertEquals("\u2103", text(phone, "temp_unit_tx"));
        // In °C the lower bound is 50: a lower dragged value goes out as 50, as 120 does in °F.
        assertTrue(dragTemp(0.99f) < 50);
        assertTrue(phone.click("set_btn"));
        assertEquals(List.of(50), sent(7));
        assertTrue(frameShows("cook_temp_set_tx", "50"));

        menu(phone, 0);
        assertTrue(phone.click("temp_f_tx"));
        assertEquals(List.of(1, 0), sent(3));
        phone.back();
        assertTrue(frameShows("cook_temp_act_tx", "72"));
        assertEquals("\u2109", text(phone, "cook_temp_unit"));
    }

    @Test
    public void menuButtonOpensAndClosesTheMenuAndAPlainRowPostsItsMessage() {
        connect();
        assertTrue(phone.click("header_menu"));
        assertTrue(top() instanceof MenuFragment);
        // The header button shows the close icon while the menu is on top and the menu icon
        // otherwise; getCreatedFromResId gives each drawable's resource.
        assertEquals(R.mipmap.tab_ic_close, shadowOf(main.menuBtn.getDrawable()).getCreatedFromResId());
        assertTrue(phone.click("header_menu"));
        assertTrue(top() instanceof HomeFragment);
        assertEquals(R.mipmap.tab_ic_menu, shadowOf(main.menuBtn.getDrawable()).getCreatedFromResId());

        assertTrue(phone.click("header_menu"));
        // Back closes the menu just as the header button does, restoring the menu icon.
        phone.back();
        assertTrue(top() instanceof HomeFragment);
        assertEquals(R.mipmap.tab_ic_menu, shadowOf(main.menuBtn.getDrawable()).getCreatedFromResId());

        // Row 1 opens the reminder list in place of the menu, and the icon turns back to the menu
        // one.
        menu(phone, 1);
        assertTrue(top() instanceof ReminderListFragment);
        assertEquals(R.mipmap.tab_ic_menu, shadowOf(main.menuBtn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void inDemoModeStartDoesNothingAndTheProbeTargetsOpen() {
        // With the smoker off, the search finds nothing and after 10 s offers Demo Mode, which OK
        // accepts.
        phone.smoker.setMode(SmokerDevice.Mode.OFF);
        AppHost.search(phone);
        phone.fastForward(10000);
        assertTrue(phone.click("OK"));
        main = (MainActivity) phone.top();
        assertTrue(Constants.isTestMode());
        // In demo mode start leaves both the label and the service's sampling flag unchanged.
        assertTrue(phone.click("start"));
        assertEquals("START", text(phone, "start"));
        assertFalse(phone.service(SmokerService.class).sampling_on);
        // Unlike the connected case, probe targets open without the oven running.
        assertTrue(phone.click("probe_temp_2_tx"));
        assertTrue(top() instanceof SetTempFragment);
    }
}
