/*
 * Runs DeviceActivity's search against a simulated smoker whose mode decides what answers: classic
 * discovery, nothing, or only a BLE device. Phone.fastForward moves the clock past the search's
 * timers, and row() renders a device-list entry to read its title. Other tests cover the Bluetooth
 * prompts. Constants.isTestMode() shows whether Demo Mode was entered.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import co.valdadex.zuweie.smokemachine20.bluetooth.BTtool;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.SmokerDevice;

/**
 * Searching for the smoker: the Bluetooth prompts, classic discovery, the BLE scan after the
 * classic timeouts, and Demo Mode when nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    Phone phone;

    @Before
    public void setUp() {
        phone = AppHost.boot();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    static String row(DeviceActivity device, int position) {
        // Builds the adapter's view for a position, with no view to reuse, and reads its device
        // title.
        TextView title = (TextView) device.mdevicelistAdapter.getView(position, null, device.devicelv)
                .findViewById(R.id.device_title);
        return title.getText().toString();
    }

    @Test
    public void classicDiscoveryListsTheSmoker() {
        DeviceActivity device = AppHost.search(phone);
        // Half a second of discovery is enough for the smoker to appear as the only row, and demo
        // mode stays off.
        phone.fastForward(500);
        assertEquals(1, device.devicelv.getCount());
        assertEquals(SmokerDevice.NAME, row(device, 0));
        assertFalse(Constants.isTestMode());
    }

    @Test
    public void bluetoothOffAsksForSettingsAndCancelCloses() {
        // With Bluetooth off the search offers Settings; Cancel finishes the activity.
        phone.bluetooth(false);
        DeviceActivity device = AppHost.search(phone);
        assertNotNull(phone.find("Settings"));
        assertTrue(phone.click("Cancel"));
        assertTrue(device.isFinishing());
    }

    @Test
    public void noBluetoothSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTtool.inc = null;
        DeviceActivity device = AppHost.search(phone);
        // Without Bluetooth support the search shows a toast and finishes.
        assertEquals("No Bluetooth in this phone. exiting app.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.isFinishing());
    }

    @Test
    public void aSearchScreenClosedBeforeItsTenSecondsStartsNoDemoMode() {
        phone.smoker.setMode(SmokerDevice.Mode.OFF);
        DeviceActivity device = AppHost.search(phone);
        // Finished before its 10 s run out, the search doesn't turn on demo mode.
        device.finish();
        phone.fastForward(10000);
        assertTrue(device.isDestroyed());
        assertFalse(Constants.isTestMode());
    }

    @Test
    public void nothingFoundGivesDemoModeThenTheBleTwinTurnsTheLogoIntoAWayBack() {
        phone.smoker.setMode(SmokerDevice.Mode.BLE);
        DeviceActivity device = AppHost.search(phone);
        phone.fastForward(10000);
        assertTrue(Constants.isTestMode());
        assertTrue(phone.click("OK"));
        MainActivity main = (MainActivity) phone.top();
        // The logo's Boolean tag is false in demo mode.
        assertFalse((Boolean) main.smoker_logo.getTag());

        // Classic discovery for 60 s, three retries of 20 s, then the LE scan.
        phone.fastForward(125000);
        // 125 s covers the 60 + 3 × 20 = 120 s of classic search and 5 s of LE scan, after which
        // the tag is true.
        assertTrue((Boolean) main.smoker_logo.getTag());
        // The logo now leads back to the device list, where the BLE name appears.
        assertTrue(phone.click("smoke_logo"));
        DeviceActivity list = (DeviceActivity) phone.top();
        phone.fastForward(1500);
        assertEquals(SmokerDevice.BLE_NAME, row(list, 0));
    }
}
