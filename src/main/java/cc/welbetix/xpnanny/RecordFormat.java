/*
 * Turns JSON records into display text: message bodies, author first names, care durations and
 * history lines, with timestamps rendered by `TimeFormat`. `lark` builds a full message, or
 * returns a stored one, by adding a time and "~ author" trailer to `body`. `contentFromMessage`
 * strips that trailer again for `history`.
 */
package cc.welbetix.xpnanny;

final class RecordFormat {
  static String time(org.json.JSONObject record, int length) {
    return TimeFormat.display(record.optString("time"), length);
  }

  /**
   * Looks for a name in `author_name`, then in the text before " (" on the message's last line,
   * then in a capitalised `user_id`, and returns only the first word; if all are empty it returns
   * "".
   */
  static String author(org.json.JSONObject record) {
    String name = record.optString("author_name");
    if (name.isEmpty()) {
      String message = record.optString("message");
      int end = message.lastIndexOf('\n');
      String suffix = message.substring(end + 1);
      int separator = suffix.indexOf(" (");
      // A separator at position 0 is ignored, so a last line starting with " (" yields no name.
      if (separator > 0) name = suffix.substring(0, separator);
    }
    if (name.isEmpty()) {
      name = record.optString("user_id");
      if (!name.isEmpty()) {
        name = name.substring(0, 1).toUpperCase(java.util.Locale.US) + name.substring(1);
      }
    }
    return name.trim().split("\\s+")[0];
  }

  static String body(org.json.JSONObject record) {
    // Water checks, care start/end records and all other records each get their own text layout.
    if (record.optString("check_type").equals("water")) {
      String result = time(record, 16)
          + "\nWater level in water storage tank: \n"
          + record.optInt("water_level") + "%";
      String notice = record.optString("check_notice").trim();
      if (!notice.isEmpty()) result += "\n" + notice;
      return result;
    }
    if (record.has("care_phase")) {
      String result = record.optString("type")
          + (record.optString("care_phase").equals("start") ? " · Started" : " · Ended");
      result += "\nStart: " + stamp(record.optString("start_time"));
      if (record.optString("care_phase").equals("end")) {
        // End records show the start note and the end note, each replaced by "noData" when blank.
        String detail = record.optString("start_note").trim().isEmpty()
            ? "noData" : record.optString("start_note");
        result += "\nDetail: " + detail + "\nEnd: " + stamp(record.optString("end_time"));
      }
      String note = record.optString("note").trim().isEmpty()
          ? "noData" : record.optString("note");
      result += "\nDetail: " + note;
      if (record.optString("care_phase").equals("end")) {
        result += "\nDuration: "
            + duration(record.optString("start_time"), record.optString("end_time"));
      }
      return result;
    }
    return record.optString("type") + " " + record.optString("note");
  }

  /**
   * Returns whole hours and minutes; e.g. 5,430,000 ms is 90 minutes, giving "01H 30M"; a negative
   * span or a parse failure gives "Unknown".
   */
  static String duration(String start, String end) {
    try {
      java.text.SimpleDateFormat format =
          new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", java.util.Locale.US);
      format.setLenient(false);
      long elapsed = format.parse(end).getTime() - format.parse(start).getTime();
      if (elapsed < 0) return "Unknown";
      long minutes = elapsed / 60000L;
      return String.format(java.util.Locale.US, "%02dH %02dM", minutes / 60L, minutes % 60L);
    } catch (Exception ignored) {
      return "Unknown";
    }
  }

  private static String stamp(String value) {
    return TimeFormat.display(value, 16);
  }

  static String lark(org.json.JSONObject record) {
    // Format 2 messages are already complete and are returned as stored.
    if (record.optInt("message_format") == 2) return record.optString("message");
    String old = record.optString("message");
    // History actions keep their stored message unless it begins with the target followed by " ·
    // ".
    if (record.has("history_action")
        && !old.startsWith(record.optString("target") + " · ")) return old;
    if (record.has("check_type")) return body(record) + "\n\n~ " + author(record);
    if (record.has("care_phase")) return body(record) + "\n~ " + author(record);
    return body(record) + "\n" + time(record, 16) + "\n~ " + author(record);
  }

  static String contentFromMessage(String message) {
    // Removes a final date-minute line with an optional UTC offset plus the "~ author" line, or
    // just the "~ author" line if no date line precedes it.
    return message.replaceFirst(
        "\\n[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}(?: UTC[+-][0-9]{1,2}(?::[0-9]{2})?)?\\n~ [^\\n]*$",
        "").replaceFirst("\\n~ [^\\n]*$", "");
  }

  static String history(org.json.JSONObject record) {
    String content = record.optString("display_body");
    // Care records without a history action always rebuild their body; other records use
    // `display_body` when present.
    if (record.has("care_phase") && !record.has("history_action")) {
      content = body(record);
    } else if (!record.has("display_body")) {
      content = record.has("history_action") ? contentFromMessage(lark(record)) : body(record);
    }
    return record.optString("target") + "\n" + content + "\n" + time(record, 19);
  }

  private RecordFormat() {}
}
