/*
 * Computes ages, countdowns and adult status from YYYY-MM-DD strings and sorts JSON child records
 * into groups. date validates and parses each string as a UTC calendar day, between turns two such
 * days into years, months and leftover days, and age and countdown format that result. group
 * classifies each record by comparing its birthday with today as strings and, for past dates,
 * through adult. Invalid dates and reversed ranges reach the caller as exceptions.
 */
package cc.welbetix.xpnanny;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline calendar calculations for birthdays. */
final class Birthdays {

    /** Parses a strict YYYY-MM-DD date as midnight UTC. */
    static Calendar date(String s) throws Exception {
        // The regex demands zero-padded fields, which the formatter alone would not; a
        // single-digit month or day fails here.
        if (!s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new Exception("Birthday must use YYYY-MM-DD.");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible days, such as month 13 or day 30 of February,
        // with a ParseException instead of rolling them over.
        f.setLenient(false);
        // UTC has no daylight-saving shifts, so between can divide by a fixed day length.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar value = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        value.setTime(f.parse(s));
        return value;
    }

    /** Returns whole years, remaining months, and the days left after those years and months. */
    static int[] between(String fromValue, String toValue) throws Exception {
        Calendar from = date(fromValue), to = date(toValue);
        if (from.after(to)) throw new Exception("Dates are reversed.");
        // Month difference from calendar fields alone; it overshoots by one when to's day of month
        // is earlier than from's.
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar anchor = (Calendar) from.clone();
        anchor.add(Calendar.MONTH, months);
        // A single step back is enough, since anchor then falls in the month before to's.
        // Rebuilding from from keeps Calendar's end-of-month clamping relative to the original
        // day: Jan 31 to Mar 1 in a leap year overshoots with Mar 31, then Jan 31 plus one month
        // clamps to Feb 29, leaving 1 day.
        if (anchor.after(to)) {
            months--;
            anchor = (Calendar) from.clone();
            anchor.add(Calendar.MONTH, months);
        }
        // Exact whole days, because both values are UTC midnights.
        int days = (int) ((to.getTimeInMillis() - anchor.getTimeInMillis()) / 86_400_000L);
        return new int[] {months / 12, months % 12, days};
    }

    static boolean adult(JSONObject child, String today) throws Exception {
        String day = child.optString("birthday");
        // Fixed-width dates compare chronologically as strings, so a future birthday is never
        // adult; an empty birthday also returns false.
        if (day.isEmpty() || day.compareTo(today) > 0) return false;
        Calendar eighteenth = date(day);
        // A 29 February birthday moves to 28 February when the eighteenth year is not a leap year.
        eighteenth.add(Calendar.YEAR, 18);
        // True on the eighteenth birthday itself.
        return !date(today).before(eighteenth);
    }

    static String age(String birthday, String today) throws Exception {
        int[] parts = between(birthday, today);
        // For example, 5 years 3 months 7 days prints as 05Y 03M 07D.
        return String.format(Locale.US, "%02dY %02dM %02dD",
                parts[0], parts[1], parts[2]);
    }

    static String countdown(String today, String birthday) throws Exception {
        // Throws when the birthday is earlier than today; years fold into months, so 1 year 2
        // months 3 days prints as 14M 03D.
        int[] parts = between(today, birthday);
        return String.format(Locale.US, "%02dM %02dD", parts[0] * 12 + parts[1], parts[2]);
    }

    /**
     * Selects upcoming (0), under-18 (1) or adult (2) records; upcoming ones are sorted
     * by ascending birthday, the others by descending birthday.
     */
    static ArrayList<JSONObject> group(JSONArray list,
            String today, int kind) throws Exception {
        ArrayList<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            String day = c.optString("birthday");
            // Records without a birthday appear in no group.
            if (day.isEmpty()) continue;
            int category;
            if (day.compareTo(today) > 0) category = 0;
            else category = adult(c, today) ? 2 : 1;
            if (category == kind) selected.add(c);
        }
        // Ascending puts the soonest upcoming birthday first, while descending lists the latest
        // past birthday, the youngest child, first; string order equals date order for this fixed
        // format.
        selected.sort((a, b) -> kind == 0
                ? a.optString("birthday").compareTo(b.optString("birthday"))
                : b.optString("birthday").compareTo(a.optString("birthday")));
        return selected;
    }
}
