/*
 * Cuts frames out of an InputStream, where each frame is the bytes from a start flag through the
 * next end flag, gathered in a fixed-size ByteBuffer and handed to the ready listener.
 * processInputStream reads the stream in chunks, sleeping read_period ms after each one, and
 * passes each chunk to pick_frame. pick_frame carries the session state, the resume index and a
 * join request across calls through one-element arrays and return values. When a flag is only
 * partly matched at a chunk's end, pick_frame asks for the next chunk to be joined onto this one
 * and returns where the partial match began, so the search resumes there. seek_in_buffer and
 * __seek do the byte matching, and stopProcessing sets the flag the read loop checks.
 */
package co.valdadex.zuweie;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FramePicker {

    static final String TAG = "FramePicker";

    private OnFrameDataReadyListener frameDataReadyListener;
    private OnInputStreamErrorListener streamErrorListener;
    private OnInputStreamEndListener streamEndListener;
    /**
     * Checked by the read loop before each further read; volatile so a write made by
     * stopProcessing on another thread is seen by that loop.
     */
    private volatile Boolean exit = false;


    /**
     * Milliseconds slept after each chunk is searched, so the loop does at most one further read
     * per second.
     */
    private long read_period = 1000;

    private int session_state;
    /**
     * Values of session_stat[0] in pick_frame: idle means the next search looks for a start flag,
     * started means a frame is open and the search looks for its end flag.
     */
    private int SESSION_STARTED = 1;
    private int SESSION_IDLE = 0;

    /**
     * Results left in complete_state[0] by __seek: the whole target matched, a match had begun but
     * the searched range ended before it finished, or no match.
     */
    final int SEEK_STATE_MATCH_ALL = 2;
    final int SEEK_STATE_MATCH_HALF = 1;
    final int SEEK_STATE_NO_MATCH = 0;

    private byte[] mstart_flag;
    private byte[] mend_flag;
    /**
     * Length of each chunk array read from the stream.
     */
    private int buffer_size;
    /**
     * Capacity of the frame ByteBuffer; a frame whose bytes, both flags included, exceed it is
     * dropped by putFrameData.
     */
    private int frame_size;




    public FramePicker(byte[] start_frame, byte[] end_frame, int buffer_size, int frame_size) {
        mstart_flag = start_frame;
        mend_flag = end_frame;
        this.buffer_size = buffer_size;
        this.frame_size = frame_size;
    }

    /**
     * Blocks until the stream ends, the exit flag is seen, or a read or sleep fails; in each of
     * these cases the end listener is then called with "Stream eof" and 0 is returned.
     */
    public int processInputStream(InputStream inputStream) {


        synchronized (exit) {
            exit = false;
        }

        int read_size = 0;
        byte[] buffer = new byte[buffer_size];
        ByteBuffer frameBuffer = ByteBuffer.allocate(frame_size);
        int back_seek_index_pointer = 0;
        // One-element arrays let pick_frame update the session state and the join request for this
        // caller, and both persist from chunk to chunk, as does frameBuffer.
        int session_state_pointer [] = new int [1];
        boolean need_seek_buffer_pointer [] = new boolean [1];
        need_seek_buffer_pointer[0] = false;

        try {

            // A first read of -1 makes pick_frame return 0 at once, since 0 is not below -1, and
            // the loop then stops.
            read_size = inputStream.read(buffer);
            back_seek_index_pointer = pick_frame(buffer, mstart_flag, mend_flag, back_seek_index_pointer, read_size, session_state_pointer, need_seek_buffer_pointer, frameBuffer, frameDataReadyListener);

            while (!exit) {
                if (read_size == -1) {
                    break;
                } else {
                    byte [] new_buffer = null;
                    int new_read_size;
                    // A partial flag ends the last chunk, so the old data and the next chunk are
                    // joined; the old bytes keep their indexes, so with 8-byte chunks and a 2-byte
                    // start flag whose first byte sits at 7, the joined 16-byte array is searched
                    // from 7 and finds the flag at 7 and 8.
                    if (need_seek_buffer_pointer[0]) {
                        byte [] next_buffer = new byte[buffer_size];
                        int next_read_size = inputStream.read(next_buffer);
                        if (next_read_size == -1) {
                            break;
                        }
                        new_buffer = appendBuffer(buffer, read_size, next_buffer, next_read_size);
                        new_read_size = new_buffer.length;
                    }
                    else {
                        // After a join, buffer is the larger joined array, so this read can return
                        // up to that length rather than buffer_size bytes.
                        new_read_size = inputStream.read(buffer);
                        new_buffer = buffer;
                    }
                    // The next join starts from the data just searched, and -1 ends the loop.
                    buffer = new_buffer;
                    read_size = new_read_size;

                    back_seek_index_pointer = pick_frame(new_buffer, mstart_flag, mend_flag, back_seek_index_pointer, new_read_size, session_state_pointer, need_seek_buffer_pointer, frameBuffer, frameDataReadyListener);

                    // wait for the read time
                    Thread.sleep(read_period);
                }

            }
        }

        catch (IOException e) {
            // An IOException from any read, or an InterruptedException from the sleep, ends
            // processing; the error listener gets the message and the end listener below still
            // runs.
            e.printStackTrace();
            if (streamErrorListener !=null)
                streamErrorListener.onInputStreamError(e.getMessage());
        }

        catch (InterruptedException e) {

            if (streamErrorListener !=null)
                streamErrorListener.onInputStreamError(e.getMessage());
        }

        if (streamEndListener!=null) {
            streamEndListener.onInputStreamEnd("Stream eof");
        }

        return 0;
    }



    /**
     * Only sets the flag; the loop sees it after its current read, search and sleep finish.
     */
    public int stopProcessing() {
        synchronized (exit) {
            exit = true;
            return 0;
        }
    }

    /**
     * Returns a new array of exactly old_data_length + new_data_length bytes, the old used bytes
     * followed by the new ones; 8 used bytes and 5 read bytes give a 13-byte array.
     */
    private byte[] appendBuffer(byte[] oldbuffer, int old_data_length, byte[] newbuffer, int new_data_length) {

        int length = old_data_length+new_data_length;
        byte[]migratebuffer =new byte[length];

        for (int i=0; i<old_data_length; i++) {
            migratebuffer[i] = oldbuffer[i];
        }

        int base_index = old_data_length;
        for (int i=0; i<new_data_length; i++) {
            migratebuffer[base_index+i] = newbuffer[i];
        }

        return migratebuffer;
    }

    /**
     * Searches input from last_back_seek_index up to buffer_length and returns where the next
     * search starts: 0 when this chunk is used up and the next read may overwrite it, or the index
     * of a partial flag match with appendseekbuffer[0] set so the caller joins the next chunk.
     * Frame bytes are copied into framedata as they are found, so one frame can be built from
     * several chunks.
     */
    private int pick_frame(byte[] input, byte[] start_flag, byte[] end_flag, int last_back_seek_index, int buffer_length, int[] session_stat, boolean [] appendseekbuffer, ByteBuffer framedata, OnFrameDataReadyListener dataReadyListener) {

        int next_seek_index = last_back_seek_index;
        if (next_seek_index < buffer_length) {

            if (session_stat[0] == SESSION_IDLE) {

                int [] seek_state = new int [1];
                seek_state[0] = SEEK_STATE_NO_MATCH;
                // The returned index is where the start flag, whole or partial, begins, or -1.
                next_seek_index = seek_in_buffer(input, start_flag, next_seek_index, buffer_length, seek_state);

                // 开始后去到的状态是匹配了一半，这时就应该要求缓存区域再分配。
                if (next_seek_index >= 0 && seek_state[0] == SEEK_STATE_MATCH_HALF) {
                    // Returning the partial flag's start makes the next call search the joined
                    // buffer from there while still idle.
                    appendseekbuffer[0] = true;
                }

                // 开始后拿到的是匹配了全部start flag
                else if (next_seek_index >= 0 && seek_state[0] == SEEK_STATE_MATCH_ALL) {
                    // 首先情况帧数据的数据结构
                    framedata.clear();
                    session_stat[0] = SESSION_STARTED;

                    // Copying begins at the start flag itself, so delivered frames include both
                    // flags.
                    int session_start_at = next_seek_index;

                    seek_state[0] = SEEK_STATE_NO_MATCH;
                    // Searching from just past the start flag keeps an end flag equal to the start
                    // flag from matching the start flag itself.
                    next_seek_index = seek_in_buffer(input, end_flag, next_seek_index + start_flag.length, buffer_length, seek_state);
                    if (seek_state[0] == SEEK_STATE_MATCH_HALF) {
                        // The frame so far is kept, and the joined buffer is searched again from
                        // the partial end flag.
                        if (!putFrameData(framedata, input, session_start_at, (next_seek_index - session_start_at))) {
                            session_stat[0] = SESSION_IDLE;
                        }
                        appendseekbuffer[0] = true;
                    }
                    else if (next_seek_index >=0 && seek_state[0] == SEEK_STATE_MATCH_ALL) {

                        // The length runs through the end flag's last byte: a start at 2 and a
                        // 2-byte end flag found at 10 copy (10 - 2) + 2 = 10 bytes, indexes 2 to
                        // 11.
                        if (putFrameData(framedata, input, session_start_at, (next_seek_index - session_start_at) + end_flag.length)
                                && dataReadyListener != null) {
                            // Only the bytes of this frame are handed on.
                            dataReadyListener.onDataReady(Arrays.copyOf(framedata.array(), framedata.position()));
                        }

                        session_stat[0] = SESSION_IDLE;
                        appendseekbuffer[0] = false;

                        next_seek_index = next_seek_index + end_flag.length;
                        // Recursing from just past the end flag picks any further frames out of
                        // the same chunk, and its return value becomes this call's.
                        next_seek_index = pick_frame(input, start_flag, end_flag,next_seek_index, buffer_length, session_stat, appendseekbuffer, framedata, dataReadyListener);
                    }
                    else {
                        // 如果找不到后面的，就先把数据放到缓存器，然后等待下次append
                        if (!putFrameData(framedata, input, session_start_at, (buffer_length - session_start_at))) {
                            session_stat[0] = SESSION_IDLE;
                        }
                        appendseekbuffer[0] = false;
                        // No join is needed, so 0 lets the next read reuse the array from its
                        // start while the session stays open.
                        next_seek_index = 0;
                    }

                }
                // 找不到start flag， 使用新的缓冲器
                else {
                    // A chunk with no start flag is dropped whole.
                    appendseekbuffer [0] = false;
                    next_seek_index = 0;
                }
            }

            else {

                int [] seek_state = new int [1];
                seek_state[0] = SEEK_STATE_NO_MATCH;
                // While a frame is open, every byte from the resume index onward belongs to it, so
                // copying starts there.
                int session_start_at = next_seek_index;
                next_seek_index = seek_in_buffer(input, end_flag, next_seek_index, buffer_length, seek_state);

                // 还没找到结尾flag的情况下，只匹配了一半，又缺buffer了，show time
                if (seek_state[0] == SEEK_STATE_MATCH_HALF) {
                    // Bytes before the partial end flag are kept; the flag's own bytes are copied
                    // once the joined buffer is searched from them.
                    if (!putFrameData(framedata, input, session_start_at, (next_seek_index - session_start_at))) {
                        session_stat[0] = SESSION_IDLE;
                    }
                    appendseekbuffer[0] = true;
                }
                // 找到了整个结尾flag，send time
                else if (next_seek_index >= 0 && seek_state[0] == SEEK_STATE_MATCH_ALL) {
                    if (putFrameData(framedata, input, session_start_at, (next_seek_index - session_start_at) + end_flag.length)
                            && dataReadyListener != null) {
                        dataReadyListener.onDataReady(Arrays.copyOf(framedata.array(), framedata.position()));
                    }

                    session_stat[0] = SESSION_IDLE;
                    appendseekbuffer[0] = false;

                    next_seek_index = next_seek_index + end_flag.length;
                    next_seek_index = pick_frame(input, start_flag, end_flag,next_seek_index, buffer_length, session_stat, appendseekbuffer, framedata, dataReadyListener);
                }
                // 找不到结尾flag，to be continued next time
                else {
                    // 把数据放在缓存区域
                    if (!putFrameData(framedata, input, session_start_at, (buffer_length - session_start_at))) {
                        session_stat[0] = SESSION_IDLE;
                    }
                    appendseekbuffer[0] = false;
                    next_seek_index = 0;
                }
            }
        }

        // 搜索完了一次缓存区域，还OK，那就再来一次，
        else {
            // Reached when a frame ended exactly at the chunk's end, or with -1 from an
            // end-of-stream read; both reset to 0.
            appendseekbuffer [0] = false;
            next_seek_index = 0;
        }

        return next_seek_index;
    }

    /**
     * Copies only if the bytes fit; otherwise framedata is emptied and false makes the caller set
     * the session back to idle, dropping the frame, e.g. with frame_size 16 and 10 bytes held, a
     * 7-byte piece fails since only 6 remain.
     */
    private boolean putFrameData(ByteBuffer framedata, byte[] input, int offset, int length) {
        if (length < 0 || length > framedata.remaining()) {
            framedata.clear();
            return false;
        }
        framedata.put(input, offset, length);
        return true;
    }

    private int seek_in_buffer (byte[]input, byte[] target, int seek_index, int buffer_length, int[] complete_state) {

        // Starts matching at the target's first byte, with no match begun.
        int index = __seek(input, seek_index, buffer_length, target,0, -1, complete_state);
        return index;
    }

    /**
     * Advances through target while bytes match and returns where the latest match attempt began,
     * or -1; it stops at a full match, or at buffer_length with complete_state showing whether a
     * match was still under way. For target AB in input AAB: A at 0 starts a match, A at 1 fails
     * so the scan resumes at 1, then B at 2 completes it and 1 is returned.
     */
    private int __seek(byte[]input, int input_index, int buffer_length, byte[] target,  int target_index, int last_seek_index, int [] complete_state) {

        int index = last_seek_index;
        int new_target_index = target_index;
        int current_index = input_index;

        // The loop stops only on equality, so input_index must not exceed buffer_length;
        // pick_frame only calls with an index below it.
        while (current_index != buffer_length) {
            if (new_target_index == target.length -1 && input[current_index] == target[new_target_index]) {
                // Only a one-byte target reaches a full match without the branch below having set
                // the start index.
                if (new_target_index == 0) {
                    index = current_index;
                }
                complete_state[0] = SEEK_STATE_MATCH_ALL;
                break;
            }
            else if (new_target_index == 0 && input[current_index] == target[new_target_index]) {

                complete_state[0] = SEEK_STATE_MATCH_HALF;
                index = current_index;
                new_target_index = new_target_index + 1;
            }

            else if (input[current_index] == target[new_target_index]) {
                new_target_index = new_target_index + 1;
            }

            else {
                // On a mismatch, matching restarts from the target's first byte at the byte after
                // the one where the partial match began.
                if (new_target_index > 0) {
                    current_index = index;
                }
                complete_state[0] = SEEK_STATE_NO_MATCH;
                new_target_index = 0;
                index = -1;
            }

            current_index++;
        }

        return index;
    }

    public interface OnFrameDataReadyListener {

        /**
         * Receives a new array holding only one frame's bytes, start flag through end flag.
         */
        void onDataReady(byte[] frameBuffer);
    }


    public interface OnInputStreamErrorListener {

        void onInputStreamError(String error);
    }

    public interface OnInputStreamEndListener {

        void onInputStreamEnd(String message);
    }

    public void setFrameDataReadyListener(OnFrameDataReadyListener l) {
        frameDataReadyListener = l;
    }

    public void setStreamErrorListener (OnInputStreamErrorListener l) {
        streamErrorListener = l;
    }

    public void setStreamEndListener(OnInputStreamEndListener l) {
        streamEndListener = l;
    }
}
