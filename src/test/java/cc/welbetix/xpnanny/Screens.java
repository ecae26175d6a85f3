/*
 * Helpers that find, click, type and drag through the activity's decor view, flushing the main
 * looper after each action so the next lookup sees the new screen. Every search walks the same
 * depth-first list from views(), so "first" always means layout order. Sign-in, the chat log and
 * waiting for toasts are built on top of these.
 */
package cc.welbetix.xpnanny;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Finds and works the views of the app in tests, as a person would on the screen. */
final class Screens {
    /**
     * Parents come before their children, and children keep their index order, giving a
     * depth-first list.
     */
    static List<View> views(View root) {
        ArrayList<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup g) for (int j = 0; j < g.getChildCount(); j++) all.addAll(views(g.getChildAt(j)));
        return all;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The shown view whose text or hint is exactly this. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        for (View v : views(root)) {
            // A null hint becomes the string "null" through String.valueOf, so it never equals an
            // ordinary search text.
            if (type.isInstance(v) && v.isShown() && (text.equals(((TextView) v).getText().toString())
                    || text.equals(String.valueOf(((TextView) v).getHint())))) return type.cast(v);
        }
        return null;
    }

    static TextView find(Activity a, String text) {
        TextView v = find(root(a), TextView.class, text);
        // On a miss the assertion lists every shown text, which makes a wrong label easy to spot.
        assertNotNull("no view \"" + text + "\" in:\n" + texts(a), v);
        return v;
    }

    static View described(Activity a, String description) {
        for (View v : views(root(a))) if (v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("nothing described \"" + description + "\" in:\n" + texts(a));
    }

    /** Clicks the first shown view with this text that takes clicks (not a page title). */
    static void click(Activity a, String text) {
        for (View v : views(root(a))) {
            // Requiring isClickable skips page titles that have the same text as a button.
            if (v instanceof TextView t && v.isShown() && v.isClickable() && text.equals(t.getText().toString())) {
                v.performClick();
                // Flushing the looper lets posted layout and listener work finish before the
                // caller looks again.
                idle();
                return;
            }
        }
        throw new AssertionError("nothing to click \"" + text + "\" in:\n" + texts(a));
    }

    /**
     * Finds the field by its hint or its current text. The view found must be an EditText, or the
     * cast throws.
     */
    static void type(Activity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); idle(); }

    /** Sends a message to one destination from the Messages page. */
    static void sendMessage(Activity a, String destination, String text) {
        click(a, "Messages");
        click(a, destination);
        type(a, "Message", text);
        click(a, "Send");
    }

    /** Hands a drag event to the view's own drag listener, as the system does during a drag. */
    static boolean drag(View target, int action, float x, float y, Object dragged, boolean result) {
        // Reads the private listener fields of View by reflection. A view with no drag listener
        // gives null here, and the next line then fails.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        // DragEvent.obtain carries the dragged object as local state, together with the result
        // flag that ACTION_DRAG_ENDED reports.
        boolean taken = listener.onDrag(target, DragEvent.obtain(action, x, y, 0, 0, 0, dragged, null, null, null, null, result));
        idle();
        return taken;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String texts(Activity a) {
        StringBuilder s = new StringBuilder();
        for (View v : views(root(a))) {
            // Empty texts are skipped, and each text ends with a newline. This lets tests match
            // runs such as a header followed by its names.
            if (v instanceof TextView t && v.isShown() && t.getText().length() > 0) s.append(t.getText()).append('\n');
        }
        return s.toString();
    }

    /** Waits for n more toasts than before, as sending answers off the main thread. */
    static String awaitToasts(int before, int n) throws Exception {
        // Waits at most 200 rounds of 50 ms, about ten seconds. On timeout it still returns the
        // latest toast, so the caller's assertion reports what was shown.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < before + n; i++) { idle(); Thread.sleep(50); }
        return ShadowToast.getTextOfLatestToast();
    }

    static String password(String mobile) throws Exception { return NannyStore.passwordFor(mobile); }

    /** Starts the app and signs in as Mali, the nanny of config-v4.json. */
    static MainActivity signedIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(a);
        return a;
    }

    static void signIn(Activity a) throws Exception {
        // The password comes from the nanny's mobile. The mobile is typed and Verify pressed a
        // second time only when the mobile field appeared.
        type(a, "Password", password("089-876-5432"));
        click(a, "Verify");
        if (find(root(a), EditText.class, "Your mobile number") != null) {
            type(a, "Your mobile number", "089-876-5432");
            click(a, "Verify");
        }
    }

    /** The messages the Lark stand-in took, as {hook, text} objects. */
    static List<JSONObject> chat() throws Exception {
        ArrayList<JSONObject> lines = new ArrayList<>();
        // The log path comes from the lark.log system property, with one JSON object per line. A
        // missing file gives an empty list.
        Path log = Path.of(System.getProperty("lark.log"));
        if (Files.exists(log)) for (String line : Files.readAllLines(log)) lines.add(new JSONObject(line));
        return lines;
    }
}
