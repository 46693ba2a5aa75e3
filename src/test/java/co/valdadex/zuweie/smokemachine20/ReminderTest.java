/*
 * Exercises custom reminders through the reminder list, the new and edit forms, and the alarms
 * raised by the service's reminder check. stored() puts rows straight into ReminderDao, and the
 * forms are filled by taps and typing. Assertions read back both the screen and the stored
 * Reminder. To test the temperature rule, the test registers itself on EventBus. fires() sets the
 * smoker's reading, waits until a frame reports it, then posts a check. It then looks for the
 * reminder's id among the show-up events gathered in fired.
 */
package co.valdadex.zuweie.smokemachine20;

import static co.valdadex.zuweie.smokemachine20.AppHost.menu;
import static co.valdadex.zuweie.smokemachine20.AppHost.sounding;
import static co.valdadex.zuweie.smokemachine20.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Reminder;
import co.valdadex.zuweie.smokemachine20.model.ReminderDao;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/**
 * Custom reminders: the list, a new one of each kind, editing and deleting, and their alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    Phone phone;
    MainActivity main;
    ReminderDao dao;

    @Before
    public void setUp() {
        phone = AppHost.boot();
        main = AppHost.home(phone);
        dao = ((SmokerApp) phone.app).getDaosession().getReminderDao();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    Object top() {
        return main.frm.getTopFragment();
    }

    /** The icon a row of the reminder list shows. */
    int icon(int row) {
        // Reads the resource id the row's icon drawable was made from, which tells the reminder
        // kinds apart.
        ImageView icon = ((ListView) phone.find("reminder_list")).getChildAt(row).findViewById(R.id.reminder_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    Reminder stored(int type, int temp, int unit, long minutes) {
        // The title is "R<type>-<temp>" and the notes "notes <temp>", so a dialog can be found by
        // its text; a cook reminder at 200 gives "R0-200". Setup time is now, and used is false.
        Reminder reminder = new Reminder(null, "R" + type + "-" + temp, "notes " + temp, type, temp, minutes,
                System.currentTimeMillis(), false, unit);
        dao.insert(reminder);
        return reminder;
    }

    /** Fills the new reminder form and presses its OK. */
    void form(String type, String title, String notes) {
        assertTrue(phone.click(type));
        assertTrue(phone.type("name_input", title));
        assertTrue(phone.type("reminder_input", notes));
        assertTrue(phone.click("reminder_ok_btn"));
    }

    @Test
    public void listOpensFromTheClockAndTheMenuNewestFirstWithTheirIcons() {
        // The P2 reminder is stored second yet shown in row 0, so the list runs newest first.
        stored(Reminder.TYPE_TIME, 0, 0, 30);
        stored(Reminder.TYPE_P2, 150, 0, 0);
        assertTrue(phone.click("header_clock"));
        assertTrue(top() instanceof ReminderListFragment);
        assertEquals("R2-150", text(phone, "reminder_title_tx"));
        // Row 0 shows the thermometer for the probe reminder, row 1 the clock for the time one.
        assertEquals(R.mipmap.jome_ic_thermometer, icon(0));
        assertEquals(R.mipmap.custom_time_reminder_ic_clock, icon(1));
        assertTrue(phone.click("back_btn"));
        assertTrue(top() instanceof HomeFragment);

        menu(phone, 1);
        assertTrue(top() instanceof ReminderListFragment);
    }

    @Test
    public void newTemperatureReminderRefusesEmptyFieldsThenAsksItsSetPoint() {
        assertTrue(phone.click("header_clock"));
        assertTrue(phone.click("new_btn"));
        assertTrue(phone.click("ic_reminder_p1"));
        // Only the selected kind's icon gets a background.
        assertNull(phone.find("ic_reminder_cook").getBackground());
        assertTrue(phone.find("ic_reminder_p1").getBackground() != null);
        // OK checks the title before the notes, so each empty field gets its own toast in turn.
        assertTrue(phone.click("reminder_ok_btn"));
        assertEquals("Title can`t be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.type("name_input", "Brisket"));
        assertTrue(phone.click("reminder_ok_btn"));
        assertEquals("Notes can`t be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.type("reminder_input", "Wrap it"));
        assertTrue(phone.click("reminder_ok_btn"));

        // A temperature kind then asks for its set-point; set_btn saves the reminder and returns
        // to the list.
        assertTrue(top() instanceof SetTempFragment);
        assertEquals("Probe 1 Set-Point Reminder", text(phone, "title"));
        assertTrue(phone.drag("temp_seek", 0.5f, 0.95f, 0.5f, 0.4f));
        int chosen = Integer.parseInt(text(phone, "temp_tx"));
        assertTrue(phone.click("set_btn"));
        assertTrue(top() instanceof ReminderListFragment);
        assertEquals("Brisket", text(phone, "reminder_title_tx"));
        Reminder made = dao.loadAll().get(0);
        assertEquals(Reminder.TYPE_P1, made.getReminder_type());
        assertEquals(chosen, made.getReminder_temp());
        // The unit is stored as °F, the unit the smoker reports in this test.
        assertEquals(Reminder.UNIT_F, made.getTempunit());
        assertEquals("Wrap it", made.getNotes());
    }

    @Test
    public void newTimeReminderTakesHoursAndMinutesTypedOrPicked() {
        assertTrue(phone.click("header_clock"));
        assertTrue(phone.click("new_btn"));
        form("ic_reminder_clock", "Spritz", "Apple juice");
        assertTrue(top() instanceof TimeInputFragment);
        // A bare "90" is refused and the field resets to 00:00, while the picker's 1:30 is stored
        // as 1 × 60 + 30 = 90 minutes.
        assertTrue(phone.type("time_tx", "90"));
        assertTrue(phone.click("set_btn"));
        assertEquals("Invalid Time format text", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", text(phone, "time_tx"));

        assertTrue(phone.click("time_tx"));
        TimePicker picker = (TimePicker) phone.find("timepicker");
        picker.setCurrentHour(1);
        picker.setCurrentMinute(30);
        assertTrue(phone.click("OK"));
        assertEquals("01:30", text(phone, "time_tx"));
        assertTrue(phone.click("set_btn"));
        assertTrue(top() instanceof ReminderListFragment);
        assertEquals("Spritz", text(phone, "reminder_title_tx"));
        assertEquals(90, dao.loadAll().get(0).getReminder_time());
    }

    @Test
    public void editSavesEachFieldAsConfirmedAndDeletesFromTheFormAndTheList() {
        Reminder reminder = stored(Reminder.TYPE_COOK, 200, 0, 0);
        stored(Reminder.TYPE_TIME, 0, 0, 45);
        assertTrue(phone.click("header_clock"));
        // Row 1 is the cook reminder, because the time reminder stored after it is listed first.
        assertTrue(phone.pickRow("reminder_list", 1));
        assertTrue(top() instanceof EditReminderFragment);
        assertEquals("Custom Smoker Temperature Reminder", text(phone, "title"));
        assertEquals("200", text(phone, "temp_tx"));

        assertTrue(phone.click("edit_title_label"));
        // An empty title is refused with a toast, so the field is opened again for a real one.
        assertTrue(phone.type("title_input", ""));
        assertTrue(phone.click("OK"));
        assertEquals("Title can`t be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.click("edit_title_label"));
        assertTrue(phone.type("title_input", "Ribs"));
        assertTrue(phone.click("OK"));
        assertEquals("Ribs", text(phone, "reminder_title"));
        // Notes follow the same rule as the title.
        assertTrue(phone.click("edit_notes_lable"));
        assertTrue(phone.type("notes_input", ""));
        assertTrue(phone.click("OK"));
        assertEquals("Notes can`t be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.click("edit_notes_lable"));
        assertTrue(phone.type("notes_input", "Mop"));
        assertTrue(phone.click("OK"));
        assertEquals("Mop", text(phone, "notes_tx"));

        assertTrue(phone.click("edit_temp_label"));
        assertEquals("Cook Set-Point Reminder", text(phone, "title"));
        // The new set-point is saved to the stored row at once, together with the title and notes
        // confirmed above.
        assertTrue(phone.drag("temp_seek", 0.5f, 0.95f, 0.5f, 0.3f));
        int chosen = Integer.parseInt(text(phone, "temp_tx"));
        assertTrue(phone.click("set_btn"));
        assertTrue(top() instanceof EditReminderFragment);
        assertEquals(String.valueOf(chosen), text(phone, "temp_tx"));
        Reminder saved = dao.load(reminder.getId());
        assertEquals("Ribs", saved.getTitle());
        assertEquals("Mop", saved.getNotes());
        assertEquals(chosen, saved.getReminder_temp());

        // x_btn deletes from the form after an OK confirmation and returns to the list.
        assertTrue(phone.click("x_btn"));
        assertTrue(phone.click("OK"));
        assertNull(dao.load(reminder.getId()));
        assertTrue(top() instanceof ReminderListFragment);

        assertTrue(phone.pickRow("reminder_list", 0));
        assertEquals("0:45", text(phone, "time_tx"));
        assertTrue(phone.click("edit_time_label"));
        // "2:15" is read as hours and minutes: 2 × 60 + 15 = 135.
        assertTrue(phone.type("time_tx", "2:15"));
        assertTrue(phone.click("set_btn"));
        assertEquals("2:15", text(phone, "time_tx"));
        assertEquals(135, dao.loadAll().get(0).getReminder_time());
        assertTrue(phone.click("back_btn"));

        // A swipe shows a DELETE action; NO keeps the row, and YES removes it from both the table
        // and the list.
        assertTrue(phone.swipeRow("reminder_list", 0, "DELETE"));
        assertTrue(phone.click("NO"));
        assertEquals(1, dao.count());
        assertTrue(phone.swipeRow("reminder_list", 0, "DELETE"));
        assertTrue(phone.click("YES"));
        assertEquals(0, dao.count());
        assertEquals(0, ((ListView) phone.find("reminder_list")).getCount());
    }

    @Test
    public void editShowsTheSmokersReadingInTheRemindersUnit() {
        stored(Reminder.TYPE_COOK, 90, Reminder.UNIT_C, 0);
        // The reminder is in °C. The smoker's cook reading is set to 212 and awaited in a frame
        // before the form opens.
        phone.smoker.setReading(0, 212);
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().getProbeTemperature() == 212));
        assertTrue(phone.click("header_clock"));
        assertTrue(phone.pickRow("reminder_list", 0));
        // The smoker is in °F; its next frames refresh the screen.
        phone.waitFor(1500);
        // 212 °F shown in the reminder's °C is 100.
        assertEquals("100", text(phone, "act_temp_tx"));
        assertTrue(phone.click("edit_temp_label"));
        // The set-point dialog turns to the smoker's unit with its next frame.
        phone.waitFor(1500);
        assertEquals(212, ((SetTempFragment) top()).actualTemp());
    }

    Dialog shown(String title) {
        // Waits up to 5 s for a view showing the title, then returns the newest dialog. It returns
        // null if the view or every dialog is missing.
        AppHost.waitUntil(phone, 5000, () -> phone.find(title) != null);
        List<Dialog> dialogs = phone.dialogs();
        return phone.find(title) == null || dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    @Test
    public void alarmsShowOneDialogWithTheSoundAndOkSilencesThemForGood() {
        Reminder cook = stored(Reminder.TYPE_COOK, 200, Reminder.UNIT_F, 0);
        // For 3.5 s at the starting reading, outside the window, no check raises anything.
        phone.waitFor(3500);
        assertTrue(phone.dialogs().isEmpty());
        // 195 is within the window of the 200 set-point, so a check raises a dialog with the
        // reminder's title and notes.
        phone.smoker.setReading(0, 195);
        Dialog dialog = shown("R0-200");
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(phone.find("notes 200") != null);
        phone.waitFor(3500);
        // Later checks don't stack a second dialog on the first.
        assertEquals(1, phone.dialogs().size());
        // OK stops the sound and marks the reminder used, so no later check raises it again.
        assertTrue(phone.click("OK"));
        assertFalse(sounding("reminderPlayer"));
        assertTrue(dao.load(cook.getId()).getUsed());
        phone.waitFor(3500);
        assertTrue(phone.dialogs().isEmpty());

        // A time reminder fires during its minute, and its sound starts with its dialog. The
        // service's check runs here at once, so no smoker frame, whose all-clear stops every
        // sound, comes between.
        while (System.currentTimeMillis() / 1000 % 60 > 50) {
            phone.waitFor(500);
        }
        Reminder time = stored(Reminder.TYPE_TIME, 0, 0, 2);
        // Moving the setup time two minutes back makes this 2-minute reminder due in the current
        // minute.
        time.setSetuptime(System.currentTimeMillis() - 2 * 60000);
        dao.update(time);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_CHECK_REMINDER));
        assertTrue(phone.find("Time's up!") != null);
        assertTrue(sounding("reminderPlayer"));
        // Back dismisses the dialog, and its sound stops with it.
        phone.back();
        assertFalse(sounding("reminderPlayer"));
    }

    /**
     * A concurrent list, because the events may arrive on a thread other than the test's.
     */
    final List<Long> fired = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Subscribe
    public void onActivityEvent(ActivityEvent event) {
        // Only temperature show-up events count; their data is the reminder's id.
        if (event.getWhat() == BaseEvent.MSG_SHOWUP_TEMP_REMINDER) {
            fired.add((Long) event.data);
        }
    }

    /** Whether a check, with the smoker's cook reading at that value, fires the reminder. */
    boolean fires(Reminder reminder, int reading) {
        phone.smoker.setReading(0, reading);
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().getProbeTemperature() == reading));
        // Cleared only after the reading has arrived, so only events raised after this point
        // count.
        fired.clear();
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_CHECK_REMINDER));
        // 100 ms lets the check deliver its events before fired is read.
        phone.waitFor(100);
        return fired.contains(reminder.getId());
    }

    @Test
    public void temperatureRuleFiresWithinTenOrAboveInTheSmokersUnitAndNeverWhenUsed() {
        // Registering lets onActivityEvent collect the show-up events.
        EventBus.getDefault().register(this);
        Reminder fahrenheit = stored(Reminder.TYPE_COOK, 200, Reminder.UNIT_F, 0);
        // A reminder fires once the reading is above set-point − 10: for 200 °F, 190 misses, 191
        // fires, and 260, far above, fires too.
        assertFalse(fires(fahrenheit, 190));
        assertTrue(fires(fahrenheit, 191));
        assertTrue(fires(fahrenheit, 260));
        dao.delete(fahrenheit);

        // 100 °C is 212 °F.
        Reminder celsius = stored(Reminder.TYPE_COOK, 100, Reminder.UNIT_C, 0);
        // 212 − 10 = 202, so 202 misses and 203 fires.
        assertFalse(fires(celsius, 202));
        assertTrue(fires(celsius, 203));

        // The smoker in °C: 200 °F is 93 °C.
        DeviceModule.setTemperatureUnit((byte) 1);
        assertTrue(AppHost.waitUntil(phone, 3000, () -> !ReceiveData.getCurrentData().isUnitF()));
        dao.delete(celsius);
        Reminder inCelsius = stored(Reminder.TYPE_COOK, 200, Reminder.UNIT_F, 0);
        // 93 − 10 = 83, so 83 misses and 84 fires.
        assertFalse(fires(inCelsius, 83));
        assertTrue(fires(inCelsius, 84));

        // Once used, the reminder stays silent even at 120, far past its window.
        inCelsius.setUsed(true);
        dao.update(inCelsius);
        assertFalse(fires(inCelsius, 120));
    }
}
