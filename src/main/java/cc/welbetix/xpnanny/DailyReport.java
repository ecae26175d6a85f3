/*
 * Normalises numeric inputs and turns a JSON day state into report text. number validates each
 * figure, adjust steps a figure, and body composes the water, poop and sleep sections beneath the
 * date. key gives the identity used to match reports.
 */
package cc.welbetix.xpnanny;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds and validates daily report text. */
final class DailyReport {
  /**
   * Empty input gives ""; otherwise the value must be non-negative with at most one decimal place,
   * or none, after trailing zeros are stripped: "2.50" becomes "2.5", and "3.0" passes as a whole
   * number "3".
   */
  static String number(String value, boolean decimal) {
    String s = value.trim(); if (s.isEmpty()) return "";
    BigDecimal n; try { n = new BigDecimal(s); }
    catch (Exception x) { throw new IllegalArgumentException("Enter a valid number."); }
    if (n.signum() < 0 || n.stripTrailingZeros().scale() > (decimal ? 1 : 0))
      throw new IllegalArgumentException(decimal
        ? "Use a positive number with at most one decimal place." : "Use a whole number of zero or more.");
    return n.stripTrailingZeros().toPlainString();
  }
  /**
   * Empty counts as zero and the result is clamped at zero, so "0.5" stepped by "-1" gives "0";
   * the step itself is not checked against decimal.
   */
  static String adjust(String value, String step, boolean decimal) {
    String normal = number(value, decimal);
    return new BigDecimal(normal.isEmpty() ? "0" : normal).add(new BigDecimal(step))
      .max(BigDecimal.ZERO).stripTrailingZeros().toPlainString();
  }
  static String body(String date, JSONObject state, boolean changed) throws Exception {
    String bottles = number(state.optString("bottle"), true), ml = number(state.optString("ml"), false);
    String times = number(state.optString("times"), false);
    StringBuilder water = new StringBuilder(), poop = new StringBuilder();
    if (!bottles.isEmpty()) { water.append("Drunk ").append(bottles).append(" Bottle");
      // The ml line appears only when bottles were entered.
      if (!ml.isEmpty()) water.append("\n// ").append(ml).append(" ml/Bottle"); }
    if (!times.isEmpty()) poop.append("Pooped ").append(times).append(" Time");
    LinkedHashMap<String, BigDecimal> grouped = new LinkedHashMap<>();
    JSONArray rows = state.optJSONArray("poop");
    // Empty counts are skipped, and filled ones are summed per size in first-seen order: Lime 2,
    // Longan 1, Lime 1 gives "- Lime 3 piece" then "- Longan 1 piece".
    if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i);
      String count = number(row.optString("count"), false), size = row.optString("size");
      if (count.isEmpty()) continue;
      if (!size.equals("Longan") && !size.equals("Lime") && !size.equals("Lemon"))
        throw new IllegalArgumentException("Choose a size for each filled piece count.");
      grouped.put(size, grouped.getOrDefault(size, BigDecimal.ZERO).add(new BigDecimal(count))); }
    for (String size : grouped.keySet()) poop.append(poop.length() > 0 ? "\n" : "")
      .append("- ").append(size).append(" ").append(grouped.get(size).toPlainString()).append(" piece");
    // The sleep section appears whenever the key exists, even for zero minutes.
    String sleep = state.has("sleep_minutes") ? "\n\nSleep: " + SleepTotals.format(state.getLong("sleep_minutes")) + "\n(1818 Cal Method)" : "";
    if (water.length() == 0 && poop.length() == 0 && sleep.isEmpty())
      throw new IllegalArgumentException("Please enter water or poop information, or select Sleep.");
    return date + (changed ? " · Updated" : "")
      + (water.length() > 0 ? "\n\n" + water : "") + (poop.length() > 0 ? "\n\n" + poop : "") + sleep;
  }
  /** Identity of a report by category, target and report date. */
  static String key(JSONObject report) {
    // A JSON array keeps the three fields apart, so different values cannot join into the same
    // key; missing fields become "".
    return new JSONArray().put(report.optString("category")).put(report.optString("target_id")).put(report.optString("report_date")).toString();
  }
}
