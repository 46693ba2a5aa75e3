/*
 * These tests drive the statistics screens end to end through AppHost and Phone. Phone boots the
 * app, taps, drags and types into views found by id name, and runs a simulated smoker whose
 * readings can be set. setUp boots a new phone and opens MainActivity for each test, and tearDown
 * closes it. The StatisticsDao from the app's DaoSession is used both to seed saved records and to
 * inspect what a save stored. The start helper must run before anything reads SmokerService's
 * current statistics, because it waits for the first sampled point.
 */
package co.valdadex.zuweie.smokemachine20;

import static co.valdadex.zuweie.smokemachine20.AppHost.menu;
import static co.valdadex.zuweie.smokemachine20.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.SearchView;

import co.valdadex.zuweie.smokemachine20.ctrl.DeviceModule;
import co.valdadex.zuweie.smokemachine20.model.ReceiveData;
import co.valdadex.zuweie.smokemachine20.model.Statistics;
import co.valdadex.zuweie.smokemachine20.model.StatisticsDao;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

/**
 * Temperature statistics: sampling from START, the live chart, saving, the saved list, the detail
 * and the e-mail export.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    Phone phone;
    MainActivity main;
    StatisticsDao dao;

    @Before
    public void setUp() {
        phone = AppHost.boot();
        main = AppHost.home(phone);
        // The DAO comes from the booted app's session, so inserts here show up in the screens
        // under test.
        dao = ((SmokerApp) phone.app).getDaosession().getStatisticsDao();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    Object top() {
        // Returns the fragment currently on top of the main activity, which is how the tests tell
        // which screen is showing.
        return main.frm.getTopFragment();
    }

    /** The colours of the chart's lines, dashed ones included. */
    int[] lines(String chart) {
        // The chart's line data sits in a non-public field named "data", so the test reads it by
        // reflection.
        LineData data = ReflectionHelpers.getField(phone.find(chart), "data");
        List<ILineDataSet> sets = data.getDataSets();
        int[] colours = new int[sets.size()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = sets.get(i).getColor();
        }
        return colours;
    }

    int colour(int id) {
        return phone.app.getResources().getColor(id);
    }

    /** A cook time, then START: sampling begins. */
    void start() {
        assertTrue(phone.click("cook_time_tx"));
        // The drag sets a non-zero cook time; the save test later checks getSetcooktime() > 0.
        assertTrue(phone.drag("time_seekbar", 0.5f, 0.05f, 0.9f, 0.5f));
        assertTrue(phone.click("set_btn"));
        assertTrue(phone.click("start"));
        // Polls for up to 2000 ms until exactly one point has been sampled, so callers start from
        // a known point count.
        assertTrue(AppHost.waitUntil(phone, 2000, () -> SmokerService.getCurrentStatistics().getTtpoints().size() == 1));
    }

    Statistics saved(String name, int... cookTemps) {
        Statistics statistics = new Statistics();
        for (int i = 0; i < cookTemps.length; i++) {
            // Points are one minute apart by real time, with probe 1 at 30, probe 2 at 0 and state
            // "00"; the detail chart draws no probe 2 line because of the zeros.
            statistics.getTtpoints().add(new Statistics.Ttpoint(i, cookTemps[i], 30, 0, i * 60000L, "00"));
        }
        statistics.setName(name);
        statistics.setNotes("notes of " + name);
        statistics.setSubtitle("");
        dao.insert(statistics);
        return statistics;
    }

    @Test
    public void startSamplesInCelsiusAndTheLiveChartFollowsTheReadings() {
        phone.smoker.setReading(1, 104);
        // Gives the simulated smoker time to deliver the probe reading before START samples it.
        phone.waitFor(1500);
        start();
        Statistics.Ttpoint first = SmokerService.getCurrentStatistics().getTtpoints().get(0);
        assertEquals(22, first.cook_temp);
        // 104 °F is 40 °C; the oven's first tick may already have moved the probe a degree.
        assertTrue(Math.abs(first.p1_temp - 40) <= 1);

        // Menu item 3 opens the live statistics chart, as the next assertion confirms.
        menu(phone, 3);
        assertTrue(top() instanceof StatisticsFragment);
        // Cook, probe 1 and probe 2 lines, then the grey baseline.
        int[] all = {colour(R.color.cook_theme), colour(R.color.p1_theme), colour(R.color.p2_theme),
                colour(android.R.color.darker_gray)};
        assertArrayEquals(all, lines("chart"));
        // Tapping the cook label hides the cook line, leaving the probe and baseline lines; a
        // second tap restores all four.
        assertTrue(phone.click("cook_temp_tx"));
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 1, 4), lines("chart"));
        assertTrue(phone.click("cook_temp_tx"));
        assertArrayEquals(all, lines("chart"));

        phone.smoker.setReading(2, 150);
        // The probe warms or cools toward the cook temperature, a degree a second.
        assertTrue(AppHost.waitUntil(phone, 3000, () -> Math.abs(Integer.parseInt(text(phone, "probe_2_temp_tx")) - 150) < 4));
        // Unit 1 switches to °C, and the chart's unit label follows within three seconds.
        DeviceModule.setTemperatureUnit((byte) 1);
        assertTrue(AppHost.waitUntil(phone, 3000, () -> "\u2103".equals(text(phone, "chart_temp_unit"))));
        // 150 °F is (150 − 32) × 5 / 9 ≈ 65.6, so about 66 °C, allowing for the probe's
        // one-degree-per-second drift.
        assertTrue(Math.abs(Integer.parseInt(text(phone, "probe_2_temp_tx")) - 66) < 4);
    }

    @Test
    public void saveNeedsPointsThenStoresTitleNotesAndSettingsAndOpensTheList() {
        menu(phone, 3);
        // With nothing sampled yet, save refuses with a toast, and two back taps return to where
        // the test began.
        assertTrue(phone.click("save"));
        assertTrue(phone.click("save_btn"));
        assertEquals("No Statistics to Save", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.click("back_btn"));
        assertTrue(phone.click("back_btn"));

        start();
        // The probe target is set only once the oven reports it has started.
        assertTrue(AppHost.waitUntil(phone, 3000, () -> ReceiveData.getCurrentData().isOvenStarted()));
        assertTrue(phone.click("probe_temp_1_tx"));
        assertTrue(phone.drag("temp_seek", 0.5f, 0.95f, 0.5f, 0.3f));
        // The target is read from the text the dialog shows, so the test does not depend on how
        // the drag maps to a value.
        int target = Integer.parseInt(text(phone, "temp_tx"));
        assertTrue(phone.click("set_btn"));
        menu(phone, 3);
        assertTrue(phone.click("save"));
        assertTrue(phone.type("title_input", "Sunday ribs"));
        assertTrue(phone.type("notes_input", "Cherry wood"));
        assertTrue(phone.click("save_btn"));
        assertTrue(top() instanceof StatisticsListFragment);
        assertEquals("Sunday ribs", text(phone, "stac_title_tx"));
        Statistics stored = dao.loadAll().get(0);
        assertEquals("Cherry wood", stored.getNotes());
        assertEquals(1, stored.getTtpoints().size());
        assertTrue(stored.getSetcooktime() > 0);
        assertEquals(target, stored.getSetp1temp());
        // Tempunit 0 is °F, the unit the screen was in when the record was saved.
        assertEquals(0, stored.getTempunit());
    }

    @Test
    public void savedListSearchesDeletesAndOpensTheDetail() {
        saved("Brisket", 100, 110);
        saved("Salmon", 60);
        saved("Pork brisket", 90);
        menu(phone, 4);
        assertTrue(top() instanceof StatisticsListFragment);
        // The newest record is listed first, so the last one inserted is on top.
        assertEquals("Pork brisket", text(phone, "stac_title_tx"));
        SearchView search = (SearchView) phone.find("search");
        // "brisket" matches both "Brisket" and "Pork brisket", so the search ignores case and
        // matches substrings.
        search.setQuery("brisket", true);
        phone.waitFor(100);
        StatisticsListFragment list = (StatisticsListFragment) top();
        assertEquals(2, list.listAdapter.getCount());
        search.setQuery("", false);
        phone.waitFor(100);
        assertEquals(3, list.listAdapter.getCount());

        // In newest-first order the rows are Pork brisket, Salmon and Brisket, so row 1 is Salmon.
        // Deleting it removes it from both the DAO and the adapter.
        assertTrue(phone.swipeRow("statistics_list", 1, "DELETE"));
        assertEquals(2, dao.count());
        assertEquals(2, list.listAdapter.getCount());
        // After the deletion, row 1 is Brisket, which the detail confirms.
        assertTrue(phone.pickRow("statistics_list", 1));
        assertTrue(top() instanceof StatisticsDetailFragment);
        assertEquals("Brisket", text(phone, "statc_title"));
        assertEquals("notes of Brisket", text(phone, "statc_note"));
        // Probe 2 has no readings, so no line.
        assertArrayEquals(new int[]{colour(R.color.cook_theme), colour(R.color.p1_theme)}, lines("chart"));
    }

    @Test
    public void emailChecksTheAddressWritesTheCsvAndHandsItToAnEmailApp() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        phone.waitFor(100);
        // Without an email app, sending reports an error, but the CSV has already been written by
        // then.
        phone.mailApp(false);
        // The zero in the middle checks how a missing reading is exported.
        saved("Brisket", 100, 0, 110);
        menu(phone, 4);
        assertTrue(phone.pickRow("statistics_list", 0));
        assertTrue(phone.click("mail_btn"));
        assertTrue(phone.type("c1_input", "not an address"));
        assertTrue(phone.click("SEND"));
        assertEquals("Invalid Email address!", ShadowToast.getTextOfLatestToast());

        assertTrue(phone.click("mail_btn"));
        assertTrue(phone.type("c1_input", "cook@example.com"));
        assertTrue(phone.click("SEND"));
        assertEquals("No Email Client to send Email!", ShadowToast.getTextOfLatestToast());
        // The CSV file exists even though sending failed, so it is written before the search for
        // an email app.
        List<String> csv = Files.readAllLines(new File(phone.app.getExternalCacheDir(), "statistics.csv").toPath());
        // The location keeps to its own column.
        assertTrue(csv.get(1).contains(",\"52.5,13.25\","));
        assertEquals(",3,0,0,0,0,0,0", csv.get(4));
        // Row 7 is the first point, converted to °F: 100 → 212, probe 1 30 → 86 and probe 2 0 →
        // 32, after state "00" and time 0.
        assertEquals("00,0,212,86,32", csv.get(7));
        // The zero cook reading is exported as its °F value 32 rather than left empty.
        assertEquals("00,1,32,86,32", csv.get(8));

        phone.mailApp(true);
        assertTrue(phone.click("mail_btn"));
        assertTrue(phone.type("c1_input", "cook@example.com"));
        assertTrue(phone.click("SEND"));
        // Returns the intent the app handed to another app, captured instead of being launched.
        Intent sent = phone.outside();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("cook@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI; reading it back through the ContentResolver gives the
        // CSV starting with its header line.
        assertEquals("content", attached.getScheme());
        assertTrue(new String(phone.app.getContentResolver().openInputStream(attached).readAllBytes())
                .startsWith("OS,Date,Device Name,Location"));
    }
}
