/*
 * Checks the daily report rules without the UI: parsing and stepping numbers, building the body
 * text, refusing a stale prepared report, keeping the form's selected target, and counting sleep
 * minutes for one day. The stale-report test prepares two copies of one report and commits the
 * later one. The earlier copy is then refused, and a fresh preparation takes over the committed
 * record's id. sleep builds a Sleep record in either phase for these totals.
 */
package cc.welbetix.xpnanny;

import static org.junit.Assert.*;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyRulesTest {
    /**
     * Only IllegalArgumentException is caught, so any other exception still fails the test.
     */
    static String error(Runnable r) {
        try { r.run(); return null; } catch (IllegalArgumentException e) { return e.getMessage(); }
    }

    @Test public void numbersAndAdjustmentsKeepTheirScale() {
        // Trailing zeros are dropped; with false only whole numbers of zero or more pass, and with
        // true a positive number with one decimal place.
        assertEquals("2.5", DailyReport.number("2.50", true));
        assertEquals("3", DailyReport.number("3.0", false));
        assertEquals("Use a whole number of zero or more.", error(() -> DailyReport.number("1.5", false)));
        assertEquals("Use a positive number with at most one decimal place.", error(() -> DailyReport.number("-1", true)));
        assertEquals("Enter a valid number.", error(() -> DailyReport.number("two", true)));
        // Stepping 0.5 down by 1 clamps at 0, and an empty value steps from zero, so +0.1 gives
        // 0.1.
        assertEquals("0", DailyReport.adjust("0.5", "-1", true));
        assertEquals("0.1", DailyReport.adjust("", "+0.1", true));
    }

    @Test public void bodyDropsLoneMlAndNeedsSizesForCounts() throws Exception {
        JSONObject state = new JSONObject().put("ml", "200").put("sleep_minutes", 95L);
        // ml alone adds no line, 95 sleep minutes print as 01H 35M, and true adds Updated after
        // the date.
        assertEquals("2026-12-01 · Updated\n\nSleep: 01H 35M\n(1818 Cal Method)", DailyReport.body("2026-12-01", state, true));
        JSONObject poop = new JSONObject().put("poop", new JSONArray()
                .put(new JSONObject().put("size", "Grape").put("count", ""))
                .put(new JSONObject().put("size", "Grape").put("count", "1")));
        // The first argument of assertThrows is only the failure message; the exception's own text
        // is not compared here.
        assertThrows("Choose a size for each filled piece count.", IllegalArgumentException.class,
                () -> DailyReport.body("2026-12-01", poop, false));
    }

    @Test public void aStalePreviewIsRefused() throws Exception {
        NannyStore store = NannyStoreTest.store();
        JSONObject first = new JSONObject().put("id", "a").put("category", "attendee").put("target_id", "robin")
                .put("report_date", "2026-12-01").put("daily_values", new JSONObject().put("ml", "150"));
        // A copy with another id for the same target and date; both copies are prepared before
        // either is committed.
        JSONObject second = new JSONObject(first.toString()).put("id", "b");
        store.prepareDaily(first);
        store.prepareDaily(second);
        store.commitCare(List.of(second), true);
        assertEquals("150", store.dailyMl("attendee", "robin"));
        // The first copy was prepared before the second was committed, so its commit is refused.
        try { store.commitCare(List.of(first), true); fail(); }
        catch (Exception e) { assertEquals("This daily report changed. Reopen its preview before submitting.", e.getMessage()); }
        JSONObject third = new JSONObject(first.toString()).put("id", "c");
        store.prepareDaily(third);
        // Preparing after a commit raises daily_revision to 2 and takes the committed record's id,
        // so committing it replaces that record and the count stays 1.
        assertEquals(2, third.getInt("daily_revision"));
        assertEquals("b", third.getString("id"));
        store.commitCare(List.of(third), true);
        assertEquals(1, store.records().length());
    }

    @Test public void aResetFormStillFollowsTheTarget() throws Exception {
        DailyReportForm form = new DailyReportForm(Screens.signedIn());
        // Resetting with 120 does not stop selectTarget from loading 150 as the ml value.
        form.reset("120");
        form.selectTarget("150");
        assertEquals("150", form.values().getString("ml"));
    }

    @Test public void sleepCountsTheWindowOnceAndUpToNow() throws Exception {
        TimeZone zone = TimeZone.getTimeZone("Asia/Bangkok");
        JSONArray history = new JSONArray()
                .put(sleep("end", "s1", "2026-12-01 17:00:00 +07:00", "2026-12-01 19:00:00 +07:00"))
                .put(sleep("end", "s2", "2026-12-01 23:00:00 +07:00", "2026-12-02 01:30:00 +07:00"))
                .put(sleep("start", "s3", "2026-12-02 02:00:00 +07:00", null));
        JSONArray active = new JSONArray().put(sleep("start", "s2", "2026-12-01 23:00:00 +07:00", null))
                .put(sleep("start", "s4", "2026-12-02 17:00:00 +07:00", null));
        long now = TimeFormat.instant("2026-12-02 17:20:00 +07:00");
        // Totals 230: 60 of s1's two hours fall inside the day's window, s2 gives its 150 minutes
        // once though it is also active, s3 has no end and is not active so it adds nothing, and
        // s4 adds 20 minutes up to now.
        assertEquals(60 + 150 + 20, SleepTotals.minutes(history, active, "attendee", "robin", "2026-12-02", zone, now));
    }

    static JSONObject sleep(String phase, String id, String start, String end) throws Exception {
        JSONObject r = new JSONObject().put("id", id).put("category", "baby").put("target_id", "robin")
                .put("type", "Sleep").put("care_phase", phase).put("start_time", start);
        // An ended record gets end_time and a start_record_id equal to its own id.
        return end == null ? r : r.put("end_time", end).put("start_record_id", id);
    }
}
