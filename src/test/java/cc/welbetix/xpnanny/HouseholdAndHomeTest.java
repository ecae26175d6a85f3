/*
 * Drives the signed-in app through the water check, the home page and care in progress, then calls
 * NannyStore visibility and Birthdays date arithmetic directly. The screen tests check three
 * places against each other: the records in a.store, the chat log read by chat(), and the texts on
 * the page. A MainActivity built partway through a test reads only what the first one saved. That
 * is how these tests show that values were stored and not just held on screen.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HouseholdAndHomeTest {
    @Test public void aWaterCheckIsSentListedAndLoadedAgain() throws Exception {
        MainActivity a = signedIn();
        click(a, "Care");
        click(a, "J1N Emergency");
        // The level field has the hint "—". Pressing +20 on 95 shows 100, not 115, so the button
        // stops at 100.
        type(a, "—", "95");
        click(a, "+20");
        assertEquals("100", ((EditText) find(a, "100")).getText().toString());
        // After the level is typed, PRESETS[2] is shown. ▼ moves to PRESETS[3] and ▲ moves back,
        // so the preset that is sent is PRESETS[2].
        type(a, "100", "25");
        assertNotNull(find(a, WaterForm.PRESETS[2]));
        click(a, "▼");
        assertNotNull(find(a, WaterForm.PRESETS[3]));
        click(a, "▲");
        // The toast count is read before sending because the answer arrives off the main thread.
        // awaitToasts waits until the count has grown by one.
        int toasts = ShadowToast.shownToastCount();
        click(a, "Send");
        assertEquals("Sent.", awaitToasts(toasts, 1));
        JSONObject r = a.store.records().getJSONObject(0);
        // The expected chat text is built from the record's time (RecordFormat.time with 16), the
        // tank label, the level with a percent sign, the chosen preset and a signature line.
        String sent = RecordFormat.time(r, 16) + "\nWater level in water storage tank: \n25%\n" + WaterForm.PRESETS[2] + "\n\n~ Mali";
        assertTrue(chat().stream().anyMatch(m -> m.optString("text").equals(sent) && m.optString("hook").equals("j1n-emer-7c41d2")));
        click(a, "History");
        assertNotNull(find(a, RecordFormat.history(r)));
        // A new activity built after sending still shows the level 25 and the preset. This proves
        // both were stored when the check was sent.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Care");
        click(a, "J1N Emergency");
        assertNotNull(find(a, "25"));
        assertNotNull(find(a, WaterForm.PRESETS[2]));
        EditText level = (EditText) find(a, "25");
        level.setText("");
        // Appending 1, 5 and 0 to the emptied field leaves "15", so the field refuses the third
        // digit.
        for (String digit : new String[]{"1", "5", "0"}) level.append(digit);
        assertEquals("15", level.getText().toString());
    }

    @Test public void homeShowsBirthdaysAndEndsCareInProgress() throws Exception {
        MainActivity a = signedIn();
        // The first ten characters of store.now() are its date. Ages are computed with the same
        // Birthdays helpers, so the expected text stays right whichever day the test runs.
        String today = a.store.now().substring(0, 10);
        String home = texts(a);
        assertTrue(home, home.contains("Under 18\nRobin\n" + Birthdays.age("2024-02-29", today) + "\nCasey\n"
                + Birthdays.age("2019-11-03", today)));
        // The Upcoming line is checked only while the string comparison puts today before that
        // birthday.
        if (today.compareTo("2027-06-01") < 0) {
            assertTrue(home.contains("Upcoming\nDrew\n" + Birthdays.countdown(today, "2027-06-01")));
        }
        // Adults are left off the home page until the showAdultBirthday flag is set. Clicking Home
        // rebuilds the page with the new flag.
        assertFalse(home.contains("Alex"));
        a.store.setFlag("showAdultBirthday", true);
        click(a, "Home");
        assertTrue(texts(a), texts(a).contains("Adults\nAlex\n" + Birthdays.age("1988-07-14", today)));
        click(a, "Care");
        click(a, "Bath");
        click(a, "Start");
        click(a, "Home");
        assertTrue(texts(a).contains("In progress\nRobin\nBath · Started"));
        // Two End clicks are needed before ongoing() becomes empty.
        click(a, "End");
        click(a, "End");
        assertEquals(0, a.store.ongoing().length());
        click(a, "Home");
        assertNotNull(find(a, "Nothing in progress."));
    }

    /**
     * A saved per-person choice decides visibility first. Without one, a child is shown, while an
     * adult is hidden on the home page and shown as an attendee only after setAdultVisible.
     */
    @Test public void visibilityPrefersSavedChoicesThenAdultRules() throws Exception {
        NannyStore store = NannyStoreTest.store();
        JSONObject adult = new JSONObject().put("id", "alex").put("birthday", "1988-07-14");
        JSONObject child = new JSONObject().put("id", "robin").put("birthday", "2024-02-29");
        String today = "2026-12-16";
        assertTrue(store.personVisible(child, "home", today));
        assertFalse(store.personVisible(adult, "home", today));
        assertFalse(store.personVisible(adult, "attendee", today));
        store.setAdultVisible("alex", true);
        assertTrue(store.personVisible(adult, "attendee", today));
        assertFalse(store.personVisible(adult, "home", today));
        store.setPersonVisible("alex", "attendee", false);
        store.setPersonVisible("robin", "home", false);
        assertFalse(store.personVisible(adult, "attendee", today));
        assertFalse(store.personVisible(child, "home", today));
        assertTrue(store.personVisible(child, "attendee", today));
    }

    /**
     * between returns {years, months, days}. A leap-day birth counts a full year on the last day
     * of February in a non-leap year. The 31st to the 28th of the next month counts as one month,
     * and 2 months 16 days is the third result. A later start than end throws.
     */
    @Test public void birthdaysHandleLeapDaysMonthEndsAndReversedDates() throws Exception {
        assertArrayEquals(new int[]{1, 0, 0}, Birthdays.between("2024-02-29", "2025-02-28"));
        assertArrayEquals(new int[]{0, 1, 0}, Birthdays.between("2026-01-31", "2026-02-28"));
        assertArrayEquals(new int[]{0, 2, 16}, Birthdays.between("2026-01-20", "2026-04-05"));
        assertThrows(Exception.class, () -> Birthdays.between("2026-02-02", "2026-02-01"));
        JSONObject leap = new JSONObject().put("birthday", "2008-02-29");
        // A leap-day birthday becomes adult on the last day of February in its eighteenth year,
        // and not the day before.
        assertTrue(Birthdays.adult(leap, "2026-02-28"));
        assertFalse(Birthdays.adult(leap, "2026-02-27"));
        org.json.JSONArray people = new org.json.JSONArray().put(leap).put(new JSONObject().put("birthday", "2020-01-01"))
                .put(new JSONObject().put("birthday", "2027-01-01")).put(new JSONObject().put("birthday", "2026-12-20"))
                .put(new JSONObject());
        // Group 0 holds the two birthdays later than the given day, earliest first. Groups 1 and 2
        // hold one entry each. The object with no birthday appears in no group.
        assertEquals("[{\"birthday\":\"2026-12-20\"}, {\"birthday\":\"2027-01-01\"}]", Birthdays.group(people, "2026-12-16", 0).toString());
        assertEquals(1, Birthdays.group(people, "2026-12-16", 1).size());
        assertEquals(1, Birthdays.group(people, "2026-12-16", 2).size());
    }
}
