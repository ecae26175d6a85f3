/*
 * Works the Messages page: validation of a quick send, delivery of one record per chosen
 * destination, and group order and collapse state that survive a restart. The last test builds
 * QuickDestinationGroups directly on prepared SharedPreferences to show how a saved order is
 * merged with the current keys.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test public void aQuickMessageGoesToEachChosenDestination() throws Exception {
        MainActivity a = signedIn();
        click(a, "Messages");
        String page = texts(a);
        // Comparing indexOf results checks the on-screen order. Each group header comes before its
        // destinations, and the Daily Report group follows the Shopping entry.
        assertTrue(page, page.indexOf("Instant Msg") < page.indexOf("J1N Emergency")
                && page.indexOf("Shopping") < page.indexOf("Daily Report") && page.indexOf("Daily Report") < page.indexOf("Robin"));
        // A destination is checked for before message text. Neither failure writes a record.
        click(a, "Send");
        assertEquals("Choose at least one destination.", ShadowToast.getTextOfLatestToast());
        click(a, "J1N Emergency");
        click(a, "Robin");
        click(a, "Send");
        assertEquals("Enter a message.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.store.records().length());
        // Clicking a quick text puts that text in the message field, which is what the records'
        // "note" later holds.
        click(a, QuickMessages.TEXTS[0]);
        int toasts = ShadowToast.shownToastCount();
        click(a, "Send");
        // Two destinations were chosen, so the test waits for two more toasts, one per
        // destination.
        assertEquals("Sent.", awaitToasts(toasts, 2));
        assertEquals(2, a.store.records().length());
        // Records are stored in the order the destinations are sent, so record i went to hooks[i].
        String[] hooks = {"j1n-emer-7c41d2", "robin-4d09e7"};
        for (int i = 0; i < 2; i++) {
            JSONObject r = a.store.records().getJSONObject(i);
            String hook = hooks[i];
            assertEquals(QuickMessages.TEXTS[0], r.getString("note"));
            assertTrue(chat().stream().anyMatch(m -> m.optString("text").equals(RecordFormat.lark(r))
                    && m.optString("hook").equals(hook)));
        }
        click(a, "History");
        assertTrue(texts(a).contains("J1N Emergency\nInstant Msg We’re heading out now."));
    }

    @Test public void draggedDestinationsAndCollapsedGroupsAreKeptAfterARestart() throws Exception {
        MainActivity a = signedIn();
        click(a, "Messages");
        android.view.View robin = find(a, "Robin"), nanny = find(a, "Nanny Room");
        // A long click starts the drag. Dropping on Nanny Room with Robin as the dragged object
        // places Robin directly before it. ACTION_DRAG_ENDED with result true then ends the drag.
        assertTrue(robin.performLongClick());
        assertTrue(drag(nanny, android.view.DragEvent.ACTION_DROP, 1, 1, robin, false));
        drag(nanny, android.view.DragEvent.ACTION_DRAG_ENDED, 0, 0, robin, true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Messages");
        assertTrue(texts(a).contains("Instant Msg  ▾\nJ1N Emergency\nShopping\nRobin\nNanny Room\nDaily Report  ▾\nCasey\n"));
        // Clicking the ▾ header collapses the group. After a restart it shows ▸ and its members
        // are hidden, so the collapse was saved.
        click(a, "Instant Msg  ▾");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, "Messages");
        assertNotNull(find(a, "Instant Msg  ▸"));
        assertFalse(texts(a).contains("J1N Emergency"));
    }

    @Test public void savedOrderDropsUnknownKeysAndKeepsEachKeyInOneGroup() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = c.getSharedPreferences("groups", Context.MODE_PRIVATE);
        // Both saved orders list robin, and group 0 also lists an unknown key. In group 0, "gone"
        // is dropped, robin and shopping keep their saved order, and quick-j1n-emer is appended.
        // Group 1 loses robin because group 0 already has it, keeps quick-nanny, and then gains
        // casey.
        prefs.edit().putString("quick_group_order_0", "[\"robin\",\"gone\",\"shopping\"]")
                .putString("quick_group_order_1", "[\"robin\",\"quick-nanny\"]").commit();
        ArrayList<String> keys = new ArrayList<>(List.of("quick-j1n-emer", "quick-nanny", "shopping", "robin", "casey"));
        ArrayList<CheckBox> boxes = new ArrayList<>();
        for (String key : keys) { CheckBox box = new CheckBox(c); box.setText(key); boxes.add(box); }
        QuickDestinationGroups groups = new QuickDestinationGroups(c, prefs, keys, boxes, new ScrollView(c));
        StringBuilder order = new StringBuilder();
        // views() walks in layout order, so the headers and boxes are listed as they appear on
        // screen.
        for (android.view.View v : views(groups)) {
            if (v instanceof android.widget.TextView t) order.append(t.getText()).append('|');
        }
        assertEquals("Instant Msg  ▾|robin|shopping|quick-j1n-emer|Daily Report  ▾|quick-nanny|casey|", order.toString());
    }
}
