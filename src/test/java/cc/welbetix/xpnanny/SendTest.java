/*
 * Checks sending to Lark from both ends. A message sent on the Messages page must appear in the
 * chat log exactly as RecordFormat.lark renders the stored record. With feishu_enabled off, the
 * record is kept but nothing is posted and no toast is shown. NannyStore.send is also called
 * directly to check its error messages.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Webhook URLs are this prefix followed by a hook ID.
     */
    static final String HOOK = "https://open.larksuite.com/open-apis/bot/v2/hook/";

    /**
     * Returns null when send succeeds, and the exception message otherwise.
     */
    static String error(String webhook, String text) {
        try { NannyStore.send(webhook, text); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void aMessageArrivesInTheChatAsRecordFormatBuiltIt() throws Exception {
        MainActivity a = signedIn();
        // The nanoTime suffix makes the text unique, so a match in the shared chat log must come
        // from this run.
        String text = "Sent through the stand-in " + System.nanoTime();
        int toasts = ShadowToast.shownToastCount();
        sendMessage(a, "Nanny Room", text);
        assertEquals("Sent.", awaitToasts(toasts, 1));
        JSONObject record = a.store.records().getJSONObject(0);
        assertTrue(chat().stream().anyMatch(m ->
                m.optString("hook").equals("nanny-93be05") && m.optString("text").equals(RecordFormat.lark(record))));
        // The Lark text starts with the group label, then the message, then a newline.
        assertTrue(RecordFormat.lark(record).startsWith("Instant Msg " + text + "\n"));
    }

    @Test public void withSendToLarkOffNothingIsPosted() throws Exception {
        MainActivity a = signedIn();
        a.store.setFlag("feishu_enabled", false);
        String text = "Not posted " + System.nanoTime();
        int toasts = ShadowToast.shownToastCount();
        sendMessage(a, "Shopping", text);
        // Waits briefly so that any background send would have had time to post or toast before
        // the counts are compared.
        Thread.sleep(300);
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, a.store.records().length());
        assertFalse(chat().stream().anyMatch(m -> m.optString("text").contains(text)));
    }

    @Test public void sendReportsStatusCodeRejectionAndConnectionErrors() {
        // A hook URL answers normally. Another path gives an HTTP status message, an empty text
        // gives Lark's rejection code, and a closed port gives a connection error with any
        // message.
        assertNull(error(HOOK + "test-ok", "hello"));
        assertEquals("Server returned HTTP 404", error("https://open.larksuite.com/open-apis/bot/v2/other", "hello"));
        assertEquals("Lark rejected the message (code 9499).", error(HOOK + "test-empty", ""));
        assertNotNull(error("https://localhost:9/open-apis/bot/v2/hook/none", "hello"));
    }
}
