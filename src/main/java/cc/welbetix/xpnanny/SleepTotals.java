/*
 * Totals sleep minutes for one audience and target over the window from 18:00 the day before
 * `date` to 18:00 on `date`, cut off at `now`. It counts finished sleep records from history and
 * running ones from `active`, and counts each start record id once.
 */
package cc.welbetix.xpnanny;

final class SleepTotals {
  static String format(long minutes) {
    // E.g. 130 minutes gives "02H 10M".
    return String.format(java.util.Locale.US, "%02dH %02dM",
        minutes / 60L, minutes % 60L);
  }

  static long overlap(long start, long end, long from, long to) {
    // Length of the overlap of two spans, or zero when they do not meet.
    return Math.max(0L, Math.min(end, to) - Math.max(start, from));
  }

  static long minutes(org.json.JSONArray history, org.json.JSONArray active, String audience,
      String target, String date, java.util.TimeZone zone, long now) throws Exception {
    java.util.Calendar end = java.util.Calendar.getInstance(zone);
    end.setTimeInMillis(TimeFormat.instant(TimeFormat.local(date + " 18:00", zone)));
    long to = Math.min(now, end.getTimeInMillis());
    end.add(java.util.Calendar.DATE, -1);
    long from = end.getTimeInMillis();
    long total = 0;
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (int source = 0; source < 2; source++) {
      org.json.JSONArray records = source == 0 ? history : active;
      for (int index = 0; index < records.length(); index++) {
        org.json.JSONObject record = records.getJSONObject(index);
        String category = record.optString("category");
        // "baby" records count as "attendee" for the audience match.
        if (category.equals("baby")) category = "attendee";
        if (!category.equals(audience)
            || !record.optString("target_id").equals(target)
            || record.has("history_action")
            || (!record.optString("care_input").equals("sleep")
                && !record.optString("care_type_id", record.optString("type")).equals("Sleep"))
            || (source == 0 && !record.optString("care_phase").equals("end"))) continue;
        String id = record.optString("start_record_id", record.optString("id"));
        try {
          long start = TimeFormat.instant(record.optString("start_time"));
          // Active records are still running, so they are counted up to `now`.
          long finish = source == 1 ? now
              : TimeFormat.instant(record.optString("end_time"));
          // The id is claimed only after both times parse, so an unparseable copy does not block a
          // valid one.
          if (!id.isEmpty() && !seen.add(id)) continue;
          total += overlap(start, finish, from, to);
        } catch (java.text.ParseException ignored) {}
      }
    }
    return total / 60000L;
  }
}
