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

    /** Hands out one chunk a read, then fails as a lost Bluetooth link does. */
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
                System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                return chunk.length;
            }
        };
    }

    /** The first bytes of every frame picked from the reads. */
    static List<byte[]> pick(int length, byte[]... chunks) {
        List<byte[]> frames = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        FramePicker picker = new FramePicker(new byte[]{(byte) 0xbb}, new byte[]{'D'}, 0x80, 0x20);
        picker.setFrameDataReadyListener(frame -> frames.add(Arrays.copyOf(frame, length)));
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

        List<byte[]> split = pick(28, Arrays.copyOfRange(first, 0, 15), Arrays.copyOfRange(first, 15, 28));
        assertEquals(1, split.size());
        assertArrayEquals(first, split.get(0));

        List<byte[]> both = pick(28, join(new byte[]{9, 9}, join(first, second)));
        assertEquals(2, both.size());
        assertArrayEquals(first, both.get(0));
        assertArrayEquals(second, both.get(1));

        // Over 32 bytes, across two reads: dropped, and the next frame still comes through.
        byte[] tooLong = frame(3, 40);
        List<byte[]> after = pick(28, Arrays.copyOfRange(tooLong, 0, 20), join(Arrays.copyOfRange(tooLong, 20, 40), second));
        assertEquals(1, after.size());
        assertArrayEquals(second, after.get(0));
    }
}
