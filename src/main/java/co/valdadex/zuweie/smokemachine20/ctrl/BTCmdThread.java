/*
 * Sends queued command bytes to a Bluetooth device from one background thread, in the order they
 * were posted, pausing after each. Callers set the classic socket or the BLE gatt and write
 * characteristic, start the worker with startCmdThread, and then post commands from any thread.
 * postCmd and run share cmdQueue under its own lock, and the notify in postCmd wakes the worker
 * when it is waiting on an empty queue. Each Cmd picks its transport by its ble_cmd flag, and
 * IOExceptions from a write are passed to the listener as a message.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 蓝牙往设备发送指令，为了保证每个指令能正确执行，无论是传统的蓝牙还是最新的 蓝牙 4.0，都需要每个指令（byte[])发送一定的间隔。
 * BTCmdThread 的目的就是用于专门往对应的蓝牙发送指令的。既能保证不阻塞主线程，还能将指令使用队列进行先进先出。
 */
public class BTCmdThread implements Runnable {

    /**
     * Checked at the top of each pass of the run loop.
     */
    boolean beWorking = true;

    OnOutputStreamErrListener listener;
    BluetoothSocket bluetoothSocket;
    BluetoothGatt   gatt;
    BluetoothGattCharacteristic writeCharacteristic;

    Queue<Cmd> cmdQueue = new LinkedList<>();

    public interface OnOutputStreamErrListener {
        public void onOutStreamErr(String msg);
    }

    public class Cmd {
        byte[] cmd;
        /**
         * Chooses the transport in exec: true writes through gatt, false through the socket's
         * output stream.
         */
        boolean ble_cmd = false;

        public Cmd(byte[] cmd) {
            this.cmd = cmd;
        }

        public Cmd(byte[] cmd, boolean ble_cmd) {
            this.cmd = cmd;
            this.ble_cmd = ble_cmd;
        }

        public void exec() throws IOException {
            if (ble_cmd) {
                // Uses the shared gatt and characteristic, so setBluetoothGattChart must have been
                // called before a BLE command runs.
                writeCharacteristic.setValue(cmd);
                gatt.writeCharacteristic(writeCharacteristic);
            }
            else {
                // The socket must be set and connected before a classic command runs. An
                // IOException here reaches the listener through run.
                OutputStream outputStream = bluetoothSocket.getOutputStream();
                outputStream.write(cmd);
                ByteUtils.printArrayList("BTCmd", cmd);
            }
        }
    }

    public BTCmdThread() {
        beWorking = true;
    }

    public void setBluetoothSocket(BluetoothSocket socket) {
        this.bluetoothSocket = socket;
    }

    public void setBluetoothGattChart(BluetoothGatt gatt,BluetoothGattCharacteristic writeCharacteristic) {
        this.gatt = gatt;
        this.writeCharacteristic = writeCharacteristic;
    }

    public void startCmdThread() {
        new Thread(this).start();
    }

    public void postCmd(byte[] c) {
        Cmd cmd = new Cmd(c);
        postCmd(cmd);
    }

    public void postBleCmd(byte[] c) {
        Cmd cmd = new Cmd(c, true);
        postCmd(cmd);
    }

    @Override
    public void run() {

        while (beWorking) {

            Cmd cmd;
            // Stays false when the queue was empty, so a wake-up is followed by the shorter 100 ms
            // pause before the next poll.
            boolean is_ble = false;
            synchronized (cmdQueue) {
                cmd = cmdQueue.poll();
            }
            if (cmd != null) {
                try {
                    cmd.exec();
                } catch (IOException e) {
                    notifyStreamErr(e.getMessage());
                }
                is_ble = cmd.ble_cmd;
            }
            else {
                // With an empty queue the thread blocks until postCmd notifies. A command posted
                // since the poll above is run without waiting.
                synchronized (cmdQueue) {
                    try {
                        if (cmdQueue.isEmpty())
                            cmdQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                if (is_ble) {
                    Thread.sleep(500); // BLE 的至少发送间隔时间为 500ms

                }
                else {
                    // Classic commands and idle passes both wait 100 ms before the next poll.
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void postCmd(Cmd cmd) {
        synchronized (cmdQueue) {
            cmdQueue.add(cmd);
            // Wakes the worker if it is blocked in wait on the empty queue. A single notify
            // reaches the one worker started by startCmdThread.
            cmdQueue.notify();
        }
    }

    public void notifyStreamErr(String msg) {
        if (listener != null)
            listener.onOutStreamErr(msg);
    }
}
