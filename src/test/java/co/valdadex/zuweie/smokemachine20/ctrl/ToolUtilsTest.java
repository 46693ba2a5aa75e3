package co.valdadex.zuweie.smokemachine20.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the jobs that ToolUtils serves.
 */
public class ToolUtilsTest {

    @Test
    public void unitsRoundTrip() {
        assertEquals(212, ToolUtils.temp_c2f(100));
        assertEquals(100, ToolUtils.temp_f2c(212));
        for (int c = -20; c <= 200; c++) {
            assertEquals(c, ToolUtils.temp_f2c(ToolUtils.temp_c2f(c)));
        }
        for (int f = 0; f <= 400; f++) {
            assertTrue(Math.abs(f - ToolUtils.temp_c2f(ToolUtils.temp_f2c(f))) <= 1);
        }
    }
}
