// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer):
// small helpers for building and reading the JSON records the server keeps.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

final class Json {
    /** Dates are read in UTC, as the app reads them. */
    static final ZoneId ZONE = java.time.ZoneOffset.UTC;
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    private Json() { }

    /** An object from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            if (value instanceof Collection) value = new JSONArray((Collection<?>) value);
            o.put(key, value);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray a(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        return list;
    }

    static List<Long> longs(JSONArray a) {
        List<Long> list = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optLong(i, 0) != 0) list.add(a.optLong(i));
        return list;
    }

    /** Copies every key of from onto to (JSON nulls remove the key). */
    static JSONObject merge(JSONObject to, JSONObject from) {
        for (String k : keys(from)) {
            Object v = from.opt(k);
            if (v == JSONObject.NULL) to.remove(k);
            else put(to, k, v);
        }
        return to;
    }

    /** The object's keys (a copy, so the object may change while they are walked). */
    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> i = o.keys(); i.hasNext(); ) keys.add(i.next());
        return keys;
    }

    static boolean contains(JSONArray a, Object value) {
        if (a != null) for (int i = 0; i < a.length(); i++) if (value.equals(a.opt(i))) return true;
        return false;
    }

    static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? null : o.optString(key, null);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(String symbol, double v) {
        return (v < 0 ? "-" : "") + (symbol == null ? "$" : symbol) + String.format(Locale.US, "%.2f", Math.abs(v));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static int ymd(LocalDate d) {
        return Integer.parseInt(d.format(YMD));
    }

    static LocalDate date(int ymd) {
        return LocalDate.parse(String.valueOf(ymd), YMD);
    }

    static LocalDate dateOfSeconds(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalDate();
    }

    static long seconds(LocalDate d) {
        return d.atStartOfDay(ZONE).toEpochSecond();
    }

    /** A yyyyMMdd query value, or today when absent. */
    static LocalDate dateParam(String ymd) {
        if (blank(ymd)) return LocalDate.now(ZONE);
        if (ymd.length() == 8) return date(Integer.parseInt(ymd));
        return dateOfSeconds(Long.parseLong(ymd));
    }

    static String dateLabel(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US));
    }

    static String timeLabel(int minutes) {
        int h = minutes / 60 % 24, m = minutes % 60;
        return String.format(Locale.US, "%d:%02d%s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "am" : "pm");
    }
}
