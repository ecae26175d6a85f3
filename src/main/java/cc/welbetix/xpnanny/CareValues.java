package cc.welbetix.xpnanny;

/** Small, pure care-log helpers. */
final class CareValues { private CareValues() {}
  /** Milk starts from zero, counts in whole ml, and never becomes negative. */
  static String milk(String current, int direction) {
    // "unKnown" and an empty string both count as zero, so the first step starts from zero.
    String s = current.trim().equals("unKnown") ? "0" : current.trim();
    // Only digits pass, so signs, decimals and inner spaces are rejected.
    if (!s.matches("[0-9]*")) throw new IllegalArgumentException("Enter a whole number of ml.");
    // BigInteger keeps long digit strings from overflowing.
    java.math.BigInteger value = new java.math.BigInteger(s.isEmpty() ? "0" : s)
      .add(java.math.BigInteger.valueOf(direction));
    // Clamps at zero: "5" with -10 gives "0".
    return value.max(java.math.BigInteger.ZERO).toString();
  }
  /** Milk sources offered for each feeding method. */
  static String[] milkSources(String method) {
    return method.equals("Carton") ? new String[]{"noData", "Chitralada", "Chokchai Farm", "Foremost Omega", "Thai-Danmark LacFree Omega"}
      : method.equals("Bottle") ? new String[]{"Mom", "Formula"} : new String[]{"Mom"};
  }
  static String milkDefault(String source) {
    return source.equals("Chokchai Farm") || source.equals("Chitralada") ? "200"
      : (source.equals("noData") || source.equals("Foremost Omega") || source.equals("Thai-Danmark LacFree Omega")) ? "180" : null;
  }
  static int minutes(String value) {
    // Four digits such as "0830" are read as "08:30".
    String v = value.trim(); if (v.matches("[0-9]{4}")) v = v.substring(0, 2) + ":" + v.substring(2);
    if (!v.matches("[0-9]{2}:[0-9]{2}")) throw new IllegalArgumentException("Enter HH:MM, for example 08:30.");
    int hour = Integer.parseInt(v.substring(0, 2)), minute = Integer.parseInt(v.substring(3));
    if (hour > 23 || minute > 59) throw new IllegalArgumentException("Time must be between 00:00 and 23:59."); return hour * 60 + minute;
  }
  /** Shifts a time by the given minutes, wrapping around the day and keeping HH:MM. */
  static String time(String value, int direction) {
    // floorMod wraps in both directions: "00:05" with -10 gives 1435, which is "23:55".
    int total = Math.floorMod(minutes(value) + direction, 24 * 60);
    return String.format(java.util.Locale.US, "%02d:%02d", total / 60, total % 60);
  }
  /** Cycles through the diaper levels; unknown values start at light, or heavy when stepping back. */
  static String diaper(String value, int direction) {
    String[] options = {"light", "medium", "heavy", "noData"}; int index = -1;
    for (int i = 0; i < options.length; i++) if (options[i].equalsIgnoreCase(value.trim())
      || i == 1 && "midium".equalsIgnoreCase(value.trim())) index = i;
    // Known values wrap, so noData plus one gives light. "midium" counts as medium.
    return options[index < 0 ? (direction < 0 ? 2 : 0) : Math.floorMod(index + direction, options.length)];
  }
}
