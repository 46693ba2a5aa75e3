package co.valdadex.zuweie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

/**
 * How FramePicker cuts the smoker's stream into frames, read by read as the socket hands it on.
 */
public class FramePickerTest {

    /** Hands out one chunk a read, then fails as a lost Bluetooth link does. An empty chunk is the end of the stream. */
    static InputStream reads(byte[]... chunks) {
        Deque<byte[]> left = new ArrayDeque<>(Arrays.asList(chunks));
        return new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (left.isEmpty()) {
                    throw new IOException("link lost");
                }
                byte[] chunk = left.poll();
                if (chunk.length == 0) {
                    left.push(chunk);
                    return -1;
                }
                System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                return chunk.length;
            }
        };
    }

    /** Every frame picked from the reads, as the listener got it. */
    static List<byte[]> pick(byte[]... chunks) {
        return pick(new FramePicker(new byte[]{(byte) 0xbb}, new byte[]{'D'}, 0x80, 0x20), chunks);
    }

    static List<byte[]> pick(FramePicker picker, byte[]... chunks) {
        List<byte[]> frames = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        picker.setFrameDataReadyListener(frames::add);
        picker.setStreamEndListener(ends::add);
        picker.processInputStream(reads(chunks));
        assertEquals(1, ends.size());
        return frames;
    }

    static byte[] frame(int fill, int length) {
        byte[] frame = new byte[length];
        Arrays.fill(frame, (byte) fill);
        frame[0] = (byte) 0xbb;
        frame[length - 1] = 'D';
        return frame;
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    @Test
    public void framesSplitJoinedAndOverLong() {
        byte[] first = frame(1, 28);
        byte[] second = frame(2, 28);

        // Each frame comes with its own bytes only.
        List<byte[]> split = pick(Arrays.copyOfRange(first, 0, 15), Arrays.copyOfRange(first, 15, 28));
        assertEquals(1, split.size());
        assertArrayEquals(first, split.get(0));

        List<byte[]> both = pick(join(new byte[]{9, 9}, join(first, second)));
        assertEquals(2, both.size());
        assertArrayEquals(first, both.get(0));
        assertArrayEquals(second, both.get(1));

        // Over 32 bytes, across two reads: dropped, and the next frame still comes through.
        byte[] tooLong = frame(3, 40);
        List<byte[]> after = pick(Arrays.copyOfRange(tooLong, 0, 20), join(Arrays.copyOfRange(tooLong, 20, 40), second));
        assertEquals(1, after.size());
        assertArrayEquals(second, after.get(0));
    }

    @Test(timeout = 20000)
    public void endOfStreamEndsThePicking() {
        List<byte[]> frames = pick(frame(1, 28), new byte[0]);
        assertEquals(1, frames.size());
    }

    static List<String> pickText(String... reads) {
        byte[][] chunks = new byte[reads.length][];
        for (int i = 0; i < reads.length; i++) {
            chunks[i] = reads[i].getBytes();
        }
        List<String> frames = new ArrayList<>();
        for (byte[] frame : pick(new FramePicker("ST".getBytes(), "EN".getBytes(), 0x80, 0x20), chunks)) {
            frames.add(new String(frame));
        }
        return frames;
    }

    @Test
    public void twoByteFlagsSplitAcrossReads() {
        // The end flag cut off in the read that holds the start, and in a later read.
        assertEquals(Arrays.asList("ST123EN"), pickText("ST123E", "N"));
        assertEquals(Arrays.asList("ST1234EN"), pickText("ST12", "34E", "N"));
        // A flag cut off after the first read, then twice in a row.
        assertEquals(Arrays.asList("ST1EN", "ST2EN"), pickText("xx", "ST1E", "NS", "T2EN"));
        // The byte before the start flag is the flag's first byte.
        assertEquals(Arrays.asList("ST9EN"), pickText("xSST9EN"));
    }
}
