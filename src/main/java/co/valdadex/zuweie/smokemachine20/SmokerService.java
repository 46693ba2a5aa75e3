/*
 * Runs in the background to find a smoker over classic Bluetooth (RFCOMM) or BLE, connect to it,
 * pass commands to it and turn its status frames into UI updates. Requests arrive as ServiceEvent
 * objects on EventBus; onEvent runs them on the main thread through the HandlerMap that addFunc
 * fills, one handler per event code. Scans alternate between classic discovery and LE scanning,
 * each with a timeout and a retry counter, and store matching devices in mBlueDevices keyed by
 * address. Connect and send requests look devices up in that map. Incoming bytes come from a
 * FramePicker reader thread (classic) or GATT notifications (BLE); both write into the shared
 * ReceiveData and post throttled MSG_ON_SMOKER_UPDATE events. Timers check reminders every 3 s and
 * record a temperature point each minute while sampling is on.
 */
package co.valdadex.zuweie.smokemachine20;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import co.valdadex.zuweie.FramePicker;
import co.valdadex.zuweie.smokemachine20.bluetooth.BTtool;
import co.valdadex.zuweie.smokemachine20.ctrl.BTCmdThread;
import co.valdadex.zuweie.smokemachine20.ctrl.ByteUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.ClsUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.HandlerMap;
import co.valdadex.zuweie.smokemachine20.ctrl.IHandler;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.BleUtils;
import co.valdadex.zuweie.smokemachine20.model.MyBlueToothDevice;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Reminder;
import co.valdadex.zuweie.smokemachine20.model.ReminderDao;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;
import co.valdadex.zuweie.smokemachine20.model.Statistics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for the classic reader's frame, end and error callbacks, for the command
 * thread's output errors and for location fixes.
 */
public class SmokerService extends Service implements FramePicker.OnFrameDataReadyListener,
                                                      FramePicker.OnInputStreamErrorListener,
                                                      FramePicker.OnInputStreamEndListener,
                                                      BTCmdThread.OnOutputStreamErrListener,
                                                      LocationListener{

    static final String TAG = "SmokerSservice";
    /**
     * A device name, lowercased, must contain this substring before putValidDevice will list the
     * device.
     */
    static final String SMOKER_FILTER = "smoke";


    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket mBluetoothsocket;
    /**
     * Created on the first MSG_ON_CONNECTED_DEVICE and kept afterwards; each connect hands it
     * either the RFCOMM socket or the GATT write characteristic.
     */
    BTCmdThread mcmdThread;

    /**
     * Message code that mHandler maps to samplingTemp.
     */
    static final int LOCAL_MSG_SAMPLING_TEMP = 1001;

    Timer tempChecker;

    /**
     * Static, so the series lives at class level; getCurrentStatistics hands out toCopy() of it.
     */
    static Statistics statistics;
    Timer statisticsSampler;

    /**
     * Last fix from whichever provider MSG_ENABLE_LOCATION registered, written by
     * onLocationChanged.
     */
    public static Location location;



    @Override
    public void onCreate() {
        super.onCreate();

        // onEvent receives ServiceEvents from here on; onDestroy unregisters so a destroyed
        // service gets no more events.
        EventBus.getDefault().register(this);

        // hm must hold its handlers before onEvent can dispatch anything, because execFunc looks
        // each event code up there.
        this.addFunc();

        // The same receiver object is registered under three filters. It handles found devices,
        // pairing requests, UUID results and ACL disconnects, and the single unregisterReceiver in
        // onDestroy removes every registration.
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);        //按了确认配对之后

        this.registerReceiver(mbluetoothReceiver, intent);

        IntentFilter intent1 = new IntentFilter(BluetoothDevice.ACTION_UUID);
        this.registerReceiver(mbluetoothReceiver, intent1);

        IntentFilter intent2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(mbluetoothReceiver, intent2);

        tempChecker = new Timer("Temp Reminder checker");
        // The timer thread only posts the event. EventBus then runs MSG_CHECK_REMINDER on the main
        // thread, 2 s after start and every 3 s after that.
        tempChecker.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_CHECK_REMINDER));
            }
        }, 2000, 3000);


    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        SmokerService.this.unregisterReceiver(mbluetoothReceiver);
        // Timers keep their own threads alive, so both must be cancelled here.
        // stop_sampling_temp_data cancels the sampler.
        tempChecker.cancel();
        stop_sampling_temp_data();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered. Clients start the service and talk to it only through EventBus.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // carries nothing this service reads.
        return START_STICKY;
    }


    final BroadcastReceiver mbluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            if (BluetoothDevice.ACTION_FOUND.equals(action)) {


                // Classic discovery result, stored with ble=false. putValidDevice also returns
                // true for an address already stored, so a device found again is announced again.
                if (putValidDevice(device, SMOKER_FILTER, false)) {
                    ActivityEvent aEvent = new ActivityEvent(BaseEvent.MSG_ON_DEVICE_FOUND, getInfofromDevice(device));
                    EventBus.getDefault().post(aEvent);
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Log.d(TAG, "action : android.bluetooth.device.action.UUID");

            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Log.d(TAG, "action: android.bluetooth.device.action.PAIRING_REQUEST");
                try {
                    // Answers with a fixed PIN so no PIN entry is needed, but only the smoker that
                    // a connect was asked for.
                    if (device.getAddress().equals(lastConnectDeviceAddr))
                        ClsUtils.setPin(device.getClass(), device, "01234"); // 手机和蓝牙采集器配对
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    };

    /**
     * LE scan results go through the same name filter, but are stored with ble=true so connect and
     * send take the GATT path.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            //逐一添加

            if (putValidDevice(device, SMOKER_FILTER, true)) {
                ActivityEvent aEvent = new ActivityEvent(BaseEvent.MSG_ON_DEVICE_FOUND, getInfofromDevice(device));
                EventBus.getDefault().post(aEvent);
            }
        }
    };


    /**
     * Non-null from the reflective connectGatt call until closeBluetoothGatt. MSG_CONNECT_DEVICE
     * decides between opening a new link and waiting by whether it is null.
     */
    BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;



    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            // Nothing happens on connect. Service discovery is started by a later
            // MSG_CONNECT_DEVICE, once it sees the GATT link reported as connected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "BLE 断了。");
                closeBluetoothGatt();
                EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_DEVICE_DISCONNECTED));
                // Connect requests look devices up by address, so clearing the map forces a new
                // search before the next connect.
                mBlueDevices.clear();  //重新搜索
                setBTState(STAT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The link counts as connected only once both characteristics are found. The
            // ServiceEvent carries true (BLE), so the command thread gets the GATT writer. If
            // initCharacteristic fails, it has already closed the GATT.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (initCharacteristic()){
                    BleUtils.enableNotification(gatt, mNotifyCharacteristic);
                    setBTState(STAT_CONNECTED);
                    EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_CONNECTED_DEVICE, true));
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_CONNECTED_DEVICE, true));
                }


            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ByteUtils.printArrayList("sendData", characteristic.getValue());

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only a characteristic whose properties equal PROPERTY_NOTIFY exactly, with no other
            // bit set, is passed to receiveBytes.
            if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                ByteUtils.printArrayList("receiveData:",characteristic.getValue());
                receiveBytes(characteristic.getValue());
            }
        }
    };



    /**
     * Built on the thread that constructs the service, the main thread. It runs the delayed scan
     * timeouts and retries, so they are serialised with onEvent.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                case LOCAL_MSG_SAMPLING_TEMP:
                    samplingTemp();
                    break;

            }


        }
    };


    /**
     * Set by every connect request. The pairing receiver and MSG_SEND_CMD_2_DEVICE both key on it;
     * the empty string matches no device.
     */
    String lastConnectDeviceAddr = "";

    //消息处理集合
    private HandlerMap hm = new HandlerMap(new SparseArray<IHandler>());


    /**
     * Address to device plus the transport flag it was found with. It is cleared when a search
     * starts and on every disconnect path.
     */
    private Map<String, MyBlueToothDevice> mBlueDevices = new HashMap<>();


    public void addFunc(){

        //  开始搜索蓝牙设备
        hm.addFunc(BaseEvent.MSG_START_SEARCHING_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {
                //清空列表
                mBlueDevices.clear();
                searching_device = true;
                return 0;
            }
        });


        // 停止搜索蓝牙设备
        hm.addFunc(BaseEvent.MSG_STOP_SEARCHING_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {
                searching_device = false;
                // Either kind of scan may be running, so both are stopped. stopLeScan needs the
                // same callback object that started the scan.
                BTtool.getInc().getBluetoothAdapter(SmokerService.this).cancelDiscovery();
                BTtool.getInc().getBluetoothAdapter(SmokerService.this).stopLeScan(mLeScanCallback);
                return 0;
            }
        });

        //开始搜索
        hm.addFunc(BaseEvent.MSG_SEARCH_DEVICE, new IHandler() {

            @Override
            public int handleFunc(BaseEvent sevent) {

                // A stop request clears searching_device, so a retry still queued in mHandler does
                // nothing.
                if(searching_device) {
                    Log.d(TAG, "搜索蓝牙3.0");


                    BTtool.getInc().getBluetoothAdapter(SmokerService.this).startDiscovery();
                    // data must be a boxed Long in milliseconds; any other type throws
                    // ClassCastException here.
                    long timeout = (Long) sevent.data;

                    SmokerService.this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BTtool.getInc().getBluetoothAdapter(SmokerService.this).cancelDiscovery();

                            // Discovery is cancelled at every timeout. The follow-up event, which
                            // chooses between a retry and a switch to BLE, is posted only while
                            // searching is still on.
                            if (searching_device) {
                                //通知进行下一步操作
                                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_SEARCHING_DEVICE_TIMEOUT));
                                Log.d(TAG, "search timeout!");
                            }
                        }
                    }, timeout);
                }
                return 0;
            }
        });


        //返回发现的设备给Activity
        hm.addFunc(BaseEvent.MSG_GET_FOUND_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {


                // Posts every stored device again, one event each, so a screen that missed the
                // live results can rebuild its list.
                if (mBlueDevices.isEmpty() == false) {
                    for (Map.Entry<String, MyBlueToothDevice> entry : mBlueDevices.entrySet()) {
                        String[] info = getInfofromDevice(entry.getValue().getDevice());
                        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_DEVICE_FOUND, info));
                    }
                }
                return 0;
            }
        });



        //搜索蓝牙3.0设备超时
        hm.addFunc(BaseEvent.MSG_ON_SEARCHING_DEVICE_TIMEOUT, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {


                // Waits 500 ms before the next scan is requested.
                SmokerService.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        int choose_device = Config.getInt("CHOSEN_device");
                        // detect_counter is post-incremented and shared with the BLE loop. The
                        // counter values 0, 1 and 2 each pass (x < 3), giving three classic
                        // retries after the first scan; at 3 it resets and BLE starts. If
                        // CHOSEN_device equals RECIPE_INDEX, classic scanning repeats without
                        // limit. The log shows the value after the increment.
                        if(detect_counter++ < DETECT_LIMIT || choose_device == ChooseDeviceActivity.RECIPE_INDEX) {
                            Log.d(TAG, "第" + detect_counter + "次搜索超时, 准备再次搜索蓝牙3.0设备");
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEARCH_DEVICE, DETECT_TIMEOUT));
                        } else {
                            detect_counter = 0;
                            Log.d(TAG, "蓝牙3.0尝试搜索失败, 准备搜索BLE设备");
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEARCH_BLE_DEVICE, DETECT_TIMEOUT));
                        }

                    }
                }, 500);

                return 0;
            }
        });


        //启动BLE设备的搜索
        hm.addFunc(BaseEvent.MSG_SEARCH_BLE_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {

                if (searching_device) {
                    Log.d(TAG, "搜索BLE蓝牙");

                    // data must be a boxed Long timeout in milliseconds, as with the classic
                    // search.
                    long timeout = (Long) sevent.data;

                    Log.d(TAG, "ble Scan");


                    // Results arrive in mLeScanCallback. The timeout below stops the scan with the
                    // same callback object.
                    BTtool.getInc().getBluetoothAdapter(SmokerService.this).startLeScan(mLeScanCallback );

                    //启动超时
                    SmokerService.this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            BTtool.getInc().getBluetoothAdapter(SmokerService.this).stopLeScan(mLeScanCallback);

                            if(searching_device) {

                                //通知进行下一步操作
                                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_SEARCHING_BLE_DEVICE_TIMEOUT));
                                Log.d(TAG, "search ble timeout");
                            }
                        }
                    }, timeout);
                }

                return 0;
            }
        });

        //搜索BLE超时
        hm.addFunc(BaseEvent.MSG_ON_SEARCHING_BLE_DEVICE_TIMEOUT, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {


                SmokerService.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same counting as the classic loop without the config exception. After
                        // three retries it hands back to classic, so the two scan kinds alternate
                        // until a stop arrives.
                        if(detect_counter++ < DETECT_LIMIT) {
                            Log.d(TAG, "第" + detect_counter + "次搜索超时, 准备再次搜索蓝牙BLE设备");
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEARCH_BLE_DEVICE, DETECT_TIMEOUT));
                        } else {
                            detect_counter = 0;
                            Log.d(TAG, "BLE尝试搜索失败, 准备尝试搜索3.0蓝牙");
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEARCH_DEVICE, DETECT_TIMEOUT));
                        }

                    }
                }, 500);
                return 0;
            }
        });


        //连接设备
        hm.addFunc(BaseEvent.MSG_CONNECT_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {


                // Acts only in STAT_DISCONNECTED. When already connected it just re-announces the
                // connection; in the connecting and discovering states the request is ignored.
                if(getBTState() == STAT_DISCONNECTED) {

                    // data must be the String address of a device already in mBlueDevices; any
                    // other address gives null from get.
                    lastConnectDeviceAddr = (String) sevent.data;
                    MyBlueToothDevice device = mBlueDevices.get(lastConnectDeviceAddr);
                    if (device.isBle() == false && getBTState() == STAT_DISCONNECTED) {
                        // The state becomes CONNECTING before the thread starts, so a second
                        // request arriving during the blocking RFCOMM connect fails the outer
                        // DISCONNECTED check.
                        setBTState(STAT_CONNECTING);

                        Log.d(TAG, "链接传统蓝牙3.0");
                        new Thread(new ConnectDeviceRunnable(device.getDevice())).start();

                    }
                    else if(getBTState() != STAT_DISCOVERING && getBTState() != STAT_CONNECTED
                         && getConnectionState(device.getDevice()) == BluetoothProfile.STATE_CONNECTED){
                        /*已经连接，不需要再连接*/
                        setBTState(STAT_DISCOVERING);
                        Log.d(TAG,"已经链接，开始发现设备");



                        List<BluetoothGattService> list = mBluetoothGatt.getServices();
                        if(list != null && list.size() != 0){
                            mGattCallback.onServicesDiscovered(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS );
                        } else {
                            Log.d(TAG, "start discovering services");
                            mBluetoothGatt.discoverServices();
                        }

                    }else if(System.currentTimeMillis() - last_ble_connecting_timestamp > 2800
                         && getConnectionState(device.getDevice()) == BluetoothProfile.STATE_DISCONNECTED){

                        Log.d(TAG,"开始链接设备");

                        // A new attempt resets the retry count and stamps the time. connectGatt is
                        // called by reflection with autoConnect false and TRANSPORT_LE. Any
                        // exception is only logged, which leaves mBluetoothGatt null so the next
                        // request tries again.
                        if(mBluetoothGatt == null){

                            last_ble_connecting_timestamp = System.currentTimeMillis();
                            retry_connect_ble_count = 0;
                            try{
                                Method m = device.getDevice().getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                                mBluetoothGatt = (BluetoothGatt)m.invoke(device.getDevice(), SmokerService.this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

                            }catch (NoSuchMethodException e){
                                e.printStackTrace();
                            }catch (InvocationTargetException e1){
                                e1.printStackTrace();
                            }catch (IllegalAccessException e2){
                                e2.printStackTrace();
                            }catch (Exception e3){
                                e3.printStackTrace();
                            }
                        } else {
                            // A GATT object exists but the link is down. With a limit of 3, the
                            // first and second repeated requests toast (count 1, 2) and the third
                            // (count 3) closes the GATT, so a later request opens a fresh one.
                            if(++retry_connect_ble_count < retry_connect_ble_limit)
                                Toast.makeText(SmokerService.this, "connecting... ", Toast.LENGTH_SHORT).show();
                            else{
                                closeBluetoothGatt();
                            }
                        }
                    }   else {
                        Toast.makeText(SmokerService.this, "connecting... ", Toast.LENGTH_SHORT).show();
                    }
                } else if(getBTState() == STAT_CONNECTED){
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_CONNECTED_DEVICE));
                }

                return 0;
            }
        });


        //设备已经连上
        hm.addFunc(BaseEvent.MSG_ON_CONNECTED_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {

                // data must be a Boolean: false from ConnectDeviceRunnable (classic), true from
                // onServicesDiscovered (BLE).
                boolean isBle = (Boolean) sevent.data;


                if(mcmdThread == null) {
                    mcmdThread = new BTCmdThread();
                    mcmdThread.startCmdThread();
                }

                if(!isBle) {
                    // Classic input is read on its own thread because processInputStream blocks
                    // until the stream ends or fails. FramePicker then calls onDataReady,
                    // onInputStreamEnd or onInputStreamError on that thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            byte start_byte[] = {(byte) 0xbb};
                            byte end_byte[] = {(byte)'D'};

                            FramePicker fp = new FramePicker(start_byte, end_byte,0x80,0x20);

                            InputStream is = null;
                            try {
                                // An error path may already have closed the socket; in that case
                                // no reader starts.
                                if(mBluetoothsocket != null)
                                {
                                    is = mBluetoothsocket.getInputStream();
                                }
                            } catch (IOException e) {
                                Log.e(TAG,"Bluetooth socket open input stream err " + e.getMessage());
                                closeBTSocket();
                            }


                            if(is != null)
                            {
                                fp.setFrameDataReadyListener(SmokerService.this);
                                fp.setStreamEndListener(SmokerService.this);
                                fp.setStreamErrorListener(SmokerService.this);
                                Log.d(TAG, "正在狂读Bluetooth");
                                fp.processInputStream(is);
                            }
                        }
                    }).start();

                    // The command thread gets the same socket field, after the reader thread has
                    // been started.
                    mcmdThread.setBluetoothSocket(mBluetoothsocket);

                } else {

                    mcmdThread.setBluetoothGattChart(mBluetoothGatt, mWriteCharacteristic);

                }

                return 0;
            }
        });

        //发送命令
        hm.addFunc(BaseEvent.MSG_SEND_CMD_2_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {

                // data must be a byte[] command.
                byte[] cmd = (byte[])sevent.data;
                //发送指令

                MyBlueToothDevice device = mBlueDevices.get(lastConnectDeviceAddr);

                // Commands are routed by the transport of the last device a connect was requested
                // for. With no such device or no command thread yet, nothing is sent.
                if(device != null && device.isBle() == false && mcmdThread != null)
                   mcmdThread.postCmd(cmd);
                else if(device != null && device.isBle() && mcmdThread != null)
                   mcmdThread.postBleCmd(cmd);

                // Marked even when nothing was sent. For the next 500 ms, frames still update
                // ReceiveData but canUpdateSmokerData blocks MSG_ON_SMOKER_UPDATE.
                markSettedTimestamp();

                return 0;
            }
        });


        //开始计时
        hm.addFunc(BaseEvent.MSG_ON_STARTED, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {

                // Resets or creates the statistics, makes sure the minute timer runs and turns
                // sampling on.
                start_sampling_temp_data();

                return 0;
            }
        });


        //结束计时
        hm.addFunc(BaseEvent.MSG_ON_STOP, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {

                // Cancels the sampler timer. Sampling is switched off only if a timer existed.
                stop_sampling_temp_data();

                return 0;
            }
        });


        //温度采样
        hm.addFunc(BaseEvent.MSG_SAMPLING_TEMP, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {
                // Posted once a minute by the sampler timer and run on the main thread through
                // onEvent.
                samplingTemp();
                return 0;
            }
        });


        //打开采样
        hm.addFunc(BaseEvent.MSG_TURNON_SAMPLING, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {

                // Pause and resume only flip sampling_on; the timer and the collected points stay.
                turnon_sampling_temp_data();

                return 0;
            }
        });


        //关闭采样
        hm.addFunc(BaseEvent.MSG_TURNOFF_SAMPLING, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {

                turnoff_sampling_temp_data();

                return 0;
            }
        });


        //检查温度闹钟
        hm.addFunc(BaseEvent.MSG_CHECK_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {
                // Runs every 3 s on the main thread and reads every reminder whose Used column is
                // 0.
                ReminderDao reminderDao = ((SmokerApp)getApplication()).getDaosession().getReminderDao();

                List<Reminder> reminders = reminderDao.queryBuilder().where(ReminderDao.Properties.Used.eq(0)).list();

                for(Reminder reminder : reminders){
                    // The unit is read for each reminder so the reminder's target temperature is
                    // compared in the unit of the current reading.
                    int unit = ReceiveData.getCurrentData().getTemperatureUnit();
                    int reminder_temp = reminder.getTemp(unit);
                    int current_temp = 0;
                    long reminder_id = reminder.getId();

                    if(reminder.getReminder_type() == Reminder.TYPE_TIME){
                        /* 这是一个时间Reminder */

                        int curr_minutes = (int)(System.currentTimeMillis() / 1000 / 60 );
                        int create_minutes = (int)(reminder.getSetuptime() / 1000 / 60);
                        int reminder_minutes = (int)(reminder.getReminder_time());
                        if(curr_minutes == (create_minutes + reminder_minutes)){
                            EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SHOWUP_TIME_REMINDER, reminder_id));
                        }
                    } else {
                        // The type picks the probe: TYPE_COOK reads the main probe, TYPE_P1 probe
                        // A, TYPE_P2 probe B. Any other type leaves current_temp at 0.
                        if(reminder.getReminder_type() == Reminder.TYPE_COOK){
                            current_temp = ReceiveData.getCurrentData().getProbeTemperature();
                        } else  if(reminder.getReminder_type() == Reminder.TYPE_P1){
                            current_temp = ReceiveData.getCurrentData().getProbeTemperatureA();
                        } else if(reminder.getReminder_type() == Reminder.TYPE_P2){
                            current_temp = ReceiveData.getCurrentData().getProbeTemperatureB();
                        }

                        // Fires within 9 degrees below the target or anywhere above it. Example
                        // with a target of 200: 191 gives |−9| < 10 and fires; 189 gives 11 and
                        // −11 and does not; 205 fires. It repeats on every check while the
                        // condition holds.
                        if(Math.abs(current_temp - reminder_temp) < 10 || (current_temp - reminder_temp) > 0){
                            EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SHOWUP_TEMP_REMINDER, reminder_id));
                        }
                    }
                }

                return 0;
            }
        });


        //开启定位
        hm.addFunc(BaseEvent.MSG_ENABLE_LOCATION, new IHandler() {
            @Override
            public int handleFunc(BaseEvent bEvent) {

                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // Both fine and coarse permission must be granted; otherwise the handler returns
                // without requesting updates.
                if (ActivityCompat.checkSelfPermission(SmokerService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(SmokerService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                  return 0;
                }
                // The network provider is preferred and GPS is used only when it is absent. The
                // arguments are the minimum time (60 ms) and minimum distance (10000 m) between
                // updates, in the order requestLocationUpdates takes them.
                if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60, 10000, SmokerService.this);
                }
                else if(locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60, 10000, SmokerService.this);
                }
                return 0;
            }
        });

    }



    /**
     * Connection states held in mBTConnectionState. receiveBytes compares against the literal 2,
     * the value of STAT_CONNECTED.
     */
    private final int STAT_DISCONNECTED = 0;
    private final int STAT_CONNECTING = 1;
    private final int STAT_CONNECTED = 2;
    private final int STAT_DISCOVERING = 3;

    /**
     * Written from the main thread, the connect thread and GATT callbacks; volatile makes each
     * write visible to getBTState on other threads.
     */
    private volatile Integer mBTConnectionState = STAT_DISCONNECTED;

    private boolean receiving = true;


    /**
     * Asks the system for the GATT-profile state of the device, which is separate from this
     * service's own state field.
     */
    private int getConnectionState(BluetoothDevice device){
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
    }

    public void setBTState(Integer stat) {
       synchronized (mBTConnectionState){
            mBTConnectionState = stat;
        }
    }


    public int getBTState() {
        return mBTConnectionState;
    }


    /**
     * The RFCOMM connect blocks, so it runs on its own thread started by MSG_CONNECT_DEVICE.
     */
    class ConnectDeviceRunnable implements Runnable{

        BluetoothDevice mdevice;

        public ConnectDeviceRunnable(BluetoothDevice device){
            mdevice = device;
        }

        @Override
        public void run() {

            // A running inquiry slows or breaks an RFCOMM connect, so discovery is cancelled
            // first.
            BTtool.getInc().getBluetoothAdapter(SmokerService.this).cancelDiscovery();

            synchronized (mBTConnectionState){

                Log.d(TAG, "start connecting Thread");

                try {
                    // Opens the serial-port profile channel using the UUID defined in BTtool.
                    mBluetoothsocket = mdevice.createRfcommSocketToServiceRecord(BTtool.SerialPortServiceClass_UUID);
                    mBluetoothsocket.connect();
                    // The state is set before the ServiceEvent is posted; the false payload makes
                    // MSG_ON_CONNECTED_DEVICE start the classic reader thread.
                    setBTState(STAT_CONNECTED);

                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_CONNECTED_DEVICE));
                    EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_CONNECTED_DEVICE, false));


                } catch (IOException e) {

                    try {
                        // Pauses 1 s before the socket is closed and the failure is reported.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        if (mBluetoothsocket != null) {


                            mBluetoothsocket.close();
                            mBluetoothsocket = null;
                            Log.d(TAG, "蓝牙链接失败，赋null");
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    //连接失败
                    Log.d(TAG, "蓝牙3.0,链接失败了。");
                    // Reports the IOException message, then returns to DISCONNECTED so a later
                    // connect request can try again.
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_CONNECTING_FAIL, e.getMessage()));
                    setBTState(STAT_DISCONNECTED);
                }

                Log.d(TAG, "end connecting Thread");
            }
        }
    }



    private long last_update_timestamp = 0;
    private long last_setted_timestamp = 0;
    private long last_ble_connecting_timestamp = 0;
    /**
     * Both gaps are 500 ms: a UI update needs 500 ms since the last update and 500 ms since the
     * last command. Example: with an update 300 ms ago, a new frame is stored but not announced.
     */
    private long update_smoker_data_time_gap = 500;
    private long setted_smoker_data_time_gap = 500;
    private boolean updateSmokerData = true;

    /**
     * Raised by MSG_START_SEARCHING_DEVICE and cleared by MSG_STOP_SEARCHING_DEVICE; every scan
     * start and timeout checks it.
     */
    private boolean searching_device = false;

    private int  retry_connect_ble_limit = 3;
    private int  retry_connect_ble_count = 0;


    /**
     * Called for every stored frame from both the classic reader and the BLE path; it limits UI
     * refreshes to at most one per 500 ms.
     */
    private boolean canUpdateSmokerData() {
        return updateSmokerData && System.currentTimeMillis() - this.last_update_timestamp > update_smoker_data_time_gap && System.currentTimeMillis() - this.last_setted_timestamp > setted_smoker_data_time_gap ;
    }

    private void markUpdateTimestamp() {
        last_update_timestamp = System.currentTimeMillis();
    }

    private void markSettedTimestamp() {
        last_setted_timestamp = System.currentTimeMillis();
    }


    /**
     * Runs on the classic reader thread. ReceiveData always gets the frame, while the UI event is
     * throttled.
     */
    @Override
    public void onDataReady(byte[] framedata) {

        ReceiveData.getCurrentData().setData(framedata);



        if(canUpdateSmokerData()) {
            EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_SMOKER_UPDATE));
            markUpdateTimestamp();
        }

        ByteUtils.printArrayList(" frame", framedata);

    }

    /**
     * Runs on the reader thread. Closing the socket also sets DISCONNECTED. The device list is
     * then cleared so the UI must search again.
     */
    @Override
    public void onInputStreamError(String err_msg) {
        Log.d(TAG,"InputStream 错误");
        closeBTSocket();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        mBlueDevices.clear();
        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_DEVICE_DISCONNECTED));
    }

    @Override
    public void onInputStreamEnd(String err_msg) {

        Log.d(TAG,"InputStreamEnd 错误");
        closeBTSocket();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mBlueDevices.clear();
        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_DEVICE_DISCONNECTED));
    }

    @Override
    public void onOutStreamErr(String msg) {
        Log.d(TAG,"OutputStreamErr 错误");
        closeBTSocket();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        mBlueDevices.clear();
        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_DEVICE_DISCONNECTED));
    }


    /**
     * Returns true for an address already stored, without rechecking it. For a new address it
     * returns true only when the name, lowercased, contains filter and not "ble". Example:
     * "Smoker-BLE" is rejected, while "MySmoker" is stored with the given transport flag. The
     * first flag stored for an address stays.
     */
    public boolean putValidDevice(BluetoothDevice device, String filter, boolean ble){

        boolean valid = true;

        if(mBlueDevices.containsKey(device.getAddress()) == false) {

            valid = false;

            if(device != null && device.getName() != null && device.getName().toLowerCase().contains(filter)) {

                String device_name = device.getName();

                if(device_name.toLowerCase().contains("ble") == false) {
                    mBlueDevices.put(device.getAddress(), new MyBlueToothDevice(device, ble));
                    valid = true;
                }
            }
        }

        return valid;
    }


    /**
     * disconnect drops the link and close releases the client. Nulling the field lets the next
     * MSG_CONNECT_DEVICE call connectGatt again. The state becomes DISCONNECTED even if there was
     * no GATT.
     */
    public void closeBluetoothGatt() {
        if(mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        setBTState(STAT_DISCONNECTED);
        Log.i(TAG, "closeBluetoothGatt...");
    }


    /**
     * Each retried scan runs for 20 s; DETECT_LIMIT allows three retries before switching
     * transport.
     */
    private final long DETECT_TIMEOUT = 20000L;
    private final int DETECT_LIMIT = 3;
    private int detect_counter = 0;


    /**
     * Holds a BLE frame that arrives split over several notifications until its end is seen.
     */
    byte[] revBytes = null;

    /**
     * Any exception from either lookup closes the GATT and returns false, so onServicesDiscovered
     * does not mark the link connected.
     */
    private boolean initCharacteristic(){

        boolean bfind = true;

        try{
            mNotifyCharacteristic = BleUtils.getNotifyCharacteristic(mBluetoothGatt);
            mWriteCharacteristic = BleUtils.getWriteCharacteristic(mBluetoothGatt);
        }catch (Exception e){
            closeBluetoothGatt();
            bfind = false;
        }

        return bfind;
    }



    private void receiveBytes(final byte[] values){


        if(values != null){

            // A chunk starting with 0xbb begins a new frame and replaces the buffer. Any other
            // chunk is appended, but is dropped if no frame has begun.
            if(ByteUtils.getIntFromByte(values[0]) != 0xbb){    //BB
                if(this.revBytes == null)
                    return;

                byte[] temp = new byte[this.revBytes.length + values.length];

                for(int i = 0; i < this.revBytes.length; i++)
                    temp[i] = this.revBytes[i];

                for(int i = this.revBytes.length; i < temp.length; i++)
                    temp[i] = values[i - this.revBytes.length];

                this.revBytes = temp;
            }else {
                this.revBytes = values;
            }

            // A frame is complete when the chunk ends in 0x44 (the 'D' end byte of the classic
            // picker) and the buffer holds at least 26 bytes. Example: 20 bytes starting with
            // 0xbb, then 8 ending in 0x44, gives 28 and is handled; a shorter buffer keeps
            // accumulating.
            if(ByteUtils.getIntFromByte(values[values.length -1]) == 0x44 &&  revBytes.length >= 26){
                boolean judge = false;

                // If byte 10 has its high bit set, checkData is skipped. Both branches require
                // STAT_CONNECTED.
                if((revBytes[10] & 0xff) >= 0x80){
                    if(getBTState() == 2) {
                        judge = true;
                    }
                }   else {
                    if(getBTState() == 2 && ByteUtils.checkData(this.revBytes)){
                        judge = true;
                    }
                }

                if(judge) {
                    ReceiveData.getCurrentData().setData(this.revBytes);

                    // Timer fields at or above 0x80 are stored with that bit removed; for example
                    // 0x85 is saved as 5.
                    if(ReceiveData.getCurrentData().getOvenHourTime() >= 0x80){
                        Config.putInt("oven_setting_timer_hour", ReceiveData.getCurrentData().getOvenHourTime() - 0x80);
                    }
                    if(ReceiveData.getCurrentData().getOvenMinuteTime() >= 0x80){
                        Config.putInt("oven_setting_timer_minute", ReceiveData.getCurrentData().getOvenMinuteTime() - 0x80);
                    }

                    if(ReceiveData.getCurrentData().getSmokedHourTime() >= 0x80){
                        Config.putInt("smoker_setting_timer_hour", ReceiveData.getCurrentData().getSmokedHourTime() - 0x80);
                    }
                    if(ReceiveData.getCurrentData().getSmokedMinuteTime() >= 0x80){
                        Config.putInt("smoker_setting_timer_minute", ReceiveData.getCurrentData().getSmokedMinuteTime() - 0x80);
                    }


                    if (canUpdateSmokerData()) {

                        EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_ON_SMOKER_UPDATE));


                       markUpdateTimestamp();
                    }
                }
                // Cleared after every complete frame, accepted or not, so the next frame must
                // start with 0xbb.
                this.revBytes = null;
            }
        }
    }


    /**
     * Index of each stored point, incremented once per sample.
     */
    int sampling_time = 0;

    boolean sampling_on = false;

    /**
     * Temperatures in Fahrenheit are converted with temp_f2c, so the series is kept in Celsius
     * whatever unit the device shows. statistics must already exist, which
     * start_sampling_temp_data ensures.
     */
    void samplingTemp(){

        if(sampling_on) {

            int cook_temp = ReceiveData.getCurrentData().getProbeTemperature();
            int p1_temp = ReceiveData.getCurrentData().getProbeTemperatureA();
            int p2_temp = ReceiveData.getCurrentData().getProbeTemperatureB();


            if(ReceiveData.getCurrentData().isUnitF()){
                cook_temp = ToolUtils.temp_f2c(cook_temp);
                p1_temp = ToolUtils.temp_f2c(p1_temp);
                p2_temp = ToolUtils.temp_f2c(p2_temp);
            }


            statistics.getTtpoints().add(new Statistics.Ttpoint(sampling_time++, cook_temp, p1_temp, p2_temp, System.currentTimeMillis(), ReceiveData.getCurrentData().getCurrentMachineStatus()));


            Log.d(TAG,"sampling temp " + cook_temp + " " + p1_temp + " " + p2_temp);
        } else
        {
            Log.d(TAG, "sampling_on " + sampling_on);
        }
    }


    /**
     * Returns toCopy() of the shared statistics, or null before sampling has ever started.
     */
    public static Statistics getCurrentStatistics(){
        if(statistics != null)
            return statistics.toCopy();
        else return statistics;
    }


    /**
     * Every call clears the data. The timer is created only when none exists, so repeated starts
     * never add a second sampler. The first point comes after 100 ms, then one every 60 s.
     */
    void start_sampling_temp_data(){
        if(statistics == null) {
            statistics = new Statistics();
        }
        // Also gives a new one the empty texts its table needs.
        statistics.resetStatistic();

        if(statisticsSampler == null) {
            statisticsSampler = new Timer("sampler");
            statisticsSampler.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SAMPLING_TEMP));
                }
            }, 100, 60 * 1000);
        }


        turnon_sampling_temp_data();
    }


    void turnon_sampling_temp_data() {
        sampling_on = true;
    }


    void turnoff_sampling_temp_data() {
        sampling_on = false;
    }



    /**
     * Only when a sampler existed is it cancelled, set to null and sampling turned off; otherwise
     * nothing changes.
     */
    void stop_sampling_temp_data(){

        if(statisticsSampler != null) {
            statisticsSampler.cancel();
            statisticsSampler = null;

            turnoff_sampling_temp_data();
        }
    }




    /**
     * The state becomes DISCONNECTED only when a socket existed and closed without an exception;
     * if close throws, the field and state are left as they were.
     */
    public void closeBTSocket(){
        try {
            Log.d(TAG, "准备关闭蓝牙.3.0 ！");
            if (mBluetoothsocket != null) {
                mBluetoothsocket.close();
                setBTState(STAT_DISCONNECTED);
                Log.d(TAG, "关闭蓝牙socket，赋NULL");
                mBluetoothsocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * Every ServiceEvent, whatever thread posted it, runs here on the main thread, so the handlers
     * do not overlap with each other or with mHandler callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceEvent event) {

        hm.execFunc(event);
    }


    /**
     * Builds the {name, address} pair that MSG_ON_DEVICE_FOUND carries to the activity.
     */
    String[] getInfofromDevice(BluetoothDevice device){
        String[] strings = {device.getName(), device.getAddress()};
        return strings;
    }


    @Override
    public void onLocationChanged(Location location) {
        // Writes the static field, so the last fix stays readable through SmokerService.location.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
