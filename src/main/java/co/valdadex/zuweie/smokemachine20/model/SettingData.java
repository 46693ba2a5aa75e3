package co.valdadex.zuweie.smokemachine20.model;

/**
 * A command frame to the smoker: 0xbb, action type, command, data (high byte first), checksum
 * (low byte of the sum of bytes 1 to 4), 'D'.
 */
public class SettingData {

    public static final byte ACTION_SET = 0;

    private static SettingData inc = new SettingData();

    private byte actionType = ACTION_SET;
    private byte command;
    private short commandData;

    public static SettingData getInc() {
        return inc;
    }

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public void setCommandData(short commandData) {
        this.commandData = commandData;
    }

    public byte[] toBytes() {
        byte[] frame = new byte[7];
        frame[0] = (byte) 0xbb;
        frame[1] = actionType;
        frame[2] = command;
        frame[3] = (byte) (commandData >> 8);
        frame[4] = (byte) commandData;
        frame[5] = (byte) (frame[1] + frame[2] + frame[3] + frame[4]);
        frame[6] = 'D';
        return frame;
    }
}
