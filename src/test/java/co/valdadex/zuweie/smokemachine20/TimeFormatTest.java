/*
 * Calls TimeInputFragment's two parsing methods directly on a new instance, without Robolectric
 * and without attaching the fragment.
 */
package co.valdadex.zuweie.smokemachine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The duration a time reminder takes: which text counts as h:mm, and its minutes.
 */
public class TimeFormatTest {

    final TimeInputFragment input = new TimeInputFragment();

    @Test
    public void hoursAndMinutesOfOneOrTwoDigits() {
        assertTrue(input.isTimeFormat("0:05"));
        assertTrue(input.isTimeFormat("12:3"));
        assertFalse(input.isTimeFormat("90"));
        // A trailing space fails, so the whole string must match the pattern.
        assertFalse(input.isTimeFormat("1:30 "));
        // Hours may have one or two digits, so three-digit hours fail.
        assertFalse(input.isTimeFormat("123:00"));
        assertFalse(input.isTimeFormat("a:30"));
        assertEquals(5, input.getMinutesFromString("0:05"));
        assertEquals(135, input.getMinutesFromString("2:15"));
        // Minutes are not capped at 59: 1:75 gives 60 + 75 = 135, the same as 2:15.
        assertEquals(135, input.getMinutesFromString("1:75"));
    }
}
