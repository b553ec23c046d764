// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): when
// employees work and when they are taken (reservations and breaks), shared by the booking,
// reservation and order areas. Days are yyyyMMdd and times minutes after midnight, in UTC as the
// app reads them.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class Schedule {
    /** The step of offered start times, in minutes. */
    static final int STEP = 15;

    private Schedule() { }

    static long epoch(int ymd, int minutes) {
        return Json.date(ymd).atStartOfDay(ZoneOffset.UTC).toEpochSecond() + minutes * 60L;
    }

    static int ymdOf(long seconds) {
        return Json.ymd(Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC).toLocalDate());
    }

    static int addDays(int ymd, int days) {
        return Json.ymd(Json.date(ymd).plusDays(days));
    }

    /** 1 = Monday … 7 = Sunday. */
    static int dow(int ymd) {
        return Json.date(ymd).getDayOfWeek().getValue();
    }

    static int today() {
        return Json.ymd(java.time.LocalDate.now(ZoneOffset.UTC));
    }

    /** The employee's hours on the day, as the app's EmployeeHour. */
    static JSONObject hour(Store store, long idEmployee, int ymd) {
        JSONObject h = RosterApi.hour(store, idEmployee, Json.date(ymd));
        JSONObject out = Json.o("day", dow(ymd), "date", ymd, "type", "hour");
        boolean working = h != null && h.optBoolean("working", true) && h.optInt("finishTime") > h.optInt("startTime");
        Json.put(out, "working", working);
        Json.put(out, "startTime", working ? h.optInt("startTime") : 0);
        Json.put(out, "finishTime", working ? h.optInt("finishTime") : 0);
        Json.put(out, "label", working ? Json.timeLabel(h.optInt("startTime")) + " - " + Json.timeLabel(h.optInt("finishTime")) : "Not working");
        return out;
    }

    /** The employee's breaks on the day, as the app's EmployeeBreak (each with its date). */
    static List<JSONObject> breaks(Store store, long idEmployee, int ymd) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : RosterApi.breaks(store, idEmployee, Json.date(ymd))) list.add(Json.put(Json.copy(b), "date", ymd));
        return list;
    }

    static boolean active(JSONObject r) {
        return r.optInt("status") != 2 && !r.optBoolean("deleted");
    }

    /** Whether the reservation takes place on the day: its own date, or each week from it on its timetable day. */
    static boolean occurs(JSONObject r, int ymd) {
        if (r.optInt("scheduleType") == 1) return ymd >= r.optInt("date") && dow(ymd) == r.optInt("timetableDay", dow(r.optInt("date")));
        return r.optInt("date") == ymd;
    }

    /** The reservation's services; a reservation stored without them is its own single service. */
    static List<JSONObject> services(JSONObject r) {
        List<JSONObject> list = Json.objects(r.optJSONArray("services"));
        if (list.isEmpty()) list.add(Json.o("idReservationService", r.optLong("idReservation"), "idService", r.opt("idService"),
                "idEmployee", r.opt("idEmployee"), "startTime", r.optInt("startTime"), "duration", r.optInt("duration"),
                "processing", r.optInt("processing"), "finishing", r.optInt("finishing"), "price", r.optDouble("price", 0),
                "bufferTimePre", r.optInt("bufferTimePre"), "bufferTimePost", r.optInt("bufferTimePost"),
                "bufferTimeMode", r.optInt("bufferTimeMode"), "resources", r.optJSONArray("resources")));
        return list;
    }

    /** Whether the service occupies the employee, as the one doing it or as one of its resources. */
    static boolean uses(JSONObject service, long idEmployee) {
        if (service.optLong("idEmployee") == idEmployee) return true;
        for (JSONObject res : Json.objects(service.optJSONArray("resources"))) if (res.optLong("idEmployee") == idEmployee) return true;
        return false;
    }

    /**
     * The times a service holds its employee: {start, finish, type, preBuffer, postBuffer} with type 0
     * for the work and 1 for the finishing after processing (the employee is free while it processes).
     */
    static List<int[]> segments(JSONObject s) {
        int st = s.optInt("startTime"), d = s.optInt("duration"), p = s.optInt("processing"), f = s.optInt("finishing");
        int pre = s.optInt("bufferTimePre"), post = s.optInt("bufferTimePost");
        List<int[]> list = new ArrayList<>();
        if (f > 0) {
            list.add(new int[]{st, st + d, 0, pre, 0});
            list.add(new int[]{st + d + p, st + d + p + f, 1, 0, post});
        } else {
            list.add(new int[]{st, st + d, 0, pre, post});
        }
        return list;
    }

    static List<JSONObject> reservationsOn(Store store, int ymd) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : store.all("reservation")) if (active(r) && occurs(r, ymd)) list.add(r);
        list.sort((a, b) -> Integer.compare(a.optInt("startTime"), b.optInt("startTime")));
        return list;
    }

    /** The taken times {from, to} of an employee on a day: reservations (with buffers) and breaks. */
    static List<int[]> taken(Store store, long idEmployee, int ymd, Set<Long> exclude) {
        List<int[]> list = new ArrayList<>();
        for (JSONObject r : reservationsOn(store, ymd)) {
            if (exclude.contains(r.optLong("idReservation"))) continue;
            for (JSONObject s : services(r)) {
                if (!uses(s, idEmployee)) continue;
                for (int[] g : segments(s)) list.add(new int[]{g[0] - g[3], g[1] + g[4]});
            }
        }
        for (JSONObject b : breaks(store, idEmployee, ymd)) list.add(new int[]{b.optInt("time"), b.optInt("time") + b.optInt("duration")});
        return list;
    }

    /**
     * Whether the employee can take [from, to) on the day: inside the hours (resources have none) and
     * clear of what is taken.
     */
    static boolean free(Store store, JSONObject employee, int ymd, int from, int to, Set<Long> exclude) {
        long id = employee.optLong("idEmployee");
        if (employee.optInt("type") != 1) {
            JSONObject h = hour(store, id, ymd);
            if (!h.optBoolean("working") || from < h.optInt("startTime") || to > h.optInt("finishTime")) return false;
        }
        for (int[] t : taken(store, id, ymd, exclude)) if (from < t[1] && t[0] < to) return false;
        return true;
    }

    static JSONArray ids(List<JSONObject> records, String field) {
        JSONArray a = new JSONArray();
        for (JSONObject r : records) a.put(r.optLong(field));
        return a;
    }
}
