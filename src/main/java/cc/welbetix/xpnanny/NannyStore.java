/*
 * Keeps the app's configuration, login state, care records and in-progress activities in one
 * private SharedPreferences file, and posts text messages to Lark/Feishu bot webhooks. The
 * constructor upgrades a stored config whose people match a bundled older asset, then validates
 * everything through parse, then restores the verified user. Later setters copy config, change the
 * copy, commit it together with config_identity, and only then replace config. configKey is a
 * fingerprint of the canonical config that prefixes per-config keys such as verified_ and device_,
 * so importing a different config drops the login and the device choice. Record and activity
 * methods are synchronized and reread their JSON arrays from preferences before writing them back.
 */
package cc.welbetix.xpnanny;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NannyStore {
    /**
     * Shared with callers in the package. Every persisted key lives here, and each write uses
     * commit so that a false result can be raised as an IOException.
     */
    final SharedPreferences prefs;
    /**
     * Current validated configuration. The setters replace it as a whole, and only after their
     * commit succeeds.
     */
    JSONObject config;
    /**
     * Identity of the config: config_identity when it is stored, otherwise the fingerprint. Each
     * config save writes it back, so edits and upgrades keep the verification and device keys that
     * hang off it.
     */
    private String configKey;
    /**
     * The user verified under configKey, or null. user() throws while it is null.
     */
    private JSONObject activeUser;

    /**
     * Throws when an asset cannot be read, the stored config fails parse, or a commit fails. No
     * later step runs after a failure.
     */
    NannyStore(Context context) throws Exception {
        prefs = context.getSharedPreferences("nanny_v1", Context.MODE_PRIVATE);
        String saved = prefs.getString("config", null);
        // A stored config whose people data equals the bundled version-1 asset in canonical form
        // is replaced by the version-2 asset, with the user's settings carried over. A config
        // whose people were edited is left alone.
        if (saved != null) {
            JSONObject current = parse(saved);
            JSONObject original = parse(readAsset(context, "config-v1.json"));
            // Copying through toString lets settings be removed for the comparison without
            // touching current, whose settings are carried into the migrated config below.
            JSONObject currentPeople = new JSONObject(current.toString());
            currentPeople.remove("settings");
            original.remove("settings");
            // canonical sorts keys, so key order in the saved text does not matter: {"b":1,"a":2}
            // and {"a":2,"b":1} both become {"a":2,"b":1,}.
            if (canonical(currentPeople).equals(canonical(original))) {
                JSONObject migrated = parse(readAsset(context, "config-v2.json"));
                migrated.put("settings", current.getJSONObject("settings"));
                saved = migrated.toString();
                // config_identity is removed so that the next block, which will now match the
                // version-2 asset, takes the identity from the fingerprint of this migrated
                // config.
                if (!prefs.edit().putString("config", saved).remove("config_identity").commit()) {
                    throw new IOException("Could not upgrade configuration.");
                }
            }
        }
        // The second upgrade step, from version 2 to version 3, also runs right after the first,
        // so a version-1 config reaches version 3 in a single start.
        if (saved != null) {
            JSONObject current = parse(saved);
            JSONObject original = parse(readAsset(context, "config-v2.json"));
            JSONObject currentPeople = new JSONObject(current.toString());
            currentPeople.remove("settings");
            original.remove("settings");
            if (canonical(currentPeople).equals(canonical(original))) {
                // The stored identity is kept, or else taken from the version-2 config before it
                // is replaced, so verification and device keys saved under it still resolve after
                // the upgrade.
                String identity = prefs.getString("config_identity", fingerprint(current));
                JSONObject migrated = parse(readAsset(context, "config-v3.json"));
                migrated.put("settings", current.getJSONObject("settings"));
                // Upgraded configs start with showAdultBirthday off. personVisible reads this flag
                // for adults on home when no explicit override exists.
                migrated.getJSONObject("settings").put("showAdultBirthday", false);
                saved = migrated.toString();
                if (!prefs.edit().putString("config", saved)
                        .putString("config_identity", identity)
                        .commit()) {
                    throw new IOException("Could not upgrade attendee configuration.");
                }
            }
        }
        // With nothing saved, a fresh install starts from the version-4 asset. Its identity is
        // then recomputed as its fingerprint on each start until some save writes config_identity.
        String json = saved != null ? saved : readAsset(context,
                "config-v4.json");
        // parse both validates and normalizes: lark_* keys are renamed to feishu_*, link-wrapped
        // webhooks are unwrapped and missing attendee colors are filled in. config therefore holds
        // the normalized form.
        config = parse(json);
        // When no identity is stored, the fingerprint is taken from the normalized config, which
        // can differ from a fingerprint of the raw saved text.
        configKey = prefs.getString("config_identity", fingerprint(config));
        // For version 2 and later, one specific user entry, matched by both id and name, gets a
        // fixed device appended when none of its devices has that id or name ignoring case. The
        // change is saved at once under the current identity.
        if (config.getInt("version") >= 2) {
            // Make sure this user's phone is listed among their devices.
            JSONArray users = config.getJSONArray("user");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if ("alex".equals(user.optString("id"))
                        && "Alex Rivera".equals(user.optString("name"))) {
                    JSONArray devices = user.getJSONArray("device");
                    boolean found = false;
                    for (int j = 0; j < devices.length(); j++) {
                        JSONObject device = devices.getJSONObject(j);
                        found |= "utnp3".equalsIgnoreCase(device.optString("id"))
                                || "utNP3".equalsIgnoreCase(device.optString("name"));
                    }
                    if (!found) {
                        devices.put(new JSONObject().put("id", "utnp3")
                                .put("name", "utNP3"));
                        if (!prefs.edit().putString("config", config.toString())
                                .putString("config_identity", configKey)
                                .commit()) {
                            throw new IOException("Could not add phone.");
                        }
                    }
                }
            }
        }
        // One specific attendee id that still has a particular stored color is switched to the
        // value defaultColor returns for that id. attendees returns the live array, so the edit
        // lands in config, which is saved only when something changed.
        JSONArray people = attendees(config);
        boolean changedPerson = false;
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.optString("id").equals("alex")
                    && person.optString("color").equalsIgnoreCase("#173B75")) {
                person.put("color", "#0000FF");
                changedPerson = true;
            }
        }
        if (changedPerson
                && !prefs.edit().putString("config", config.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not update attendee color.");
        }
        // Runs last, so the verified user is looked up in the final config under the final
        // configKey.
        restoreUser();
    }

    /**
     * Reads a bundled asset fully into memory in 4 KiB chunks and decodes it as UTF-8.
     * try-with-resources closes the stream even when reading fails.
     */
    private static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Validates a config and returns it normalized; it mutates the parsed object while doing so. A
     * broken rule throws an Exception with a user-facing message. A missing required key throws
     * JSONException from the getters.
     */
    static JSONObject parse(String json) throws Exception {
        // Every byte-order mark is dropped, and a backslash before an underscore is removed. \_ is
        // not a valid JSON escape and would otherwise make the parse fail.
        JSONObject value = new JSONObject(json.replace("\ufeff", "").replace("\\_", "_"));
        int version = value.getInt("version");
        if (version != 1 && version != 2 && version != 3 && version != 4) {
            throw new Exception("Configuration version must be 1, 2, 3 or 4.");
        }
        // Only version 1 has a top-level device object shared by all users. For other versions
        // this loop runs over an empty array.
        for (String key : version == 1
                ? new String[]{"device"} : new String[0]) {
            JSONObject account = value.getJSONObject(key);
            required(account, "id");
            required(account, "name");
        }
        // users() accepts a users array, a user array or a single user object, and the result must
        // not be empty.
        JSONArray users = users(value);
        if (users.length() == 0) {
            throw new Exception("At least one user is required.");
        }
        HashSet<String> userIds = new HashSet<>();
        // Mobiles are compared after normalizePhone, so "012 345" and "12345" count as the same
        // number.
        HashSet<String> mobiles = new HashSet<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            for (String key : new String[]{"id", "name", "role", "mobile"}) {
                required(user, key);
            }
            if (!userIds.add(user.getString("id"))) {
                throw new Exception("Duplicate user ID.");
            }
            String mobile = normalizePhone(user.getString("mobile"));
            if (!mobiles.add(mobile)) {
                throw new Exception("Duplicate user mobile number.");
            }
            // Device ids must be unique within each user. In version 1 every user is checked
            // against the same shared device.
            JSONArray devices = devices(value, user);
            if (devices.length() == 0) {
                throw new Exception("At least one device is required per user.");
            }
            HashSet<String> deviceIds = new HashSet<>();
            for (int j = 0; j < devices.length(); j++) {
                JSONObject device = devices.getJSONObject(j);
                required(device, "id");
                required(device, "name");
                if (!deviceIds.add(device.getString("id"))) {
                    throw new Exception("Duplicate device ID for user.");
                }
            }
        }
        // Version 3 and later call the people list attendee; older versions call it children.
        // Household entries are checked in the same loop, and every entry in both lists must also
        // be a valid webhook target.
        for (String key : new String[]{
                version >= 3 ? "attendee" : "children", "household"}) {
            JSONArray values = value.getJSONArray(key);
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                required(item, "id");
                if (!ids.add(item.getString("id"))) {
                    throw new Exception("Duplicate ID in " + key);
                }
                validateTarget(item);
                if (key.equals("attendee")) {
                    required(item, "birthday");
                    // The return value of Birthdays.date is discarded.
                    Birthdays.date(item.getString("birthday"));
                    // A missing color is filled from defaultColor before the format check. The
                    // stored color must be # followed by exactly six hex digits: #0000ff passes
                    // and #00f fails.
                    if (!item.has("color")) {
                        item.put("color", defaultColor(item.getString("id")));
                    }
                    if (!item.getString("color").matches("#[0-9a-fA-F]{6}")) {
                        throw new Exception("Attendee color must use #RRGGBB.");
                    }
                }
            }
        }
        // The shopping target is validated and normalized in the same way as the people targets.
        validateTarget(value.getJSONObject("shopping"));
        JSONObject settings = value.getJSONObject("settings");
        if (settings.has("milkCartons")) {
            validateMilkCartons(settings.getJSONArray("milkCartons"));
        }
        // lark_enabled is an alias. It must be boolean, it must equal feishu_enabled when both are
        // present, and it is then kept only as feishu_enabled. exportConfig renames it back.
        if (settings.has("lark_enabled")) {
            if (!(settings.get("lark_enabled") instanceof Boolean)) {
                throw new Exception("lark_enabled must be true or false.");
            }
            if (settings.has("feishu_enabled")
                    && !settings.get("feishu_enabled")
                    .equals(settings.get("lark_enabled"))) {
                throw new Exception("Lark settings disagree.");
            }
            settings.put("feishu_enabled", settings.get("lark_enabled"));
            settings.remove("lark_enabled");
        }
        // Only the attendee and household lists under careTypes are validated; any other keys
        // there are left as they are.
        if (settings.has("careTypes")) {
            JSONObject types = settings.getJSONObject("careTypes");
            for (String category : new String[]{"attendee", "household"}) {
                if (types.has(category)) {
                    CareTypes.validate(types.getJSONArray(category));
                }
            }
        }
        // homeVisibility and attendeeVisibility map attendee ids to booleans, and personVisible
        // reads them.
        for (String prefix : new String[]{"home", "attendee"}) {
            if (!settings.has(prefix + "Visibility")) continue;
            JSONObject visibility = settings.getJSONObject(prefix + "Visibility");
            Iterator<String> ids = visibility.keys();
            while (ids.hasNext()) {
                if (!(visibility.get(ids.next()) instanceof Boolean)) {
                    throw new Exception("Visibility values must be true or false.");
                }
            }
        }
        // visibleAdults must hold distinct strings. setAdultVisible keeps this true by removing an
        // id before it appends it.
        if (settings.has("visibleAdults")) {
            JSONArray ids = settings.getJSONArray("visibleAdults");
            HashSet<String> unique = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                if (!(ids.get(i) instanceof String) || !unique.add(ids.getString(i))) {
                    throw new Exception("visibleAdults must contain unique attendee IDs.");
                }
            }
        }
        if (settings.has("showAdultBirthday")
                && !(settings.get("showAdultBirthday") instanceof Boolean)) {
            throw new Exception("showAdultBirthday must be true or false.");
        }
        if (settings.has("keep_screen_on")
                && !(settings.get("keep_screen_on") instanceof Boolean)) {
            throw new Exception("keep_screen_on must be true or false.");
        }
        if (settings.has("follow_device_timezone")
                && !(settings.get("follow_device_timezone") instanceof Boolean)) {
            throw new Exception("follow_device_timezone must be true or false.");
        }
        // language is required, and only en is accepted.
        if (!"en".equals(settings.getString("language"))) {
            throw new Exception("This build currently supports language: en.");
        }
        // timezone is required and must be an id that TimeZone lists, so timeZone() later gets an
        // id it can resolve.
        if (!Arrays.asList(TimeZone.getAvailableIDs())
                .contains(settings.getString("timezone"))) {
            throw new Exception("Unknown timezone.");
        }
        // These two flags are mandatory. settings.get throws JSONException when either one is
        // missing, and a non-boolean value fails here. feishu_enabled may have come from the lark
        // alias above.
        for (String key : new String[]{"feishu_enabled", "save_local_records"}) {
            if (!(settings.get(key) instanceof Boolean)) {
                throw new Exception(key + " must be true or false.");
            }
        }
        return value;
    }

    /**
     * Requires a string value with some non-whitespace content. A number such as 12 fails the
     * instanceof check, and a missing key throws JSONException from get.
     */
    private static void required(JSONObject object, String key) throws Exception {
        if (!(object.get(key) instanceof String) || object.getString(key).trim().isEmpty()) {
            throw new Exception(key + " must be a non-empty string.");
        }
    }

    /**
     * Normalizes a webhook target in place. The lark_webhook alias becomes feishu_webhook, and the
     * URL is checked and stored trimmed.
     */
    private static void validateTarget(JSONObject target) throws Exception {
        if (target.has("lark_webhook")) {
            if (target.has("feishu_webhook")
                    && !target.get("lark_webhook")
                    .equals(target.get("feishu_webhook"))) {
                throw new Exception("Webhook settings disagree.");
            }
            target.put("feishu_webhook", target.get("lark_webhook"));
            target.remove("lark_webhook");
        }
        required(target, "name");
        required(target, "feishu_webhook");
        String webhookText = target.getString("feishu_webhook").trim();
        // Link text of the form [label](url) is reduced to the part between "](" and the final
        // ")". For "[a](b)" the substring starts two characters after "](" and stops before the
        // last character, giving b.
        if (webhookText.startsWith("[") && webhookText.contains("](")
                && webhookText.endsWith(")")) {
            webhookText = webhookText.substring(
                    webhookText.indexOf("](") + 2, webhookText.length() - 1);
        }
        // URI throws URISyntaxException for malformed text, and that exception becomes the failure
        // for this target.
        URI webhook = new URI(webhookText);
        // The URL is accepted only when all of these hold: scheme https, one of the two
        // Lark/Feishu open-platform hosts, no user info, no explicit port, no query, no fragment,
        // and a bot hook path ending in letters, digits or hyphens.
        if (!"https".equals(webhook.getScheme())
                || (!"open.larksuite.com".equals(webhook.getHost())
                && !"open.feishu.cn".equals(webhook.getHost()))
                || webhook.getUserInfo() != null || webhook.getPort() != -1
                || webhook.getQuery() != null || webhook.getFragment() != null
                || !webhook.getPath().matches("/open-apis/bot/v2/hook/[A-Za-z0-9-]+")) {
            throw new Exception("Invalid Lark webhook for " + target.getString("name"));
        }
        // The unwrapped, trimmed URL replaces the stored text, so send later receives a bare URL.
        target.put("feishu_webhook", webhookText);
    }

    /**
     * Replaces the whole config. The identity becomes the fingerprint of the imported config, so
     * verification and device choices saved under another identity stop applying. The fields
     * change only after the commit succeeds.
     */
    void importConfig(String json) throws Exception {
        JSONObject next = parse(json);
        String identity = fingerprint(next);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", identity).commit()) {
            throw new IOException("Could not save configuration.");
        }
        config = next;
        configKey = identity;
        // restoreUser looks up the verified user under the new key. When the identity changed,
        // this leaves no verified user.
        restoreUser();
    }

    /**
     * Returns the live array inside config, so edits to it change config in memory. The
     * constructor relies on this when it recolors an attendee before saving.
     */
    static JSONArray attendees(JSONObject config) throws JSONException {
        return config.getJSONArray(config.getInt("version") >= 3
                ? "attendee" : "children");
    }

    /**
     * Color used when an attendee has none. Ids not listed get the default branch.
     */
    static String defaultColor(String id) {
        switch (id) {
            case "robin": return "#FFA1C3";
            case "alex": return "#0000FF";
            case "casey": return "#009B77";
            case "drew": return "#EF8A24";
            default: return "#72B7FF";
        }
    }

    /**
     * Returns a fresh copy of one category's care types, built from saved settings or from
     * CareTypes.defaults, with several adjustments applied. For attendee it may commit
     * preferences, so a call is not always read-only.
     */
    JSONArray careTypes(String category) throws Exception {
        JSONObject saved = config.getJSONObject("settings").optJSONObject("careTypes");
        JSONArray result = saved == null || saved.optJSONArray(category) == null
                ? CareTypes.defaults(category)
                : new JSONArray(saved.getJSONArray(category).toString());
        if (category.equals("attendee")) {
            for (int i = 0; i < result.length(); i++) {
                JSONObject item = result.getJSONObject(i);
                String id = item.optString("id");
                String name = item.optString("name");
                // Built-in names are renamed only while both the id and the name still hold the
                // old text. A type the user renamed keeps its name.
                if (id.equals("Shopping Mall") && name.equals("Shopping Mall")) {
                    item.put("name", "Mall");
                }
                if (id.equals("Reading") && name.equals("Reading")) {
                    item.put("name", "Read");
                }
                if (id.equals("friend") && name.equals("friend")) {
                    item.put("name", "Friend");
                }
            }
            // Two types are appended as enabled text-input types unless an existing type has that
            // id or, ignoring case, that name. A custom type named "haircut" therefore blocks
            // adding Haircut.
            for (String added : new String[]{"Haircut", "Drive"}) {
                boolean found = false;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    found |= item.optString("id").equals(added)
                            || item.optString("name").equalsIgnoreCase(added);
                }
                if (!found) {
                    result.put(new JSONObject().put("id", added).put("name", added)
                            .put("input", "text").put("enabled", true));
                }
            }
            // One-time reorder for attendee lists that do not yet carry the care-order flag. The
            // listed ids come first in the listed order, everything else follows in its current
            // order, and the result is saved. For example, [Bath, Cry, Custom] becomes [Cry, Bath,
            // Custom]. saveCareTypes sets the flag, so the reorder runs only once.
            if (!config.getJSONObject("settings")
                    .optBoolean("careOrder20260912", false)) {
                JSONArray ordered = new JSONArray();
                HashSet<String> seen = new HashSet<>();
                for (String id : new String[]{"Note", "Cry", "Milk", "Reading",
                        "Meal", "Diaper", "Outdoor", "Bath", "Sleep"}) {
                    for (int i = 0; i < result.length(); i++) {
                        if (result.getJSONObject(i).getString("id").equals(id)) {
                            ordered.put(result.getJSONObject(i));
                            seen.add(id);
                        }
                    }
                }
                for (int i = 0; i < result.length(); i++) {
                    if (!seen.contains(result.getJSONObject(i).getString("id"))) {
                        ordered.put(result.getJSONObject(i));
                    }
                }
                saveCareTypes(category, ordered);
                result = ordered;
            }
        }
        if (category.equals("household")) {
            // Water types are never offered for the household.
            for (int i = result.length() - 1; i >= 0; i--) {
                JSONObject item = result.getJSONObject(i);
                if (item.optString("input").equals("water")
                        || item.optString("id").equals("Water")
                        || item.optString("name").equalsIgnoreCase("Water")) {
                    result.remove(i);
                }
            }
        }
        return result;
    }

    /**
     * Applies a new order to the enabled care types only, and disabled types keep their positions.
     * For example, [A on, B off, C on] with ids [C, A] becomes [C, B, A].
     */
    void reorderCareTypes(String category, java.util.List<String> ids)
            throws Exception {
        JSONArray current = careTypes(category);
        JSONArray next = new JSONArray();
        HashMap<String, JSONObject> enabled = new HashMap<>();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.getJSONObject(i);
            if (item.getBoolean("enabled")) {
                enabled.put(item.getString("id"), item);
            }
        }
        // The two size checks plus containsAll reject ids that are missing, extra or repeated, as
        // happens when the list was built from a different set of types than the current one.
        if (ids.size() != enabled.size() || new HashSet<>(ids).size() != enabled.size()
                || !enabled.keySet().containsAll(ids)) {
            throw new IOException("Care types changed. Reopen the page.");
        }
        int enabledIndex = 0;
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.getJSONObject(i);
            next.put(item.getBoolean("enabled")
                    ? enabled.get(ids.get(enabledIndex++)) : item);
        }
        saveCareTypes(category, next);
    }

    /**
     * Validates the list, then writes it into a deep copy of config, so config changes only if the
     * commit succeeds. Saving the attendee list also sets the care-order flag, so careTypes will
     * not reorder it again.
     */
    void saveCareTypes(String category, JSONArray types) throws Exception {
        CareTypes.validate(types);
        JSONObject next = new JSONObject(config.toString());
        JSONObject settings = next.getJSONObject("settings");
        JSONObject all = settings.optJSONObject("careTypes");
        if (all == null) all = new JSONObject();
        all.put(category, new JSONArray(types.toString()));
        settings.put("careTypes", all);
        if (category.equals("attendee")) settings.put("careOrder20260912", true);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save types.");
        }
        config = next;
    }

    /**
     * Returns the saved carton array held inside config, not a copy, or a new empty array when
     * none is saved. settings is not null-checked; parse requires it to be present.
     */
    JSONArray milkCartons() {
        JSONArray saved = config.optJSONObject("settings")
                .optJSONArray("milkCartons");
        return saved == null ? new JSONArray() : saved;
    }

    /**
     * Checks user-defined carton milk types. Names are compared case-insensitively with each other
     * and with three built-in names, so a custom entry cannot repeat a built-in one.
     */
    static void validateMilkCartons(JSONArray cartons) throws Exception {
        HashSet<String> names = new HashSet<>();
        for (String name : new String[]{"Chokchai Farm", "Foremost Omega",
                "Thai-Danmark LacFree Omega"}) {
            names.add(name.toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < cartons.length(); i++) {
            JSONObject carton = cartons.getJSONObject(i);
            Object rawName = carton.get("name");
            Object rawMl = carton.get("ml");
            // Both fields must be JSON strings: ml given as the number 120 is rejected while "120"
            // passes. get throws when either key is missing.
            if (!(rawName instanceof String name) || !(rawMl instanceof String ml)) {
                throw new IOException("Enter a name and whole-number ml.");
            }
            // Names must be non-blank, already trimmed, and free of line breaks and the middle
            // dot.
            if (name.trim().isEmpty() || !name.equals(name.trim())
                    || name.contains("\u00b7") || name.contains("\n")
                    || name.contains("\r")) {
                throw new IOException("Enter a name without line breaks or \u00b7.");
            }
            if (!names.add(name.toLowerCase(Locale.ROOT))) {
                throw new IOException("This Carton milk name already exists.");
            }
            // ml may be blank. Otherwise it must be a positive integer without leading zeros, so
            // "0120" and "0" fail.
            if (!ml.isEmpty() && !ml.matches("[1-9][0-9]*")) {
                throw new IOException("Default ml must be a positive whole number, or left blank.");
            }
        }
    }

    /**
     * Validates the cartons and stores a copy of them. The commit runs under the current identity
     * before config is replaced.
     */
    void saveMilkCartons(JSONArray cartons) throws Exception {
        validateMilkCartons(cartons);
        JSONObject next = new JSONObject(config.toString());
        next.getJSONObject("settings").put("milkCartons",
                new JSONArray(cartons.toString()));
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save Carton milk types.");
        }
        config = next;
    }

    /**
     * For the Carton method, returns the default sources followed by saved carton names that are
     * not already present, ignoring case, in saved order. Other methods get the CareValues list
     * unchanged.
     */
    String[] milkSources(String method) {
        String[] defaults = CareValues.milkSources(method);
        if (!method.equals("Carton")) return defaults;
        JSONArray saved = milkCartons();
        java.util.ArrayList<String> sources =
                new java.util.ArrayList<>(Arrays.asList(defaults));
        for (int i = 0; i < saved.length(); i++) {
            String name = saved.optJSONObject(i).optString("name");
            boolean duplicate = false;
            for (String source : sources) {
                duplicate |= source.equalsIgnoreCase(name);
            }
            if (!duplicate) {
                sources.add(name);
            }
        }
        return sources.toArray(new String[0]);
    }

    /**
     * A saved carton matching source, ignoring case, is checked first. A match with a blank ml
     * returns null instead of falling through, so it overrides any built-in default for that name.
     * Non-Carton methods always return null.
     */
    String milkDefault(String method, String source) {
        if (!method.equals("Carton")) return null;
        JSONArray saved = milkCartons();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject carton = saved.optJSONObject(i);
            if (carton.optString("name").equalsIgnoreCase(source)) {
                return carton.optString("ml").isEmpty() ? null
                        : carton.optString("ml");
            }
        }
        return CareValues.milkDefault(source);
    }

    /**
     * An explicit override in the context's visibility map wins. Otherwise non-adults are shown.
     * Adults follow showAdultBirthday on home and the visibleAdults list in any other context. The
     * contexts that parse validates are home and attendee.
     */
    boolean personVisible(JSONObject person, String context,
                          String today) throws Exception {
        JSONObject saved = config.getJSONObject("settings")
                .optJSONObject(context + "Visibility");
        String id = person.getString("id");
        if (saved != null && saved.has(id)) {
            return saved.getBoolean(id);
        }
        return !Birthdays.adult(person, today)
                || (context.equals("home")
                ? enabled("showAdultBirthday") : adultVisible(id));
    }

    /**
     * Stores an override for one person in one context, on a config copy. personVisible then
     * prefers it over the default rules.
     */
    void setPersonVisible(String id, String context, boolean visible)
            throws Exception {
        JSONObject next = new JSONObject(config.toString());
        JSONObject settings = next.getJSONObject("settings");
        JSONObject saved = settings.optJSONObject(context + "Visibility");
        if (saved == null) saved = new JSONObject();
        saved.put(id, visible);
        settings.put(context + "Visibility", saved);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save visibility.");
        }
        config = next;
    }

    /**
     * True only when id appears in visibleAdults. A missing list means no adult is listed.
     */
    boolean adultVisible(String id) {
        JSONArray visible = config.optJSONObject("settings")
                .optJSONArray("visibleAdults");
        if (visible != null) {
            for (int i = 0; i < visible.length(); i++) {
                if (id.equals(visible.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds visibleAdults without id and appends id when visible. Repeated calls therefore
     * never create the duplicates that parse would reject.
     */
    void setAdultVisible(String id, boolean visible) throws Exception {
        JSONObject next = new JSONObject(config.toString());
        JSONArray old = next.getJSONObject("settings")
                .optJSONArray("visibleAdults");
        JSONArray adults = new JSONArray();
        if (old != null) {
            for (int i = 0; i < old.length(); i++) {
                if (!id.equals(old.getString(i))) {
                    adults.put(old.getString(i));
                }
            }
        }
        if (visible) {
            adults.put(id);
        }
        next.getJSONObject("settings").put("visibleAdults", adults);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save adult visibility.");
        }
        config = next;
    }

    /**
     * Produces JSON, indented by two spaces, that parse can read back. The effective care types,
     * after careTypes' adjustments, are written in, and for version 3 and later the feishu keys
     * are renamed to their lark aliases. The careTypes call may itself commit the one-time
     * reorder.
     */
    String exportConfig() throws Exception {
        // Works on a copy, so renaming keys does not alter config.
        JSONObject exported = new JSONObject(config.toString());
        JSONObject types = new JSONObject()
                .put("attendee", careTypes("attendee"))
                .put("household", careTypes("household"));
        exported.getJSONObject("settings").put("careTypes", types);
        if (exported.getInt("version") >= 3) {
            JSONArray attendees = attendees(exported);
            for (int i = 0; i < attendees.length(); i++) {
                exportTarget(attendees.getJSONObject(i));
            }
            JSONArray household = exported.getJSONArray("household");
            for (int i = 0; i < household.length(); i++) {
                exportTarget(household.getJSONObject(i));
            }
            exportTarget(exported.getJSONObject("shopping"));
            JSONObject settings = exported.getJSONObject("settings");
            // remove returns the old value, and put stores it under the alias key.
            settings.put("lark_enabled", settings.remove("feishu_enabled"));
        }
        return exported.toString(2);
    }

    /**
     * Moves the webhook value to the lark_webhook key; parse maps it back when the export is
     * imported.
     */
    private static void exportTarget(JSONObject target) throws Exception {
        target.put("lark_webhook", target.remove("feishu_webhook"));
    }

    /**
     * Precedence is a users array, then a user array, then a single user object wrapped in a
     * one-element array. getJSONObject throws when none of these exists.
     */
    static JSONArray users(JSONObject config) throws JSONException {
        if (config.has("users")) {
            return config.getJSONArray("users");
        }
        return config.optJSONArray("user") != null
                ? config.getJSONArray("user")
                : new JSONArray().put(config.getJSONObject("user"));
    }

    /**
     * Version 1 shares the top-level device among all users. Later versions read the user's
     * device, which may be an array or one object, and a single object is wrapped in an array.
     */
    static JSONArray devices(JSONObject config, JSONObject user)
            throws JSONException {
        Object value = config.getInt("version") == 1
                ? config.getJSONObject("device") : user.get("device");
        return value instanceof JSONArray array ? array
                : new JSONArray().put(value);
    }

    /**
     * The chosen device is stored per config identity and user id. If no choice is stored, or the
     * stored id is no longer listed, a sole device is picked automatically and several devices
     * give null. Throws IllegalStateException when no user is verified.
     */
    JSONObject device() throws Exception {
        JSONArray devices = devices(config, user());
        String saved = prefs.getString("device_" + configKey + "_"
                + user().getString("id"), "");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(saved)) {
                return devices.getJSONObject(i);
            }
        }
        return devices.length() == 1 ? devices.getJSONObject(0) : null;
    }

    /**
     * Only ids in the verified user's device list are stored. Anything else throws without
     * touching preferences.
     */
    void selectDevice(String id) throws Exception {
        JSONArray devices = devices(config, user());
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) {
                if (!prefs.edit().putString("device_" + configKey + "_"
                        + user().getString("id"), id).commit()) {
                    throw new IOException("Could not save device.");
                }
                return;
            }
        }
        throw new Exception("Unknown device.");
    }

    /**
     * Strips whitespace, parentheses, plus signs and hyphens, requires 2 to 20 digits, then drops
     * one leading zero. For example, " (012) 34-5" becomes "012345" and then "12345", while "+0"
     * fails because it has one digit.
     */
    static String normalizePhone(String value) throws Exception {
        String normalized = value.trim().replaceAll("[\\s()+-]", "");
        if (!normalized.matches("[0-9]{2,20}")) {
            throw new Exception("Mobile number must contain 2 to 20 digits.");
        }
        return normalized.startsWith("0") ? normalized.substring(1) : normalized;
    }

    /**
     * Today's code uses the calendar date in the Asia/Bangkok zone regardless of device or config
     * time zone, so the code changes at midnight in that zone.
     */
    static String passwordFor(String mobile) throws Exception {
        java.text.SimpleDateFormat formatter =
                new java.text.SimpleDateFormat("yyyyMMdd", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        return passwordFor(mobile, formatter.format(new Date()));
    }

    /**
     * The code is the last four digits of the integer square root of (normalized mobile + date
     * read as a number) × 10^8, padded with zeros. For example, if mobile plus date were 2, the
     * value is 200000000, its root rounds down to 14142, and the code is "4142". A root ending in
     * 0042 gives "0042". date must be all digits, or BigInteger throws.
     */
    static String passwordFor(String mobile, String date) throws Exception {
        BigInteger value = new BigInteger(normalizePhone(mobile))
                .add(new BigInteger(date))
                .multiply(new BigInteger("100000000"));
        BigInteger low = BigInteger.ZERO;
        // high is a power of two above the square root. value < 2^bitLength, so its root is below
        // 2^((bitLength+1)/2), and one extra doubling keeps high*high > value.
        BigInteger high = BigInteger.ONE.shiftLeft((value.bitLength() + 1) / 2 + 1);
        // Integer square root by binary search.
        while (high.subtract(low).compareTo(BigInteger.ONE) > 0) {
            BigInteger mid = low.add(high).shiftRight(1);
            if (mid.multiply(mid).compareTo(value) <= 0) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return String.format(Locale.US, "%04d",
                low.mod(BigInteger.valueOf(10_000)).intValue());
    }

    /**
     * Builds deterministic text for a JSON value. Object keys are sorted, every member and element
     * is followed by a comma, strings are quoted, and other values use String.valueOf. For
     * example, {"b":[1],"a":"x"} becomes {"a":"x","b":[1,],}. Key order never affects comparisons
     * or fingerprints, but 1 and 1.0 produce different text.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            TreeSet<String> keys = new TreeSet<>();
            object.keys().forEachRemaining(keys::add);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                text.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.get(key))).append(',');
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                text.append(canonical(array.get(i))).append(',');
            }
            return text.append(']').toString();
        }
        return value instanceof String string ? JSONObject.quote(string)
                : String.valueOf(value);
    }

    /**
     * Returns SHA-256 of the canonical UTF-8 text as 64 lowercase hex characters. Masking with 255
     * turns each byte into 0 to 255, so it prints as exactly two digits.
     */
    private static String fingerprint(JSONObject config) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical(config)
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte value : digest) {
            text.append(String.format(Locale.US, "%02x", value & 255));
        }
        return text.toString();
    }

    /**
     * Looks up the user id saved under verified_ plus configKey. With no saved id, or no user
     * matching it, the session stays unverified.
     */
    private void restoreUser() throws Exception {
        activeUser = null;
        String saved = prefs.getString("verified_" + configKey, null);
        JSONArray users = users(config);
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(saved)) {
                activeUser = users.getJSONObject(i);
            }
        }
    }

    boolean authenticated() {
        return activeUser != null;
    }

    JSONObject user() {
        if (activeUser == null) {
            throw new IllegalStateException("Please verify your password first.");
        }
        return activeUser;
    }

    /**
     * Returns 1 when one user is chosen and saved as verified. Returns 2 when several users share
     * this four-digit code and responsibleMobile is blank. Returns 0 otherwise. Codes are only
     * four digits, so different mobiles can yield the same code on a given day, and a second
     * mobile then decides.
     */
    int authenticate(String password, String responsibleMobile) throws Exception {
        if (!password.matches("[0-9]{4}")) return 0;
        JSONArray users = users(config);
        java.util.ArrayList<JSONObject> matches = new java.util.ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (password.equals(passwordFor(user.getString("mobile")))) {
                matches.add(user);
            }
        }
        if (matches.isEmpty()) return 0;
        JSONObject chosen = matches.get(0);
        if (matches.size() > 1) {
            // With several matches, the responsible mobile is normalized and compared with each
            // match's normalized mobile. An unreadable number, or one matching none of them, gives
            // 0.
            if (responsibleMobile.trim().isEmpty()) return 2;
            String responsible;
            try {
                responsible = normalizePhone(responsibleMobile);
            } catch (Exception ignored) {
                return 0;
            }
            chosen = null;
            for (JSONObject user : matches) {
                if (normalizePhone(user.getString("mobile")).equals(responsible)) {
                    chosen = user;
                }
            }
            if (chosen == null) return 0;
        }
        // Writing config_identity here also persists the identity of a fresh install, whose key
        // had until now only been computed.
        if (!prefs.edit().putString("verified_" + configKey, chosen.getString("id"))
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save verification.");
        }
        activeUser = chosen;
        return 1;
    }

    /**
     * Clears only the verification for the current identity; device choices stay stored.
     */
    void switchUser() throws Exception {
        if (!prefs.edit().remove("verified_" + configKey).commit()) {
            throw new IOException("Could not switch user.");
        }
        activeUser = null;
    }

    /**
     * Missing flags read as false through optBoolean.
     */
    boolean enabled(String id) {
        return config.optJSONObject("settings").optBoolean(id);
    }

    /**
     * Sets any boolean setting using the copy, commit, then replace order. id is not validated.
     */
    void setFlag(String id, boolean enabled) throws Exception {
        JSONObject next = new JSONObject(config.toString());
        next.getJSONObject("settings").put(id, enabled);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save settings.");
        }
        config = next;
    }

    /**
     * Returns the device's default zone when follow_device_timezone is true. Otherwise it returns
     * the stored id, with Asia/Bangkok used when timezone is absent.
     */
    TimeZone timeZone() {
        return enabled("follow_device_timezone") ? TimeZone.getDefault()
                : TimeZone.getTimeZone(config.optJSONObject("settings")
                .optString("timezone", "Asia/Bangkok"));
    }

    /**
     * Rejects unknown ids, then stores the zone and turns off following the device, so timeZone()
     * returns the stored zone.
     */
    void setFixedTimezone(String id) throws Exception {
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) {
            throw new Exception("Unknown timezone.");
        }
        JSONObject next = new JSONObject(config.toString());
        next.getJSONObject("settings").put("timezone", id)
                .put("follow_device_timezone", false);
        if (!prefs.edit().putString("config", next.toString())
                .putString("config_identity", configKey).commit()) {
            throw new IOException("Could not save timezone.");
        }
        config = next;
    }

    /**
     * Current date and time in timeZone() with a numeric offset, ending for example in "14:05:09
     * +07:00".
     */
    String now() {
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss XXX", Locale.US);
        formatter.setTimeZone(timeZone());
        return formatter.format(new Date());
    }

    /**
     * Each call parses a new array from preferences, so callers get an independent copy and must
     * save changes through the methods below. A missing key gives an empty list.
     */
    synchronized JSONArray records() throws JSONException {
        return new JSONArray(prefs.getString("records", "[]"));
    }

    /**
     * Replaces the first record with the same id in place, keeping its position, or appends the
     * record when no id matches.
     */
    synchronized void saveRecord(JSONObject record) throws Exception {
        JSONArray records = records();
        boolean replaced = false;
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("id")
                    .equals(record.getString("id"))) {
                records.put(i, record);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            records.put(record);
        }
        if (!prefs.edit().putString("records", records.toString()).commit()) {
            throw new IOException("Could not save record.");
        }
    }

    /**
     * Appends all records in one commit, without checking their ids.
     */
    synchronized void saveRecords(java.util.List<JSONObject> added)
            throws Exception {
        JSONArray all = records();
        for (JSONObject record : added) {
            all.put(record);
        }
        if (!prefs.edit().putString("records", all.toString()).commit()) {
            throw new IOException("Could not save records.");
        }
    }

    /**
     * In-progress activities, stored apart from history. commitCare adds start records here and
     * removes them on end.
     */
    synchronized JSONArray ongoing() throws JSONException {
        return new JSONArray(prefs.getString("ongoing", "[]"));
    }

    /**
     * care_type_id wins over type, so records carrying either key for the same type compare equal.
     */
    private static String careType(JSONObject record) {
        return record.optString("care_type_id", record.optString("type"));
    }

    /**
     * A "baby" category is treated as attendee, so records using that category match current ones.
     */
    private static String careCategory(JSONObject record) {
        String category = record.optString("category");
        return category.equals("baby") ? "attendee" : category;
    }

    /**
     * Two records are the same care when category, target_id and type agree after those mappings.
     * This decides duplicates in ongoing and lookups in history.
     */
    static boolean sameCare(JSONObject left, JSONObject right) {
        return careCategory(left).equals(careCategory(right))
                && left.optString("target_id")
                .equals(right.optString("target_id"))
                && careType(left).equals(careType(right));
    }

    /**
     * Returns the first ongoing activity matching record, or null.
     */
    synchronized JSONObject activeCare(JSONObject record) throws Exception {
        JSONArray ongoing = ongoing();
        for (int i = 0; i < ongoing.length(); i++) {
            if (sameCare(ongoing.getJSONObject(i), record)) {
                return ongoing.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Builds the cache key as a JSON array string, for example ["attendee","a1","Milk"]. The JSON
     * quoting keeps values that contain commas from running together.
     */
    private static String detailKey(JSONObject record) {
        return new JSONArray().put(careCategory(record))
                .put(record.optString("target_id"))
                .put(careType(record)).toString();
    }

    /**
     * Builds the same key as detailKey with care_phase appended, for example
     * ["attendee","a1","Milk","start"], so start and end notes are cached separately.
     */
    private static String phaseDetailKey(JSONObject record) {
        return new JSONArray().put(careCategory(record))
                .put(record.optString("target_id"))
                .put(careType(record))
                .put(record.optString("care_phase")).toString();
    }

    /**
     * Reads the flag that commitCare stores when a start record has same_milk_content, defaulting
     * to false. The key object sets type, which careType falls back to.
     */
    boolean sameMilkContent(String category, String targetId,
                            String type) throws Exception {
        JSONObject key = new JSONObject().put("category", category)
                .put("target_id", targetId).put("type", type);
        return prefs.getBoolean("same_milk_content_" + detailKey(key),
                false);
    }

    /**
     * While a matching activity flagged same_milk_content is running, its start note is offered
     * for the end as well, with noData shown as empty. Otherwise the end note is looked up like
     * any other detail.
     */
    String milkEndDetails(String category, String targetId,
                          String type) throws Exception {
        JSONObject key = new JSONObject().put("category", category)
                .put("target_id", targetId).put("type", type);
        JSONObject active = activeCare(key);
        if (active != null && active.optBoolean("same_milk_content", false)) {
            return active.optString("note").equals("noData")
                    ? "" : active.optString("note");
        }
        return lastDetails(category, targetId, type, "end");
    }

    /**
     * Looks for the last note of one phase in this order: the per-phase cache, then, for start
     * only, the running activity's note, then the newest history record of the same care and phase
     * that has no history_action.
     */
    String lastDetails(String category, String targetId, String type,
                       String phase) throws Exception {
        JSONObject key = new JSONObject().put("category", category)
                .put("target_id", targetId).put("type", type)
                .put("care_phase", phase);
        JSONObject last = new JSONObject(prefs.getString("last_care_details", "{}"));
        String detail = last.has(phaseDetailKey(key))
                ? last.getString(phaseDetailKey(key)) : null;
        if (detail == null && phase.equals("start")) {
            JSONObject active = activeCare(key);
            if (active != null) {
                detail = active.optString("note");
            }
        }
        if (detail == null) {
            JSONArray records = records();
            for (int i = records.length() - 1; i >= 0; i--) {
                JSONObject record = records.getJSONObject(i);
                if (!record.has("history_action") && sameCare(key, record)
                        && record.optString("care_phase").equals(phase)) {
                    detail = record.optString("note");
                    break;
                }
            }
        }
        // noData, or nothing found, gives "". For Milk a trailing " ml" is stripped, so "120 ml"
        // becomes "120".
        if (detail == null || detail.equals("noData")) return "";
        return type.equals("Milk")
                ? detail.replaceFirst(" ml$", "") : detail;
    }

    /**
     * Variant without a phase. It starts from the per-care cache (empty when absent), lets the
     * newest matching ongoing activity override it, and searches history for a phased record only
     * when nothing is cached and the note is still empty.
     */
    String lastDetails(String category, String targetId, String type) throws Exception {
        JSONObject key = new JSONObject().put("category", category)
                .put("target_id", targetId).put("type", type);
        JSONObject last = new JSONObject(prefs.getString("last_care_details", "{}"));
        String detail = last.optString(detailKey(key));
        JSONArray ongoing = ongoing();
        for (int i = ongoing.length() - 1; i >= 0; i--) {
            JSONObject record = ongoing.getJSONObject(i);
            if (sameCare(key, record)) {
                detail = record.optString("note");
                break;
            }
        }
        if (!last.has(detailKey(key)) && detail.isEmpty()) {
            // Nothing remembered yet: fall back to the latest matching history record.
            JSONArray records = records();
            for (int i = records.length() - 1; i >= 0; i--) {
                JSONObject record = records.getJSONObject(i);
                if (record.has("care_phase") && !record.has("history_action")
                        && sameCare(key, record)) {
                    detail = record.optString("note");
                    break;
                }
            }
        }
        if (detail.equals("noData")) return "";
        // The " ml" suffix is stripped only for Milk outside the household category; household
        // notes are returned as stored.
        return category.equals("household") || !type.equals("Milk") ? detail
                : detail.replaceFirst(" ml$", "");
    }

    /**
     * The key includes category, target and date as a JSON array string, so each target has its
     * own value per day.
     */
    private String sleepKey(String category, String targetId, String date) {
        return "sleep_adjustment_"
                + new JSONArray().put(category).put(targetId).put(date);
    }

    /**
     * Returns the saved adjustment, or 0 when none is stored.
     */
    long sleepAdjustment(String category, String targetId, String date) {
        return prefs.getLong(sleepKey(category, targetId, date), 0L);
    }

    void setSleepAdjustment(String category, String targetId, String date,
                            long adjustment) throws Exception {
        if (!prefs.edit().putLong(sleepKey(category, targetId, date), adjustment).commit()) {
            throw new IOException("Could not save sleep adjustment.");
        }
    }

    /**
     * Delegates to SleepTotals with history, running activities, the effective time zone and the
     * current time, so the result depends on when it is called.
     */
    long sleepMinutes(String category, String targetId, String date)
            throws Exception {
        return SleepTotals.minutes(records(), ongoing(), category, targetId,
                date, timeZone(), System.currentTimeMillis());
    }

    /**
     * Returns the last non-empty daily ml that commitCare stored for this category and target, or
     * "" when none is stored. The key is built the same way there.
     */
    String dailyMl(String category, String targetId) {
        return prefs.getString("daily_ml_"
                + new JSONArray().put(category).put(targetId), "");
    }

    /**
     * Sets daily_revision to one more than the committed revision for this report key, or 1 when
     * none exists, and reuses the committed id so a resubmitted report replaces the earlier one.
     * commitCare rejects the record if another report for that key was committed in between.
     */
    synchronized void prepareDaily(JSONObject record) throws Exception {
        JSONObject dailyRecords = new JSONObject(prefs.getString("daily_reports", "{}"));
        JSONObject previous = dailyRecords.optJSONObject(DailyReport.key(record));
        record.put("daily_revision", previous == null ? 1 : previous.getInt("revision") + 1);
        if (previous != null) record.put("id", previous.getString("id"));
    }

    /**
     * Applies a batch in order to in-memory copies of ongoing, history, the details cache and the
     * daily index, then writes them in one commit. An exception before the commit leaves
     * preferences unchanged, because the editor is never committed. With saveHistory false,
     * history is not written but the other three are.
     */
    synchronized void commitCare(java.util.List<JSONObject> records, boolean saveHistory)
            throws Exception {
        JSONArray ongoing = ongoing();
        JSONArray history = records();
        JSONObject detailCache = new JSONObject(prefs.getString("last_care_details", "{}"));
        JSONObject dailyRecords = new JSONObject(prefs.getString("daily_reports", "{}"));
        SharedPreferences.Editor edit = prefs.edit();
        for (JSONObject record : records) {
            if (record.has("report_date") && !record.has("history_action")) {
                String key = DailyReport.key(record);
                JSONObject previous = dailyRecords.optJSONObject(key);
                int expected = previous == null ? 1 : previous.getInt("revision") + 1;
                // Example: if the stored revision is 3, a prepared record carries 4. Should
                // another submission commit 4 first, expected becomes 5 and this record fails.
                if (record.optInt("daily_revision") != expected) {
                    throw new Exception("This daily report changed. Reopen its preview before submitting.");
                }
                dailyRecords.put(key, new JSONObject()
                        .put("id", record.getString("id")).put("revision", expected));
                // The daily ml is remembered only when DailyReport.number returns a non-empty
                // value.
                String ml = DailyReport.number(
                        record.getJSONObject("daily_values").optString("ml"), false);
                if (!ml.isEmpty()) {
                    edit.putString("daily_ml_" + new JSONArray()
                            .put(record.optString("category"))
                            .put(record.optString("target_id")), ml);
                }
                // Older history entries with the same daily key are removed, so only the record
                // appended below remains for that report.
                if (saveHistory) {
                    for (int i = history.length() - 1; i >= 0; i--) {
                        JSONObject existing = history.getJSONObject(i);
                        if (existing.has("report_date")
                                && !existing.has("history_action")
                                && DailyReport.key(existing).equals(key)) {
                            history.remove(i);
                        }
                    }
                }
            }
            // Records that have a phase update ongoing. Later records in the same batch see the
            // effect of earlier ones, so an end followed by a new start for the same care can be
            // committed together in that order.
            if (record.has("care_phase") && !record.has("history_action")) {
                JSONObject found = null;
                int index = -1;
                for (int i = 0; i < ongoing.length(); i++) {
                    if (sameCare(ongoing.getJSONObject(i), record)) {
                        found = ongoing.getJSONObject(i);
                        index = i;
                        break;
                    }
                }
                // A start is refused while the same care is running. Otherwise it is added, and
                // its same_milk_content choice is remembered per care for the end form.
                if (record.optString("care_phase").equals("start")) {
                    if (found != null) {
                        throw new Exception(record.optString("target") + " · "
                                + record.optString("type") + " is already in progress. End it from Home.");
                    }
                    ongoing.put(record);
                    if (record.has("same_milk_content")) {
                        edit.putBoolean("same_milk_content_"
                                        + detailKey(record),
                                record.optBoolean("same_milk_content"));
                    }
                } else {
                    // An end must name the running activity's id in start_record_id. When nothing
                    // is running the field must be empty, and the end is simply recorded. Any
                    // mismatch means the form was opened against a different state.
                    String expected = record.optString("start_record_id");
                    if ((found == null && !expected.isEmpty())
                            || (found != null && !found.optString("id").equals(expected))) {
                        throw new Exception("This activity changed. Please reopen the form.");
                    }
                    if (index >= 0) ongoing.remove(index);
                }
                // Both the per-care and the per-phase caches take this note, and lastDetails reads
                // them next time.
                detailCache.put(detailKey(record), record.optString("note"));
                detailCache.put(phaseDetailKey(record),
                        record.optString("note"));
            }
            // Every record in the batch goes to history when saveHistory is set, with or without a
            // phase, including ones that have history_action.
            if (saveHistory) {
                history.put(record);
            }
        }
        edit.putString("ongoing", ongoing.toString())
                .putString("last_care_details", detailCache.toString())
                .putString("daily_reports", dailyRecords.toString());
        if (saveHistory) {
            edit.putString("records", history.toString());
        }
        if (!edit.commit()) {
            throw new IOException("Could not save activities.");
        }
    }

    /**
     * Removes every history record with this id. Ongoing activities and the caches are left
     * untouched.
     */
    synchronized void deleteRecord(String id) throws Exception {
        JSONArray updated = new JSONArray();
        JSONArray records = records();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (!record.getString("id").equals(id)) {
                updated.put(record);
            }
        }
        if (!prefs.edit().putString("records", updated.toString()).commit()) {
            throw new IOException("Could not delete history.");
        }
    }

    /**
     * Posts messageText as a text-type JSON body to the webhook, with redirects disabled and
     * 15-second connect and read timeouts.
     */
    static void send(String webhookUrl, String messageText) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(webhookUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            JSONObject body = new JSONObject()
                    .put("msg_type", "text")
                    .put("content", new JSONObject().put("text", messageText));
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encoded);
            }
            // Any HTTP status other than 200 fails before the body is read.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Server returned HTTP "
                        + connection.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                    // Reading stops with an error once the body passes 64 KiB, so a large response
                    // is never buffered whole.
                    if (data.size() > 64 * 1024) {
                        throw new IOException("Invalid server response");
                    }
                }
            }
            JSONObject result = new JSONObject(data.toString("UTF-8"));
            // The result code comes from code, else from StatusCode, with -1 when neither exists.
            // Only 0 counts as accepted.
            int status = result.has("code")
                    ? result.getInt("code")
                    : result.optInt("StatusCode", -1);
            if (status != 0) {
                throw new IOException("Lark rejected the message (code "
                        + status + ").");
            }
        } finally {
            // disconnect runs after success and on every error path.
            connection.disconnect();
        }
    }
}
