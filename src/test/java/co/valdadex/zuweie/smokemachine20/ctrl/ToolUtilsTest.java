/*
 * These tests check ToolUtils' helpers directly against a Robolectric application context: the
 * temperature conversions, splitting readings into chart lines, the Ttpoint converter, CSV export
 * and email validation. cookTemps builds a record with one point per cook temperature, and shape
 * prints chart sets as comparable strings.
 */
package co.valdadex.zuweie.smokemachine20.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.valdadex.zuweie.smokemachine20.model.Statistics;

import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the jobs that ToolUtils serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolUtilsTest {

    final Context context = RuntimeEnvironment.getApplication();

    static Statistics cookTemps(int unit, int... temps) {
        Statistics statistics = new Statistics();
        for (int i = 0; i < temps.length; i++) {
            // Points are one second apart by real time, with probe 1 at 20, probe 2 at 0 and state
            // "0" plus the index, for example "00".
            statistics.getTtpoints().add(new Statistics.Ttpoint(i, temps[i], 20, 0, 1000L * i, "0" + i));
        }
        statistics.setTempunit(unit);
        return statistics;
    }

    /** Each set as its points, x then y, and whether it is dashed. */
    static String shape(List<LineDataSet> sets) {
        StringBuilder out = new StringBuilder();
        for (LineDataSet set : sets) {
            // A set with no dash intervals is drawn solid; any other set counts as dashed.
            out.append(set.getDashIntervals() == null ? "solid" : "dashed");
            for (int i = 0; i < set.getEntryCount(); i++) {
                out.append(' ').append((int) set.getEntryForIndex(i).getX()).append(',').append((int) set.getEntryForIndex(i).getY());
            }
            out.append("; ");
        }
        return out.toString();
    }

    @Test
    public void unitsRoundTrip() {
        assertEquals(212, ToolUtils.temp_c2f(100));
        assertEquals(100, ToolUtils.temp_f2c(212));
        // Converting °C to °F and back is exact over −20 to 200 °C.
        for (int c = -20; c <= 200; c++) {
            assertEquals(c, ToolUtils.temp_f2c(ToolUtils.temp_c2f(c)));
        }
        for (int f = 0; f <= 400; f++) {
            // Converting °F to °C and back can be off by one degree, because the °C value is an
            // integer.
            assertTrue(Math.abs(f - ToolUtils.temp_c2f(ToolUtils.temp_f2c(f))) <= 1);
        }
    }

    @Test
    public void chartLinesSplitAtMissingReadingsWithDashesAcrossGapsLeadAndTail() {
        LineDataSet[] last = new LineDataSet[1];
        List<LineDataSet> sets = ToolUtils.fetchDataSets(context, 1, cookTemps(1, 0, 50, 60, 0, 70), last, false);
        // Zero readings split the line: the solid sets are points 1–2 and point 4. A dashed bridge
        // joins 2,60 to 4,70, and a dashed lead runs from 0,0 to 1,50.
        assertEquals("solid 1,50 2,60; solid 4,70; dashed 2,60 4,70; dashed 0,0 1,50; ", shape(sets));
        // last receives the final solid set, the one holding point 4.
        assertSame(sets.get(1), last[0]);

        // In °F; the line ends before the last point, so a level tail follows.
        assertEquals("solid 0,122; dashed 0,122 1,122; ",
                shape(ToolUtils.fetchDataSets(context, 1, cookTemps(1, 50, 0), null, true)));
        // No reading at all: no line, and the last line is left alone.
        last[0] = null;
        // With series 3, no reading in these records is non-zero, so no set is made. The final
        // true argument above is the one that gave °F values: 50 → 122, with a level dashed tail
        // to x = 1.
        assertEquals("", shape(ToolUtils.fetchDataSets(context, 3, cookTemps(1, 50, 60), last, false)));
        // When no line is made, the last-set holder stays as it was.
        assertNull(last[0]);
    }

    @Test
    public void pointsSurviveTheirDatabaseForm() {
        Statistics.TtpointsConverter converter = new Statistics.TtpointsConverter();
        List<Statistics.Ttpoint> points = cookTemps(1, 70, 0, 90).getTtpoints();
        // A point's state may be empty, the last one's too.
        points.get(2).state = "";
        // The points are stored as a single database string and parsed back into a list.
        String stored = converter.convertToDatabaseValue(points);
        List<Statistics.Ttpoint> back = converter.convertToEntityProperty(stored);
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            Statistics.Ttpoint was = points.get(i);
            Statistics.Ttpoint is = back.get(i);
            assertArrayEquals(new long[]{was.time, was.cook_temp, was.p1_temp, was.p2_temp, was.real_time},
                    new long[]{is.time, is.cook_temp, is.p1_temp, is.p2_temp, is.real_time});
            assertEquals(was.state, is.state);
        }
        // An empty stored string converts to an empty list rather than one blank point.
        assertTrue(converter.convertToEntityProperty("").isEmpty());
    }

    @Test
    public void csvRowsAreInTheRecordsUnit() throws Exception {
        // Record unit 1 writes °C values unchanged: 100, 20 and 0.
        List<String> celsius = Files.readAllLines(new File(ToolUtils.statistics2CSV(cookTemps(1, 100), context)).toPath());
        assertTrue(celsius.get(3).endsWith("Outside temp \u2103"));
        assertEquals("00,0,100,20,0", celsius.get(7));
        List<String> fahrenheit = Files.readAllLines(new File(ToolUtils.statistics2CSV(cookTemps(0, 100), context)).toPath());
        assertTrue(fahrenheit.get(3).endsWith("Outside temp \u2109"));
        // Record unit 0 converts to °F: 100 → 212, 20 → 68 and 0 → 32, with the header unit
        // changed to match.
        assertEquals("00,0,212,68,32", fahrenheit.get(7));
    }

    @Test
    public void emailAddressesNeedANameADomainAndALetterEnding() {
        assertTrue(ToolUtils.isEmailFormat("cook@example.com"));
        // Dots and hyphens are allowed in the name, and there may be several domain parts.
        assertTrue(ToolUtils.isEmailFormat("pit.master-1@smoke.house.org"));
        assertFalse(ToolUtils.isEmailFormat("cook@example"));
        assertFalse(ToolUtils.isEmailFormat("cook.@example.com"));
        assertFalse(ToolUtils.isEmailFormat("@example.com"));
        // The domain needs a dot, the name may not end with a dot or be empty, and the last part
        // must be letters only.
        assertFalse(ToolUtils.isEmailFormat("cook@example.c0m"));
    }
}
