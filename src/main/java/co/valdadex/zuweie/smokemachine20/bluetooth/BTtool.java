/*
 * Holds one shared instance, made on the first getInc call, that caches the phone's Bluetooth
 * adapter. The adapter is looked up through the system BluetoothManager only on the first
 * getBluetoothAdapter call, and any context passed after that is ignored.
 */
package co.valdadex.zuweie.smokemachine20.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

public class BTtool {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    public static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter bluetoothAdapter;
    public static BTtool inc;

    /**
     * 获取你手机的蓝牙设备。
     *
     * @param context 上下文
     * @return 蓝牙适配器
     */

    public BluetoothAdapter getBluetoothAdapter(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter;
    }

    public static BTtool getInc() {
        if (inc == null) {
            inc = new BTtool();
        }
        return inc;
    }
}
