package co.valdadex.zuweie.smokemachine20.ctrl;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Reflection helpers for BluetoothDevice.
 */
public class ClsUtils {

    /**
     * Answers a pairing request with the given PIN through the device's setPin(byte[]).
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPin = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPin.invoke(btDevice, str.getBytes());
    }
}
