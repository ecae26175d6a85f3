/*
 * Robolectric tests drive MainActivity through the static helpers from Screens (type, click, find,
 * password, signedIn, idle) and check the results on screen and in NannyStore. They cover signing
 * in with a password, choosing a device, the keep-screen-on option, signing out and config
 * migration. Saved state outlives an activity, so several tests build a second MainActivity to
 * check what the first one stored. Configs are placed in shared preferences before the activity or
 * store reads them.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Reads a whole bundled asset as UTF-8 text, so JSON fixtures can be edited before they are
     * saved.
     */
    static String asset(String name) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Writes the JSON under "config" in the "nanny_v1" preferences. commit() writes synchronously,
     * so a store or activity built next reads the new value.
     */
    static void saveConfig(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("nanny_v1", Context.MODE_PRIVATE)
                .edit().putString("config", json).commit();
    }

    @Test public void wrongPasswordIsRefusedAndTodaysPasswordSignsIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String right = password("089-876-5432");
        // The wrong guess is the right password plus one, wrapped to four digits, so "9999"
        // becomes "0000" and still differs from the right one.
        type(a, "Password", String.format("%04d", (Integer.parseInt(right) + 1) % 10000));
        click(a, "Verify");
        assertNotNull(find(a, "Wrong password."));
        a = signedIn();
        assertTrue(a.store.authenticated());
        assertNotNull(find(a, "In progress"));
        assertNotNull(find(a, "Messages"));
    }

    @Test public void userWithTwoDevicesPicksOneOnce() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(a, "Password", password("+66 81 234 5678"));
        click(a, "Verify");
        assertNotNull(find(a, "Which device is this?"));
        assertNotNull(find(a, "Alex tablet"));
        // Clicking the device label should store that device; the assert expects the id in lower
        // case.
        click(a, "utNP3");
        assertEquals("utnp3", a.store.device().getString("id"));
        // A fresh activity must skip the device question, which proves the choice was persisted.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "In progress"));
    }

    @Test public void keepScreenOnIsRememberedAndSwitchUserSignsOut() throws Exception {
        MainActivity a = signedIn();
        click(a, "More");
        View menu = a.more.getContentView();
        find(menu, android.widget.CheckBox.class, "Keep screen on").performClick();
        // Checks only the FLAG_KEEP_SCREEN_ON bit of the window flags.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(a, "More");
        find(a.more.getContentView(), android.widget.CheckBox.class, "Keep screen on").performClick();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        click(a, "More");
        find(a.more.getContentView(), android.widget.TextView.class, "Switch user").performClick();
        // Lets queued main-looper work run before the sign-in screen is checked.
        idle();
        assertNotNull(find(a, "Verify"));
        assertFalse(a.store.authenticated());
    }

    @Test public void oldDefaultConfigurationsMigrateKeepingSettings() throws Exception {
        JSONObject v1 = new JSONObject(asset("config-v1.json"));
        // Non-default settings are set first, so the asserts show that migration keeps the user's
        // values.
        v1.getJSONObject("settings").put("save_local_records", false).put("timezone", "Asia/Tokyo");
        saveConfig(v1.toString());
        NannyStore store = new NannyStore(RuntimeEnvironment.getApplication());
        assertEquals(3, store.config.getInt("version"));
        JSONObject settings = store.config.getJSONObject("settings");
        assertFalse(settings.getBoolean("save_local_records"));
        assertEquals("Asia/Tokyo", settings.getString("timezone"));
        assertFalse(settings.getBoolean("showAdultBirthday"));
        // v3's old colour for Alex becomes the new one, and Alex's phone is added to his devices.
        JSONObject alex = NannyStore.attendees(store.config).getJSONObject(1);
        assertEquals("#0000FF", alex.getString("color"));
        assertTrue(NannyStore.users(store.config).getJSONObject(1).getJSONArray("device").toString().contains("utnp3"));
        // Loading the store again must yield an identical config.
        assertEquals(store.config.toString(), new NannyStore(RuntimeEnvironment.getApplication()).config.toString());
    }

    @Test public void aBrokenConfigurationShowsItsMessage() throws Exception {
        // Replacing "en" with "fr" puts an unsupported language in an otherwise valid config.
        saveConfig(asset("config-v4.json").replace("\"en\"", "\"fr\""));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "This build currently supports language: en."));
    }
}
