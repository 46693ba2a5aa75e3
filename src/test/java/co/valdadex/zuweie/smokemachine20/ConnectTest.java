/*
 * Connects the app to the smoker by classic Bluetooth and by BLE, and checks the PIN flow, live
 * readings reaching the home screen, commands reaching the smoker and the handling of a lost link.
 * The test object registers itself on the EventBus after boot, so it collects the ActivityEvent
 * codes and any subscriber exceptions that the app posts. Helpers scan the frames the smoker
 * received, type a PIN, and pass the Attention dialog to reach MainActivity. Conditions are polled
 * with AppHost.waitUntil, because the app's replies arrive asynchronously.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.SmokerDevice;

/**
 * Connecting to the smoker over classic Bluetooth and BLE, the PIN, live data and a lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    Phone phone;
    /**
     * Copy-on-write lists let the bus add entries from its own thread while the test reads them.
     */
    final List<Integer> heard = new CopyOnWriteArrayList<>();
    final List<Throwable> failures = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        phone = AppHost.boot();
        // Registration comes after boot, because boot clears the EventBus default instance;
        // registering earlier would attach to the instance that gets dropped.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Subscribe
    public void onActivityEvent(ActivityEvent event) {
        heard.add(event.getWhat());
    }

    /**
     * EventBus posts this event when a subscriber throws; the collected throwables are checked at
     * the end of the live-frames test.
     */
    @Subscribe
    public void onFailure(SubscriberExceptionEvent event) {
        failures.add(event.throwable);
    }

    /**
     * Byte 2 of each frame is taken as the command code; the array copy gives a stable snapshot
     * while the smoker keeps receiving.
     */
    boolean smokerGot(int command) {
        for (byte[] frame : phone.smoker.received.toArray(new byte[0][])) {
            if (frame[2] == command) {
                return true;
            }
        }
        return false;
    }

    boolean showing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /** Types a PIN into the PIN dialog and presses its OK. */
    void enterPin(DeviceActivity device, String pin) {
        assertTrue(AppHost.waitUntil(phone, 3000, () -> showing(device.pingDlg)));
        assertTrue(phone.type("PINText", pin));
        assertTrue(phone.click("OK"));
    }

    /** The Attention dialog's OK, then the home screen. */
    MainActivity attentionThenHome() {
        assertTrue(AppHost.waitUntil(phone, 3000, () -> phone.find("Attention") != null));
        assertTrue(phone.click("OK"));
        phone.waitFor(300);
        return (MainActivity) phone.top();
    }

    @Test
    public void classicPinBranchesPairingAndTheStoredPin() {
        // 4321 is stored on purpose so that it does not match the smoker's PIN.
        Config.putInt("setting_password", 4321);
        DeviceActivity device = AppHost.search(phone);
        // Another device asks to pair: it gets no PIN.
        BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A pairing request from another address must leave that device without any PIN set.
        phone.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        phone.waitFor(100);
        assertNull(shadowOf(stranger).getPin());
        assertTrue(phone.pickRow("device_list", 0));
        // The stored PIN is not the smoker's: it is cleared and the PIN dialog asks.
        enterPin(device, "1111");
        // A wrong stored PIN is reset to 0, and the wrong typed PIN "1111" produces the
        // invalid-PIN toast.
        assertEquals(0, Config.getInt("setting_password"));
        assertEquals("Invalid Pin Code.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(phone.pickRow("device_list", 0));
        // An empty PIN is also rejected, with the same toast.
        enterPin(device, "");
        assertEquals("Invalid Pin Code.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.pickRow("device_list", 0));
        enterPin(device, "1234");
        MainActivity main = attentionThenHome();
        assertEquals(View.VISIBLE, main.bluetooth_icon.getVisibility());
        assertEquals(1234, Config.getInt("setting_password"));
        // Command 10 has to reach the smoker soon after the home screen appears.
        assertTrue(AppHost.waitUntil(phone, 2000, () -> smokerGot(10)));
        // The PIN set on the smoker's classic device is expected to be the bytes of "01234", not
        // just "1234".
        assertArrayEquals("01234".getBytes(), shadowOf(phone.smoker.classic).getPin());

        // The next connection: the stored PIN skips the dialog.
        phone.smoker.setMode(SmokerDevice.Mode.OFF);
        // Switching off and back on breaks the link, and the test waits for the disconnect event
        // before connecting again.
        phone.smoker.setMode(SmokerDevice.Mode.CLASSIC);
        assertTrue(AppHost.waitUntil(phone, 5000, () -> heard.contains(BaseEvent.MSG_ON_DEVICE_DISCONNECTED)));
        // NEW_TASK is needed because the activity is started from the application context.
        phone.app.startActivity(new Intent(phone.app, DeviceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.fastForward(1500);
        DeviceActivity again = (DeviceActivity) phone.top();
        assertTrue(phone.pickRow("device_list", 0));
        attentionThenHome();
        // pingDlg stays null, showing that the stored 1234 skipped the PIN dialog entirely.
        assertNull(again.pingDlg);
    }

    @Test
    public void bleTwinConnectsOnTheSecondTapAndCarriesFramesAndCommands() {
        phone.smoker.setMode(SmokerDevice.Mode.BLE);
        DeviceActivity device = AppHost.search(phone);
        phone.fastForward(125000);
        phone.back();
        // Two taps 600 ms apart; the test expects the BLE connection to come from the second one.
        assertTrue(phone.pickRow("device_list", 0));
        phone.waitFor(600);
        assertTrue(phone.pickRow("device_list", 0));
        // The reading is set before the PIN is entered, and the home screen data must later show
        // 230.
        phone.smoker.setReading(0, 230);
        phone.waitFor(1500);
        enterPin(device, String.valueOf(phone.smoker.getPin()));
        attentionThenHome();
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().getProbeTemperature() == 230));
        assertTrue(AppHost.waitUntil(phone, 2000, () -> smokerGot(10)));
        // The Gatt is captured while it is connected, so the test can check after the disconnect
        // that it was closed.
        BluetoothGatt gatt = phone.service(SmokerService.class).mBluetoothGatt;

        phone.smoker.setMode(SmokerDevice.Mode.OFF);
        assertTrue(AppHost.waitUntil(phone, 3000, () -> heard.contains(BaseEvent.MSG_ON_DEVICE_DISCONNECTED)));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void liveFramesRefreshHomeUntilTheSmokerIsSwitchedOff() {
        Config.putInt("setting_password", phone.smoker.getPin());
        AppHost.search(phone);
        assertTrue(phone.pickRow("device_list", 0));
        attentionThenHome();
        phone.smoker.setReading(0, 250);
        // The probe reading of 250 must appear as the text of cook_temp_act_tx.
        assertTrue(AppHost.waitUntil(phone, 3000,
                () -> "250".equals(((TextView) phone.find("cook_temp_act_tx")).getText().toString())));

        phone.smoker.setMode(SmokerDevice.Mode.OFF);
        assertTrue(AppHost.waitUntil(phone, 4000, () -> heard.contains(BaseEvent.MSG_ON_DEVICE_DISCONNECTED)));
        SmokerService service = phone.service(SmokerService.class);
        // A BT state of 0 is expected after the smoker goes off, with the home screen still on
        // top.
        assertEquals(0, service.getBTState());
        assertTrue(phone.top() instanceof MainActivity);
        // A command with no smoker left to take it goes nowhere.
        DeviceModule.sendConnected();
        phone.waitFor(100);
        // A command sent with no smoker connected must not make any subscriber throw.
        assertTrue(failures.isEmpty());
    }
}
