package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.bluetooth.BTtool;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;
import co.valdadex.zuweie.smokemachine20.ctrl.MediaUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.ShowNotification;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

/**
 * Boots the app on the phone stand-in as a fresh process would find it, and walks the steps that
 * several jobs share.
 */
class AppHost {

    /** A new process: the app's statics and its event bus start empty. */
    static Phone boot() {
        BTtool.inc = null;
        ReflectionHelpers.setStaticField(ShowNotification.class, "inc", null);
        ReflectionHelpers.setStaticField(SmokerService.class, "statistics", null);
        SmokerService.location = null;
        MainActivity.user_chosen_recipe_index = 0;
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Constants.setTestMode(false);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Phone phone = new Phone();
        phone.start();
        phone.fastForward(3000);
        return phone;
    }

    /** From the model chooser: GO, permissions allowed, the device screen searching. */
    static DeviceActivity search(Phone phone) {
        assertTrue(phone.click("go_btn"));
        assertTrue(phone.answerPermissions(true));
        DeviceActivity device = (DeviceActivity) phone.top();
        phone.fastForward(1500);
        return device;
    }

    /** From the model chooser to the home screen, connected over classic Bluetooth with the stored PIN. */
    static MainActivity home(Phone phone) {
        co.valdadex.zuweie.smokemachine20.ctrl.Config.putInt("setting_password", phone.smoker.getPin());
        search(phone);
        assertTrue(phone.pickRow("device_list", 0));
        assertTrue(waitUntil(phone, 3000, () -> phone.find("Attention") != null));
        assertTrue(phone.click("OK"));
        phone.waitFor(300);
        return (MainActivity) phone.top();
    }

    /** The text the named view shows. */
    static String text(Phone phone, String name) {
        return ((TextView) phone.find(name)).getText().toString();
    }

    /** Opens the menu from the header and picks a row. */
    static void menu(Phone phone, int row) {
        assertTrue(phone.click("header_menu"));
        assertTrue(phone.pickRow("system_menu_list", row));
    }

    /** Whether the alert or reminder sound of MediaUtils is playing. */
    static boolean sounding(String player) {
        MediaPlayer playing = ReflectionHelpers.getStaticField(MediaUtils.class, player);
        return playing != null && shadowOf(playing).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Waits, in real time, until the condition holds; false after the time is up. */
    static boolean waitUntil(Phone phone, long millis, java.util.function.BooleanSupplier condition) {
        for (long waited = 0; waited < millis; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            phone.waitFor(100);
        }
        return condition.getAsBoolean();
    }
}
