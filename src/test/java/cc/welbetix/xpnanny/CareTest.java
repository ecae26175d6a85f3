/*
 * Drives the Care page of a signed-in activity: starting and ending milk, refusing a bad time or a
 * duplicate start, the diaper value cycle, the household types, and drag reordering of the type
 * grid. Each action types a time into the HH:MM field and presses a button. The test then checks
 * toasts, the store's ongoing and saved records, and the messages returned by chat.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.NannyStoreTest.store;
import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CareTest {
    /**
     * Fills the HH:MM field before pressing, so every start or end in these tests has an explicit
     * time.
     */
    static void act(MainActivity a, String button, String time) {
        type(a, "HH:MM", time);
        click(a, button);
    }

    @Test public void milkIsStartedAndEndedWithItsDetails() throws Exception {
        MainActivity a = signedIn();
        String today = a.store.now().substring(0, 10);
        click(a, "Care");
        click(a, "Milk");
        click(a, "Chokchai Farm");
        // Picking the preset fills ml with 200, and the end form below shows the same value again.
        assertEquals("200", ((EditText) find(a, "ml")).getText().toString());
        click(a, "Same milk content");
        // The count taken here goes to awaitToasts with 1, and the toast it returns must read
        // Sent.
        int toasts = ShadowToast.shownToastCount();
        act(a, "Start", "08:30");
        assertEquals("Sent.", awaitToasts(toasts, 1));
        assertEquals(1, a.store.ongoing().length());
        String detail = "Detail: Carton · Chokchai Farm · 200 ml";
        // The start message holds the date, the typed time with the UTC+7 offset, the detail line
        // and the signature, and it must go to the hook checked next.
        String started = "Milk · Started\nStart: " + today + " 08:30 UTC+7\n" + detail;
        assertTrue(chat().stream().anyMatch(m -> m.optString("text").equals(started + "\n~ Mali")
                && m.optString("hook").equals("robin-4d09e7")));
        click(a, "Milk");
        assertEquals("200", ((EditText) find(a, "ml")).getText().toString());
        toasts = ShadowToast.shownToastCount();
        act(a, "End", "09:10");
        assertEquals("Sent.", awaitToasts(toasts, 1));
        assertEquals(0, a.store.ongoing().length());
        // The end message repeats the start block, adds the end time with the same detail, and the
        // duration from 08:30 to 09:10, 40 minutes, shown as 00H 40M.
        String ended = "Milk · Ended\nStart: " + today + " 08:30 UTC+7\n" + detail + "\nEnd: " + today
                + " 09:10 UTC+7\n" + detail + "\nDuration: 00H 40M\n~ Mali";
        assertTrue(chat().stream().anyMatch(m -> m.optString("text").equals(ended)));
        assertEquals(2, a.store.records().length());
    }

    @Test public void aCareInProgressOrABadTimeSavesNothing() throws Exception {
        MainActivity a = signedIn();
        click(a, "Care");
        click(a, "Cry");
        // 25:00 is out of range, so only a toast appears and nothing becomes ongoing.
        act(a, "Start", "25:00");
        assertEquals("Time must be between 00:00 and 23:59.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.store.ongoing().length());
        // A four-digit time without a colon is accepted and starts Cry; a second Cry start is
        // refused, leaving one record.
        act(a, "Start", "0830");
        click(a, "Cry");
        act(a, "Start", "08:40");
        assertEquals("Robin · Cry is already in progress. End it from Home.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.store.records().length());
    }

    @Test public void diaperCyclesAndHouseholdOffersItsOwnTypes() throws Exception {
        MainActivity a = signedIn();
        click(a, "Care");
        click(a, "Diaper");
        assertNotNull(find(a, "noData"));
        List<String> seen = new ArrayList<>();
        // Four presses of the forward arrow go from noData through light, medium and heavy back to
        // noData.
        for (int i = 0; i < 4; i++) {
            click(a, "▶");
            seen.add(texts(a).contains("\nlight\n") ? "light" : texts(a).contains("\nmedium\n") ? "medium"
                    : texts(a).contains("\nheavy\n") ? "heavy" : "noData");
        }
        assertEquals(List.of("light", "medium", "heavy", "noData"), seen);
        // The household target shows its own types in order, and Water is not among them.
        click(a, "Nanny Room");
        String page = texts(a);
        assertTrue(page, page.contains("Cleaning\nLaundry\nMaintenance\nNote\n"));
        assertFalse(page.contains("Water\n"));
    }

    @Test public void aLongPressDragOrderIsKeptAfterARestart() throws Exception {
        MainActivity a = signedIn();
        click(a, "Care");
        View milk = find(a, "Milk"), note = find(a, "Note"), grid = (View) milk.getParent();
        // Milk is dragged to a point five pixels inside Note's corner and dropped there.
        assertTrue(milk.performLongClick());
        drag(grid, DragEvent.ACTION_DRAG_LOCATION, note.getLeft() + 5, note.getTop() + 5, milk, false);
        assertTrue(drag(grid, DragEvent.ACTION_DROP, note.getLeft() + 5, note.getTop() + 5, milk, false));
        drag(grid, DragEvent.ACTION_DRAG_ENDED, 0, 0, milk, true);
        // A new activity reads the order back from storage, so Milk now comes before Note.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Care");
        assertTrue(texts(a).contains("Milk\nNote\nCry\n"));
        // A list naming only two of the types is refused with the changed-types message.
        ArrayList<String> ids = new ArrayList<>(List.of("Milk", "Note"));
        try { a.store.reorderCareTypes("attendee", ids); fail(); }
        catch (Exception e) { assertEquals("Care types changed. Reopen the page.", e.getMessage()); }
    }
}
