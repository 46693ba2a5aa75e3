/*
 * Decodes the smoker's status notification into one shared object that the rest of the app reads.
 * setData copies each one-byte field as an unsigned int and each two-byte field through word, all
 * under the object's lock, and the getters then serve the last decoded values. A few setters
 * change the unit, statuses and set temperatures locally until the next frame overwrites them. The
 * unit also drives getCTemperature and getFTemperature, which bring a reading to either scale.
 */
package co.valdadex.zuweie.smokemachine20.model;

import co.valdadex.zuweie.smokemachine20.ctrl.ByteUtils;
import co.valdadex.zuweie.smokemachine20.ctrl.ToolUtils;

/**
 * The app's copy of the smoker's last status frame (28 bytes: 0xbb, fields, checksum, 'D').
 * Two-byte fields are unsigned, high byte first; temperatures are in the frame's unit.
 */
public class ReceiveData {

    public static final int FRAME_LENGTH = 28;

    /**
     * The one instance for the whole app, made at class load, so getCurrentData never returns null
     * and reads before the first frame give zeros.
     */
    private static ReceiveData currentData = new ReceiveData();

    private int temperatureUnit;
    private int smokedStatus;
    private int ovenStatus;
    private int recipeIndex;
    private int doorOpenStatus;
    private int woodStatus;
    /**
     * Kept as a signed byte; getCurrentMachineStatus masks it before formatting.
     */
    private byte malfunctionStatus;
    private int smokedHourTime;
    private int smokedMinuteTime;
    private int ovenHourTime;
    private int ovenMinuteTime;
    private int settingTemperature;
    private int probeTemperature;
    private int probeTemperatureA;
    private int probeTemperatureB;
    private int probeSettingTempA;
    private int probeSettingTempB;
    private int password;

    public static ReceiveData getCurrentData() {
        return currentData;
    }

    /**
     * A frame shorter than a status frame leaves the copy as it was.
     */
    public synchronized void setData(byte[] frame) {
        // Only the length is checked here: the start byte, checksum and trailing 'D' are not
        // examined, ByteUtils.checkData being the checksum test. Bytes past index 27 are ignored.
        if (frame == null || frame.length < FRAME_LENGTH) {
            return;
        }
        // Offsets follow the frame: 0 is the start byte, 1 to 11 are one-byte fields, 12 to 25
        // hold seven two-byte fields, then the checksum at 26 and 'D' at 27.
        temperatureUnit = ByteUtils.getIntFromByte(frame[1]);
        smokedStatus = ByteUtils.getIntFromByte(frame[2]);
        ovenStatus = ByteUtils.getIntFromByte(frame[3]);
        recipeIndex = ByteUtils.getIntFromByte(frame[4]);
        doorOpenStatus = ByteUtils.getIntFromByte(frame[5]);
        woodStatus = ByteUtils.getIntFromByte(frame[6]);
        malfunctionStatus = frame[7];
        smokedHourTime = ByteUtils.getIntFromByte(frame[8]);
        smokedMinuteTime = ByteUtils.getIntFromByte(frame[9]);
        ovenHourTime = ByteUtils.getIntFromByte(frame[10]);
        ovenMinuteTime = ByteUtils.getIntFromByte(frame[11]);
        settingTemperature = word(frame, 12);
        probeTemperature = word(frame, 14);
        probeTemperatureA = word(frame, 16);
        probeTemperatureB = word(frame, 18);
        probeSettingTempA = word(frame, 20);
        probeSettingTempB = word(frame, 22);
        password = word(frame, 24);
    }

    private static int word(byte[] frame, int offset) {
        // bytesToShort yields a signed short and the mask turns it back into 0 to 65535: bytes
        // 0x01 0x2c give 300, while 0xff 0xff give -1 as a short and 65535 after masking.
        return ByteUtils.bytesToShort(new byte[]{frame[offset], frame[offset + 1]}) & 0xffff;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(byte unit) {
        temperatureUnit = unit;
    }

    public boolean isUnitF() {
        return temperatureUnit == Reminder.UNIT_F;
    }

    public int getSmokedStatus() {
        return smokedStatus;
    }

    public void setSmokedStatus(byte status) {
        smokedStatus = status;
    }

    public boolean isSmokerStarted() {
        // Only status 1 counts as started; any other value reads as stopped.
        return smokedStatus == 1;
    }

    public int getOvenStatus() {
        return ovenStatus;
    }

    public void setOvenStatus(byte status) {
        ovenStatus = status;
    }

    public boolean isOvenStarted() {
        return ovenStatus == 1;
    }

    public int getRecipeIndex() {
        return recipeIndex;
    }

    public int getDoorOpenStatus() {
        return doorOpenStatus;
    }

    public int getWoodStatus() {
        return woodStatus;
    }

    public byte getMalfunctionStatus() {
        return malfunctionStatus;
    }

    /**
     * The malfunction code as two lowercase hex digits, "00" when none.
     */
    public String getCurrentMachineStatus() {
        // Example: a code byte of 0x0a gives "0a". Masking first keeps a byte such as 0xfa from
        // turning into a negative int, which would print as eight digits.
        return String.format("%02x", ByteUtils.getIntFromByte(malfunctionStatus));
    }

    public int getSmokedHourTime() {
        return smokedHourTime;
    }

    public int getSmokedMinuteTime() {
        return smokedMinuteTime;
    }

    public int getOvenHourTime() {
        return ovenHourTime;
    }

    public int getOvenMinuteTime() {
        return ovenMinuteTime;
    }

    public int getSettingTemperature() {
        return settingTemperature;
    }

    public void setSettingTemperature(int temperature) {
        settingTemperature = temperature;
    }

    public int getProbeTemperature() {
        return probeTemperature;
    }

    public int getProbeTemperatureA() {
        return probeTemperatureA;
    }

    public int getProbeTemperatureB() {
        return probeTemperatureB;
    }

    public int getProbeSettingTempA() {
        return probeSettingTempA;
    }

    public void setProbeSettingTempA(int temperature) {
        probeSettingTempA = temperature;
    }

    public int getProbeSettingTempB() {
        return probeSettingTempB;
    }

    public void setProbeSettingTempB(int temperature) {
        probeSettingTempB = temperature;
    }

    public int getPassword() {
        return password;
    }

    /**
     * A reading taken in the frame's unit, in °C.
     */
    public int getCTemperature(int temperature) {
        // The unit is the one last decoded or set, so the reading must come from that same unit;
        // when the unit is not F the value passes through unchanged.
        return isUnitF() ? ToolUtils.temp_f2c(temperature) : temperature;
    }

    /**
     * A reading taken in the frame's unit, in °F.
     */
    public int getFTemperature(int temperature) {
        return isUnitF() ? temperature : ToolUtils.temp_c2f(temperature);
    }
}
