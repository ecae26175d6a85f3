/*
 * Exercises the store's care rules without the UI: committing starts and ends, recalling the last
 * entered details, the value steppers in CareValues, and merging saved care type lists. Every
 * record comes from care, so a test changes only the phase, the note or a few fields. error turns
 * a failed commit into its message so that refusals can be compared as plain strings.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.NannyStoreTest.store;
import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CareRulesTest {
    /**
     * Builds an attendee Sleep record with a fresh random id on each call, so records never share
     * an id; callers override fields with put.
     */
    static JSONObject care(String phase, String note) throws Exception {
        return new JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("category", "attendee")
                .put("target_id", "robin").put("target", "Robin").put("type", "Sleep").put("care_type_id", "Sleep")
                .put("care_input", "sleep").put("care_phase", phase).put("note", note);
    }

    /**
     * Returns null when the one-record commit succeeds and the exception message when it fails, so
     * assertNull means the commit went through.
     */
    static String error(NannyStore store, JSONObject record) {
        try { store.commitCare(List.of(record), true); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void commitCareRefusesAnEndThatNoLongerMatches() throws Exception {
        NannyStore store = store();
        JSONObject start = care("start", "nap");
        assertNull(error(store, start));
        // An end whose start_record_id is not the ongoing start is refused, and the ongoing start
        // stays in place, as the next line checks.
        assertEquals("This activity changed. Please reopen the form.",
                error(store, care("end", "").put("start_record_id", "another")));
        assertEquals(1, store.ongoing().length());
        assertNull(error(store, care("end", "").put("start_record_id", start.getString("id"))));
        // Once the matching end has closed the start, the same start_record_id is refused, so a
        // stale end form cannot end it twice.
        assertEquals("This activity changed. Please reopen the form.",
                error(store, care("end", "").put("start_record_id", start.getString("id"))));
        // An end with no start_record_id is accepted with nothing ongoing, giving three stored
        // records: the start and two ends.
        assertNull(error(store, care("end", "woke")));
        assertEquals(3, store.records().length());
    }

    @Test public void lastDetailsFallsBackToOngoingThenHistory() throws Exception {
        NannyStore store = store();
        store.saveRecord(care("start", "from history"));
        assertEquals("from history", store.lastDetails("attendee", "robin", "Sleep", "start"));
        assertEquals("from history", store.lastDetails("attendee", "robin", "Sleep"));
        store.commitCare(List.of(care("start", "noData")), false);
        // The ongoing start now outranks the history record, and its noData note is returned as an
        // empty string for both phases.
        assertEquals("", store.lastDetails("attendee", "robin", "Sleep", "start"));
        assertEquals("", store.lastDetails("attendee", "robin", "Sleep", "end"));
        JSONObject milk = care("start", "Bottle · Mom · 120 ml").put("type", "Milk").put("care_type_id", "Milk")
                .put("same_milk_content", true);
        store.commitCare(List.of(milk), false);
        // The start details drop the trailing ml unit, while milkEndDetails returns the full note
        // because same_milk_content was set.
        assertEquals("Bottle · Mom · 120", store.lastDetails("attendee", "robin", "Milk", "start"));
        assertTrue(store.sameMilkContent("attendee", "robin", "Milk"));
        assertEquals("Bottle · Mom · 120 ml", store.milkEndDetails("attendee", "robin", "Milk"));
    }

    @Test public void milkDiaperAndTimeStepWithinTheirRanges() {
        // An unreadable amount steps from zero and a negative result clamps to 0; a fractional
        // amount is refused.
        assertEquals("10", CareValues.milk("unKnown", 10));
        assertEquals("0", CareValues.milk("5", -10));
        assertThrows(IllegalArgumentException.class, () -> CareValues.milk("1.5", 10));
        // Misspelled or unknown diaper values land on heavy whether stepped forward or back, and a
        // step forward from noData gives light.
        assertEquals("heavy", CareValues.diaper("midium", 1));
        assertEquals("heavy", CareValues.diaper("?", -1));
        assertEquals("light", CareValues.diaper("noData", 1));
        // Times wrap past midnight, so 00:05 minus 10 minutes gives 23:55, and a four-digit 0830
        // is read as 08:30 before 5 is added.
        assertEquals("23:55", CareValues.time("00:05", -10));
        assertEquals("08:35", CareValues.time("0830", 5));
        // minutes refuses a one-digit hour such as 8:30.
        assertThrows(IllegalArgumentException.class, () -> CareValues.minutes("8:30"));
    }

    @Test public void careTypesRenameAddAndReorderSavedLists() throws Exception {
        NannyStore store = store();
        JSONArray saved = new JSONArray();
        for (String id : new String[]{"Sleep", "Shopping Mall", "Milk", "Note"}) {
            saved.put(new JSONObject().put("id", id).put("name", id).put("input", CareTypes.kind(id, true)).put("enabled", true));
        }
        store.config.getJSONObject("settings").put("careTypes", new JSONObject().put("attendee", saved)
                .put("household", new JSONArray().put(new JSONObject().put("id", "Water").put("name", "Water")
                        .put("input", "water").put("enabled", true))));
        JSONArray types = store.careTypes("attendee");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < types.length(); i++) names.append(types.getJSONObject(i).getString("name")).append(',');
        // The saved order is not kept: Shopping Mall comes back renamed Mall and is moved last,
        // and Haircut and Drive are appended after it; the flag checked next marks that this
        // reorder was applied.
        assertEquals("Note,Milk,Sleep,Mall,Haircut,Drive,", names.toString());
        assertTrue(store.config.getJSONObject("settings").getBoolean("careOrder20260912"));
        // A household list holding only Water yields no types at all.
        assertEquals(0, store.careTypes("household").length());
    }
}
