/*
 * Supplies default care types as JSON objects carrying id, display name, input kind and an enabled
 * flag, and checks edited lists before they are used. Defaults pick a fixed id list by category,
 * relabel three names, and take their input kind from kind. validate throws on the first entry
 * that breaks a rule.
 */
package cc.welbetix.xpnanny;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared defaults and validation for care categories. */
final class CareTypes {
  /**
   * Only "attendee" gets the long list; every other category gets the same four types.
   */
  static JSONArray defaults(String category) throws Exception {
    JSONArray result = new JSONArray();
    String[] ids = category.equals("attendee")
      ? new String[]{"Note","Cry","Milk","Reading","Meal","Diaper","Outdoor","Bath","Sleep","Carseat","Shopping Mall","Market","friend","Haircut","Drive"}
      : new String[]{"Cleaning","Laundry","Maintenance","Note"};
    for (String id : ids) result.put(new JSONObject().put("id", id)
      .put("name", id.equals("Shopping Mall") ? "Mall" : id.equals("Reading") ? "Read" : id.equals("friend") ? "Friend" : id)
      .put("input", kind(id, category.equals("attendee"))).put("enabled", true));
    return result;
  }
  /**
   * The kind depends on the category: kind("Milk", true) gives "milk" but kind("Milk", false)
   * gives "text".
   */
  static String kind(String id, boolean attendee) {
    return !attendee && id.equals("Water") ? "water" : attendee && id.equals("Milk") ? "milk"
      : attendee && id.equals("Diaper") ? "diaper" : attendee && id.equals("Sleep") ? "sleep" : "text";
  }
  static void validate(JSONArray s) throws Exception {
    HashSet<String> ids = new HashSet<>(), names = new HashSet<>();
    for (int i = 0; i < s.length(); i++) { JSONObject o = s.getJSONObject(i);
    String id = o.getString("id"), name = o.getString("name");
    if (id.trim().isEmpty() || !ids.add(id)) throw new Exception("Type IDs must be unique and non-empty.");
    // Names clash case-insensitively ("Note" and "note") while ids are case-sensitive; padding
    // whitespace and control characters are rejected.
    if (name.trim().isEmpty() || name.length() > 60 || !name.equals(name.trim()) || name.matches("(?s).*[\\p{Cntrl}].*") || !names.add(name.toLowerCase(java.util.Locale.ROOT))) throw new Exception("Use a unique type name of 1–60 characters.");
    // enabled must be a JSON boolean, not the string "true".
    if (!(o.get("enabled") instanceof Boolean) || !java.util.Arrays.asList("text","milk","diaper","sleep","water").contains(o.getString("input"))) throw new Exception("Invalid type options."); }
  }
}
