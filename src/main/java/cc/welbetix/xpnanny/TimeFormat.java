/*
 * Parses and renders timestamps of the form "yyyy-MM-dd HH:mm:ss XXX". `display` shortens a stamp
 * and adds a readable UTC offset, while `instant`, `local` and `inZone` convert between stamps,
 * epoch milliseconds and a given time zone.
 */
package cc.welbetix.xpnanny;

final class TimeFormat {
  /**
   * Turns "+08:00" into "UTC+8" and "-05:30" into "UTC-5:30"; "Z" gives "UTC+0", and anything else
   * gives "Timezone unknown".
   */
  static String zone(String offset) {
    String value = offset.trim();
    if (value.equals("Z")) return "UTC+0";
    if (!value.matches("[+-][0-9]{2}:[0-9]{2}")) return "Timezone unknown";
    int hours = Integer.parseInt(value.substring(1, 3));
    String minutes = value.substring(4);
    return "UTC" + value.substring(0, 1) + hours
        + (minutes.equals("00") ? "" : ":" + minutes);
  }

  static String offset(String stamp) {
    // The offset follows the 19-character date and time part.
    return stamp.length() > 19 ? stamp.substring(19).trim() : "";
  }

  static String display(String stamp, int length) {
    if (stamp.isEmpty()) return "Unknown";
    // A length of 16 keeps the stamp to the minute and 19 keeps the seconds.
    return stamp.substring(0, Math.min(length, stamp.length()))
        + " " + zone(offset(stamp));
  }

  static long instant(String stamp) throws Exception {
    java.text.SimpleDateFormat format =
        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", java.util.Locale.US);
    // Strict parsing throws on malformed stamps instead of rolling over out-of-range fields.
    format.setLenient(false);
    return format.parse(stamp).getTime();
  }

  static String inZone(String stamp, java.util.TimeZone zone) {
    try {
      java.text.SimpleDateFormat format =
          new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", java.util.Locale.US);
      format.setTimeZone(zone);
      return format.format(new java.util.Date(instant(stamp)));
    } catch (Exception ignored) {
      // A stamp that cannot be parsed is returned unchanged.
      return stamp;
    }
  }

  /**
   * Reads a "yyyy-MM-dd HH:mm" wall-clock time in `zone` and returns it as a full stamp carrying
   * that zone's offset.
   */
  static String local(String minute, java.util.TimeZone zone) throws Exception {
    java.text.SimpleDateFormat parser =
        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
    parser.setTimeZone(zone);
    parser.setLenient(false);
    java.util.Date date = parser.parse(minute);
    java.text.SimpleDateFormat output =
        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", java.util.Locale.US);
    output.setTimeZone(zone);
    return output.format(date);
  }
}
