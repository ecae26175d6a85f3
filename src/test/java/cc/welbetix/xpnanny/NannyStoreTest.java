/*
 * Checks that NannyStore.parse refuses configurations, accepting versions 1 to 3 and turning lark_
 * keys into feishu_ keys. Also checks how authenticate answers when one password belongs to two
 * mobiles. The authentication test saves a changed configuration through StartTest.saveConfig
 * before building a store, so every store built afterwards reads it.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.StartTest.asset;
import static cc.welbetix.xpnanny.StartTest.saveConfig;
import static org.junit.Assert.*;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NannyStoreTest {
    /**
     * Each call builds a new store on the application context, so it reads whatever configuration
     * and sign-in state were last saved.
     */
    static NannyStore store() throws Exception { return new NannyStore(RuntimeEnvironment.getApplication()); }

    /**
     * Returns null when parse accepts the text, and the exception message otherwise.
     */
    static String parseError(String json) {
        try { NannyStore.parse(json); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void parseRefusesBadConfigurations() throws Exception {
        String v4 = asset("config-v4.json");
        for (String name : new String[]{"config-v1.json", "config-v2.json", "config-v3.json"}) {
            assertNull(parseError(asset(name)));
        }
        assertEquals("Configuration version must be 1, 2, 3 or 4.", parseError(v4.replace("\"version\": 4", "\"version\": 5")));
        // Each replace breaks exactly one rule in the version 4 asset, and the expected message
        // names that rule.
        assertEquals("Duplicate user ID.", parseError(v4.replace("\"id\": \"alex\",\n      \"name\": \"Alex Rivera\"", "\"id\": \"mali\",\n      \"name\": \"Alex Rivera\"")));
        assertEquals("Duplicate user mobile number.", parseError(v4.replace("+66 81 234 5678", "0898765432")));
        assertEquals("Invalid Lark webhook for Robin", parseError(v4.replace("hook/robin-4d09e7", "hook/robin?x=1")));
        assertEquals("Attendee color must use #RRGGBB.", parseError(v4.replace("\"birthday\": \"2019-11-03\"", "\"birthday\": \"2019-11-03\", \"color\": \"blue\"")));
        assertEquals("Birthday must use YYYY-MM-DD.", parseError(v4.replace("2019-11-03", "2019-11-3")));
        assertEquals("Unknown timezone.", parseError(v4.replace("Asia/Bangkok", "Mars/Base")));
        // feishu_enabled and lark_enabled set to different values are refused. The lark_ names
        // used alone are read back under their feishu_ names.
        assertEquals("Lark settings disagree.", parseError(v4.replace("\"feishu_enabled\": true", "\"feishu_enabled\": true, \"lark_enabled\": false")));
        JSONObject lark = NannyStore.parse(v4.replace("feishu_", "lark_"));
        assertTrue(lark.getJSONObject("settings").getBoolean("feishu_enabled"));
        assertTrue(lark.getJSONObject("shopping").getString("feishu_webhook").endsWith("shopping-2a6f18"));
    }

    @Test public void authenticateAnswersWrongSignedInOrAskForMobile() throws Exception {
        // Two mobiles whose passwords are the same today make the password ambiguous.
        HashMap<String, String> seen = new HashMap<>();
        String first = null, second = null;
        // Scans mobile numbers until two give the same password. The test treats passwords as four
        // digits, so a match turns up within 10001 numbers. first keeps the earlier mobile.
        for (int i = 0; second == null; i++) {
            String mobile = "0812" + String.format("%06d", i), password = NannyStore.passwordFor(mobile);
            if (seen.containsKey(password)) { first = seen.get(password); second = mobile; }
            seen.put(password, mobile);
        }
        JSONObject config = new JSONObject(asset("config-v4.json"));
        JSONArray users = config.getJSONArray("user");
        users.getJSONObject(0).put("mobile", first);
        users.getJSONObject(1).put("mobile", second);
        saveConfig(config.toString());
        NannyStore store = store();
        String password = NannyStore.passwordFor(first);
        // 0 means refused, 1 signed in and 2 asks for the mobile. The wrong password is one more
        // modulo 10000, so 9999 becomes 0000. A non-digit password is refused.
        assertEquals(0, store.authenticate(String.format("%04d", (Integer.parseInt(password) + 1) % 10000), ""));
        assertEquals(0, store.authenticate("12a4", ""));
        // The shared password with a blank mobile is ambiguous, so the store asks for the mobile.
        // With an unknown mobile it refuses and stays signed out.
        assertEquals(2, store.authenticate(password, " "));
        assertEquals(0, store.authenticate(password, "0899999999"));
        assertFalse(store.authenticated());
        assertEquals(1, store.authenticate(password, second));
        assertEquals("alex", store.user().getString("id"));
        // A freshly built store sees the sign-in, so it was saved. After switchUser it does not.
        assertTrue(store().authenticated());
        store.switchUser();
        assertFalse(store().authenticated());
    }
}
