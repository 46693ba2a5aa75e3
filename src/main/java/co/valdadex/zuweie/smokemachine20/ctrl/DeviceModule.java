/*
 * Turns app settings into device commands. Each method fills a SettingData with a command code and
 * a 16-bit data value, then posts its bytes as a ServiceEvent with MSG_SEND_CMD_2_DEVICE on the
 * default EventBus. All methods except sendQueryCmd reuse the shared SettingData.getInc() object,
 * so command and data must be set right before toBytes, and whatever they leave stays on that
 * object for the next call. The setters also save their values through Config. The status methods
 * read the saved timers back, and the time setters read the saved probe alerts, so one call may
 * post several packets in a row.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import android.util.Log;

import co.valdadex.zuweie.smokemachine20.model.BaseEvent;
import co.valdadex.zuweie.smokemachine20.model.ServiceEvent;
import co.valdadex.zuweie.smokemachine20.model.SettingData;

import org.greenrobot.eventbus.EventBus;

public class DeviceModule {

    /**
     * Only returned by getInc; every method here is static and uses no instance state.
     */
    private static DeviceModule deviceModule = new DeviceModule();

    public static void sendQueryCmd() {
        // A fresh SettingData rather than the shared one, so the query leaves the shared command
        // and data as they were.
        SettingData mSettingData = new SettingData();
        mSettingData.setActionType((byte) 1);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void setSmokerStatus(boolean isOn, byte recipeIndex) {
        if (isOn) {
            int oh = Config.getInt("smoker_setting_timer_hour");
            int om = Config.getInt("smoker_setting_timer_minute");
            // With no saved timer, switching on sends nothing at all, not even the status command
            // below.
            if (oh == 0 && om == 0) {
                return;
            }
            // Resends the saved timer, using the same command code as setSmokerTime, ahead of the
            // on command.
            SettingData.getInc().setCommand((byte) 5);
            // Minute goes in the first byte and hour in the second; ByteUtils.bytesToShort decides
            // how they combine into the data value.
            byte[] time = new byte[2];
            time[0] = (byte) om;
            time[1] = (byte) oh;
            SettingData.getInc().setCommandData(ByteUtils.bytesToShort(time));
            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, SettingData.getInc().toBytes()));
        }
        // When switching off, the timer packet is skipped and only this status command is posted.
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 1);
        if(isOn){
            // Recipe index goes in the high byte and 1 in the low byte; for example, recipeIndex 3
            // gives 0x0301, which is 769.
            short command_data = (short) ((recipeIndex << 8) | 1);
            mSettingData.setCommandData(command_data);
        }else{
            // Off sends data 0 and carries no recipe index.
            mSettingData.setCommandData((short) 0);
        }
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void setOvenStatus(boolean isOn, byte recipeIndex) {
        // Same flow as setSmokerStatus, but with the oven timer keys and command codes 6 and 2.
        if (isOn) {
            int oh = Config.getInt("oven_setting_timer_hour");
            int om = Config.getInt("oven_setting_timer_minute");
            if (oh == 0 && om == 0) {
                return;
            }
            SettingData.getInc().setCommand((byte) 6);
            byte[] time = new byte[2];
            time[0] = (byte) om;
            time[1] = (byte) oh;
            SettingData.getInc().setCommandData(ByteUtils.bytesToShort(time));
            EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, SettingData.getInc().toBytes()));
        }
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 2);
        if(isOn){
            short command_data = (short) ((recipeIndex << 8) | 1);
            mSettingData.setCommandData(command_data);
        }else{
            Log.i("jLog","setOvenStatus false");
            mSettingData.setCommandData((short) 0);
        }
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void setSmokerTime(int hour, int minute){
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 5);
        byte[] time = new byte[2];
        time[0] = (byte) minute;
        time[1] = (byte) hour;
        mSettingData.setCommandData(ByteUtils.bytesToShort(time));
        // Saved so that setSmokerStatus can resend this timer when the smoker is switched on.
        Config.putInt("smoker_setting_timer_minute", minute);
        Config.putInt("smoker_setting_timer_hour", hour);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));

        // Pushes the saved probe alerts after the timer, which posts up to two more packets.
        sendAlertProbeTemperature();
    }
    public static void setOvenTime(int hour, int minute) {
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 6);
        byte[] time = new byte[2];
        time[0] = (byte) minute;
        time[1] = (byte) hour;
        mSettingData.setCommandData(ByteUtils.bytesToShort(time));
        // Saved so that setOvenStatus can resend this timer on switch-on.
        Config.putInt("oven_setting_timer_hour", hour);
        Config.putInt("oven_setting_timer_minute", minute);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));

        sendAlertProbeTemperature();
    }

    public static void setOvenTemperature(int temperature) {
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 7);
        // The temperature must fit in 16 bits, since it is cast to short for the data value.
        mSettingData.setCommandData((short) temperature);
        Config.putInt("oven_setting_temp", temperature);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void setTemperatureUnit(byte unit) {
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 3);
        // The unit byte is widened to a short for the data value and to an int for Config.
        mSettingData.setCommandData((short) unit);
        Config.putInt("setting_temperature_unit", unit);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void sendAlertProbeTemperature() {
        int pa = Config.getInt("setting_alert_temperature_a");
        int pb = Config.getInt("setting_alert_temperature_b");
        // Only alerts of 50 or more are sent. For example, a saved 49 is skipped, while 50 goes
        // out through setProbeTemperatureA.
        if(pa > 49){
            setProbeTemperatureA(pa);
        }
        if(pb > 49){
            setProbeTemperatureB(pb);
        }
    }

    /**
     * Same as sendAlertProbeTemperature, but for probe A alone.
     */
    public static void sendAlertProbeTemperature1() {
        int pa = Config.getInt("setting_alert_temperature_a");
        if (pa > 49) {
            setProbeTemperatureA(pa);
        }
    }
    public static void sendAlertProbeTemperature2() {
        int pb = Config.getInt("setting_alert_temperature_b");
        if (pb > 49) {
            setProbeTemperatureB(pb);
        }
    }
    public static void setProbeTemperatureA(int temperature) {
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 8);
        mSettingData.setCommandData((short) temperature);
        // Saved under p1_setting_temp, a different key from the setting_alert_temperature_a value
        // that sendAlertProbeTemperature reads.
        Config.putInt("p1_setting_temp", temperature);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void setProbeTemperatureB(int temperature) {
        SettingData mSettingData = SettingData.getInc();
        mSettingData.setCommand((byte) 9);
        mSettingData.setCommandData((short) temperature);
        Config.putInt("p2_setting_temp", temperature);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void requestPassword() {
        SettingData mSettingData = SettingData.getInc();
        // Only the command code is set, so the packet carries whatever command data the previous
        // call left on the shared object.
        mSettingData.setCommand((byte) 15);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }

    public static void sendConnected() {
        SettingData mSettingData = SettingData.getInc();
        // Data is cleared to 0 so that no value from an earlier command goes along.
        mSettingData.setCommand((byte) 10);
        mSettingData.setCommandData((short) 0);
        EventBus.getDefault().post(new ServiceEvent(BaseEvent.MSG_SEND_CMD_2_DEVICE, mSettingData.toBytes()));
    }



    public static DeviceModule getInc() {
        return deviceModule;
    }
}
