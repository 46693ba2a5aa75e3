/*
 * Runs the main screen: it turns device and UI events into dialog-style fragments, and turns
 * device status into alerts. ActivityEvents posted on EventBus reach onEvent on the main thread,
 * and HandlerMap routes each message id to a handler registered in addFunc. Most handlers ask
 * FragmentRunningManager to show a fragment and wire its OK and cancel listeners. Those listeners
 * write results to Config, ReceiveData, DeviceModule or the reminder DAO, and the manager's
 * top-change callback swaps the new top fragment into the container. Each device update also calls
 * showWarning, which shows the door, wood and malfunction states as dialogs when the activity is
 * in the foreground and as notifications when it is not.
 */
package co.valdadex.zuweie.smokemachine20;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.ctrl.ByteUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;
import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.ctrl.FragmentRunningManager;
import co.valdadex.zuweie.smokemachine20.ctrl.HandlerMap;
import co.valdadex.zuweie.smokemachine20.ctrl.IHandler;
import co.valdadex.zuweie.smokemachine20.ctrl.MediaUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.ShowNotification;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Reminder;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;
import co.valdadex.zuweie.smokemachine20.widget.CircleSeekbar;
import co.valdadex.zuweie.smokemachine20.widget.Thermograph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnTopChangedListener so that frm can call topChanged whenever its fragment stack gets
 * a new top, which is how every fragment shown by the handlers below reaches the screen.
 */
public class MainActivity extends AppCompatActivity implements FragmentRunningManager.RunningPolicy.OnTopChangedListener{

    /**
     * Request codes matched in onActivityResult: a camera result reaches
     * EditRecipeFragment.setPreview() with no argument, and a gallery result reaches
     * setPreview(Uri).
     */
    public static final int REQ_CODE_TAKE_PHOTO = 1;
    public static final int REQ_CODE_CHOOSE_PHOTO = 2;

    ImageButton menuBtn;
    ImageButton reminderbtn;
    ImageView smoker_logo;
    FragmentRunningManager frm;
    /**
     * Hidden in test mode and after a failed connection; shown outside test mode and once
     * MSG_ON_CONNECTED_DEVICE arrives.
     */
    View bluetooth_icon;

    /**
     * Non-null only while the menu fragment is open; the menu button uses it to choose between
     * opening the menu and closing it.
     */
    MenuFragment menuFragmentdlg;

    /**
     * Set to the HomeFragment instance when onCreate displays it.
     */
    HomeFragment homepage;

    Handler mhandler = new Handler();
    /**
     * Maps each BaseEvent message id to the IHandler registered for it in addFunc; onEvent
     * dispatches through it.
     */
    HandlerMap hm = new HandlerMap(new SparseArray<IHandler>());

    /**
     * Set by the MSG_EDIT_REMINDER handler and read by the MSG_SETTEMP_FOR_EDIT_REMINDER handler,
     * so the edit event must come first or the temperature dialog has no reminder to work on.
     */
    Reminder editing_reminder;
    /**
     * Built after the first step of the new-reminder flow passes validation, filled by the
     * temperature or time step, and set back to null right after it is inserted.
     */
    Reminder creating_reminder;

    /**
     * Ids of reminders whose dialog is on screen or was dismissed without OK; an id here blocks a
     * second dialog for the same reminder, and only the OK button removes it.
     */
    Set<Long> showedDlgReminderId = new HashSet<>();

    /**
     * Malfunction code handled most recently; showWarning compares each new code to it so that a
     * code which stays active raises one alert, not one on every update.
     */
    int lastErrcode = 0x00;

    //真正记录用户选择了哪个食谱的index，
    public static int user_chosen_recipe_index = 0x00;
    /**
     * Latch for the wood alert: true means the next wood status of 0x01 may alert, false means it
     * has already alerted; a wood status of 0x00 sets it back to true.
     */
    boolean isAlertWood = true;
    DaoSession mDaoSession;
    /**
     * Set in onResume and cleared in onPause; every alert path uses it to choose between an in-app
     * dialog and a system notification.
     */
    boolean isForeground = true;
    /**
     * Keeps the door-open notification to one per open period while in the background; cleared
     * when the door status returns to 0x00.
     */
    boolean hasNotifyDooropen = false;

    /**
     * Whether a malfunction code of 0x00 may dismiss the shared alert dialog; showAlertDialog sets
     * it from its argument, and the dialog's OK button sets it to true.
     */
    boolean auto_cancel = true;
    /**
     * Read in onDestroy: true stops the service and ends the process, false (set when the
     * test-mode logo hands off to DeviceActivity) lets this instance be destroyed without doing
     * so.
     */
    boolean to_exit = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //清空计时器设置
        Config.putInt("smoker_setting_timer_hour", 0x00);
        Config.putInt("smoker_setting_timer_minute", 0x00);
        Config.putInt("oven_setting_timer_hour", 0x00);
        Config.putInt("oven_setting_timer_minute", 0x00);
        Config.putInt("oven_panel_setting_time_minute", 0x00);
        Config.putInt("oven_panel_setting_time_hour", 0x00);
        Config.putInt("smoker_panel_setting_timer_hour", 0x00);
        Config.putInt("smoker_panel_setting_timer_minute", 0x00);
        // Registered before any handler runs, so onEvent can receive the events that this method
        // and its click listeners post.
        EventBus.getDefault().register(this);
        menuBtn = (ImageButton)findViewById(R.id.header_menu);
        reminderbtn = (ImageButton)findViewById(R.id.header_clock);
        bluetooth_icon = findViewById(R.id.bluetooth_icon);
        smoker_logo = (ImageView)findViewById(R.id.smoke_logo);
        // Tapping the logo returns to DeviceActivity only when its tag is true; finish() then
        // calls onDestroy, where to_exit decides whether the process ends.
        smoker_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unboxes the tag into a boolean, so the tag must always hold a Boolean; onCreate
                // sets false and the device-found handler sets true.
                boolean can_goback = (boolean)view.getTag();
                if (can_goback){
                    Intent it = new Intent(MainActivity.this, DeviceActivity.class);
                    it.putExtra("get_found_device",true);
                    startActivity(it);
                    finish();
                }

            }
        });
        // Gives the tag its starting Boolean before any click can happen, which keeps the
        // back-to-device path closed until a device is found.
        smoker_logo.setTag(false);
        smoker_logo.setImageResource(R.mipmap.home_tab_logo);

        // In test mode there is no real connection, so the connection icon starts hidden;
        // otherwise it starts visible.
        if (Constants.isTestMode()){
            bluetooth_icon.setVisibility(View.INVISIBLE);
        }else {
            bluetooth_icon.setVisibility(View.VISIBLE);

        }


        // Uses the shared manager for this activity and registers for top changes before any
        // fragment is displayed, so the first display already reaches topChanged.
        frm = FragmentRunningManager.getDefault(this);
        frm.setTopChangedListener(this);

        // Toggles the menu: with no menu open it displays MenuFragment and shows the close icon;
        // with a menu open it finishes it and restores the menu icon.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuFragmentdlg == null){
                    // The display callback receives the menu instance; every way it closes resets
                    // the icon and the field, so the next tap opens a fresh menu.
                    frm.toDisplayFragment(MenuFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                        @Override
                        public void ondisplay(Fragment fragment, boolean newone) {
                            menuFragmentdlg = (MenuFragment)fragment;
                            menuFragmentdlg.setFragmentRunningManager(frm)
                                    .setFinishListener(new DlgStyleFragment.FinishListener() {
                                        @Override
                                        public void onFinish(DlgStyleFragment f) {
                                            menuBtn.setImageResource(R.mipmap.tab_ic_menu);
                                            menuFragmentdlg = null;
                                        }
                                    })
                                    .setBackPressedListener(new DlgStyleFragment.BackPressedListener() {
                                        @Override
                                        public void OnBackPressed(DlgStyleFragment f) {
                                            menuBtn.setImageResource(R.mipmap.tab_ic_menu);

                                            menuFragmentdlg = null;
                                        }
                                    })
                                    .setCancelListener(new DlgStyleFragment.CancelListener() {
                                        @Override
                                        public void onCancel(DlgStyleFragment f) {
                                            f.finish();
                                        }
                                    });

                        }
                    });
                    // Switches to the close icon straight after the display request, without
                    // waiting for the callback.
                    menuBtn.setImageResource(R.mipmap.tab_ic_close);
                }else {
                    // Closes the open menu directly and resets the same state its finish listener
                    // would.
                    menuFragmentdlg.finish();
                    menuBtn.setImageResource(R.mipmap.tab_ic_menu);
                    menuFragmentdlg = null;
                }

            }
        });

        // Posts to EventBus instead of calling the handler directly; onEvent receives it and
        // HandlerMap runs the MSG_REMINDER_LIST handler.
        reminderbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_REMINDER_LIST));
            }
        });



        // Fills hm; before this call onEvent has no handlers to dispatch to.
        addFunc();
        mDaoSession = ((SmokerApp)getApplication()).getDaosession();
        // Displays HomeFragment as the first entry of frm's stack; onBackPressed treats a stack of
        // one as the point where the default back behaviour takes over.
        frm.toDisplayFragment(HomeFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
            @Override
            public void ondisplay(Fragment fragment, boolean newone) {
                homepage =  (HomeFragment)fragment;
            }
        });

        // Sent as a ServiceEvent, so it goes to whatever subscribes to ServiceEvent, not to this
        // activity's onEvent.
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ENABLE_LOCATION));

    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        smoker_logo.setImageResource(R.mipmap.home_tab_logo);
        if (Constants.isTestMode()){
            bluetooth_icon.setVisibility(View.INVISIBLE);
        }else {
            bluetooth_icon.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void topChanged(Fragment top) {
        if (top != null) {
            displayFragment(top);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_TAKE_PHOTO && resultCode == RESULT_OK){

            // Casts the top fragment to DlgStyleFragment before the instanceof check, so the top
            // must be a DlgStyleFragment or null for this cast to succeed.
            DlgStyleFragment dlgStyleFragment = (DlgStyleFragment)frm.getTopFragment();
            if (dlgStyleFragment instanceof  EditRecipeFragment){
                EditRecipeFragment erf = (EditRecipeFragment)dlgStyleFragment;
                erf.setPreview();

            }



        }else if(requestCode == REQ_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK){
            // The gallery Uri is read from the result intent and later given unchanged to
            // setPreview.
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Queries the MediaStore DATA column for the chosen image; moveToFirst positions the
            // cursor on its single row before the column is read.
            Cursor cursor = getContentResolver().query( selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();


            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.getString(columnIndex);
            cursor.close();

            DlgStyleFragment dlgStyleFragment = (DlgStyleFragment)frm.getTopFragment();


            if (dlgStyleFragment instanceof EditRecipeFragment){
                EditRecipeFragment erf = (EditRecipeFragment)dlgStyleFragment;
                erf.setPreview(selectedImage);
            }


        }
    }

    /**
     * Shows one fragment in main_container by replacing whatever is there; nothing is added to the
     * FragmentManager back stack, because back navigation goes through frm's stack in
     * onBackPressed.
     */
    void displayFragment(Fragment fragment){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.main_container, fragment, null);
        fragmentTransaction.commit();

    }
    /**
     * Registers every handler that onEvent can dispatch; each returns 0 and does its work either
     * right away or in a fragment display callback.
     */
    void addFunc() {

        // Only in test mode, a found device switches the logo to the bluetooth image, arms it for
        // the return to DeviceActivity and sets to_exit false, so that finishing here does not end
        // the process.
        hm.addFunc(BaseEvent.MSG_ON_DEVICE_FOUND, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {

                if (Constants.isTestMode()){
                    smoker_logo.setImageResource(R.mipmap.bluetooth);
                    smoker_logo.setTag(true);
                    to_exit = false;
                }


                return 0x00;
            }
        });

        // Runs on each device data update: it copies running timers into Config, refreshes the top
        // fragment, and then evaluates the alerts.
        hm.addFunc(BaseEvent.MSG_ON_SMOKER_UPDATE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                //如果智能设备的计时器在进行中，
                //更新本地的计时时间
                if (ReceiveData.getCurrentData().isSmokerStarted()){
                    // The device's running time overwrites the local setting, so a time dialog
                    // opened while the timer runs starts from the device's value; for example, 1 h
                    // 30 min opens as 90 minutes.
                    Config.putInt("smoker_setting_timer_hour",ReceiveData.getCurrentData().getSmokedHourTime());
                    Config.putInt("smoker_setting_timer_minute",ReceiveData.getCurrentData().getSmokedMinuteTime());
                }

                if (ReceiveData.getCurrentData().isOvenStarted()){
                    Config.putInt("oven_setting_timer_hour",ReceiveData.getCurrentData().getOvenHourTime());
                    Config.putInt("oven_setting_timer_minute",ReceiveData.getCurrentData().getOvenMinuteTime());
                }

                // Casts the top fragment to DlgStyleFragment and calls its updateUi, so every
                // fragment that can be on top when an update arrives must extend DlgStyleFragment.
                DlgStyleFragment dlgStyleFragment = (DlgStyleFragment)frm.getTopFragment();
                dlgStyleFragment.updateUi();


                // Alert evaluation runs after the UI refresh, on every update, even when the
                // status values have not changed.
                showWarning();
                return 0x00;
            }
        });

        // Opens the time picker for the smoker timer with the stored value; the result only goes
        // to Config, and this handler sends nothing to the device.
        hm.addFunc(BaseEvent.MSG_SET_SMOKE_TIME, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(SetTimeFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        final SetTimeFragment td = (SetTimeFragment) fragment;

                        // Rebuilds total minutes from the stored pair; for example, 2 h and 15 min
                        // give 2*60+15 = 135.
                        int minutes = Config.getInt("smoker_setting_timer_hour") * 60 + Config.getInt("smoker_setting_timer_minute");
                        td.setSettingMinutes(minutes);
                        // The picker can be edited only in test mode or while the smoker timer is
                        // not running; otherwise it opens read-only.
                        td.setEnable(Constants.isTestMode() || (!ReceiveData.getCurrentData().isSmokerStarted()));
                        td.setOkListener(new DlgStyleFragment.OkListener() {
                            @Override
                            public void onOk(DlgStyleFragment f) {
                                SetTimeFragment stf = (SetTimeFragment)f;
                                int minutes = stf.getSettingMinute();
                                // Caps the time at 580 minutes; 600 becomes 580, stored as 580/60
                                // = 9 hours and 580%60 = 40 minutes.
                                if (minutes > 580)
                                    minutes = 580;
                                // Writes both the panel keys and the setting keys with the same
                                // split values, so both pairs agree after OK.
                                Config.putInt("smoker_panel_setting_timer_hour",minutes/60);
                                Config.putInt("smoker_panel_setting_timer_minute",minutes%60);
                                Config.putInt("smoker_setting_timer_minute", minutes%60);
                                Config.putInt("smoker_setting_timer_hour", minutes/60);

                                f.finish();

                            }
                        }).setCancelListener(new DlgStyleFragment.CancelListener() {
                            @Override
                            public void onCancel(DlgStyleFragment f) {
                                f.finish();
                            }
                        }).setFragmentRunningManager(frm);

                        // Sets the seekbar mode after the listeners are attached, while the
                        // fragment from the callback is already in hand.
                        td.setTimeMode(CircleSeekbar.MODE_SMOKER);
                    }
                });
                return 0x00;
            }
        });

        // Same flow as the smoker timer, but with the oven keys and the oven running state.
        hm.addFunc(BaseEvent.MSG_SET_COOK_TIME, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(SetTimeFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        SetTimeFragment td = (SetTimeFragment) fragment;
                        int minutes = Config.getInt("oven_setting_timer_hour") * 60 + Config.getInt("oven_setting_timer_minute");
                        td.setSettingMinutes(minutes);
                        // Editing is blocked while the oven timer runs, unless in test mode.
                        td.setEnable(Constants.isTestMode() || (!ReceiveData.getCurrentData().isOvenStarted()));
                        td.setOkListener(new DlgStyleFragment.OkListener() {
                            @Override
                            public void onOk(DlgStyleFragment f) {
                                SetTimeFragment td = (SetTimeFragment) f;
                                int minutes = td.getSettingMinute();
                                // Same 580-minute cap: 700 minutes becomes 580, stored as hour 9
                                // and minute 40 in both oven key pairs.
                                if (minutes > 580)
                                    minutes = 580;
                                int hour = minutes / 60;
                                int minute = minutes % 60;
                                Config.putInt("oven_setting_timer_minute", minute);
                                Config.putInt("oven_setting_timer_hour", hour);
                                Config.putInt("oven_panel_setting_time_hour", hour);
                                Config.putInt("oven_panel_setting_time_minute", minute);

                                f.finish();
                            }
                        }).setCancelListener(new DlgStyleFragment.CancelListener() {
                            @Override
                            public void onCancel(DlgStyleFragment f) {
                                f.finish();
                            }
                        }).setFragmentRunningManager(frm);
                        td.setTimeMode(CircleSeekbar.MODE_COOK);
                    }
                });
                return 0x00;
            }
        });

        // Opens the cook temperature dialog only in test mode or while the oven is not started;
        // otherwise the event does nothing and no message is shown.
        hm.addFunc(BaseEvent.MSG_SET_COOK_TEMP, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                if (Constants.isTestMode() || (!ReceiveData.getCurrentData().isOvenStarted())){

                    frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                        @Override
                        public void ondisplay(Fragment fragment, boolean newone) {

                            SetTempFragment st = (SetTempFragment)fragment;
                            st.setUnit(ReceiveData.getCurrentData().getTemperatureUnit());

                            int temp_val = ReceiveData.getCurrentData().getSettingTemperature();

                            int act_temp = ReceiveData.getCurrentData().getProbeTemperature();
                            // The dialog works in Fahrenheit, so Celsius values from the device go
                            // through temp_c2f before setTempfVal; the actual probe reading below
                            // gets the same conversion.
                            if (!st.isUnitF()){
                                temp_val = ToolUtils.temp_c2f(temp_val);
                            }
                            st.setTempfVal(temp_val);
                            if (!st.isUnitF()){
                                act_temp = ToolUtils.temp_c2f(act_temp);
                            }

                            st.setActualfTemp(act_temp);

                            // Sets the Fahrenheit range for the cook set-point: 86 to 320 for the
                            // RECIPE_INDEX device, 32 to 320 for any other.
                            if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX){
                                st.setMaxFtemp(320);
                                st.setMinFtemp(86);
                            }else {
                                st.setMaxFtemp(320);
                                st.setMinFtemp(32);
                            }

                            st.setEnable(true);
                            st.setFragmentRunningManager(frm)
                                    .setOkListener(new DlgStyleFragment.OkListener() {
                                        @Override
                                        public void onOk(DlgStyleFragment f) {
                                            SetTempFragment st = (SetTempFragment)f;
                                            int settingTemp = st.getTempVal();

                                            // Applies a floor in the dialog's own unit: at least
                                            // 120 when it reports Fahrenheit, at least 50
                                            // otherwise; for example, 100 °F is raised to 120.
                                            if (st.isUnitF()){
                                                if (settingTemp < 120)
                                                    settingTemp = 120;
                                            }else {
                                                if (settingTemp < 50)
                                                    settingTemp = 50;
                                            }
                                            // Updates the local copy first so the UI sees the new
                                            // set-point before the device reports it, then sends
                                            // the same value to the device.
                                            ReceiveData.getCurrentData().setSettingTemperature(settingTemp);
                                            DeviceModule.setOvenTemperature(settingTemp);
                                            f.finish();
                                        }
                                    }).setCancelListener(new DlgStyleFragment.CancelListener() {
                                        @Override
                                        public void onCancel(DlgStyleFragment f) {
                                            f.finish();
                                        }
                                    });
                            st.setMode(Thermograph.THEME_COOK_TEMP);
                            st.setTitle("Cook Set-Point");
                        }
                    });
                }

                return 0x00;
            }
        });

        // Probe 1 target dialog: it loads the A set-point and reading, converts them to Fahrenheit
        // when needed, and on OK applies the same 120/50 floor before saving.
        hm.addFunc(BaseEvent.MSG_SET_PROBE1_TEMP, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        SetTempFragment st = (SetTempFragment)fragment;
                        st.setUnit(ReceiveData.getCurrentData().getTemperatureUnit());
                        int tempval = ReceiveData.getCurrentData().getProbeSettingTempA();
                        if (!st.isUnitF()){
                            tempval = ToolUtils.temp_c2f(tempval);
                        }
                        st.setTempfVal(tempval);

                        int acttemp = ReceiveData.getCurrentData().getProbeTemperatureA();
                        if (!st.isUnitF()){
                            acttemp = ToolUtils.temp_c2f(acttemp);
                        }
                        st.setActualfTemp(acttemp);

                        // Probe ranges are 41 to 212 °F for the RECIPE_INDEX device and 32 to 320
                        // °F for any other.
                        if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX){
                            st.setMaxFtemp(212);
                            st.setMinFtemp(41);
                        }else {
                            st.setMaxFtemp(320);
                            st.setMinFtemp(32);
                        }

                        st.setShowHelp(true);
                        st.setFragmentRunningManager(frm)
                                .setOkListener(new DlgStyleFragment.OkListener() {
                                    @Override
                                    public void onOk(DlgStyleFragment f) {
                                        SetTempFragment std = (SetTempFragment)f;
                                        int settingTemp = std.getTempVal();

                                        if (std.isUnitF()){
                                            if (settingTemp < 120)
                                                settingTemp = 120;
                                        }else {
                                            if (settingTemp < 50)
                                                settingTemp = 50;
                                        }

                                        // Sends the value to the device and then stores it
                                        // locally, in the unit the dialog reports.
                                        DeviceModule.setProbeTemperatureA(settingTemp);
                                        ReceiveData.getCurrentData().setProbeSettingTempA(settingTemp);
                                        f.finish();
                                    }
                                }).setCancelListener(new DlgStyleFragment.CancelListener() {
                                    @Override
                                    public void onCancel(DlgStyleFragment f) {
                                        f.finish();
                                    }
                                });
                        st.setMode(Thermograph.THEME_PROBE1_TEMP);
                        st.setTitle("Meat target Temperature");
                    }
                });
                return 0x00;
            }
        });

        // Mirrors the probe 1 handler using the B getters and setters and the probe 2 theme, with
        // the same ranges and floors.
        hm.addFunc(BaseEvent.MSG_SET_PROBE2_TEMP, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        SetTempFragment st = (SetTempFragment)fragment;
                        st.setUnit(ReceiveData.getCurrentData().getTemperatureUnit());

                        int temp_val = ReceiveData.getCurrentData().getProbeSettingTempB();

                        if (!st.isUnitF()){
                            temp_val = ToolUtils.temp_c2f(temp_val);
                        }
                        st.setTempfVal(temp_val);
                        int act_val = ReceiveData.getCurrentData().getProbeTemperatureB();
                        if (!st.isUnitF())
                            act_val =  ToolUtils.temp_c2f(act_val);
                        st.setActualfTemp(act_val);

                        if (Config.getInt("CHOSEN_device") == ChooseDeviceActivity.RECIPE_INDEX){
                            st.setMaxFtemp(212);
                            st.setMinFtemp(41);
                        }else {
                            st.setMaxFtemp(320);
                            st.setMinFtemp(32);
                        }

                        st.setShowHelp(true);
                        st.setFragmentRunningManager(frm)
                                .setOkListener(new DlgStyleFragment.OkListener() {
                                    @Override
                                    public void onOk(DlgStyleFragment f) {
                                        SetTempFragment std = (SetTempFragment)f;
                                        int settingTemp = std.getTempVal();

                                        if (std.isUnitF()){
                                            if (settingTemp < 120)
                                                settingTemp = 120;
                                        }else {
                                            if (settingTemp < 50)
                                                settingTemp = 50;
                                        }

                                        DeviceModule.setProbeTemperatureB(settingTemp);
                                        ReceiveData.getCurrentData().setProbeSettingTempB(settingTemp);
                                        f.finish();
                                    }
                                }).setCancelListener(new DlgStyleFragment.CancelListener() {
                                    @Override
                                    public void onCancel(DlgStyleFragment f) {
                                        f.finish();
                                    }
                                });
                        st.setMode(Thermograph.THEME_PROBE2_TEMP);
                        st.setTitle("Meat target Temperature");
                    }
                });
                return 0x00;
            }
        });

        // Registered with no action, so this message id has an entry that only returns 0.
        hm.addFunc(BaseEvent.MSG_TO_HOME, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                return 0;
            }
        });

        // Stores the reminder carried in the event data, then opens the edit fragment with it and
        // the DAO session; cancel only finishes the fragment.
        hm.addFunc(BaseEvent.MSG_EDIT_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                editing_reminder = (Reminder)event.data;
                frm.toDisplayFragment(EditReminderFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        EditReminderFragment edf = (EditReminderFragment)fragment;
                        edf.setReminder(editing_reminder, mDaoSession);
                        edf.setCancelListener(new DlgStyleFragment.CancelListener() {
                            @Override
                            public void onCancel(DlgStyleFragment f) {
                                f.finish();
                            }
                        });
                        edf.setFragmentRunningManager(frm);
                    }
                });
                return 0;
            }
        });

        // Shows the reminder list, passing 0 as the extra argument to toDisplayFragment, where the
        // reminder-creation steps pass 2.
        hm.addFunc(BaseEvent.MSG_REMINDER_LIST, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(ReminderListFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        DlgStyleFragment rlg = (DlgStyleFragment)fragment;
                        rlg.setFragmentRunningManager(frm);
                    }
                },0);
                return 0;
            }
        });

        // Edits the temperature of editing_reminder: the dialog takes the reminder's unit, and OK
        // writes the new value and updates the row.
        hm.addFunc(BaseEvent.MSG_SETTEMP_FOR_EDIT_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {

                        SetTempFragment setTempFragment = (SetTempFragment)fragment;
                        setTempFragment.setUnit(editing_reminder.getTempunit());
                        setTempFragment.setShowHelp(false);
                        setTempFragment.setOkListener(new DlgStyleFragment.OkListener() {
                            @Override
                            public void onOk(DlgStyleFragment f) {
                                SetTempFragment setTempFragment = (SetTempFragment)f;
                                editing_reminder.setTemp(setTempFragment.getTempVal());
                                // Persists right away through update, so the stored reminder must
                                // already have an id.
                                mDaoSession.getReminderDao().update(editing_reminder);
                                f.finish();
                            }
                        }).setCancelListener(new DlgStyleFragment.CancelListener() {
                            @Override
                            public void onCancel(DlgStyleFragment f) {
                                f.finish();
                            }
                        }).setFragmentRunningManager(frm);

                    }
                });
                return 0;
            }
        });


        // Step one of creating a reminder: ReminderFragment collects title, notes and type, and OK
        // moves on to a temperature or a time step depending on the type.
        hm.addFunc(BaseEvent.MSG_NEW_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(ReminderFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        DlgStyleFragment rf = (DlgStyleFragment)fragment;
                        rf.setOkListener(new DlgStyleFragment.OkListener() {
                            @Override
                            public void onOk(DlgStyleFragment f) {
                                //点击New启动菜单后，获取并检查输入内容，如果没有问题则启动下一个页面
                                ReminderFragment rf = (ReminderFragment) f;
                                String rtitle = rf.getReminderTitle();
                                String rnotes = rf.getReminderNotes();

                                // Empty title or notes shows a toast and returns without
                                // finishing, so the form stays open for correction; the title is
                                // checked first.
                                if (rtitle.isEmpty()){
                                    Toast.makeText(MainActivity.this, "Title can`t be empty.", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (rnotes.isEmpty()){
                                    Toast.makeText(MainActivity.this, "Notes can`t be empty.", Toast.LENGTH_SHORT).show();
                                    return;
                                }


                                // The setup time is the current epoch milliseconds at OK; the
                                // trigger value is added in the next step.
                                creating_reminder = new Reminder();
                                creating_reminder.setTitle(rf.getReminderTitle());
                                creating_reminder.setNotes(rf.getReminderNotes());
                                creating_reminder.setType(rf.getReminderType());
                                creating_reminder.setSetuptime(System.currentTimeMillis());

                                // Any type except TYPE_TIME continues to the temperature dialog;
                                // TYPE_TIME continues to minute entry.
                                if (rf.getReminderType() != Reminder.TYPE_TIME) {
                                    frm.toDisplayFragment(SetTempFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                                        @Override
                                        public void ondisplay(Fragment fragment, boolean newone) {
                                            SetTempFragment sf = (SetTempFragment)fragment;
                                            // The temperature dialog starts in the unit the device
                                            // currently reports.
                                            int unit = ReceiveData.getCurrentData().getTemperatureUnit();
                                            sf.setUnit(unit);
                                            // Sets the title and theme by type; a type other than
                                            // cook, P1 or P2 leaves them at the fragment's
                                            // defaults.
                                            if (creating_reminder.getReminder_type() == Reminder.TYPE_COOK){
                                                sf.setMode(Thermograph.THEME_COOK_TEMP);
                                                sf.setTitle("Cook Set-Point Reminder");
                                                sf.setShowHelp(true);
                                            }else if(creating_reminder.getReminder_type() == Reminder.TYPE_P1){
                                                sf.setMode(Thermograph.THEME_PROBE1_TEMP);
                                                sf.setTitle("Probe 1 Set-Point Reminder");
                                                sf.setShowHelp(false);

                                            }else if (creating_reminder.getReminder_type() == Reminder.TYPE_P2){
                                                sf.setMode(Thermograph.THEME_PROBE2_TEMP);
                                                sf.setTitle("Probe 2 Set-Point Reminder");
                                                sf.setShowHelp(false);

                                            }

                                            sf.setOkListener(new DlgStyleFragment.OkListener() {
                                                @Override
                                                public void onOk(DlgStyleFragment f) {
                                                    SetTempFragment sf = (SetTempFragment) f;
                                                    creating_reminder.setTemp(sf.getTempVal());
                                                    creating_reminder.setTempunit(sf.getUnit());
                                                    // Inserts the reminder with the chosen temperature
                                                    // and unit, clears creating_reminder, and shows the
                                                    // reminder list with argument 2.
                                                    mDaoSession.getReminderDao().insert(creating_reminder);
                                                    creating_reminder = null;
                                                    frm.toDisplayFragment(ReminderListFragment.class, null, 2);
                                                }
                                            }).setCancelListener(new DlgStyleFragment.CancelListener() {
                                                @Override
                                                public void onCancel(DlgStyleFragment f) {
                                                    f.finish();
                                                }
                                            }).setFragmentRunningManager(frm);
                                        }
                                    });
                                }else {
                                    frm.toDisplayFragment(TimeInputFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                                        @Override
                                        public void ondisplay(Fragment fragment, boolean newone) {
                                            final TimeInputFragment tf = (TimeInputFragment)fragment;

                                            tf.setOkListener(new DlgStyleFragment.OkListener() {
                                                @Override
                                                public void onOk(DlgStyleFragment f) {

                                                    TimeInputFragment tf = (TimeInputFragment)f;
                                                    // Stores the minutes entered as the reminder time,
                                                    // then inserts and shows the list just as the
                                                    // temperature path does.
                                                    creating_reminder.setReminder_time(tf.getMinute());
                                                    mDaoSession.getReminderDao().insert(creating_reminder);
                                                    creating_reminder = null;
                                                    frm.toDisplayFragment(ReminderListFragment.class,null,2);
                                                }
                                            }).setCancelListener(new DlgStyleFragment.CancelListener() {
                                                @Override
                                                public void onCancel(DlgStyleFragment f) {
                                                    f.finish();
                                                }
                                            }).setFragmentRunningManager(frm);
                                        }
                                    });
                                }


                            }
                        }).setCancelListener(new DlgStyleFragment.CancelListener() {
                            @Override
                            public void onCancel(DlgStyleFragment f) {
                                f.finish();
                            }
                        })
                        .setFragmentRunningManager(frm)
                        .setBackPressedListener(new DlgStyleFragment.BackPressedListener() {
                            @Override
                            public void OnBackPressed(DlgStyleFragment f) {

                            }
                        });
                    }
                });

                return 0;
            }
        });

        // Custom recipes open only when the chosen device is RECIPE_INDEX; any other device gets a
        // toast and no fragment.
        hm.addFunc(BaseEvent.MSG_RECIPE_SEQUENCES, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                int chosen_device = Config.getInt("CHOSEN_device");
                if (chosen_device == ChooseDeviceActivity.RECIPE_INDEX){
                    frm.toDisplayFragment(RecipesFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                        @Override
                        public void ondisplay(Fragment fragment, boolean newone) {
                            RecipesFragment rf = (RecipesFragment) fragment;
                            rf.setFragmentRunningManager(frm);
                        }
                    });
                }else {
                    Toast.makeText(MainActivity.this, "Custom Recipe is unavaliable for this model.", Toast.LENGTH_SHORT).show();
                }

                return 0;
            }
        });

        // Opens current statistics; cancel only finishes the fragment.
        hm.addFunc(BaseEvent.MSG_CURR_STATISTICS, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(StatisticsFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        StatisticsFragment sf = (StatisticsFragment)fragment;
                        sf.setFragmentRunningManager(frm)
                                .setCancelListener(new DlgStyleFragment.CancelListener() {
                                    @Override
                                    public void onCancel(DlgStyleFragment f) {
                                        f.finish();
                                    }
                                });

                    }
                });
                return 0;
            }
        });

        // Opens the statistics list and gives it the manager so it can open fragments itself.
        hm.addFunc(BaseEvent.MSG_STATISTICS_LIST, new IHandler(){
            @Override
            public int handleFunc(BaseEvent event) {
                frm.toDisplayFragment(StatisticsListFragment.class, new FragmentRunningManager.RunningPolicy.DisplayCallback() {
                    @Override
                    public void ondisplay(Fragment fragment, boolean newone) {
                        StatisticsListFragment slf = (StatisticsListFragment)fragment;
                        slf.setFragmentRunningManager(frm);
                    }
                });
                return 0;
            }
        });
        // On connection the device module is called twice, getInc then sendConnected each time,
        // and the connection icon is shown.
        hm.addFunc(BaseEvent.MSG_ON_CONNECTED_DEVICE, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                DeviceModule.getInc();
                DeviceModule.sendConnected();
                DeviceModule.getInc();
                DeviceModule.sendConnected();
                bluetooth_icon.setVisibility(View.VISIBLE);
                return 0;
            }
        });

        // Registered with no action; the connection icon stays as it is on disconnect.
        hm.addFunc(BaseEvent.MSG_ON_DEVICE_DISCONNECTED, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                return 0;
            }
        });


        // A failed connection hides the connection icon.
        hm.addFunc(BaseEvent.MSG_ON_CONNECTING_FAIL, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                bluetooth_icon.setVisibility(View.INVISIBLE);
                return 0;
            }
        });

        //网页参数控制部分
        hm.addFunc(BaseEvent.MSG_WEB_RECIPES, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                // Each web handler starts WebActivity with the page address in the "url" extra.
                Intent it = new Intent(MainActivity.this, WebActivity.class);
                it.putExtra("url", "https://www.grillmaker.example/recipes/");
                startActivity(it);
                return 0;
            }
        });
        hm.addFunc(BaseEvent.MSG_WEB_SUPPORT, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                Intent it = new Intent(MainActivity.this, WebActivity.class);
                it.putExtra("url", "https://www.grillmaker.example/contact/");
                startActivity(it);
                return 0;
            }
        });
        hm.addFunc(BaseEvent.MSG_WEB_REGIST, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                Intent it = new Intent(MainActivity.this, WebActivity.class);
                it.putExtra("url", "http://dealer.grillmaker.example/product_reg.php");
                startActivity(it);
                return 0;
            }
        });
        hm.addFunc(BaseEvent.MSG_WEB_MANUALS, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                Intent it = new Intent(MainActivity.this, WebActivity.class);
                it.putExtra("url", "https://www.grillmaker.example/wp-content/uploads/2016/04/OWNERS-MANUAL-FINAL-Nov-2016.pdf");
                // The manual handler also sets "ispdf" so WebActivity gets a flag for the document
                // it opens.
                it.putExtra("ispdf", true);
                startActivity(it);
                return 0;
            }
        });


        // Shows a temperature reminder at most once per pending period: it skips ids already
        // shown, reminders marked used and any event while in the background.
        hm.addFunc(BaseEvent.MSG_SHOWUP_TEMP_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                // Event data must be the reminder's Long id; it is loaded from the DAO again, so
                // the dialog shows the stored title and notes.
                Long reminder_id = (Long) event.data;

                if (!showedDlgReminderId.contains(reminder_id)){
                    Reminder reminder = mDaoSession.getReminderDao().load(reminder_id);
                    if (!reminder.getUsed()) {
                        // Background events are dropped without recording the id, so a later event
                        // for the same reminder can still show it once the activity is in front.
                        if (isForeground) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            // OK marks the reminder used via MyDlgOnclickListener; any dismissal,
                            // OK or otherwise, stops the reminder sound.
                            AlertDialog dialog = builder.setPositiveButton("OK", new MyDlgOnclickListener(reminder))
                                    .setMessage(reminder.getNotes())
                                    .setTitle(reminder.getTitle())
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            MediaUtils.stopReminder();
                                        }
                                    })
                                    .create();
                            dialog.show();
                            // The sound starts after show and is stopped only by the dismiss
                            // listener.
                            MediaUtils.playReminder(MainActivity.this);
                            // The id is recorded after the dialog is shown, which blocks repeats
                            // until OK removes it.
                            showedDlgReminderId.add(reminder_id);
                        }
                    }
                }

                return 0;
            }
        });

        // Same flow as the temperature reminder, but with a fixed "Time's up!" message instead of
        // the reminder's own text.
        hm.addFunc(BaseEvent.MSG_SHOWUP_TIME_REMINDER, new IHandler() {
            @Override
            public int handleFunc(BaseEvent event) {
                Long reminder_id = (Long) event.data;

                if (!showedDlgReminderId.contains(reminder_id)) {
                    final Reminder reminder = mDaoSession.getReminderDao().load(reminder_id);

                    if (!reminder.getUsed()) {
                        if (isForeground) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder
                                    .setTitle("Warning")
                                    .setMessage("Time's up!")
                                    .setPositiveButton("OK", new MyDlgOnclickListener(reminder))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            MediaUtils.stopReminder();
                                        }
                                    })
                                    .create().show();
                            MediaUtils.playReminder(MainActivity.this);
                            showedDlgReminderId.add(reminder_id);
                        }
                    }
                }

                return 0;
            }
        });
    }

    /**
     * OK handler for reminder dialogs: it marks the reminder used so it never shows again, saves
     * it, and removes its id from the shown set.
     */
    class MyDlgOnclickListener implements DialogInterface.OnClickListener{

        Reminder reminder;

        public MyDlgOnclickListener(Reminder reminder){
            this.reminder = reminder;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            reminder.setUsed(true);
            // save writes the changed used flag back to the reminder row, so later loads see
            // getUsed() as true.
            mDaoSession.getReminderDao().save(reminder);
            showedDlgReminderId.remove(reminder.getId());
        }
    }


    /**
     * Back first pops frm's own stack and lets the popped fragment run its back handling; only
     * when one fragment is left does the activity's default back behaviour run.
     */
    @Override
    public void onBackPressed() {
        if (frm.getStackSize() > 1){
            frm.popFragment(new FragmentRunningManager.RunningPolicy.FinishCallback() {
                @Override
                public void onFinish(Fragment fragment) {
                    // The popped fragment is cast to DlgStyleFragment, so every fragment on frm's
                    // stack must extend it.
                    DlgStyleFragment df = (DlgStyleFragment)fragment;
                    df.onBackPressed();
                }
            },true);
        }else {
            // Default back behaviour finishes the activity, which leads to onDestroy and, with
            // to_exit true, ends the process.
            super.onBackPressed();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters from EventBus first so no event reaches a destroyed activity, then either stops
     * the service and exits or resets to_exit for the next instance.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        Intent intent = new Intent(this, SmokerService.class);
        super.onDestroy();
        // True for a normal close; false only after the test-mode logo hands off to
        // DeviceActivity, where the service and process must stay alive.
        if (to_exit){
            stopService(intent);
            System.exit(0);
        }else {
            to_exit = true;
        }


    }


    /**
     * Delivered on the main thread, so every handler can touch views and show dialogs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActivityEvent event){
        hm.execFunc(event);
    }




//    顶层告警部分
    AlertDialog alertDialog;
    /**
     * Shows one shared alert dialog in the foreground or a notification keyed by code in the
     * background; the alert sound plays either way.
     */
    private void showAlertDialog(final int code, String title, String msg, boolean autocancel){

        if (isForeground){
            MediaUtils.playAlert(this);
            // The dialog is built once and reused; each call replaces its title and message, so a
            // newer alert overwrites the text of one still on screen.
            if (alertDialog == null){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // OK sets auto_cancel before dismissing, so after the user has acknowledged, a
                // later code of 0x00 may close a reused dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        auto_cancel = true;
                        dialog.dismiss();
                    }
                })
                        .setCancelable(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                MediaUtils.stopAlert();
                            }
                        });
                alertDialog = builder.create();
            }
            // Stored on every call, so the latest alert decides whether a zero code may close the
            // dialog; for example, code 0x08 passes false.
            auto_cancel = autocancel;
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.show();
        }else {
            // In the background the malfunction code doubles as the notification id, so each code
            // has its own notification.
            ShowNotification.getInstence(this).showNotification(code, title, msg);
            MediaUtils.playAlert(this);

        }


    }

    /**
     * Built on the first door-open event and reused; it is not cancelable, so only OK or a door
     * status of 0x00 closes it.
     */
    AlertDialog dooropenDialog;
    /**
     * Checks in order: door status, then wood status, then the malfunction code. It runs from the
     * device update handler, and an open door in the foreground returns early, skipping the other
     * checks.
     */
    public void showWarning(){
        //门打开警报
        if (ReceiveData.getCurrentData().getDoorOpenStatus() == 0x01){
            //如果顶层activity为Main,则弹出警报Dialog
            if (isForeground){
                // The dialog is built once; later open-door updates only replay the sound and show
                // it again.
                if (dooropenDialog == null) {
                    dooropenDialog = new AlertDialog.Builder(this)
                            .setTitle("WARNING")
                            .setMessage("All the controls have been disabled. Please close the smoker door before continuing the operation.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    MediaUtils.stopAlert();
                                }
                            }).create();

                }
                MediaUtils.playAlert(this);
                dooropenDialog.show();
                // Returning here means a foreground door-open skips the wood and malfunction
                // checks until the door closes; in the background execution falls through to them.
                return;
            }else if(hasNotifyDooropen == false){//否则弹出通知
                // Set before notifying, so further background updates with the door still open
                // post no more notifications.
                hasNotifyDooropen = true;
                MediaUtils.playAlert(this);
                ShowNotification.getInstence(this).showNotification(101,"WARNING", "All the controls have been disabled. Please close the smoker door before continuing the operation.");

            }
        }else if (ReceiveData.getCurrentData().getDoorOpenStatus() == 0x00){
            // A closed door removes the dialog, stops the sound only if a background notification
            // started it, and re-arms the notification.
            if (dooropenDialog != null)
                dooropenDialog.dismiss();
            if (hasNotifyDooropen)
                MediaUtils.stopAlert();
            hasNotifyDooropen = false;
        }


        //木屑缺失警报
        if (ReceiveData.getCurrentData().getWoodStatus() == 0x01 && isAlertWood){
            // Clears the latch and raises the wood alert once; while the status stays 0x01 this
            // branch is not taken again and control goes to the else branch.
            isAlertWood = false;
            showAlertDialog(102, "WARNING", "ADD BISQUETTES TO GENERATOR", true);
        }else {
            // Only an explicit 0x00 re-arms the wood alert; any other status leaves the latch as
            // it is.
            if (ReceiveData.getCurrentData().getWoodStatus() == 0x00)
                isAlertWood = true;

            // Reads the malfunction byte as an int so it can be compared with the case values;
            // this else branch is skipped only on the update where the wood alert fires.
            int code = ByteUtils.getIntFromByte(ReceiveData.getCurrentData().getMalfunctionStatus());

            //给与有别于上次的弹窗。
            if (code != lastErrcode){

                // Codes without a case here show no dialog, but they still pass through the toast
                // and file logging below.
                switch (code){
                    case 0x06:
                        showAlertDialog(code, "ALERT", getText(R.string.probe1_temp_alert).toString(), false);
                        break;
                    case 0x07:
                        showAlertDialog(code, "ALERT", getText(R.string.probe2_temp_alert).toString(), false);
                        break;
                    case 0x08:
                        showAlertDialog(code, "ALERT", "Probe 1:\nYour food is done.ENJOY!", false);
                        break;
                    case 0x09:
                        showAlertDialog(code, "ALERT", "Probe 2:\nYour food is done.ENJOY!", false);
                        break;
                    case 0x0a:
                        showAlertDialog(code, "ALERT", "Your food is done.ENJOY!", true);
                        break;
                    case 0x0b:
                        showAlertDialog(code, "REMINDER", "PLEASE CHECK AND REFILL THE WATER BOWL", true);
                        break;
                    case 0xe1:
                        showAlertDialog(code, "WARNING", "CABLES NOT CONNECTED PROPERLY", true);
                        break;
                    case 0xe2:
                        showAlertDialog(code, "WARNING", "Probe 1:\nCABLES NOT CONNECTED PROPERLY", true);
                        break;
                    case 0xe3:
                        showAlertDialog(code, "WARNING", "Probe 2:\nCABLES NOT CONNECTED PROPERLY", true);
                        break;
                    case 0xe4:
                        showAlertDialog(code, "WARNING", "PLEASE CHECK YOUR SMOKER,JAMMED BISQUETTE", true);
                        break;
                    case 0xe5:
                        showAlertDialog(code, "WARNING", "THE OVEN IS TOO HOT,PLEASE CHECK THE OVEN", true);
                        break;
                    case 0xe6:
                        showAlertDialog(code, "WARNING", "HEAT ELEMENT FAILURE", true);
                        break;
                    case 0xe7:
                        showAlertDialog(code, "WARNING", "BISQUETTE BURNER FAILURE", true);
                        break;
                    case 0xe8:
                        showAlertDialog(code, "WARNING", "BISQUETTE BURNER\nTEMPERATURE SENSOR\nFAILURE", true);
                        break;
                    case 0xe9:
                        showAlertDialog(code, "WARNING", "MEAT PROBE 1 NOT CONNECTED", true);
                        break;
                    case 0xea:
                        showAlertDialog(code, "WARNING", "MEAT PROBE 2 NOT CONNECTED", true);
                        break;

                }
            }
            //如果是0x00.则隐藏警告内容
            // The dialog is closed only if it was opened with autocancel true or the user has
            // since pressed OK.
            if (code == 0x00 && (alertDialog != null && auto_cancel)){
                alertDialog.dismiss();
            }

            if (code == 0x00){
                // A cleared error that comes back later is a new one.
                lastErrcode = 0;
                // The alert sound stops only when the error code, the door status and the wood
                // status are all 0x00.
                if (ReceiveData.getCurrentData().getDoorOpenStatus() == 0x00
                        && ReceiveData.getCurrentData().getWoodStatus() == 0x00){
                    MediaUtils.stopAll();
                }
            }

            // Logs each evaluated code in hex on every update, including 0x00; for example, 229 is
            // logged as "e5".
            Log.d("SmokerErrCode", String.format("err code is %x ",code));
            // lastErrcode holds the error being shown until the code drops back to zero, so an
            // error that stays is alerted and logged once.
            if (code != 0 && code != lastErrcode){
                // The toast and the file line are written once per distinct code, and lastErrcode
                // is updated here only after the switch above has compared against the old value.
                Toast.makeText(this, String.format("err code is %x ",code), Toast.LENGTH_SHORT).show();
                lastErrcode = code;

                // One log file per calendar day: the date string becomes part of the file name in
                // the public Documents directory.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String today = df.format(new Date());

                File logfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                        "ismoker-errlog-" +today + ".txt");

                try {
                    // Creates the day's file the first time an error is logged that day.
                    if (!logfile.exists()){
                        logfile.createNewFile();
                    }

                    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String now = df1.format(new Date());

                    // append so earlier errors of the same day are kept
                    try (FileOutputStream fo = new FileOutputStream(logfile, true)) {
                        // Each line holds a timestamp and the code in lowercase hex, encoded as
                        // UTF-8, followed by a newline.
                        fo.write(String.format(now + " err code is %x \n",code).getBytes("utf8"));
                    }
                } catch (IOException e) {
                    // Any failure to create or write the file is shown as a toast with the
                    // exception message, and the alert handling above is not affected.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

}
