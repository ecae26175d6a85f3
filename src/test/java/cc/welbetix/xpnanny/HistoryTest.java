/*
 * Checks the History page and the record formatter. The first test fills history from the Care
 * page and a sent message, reads the list and deletes one entry by long press and confirmation. It
 * then reopens the activity to confirm that the deletion persisted and that local saving, once
 * turned off, stores nothing more. The second test feeds hand-built records to each RecordFormat
 * method.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test public void historyListsNewestFirstAndDeletesOne() throws Exception {
        MainActivity a = signedIn();
        a.store.setFlag("feishu_enabled", false);
        click(a, "History");
        assertNotNull(find(a, "No history yet."));
        click(a, "Care");
        click(a, "Note");
        click(a, "Start");
        click(a, "Note");
        click(a, "End");
        sendMessage(a, "Shopping", "Milk and eggs");
        click(a, "History");
        ListView list = (ListView) views(root(a)).stream().filter(v -> v instanceof ListView).findFirst().get();
        // The three entries are the Note start, the Note end and the message, newest first, so
        // position 0 is the stored record at index 2.
        assertEquals(3, list.getCount());
        assertEquals(RecordFormat.history(a.store.records().getJSONObject(2)), list.getItemAtPosition(0));
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("Shopping\nInstant Msg Milk and eggs\n"));
        assertTrue(((String) list.getItemAtPosition(1)).startsWith("Robin\nNote · Ended\n"));
        String kept = a.store.records().getJSONObject(0).getString("id");
        // Long-pressing position 1, the Note end, opens a confirmation, and the positive button
        // deletes that entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A new activity reloads from storage, showing that the deletion was saved and the Note
        // start kept.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, a.store.records().length());
        assertEquals(kept, a.store.records().getJSONObject(0).getString("id"));
        // With save_local_records off, sending another message adds no record.
        a.store.setFlag("save_local_records", false);
        sendMessage(a, "Shopping", "Bread");
        assertEquals(2, a.store.records().length());
    }

    @Test public void recordFormatCoversEachKindOfRecord() throws Exception {
        JSONObject daily = new JSONObject().put("target", "Robin").put("display_body", "Report").put("time", "2026-12-01 10:00:05 +07:00")
                .put("message_format", 2).put("message", "Report\n~ Mali");
        // With display_body and message_format 2, history shows the display body, while the other
        // formatter returns the message unchanged.
        assertEquals("Robin\nReport\n2026-12-01 10:00:05 UTC+7", RecordFormat.history(daily));
        assertEquals("Report\n~ Mali", RecordFormat.lark(daily));
        JSONObject old = new JSONObject().put("target", "Robin").put("history_action", "edit").put("time", "2026-12-01 10:00:05 +05:30")
                .put("message", "Cry at home\n2026-12-01 10:00\n~ Mali");
        // An edit without display_body takes the message's first line and shows the +05:30 offset
        // as UTC+5:30.
        assertEquals("Robin\nCry at home\n2026-12-01 10:00:05 UTC+5:30", RecordFormat.history(old));
        assertEquals("Kept", RecordFormat.lark(new JSONObject().put("history_action", "x").put("message", "Kept")));
        // The author is read from the message when it has a signature line, else from user_id
        // capitalised, else empty.
        assertEquals("Mali", RecordFormat.author(new JSONObject().put("message", "x\nMali Sriwan (nanny)")));
        assertEquals("Alex", RecordFormat.author(new JSONObject().put("user_id", "alex")));
        assertEquals("", RecordFormat.author(new JSONObject()));
        // An end before its start or an unreadable time gives Unknown; seconds are ignored, so
        // 08:00:00 to 09:30:59 is 01H 30M.
        assertEquals("Unknown", RecordFormat.duration("2026-12-01 10:00:00 +07:00", "2026-12-01 09:00:00 +07:00"));
        assertEquals("Unknown", RecordFormat.duration("later", "2026-12-01 09:00:00 +07:00"));
        assertEquals("01H 30M", RecordFormat.duration("2026-12-01 08:00:00 +07:00", "2026-12-01 09:30:59 +07:00"));
        // An empty start_time prints as Unknown, a blank note as noData, and a Z offset as UTC+0.
        JSONObject end = new JSONObject().put("type", "Cry").put("care_phase", "end").put("start_time", "")
                .put("end_time", "2026-12-01 09:30:00 Z").put("note", " ");
        assertEquals("Cry · Ended\nStart: Unknown\nDetail: noData\nEnd: 2026-12-01 09:30 UTC+0\nDetail: noData\nDuration: Unknown",
                RecordFormat.body(end));
    }
}
