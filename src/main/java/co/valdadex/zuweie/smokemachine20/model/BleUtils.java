/*
 * Finds the smoker's two characteristics in a discovered GATT service and turns on its
 * notifications. Both getters go through one lookup that throws instead of returning null, so an
 * incomplete service discovery shows up at the lookup. Service discovery must have finished before
 * either getter is called, since getService finds nothing before then.
 */
package co.valdadex.zuweie.smokemachine20.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The smoker's GATT service: notifications come on fff1, commands are written to fff2.
 */
public class BleUtils {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what asks the
     * peripheral to start sending notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGattCharacteristic getNotifyCharacteristic(BluetoothGatt gatt) {
        return getCharacteristic(gatt, NOTIFY_UUID);
    }

    public static BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
        return getCharacteristic(gatt, WRITE_UUID);
    }

    /**
     * Throws when the service or the characteristic is missing.
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            throw new IllegalStateException("no service " + SERVICE_UUID);
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            throw new IllegalStateException("no characteristic " + uuid);
        }
        return characteristic;
    }

    public static void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // This only routes incoming notifications to the local callback; the peripheral still has
        // to be told through the descriptor below.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor only the local side is enabled. writeDescriptor is asynchronous
        // and its result arrives in the GATT callback, so another GATT operation started at once
        // may be refused.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }
}
