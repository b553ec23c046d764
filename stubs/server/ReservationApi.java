// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): a
// reservation's own calls (/reservation, /reservationCustomer, /frontDesk) and how reservations
// and their attendees are shown to the app. A stored reservation keeps its services as
// "services" [{idReservationService, idService, idEmployee, startTime, duration, processing,
// finishing, price, buffers, resources [{idServiceResource, idEmployee}]}] and its customer as
// idCustomer; attendees of a class are "reservationCustomer" records {idReservation, idCustomer, …}.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ReservationApi implements Area {
    private static final String[] REQUEST_TYPES = {"None", "Existing: Request", "New: Any", "New: Request", "Existing: Any"};
    private final Store store;

    public ReservationApi(Store store) {
        this.store = store;
        store.setView("reservation", r -> view(store, r, 0, true));
        store.setView("reservationCustomer", rc -> attendee(store, rc, true));
    }

    @Override
    public Reply handle(Request q) throws Exception {
        String[] p = q.path.split("/");
        if (p.length < 3) return null;
        if (p[1].equals("reservation")) return reservation(q, p[2]);
        if (p[1].equals("reservationCustomer")) return attendee(q, p[2]);
        if (p[1].equals("frontDesk")) return frontDesk(q, p[2]);
        return null;
    }

    // ---- /reservation

    private Reply reservation(Request q, String action) throws Exception {
        if (action.equals("recurOptions")) return Reply.data(recurOptions());
        JSONObject r = action.matches("\\d+") ? store.get("reservation", Long.parseLong(action)) : store.get("reservation", num(q, "id"));
        if (r == null) return action.matches("\\d+|cancel|delete|checkIn|noShow|confirm|email|addService|updateService|removeService|frontDesk|recur")
                ? Reply.error(404, "That reservation no longer exists.") : null;
        int date = (int) num(q, "date");
        boolean undo = num(q, "undo") == 1, future = num(q, "future") == 1;
        switch (action.matches("\\d+") ? q.method : action) {
            case "GET":
                return Reply.data(view(store, r, date, true));
            case "PUT": {
                JSONObject in = q.json();
                for (JSONObject t : targets(r, date, future)) {
                    for (String k : new String[]{"price", "notes", "idReservationStatusType", "customFields", "customerRequestType", "status", "overrideTime"})
                        if (in.has(k)) Json.put(t, k, in.opt(k));
                    if (in.optLong("idReservationStatusType") > 0 && t.optInt("status") == 0) Json.put(t, "status", 1);
                    List<JSONObject> list = Schedule.services(t);
                    if (in.has("price") && list.size() == 1) setServices(t, List.of(Json.put(list.get(0), "price", in.optDouble("price"))));
                    store.put("reservation", t);
                }
                return Reply.data(view(store, r, date, true));
            }
            case "cancel":
                for (JSONObject t : undo ? List.of(r) : targets(r, date, future)) {
                    if (undo) Json.put(t, "status", t.optInt("statusBeforeCancel", 1));
                    else if (t.optInt("status") != 2) Json.put(Json.put(t, "statusBeforeCancel", t.optInt("status")), "status", 2);
                    store.put("reservation", t);
                }
                if (!undo && num(q, "sendEmail") == 1) log(r, "cancellation");
                return Reply.data(view(store, r, date, true));
            case "delete":
                JSONObject shown = view(store, r, date, true);
                for (JSONObject t : targets(r, date, future)) {
                    for (JSONObject rc : store.all("reservationCustomer")) if (rc.optLong("idReservation") == t.optLong("idReservation")) store.delete("reservationCustomer", rc.optLong("idReservationCustomer"));
                    store.delete("reservation", t.optLong("idReservation"));
                }
                return Reply.data(Json.put(shown, "deleted", true));
            case "checkIn": {
                String refused = checkIn(store, r, service(r), undo, num(q, "findPass") == 1, num(q, "customerPass"));
                if (refused != null) return Reply.error(422, refused);
                store.put("reservation", r);
                return Reply.data(view(store, r, date, true));
            }
            case "noShow":
                if (!undo && r.optInt("status") == 2) return Reply.error(422, "A cancelled reservation can't be marked as a no-show.");
                Json.put(r, "noShow", !undo);
                if (!undo) Json.put(r, "checkedIn", false);
                store.put("reservation", r);
                return Reply.data(view(store, r, date, true));
            case "confirm":
                if (r.optInt("status") == 2) return Reply.error(422, "A cancelled reservation can't be confirmed.");
                Json.put(r, "status", 1);
                store.put("reservation", r);
                if (num(q, "sendEmail") == 1) log(r, "confirmation");
                return Reply.data(view(store, r, date, true));
            case "email": {
                String refused = email(store, r, r.optLong("idCustomer"), q.param("type"));
                return refused != null ? Reply.error(422, refused) : Reply.data(null);
            }
            case "addService":
            case "updateService":
            case "removeService":
                return services(q, action, r, date, future);
            case "frontDesk": {
                List<JSONObject> passes = new ArrayList<>();
                for (JSONObject pass : store.all("pass"))
                    if (pass.optBoolean("enabled", true) && (Json.longs(pass.optJSONArray("serviceIDs")).isEmpty()
                            || Json.longs(pass.optJSONArray("serviceIDs")).contains(service(r)))) passes.add(store.view("pass", pass));
                return Reply.data(Json.o("validPasses", passes, "customers", attendees(store, r)));
            }
            case "recur":
                return Reply.data(recur(r, q.json(), date));
            default:
                return null;
        }
    }

    /** The reservation, or with future its recurrences from the date on. */
    private List<JSONObject> targets(JSONObject r, int date, boolean future) {
        List<JSONObject> list = new ArrayList<>();
        list.add(r);
        String guid = r.optString("recurrenceGuid", "");
        if (future && !guid.isEmpty()) {
            int from = date != 0 ? date : r.optInt("date");
            for (JSONObject o : store.all("reservation"))
                if (o != r && guid.equals(o.optString("recurrenceGuid")) && o.optInt("date") >= from) list.add(o);
        }
        return list;
    }

    private Reply services(Request q, String action, JSONObject r, int date, boolean future) {
        JSONObject emp = store.get("employee", num(q, "employee"));
        JSONObject svc = store.get("service", num(q, "service"));
        if (!action.equals("removeService") && (svc == null || emp == null)) return Reply.error(422, "Please choose a service and an employee.");
        int index = -1;
        List<JSONObject> current = Schedule.services(r);
        for (int i = 0; i < current.size(); i++) if (current.get(i).optLong("idReservationService") == num(q, "reservationService")) index = i;
        if (!action.equals("addService") && index < 0) return Reply.error(404, "That service is no longer on the reservation.");
        if (action.equals("removeService") && current.size() == 1) return Reply.error(422, "A reservation needs at least one service; delete the reservation instead.");
        for (JSONObject t : targets(r, date, future)) {
            List<JSONObject> list = Schedule.services(t);
            if (action.equals("removeService")) {
                list.remove(Math.min(index, list.size() - 1));
            } else {
                JSONObject s = action.equals("addService") ? new JSONObject() : list.get(Math.min(index, list.size() - 1));
                if (action.equals("addService")) {
                    JSONObject last = list.get(list.size() - 1);
                    Json.put(s, "idReservationService", store.newId());
                    Json.put(s, "startTime", last.optInt("startTime") + last.optInt("duration") + last.optInt("processing") + last.optInt("finishing"));
                    for (String k : new String[]{"bufferTimePre", "bufferTimePost", "bufferTimeMode"}) Json.put(s, k, svc.optInt(k));
                    list.add(s);
                } else if (t == r && !Json.blank(q.param("startTime"))) {
                    Json.put(s, "startTime", (int) num(q, "startTime"));
                }
                Json.put(s, "idService", svc.optLong("idService"));
                Json.put(s, "idEmployee", emp.optLong("idEmployee"));
                Json.put(s, "price", dbl(q.param("price"), BookingApi.price(svc, emp)));
                Json.put(s, "duration", (int) dbl(q.param("duration"), BookingApi.timing(svc, emp, "duration")));
                Json.put(s, "processing", (int) dbl(q.param("processing"), BookingApi.timing(svc, emp, "processing")));
                Json.put(s, "finishing", (int) dbl(q.param("finishing"), BookingApi.timing(svc, emp, "finishing")));
            }
            if (t == r && action.equals("updateService") && num(q, "date") > 0) Json.put(t, "date", (int) num(q, "date"));
            setServices(t, list);
            store.put("reservation", t);
        }
        return Reply.data(view(store, r, date, true));
    }

    /** Stores the services and keeps the reservation's own fields (first service, times, total price) in step. */
    static void setServices(JSONObject r, List<JSONObject> services) {
        List<JSONObject> list = new ArrayList<>(services);
        list.sort((a, b) -> Integer.compare(a.optInt("startTime"), b.optInt("startTime")));
        JSONObject first = list.get(0);
        double price = 0;
        for (JSONObject s : list) price += s.optDouble("price", 0);
        Json.put(r, "services", new JSONArray(list));
        Json.put(r, "serviceType", list.size() > 1 ? 1 : 0);
        for (String k : new String[]{"idService", "idEmployee", "startTime", "duration", "processing", "finishing", "bufferTimePre", "bufferTimePost", "bufferTimeMode"})
            Json.put(r, k, first.opt(k));
        Json.put(r, "price", Json.round(price));
    }

    private JSONObject recurOptions() {
        JSONArray days = new JSONArray();
        String[] names = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        for (int i = 0; i < 7; i++) days.put(Json.o("name", names[i], "value", String.valueOf(i + 1)));
        return Json.o("types", Json.a(
                Json.o("type", "weekly", "name", "Weekly", "description", "Repeat every week on the chosen days", "optionName", "Days", "options", days),
                Json.o("type", "fortnightly", "name", "Fortnightly", "description", "Repeat every second week on the chosen days", "optionName", "Days", "options", days),
                Json.o("type", "monthly", "name", "Monthly", "description", "Repeat every month", "optionName", "On",
                        "options", Json.a(Json.o("name", "The same date", "value", "date"), Json.o("name", "The same weekday of the month", "value", "weekday")))));
    }

    /**
     * Repeats the reservation up to the finish date. Without ignore nothing is made when a date
     * clashes and the clashes are reported; with ignore the clashing dates are skipped, and with
     * doubleBook as well they are booked anyway.
     */
    private JSONObject recur(JSONObject r, JSONObject in, int date) {
        int from = r.optInt("date"), until = in.optLong("finishDate") > 0 ? Schedule.ymdOf(in.optLong("finishDate")) : Schedule.addDays(from, 182);
        String type = in.optString("type", "weekly");
        List<String> options = new ArrayList<>();
        JSONArray o = in.optJSONArray("options");
        for (int i = 0; o != null && i < o.length(); i++) options.add(o.optString(i));
        List<Integer> dates = new ArrayList<>();
        java.time.LocalDate start = Json.date(from);
        if (type.equals("monthly")) {
            boolean weekday = options.contains("weekday");
            int nth = (start.getDayOfMonth() - 1) / 7;
            for (int m = 1; ; m++) {
                java.time.LocalDate d = start.plusMonths(m);
                if (weekday) d = d.withDayOfMonth(1).with(java.time.temporal.TemporalAdjusters.dayOfWeekInMonth(nth + 1, start.getDayOfWeek()));
                if (Json.ymd(d) > until) break;
                if (d.getMonthValue() == start.plusMonths(m).getMonthValue()) dates.add(Json.ymd(d));
            }
        } else {
            int every = type.equals("fortnightly") ? 2 : 1;
            if (options.isEmpty()) options.add(String.valueOf(start.getDayOfWeek().getValue()));
            java.time.LocalDate monday = start.minusDays(start.getDayOfWeek().getValue() - 1);
            for (int w = 0; ; w += every) {
                if (Json.ymd(monday.plusWeeks(w)) > until) break;
                for (String day : options) {
                    int ymd = Json.ymd(monday.plusWeeks(w).plusDays(Integer.parseInt(day) - 1));
                    if (ymd > from && ymd <= until) dates.add(ymd);
                }
            }
        }
        java.util.Collections.sort(dates);
        List<Integer> clashes = new ArrayList<>();
        for (int d : dates) if (!fits(r, d)) clashes.add(d);
        boolean ignore = in.optBoolean("ignore"), doubleBook = in.optBoolean("doubleBook");
        JSONArray conflicting = new JSONArray();
        for (int d : clashes) conflicting.put(Schedule.epoch(d, 0));
        if (!clashes.isEmpty() && !ignore) return Json.o("conflicts", true, "conflictingDates", conflicting);
        if (r.optString("recurrenceGuid", "").isEmpty()) store.put("reservation", Json.put(r, "recurrenceGuid", UUID.randomUUID().toString()));
        for (int d : dates) {
            if (clashes.contains(d) && !doubleBook) continue;
            JSONObject copy = Json.copy(r);
            for (String k : new String[]{"idReservation", "checkedIn", "noShow", "idCustomerPass", "passUsed", "emails", "statusBeforeCancel"}) copy.remove(k);
            Json.put(copy, "date", d);
            List<JSONObject> list = Schedule.services(copy);
            for (JSONObject s : list) Json.put(s, "idReservationService", store.newId());
            setServices(copy, list);
            store.put("reservation", copy);
        }
        return Json.o("conflicts", false, "conflictingDates", new JSONArray());
    }

    /** Whether every service of the reservation could take place on the day with the same times and people. */
    private boolean fits(JSONObject r, int ymd) {
        for (JSONObject s : Schedule.services(r)) {
            JSONObject emp = store.get("employee", s.optLong("idEmployee"));
            if (emp == null) return false;
            for (int[] g : Schedule.segments(s))
                if (!Schedule.free(store, emp, ymd, g[0] - g[3], g[1] + g[4], java.util.Set.of())) return false;
        }
        return true;
    }

    // ---- /reservationCustomer

    private Reply attendee(Request q, String action) throws Exception {
        JSONObject rc = action.matches("\\d+") ? store.get("reservationCustomer", Long.parseLong(action)) : store.get("reservationCustomer", num(q, "id"));
        if (rc == null) return action.matches("\\d+|cancel|delete|checkIn|noShow|confirm|email") ? Reply.error(404, "That attendee is no longer on the reservation.") : null;
        JSONObject r = store.get("reservation", rc.optLong("idReservation"));
        boolean undo = num(q, "undo") == 1;
        switch (action.matches("\\d+") ? q.method : action) {
            case "GET":
                return Reply.data(attendee(store, rc, true));
            case "PUT": {
                JSONObject in = q.json();
                for (String k : new String[]{"price", "notes", "idReservationStatusType", "customFields", "customerRequestType", "status", "resources"})
                    if (in.has(k)) Json.put(rc, k, in.opt(k));
                break;
            }
            case "cancel":
                if (undo) Json.put(rc, "status", rc.optInt("statusBeforeCancel", 1));
                else if (rc.optInt("status", 1) != 2) Json.put(Json.put(rc, "statusBeforeCancel", rc.optInt("status", 1)), "status", 2);
                break;
            case "delete":
                store.delete("reservationCustomer", rc.optLong("idReservationCustomer"));
                return Reply.data(Json.put(attendee(store, rc, true), "deleted", true));
            case "checkIn": {
                String refused = checkIn(store, rc, r == null ? 0 : service(r), undo, num(q, "findPass") == 1, num(q, "customerPass"));
                if (refused != null) return Reply.error(422, refused);
                break;
            }
            case "noShow":
                if (!undo && rc.optInt("status") == 2) return Reply.error(422, "A cancelled attendee can't be marked as a no-show.");
                Json.put(rc, "noShow", !undo);
                if (!undo) Json.put(rc, "checkedIn", false);
                break;
            case "confirm":
                Json.put(rc, "status", 1);
                Json.put(rc, "customerConfirmed", true);
                break;
            case "email": {
                String refused = email(store, rc, rc.optLong("idCustomer"), q.param("type"));
                return refused != null ? Reply.error(422, refused) : Reply.data(null);
            }
            default:
                return null;
        }
        store.put("reservationCustomer", rc);
        return Reply.data(attendee(store, rc, true));
    }

    // ---- /frontDesk

    private Reply frontDesk(Request q, String action) {
        if (action.equals("reservationAddCustomer")) {
            JSONObject r = store.get("reservation", num(q, "reservation")), c = store.get("customer", num(q, "customer"));
            if (r == null || c == null) return Reply.error(404, "That reservation or customer no longer exists.");
            String refused = BookingApi.addAttendee(store, r, c.optLong("idCustomer"), null);
            if (refused != null) return Reply.error(422, refused);
            JSONObject rc = null;
            for (JSONObject o : store.all("reservationCustomer"))
                if (o.optLong("idReservation") == r.optLong("idReservation") && o.optLong("idCustomer") == c.optLong("idCustomer")) rc = o;
            return Reply.data(attendee(store, rc, true));
        }
        boolean single = action.equals("reservationCustomerCheckinBuySingle");
        if (!single && !action.equals("reservationCustomerCheckinBuyPass")) return null;
        JSONObject rc = store.get("reservationCustomer", num(q, "reservationCustomer"));
        if (rc == null) return Reply.error(404, "That attendee is no longer on the reservation.");
        JSONObject r = store.get("reservation", rc.optLong("idReservation"));
        JSONObject order = OrderApi.create(store, rc.optLong("idCustomer"), 0);
        double price = dbl(q.param("price"), rc.optDouble("price", r == null ? 0 : r.optDouble("price", 0)));
        if (single) {
            Json.put(rc, "price", price);
            OrderApi.addItem(store, order, OrderApi.reservationCustomerItem(store, rc));
        } else {
            JSONObject pass = store.get("pass", num(q, "pass"));
            if (pass == null) return Reply.error(404, "That pass no longer exists.");
            JSONObject cp = store.put("customerPass", Json.o("idCustomer", rc.optLong("idCustomer"), "idPass", pass.optLong("idPass"),
                    "usesRemaining", pass.optInt("numberOfUses"), "price", price,
                    "expiryDate", pass.optInt("expiryDays") > 0 ? Schedule.epoch(Schedule.addDays(Schedule.today(), pass.optInt("expiryDays")), 0) : 0));
            OrderApi.addItem(store, order, OrderApi.passItem(store, cp));
            String refused = checkIn(store, rc, r == null ? 0 : service(r), false, false, cp.optLong("idCustomerPass"));
            if (refused != null) return Reply.error(422, refused);
        }
        Json.put(rc, "checkedIn", true);
        Json.put(rc, "noShow", false);
        store.put("reservationCustomer", rc);
        OrderApi.persist(store, order);
        return Reply.data(Json.o("order", store.view("order", order), "reservationCustomer", attendee(store, rc, true)));
    }

    // ---- shared actions

    /** Checks in (or undoes it) a reservation or attendee, using a pass when one is named or asked to be found. */
    static String checkIn(Store store, JSONObject rec, long idService, boolean undo, boolean findPass, long idCustomerPass) {
        if (undo) {
            JSONObject used = rec.optBoolean("passUsed") ? store.get("customerPass", rec.optLong("idCustomerPass")) : null;
            if (used != null && store.get("pass", used.optLong("idPass")) != null && store.get("pass", used.optLong("idPass")).optInt("numberOfUses") > 0)
                store.put("customerPass", Json.put(used, "usesRemaining", used.optInt("usesRemaining") + 1));
            if (rec.optBoolean("passUsed")) { rec.remove("idCustomerPass"); rec.remove("passUsed"); }
            Json.put(rec, "checkedIn", false);
            return null;
        }
        if (rec.optInt("status") == 2) return "A cancelled booking can't be checked in.";
        JSONObject cp = idCustomerPass > 0 ? store.get("customerPass", idCustomerPass) : null;
        if (idCustomerPass > 0 && (cp == null || !validPass(store, cp, idService) || cp.optLong("idCustomer") != rec.optLong("idCustomer")))
            return "That pass can't be used for this booking.";
        if (cp == null && findPass && rec.optLong("idCustomerPass") == 0)
            for (JSONObject o : store.all("customerPass"))
                if (o.optLong("idCustomer") == rec.optLong("idCustomer") && validPass(store, o, idService)) { cp = o; break; }
        if (cp != null && rec.optLong("idCustomerPass") != cp.optLong("idCustomerPass")) {
            if (store.get("pass", cp.optLong("idPass")).optInt("numberOfUses") > 0) Json.put(cp, "usesRemaining", cp.optInt("usesRemaining") - 1);
            store.put("customerPass", cp);
            Json.put(Json.put(rec, "idCustomerPass", cp.optLong("idCustomerPass")), "passUsed", true);
        }
        Json.put(rec, "checkedIn", true);
        Json.put(rec, "noShow", false);
        return null;
    }

    static boolean validPass(Store store, JSONObject cp, long idService) {
        JSONObject pass = store.get("pass", cp.optLong("idPass"));
        if (pass == null) return false;
        List<Long> services = Json.longs(pass.optJSONArray("serviceIDs"));
        return (pass.optInt("numberOfUses") <= 0 || cp.optInt("usesRemaining") > 0)
                && (cp.optLong("expiryDate") <= 0 || cp.optLong("expiryDate") > Json.now())
                && (idService == 0 || services.isEmpty() || services.contains(idService));
    }

    /** Sends (records) one of the reservation emails, or says why it can't go. */
    static String email(Store store, JSONObject rec, long idCustomer, String type) {
        JSONObject c = store.get("customer", idCustomer);
        if (c == null) return "This booking has no customer to send to.";
        boolean sms = String.valueOf(type).toLowerCase().contains("sms");
        if (Json.blank(Json.str(c, sms ? "phone" : "email"))) return "The customer has no " + (sms ? "mobile number." : "email address.");
        log(rec, type);
        store.put(rec.has("idReservationCustomer") ? "reservationCustomer" : "reservation", rec);
        return null;
    }

    private static void log(JSONObject rec, String type) {
        JSONArray emails = rec.optJSONArray("emails");
        if (emails == null) Json.put(rec, "emails", emails = new JSONArray());
        emails.put(Json.o("type", type, "date", Json.now()));
    }

    // ---- how the app sees them

    static long service(JSONObject r) {
        return Schedule.services(r).get(0).optLong("idService");
    }

    static long num(Request q, String name) {
        return Json.parseLong(q.param(name), 0);
    }

    static double dbl(String s, double fallback) {
        try {
            return Json.blank(s) ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A record of a model as the app sees it, or null. Services get their colours as hex. */
    static JSONObject model(Store store, String model, long id) {
        JSONObject v = store.view(model, store.get(model, id));
        if (v == null) return null;
        if (model.equals("service")) {
            String hex = v.optString("hexColour", Seed.COLOURS[Math.floorMod(v.optInt("colour"), Seed.COLOURS.length)]).replace("#", "");
            Json.put(Json.put(v, "hexColour", hex), "borderHexColour", v.has("borderHexColour") && !v.optString("borderHexColour").equals(v.optString("hexColour"))
                    ? v.optString("borderHexColour").replace("#", "") : darker(hex));
        }
        if ((model.equals("customer") || model.equals("employee")) && !v.has("displayName"))
            Json.put(v, "displayName", (v.optString("firstName") + " " + v.optString("lastName")).trim());
        return v;
    }

    /** A status type with its colour as bare hex digits, as the app prefixes the "#". */
    private static JSONObject statusType(Store store, long id) {
        JSONObject t = store.view("reservationStatusType", store.get("reservationStatusType", id));
        return t == null ? null : Json.put(t, "hexColour", t.optString("hexColour").replace("#", ""));
    }

    private static String darker(String hex) {
        int c = Integer.parseInt(hex, 16);
        return String.format("%02x%02x%02x", (c >> 16 & 255) * 3 / 4, (c >> 8 & 255) * 3 / 4, (c & 255) * 3 / 4);
    }

    private static String name(JSONObject v) {
        return v == null ? "" : v.optString("displayName", v.optString("title", v.optString("name", "")));
    }

    static String money(Store store, double v) {
        return Json.money(currency(store), v);
    }

    static String currency(Store store) {
        List<JSONObject> l = store.all("location");
        return l.isEmpty() ? "$" : l.get(0).optString("currencySymbol", "$");
    }

    /** The reservation as the app reads it (on the day asked for, for a timetable booking). */
    static JSONObject view(Store store, JSONObject rec, int ymd, boolean deep) {
        JSONObject r = Json.copy(rec);
        if (ymd != 0 && Schedule.occurs(rec, ymd)) Json.put(r, "date", ymd);
        int date = r.optInt("date");
        JSONArray services = new JSONArray();
        List<String> labels = new ArrayList<>(), titles = new ArrayList<>();
        for (JSONObject s : Schedule.services(rec)) {
            JSONObject svc = model(store, "service", s.optLong("idService")), emp = model(store, "employee", s.optLong("idEmployee"));
            labels.add(name(svc) + (emp != null ? " with " + name(emp) : ""));
            titles.add(name(svc));
            JSONObject o = Json.copy(s);
            Json.put(o, "service", svc);
            Json.put(o, "employee", emp);
            Json.put(o, "resources", resources(store, svc, s.optJSONArray("resources")));
            Json.put(o, "priceLabel", money(store, s.optDouble("price", 0)));
            Json.put(o, "infoLabel", labels.get(labels.size() - 1));
            Json.put(o, "blockLabel", name(svc));
            Json.put(o, "servicesLabel", labels.get(labels.size() - 1));
            Json.put(o, "dateLabel", Json.dateLabel(Json.date(date)));
            for (String k : new String[]{"processing", "finishing", "bufferTimePre", "bufferTimePost", "bufferTimeMode"}) Json.put(o, k, s.optInt(k));
            services.put(o);
        }
        JSONObject first = services.optJSONObject(0);
        for (String k : new String[]{"idService", "idEmployee", "startTime", "duration"}) if (!r.has(k)) Json.put(r, k, first.opt(k));
        for (String k : new String[]{"processing", "finishing", "bufferTimePre", "bufferTimePost", "bufferTimeMode", "status", "customerType",
                "scheduleType", "customerRequestType"}) Json.put(r, k, r.optInt(k));
        for (String k : new String[]{"checkedIn", "noShow", "customerConfirmed", "wasBookedOnline", "deleted", "overrideTime"}) Json.put(r, k, r.optBoolean(k));
        Json.put(r, "serviceType", services.length() > 1 ? 1 : 0);
        Json.put(r, "services", services);
        Json.put(r, "service", first.opt("service"));
        Json.put(r, "employee", first.opt("employee"));
        Json.put(r, "resources", resources(store, first.optJSONObject("service"), rec.has("resources") ? rec.optJSONArray("resources") : Schedule.services(rec).get(0).optJSONArray("resources")));
        JSONObject customer = model(store, "customer", rec.optLong("idCustomer"));
        Json.put(r, "customer", customer);
        Json.put(r, "startTimeUTC", Schedule.epoch(date, r.optInt("startTime")));
        Json.put(r, "price", r.optDouble("price", 0));
        Json.put(r, "priceLabel", money(store, r.optDouble("price", 0)));
        Json.put(r, "dateLabel", Json.dateLabel(Json.date(date)));
        String servicesLabel = String.join(", ", labels);
        String who = customer != null ? name(customer) : r.optInt("customerType") == 1 ? attendeeCount(store, rec) + " / " + r.optInt("customerMax") + " booked" : "";
        Json.put(r, "servicesLabel", servicesLabel);
        Json.put(r, "infoLabel", Json.timeLabel(r.optInt("startTime")) + " " + servicesLabel + (who.isEmpty() ? "" : " - " + who));
        Json.put(r, "blockLabel", (who.isEmpty() ? "" : who + "\n") + String.join(", ", titles));
        JSONObject type = r.optInt("status") == 1 ? statusType(store, r.optLong("idReservationStatusType")) : null;
        Json.put(r, "statusType", type);
        Json.put(r, "statusLabel", new String[]{"Unconfirmed", type != null ? type.optString("name") : "Confirmed", "Cancelled"}[Math.min(2, Math.max(0, r.optInt("status")))]);
        JSONObject cp = rec.optLong("idCustomerPass") > 0 ? pass(store, store.get("customerPass", rec.optLong("idCustomerPass"))) : null;
        Json.put(r, "customerPass", cp);
        JSONObject order = OrderApi.orderWith(store, "idReservation", rec.optLong("idReservation"));
        JSONObject orderView = order == null ? null : store.view("order", order);
        Json.put(r, "order", orderView);
        Json.put(r, "isPaid", cp != null || (orderView != null && orderView.optBoolean("isPaid")));
        JSONArray statusTypes = new JSONArray();
        for (JSONObject t : store.all("reservationStatusType")) statusTypes.put(statusType(store, t.optLong("idReservationStatusType")));
        JSONArray requestTypes = new JSONArray();
        for (int i = 0; i < REQUEST_TYPES.length; i++) requestTypes.put(Json.o("name", REQUEST_TYPES[i], "value", i));
        Json.put(r, "options", Json.o("statusTypes", statusTypes, "customerRequestTypes", requestTypes));
        Json.put(r, "forms", forms(store, "idReservation", rec.optLong("idReservation")));
        Json.put(r, "customFields", ModelApi.customFields(store, rec, 1));
        Json.put(r, "relatedForms", relatedForms(store, rec, "idReservation", rec.optLong("idReservation")));
        if (deep && r.optInt("customerType") == 1) Json.put(r, "groupCustomers", attendees(store, rec));
        if (!r.has("permissions")) Json.put(r, "permissions", Json.o("allowAccess", true, "allowEdit", true, "allowDelete", true));
        return r;
    }

    private static int attendeeCount(Store store, JSONObject r) {
        int n = 0;
        for (JSONObject rc : store.all("reservationCustomer")) if (rc.optLong("idReservation") == r.optLong("idReservation") && rc.optInt("status") != 2) n++;
        return n;
    }

    private static JSONArray attendees(Store store, JSONObject r) {
        JSONArray list = new JSONArray();
        for (JSONObject rc : store.all("reservationCustomer")) if (rc.optLong("idReservation") == r.optLong("idReservation")) list.put(attendee(store, rc, false));
        return list;
    }

    /** An attendee as the app reads it; with its reservation when asked. */
    static JSONObject attendee(Store store, JSONObject rec, boolean withReservation) {
        JSONObject rc = Json.copy(rec);
        JSONObject r = store.get("reservation", rec.optLong("idReservation"));
        long idService = r == null ? 0 : service(r);
        Json.put(rc, "customer", model(store, "customer", rec.optLong("idCustomer")));
        JSONObject cp = rec.optLong("idCustomerPass") > 0 ? pass(store, store.get("customerPass", rec.optLong("idCustomerPass"))) : null;
        Json.put(rc, "customerPass", cp);
        JSONArray valid = new JSONArray();
        for (JSONObject o : store.all("customerPass"))
            if (o.optLong("idCustomer") == rec.optLong("idCustomer") && validPass(store, o, idService)) valid.put(pass(store, o));
        Json.put(rc, "validPasses", valid);
        JSONObject order = OrderApi.orderWith(store, "idReservationCustomer", rec.optLong("idReservationCustomer"));
        JSONObject orderView = order == null ? null : store.view("order", order);
        Json.put(rc, "order", orderView);
        Json.put(rc, "isPaid", cp != null || (orderView != null && orderView.optBoolean("isPaid")));
        Json.put(rc, "price", rec.optDouble("price", r == null ? 0 : r.optDouble("price", 0)));
        Json.put(rc, "priceLabel", money(store, rc.optDouble("price")));
        for (String k : new String[]{"checkedIn", "noShow", "customerConfirmed", "deleted"}) Json.put(rc, k, rec.optBoolean(k));
        Json.put(rc, "status", rec.optInt("status", 1));
        Json.put(rc, "customerRequestType", rec.optInt("customerRequestType"));
        JSONObject type = rc.optInt("status") == 1 ? statusType(store, rec.optLong("idReservationStatusType")) : null;
        Json.put(rc, "statusType", type);
        Json.put(rc, "statusLabel", new String[]{"Unconfirmed", type != null ? type.optString("name") : "Confirmed", "Cancelled"}[Math.min(2, Math.max(0, rc.optInt("status")))]);
        if (withReservation && r != null) Json.put(rc, "reservation", view(store, r, 0, false));
        Json.put(rc, "forms", forms(store, "idReservationCustomer", rec.optLong("idReservationCustomer")));
        Json.put(rc, "customFields", ModelApi.customFields(store, rec, 6));
        Json.put(rc, "relatedForms", relatedForms(store, r, "idReservationCustomer", rec.optLong("idReservationCustomer")));
        if (!rc.has("permissions")) Json.put(rc, "permissions", Json.o("allowAccess", true, "allowEdit", true, "allowDelete", true));
        return rc;
    }

    /** A customer pass with its pass and a label of what is left. */
    static JSONObject pass(Store store, JSONObject cp) {
        if (cp == null) return null;
        JSONObject v = store.view("customerPass", cp);
        JSONObject pass = store.get("pass", cp.optLong("idPass"));
        if (!v.has("pass")) Json.put(v, "pass", store.view("pass", pass));
        if (!v.has("infoLabel") && pass != null)
            Json.put(v, "infoLabel", pass.optString("name") + (pass.optInt("numberOfUses") > 0 ? " (" + cp.optInt("usesRemaining") + " left)" : ""));
        if (!v.has("isValid")) Json.put(v, "isValid", validPass(store, cp, 0));
        return v;
    }

    /** The forms of the reservation's services, each with the customer form already made for it here, if any. */
    private static JSONArray relatedForms(Store store, JSONObject reservation, String field, long id) {
        JSONArray list = new JSONArray();
        if (reservation == null) return list;
        for (JSONObject rs : Json.objects(reservation.optJSONArray("services"))) {
            JSONObject service = store.get("service", rs.optLong("idService"));
            if (service == null) continue;
            for (JSONObject sf : Json.objects(service.optJSONArray("serviceForms"))) {
                JSONObject serviceForm = Json.copy(sf);
                Json.put(serviceForm, "form", store.get("form", sf.optLong("idForm")));
                JSONObject made = null;
                for (JSONObject f : store.all("customerForm"))
                    if (f.optLong(field) == id && f.optLong("idForm") == sf.optLong("idForm")) made = store.view("customerForm", f);
                list.put(Json.o("serviceForm", serviceForm, "customerForm", made == null ? JSONObject.NULL : made));
            }
        }
        return list;
    }

    private static JSONArray forms(Store store, String field, long id) {
        JSONArray list = new JSONArray();
        for (JSONObject f : store.all("customerForm")) if (f.optLong(field) == id) list.put(store.view("customerForm", f));
        return list;
    }

    /** Stored resource picks [{idServiceResource, idEmployee}] as [{serviceResource, resource}]. */
    static JSONArray resources(Store store, JSONObject service, JSONArray picks) {
        JSONArray list = new JSONArray();
        for (JSONObject pick : Json.objects(picks)) {
            JSONObject sr = null;
            if (service != null) for (JSONObject o : Json.objects(service.optJSONArray("resources")))
                if (o.optLong("idServiceResource") == pick.optLong("idServiceResource")) sr = o;
            list.put(Json.o("serviceResource", sr, "resource", model(store, "employee", pick.optLong("idEmployee"))));
        }
        return list;
    }
}
