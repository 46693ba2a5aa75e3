/*
 * Lists Bluetooth devices, lets the user pick one and carries the connection through to
 * MainActivity, exchanging events with the connection side over EventBus. Requests go out as
 * ServiceEvent posts. Replies come back as ActivityEvent objects, which onEvent hands to the
 * handlers that addFun registered in the HandlerMap by message code. A start step delayed by one
 * second either asks for a search, after checking that Bluetooth exists and is on, or asks for
 * devices already found, and a timer repeats that request every two seconds. Found devices gather
 * in devicelist for the list adapter; once connected, a PIN check against the device's password
 * decides when MainActivity opens, and a search that finds nothing within ten seconds turns test
 * mode on.
 */
package co.valdadex.zuweie.smokemachine20;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.bluetooth.BTtool;
import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;
import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.ctrl.HandlerMap;
import co.valdadex.zuweie.smokemachine20.ctrl.IHandler;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity state is only touched on the main thread; the timer task does nothing but post an
 * event.
 */
public class DeviceActivity extends AppCompatActivity {

    ImageView deviceImg;
    View mask;
    ListView devicelv;

    /**
     * Adapter over devicelist: position n maps to the n-th key in insertion order, so rows appear
     * in the order devices were first reported, and the item a click gets back is the map key, not
     * the shown name.
     */
    BaseAdapter mdevicelistAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return devicelist.size();
        }

        @Override
        public Object getItem(int position) {
            // Copies the key set to an array on every call; positions stay stable because a
            // LinkedHashMap keeps insertion order and this class only ever adds entries.
            Set<String> k = devicelist.keySet();
            Object[] keys = k.toArray();
            return keys[position];
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; the click listener works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A row is inflated only when the ListView has no recycled view to offer; recycled
            // rows reuse the TextView cached in their Holder tag.
            if(convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.device_list_item, null);
                holder = new Holder();

                holder.device_tx = (TextView) convertView.findViewById(R.id.device_title);
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }

            // The row text is the map value stored under this position's key.
            final String device_name = devicelist.get(getItem(position));
            holder.device_tx.setText(device_name);

            return convertView;
        }

        class Holder {
            TextView device_tx;
        }
    };
    Handler mHandler = new Handler();
    ProgressDialog searchingDeviceDlg;
    final int REQUEST_ENABLE_BT = 1001;
    AlertDialog pingDlg;
    /**
     * Set to true by the device-found handler; the ten-second check in searchingDevice reads it to
     * decide on demo mode.
     */
    Boolean device_found = false;

    /**
     * Routes incoming ActivityEvent objects to handlers by message code; addFun fills it in
     * onCreate, before onStart registers with EventBus.
     */
    HandlerMap hm = new HandlerMap(new SparseArray<IHandler>());
    /**
     * 60 * 1000 = 60000, sent as the data of the search request.
     */
    final long DETECT_DEVICE_TIMEOUT = 60 * 1000;

    final int CLASSIC_BT_CONN_LIMIT = 0;
    final int BLE_BT_CONN_LIMIT = 3;

    int classic_bt_conn_counter = 0;
    int ble_bt_conn_counter = 0;

    /**
     * Repeats the found-device request; created in onCreate and cancelled in onDestroy.
     */
    Timer check_bt = null;
    /**
     * Device key, the value a connect request carries, mapped to the name shown in the list.
     */
    LinkedHashMap<String, String> devicelist = new LinkedHashMap<>();
    final String TAG = "DeviceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        deviceImg = (ImageView) findViewById(R.id.device_img);
        mask = findViewById(R.id.dark_mask);
        devicelv = (ListView) findViewById(R.id.device_list);

        // Falls back to the st_916 image when the launching intent has no device_img extra.
        final int device_img_rid = getIntent().getIntExtra("device_img",R.mipmap.st_916);
        deviceImg.setImageResource(device_img_rid);

        devicelv.setAdapter(mdevicelistAdapter);

        devicelv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Posts the stop-search request first, then a connect request whose data is the
                // map key at this position.
                Object addr = parent.getAdapter().getItem(position);

                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_STOP_SEARCHING_DEVICE));
                ServiceEvent sevent = new ServiceEvent(BaseEvent.MSG_CONNECT_DEVICE, addr);
                EventBus.getDefault().post(sevent);
            }
        });

        addFun();

        // The start decision waits 1000 ms. With get_found_device true, it only asks for devices
        // already found; otherwise it starts a search and then leaves (no adapter), searches
        // (adapter on) or asks the user to turn Bluetooth on.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            boolean get_found_device = getIntent().getBooleanExtra("get_found_device", false);
                if (get_found_device == false) {
                    EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_START_SEARCHING_DEVICE));

                    if (BTtool.getInc().getBluetoothAdapter(DeviceActivity.this) == null) {
                        Toast.makeText(DeviceActivity.this, "No Bluetooth in this phone. exiting app.", Toast.LENGTH_LONG).show();
                        finish();
                    } else if (BTtool.getInc().getBluetoothAdapter(DeviceActivity.this).isEnabled() == true) {
                        DeviceActivity.this.searchingDevice();
                    } else {
                        DeviceActivity.this.reqBlueTooth();
                    }
                } else {
                    EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_GET_FOUND_DEVICE));
                }

            }
        }, 1000);

        // Starts after 500 ms and repeats every 2000 ms on a timer thread; replies still reach
        // onEvent on the main thread because of its ThreadMode.MAIN subscription.
        check_bt = new Timer();
        check_bt.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_GET_FOUND_DEVICE));
            }
        }, 500, 2000);

    }

    /**
     * Settings opens the system Bluetooth settings under REQUEST_ENABLE_BT, so onActivityResult
     * checks the adapter again on return; Cancel finishes the activity.
     */
    void reqBlueTooth() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                Intent intent = new Intent (Settings.ACTION_BLUETOOTH_SETTINGS);
                DeviceActivity.this.startActivityForResult(intent, REQUEST_ENABLE_BT);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setMessage("Turn on Buletooth to allow Bradley App to connect").create().show();
    }


    /**
     * Asks for a search lasting DETECT_DEVICE_TIMEOUT and shows the spinner. Ten seconds later the
     * spinner closes, and if no device-found event has set device_found by then, test mode goes on
     * and a dialog offers to continue to MainActivity.
     */
    void searchingDevice() {
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEARCH_DEVICE, this.DETECT_DEVICE_TIMEOUT));

        showSearchDlg();



        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSearchDlg();

                if (DeviceActivity.this.device_found == false) {
                    // no device found: fall back to Demo Mode
                    Constants.setTestMode(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);

                    builder
                            .setMessage("If Bradley App cannot find the Bluetooth connection it will default to Demo Mode. In Demo Mode the Start and Set functions are disabled.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it = new Intent(DeviceActivity.this, MainActivity.class);
                                    // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in
                                    // the task and clears the activities above it, instead of
                                    // stacking a new instance.
                                    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(it);
                                    DeviceActivity.this.finish();
                                }
                            }).create().show();
                }

            }
        }, 10000);
    }

    /**
     * resultCode is ignored and the adapter state is read directly: if it is on, searching starts;
     * if it is still off, the dialog returns, and this repeats until Bluetooth is on or the user
     * cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ENABLE_BT) {
            if(BTtool.getInc().getBluetoothAdapter(this).isEnabled()== true) {
                searchingDevice();
            } else {
                reqBlueTooth();
            }
        }
    }

    /**
     * Registers one handler per incoming message code in hm; every handler returns 0.
     */
    void addFun(){

        hm.addFunc(BaseEvent.MSG_ON_DEVICE_FOUND, new IHandler() {
            @Override
            public int handleFunc(BaseEvent sevent) {
                // Element 1 becomes the key, the value later sent with a connect request, and
                // element 0 the shown name; a key already in the map is neither replaced nor
                // counted as new.
                String[] deviceinfo = (String[])sevent.data;
                boolean get_new = false;
                // The loop body uses fixed indexes, so however long the array is, one event adds
                // at most one entry.
                for (int i = 0; i < deviceinfo.length; i++) {

                    if(devicelist.containsKey(deviceinfo[1]) == false) {
                        devicelist.put(deviceinfo[1], deviceinfo[0]);
                        get_new =  true;
                    }

                }
                // The list is redrawn only when an entry was actually added.
                if(get_new == true) {
                    mdevicelistAdapter.notifyDataSetChanged();
                }

                // Any found-device event, even for a known device, marks a device as found, leaves
                // test mode and closes the spinner, so the ten-second check in searchingDevice
                // skips the demo dialog.
                device_found = true;
                Constants.setTestMode(false);
                dismissSearchDlg();

                return 0;
            }
        });

        // Runs once a connection is up. If the chosen device index equals RECIPE_INDEX or a
        // nonzero PIN is stored, the device's password is checked without asking after 1000 ms;
        // otherwise the PIN dialog is shown.
        hm.addFunc(BaseEvent.MSG_ON_CONNECTED_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                final int pincode = Config.getInt("setting_password");
                final int chosen_device = Config.getInt("CHOSEN_device");

                if (chosen_device == ChooseDeviceActivity.RECIPE_INDEX || pincode != 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the password the device reported; a stored PIN equal to it, or
                            // chosen device 1, lets the user through without typing.
                            int curr_pincode = ReceiveData.getCurrentData().getPassword();

                            if (chosen_device == 1 || pincode == curr_pincode) {
                                // leaving limits the Attention dialog, and with it the switch to
                                // MainActivity, to a single time, even if several connected events
                                // arrive.
                                if(leaving == false) {
                                    leaving = true;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                                    builder.setTitle("Attention");
                                    builder.setMessage(R.string.attention);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Tells the device module the connection is
                                                // accepted, then blocks the main thread for 200 ms
                                                // before MainActivity starts.
                                                DeviceModule.getInc().sendConnected();
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Intent it = new Intent(DeviceActivity.this, MainActivity.class);
                                            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(it);
                                            DeviceActivity.this.finish();
                                        }
                                    }).create().show();
                                }
                            } else {
                                // A stored PIN that no longer matches is cleared to 0, and a new
                                // connect request with no address data is posted, so the stored
                                // PIN no longer qualifies a later connected event for this path.
                                Config.putInt("setting_password", 0);
                                EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_CONNECT_DEVICE));
                            }
                        }
                    }, 1000);
                    return 0;
                }

                // The PIN dialog is built once and shown again for later connected events; the OK
                // listener reads dlg_input, which it captured when the dialog was built.
                if (pingDlg == null) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(DeviceActivity.this);
                    View dialogView = DeviceActivity.this.getLayoutInflater().inflate(R.layout.dialog_pin, null);
                    final EditText dlg_input = (EditText) dialogView.findViewById(R.id.PINText);

                    ab.setView(dialogView);
                    // The button labelled CANCEL is set as the positive one and OK as the negative
                    // one; only the OK listener checks the PIN.
                    ab.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    ab.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String pin = dlg_input.getText().toString();
                            try {
                                // Empty or non-numeric text makes Integer.valueOf throw
                                // NumberFormatException, which gets the same toast as a wrong PIN.
                                // Example: typing 1234 while the device reports 1234 stores 1234
                                // in Config.
                                int pincode = Integer.valueOf(pin);

                                if(pincode == ReceiveData.getCurrentData().getPassword() && leaving == false) {
                                    leaving = true;
                                    // With a nonzero PIN stored, later connected events take the
                                    // path that checks without asking instead of this dialog.
                                    Config.putInt("setting_password", pincode);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
                                    builder.setTitle("Attention");
                                    builder.setMessage(R.string.attention);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DeviceModule.getInc().sendConnected();
                                            Intent it = new Intent(DeviceActivity.this, MainActivity.class);
                                            it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(it);
                                            DeviceActivity.this.finish();
                                        }
                                    }).create().show();
                                }
                                else {
                                    Toast.makeText(DeviceActivity.this, "Invalid Pin Code.", Toast.LENGTH_SHORT).show();
                                    pingDlg.dismiss();
                                }
                            }catch (NumberFormatException ne) {
                                Toast.makeText(DeviceActivity.this, "Invalid Pin Code.", Toast.LENGTH_SHORT).show();
                                pingDlg.dismiss();
                            }
                        }
                    });

                    pingDlg = ab.create();
                }

                pingDlg.show();
                return 0;
            }
        });

        hm.addFunc(BaseEvent.MSG_ON_CONNECTING_FAIL, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                return 0;
            }
        });

    }

    /**
     * Runs on the main thread whatever thread posted the event, so the handlers may touch views
     * and dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityEvent event) {
        hm.execFunc(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop; events posted while the activity is stopped
        // do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        check_bt.cancel();
        check_bt = null;
        // The search timeout and other delayed steps must not act on a closed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Set when the Attention dialog is first shown and never reset in this class.
     */
    boolean leaving = false;

    /**
     * Creates the spinner once and reuses it; the user cannot cancel it, so it stays up until
     * dismissSearchDlg runs.
     */
    void showSearchDlg() {
        if(searchingDeviceDlg == null) {
            searchingDeviceDlg = new ProgressDialog(this);
            searchingDeviceDlg.setCancelable(false);
            searchingDeviceDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            searchingDeviceDlg.setMessage("Searching Device...");
        }
        searchingDeviceDlg.show();
    }

    /**
     * Does nothing if the spinner was never created; both the device-found handler and the
     * ten-second check call it.
     */
    void dismissSearchDlg() {
       if(searchingDeviceDlg != null) {
           searchingDeviceDlg.dismiss();

       }
    }

}
