package co.valdadex.zuweie.smokemachine20.ctrl;

import android.util.Log;

/**
 * Byte helpers for the smoker's frames.
 */
public class ByteUtils {

    public static int getIntFromByte(byte b) {
        return b & 0xff;
    }

    /**
     * b[0] is the high byte, b[1] the low byte.
     */
    public static short bytesToShort(byte[] b) {
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    /**
     * A frame is good when its second last byte is the low byte of the sum of every byte between
     * the start byte and the checksum.
     */
    public static boolean checkData(byte[] frame) {
        if (frame == null || frame.length < 3) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum == frame[frame.length - 2];
    }

    public static void printArrayList(String tag, byte[] bytes) {
        if (bytes == null) {
            Log.d(tag, "null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xff));
        }
        Log.d(tag, sb.toString().trim());
    }
}
