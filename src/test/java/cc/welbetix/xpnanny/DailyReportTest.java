/*
 * Drives the daily report on the Care page: checking inputs before preview, submitting a preview,
 * refusing a stale Submit button and applying a sleep adjustment. Fields are found by content
 * description and filled through set, which idles after each change. Preview builds the body text,
 * and Submit sends that body with the signature to the chat hook.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyReportTest {
    /**
     * Idles after setting the text, so the form reacts to the change before the next action.
     */
    static void set(MainActivity a, String description, String text) {
        ((EditText) described(a, description)).setText(text);
        idle();
    }

    @Test public void aReportIsPreviewedSubmittedAndSent() throws Exception {
        MainActivity a = signedIn();
        String today = a.store.now().substring(0, 10);
        click(a, "Care");
        click(a, "Preview");
        // With no water, poop or Sleep given, preview is refused.
        assertEquals("Please enter water or poop information, or select Sleep.", ShadowToast.getTextOfLatestToast());
        click(a, "Water");
        set(a, "Drunk Bottle", "1.25");
        click(a, "Preview");
        // 1.25 has two decimal places, so the bottle count is refused.
        assertEquals("Use a positive number with at most one decimal place.", ShadowToast.getTextOfLatestToast());
        set(a, "Drunk Bottle", "1.5");
        set(a, " ml / Bottle", "200");
        click(a, "Poop");
        set(a, "Pooped Time", "2");
        ((Spinner) described(a, "Poop size 3")).setSelection(1);
        set(a, "Piece count 2", "2");
        set(a, "Piece count 3", "3");
        click(a, "Preview");
        // The piece counts 2 and 3 appear combined as 5 under Lime.
        String body = today + "\n\nDrunk 1.5 Bottle\n// 200 ml/Bottle\n\nPooped 2 Time\n- Lime 5 piece";
        assertNotNull(find(a, body));
        // Holds the first preview's Submit button; previewing again replaces it, so pressing the
        // held button later is refused as stale.
        TextView stale = find(a, "Submit");
        click(a, "Preview");
        int toasts = ShadowToast.shownToastCount();
        click(a, "Submit");
        assertEquals("Sent.", awaitToasts(toasts, 1));
        assertTrue(chat().stream().anyMatch(m -> m.optString("text").equals(body + "\n~ Mali")
                && m.optString("hook").equals("robin-4d09e7")));
        stale.performClick();
        assertEquals("This daily report changed. Reopen its preview before submitting.", ShadowToast.getTextOfLatestToast());
        // After sending, the ml per bottle is kept, the drunk count is cleared, and the next
        // preview is marked Updated.
        assertEquals("200", ((EditText) described(a, " ml / Bottle")).getText().toString());
        assertEquals("", ((EditText) described(a, "Drunk Bottle")).getText().toString());
        set(a, "Drunk Bottle", "1");
        click(a, "Preview");
        assertNotNull(find(a, today + " · Updated\n\nDrunk 1 Bottle\n// 200 ml/Bottle"));
    }

    @Test public void sleepAdjustmentChangesTheTotal() throws Exception {
        MainActivity a = signedIn();
        click(a, "Care");
        android.view.View section = null;
        for (android.view.View v : views(root(a))) if (v instanceof android.widget.CheckBox c && c.getText().toString().equals("Sleep")) section = v;
        section.performClick();
        idle();
        String date = a.store.now().substring(0, 10);
        // The total shown after +30M must be the stored sleep minutes plus 30, and the store keeps
        // 30 as that day's adjustment.
        long base = a.store.sleepMinutes("attendee", "robin", date);
        click(a, "+30M");
        assertNotNull(find(a, SleepTotals.format(base + 30)));
        assertEquals(30, a.store.sleepAdjustment("attendee", "robin", date));
    }
}
