/*
 * These tests run SmokerService under Robolectric and check how it handles raw smoker frames and
 * sends commands. Status frames reach the service in one of two ways: directly through
 * onDataReady, or split into BLE notification chunks through its GATT callback. The parsed values
 * are then read back from the ReceiveData instance. The test also registers itself on the default
 * EventBus and records two kinds of events in two lists: command frames sent to the device and
 * home-screen update events. Both helper builders lay out a frame as 0xbb, the payload, a one-byte
 * sum of the payload and 'D'.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.BleUtils;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The frames of the smoker link, as SmokerService and DeviceModule exchange them.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokerLinkTest {

    /**
     * Kept so that tearDown can run the same service through destroy.
     */
    ServiceController<SmokerService> controller;
    SmokerService service;
    /**
     * Payloads of the send-to-device events, in the order they were posted.
     */
    final List<byte[]> sent = new ArrayList<>();
    /**
     * Counts update events; every entry holds MSG_ON_SMOKER_UPDATE, so only the size matters.
     */
    final List<Integer> updates = new ArrayList<>();

    @Before
    public void setUp() {
        // create() runs the service's onCreate, so the GATT callback and onDataReady can be used
        // directly afterwards.
        controller = Robolectric.buildService(SmokerService.class).create();
        service = controller.get();
        // Subscribers use the default POSTING mode, so the lists fill on the caller's thread
        // before the next assertion runs.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default EventBus outlives the test; unregistering stops this instance from
        // collecting events posted by later tests.
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    @Subscribe
    public void onCommand(ServiceEvent event) {
        if (event.getWhat() == BaseEvent.MSG_SEND_CMD_2_DEVICE) {
            // The cast assumes every send event carries a byte array; any other payload would
            // throw ClassCastException.
            sent.add((byte[]) event.data);
        }
    }

    @Subscribe
    public void onUpdate(ActivityEvent event) {
        if (event.getWhat() == BaseEvent.MSG_ON_SMOKER_UPDATE) {
            updates.add(event.getWhat());
        }
    }

    /** A status frame with the given bytes 1 to 25, its checksum and end byte. */
    static byte[] statusFrame(int... fields) {
        // Byte 0 is the header, bytes 1 to 25 hold the fields, byte 26 is the checksum and byte 27
        // is the end byte. Fields left out stay zero and add nothing to the sum.
        byte[] frame = new byte[28];
        frame[0] = (byte) 0xbb;
        int sum = 0;
        for (int i = 0; i < fields.length; i++) {
            frame[i + 1] = (byte) fields[i];
            // Masking counts each field as unsigned, so 0xe1 adds 225 and not a negative value.
            sum += fields[i] & 0xff;
        }
        // Only the low byte of the sum is kept. For the first frame in the test below, the fields
        // add up to 1873, and 1873 mod 256 = 81, which is 0x51.
        frame[26] = (byte) sum;
        frame[27] = 'D';
        return frame;
    }

    @Test
    public void statusFrameReadsBackFieldByField() {
        // °F, both running, recipe 3, door open, wood empty, code 0xe1, smoke 2:30, cook time set
        // to 1:15 (0x80 added), set-point none, cook 0x00e1, probes 150 and 0x0123, targets 160
        // and 170, PIN 1234.
        service.onDataReady(statusFrame(0, 1, 1, 3, 1, 1, 0xe1, 2, 30, 0x81, 15,
                0xff, 0xff, 0x00, 0xe1, 0, 150, 0x01, 0x23, 0, 160, 0, 170, 0x04, 0xd2));
        // The same instance is checked again after the later frames, so parsing updates this
        // object in place.
        ReceiveData data = ReceiveData.getCurrentData();
        assertTrue(data.isUnitF());
        // Unit byte 0 reads as °F, which is why isUnitF is true while the stored unit is 0.
        assertEquals(0, data.getTemperatureUnit());
        assertTrue(data.isSmokerStarted());
        assertTrue(data.isOvenStarted());
        assertEquals(3, data.getRecipeIndex());
        assertEquals(1, data.getDoorOpenStatus());
        assertEquals(1, data.getWoodStatus());
        // The status byte is kept as two lowercase hex digits: 0xe1 gives "e1" and 0 gives "00".
        assertEquals("e1", data.getCurrentMachineStatus());
        assertEquals(2, data.getSmokedHourTime());
        assertEquals(30, data.getSmokedMinuteTime());
        // The oven hour keeps the raw byte with its 0x80 flag set, so 0x81 is stored rather than
        // 1.
        assertEquals(0x81, data.getOvenHourTime());
        assertEquals(15, data.getOvenMinuteTime());
        // The set-point is read big-endian from bytes 12 and 13: 0xff and 0xff give 65535.
        assertEquals(65535, data.getSettingTemperature());
        // The cook temperature comes from bytes 14 and 15 (0x00, 0xe1 = 225), probe A from 16–17,
        // probe B from 18–19 (0x0123 = 291) and the targets from 20–21 and 22–23.
        assertEquals(225, data.getProbeTemperature());
        assertEquals(150, data.getProbeTemperatureA());
        assertEquals(0x0123, data.getProbeTemperatureB());
        assertEquals(160, data.getProbeSettingTempA());
        assertEquals(170, data.getProbeSettingTempB());
        // The PIN is taken from bytes 24 and 25: 0x04 × 256 + 0xd2 = 1024 + 210 = 1234.
        assertEquals(1234, data.getPassword());
        // In °F, getCTemperature converts: (225 − 32) × 5 / 9 = 107.2, truncated to 107.
        // getFTemperature returns its argument unchanged.
        assertEquals(107, data.getCTemperature(225));
        assertEquals(225, data.getFTemperature(225));

        // °C, both stopped, no code; a short frame then changes nothing.
        service.onDataReady(statusFrame(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 107));
        // Only 20 of the 28 bytes are passed, so the frame is ignored and the °C values set by the
        // previous frame stay.
        service.onDataReady(Arrays.copyOf(statusFrame(0, 1, 1), 20));
        assertFalse(data.isUnitF());
        assertFalse(data.isSmokerStarted());
        assertFalse(data.isOvenStarted());
        assertEquals("00", data.getCurrentMachineStatus());
        // Byte 12 is 0 and byte 13 is 100, so the set-point is 100.
        assertEquals(100, data.getSettingTemperature());
        assertEquals(107, data.getCTemperature(107));
        // In °C the conversion runs the other way: 107 × 9 / 5 + 32 = 224.6, truncated to 224.
        // Celsius values pass through unchanged.
        assertEquals(224, data.getFTemperature(107));
    }

    /** Hands a BLE notification chunk to the service as the GATT stack does. */
    void notifyChunk(byte[] chunk) {
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUtils.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.setValue(chunk);
        // The callback gets a null BluetoothGatt; the tests show that the characteristic alone is
        // enough for the chunk to be reassembled and parsed.
        service.mGattCallback.onCharacteristicChanged(null, notify);
    }

    @Test
    public void bleFramePassesOnlyWithItsChecksum() {
        // Connection state 2 is required, because with state 0 the same chunks are ignored further
        // down.
        service.setBTState(2);
        byte[] good = statusFrame(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120);
        // A 28-byte frame arrives as a 20-byte chunk followed by an 8-byte chunk, matching the
        // 20-byte notification payload of the default BLE MTU. The service joins the chunks before
        // checking the frame.
        notifyChunk(Arrays.copyOfRange(good, 0, 20));
        notifyChunk(Arrays.copyOfRange(good, 20, 28));
        // Byte 12 is 0 and byte 13 is 120, giving a set-point of 120.
        assertEquals(120, ReceiveData.getCurrentData().getSettingTemperature());

        byte[] changed = statusFrame(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 130);
        // Byte 13 is changed after the checksum was computed for 130, so the sums no longer match
        // and the set-point stays at 120.
        changed[13] = 0x7f;
        notifyChunk(Arrays.copyOfRange(changed, 0, 20));
        notifyChunk(Arrays.copyOfRange(changed, 20, 28));
        assertEquals(120, ReceiveData.getCurrentData().getSettingTemperature());

        // A set cook time (byte 10 at 0x80 or more) skips the checksum; its time is stored.
        changed[10] = (byte) 0x82;
        notifyChunk(Arrays.copyOfRange(changed, 0, 20));
        notifyChunk(Arrays.copyOfRange(changed, 20, 28));
        // The checksum still fails, yet the frame is accepted. Bytes 12 and 13 are now 0 and 0x7f,
        // giving 127.
        assertEquals(127, ReceiveData.getCurrentData().getSettingTemperature());
        // The stored hour is 2: the 0x82 byte with its 0x80 flag removed.
        assertEquals(2, Config.getInt("oven_setting_timer_hour"));

        // A chunk with no frame begun is dropped, and nothing is taken while not connected.
        notifyChunk(Arrays.copyOfRange(good, 20, 28));
        assertEquals(127, ReceiveData.getCurrentData().getSettingTemperature());
        // With state 0, both chunks of a valid frame are dropped, so 127 remains.
        service.setBTState(0);
        notifyChunk(Arrays.copyOfRange(good, 0, 20));
        notifyChunk(Arrays.copyOfRange(good, 20, 28));
        assertEquals(127, ReceiveData.getCurrentData().getSettingTemperature());
    }

    @Test
    public void homeScreenUpdatesAreThrottled() throws InterruptedException {
        byte[] frame = statusFrame(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100);
        // Waiting first lets the first frame fall outside any earlier throttle window, so it
        // counts.
        Thread.sleep(600);
        service.onDataReady(frame);
        // A frame sent straight after another is suppressed, while one sent 600 ms later gets
        // through. The window is therefore shorter than 600 ms.
        service.onDataReady(frame);
        assertEquals(1, updates.size());
        Thread.sleep(600);
        service.onDataReady(frame);
        assertEquals(2, updates.size());
    }

    static BluetoothDevice named(String address, String name) {
        // Robolectric's shadow device lets the test set a MAC address and a name without real
        // Bluetooth.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void onlySmokersWithoutBleInTheNameAreListed() {
        // The names "Smoker 916" and "SMOKEHOUSE" pass the filter whatever the third argument is.
        // A name containing "BLE", an unrelated name, and a device with no name are all refused.
        assertTrue(service.putValidDevice(named("00:00:00:00:00:01", "Smoker 916"), SmokerService.SMOKER_FILTER, false));
        assertTrue(service.putValidDevice(named("00:00:00:00:00:02", "SMOKEHOUSE"), SmokerService.SMOKER_FILTER, true));
        assertFalse(service.putValidDevice(named("00:00:00:00:00:03", "Smoker BLE"), SmokerService.SMOKER_FILTER, true));
        assertFalse(service.putValidDevice(named("00:00:00:00:00:04", "Headset"), SmokerService.SMOKER_FILTER, false));
        assertFalse(service.putValidDevice(ShadowBluetoothDevice.newInstance("00:00:00:00:00:05"), SmokerService.SMOKER_FILTER, false));
        // A device already listed is announced again, whatever its name now.
        assertTrue(service.putValidDevice(named("00:00:00:00:00:01", "Other"), SmokerService.SMOKER_FILTER, true));
    }

    static byte[] command(int action, int command, int high, int low) {
        // The checksum adds the four ints and then keeps the low byte through the cast. For
        // example, 0 + 7 + 0 + 0xe1 = 232.
        return new byte[]{(byte) 0xbb, (byte) action, (byte) command, (byte) high, (byte) low,
                (byte) (action + command + high + low), 'D'};
    }

    @Test
    public void deviceModuleSendsCommandFrames() {
        DeviceModule.setOvenTemperature(225);
        DeviceModule.setSmokerTime(2, 30);
        DeviceModule.setSmokerStatus(true, (byte) 3);
        DeviceModule.sendQueryCmd();

        // Four calls produce five frames because setSmokerTime sends its frame twice.
        assertEquals(5, sent.size());
        // Temperature 225 is split into a high byte of 0x00 and a low byte of 0xe1.
        assertArrayEquals(command(0, 7, 0x00, 0xe1), sent.get(0));
        // The time frame puts minutes in the high slot and hours in the low slot: (30, 2).
        assertArrayEquals(command(0, 5, 30, 2), sent.get(1));
        assertArrayEquals(command(0, 5, 30, 2), sent.get(2));
        // The status frame uses command 1, with the byte argument 3 as its high value and true as
        // low value 1.
        assertArrayEquals(command(0, 1, 3, 1), sent.get(3));
        // The query uses action 1 with command and values all zero.
        assertArrayEquals(command(1, 0, 0, 0), sent.get(4));
        // setSmokerTime also stores the minutes in Config, besides sending them.
        assertEquals(30, Config.getInt("smoker_setting_timer_minute"));
    }
}
