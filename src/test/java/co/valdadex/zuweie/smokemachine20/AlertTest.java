/*
 * Drives the smoker's door, wood and malfunction readings and checks what the home screen does
 * about them: dialogs, the alert sound, toasts, notifications and the day's error log. Each test
 * starts from a freshly booted app that AppHost.home has already connected and brought to
 * MainActivity, changes one reading on phone.smoker, and then polls for the expected result
 * instead of waiting a fixed time. Helpers read the current alert dialog's text, the notification
 * manager and the log file, and tearDown closes the phone so that no state carries into the next
 * test.
 */
package co.valdadex.zuweie.smokemachine20;

import static co.valdadex.zuweie.smokemachine20.AppHost.sounding;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

/**
 * The smoker's alerts: door, wood and malfunction codes, in front and in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Rebuilt for every test by AppHost.boot, which first clears the app's statics and its
     * EventBus.
     */
    Phone phone;
    MainActivity main;

    @Before
    public void setUp() {
        phone = AppHost.boot();
        main = AppHost.home(phone);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Checks the condition every 100 ms for up to 3000 ms, and once more at the end, so it returns
     * false only if the condition never held in that time.
     */
    boolean soon(java.util.function.BooleanSupplier condition) {
        return AppHost.waitUntil(phone, 3000, condition);
    }

    /**
     * Returns null both when no alert dialog was ever made and when it is hidden, so one helper
     * can wait for "some alert" and for "no alert".
     */
    String alertMessage() {
        return main.alertDialog == null || !main.alertDialog.isShowing() ? null
                : ((TextView) main.alertDialog.findViewById(android.R.id.message)).getText().toString();
    }

    NotificationManager notifications() {
        return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The name is built from today's date each time this is called, so a test that runs past
     * midnight would read a different file.
     */
    File log() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "ismoker-errlog-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    @Test
    public void doorOpenWarnsInFrontAndNotifiesOnceInTheBackground() {
        phone.smoker.setDoor(1);
        assertTrue(soon(() -> main.dooropenDialog != null && main.dooropenDialog.isShowing()));
        assertTrue(sounding("alertPlayer"));
        assertTrue(phone.find("WARNING") != null);
        phone.smoker.setDoor(0);
        assertTrue(soon(() -> !main.dooropenDialog.isShowing()));
        assertFalse(sounding("alertPlayer"));

        phone.background();
        phone.smoker.setDoor(1);
        assertTrue(soon(() -> shadowOf(notifications()).getAllNotifications().size() == 1));
        assertNotNull(shadowOf(notifications()).getNotification(101));
        assertTrue(sounding("alertPlayer"));
        // Holds the door open for 2 s so that repeated frames reporting the same open door would
        // show up here as extra notifications.
        phone.waitFor(2000);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        phone.smoker.setDoor(0);
        assertTrue(soon(() -> !sounding("alertPlayer")));
    }

    /** How often the alert dialog was shown: the wood alert closes itself on the next frame. */
    long alerts() {
        // Matches by identity with the current alertDialog, so shows of any other dialog object
        // are not counted.
        return ShadowDialog.getShownDialogs().stream().filter(shown -> shown == main.alertDialog).count();
    }

    @Test
    public void woodEmptyAlertsOnceAndAgainOnlyAfterTheWoodWasBack() {
        phone.smoker.setWood(1);
        assertTrue(soon(() -> alerts() == 1));
        assertEquals("ADD BISQUETTES TO GENERATOR",
                ((TextView) main.alertDialog.findViewById(android.R.id.message)).getText().toString());
        // Wood is still empty for 2.5 s; a second alert here would mean the app re-alerts on every
        // frame.
        phone.waitFor(2500);
        assertEquals(1, alerts());
        phone.smoker.setWood(0);
        phone.waitFor(1500);
        phone.smoker.setWood(1);
        assertTrue(soon(() -> alerts() == 2));
    }

    @Test
    public void eachMalfunctionCodeAlertsToastsAndLogsOnce() throws Exception {
        // The log is deleted first, so its line count reflects only the alerts raised in this
        // test.
        log().delete();
        // There are 16 codes; 0xe1 is at index 6, which is why lines.get(6) is expected to end
        // with "e1".
        int[] codes = {0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea};
        String last = null;
        for (int code : codes) {
            phone.smoker.setMalfunction(code);
            String before = last;
            // Copies last into a final local for the lambda; each new code must change the
            // message, otherwise the wait cannot tell the new alert from the old one.
            assertTrue(soon(() -> alertMessage() != null && !alertMessage().equals(before)));
            last = alertMessage();
            // %x writes lowercase hex without a prefix, so 0xea gives "err code is ea " with its
            // trailing space.
            assertEquals(String.format("err code is %x ", code), ShadowToast.getTextOfLatestToast());
            assertTrue(sounding("alertPlayer"));
            if (code == 0x07) {
                assertEquals(main.getText(R.string.probe2_temp_alert).toString(), last);
            }
        }
        List<String> lines = Files.readAllLines(log().toPath());
        assertEquals(codes.length, lines.size());
        assertTrue(lines.get(6).endsWith(" err code is e1 "));

        // The same code again: nothing new.
        assertTrue(phone.click("OK"));
        // The code is still 0xea after OK; the sound must stay off, and no new alert or log line
        // may appear during the next 2.5 s.
        assertFalse(sounding("alertPlayer"));
        phone.waitFor(2500);
        assertNull(alertMessage());
        assertEquals(codes.length, Files.readAllLines(log().toPath()).size());

        // Cleared, then back: a new alert and a new line.
        phone.smoker.setMalfunction(0);
        // Stays at zero for 1.5 s so the app sees the cleared state before 0xea returns; 16 codes
        // plus this one makes 17 log lines.
        phone.waitFor(1500);
        phone.smoker.setMalfunction(0xea);
        assertTrue(soon(() -> alertMessage() != null));
        assertEquals(codes.length + 1, Files.readAllLines(log().toPath()).size());
    }

    @Test
    public void codeBackToZeroClosesOnlyADialogThatMayCloseItselfAndAllClearStopsTheSound() {
        phone.smoker.setMalfunction(0x08);
        assertTrue(soon(() -> alertMessage() != null));
        // The test expects the 0x08 alert to stay up for 2.5 s after the code returns to 0, and it
        // has to be dismissed with OK.
        phone.smoker.setMalfunction(0);
        phone.waitFor(2500);
        assertTrue(alertMessage() != null);
        assertTrue(phone.click("OK"));

        phone.smoker.setDoor(1);
        // With the door open as well, the door dialog comes first; the 0xe5 message is expected
        // only after the door closes.
        phone.smoker.setMalfunction(0xe5);
        assertTrue(soon(() -> main.dooropenDialog != null && main.dooropenDialog.isShowing()));
        phone.smoker.setDoor(0);
        assertTrue(soon(() -> "THE OVEN IS TOO HOT,PLEASE CHECK THE OVEN".equals(alertMessage())));
        phone.smoker.setMalfunction(0);
        assertTrue(soon(() -> alertMessage() == null));
        assertFalse(sounding("alertPlayer"));

        // In the background: a notification under the code's id; the sound lasts until all is clear.
        phone.background();
        // In the background the notification id is the code itself (0xe9 = 233), while the wood
        // alert uses id 102.
        phone.smoker.setMalfunction(0xe9);
        assertTrue(soon(() -> shadowOf(notifications()).getNotification(0xe9) != null));
        phone.smoker.setWood(1);
        assertTrue(soon(() -> shadowOf(notifications()).getNotification(102) != null));
        phone.smoker.setMalfunction(0);
        // Malfunction is cleared but wood is still empty, so the sound has to go on until the wood
        // reading is cleared too.
        phone.waitFor(2500);
        assertTrue(sounding("alertPlayer"));
        phone.smoker.setWood(0);
        assertTrue(soon(() -> !sounding("alertPlayer")));
    }
}
