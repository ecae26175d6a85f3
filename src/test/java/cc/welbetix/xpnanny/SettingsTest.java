/*
 * Works the Settings page and the NannyStore checks behind it: time zone, care types, milk
 * cartons, per-person visibility, and export and import of the configuration. The screen tests
 * open Settings from the More popup or through showSettings, and every change is checked in
 * a.store. A successful import of a changed configuration signs the user out. The last tests call
 * the validators and the export/import pair directly.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Unlike click, this also returns views that are not clickable. It collects every match
     * because labels such as "Save care types" and "Home" appear more than once.
     */
    static List<View> all(MainActivity a, String text) {
        return views(root(a)).stream().filter(v -> v instanceof TextView t && v.isShown()
                && text.equals(t.getText().toString())).collect(Collectors.toList());
    }

    /**
     * Clicks one particular view, which is needed when several views share the text.
     */
    static void press(View v) { v.performClick(); idle(); }

    @Test public void settingsChangeTheConfigurationOrShowWhyNot() throws Exception {
        MainActivity a = signedIn();
        click(a, "More");
        // Settings lives in the More popup's content view, which is not under the activity's decor
        // view, so it is searched through a.more.
        find(a.more.getContentView(), TextView.class, "Settings").performClick();
        idle();
        click(a, "Send to Lark");
        assertFalse(a.store.enabled("feishu_enabled"));
        type(a, "Time zone ID", "Mars/Base");
        click(a, "Set time zone");
        assertNotNull(find(a, "Unknown timezone."));
        type(a, "Time zone ID", "Asia/Tokyo");
        click(a, "Set time zone");
        // Asia/Tokyo has no daylight saving, so the offset is always +09:00.
        assertTrue(a.store.now().endsWith("+09:00"));
        ((EditText) described(a, "attendee type Bath")).setText("bath ");
        press(all(a, "Save care types").get(0));
        assertNotNull(find(a, "Use a unique type name of 1–60 characters."));
        assertEquals("Bath", a.store.careTypes("attendee").getJSONObject(7).getString("name"));
        // The first child of a household type row is its enabled toggle. The second "Save care
        // types" button saves the household list.
        press(((ViewGroup) described(a, "household type Cleaning").getParent()).getChildAt(0));
        press(all(a, "Save care types").get(1));
        assertFalse(a.store.careTypes("household").getJSONObject(0).getBoolean("enabled"));
        type(a, "Carton milk name", "Farm Fresh");
        type(a, "ml", "250");
        click(a, "Add Carton milk");
        assertEquals("250", a.store.milkDefault("Carton", "Farm Fresh"));
        assertTrue(List.of(a.store.milkSources("Carton")).contains("Farm Fresh"));
        // A name that differs only in case is refused as a duplicate.
        type(a, "Carton milk name", "farm fresh");
        click(a, "Add Carton milk");
        assertNotNull(find(a, "This Carton milk name already exists."));
        // The CheckBox labelled Home hides this person from the home page only. The Care page
        // still lists them.
        press(all(a, "Home").stream().filter(v -> v instanceof CheckBox).findFirst().get());
        a.showHome();
        assertFalse(texts(a).contains("Robin"));
        click(a, "Care");
        assertTrue(texts(a).contains("Robin"));
    }

    @Test public void exportAndImportKeepSettingsAndANewConfigurationSignsOut() throws Exception {
        MainActivity a = signedIn();
        a.store.setFlag("showAdultBirthday", true);
        a.showSettings();
        idle();
        click(a, "Export");
        // Export writes the configuration into the import box using lark_ names, never feishu_.
        String exported = ((EditText) find(a, "Paste a configuration to import")).getText().toString();
        assertTrue(exported.contains("lark_webhook") && !exported.contains("feishu"));
        // Importing the unchanged export keeps the flags. Sign-in may be cleared, so the test
        // signs in again if needed.
        click(a, "Import");
        assertTrue(a.store.enabled("showAdultBirthday"));
        if (!a.store.authenticated()) signIn(a);
        a.showSettings();
        idle();
        // A bad webhook is refused with its message shown on the page. A valid change is imported,
        // the user is returned to Verify, and the new name is stored.
        type(a, "Paste a configuration to import", exported.replace("robin-4d09e7", "robin_4d09e7"));
        click(a, "Import");
        assertNotNull(find(a, "Invalid Lark webhook for Robin"));
        type(a, "Paste a configuration to import", exported.replace("Nanny Room", "Nanny Corner"));
        click(a, "Import");
        assertNotNull(find(a, "Verify"));
        assertEquals("Nanny Corner", a.store.config.getJSONArray("household").getJSONObject(1).getString("name"));
    }

    @Test public void cartonsAndCareTypesAreValidated() throws Exception {
        // Each carton breaks one rule: a name that already exists, a leading space, a middle dot,
        // zero ml, and fractional ml. A blank ml is accepted.
        String[][] cartons = {{"Chokchai Farm", ""}, {" Farm", ""}, {"A · B", ""}, {"Farm", "0"}, {"Farm", "2.5"}};
        String[] messages = {"This Carton milk name already exists.", "Enter a name without line breaks or ·.",
                "Enter a name without line breaks or ·.", "Default ml must be a positive whole number, or left blank.",
                "Default ml must be a positive whole number, or left blank."};
        for (int i = 0; i < cartons.length; i++) {
            JSONArray list = new JSONArray().put(new JSONObject().put("name", cartons[i][0]).put("ml", cartons[i][1]));
            try { NannyStore.validateMilkCartons(list); fail(cartons[i][0]); }
            catch (Exception e) { assertEquals(messages[i], e.getMessage()); }
        }
        NannyStore.validateMilkCartons(new JSONArray().put(new JSONObject().put("name", "Farm").put("ml", "")));
        JSONArray types = CareTypes.defaults("household");
        CareTypes.validate(types);
        // Each change is applied to entry 1 of the household defaults, and each breaks one rule:
        // an ID that clashes, a duplicate name differing only in case, a string "true", or an
        // input value with a trailing space.
        String[] breaks = {"{\"id\":\"Note\"}", "{\"name\":\"cleaning\"}", "{\"enabled\":\"true\"}", "{\"input\":\"water \"}"};
        String[] why = {"Type IDs must be unique and non-empty.", "Use a unique type name of 1–60 characters.",
                "Invalid type options.", "Invalid type options."};
        for (int i = 0; i < breaks.length; i++) {
            // Each case starts from a copy of the defaults made through toString, so changes never
            // carry over to the next case.
            JSONArray broken = new JSONArray(types.toString());
            JSONObject change = new JSONObject(breaks[i]);
            for (String key : change.keySet()) broken.getJSONObject(1).put(key, change.get(key));
            try { CareTypes.validate(broken); fail(breaks[i]); }
            catch (Exception e) { assertEquals(why[i], e.getMessage()); }
        }
    }

    @Test public void timezoneIsCheckedAndExportRoundTrips() throws Exception {
        NannyStore store = NannyStoreTest.store();
        // Setting a fixed zone turns follow_device_timezone off. An unknown ID throws before
        // anything changes.
        store.setFlag("follow_device_timezone", true);
        try { store.setFixedTimezone("Mars/Base"); fail(); } catch (Exception e) { assertEquals("Unknown timezone.", e.getMessage()); }
        store.setFixedTimezone("Asia/Tokyo");
        assertFalse(store.enabled("follow_device_timezone"));
        assertEquals("Asia/Tokyo", store.timeZone().getID());
        // A deep copy is taken before the round trip. Importing the store's own export must
        // restore every setting and the shopping entry exactly.
        JSONObject before = new JSONObject(store.config.toString());
        String exported = store.exportConfig();
        store.importConfig(exported);
        JSONObject settings = store.config.getJSONObject("settings");
        for (String key : before.getJSONObject("settings").keySet()) {
            assertEquals(key, before.getJSONObject("settings").get(key), settings.get(key));
        }
        assertEquals(before.getJSONObject("shopping").toString(), store.config.getJSONObject("shopping").toString());
    }
}
