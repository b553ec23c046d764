// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): the
// v2 roster. Table "roster" holds one record per employee (idRoster = idEmployee):
// {rosterFrequency, anchor (yyyyMMdd Monday of week A), defaultWeek {frequency, weeks[{week,
// days[{day 1=Mon..7=Sun, hour{startTime, finishTime, working}, breaks[EmployeeBreak]}]}]},
// overrides {yyyyMMdd: {hour, breaks}}}. hour() and breaks() give an employee's day to the others.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static server.Json.o;

public final class RosterApi implements Area {
    private static final String[] FREQUENCY = {"", "Weekly", "Fortnightly", "Every three weeks", "Every four weeks"};
    private final Store store;

    public RosterApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        switch (r.path) {
            case "/roster/week": return week(r);
            case "/roster/save": return save(r.json());
            case "/roster/newBreak": return newBreak(r.json());
            case "/roster/moveBreak": return moveBreak(r.json());
            case "/roster/deleteBreak": return deleteBreak(r.json());
            default: return null;
        }
    }

    /** Monday to Friday 9:00-17:00 with a lunch break, Saturday 10:00-14:00, Sunday off. */
    static JSONObject defaultRoster(Store store, long idEmployee) {
        JSONArray days = new JSONArray();
        for (int d = 1; d <= 7; d++) {
            boolean weekday = d <= 5;
            JSONArray breaks = new JSONArray();
            if (weekday) breaks.put(o("idEmployeeDefaultBreak", store.newId(), "day", d, "time", 720, "duration", 30, "label", "Lunch"));
            days.put(o("day", d, "hour", o("day", d, "startTime", weekday ? 540 : 600, "finishTime", weekday ? 1020 : 840, "working", d < 7), "breaks", breaks));
        }
        int anchor = Json.ymd(LocalDate.now(Json.ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
        return store.put("roster", o("idRoster", idEmployee, "rosterFrequency", 1, "anchor", anchor,
                "defaultWeek", o("frequency", 1, "weeks", Json.a(o("week", 1, "days", days))), "overrides", new JSONObject()));
    }

    private static JSONObject roster(Store store, long idEmployee) {
        JSONObject r = store.get("roster", idEmployee);
        return r != null ? r : store.get("employee", idEmployee) != null ? defaultRoster(store, idEmployee) : null;
    }

    /** Which week of the employee's pattern (1 = A) the date falls in. */
    private static int weekOf(JSONObject roster, LocalDate date) {
        int frequency = Math.max(1, roster.optInt("rosterFrequency", 1));
        LocalDate anchor = Json.date(roster.optInt("anchor", Json.ymd(date)));
        long weeks = Math.floorDiv(ChronoUnit.DAYS.between(anchor, date), 7);
        return (int) Math.floorMod(weeks, frequency) + 1;
    }

    private static JSONObject defaultDay(JSONObject roster, LocalDate date) {
        int week = weekOf(roster, date), day = date.getDayOfWeek().getValue();
        JSONObject found = null;
        for (JSONObject w : Json.objects(roster.optJSONObject("defaultWeek").optJSONArray("weeks"))) {
            if (w.optInt("week", 1) != week && found != null) continue;
            for (JSONObject d : Json.objects(w.optJSONArray("days"))) if (d.optInt("day") == day) found = d;
            if (w.optInt("week", 1) == week && found != null) break;
        }
        return found != null ? found : o("day", day, "hour", o("day", day, "startTime", 0, "finishTime", 0, "working", false), "breaks", new JSONArray());
    }

    /** The day as it stands: the override when there is one, else the default week's day. */
    private static JSONObject currentDay(JSONObject roster, LocalDate date) {
        JSONObject override = roster.optJSONObject("overrides").optJSONObject(String.valueOf(Json.ymd(date)));
        return override != null ? override : defaultDay(roster, date);
    }

    /** The employee's hours on the date {day, startTime, finishTime, working}, or null. */
    static JSONObject hour(Store store, long idEmployee, LocalDate date) {
        JSONObject roster = roster(store, idEmployee);
        return roster == null ? null : Json.copy(currentDay(roster, date).optJSONObject("hour"));
    }

    /** The employee's breaks on the date, as the app's EmployeeBreak. */
    static List<JSONObject> breaks(Store store, long idEmployee, LocalDate date) {
        JSONObject roster = roster(store, idEmployee);
        List<JSONObject> list = new ArrayList<>();
        if (roster == null) return list;
        for (JSONObject b : Json.objects(currentDay(roster, date).optJSONArray("breaks"))) list.add(Json.copy(b));
        list.sort((a, b) -> Integer.compare(a.optInt("time"), b.optInt("time")));
        return list;
    }

    private static String dayLabel(LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US) + " " + d.getDayOfMonth();
    }

    private static JSONObject dated(JSONObject b, int ymd) {
        return Json.put(Json.copy(b), "date", ymd);
    }

    private Reply week(Request r) {
        LocalDate monday = Json.dateParam(r.param("date")).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JSONArray dates = new JSONArray();
        for (int i = 0; i < 7; i++) dates.put(o("date", Json.ymd(monday.plusDays(i)), "dateLabel", dayLabel(monday.plusDays(i))));
        JSONObject session = store.session(r.token);
        JSONObject me = session.isNull("idEmployee") ? null : store.get("employee", session.optLong("idEmployee"));
        JSONArray rosters = new JSONArray();
        List<JSONObject> employees = store.all("employee");
        // the signed-in business's own employees first (those seeded belong to the first location)
        employees.sort((a, b) -> Boolean.compare(a.optLong("idLocation", 1) != session.optLong("idLocation"), b.optLong("idLocation", 1) != session.optLong("idLocation")));
        for (JSONObject e : employees) {
            long id = e.optLong("idEmployee");
            if (me != null && !me.optBoolean("allowTeamRoster") && id != me.optLong("idEmployee")) continue;
            rosters.put(employeeRoster(store, e, monday));
        }
        return Reply.data(o("date", Json.ymd(monday), "dateLabel", "Week of " + Json.dateLabel(monday), "dates", dates, "rosters", rosters));
    }

    private static JSONObject employeeRoster(Store store, JSONObject e, LocalDate monday) {
        JSONObject roster = roster(store, e.optLong("idEmployee"));
        JSONArray current = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = monday.plusDays(i);
            int ymd = Json.ymd(d);
            JSONObject def = defaultDay(roster, d), cur = currentDay(roster, d);
            JSONArray breaks = new JSONArray(), defaultBreaks = new JSONArray();
            for (JSONObject b : Json.objects(cur.optJSONArray("breaks"))) breaks.put(dated(b, ymd));
            for (JSONObject b : Json.objects(def.optJSONArray("breaks"))) defaultBreaks.put(dated(b, ymd));
            current.put(o("date", ymd, "dateLabel", dayLabel(d), "type", cur == def ? "default" : "override",
                    "hour", Json.put(Json.put(Json.copy(cur.optJSONObject("hour")), "date", ymd), "type", "hour"),
                    "defaultHour", Json.put(Json.put(Json.copy(def.optJSONObject("hour")), "date", ymd), "type", "defaultHour"),
                    "breaks", breaks, "defaultBreaks", defaultBreaks));
        }
        JSONObject defaultWeek = Json.copy(roster.optJSONObject("defaultWeek"));
        for (JSONObject w : Json.objects(defaultWeek.optJSONArray("weeks"))) {
            Json.put(w, "weekLabel", "Week " + (char) ('A' + w.optInt("week", 1) - 1));
            for (JSONObject d : Json.objects(w.optJSONArray("days"))) {
                Json.put(d, "dayLabel", DayOfWeek.of(d.optInt("day")).getDisplayName(TextStyle.FULL, Locale.US));
                Json.put(d, "type", "default");
            }
        }
        int frequency = roster.optInt("rosterFrequency", 1), week = weekOf(roster, monday);
        return o("employee", store.view("employee", e), "rosterFrequency", frequency,
                "rosterFrequencyLabel", FREQUENCY[Math.min(Math.max(frequency, 1), 4)], "rosterWeek", week,
                "rosterWeekLabel", "Week " + (char) ('A' + week - 1), "currentWeek", current, "defaultWeek", defaultWeek);
    }

    /** Gives every break of the day an id of its own. */
    private void number(JSONArray breaks, String field, int day) {
        for (JSONObject b : Json.objects(breaks)) {
            if (b.optLong(field, 0) <= 0) Json.put(b, field, store.newId());
            if (day > 0) Json.put(b, "day", day);
            b.remove("date");
        }
    }

    private static JSONObject dayRecord(JSONObject hour, JSONArray breaks) {
        JSONObject h = Json.copy(hour);
        h.remove("date");
        h.remove("type");
        h.remove("label");
        return o("hour", h, "breaks", breaks == null ? new JSONArray() : breaks);
    }

    private static boolean sameDay(JSONObject a, JSONObject b) {
        JSONObject ha = a.optJSONObject("hour"), hb = b.optJSONObject("hour");
        if (ha.optBoolean("working") != hb.optBoolean("working")) return false;
        if (ha.optBoolean("working") && (ha.optInt("startTime") != hb.optInt("startTime") || ha.optInt("finishTime") != hb.optInt("finishTime"))) return false;
        List<String> x = new ArrayList<>(), y = new ArrayList<>();
        for (JSONObject br : Json.objects(a.optJSONArray("breaks"))) x.add(br.optInt("time") + "/" + br.optInt("duration") + "/" + br.optString("label"));
        for (JSONObject br : Json.objects(b.optJSONArray("breaks"))) y.add(br.optInt("time") + "/" + br.optInt("duration") + "/" + br.optString("label"));
        x.sort(null);
        y.sort(null);
        return x.equals(y);
    }

    private Reply save(JSONObject body) {
        JSONObject employee = body.optJSONObject("employee");
        if (employee == null || store.get("employee", employee.optLong("idEmployee")) == null) return Reply.error(404, "No such employee.");
        JSONObject roster = roster(store, employee.optLong("idEmployee"));
        List<Object[]> before = new ArrayList<>();
        for (JSONObject day : Json.objects(body.optJSONArray("currentWeek"))) {
            LocalDate d = Json.date(day.optInt("date"));
            before.add(new Object[]{d, Json.copy(currentDay(roster, d)), day});
        }
        int frequency = Math.max(1, body.optInt("rosterFrequency", roster.optInt("rosterFrequency", 1)));
        Json.put(roster, "rosterFrequency", frequency);
        if (!before.isEmpty()) {
            LocalDate monday = ((LocalDate) before.get(0)[0]).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            Json.put(roster, "anchor", Json.ymd(monday.minusWeeks(Math.max(1, body.optInt("rosterWeek", 1)) - 1)));
        }
        JSONObject defaultWeek = body.optJSONObject("defaultWeek");
        if (defaultWeek != null) {
            for (JSONObject w : Json.objects(defaultWeek.optJSONArray("weeks"))) {
                w.remove("weekLabel");
                for (JSONObject d : Json.objects(w.optJSONArray("days"))) {
                    d.remove("dayLabel");
                    d.remove("type");
                    if (d.optJSONObject("hour") == null) Json.put(d, "hour", o("startTime", 0, "finishTime", 0, "working", false));
                    Json.put(d.optJSONObject("hour"), "day", d.optInt("day"));
                    if (d.optJSONArray("breaks") == null) Json.put(d, "breaks", new JSONArray());
                    number(d.optJSONArray("breaks"), "idEmployeeDefaultBreak", d.optInt("day"));
                }
            }
            Json.put(defaultWeek, "frequency", frequency);
            Json.put(roster, "defaultWeek", defaultWeek);
        }
        JSONObject overrides = roster.optJSONObject("overrides");
        for (Object[] b : before) {
            LocalDate d = (LocalDate) b[0];
            JSONObject sent = (JSONObject) b[2];
            if (sent.optJSONObject("hour") == null) continue;
            JSONObject day = dayRecord(sent.optJSONObject("hour"), sent.optJSONArray("breaks"));
            if (sameDay(day, (JSONObject) b[1])) continue;
            String key = String.valueOf(Json.ymd(d));
            if (sameDay(day, defaultDay(roster, d))) {
                overrides.remove(key);
            } else {
                number(day.optJSONArray("breaks"), "idEmployeeBreak", d.getDayOfWeek().getValue());
                Json.put(overrides, key, day);
            }
        }
        store.put("roster", roster);
        return Reply.data(employeeRoster(store, store.get("employee", employee.optLong("idEmployee")),
                before.isEmpty() ? LocalDate.now(Json.ZONE).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        : ((LocalDate) before.get(0)[0]).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))));
    }

    /** Makes the day an override of its own (so its breaks can change) and returns its breaks. */
    private JSONArray ownDay(JSONObject roster, LocalDate d) {
        String key = String.valueOf(Json.ymd(d));
        JSONObject overrides = roster.optJSONObject("overrides");
        if (!overrides.has(key)) {
            JSONObject def = defaultDay(roster, d);
            JSONObject day = dayRecord(def.optJSONObject("hour"), new JSONArray());
            for (JSONObject b : Json.objects(def.optJSONArray("breaks"))) day.optJSONArray("breaks").put(Json.copy(b));
            number(day.optJSONArray("breaks"), "idEmployeeBreak", d.getDayOfWeek().getValue());
            Json.put(overrides, key, day);
        }
        return overrides.optJSONObject(key).optJSONArray("breaks");
    }

    private static boolean matches(JSONObject stored, JSONObject sent) {
        if (sent.optLong("idEmployeeBreak", 0) > 0 && stored.optLong("idEmployeeBreak") == sent.optLong("idEmployeeBreak")) return true;
        if (sent.optLong("idEmployeeDefaultBreak", 0) > 0 && stored.optLong("idEmployeeDefaultBreak") == sent.optLong("idEmployeeDefaultBreak")) return true;
        return sent.optLong("idEmployeeBreak", 0) <= 0 && sent.optLong("idEmployeeDefaultBreak", 0) <= 0
                && stored.optInt("time") == sent.optInt("time") && stored.optInt("duration") == sent.optInt("duration");
    }

    /** Takes the break off the day of whichever employee has it; returns whether one was found. */
    private boolean remove(JSONObject sent, LocalDate d) {
        for (JSONObject roster : store.all("roster")) {
            boolean has = false;
            for (JSONObject b : Json.objects(currentDay(roster, d).optJSONArray("breaks"))) has |= matches(b, sent);
            if (!has) continue;
            JSONArray breaks = ownDay(roster, d);
            for (int i = breaks.length() - 1; i >= 0; i--) if (matches(breaks.optJSONObject(i), sent)) breaks.remove(i);
            store.put("roster", roster);
            return true;
        }
        return false;
    }

    private JSONObject add(JSONObject employee, LocalDate d, int time, int duration, String label) {
        JSONObject roster = roster(store, employee == null ? 0 : employee.optLong("idEmployee"));
        if (roster == null) return null;
        JSONObject b = o("idEmployeeBreak", store.newId(), "day", d.getDayOfWeek().getValue(), "time", time, "duration", duration,
                "label", Json.blank(label) ? "Break" : label);
        ownDay(roster, d).put(b);
        store.put("roster", roster);
        return dated(b, Json.ymd(d));
    }

    private static Reply invalid(String field, String message) {
        return new Reply(200, o("success", false, "errors", Json.a(o("field", field, "message", message))));
    }

    private Reply newBreak(JSONObject body) {
        if (body.optInt("duration") <= 0) return invalid("duration", "Duration must be more than zero.");
        JSONObject b = add(body.optJSONObject("employee"), Json.dateOfSeconds(body.optLong("date")), body.optInt("time"), body.optInt("duration"), body.optString("label", null));
        return b == null ? Reply.error(404, "No such employee.") : Reply.data(b);
    }

    private Reply moveBreak(JSONObject body) {
        if (body.optInt("duration") <= 0) return invalid("duration", "Duration must be more than zero.");
        JSONObject sent = body.optJSONObject("break");
        if (sent == null || !remove(sent, Json.dateOfSeconds(body.optLong("fromDate")))) return Reply.error(404, "No such break.");
        JSONObject b = add(body.optJSONObject("employee"), Json.dateOfSeconds(body.optLong("toDate")), body.optInt("time"), body.optInt("duration"),
                body.optString("label", sent.optString("label", null)));
        return b == null ? Reply.error(404, "No such employee.") : Reply.data(b);
    }

    private Reply deleteBreak(JSONObject body) {
        JSONObject sent = body.optJSONObject("break");
        if (sent == null || !remove(sent, Json.dateOfSeconds(body.optLong("date")))) return Reply.error(404, "No such break.");
        return Reply.data(null);
    }
}
