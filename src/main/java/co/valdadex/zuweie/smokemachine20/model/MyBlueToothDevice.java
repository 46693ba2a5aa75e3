/*
 * Pairs an Android BluetoothDevice with a flag saying whether it is handled as a Bluetooth Low
 * Energy device; both are set only at construction.
 */
package co.valdadex.zuweie.smokemachine20.model;

import android.bluetooth.BluetoothDevice;

public class MyBlueToothDevice {

    private BluetoothDevice device;
    private boolean isBle;

    public  MyBlueToothDevice (BluetoothDevice device, boolean isBle) {
        this.device = device;
        this.isBle = isBle;
    }

    public boolean isBle () {
        return isBle;
    }

    public BluetoothDevice getDevice () {
        return device;
    }
}
