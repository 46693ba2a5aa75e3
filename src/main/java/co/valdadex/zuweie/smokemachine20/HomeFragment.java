/*
 * Shows the smoker and oven state as a dialog-styled panel and lets the user start or stop both,
 * or open their setting dialogs. onCreateView inflates the layout and hands it to initUi, which
 * binds every view field, attaches the click handlers and then calls updateUi once to fill the
 * screen. updateUi rebuilds all text from the shared ReceiveData.getCurrentData() snapshot, the
 * stored Config settings and MainActivity.user_chosen_recipe_index. Clicks do not change the
 * device directly except for START/STOP: setting clicks post an ActivityEvent on the default
 * EventBus, while START/STOP calls DeviceModule and posts a ServiceEvent.
 */
package co.valdadex.zuweie.smokemachine20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.ctrl.Constants;
import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ActivityEvent;
import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;

import org.greenrobot.eventbus.EventBus;

public class HomeFragment extends DlgStyleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        initUi(v);
        return v;
    }

    /**
     * Every findViewById here must finish before the updateUi call at the end, because updateUi
     * writes to all of these fields, including the unit labels looked up last.
     */
    private void initUi(View rootView){
        recipe_act_title = (TextView) rootView.findViewById(R.id.recipe_active_title);
        recipe_split = rootView.findViewById(R.id.title_split_line);
        recipe_index = (TextView) rootView.findViewById(R.id.recipe_index);

        smoke_time_tx = (TextView) rootView.findViewById(R.id.smoke_time_tx);
        cook_time_tx = (TextView) rootView.findViewById(R.id.cook_time_tx);
        cook_temp_tx = (TextView) rootView.findViewById(R.id.cook_temp_set_tx);
        cook_actual_temp_tx = (TextView) rootView.findViewById(R.id.cook_temp_act_tx);

        probe1_temp_tx = (TextView) rootView.findViewById(R.id.probe_temp_1_tx);
        probe2_temp_tx = (TextView) rootView.findViewById(R.id.probe_temp_2_tx);
        start = (Button) rootView.findViewById(R.id.start);
        // Acts as a toggle driven by the status bytes in ReceiveData, where 1 means running: if
        // either unit runs, the click stops whichever ones run, otherwise it starts both.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Constants.isTestMode()){
                    // just for test.
                }else{
                    boolean smoker_started = ReceiveData.getCurrentData().getSmokedStatus() == 1 ? true : false;
                    boolean cook_started = ReceiveData.getCurrentData().getOvenStatus() == 1 ? true : false;
                    if(smoker_started || cook_started){
                        // 如果当前已经启动的话， 那么按键就可以调用stop
                        boolean sentCmd = false;
                        if(smoker_started){
                            // The local status is cleared to 0 at once, so the guarded clicks and
                            // the next updateUi treat the unit as stopped without waiting for new
                            // device data.
                            ReceiveData.getCurrentData().setSmokedStatus((byte) 0);
                            DeviceModule.setSmokerStatus(false, (byte) 0);
                            sentCmd = true;
                        }
                        if(cook_started){
                            ReceiveData.getCurrentData().setOvenStatus((byte) 0);
                            DeviceModule.setOvenStatus(false, (byte) 0);
                            sentCmd = true;
                        }
                        // Inside this branch at least one of the two flags is true, so sentCmd is
                        // true here and the stop event is always posted.
                        if(sentCmd == true){
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_STOP));
                            // Resetting the chosen recipe to 0 means the next START sends recipe
                            // index 0 and updateUi hides the recipe title unless the device
                            // reports an active recipe.
                            MainActivity.user_chosen_recipe_index = 0;
                        }
                        start.setText("START");
                    }else{
                        // 如果两个都没启动，那么按键就可以调用启动
                        boolean sentCmd = false;
                        // In this branch both flags are false, so both the smoker and the oven
                        // commands are sent.
                        if(smoker_started == false){
                            // A recipe index is sent only when the stored CHOSEN_device equals
                            // ChooseDeviceActivity.RECIPE_INDEX; otherwise 0 is sent. The byte
                            // cast keeps the low 8 bits, so 3 stays 3 but 200 becomes -56.
                            int chosen_device = Config.getInt("CHOSEN_device");
                            byte rindex = 0;
                            if(chosen_device == ChooseDeviceActivity.RECIPE_INDEX){
                                rindex = (byte) MainActivity.user_chosen_recipe_index;
                            }
                            DeviceModule.setSmokerStatus(true, rindex);
                            sentCmd = true;
                        }
                        if(cook_started == false){
                            int chosen_device = Config.getInt("CHOSEN_device");
                            byte rindex = 0;
                            if(chosen_device == ChooseDeviceActivity.RECIPE_INDEX){
                                rindex = (byte) MainActivity.user_chosen_recipe_index;
                            }
                            DeviceModule.setOvenStatus(true, rindex);
                            sentCmd = true;
                        }
                        if(sentCmd == true){
                            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_ON_STARTED));
                        }
                        // Unlike the stop path, the local status bytes are not changed here, so
                        // after the next updateUi the label depends on what the device reports.
                        start.setText("STOP");
                    }
                }
            }
        });



        // Smoke time can be edited only while the smoker is not running (status other than 1);
        // otherwise a Toast asks the user to stop first.
        smoke_time_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ReceiveData.getCurrentData().getSmokedStatus() != 1) {
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_SMOKE_TIME));
                }else{
                    Toast.makeText(getActivity(), "Please press STOP before doing any adjustments",
                                   Toast.LENGTH_SHORT).show();
                }
            }
        });

        cook_time_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cook time and cook temperature are both locked while the oven status is 1,
                // matching the grey text that updateUi gives them then.
                if(ReceiveData.getCurrentData().getOvenStatus() != 1){
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_COOK_TIME));
                }else{
                    Toast.makeText(getActivity(), "Please press STOP before doing any adjustments",
                                   Toast.LENGTH_SHORT).show();
                }
            }
        });

        cook_temp_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ReceiveData.getCurrentData().getOvenStatus() != 1){
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_COOK_TEMP));
                }else{
                    Toast.makeText(getActivity(), "Please press STOP before doing any adjustments",
                                   Toast.LENGTH_SHORT).show();
                }
            }
        });

        probe1_temp_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Probe targets use the opposite rule: the dialog opens only while the oven runs
                // or in test mode, and otherwise the click is ignored without any message.
                if(Constants.isTestMode() || ReceiveData.getCurrentData().isOvenStarted())
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_PROBE1_TEMP));
            }
        });

        probe2_temp_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Constants.isTestMode() || ReceiveData.getCurrentData().isOvenStarted())
                    EventBus.getDefault().post(new ActivityEvent(BaseEvent.MSG_SET_PROBE2_TEMP));
            }
        });

        cook_temp_unit = (TextView) rootView.findViewById(R.id.cook_temp_unit);
        cook_act_temp_unit = (TextView) rootView.findViewById(R.id.cook_act_temp_unit);
        probe1_temp_unit = (TextView) rootView.findViewById(R.id.probe_temp_1_unit);
        probe2_temp_unit = (TextView) rootView.findViewById(R.id.probe_temp_2_unit);

        updateUi();
    }

    /**
     * Recomputes every label from the current device snapshot and Config, so it can be called
     * repeatedly and does not depend on the previous screen state.
     */
    @Override
    public void updateUi(){

        final ReceiveData data = ReceiveData.getCurrentData();

        boolean smoker_started = data.getSmokedStatus() == 1 ? true : false;
        boolean cook_started = data.getOvenStatus() == 1 ? true : false;
        // recipeIndex stays 0 unless CHOSEN_device is 1. In that case an index reported by the
        // device wins over the user's choice: if the device reports 0 and the user chose 3, the
        // index is 3.
        int recipeIndex = 0;
        int chosen_device = Config.getInt("CHOSEN_device");
        if(chosen_device == 1){
            if(data.getRecipeIndex() != 0){
                // 如果现在已经是在执行recipe了
                recipeIndex = data.getRecipeIndex();
            }else{
                // 看看在chooseDevice选择的recipe
                recipeIndex = MainActivity.user_chosen_recipe_index;
            }
        }
        if(chosen_device == 1 && recipeIndex != 0){
            // 如果 recipeData有数据，有recipe index被激活
            recipe_act_title.setVisibility(View.VISIBLE);
            recipe_split.setVisibility(View.VISIBLE);
            recipe_index.setVisibility(View.VISIBLE);
            // %02d pads to two digits, so 3 is shown as "S03" and 12 as "S12".
            recipe_index.setText(String.format("S%02d", recipeIndex));
        }else{
            recipe_act_title.setVisibility(View.GONE);
            recipe_split.setVisibility(View.GONE);
            recipe_index.setVisibility(View.GONE);
        }

        // smoke time 界面更新
        String smoke_time = "--:--";
        // With a recipe active, the time fields keep the "--:--" placeholder. Without one, a
        // running smoker shows the device's remaining hours and minutes, and a stopped smoker
        // shows the configured timer.
        if(recipeIndex == 0){
            if(smoker_started){
                // 如果smoker已经开启，那么显示，已经倒数的smoke_time
                int smoker_hour = data.getSmokedHourTime();
                int smoker_minute = data.getSmokedMinuteTime();
                smoke_time = String.format("%02d:%02d", smoker_hour, smoker_minute);
            }else{
                // 如果smoker没开启，那么显示，设置的smoke time
                int smoker_hour = Config.getInt("smoker_panel_setting_timer_hour");
                int smoker_minute = Config.getInt("smoker_panel_setting_timer_minute");
                // A configured time of 0 hours and 0 minutes is treated as unset and leaves
                // "--:--".
                if(smoker_hour!= 0 || smoker_minute != 0){
                    smoke_time = String.format("%02d:%02d", smoker_hour, smoker_minute);
                }
            }
        }
        smoke_time_tx.setText(smoke_time);
        // Grey text marks the field as locked while running, matching the click guard that refuses
        // edits.
        if(smoker_started){
            smoke_time_tx.setTextColor(
                    this.getResources().getColor(android.R.color.darker_gray)
            );
        }else{
            smoke_time_tx.setTextColor(this.getResources().getColor(R.color.cook_theme));
        }


        // cook time 阶面更新
        String cook_time = "--:--";
        if(recipeIndex == 0){
            if(cook_started){
                // 如果cook_started已经开启，那么显示，已经降序的cook_time时间
                int cook_hour = data.getOvenHourTime();
                int cook_minute = data.getOvenMinuteTime();
                cook_time = String.format("%02d:%02d", cook_hour, cook_minute);
            }else{
                // 如果cook_started没有开启，那么显示，当前设置的cook time时间
                int cook_hour = Config.getInt("oven_panel_setting_time_hour");
                int cook_minute = Config.getInt("oven_panel_setting_time_minute");
                if(cook_hour != 0 || cook_minute != 0){
                    cook_time = String.format("%02d:%02d", cook_hour, cook_minute);
                }
            }
        }
        cook_time_tx.setText(cook_time);
        if(cook_started){
            cook_time_tx.setTextColor(
                    this.getResources().getColor(android.R.color.darker_gray)
            );
        }else{
            cook_time_tx.setTextColor(this.getResources().getColor(R.color.cook_theme));
        }

        // temperature 界面更新
        if(recipeIndex != 0 || data.getSettingTemperature() == 65535) {
            cook_temp_tx.setText("-1");
        }else {
            cook_temp_tx.setText(String.valueOf(data.getSettingTemperature()));
        }
        if(cook_started){
            cook_temp_tx.setTextColor(
                    this.getResources().getColor(android.R.color.darker_gray)
            );
        }else{
            cook_temp_tx.setTextColor(this.getResources().getColor(R.color.cook_theme));
        }
        // The actual cook temperature comes from getProbeTemperature, while the two probe fields
        // below show the probe set points, not readings.
        cook_actual_temp_tx.setText(String.valueOf(data.getProbeTemperature()));

        probe1_temp_tx.setText(String.valueOf(data.getProbeSettingTempA()));
        probe2_temp_tx.setText(String.valueOf(data.getProbeSettingTempB()));

        // Only the unit labels change here; the numbers are shown exactly as ReceiveData holds
        // them, with no conversion.
        if(ReceiveData.getCurrentData().isUnitF()){
            cook_temp_unit.setText(R.string.temp_unit_f);
            cook_act_temp_unit.setText(R.string.temp_unit_f);
            probe1_temp_unit.setText(R.string.temp_unit_f);
            probe2_temp_unit.setText(R.string.temp_unit_f);
        }else{
            cook_temp_unit.setText(R.string.temp_unit_c);
            cook_act_temp_unit.setText(R.string.temp_unit_c);
            probe1_temp_unit.setText(R.string.temp_unit_c);
            probe2_temp_unit.setText(R.string.temp_unit_c);
        }

        // The button label is derived from the status bytes, so any text set by the click handler
        // is replaced on the next refresh.
        if(smoker_started == false && cook_started == false){
            start.setText("START");
        }else{
            start.setText("STOP");
        }

    }

    /**
     * View fields are assigned only in initUi, so updateUi and the click handlers must not run
     * before onCreateView.
     */
    TextView smoke_time_tx, cook_time_tx, cook_temp_tx, cook_actual_temp_tx;
    TextView probe1_temp_tx, probe2_temp_tx;
    TextView recipe_act_title, recipe_index;
    View recipe_split;
    Button start;

    TextView cook_temp_unit, cook_act_temp_unit;
    TextView probe1_temp_unit, probe2_temp_unit;
}
