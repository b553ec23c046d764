// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): the
// booking calls (/booking): the day and week grids built from the stored employees, their hours
// and breaks (Schedule) and the reservations; free slots; confirming and moving reservations.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BookingApi implements Area {
    private final Store store;

    public BookingApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request q) throws Exception {
        if (!q.path.startsWith("/booking/")) return null;
        switch (q.path.substring(9)) {
            case "day":
                return Reply.data(grid(Json.ymd(Json.dateParam(q.param("date"))), null));
            case "employee": {
                JSONObject e = store.get("employee", ReservationApi.num(q, "id"));
                return e == null ? Reply.error(404, "That employee no longer exists.") : Reply.data(grid(Json.ymd(Json.dateParam(q.param("date"))), e));
            }
            case "bookingDefaults": {
                JSONArray reservation = new JSONArray(), attendee = new JSONArray();
                for (JSONObject f : store.all("customField")) {
                    if (f.optInt("modelType") == 1) reservation.put(field(f));
                    if (f.optInt("modelType") == 6) attendee.put(field(f));
                }
                return Reply.data(Json.o("reservationCustomFields", reservation, "reservationCustomerCustomFields", attendee));
            }
            case "servicesEmployees":
                return Reply.data(servicesEmployees(ReservationApi.num(q, "customer")));
            case "availability":
                return Reply.data(availability(q.json()));
            case "confirm":
            case "move":
            case "confirmInfo":
                return confirm(q.json(), q.path.substring(9));
            default:
                return null;
        }
    }

    private JSONObject field(JSONObject f) {
        JSONObject v = store.view("customField", f);
        if (!v.has("value")) Json.put(v, "value", f.optString("defaultValue", ""));
        return v;
    }

    // ---- grids

    /** The day for every employee, or the employee's week (Monday to Sunday) holding the day. */
    private JSONObject grid(int ymd, JSONObject employee) {
        List<int[]> columns = new ArrayList<>();   // {ymd, idEmployee}
        if (employee == null) {
            for (JSONObject e : store.all("employee")) if (!e.optBoolean("deleted")) columns.add(new int[]{ymd, e.optInt("idEmployee")});
        } else {
            int monday = Schedule.addDays(ymd, 1 - Schedule.dow(ymd));
            for (int i = 0; i < 7; i++) columns.add(new int[]{Schedule.addDays(monday, i), employee.optInt("idEmployee")});
        }
        int start = 24 * 60, finish = 0;
        for (int[] c : columns) {
            JSONObject h = Schedule.hour(store, c[1], c[0]);
            if (h.optBoolean("working")) { start = Math.min(start, h.optInt("startTime")); finish = Math.max(finish, h.optInt("finishTime")); }
        }
        Map<Long, JSONObject> views = new HashMap<>();
        Set<Long> counted = new HashSet<>();
        double revenue = 0;
        for (int[] c : columns) for (JSONObject r : Schedule.reservationsOn(store, c[0])) for (JSONObject s : Schedule.services(r)) {
            if (employee != null && !Schedule.uses(s, c[1])) continue;
            for (int[] g : Schedule.segments(s)) { start = Math.min(start, g[0] - g[3]); finish = Math.max(finish, g[1] + g[4]); }
            if (counted.add(r.optLong("idReservation") * 100000000L + c[0])) revenue += r.optDouble("price", 0);
        }
        if (finish <= start) { start = 9 * 60; finish = 17 * 60; }
        start = start / 60 * 60;
        finish = Math.min(24 * 60, (finish + 59) / 60 * 60);
        JSONArray sections = new JSONArray();
        for (int[] c : columns) {
            JSONObject e = ReservationApi.model(store, "employee", c[1]);
            String label = employee == null ? e.optString("displayName") : Json.date(c[0]).format(java.time.format.DateTimeFormatter.ofPattern("EEE d", java.util.Locale.US));
            sections.put(Json.o("label", label, "date", c[0], "type", employee == null ? "employee" : "date", "employee", e,
                    "hour", Schedule.hour(store, c[1], c[0]), "breaks", new JSONArray(Schedule.breaks(store, c[1], c[0])),
                    "blocks", blocks(e, c[0], start, finish, views)));
        }
        int display = store.all("location").isEmpty() ? 1 : store.all("location").get(0).optInt("scheduleDisplaySize", 1);
        String dateLabel = employee == null ? Json.dateLabel(Json.date(ymd))
                : Json.dateLabel(Json.date(columns.get(0)[0])) + " - " + Json.dateLabel(Json.date(columns.get(6)[0]));
        return Json.o("dateLabel", dateLabel, "date", ymd, "scheduleDisplaySize", 30, "startTime", start, "finishTime", finish,
                "slotSize", Schedule.STEP, "reservationCount", counted.size(), "reservationRevenueTotal", Json.round(revenue),
                "reservationRevenueTotalLabel", ReservationApi.money(store, revenue), "minuteSize", 1.0 + 0.5 * Math.max(0, Math.min(2, display)),
                "sections", sections);
    }

    /** One column: reservations (types 0-3), breaks (4), free time (5) and time off (6). */
    private JSONArray blocks(JSONObject employee, int ymd, int start, int finish, Map<Long, JSONObject> views) {
        long id = employee.optLong("idEmployee");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : Schedule.reservationsOn(store, ymd)) {
            List<JSONObject> services = Schedule.services(r);
            JSONObject view = views.computeIfAbsent(r.optLong("idReservation") * 100000000L + ymd, k -> ReservationApi.view(store, r, ymd, false));
            for (int i = 0; i < services.size(); i++) {
                JSONObject s = services.get(i);
                if (!Schedule.uses(s, id)) continue;
                boolean multi = services.size() > 1, resource = s.optLong("idEmployee") != id;
                JSONObject sv = view.optJSONArray("services").optJSONObject(i);
                JSONObject serviceResource = null;
                if (resource) for (JSONObject pick : Json.objects(sv.optJSONArray("resources")))
                    if (pick.optJSONObject("resource") != null && pick.optJSONObject("resource").optLong("idEmployee") == id) serviceResource = pick.optJSONObject("serviceResource");
                for (int[] g : Schedule.segments(s))
                    list.add(Json.o("type", (multi ? 2 : 0) + g[2], "label", multi ? who(view) + sv.optString("blockLabel") : view.optString("blockLabel"),
                            "startTime", g[0], "finishTime", g[1], "duration", g[1] - g[0], "reservation", view,
                            "reservationService", multi ? sv : null, "serviceResource", serviceResource, "employeeFunction", resource ? 2 : 1,
                            "timesLabel", Json.timeLabel(g[0]) + " - " + Json.timeLabel(g[1]), "preBuffer", g[3], "postBuffer", g[4]));
            }
        }
        for (JSONObject b : Schedule.breaks(store, id, ymd)) {
            int t = b.optInt("time");
            list.add(Json.o("type", 4, "label", b.optString("label", ""), "startTime", t, "finishTime", t + b.optInt("duration"), "duration", b.optInt("duration"),
                    "employeeBreak", b, "employeeFunction", 0, "preBuffer", 0, "postBuffer", 0, "timesLabel", Json.timeLabel(t) + " - " + Json.timeLabel(t + b.optInt("duration"))));
        }
        columns(list);
        if (employee.optInt("type") != 1) {
            JSONObject h = Schedule.hour(store, id, ymd);
            int from = h.optBoolean("working") ? h.optInt("startTime") : finish, to = h.optBoolean("working") ? h.optInt("finishTime") : finish;
            if (from > start) list.add(plain(6, start, Math.min(from, finish)));
            if (to < finish && to >= start) list.add(plain(6, Math.max(to, start), finish));
            List<int[]> taken = Schedule.taken(store, id, ymd, Set.of());
            taken.sort((a, b) -> Integer.compare(a[0], b[0]));
            int at = Math.max(from, start);
            for (int[] t : taken) {
                if (t[0] > at && at < to) list.add(plain(5, at, Math.min(t[0], to)));
                at = Math.max(at, t[1]);
            }
            if (at < Math.min(to, finish)) list.add(plain(5, at, Math.min(to, finish)));
        }
        return new JSONArray(list);
    }

    private static String who(JSONObject view) {
        JSONObject c = view.optJSONObject("customer");
        return c == null ? "" : c.optString("displayName") + "\n";
    }

    private static JSONObject plain(int type, int from, int to) {
        return Json.o("type", type, "label", "", "startTime", from, "finishTime", to, "duration", to - from, "columnIndex", 0, "columnCount", 1,
                "employeeFunction", 0, "timesLabel", Json.timeLabel(from) + " - " + Json.timeLabel(to), "preBuffer", 0, "postBuffer", 0);
    }

    /** Side by side columns for overlapping blocks: each group of overlaps shares the width. */
    private static void columns(List<JSONObject> blocks) {
        blocks.sort((a, b) -> Integer.compare(a.optInt("startTime") - a.optInt("preBuffer"), b.optInt("startTime") - b.optInt("preBuffer")));
        int i = 0;
        while (i < blocks.size()) {
            int j = i, end = blocks.get(i).optInt("finishTime") + blocks.get(i).optInt("postBuffer");
            List<Integer> ends = new ArrayList<>();
            while (j < blocks.size() && (j == i || blocks.get(j).optInt("startTime") - blocks.get(j).optInt("preBuffer") < end)) {
                JSONObject b = blocks.get(j);
                int from = b.optInt("startTime") - b.optInt("preBuffer"), to = b.optInt("finishTime") + b.optInt("postBuffer"), col = 0;
                while (col < ends.size() && ends.get(col) > from) col++;
                if (col == ends.size()) ends.add(to); else ends.set(col, to);
                Json.put(b, "columnIndex", col);
                end = Math.max(end, to);
                j++;
            }
            for (int k = i; k < j; k++) Json.put(blocks.get(k), "columnCount", ends.size());
            i = j;
        }
    }

    // ---- services and employees

    private JSONObject servicesEmployees(long idCustomer) {
        JSONArray services = new JSONArray(), employees = new JSONArray(), recents = new JSONArray();
        for (JSONObject category : store.all("serviceCategory")) {
            JSONArray in = new JSONArray();
            for (JSONObject s : store.all("service"))
                if (s.optLong("idServiceCategory") == category.optLong("idServiceCategory")) in.put(ReservationApi.model(store, "service", s.optLong("idService")));
            if (in.length() > 0) services.put(Json.o("category", store.view("serviceCategory", category), "services", in));
        }
        JSONArray loose = new JSONArray();
        for (JSONObject s : store.all("service"))
            if (store.get("serviceCategory", s.optLong("idServiceCategory")) == null) loose.put(ReservationApi.model(store, "service", s.optLong("idService")));
        if (loose.length() > 0) services.put(Json.o("category", Json.o("idServiceCategory", 0, "name", "Other"), "services", loose));
        for (JSONObject e : store.all("employee")) if (!e.optBoolean("deleted")) employees.put(ReservationApi.model(store, "employee", e.optLong("idEmployee")));
        if (idCustomer > 0) {
            List<JSONObject> past = new ArrayList<>();
            for (JSONObject r : store.all("reservation")) if (r.optLong("idCustomer") == idCustomer) past.add(r);
            past.sort((a, b) -> Integer.compare(b.optInt("date") * 2000 + b.optInt("startTime"), a.optInt("date") * 2000 + a.optInt("startTime")));
            for (JSONObject r : past.subList(0, Math.min(5, past.size()))) recents.put(ReservationApi.view(store, r, 0, false));
        }
        return Json.o("services", services, "employees", employees, "recents", recents);
    }

    /** The employee's own price for the service, else the service's. */
    static double price(JSONObject service, JSONObject employee) {
        JSONObject own = own(service, employee);
        return own != null && own.has("price") && !own.isNull("price") ? own.optDouble("price") : service.optDouble("price", 0);
    }

    /** The employee's own duration, processing or finishing for the service, else the service's. */
    static int timing(JSONObject service, JSONObject employee, String key) {
        JSONObject own = own(service, employee);
        return own != null && own.has(key) && !own.isNull(key) ? own.optInt(key) : service.optInt(key);
    }

    private static JSONObject own(JSONObject service, JSONObject employee) {
        if (employee == null) return null;
        for (JSONObject o : Json.objects(employee.optJSONArray("employeeServiceData"))) {
            long id = o.optJSONObject("service") != null ? o.optJSONObject("service").optLong("idService") : o.optLong("idService");
            if (id == service.optLong("idService")) return o;
        }
        return null;
    }

    private List<JSONObject> performers(JSONObject service) {
        List<Long> ids = Json.longs(service.optJSONArray("employeeIDs"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : store.all("employee"))
            if (!e.optBoolean("deleted") && e.optInt("type") != 1 && (ids.isEmpty() || ids.contains(e.optLong("idEmployee")))) list.add(e);
        return list;
    }

    // ---- availability

    private JSONObject availability(JSONObject in) {
        Set<Long> exclude = new HashSet<>(Json.longs(in.optJSONArray("excludeReservations")));
        List<JSONObject> wanted = Json.objects(in.optJSONArray("services"));
        JSONArray dates = new JSONArray();
        long now = Json.now();
        JSONArray asked = in.optJSONArray("dates");
        for (int d = 0; asked != null && d < asked.length(); d++) {
            int ymd = Schedule.ymdOf(asked.optLong(d));
            JSONArray slots = new JSONArray();
            JSONObject first = wanted.isEmpty() ? null : store.get("service", wanted.get(0).optLong("idService"));
            if (first != null && first.optInt("customerType") == 1) {
                for (JSONObject r : Schedule.reservationsOn(store, ymd)) {
                    if (exclude.contains(r.optLong("idReservation")) || ReservationApi.service(r) != first.optLong("idService")) continue;
                    JSONObject view = ReservationApi.view(store, r, ymd, false);
                    if (r.optInt("customerMax") > 0 && full(r)) continue;
                    JSONObject sv = view.optJSONArray("services").optJSONObject(0);
                    JSONObject one = Json.o("service", sv.opt("service"), "employee", sv.opt("employee"), "time", r.optInt("startTime"),
                            "slot", Schedule.epoch(ymd, r.optInt("startTime")), "price", first.optDouble("price", 0),
                            "priceLabel", ReservationApi.money(store, first.optDouble("price", 0)), "delay", 0, "reservation", view,
                            "duration", sv.optInt("duration"), "processing", sv.optInt("processing"), "finishing", sv.optInt("finishing"),
                            "bufferTimePre", sv.optInt("bufferTimePre"), "bufferTimePost", sv.optInt("bufferTimePost"), "bufferTimeMode", sv.optInt("bufferTimeMode"));
                    slots.put(slot(ymd, r.optInt("startTime"), Json.a(one)));
                }
            }
            for (int t = 0; !wanted.isEmpty() && t < 24 * 60; t += Schedule.STEP) {
                if (Schedule.epoch(ymd, t) < now) continue;
                JSONArray chain = plan(wanted, ymd, t, exclude);
                if (chain != null) slots.put(slot(ymd, t, chain));
            }
            dates.put(Json.o("dateLabel", Json.dateLabel(Json.date(ymd)), "date", Schedule.epoch(ymd, 0), "slots", slots));
        }
        return Json.o("dates", dates);
    }

    private boolean full(JSONObject r) {
        int n = 0;
        for (JSONObject rc : store.all("reservationCustomer")) if (rc.optLong("idReservation") == r.optLong("idReservation") && rc.optInt("status") != 2) n++;
        return n >= r.optInt("customerMax");
    }

    private JSONObject slot(int ymd, int start, JSONArray services) {
        double total = 0;
        int end = start;
        for (JSONObject s : Json.objects(services)) {
            total += s.optDouble("price", 0);
            end = Math.max(end, s.optInt("time") + s.optInt("duration") + s.optInt("processing") + s.optInt("finishing"));
        }
        return Json.o("date", Schedule.epoch(ymd, 0), "timeLabel", Json.timeLabel(start), "start", start, "finish", end,
                "totalPrice", Json.round(total), "totalPriceLabel", ReservationApi.money(store, total), "totalDelay", 0, "services", services);
    }

    /** The services one after another from the start time, each with a free employee (and resources), or null. */
    private JSONArray plan(List<JSONObject> wanted, int ymd, int start, Set<Long> exclude) {
        JSONArray chain = new JSONArray();
        int time = start;
        for (JSONObject w : wanted) {
            JSONObject service = store.get("service", w.optLong("idService"));
            if (service == null) return null;
            List<JSONObject> who = new ArrayList<>();
            if (w.optLong("idEmployee") > 0) { if (store.get("employee", w.optLong("idEmployee")) != null) who.add(store.get("employee", w.optLong("idEmployee"))); }
            else who.addAll(performers(service));
            JSONObject picked = null;
            for (JSONObject e : who) {
                JSONObject s = Json.o("startTime", time, "duration", w.has("duration") ? w.optInt("duration") : timing(service, e, "duration"),
                        "processing", w.has("processing") ? w.optInt("processing") : timing(service, e, "processing"),
                        "finishing", w.has("finishing") ? w.optInt("finishing") : timing(service, e, "finishing"),
                        "bufferTimePre", w.has("bufferTimePre") ? w.optInt("bufferTimePre") : service.optInt("bufferTimePre"),
                        "bufferTimePost", w.has("bufferTimePost") ? w.optInt("bufferTimePost") : service.optInt("bufferTimePost"),
                        "bufferTimeMode", w.has("bufferTimeMode") ? w.optInt("bufferTimeMode") : service.optInt("bufferTimeMode"));
                if (!fits(e, s, ymd, exclude)) continue;
                JSONArray resources = resources(service, w.optJSONArray("resources"), s, ymd, exclude);
                if (resources == null) continue;
                picked = Json.o("service", ReservationApi.model(store, "service", service.optLong("idService")), "employee", ReservationApi.model(store, "employee", e.optLong("idEmployee")),
                        "time", time, "slot", Schedule.epoch(ymd, time), "price", price(service, e), "priceLabel", ReservationApi.money(store, price(service, e)),
                        "delay", 0, "resources", resources.length() > 0 ? resources : null);
                for (String k : s.keySet()) if (!k.equals("startTime")) Json.put(picked, k, s.opt(k));
                break;
            }
            if (picked == null) return null;
            chain.put(picked);
            time += picked.optInt("duration") + picked.optInt("processing") + picked.optInt("finishing");
        }
        return chain;
    }

    private boolean fits(JSONObject employee, JSONObject s, int ymd, Set<Long> exclude) {
        for (int[] g : Schedule.segments(s)) if (!Schedule.free(store, employee, ymd, g[0] - g[3], g[1] + g[4], exclude)) return false;
        return true;
    }

    /** The asked resources [{serviceResource, resources: [ids]}] made free picks (0 = any of the service's, -1 = none), or null. */
    private JSONArray resources(JSONObject service, JSONArray asked, JSONObject s, int ymd, Set<Long> exclude) {
        JSONArray out = new JSONArray();
        for (JSONObject a : Json.objects(asked)) {
            JSONObject sr = null;
            for (JSONObject o : Json.objects(service.optJSONArray("resources"))) if (o.optLong("idServiceResource") == a.optLong("serviceResource")) sr = o;
            if (sr == null) continue;
            JSONArray picks = new JSONArray();
            JSONArray ids = a.optJSONArray("resources");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                long id = ids.optLong(i);
                List<Long> options = id > 0 ? List.of(id) : id == 0 ? Json.longs(sr.optJSONArray("resourceIDs")) : List.of();
                JSONObject found = null;
                for (long o : options) {
                    JSONObject e = store.get("employee", o);
                    if (e != null && fits(e, s, ymd, exclude) && !contains(picks, o)) { found = e; break; }
                }
                if (found == null && id >= 0) return null;
                if (found != null) picks.put(ReservationApi.model(store, "employee", found.optLong("idEmployee")));
            }
            out.put(Json.o("serviceResource", sr, "resources", picks));
        }
        return out;
    }

    private static boolean contains(JSONArray employees, long id) {
        for (JSONObject e : Json.objects(employees)) if (e.optLong("idEmployee") == id) return true;
        return false;
    }

    // ---- confirm and move

    private Reply confirm(JSONObject in, String action) {
        List<JSONObject> asked = Json.objects(in.optJSONArray("services"));
        JSONArray errors = new JSONArray();
        int date = in.optInt("date", Schedule.today());
        JSONObject moving = action.equals("move") ? store.get("reservation", in.optLong("idReservation")) : null;
        JSONObject attendee = in.optLong("idReservationCustomer") > 0 ? store.get("reservationCustomer", in.optLong("idReservationCustomer")) : null;
        if (action.equals("move") && moving == null && attendee == null) return Reply.error(404, "The reservation to move no longer exists.");
        long idCustomer = in.optLong("idCustomer", moving != null ? moving.optLong("idCustomer") : attendee != null ? attendee.optLong("idCustomer") : 0);
        if (store.get("customer", idCustomer) == null) idCustomer = 0;
        JSONObject joining = asked.isEmpty() ? null : store.get("reservation", asked.get(0).optLong("idReservation"));
        if (asked.isEmpty()) errors.put(Json.o("field", "services", "message", "Please choose a service."));
        if (idCustomer == 0 && (in.optInt("customerType") != 1 || joining != null)) errors.put(Json.o("field", "customer", "message", "Please choose a customer."));
        for (JSONObject f : Json.objects(in.optJSONArray("customFields"))) {
            JSONObject stored = store.get("customField", f.optLong("idCustomField"));
            if (stored != null && stored.optBoolean("required") && Json.blank(Json.str(f, "value")))
                errors.put(Json.o("field", stored.optString("code"), "message", stored.optString("name") + " is required."));
        }
        List<JSONObject> services = new ArrayList<>();
        int time = -1;
        for (JSONObject a : asked) {
            JSONObject svc = store.get("service", a.optLong("idService")), emp = store.get("employee", a.optLong("idEmployee"));
            if (svc == null || emp == null) {
                errors.put(Json.o("field", "services", "message", "Please choose a service and an employee for each service."));
                continue;
            }
            int start = a.has("startTime") ? a.optInt("startTime") : a.has("slot") ? (int) ((a.optLong("slot") - Schedule.epoch(date, 0)) / 60) : time;
            if (start < 0) start = time < 0 ? 9 * 60 : time;
            if (a.has("slot") && in.optInt("date", 0) == 0) date = Schedule.ymdOf(a.optLong("slot"));
            JSONObject s = Json.o("idReservationService", store.newId(), "idService", svc.optLong("idService"), "idEmployee", emp.optLong("idEmployee"),
                    "startTime", start, "duration", a.has("duration") ? a.optInt("duration") : timing(svc, emp, "duration"),
                    "processing", a.has("processing") ? a.optInt("processing") : timing(svc, emp, "processing"),
                    "finishing", a.has("finishing") ? a.optInt("finishing") : timing(svc, emp, "finishing"),
                    "bufferTimePre", a.has("bufferTimePre") ? a.optInt("bufferTimePre") : svc.optInt("bufferTimePre"),
                    "bufferTimePost", a.has("bufferTimePost") ? a.optInt("bufferTimePost") : svc.optInt("bufferTimePost"),
                    "bufferTimeMode", a.has("bufferTimeMode") ? a.optInt("bufferTimeMode") : svc.optInt("bufferTimeMode"),
                    "price", a.has("price") ? a.optDouble("price") : price(svc, emp));
            JSONArray picks = new JSONArray();
            for (JSONObject r : Json.objects(a.optJSONArray("resources"))) if (r.optLong("idEmployee") > 0) picks.put(Json.o("idServiceResource", r.optLong("idServiceResource"), "idEmployee", r.optLong("idEmployee")));
            Json.put(s, "resources", picks);
            services.add(s);
            time = start + s.optInt("duration") + s.optInt("processing") + s.optInt("finishing");
        }
        if (in.optInt("scheduleType") == 1) {
            int day = in.optInt("timetableDay", Schedule.dow(date));
            while (Schedule.dow(date) != day) date = Schedule.addDays(date, 1);
        }
        if (errors.length() == 0 && joining == null && !in.optBoolean("overrideTime")) {
            Set<Long> exclude = new HashSet<>();
            if (moving != null) exclude.add(moving.optLong("idReservation"));
            for (JSONObject s : services) {
                JSONObject emp = store.get("employee", s.optLong("idEmployee"));
                if (!fits(emp, s, date, exclude))
                    errors.put(Json.o("field", "services", "message", ReservationApi.model(store, "employee", emp.optLong("idEmployee")).optString("displayName")
                            + " is not available at " + Json.timeLabel(s.optInt("startTime")) + " on " + Json.dateLabel(Json.date(date)) + "."));
            }
        }
        // A refusal for an existing reservation carries it as stored, beside the errors
        JSONObject held = action.equals("confirmInfo") ? null : moving != null ? moving : attendee != null ? store.get("reservation", attendee.optLong("idReservation")) : joining;
        if (errors.length() > 0) return new Reply(200, Json.o("data", held == null ? JSONObject.NULL : ReservationApi.view(store, held, held == joining ? date : 0, true), "errors", errors, "success", false));
        if (action.equals("confirmInfo")) {
            JSONArray info = new JSONArray();
            for (JSONObject s : services) {
                JSONArray passes = new JSONArray();
                for (JSONObject cp : store.all("customerPass"))
                    if (cp.optLong("idCustomer") == idCustomer && ReservationApi.validPass(store, cp, s.optLong("idService"))) passes.put(ReservationApi.pass(store, cp));
                info.put(Json.o("service", ReservationApi.model(store, "service", s.optLong("idService")), "passes", passes));
            }
            return Reply.data(Json.o("date", Schedule.epoch(date, services.isEmpty() ? 0 : services.get(0).optInt("startTime")), "services", info));
        }
        if (joining != null) {
            if (attendee != null && action.equals("move")) {
                if (joining.optLong("idReservation") != attendee.optLong("idReservation")) {
                    if (full(joining)) return Reply.error(422, "That class is full.");
                    store.put("reservationCustomer", Json.put(attendee, "idReservation", joining.optLong("idReservation")));
                }
            } else {
                String refused = addAttendee(store, joining, idCustomer, in);
                if (refused != null) return new Reply(200, Json.o("data", ReservationApi.view(store, joining, date, true), "errors", Json.a(Json.o("field", "customer", "message", refused)), "success", false));
            }
            return Reply.data(ReservationApi.view(store, joining, date, true));
        }
        JSONObject r = moving != null ? moving : new JSONObject();
        int oldDate = r.optInt("date", date);
        if (moving != null) {
            List<JSONObject> before = Schedule.services(moving);
            for (int i = 0; i < services.size() && i < before.size(); i++) Json.put(services.get(i), "idReservationService", before.get(i).optLong("idReservationService"));
        } else {
            for (String k : new String[]{"customerType", "customerMax", "scheduleType", "timetableDay", "allowInternet"}) if (in.has(k)) Json.put(r, k, in.opt(k));
            if (r.optInt("customerType") == 1 && !r.has("customerMax") && !services.isEmpty())
                Json.put(r, "customerMax", store.get("service", services.get(0).optLong("idService")).optInt("customerMax"));
            Json.put(r, "status", 0);
            Json.put(r, "idCustomer", in.optInt("customerType") == 1 ? 0 : idCustomer);
            Json.put(r, "created", Json.now());
        }
        for (String k : new String[]{"notes", "customerRequestType", "overrideTime"}) if (in.has(k)) Json.put(r, k, in.opt(k));
        if (in.has("customFields") && in.optJSONArray("customFields").length() > 0) Json.put(r, "customFields", in.opt("customFields"));
        Json.put(r, "date", date);
        ReservationApi.setServices(r, services);
        if (in.has("price") && services.size() == 1) Json.put(r, "price", in.optDouble("price"));
        if (moving != null && in.optBoolean("future") && !r.optString("recurrenceGuid", "").isEmpty()) {
            int shift = (int) (Json.date(date).toEpochDay() - Json.date(oldDate).toEpochDay());
            for (JSONObject o : store.all("reservation")) {
                if (o == r || !r.optString("recurrenceGuid").equals(o.optString("recurrenceGuid")) || o.optInt("date") <= oldDate) continue;
                List<JSONObject> copy = new ArrayList<>();
                for (JSONObject s : services) copy.add(Json.put(Json.copy(s), "idReservationService", store.newId()));
                Json.put(o, "date", Schedule.addDays(o.optInt("date"), shift));
                ReservationApi.setServices(o, copy);
                store.put("reservation", o);
            }
        }
        if (attendee != null && moving == null) store.delete("reservationCustomer", attendee.optLong("idReservationCustomer"));
        if (in.optBoolean("sendEmail") && idCustomer > 0) Json.put(r, "emails", Json.a(Json.o("type", action.equals("move") ? "move" : "received", "date", Json.now())));
        store.put("reservation", r);
        if (moving == null && r.optInt("customerType") == 1 && idCustomer > 0) addAttendee(store, r, idCustomer, in);
        return Reply.data(ReservationApi.view(store, r, date, true));
    }

    /** Books a customer into a class; says why not when it can't. */
    static String addAttendee(Store store, JSONObject r, long idCustomer, JSONObject in) {
        int n = 0;
        for (JSONObject rc : store.all("reservationCustomer")) {
            if (rc.optLong("idReservation") != r.optLong("idReservation") || rc.optInt("status") == 2) continue;
            if (rc.optLong("idCustomer") == idCustomer) return "That customer is already booked into this class.";
            n++;
        }
        if (r.optInt("customerMax") > 0 && n >= r.optInt("customerMax")) return "This class is full.";
        JSONObject service = store.get("service", ReservationApi.service(r));
        JSONObject rc = Json.o("idReservation", r.optLong("idReservation"), "idCustomer", idCustomer, "status", 1, "checkedIn", false, "noShow", false,
                "price", service == null ? 0 : service.optDouble("price", 0), "customFields", new JSONArray(), "created", Json.now());
        if (in != null) {
            for (String k : new String[]{"notes", "customerRequestType"}) if (in.has(k)) Json.put(rc, k, in.opt(k));
            if (in.has("customFields")) Json.put(rc, "customFields", in.opt("customFields"));
            List<JSONObject> asked = Json.objects(in.optJSONArray("services"));
            if (!asked.isEmpty() && asked.get(0).has("price")) Json.put(rc, "price", asked.get(0).optDouble("price"));
        }
        store.put("reservationCustomer", rc);
        return null;
    }
}
