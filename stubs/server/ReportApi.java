// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): the
// reports, computed from the stored sales (orders) and reservations over a day, week, month or
// year, with previous/next/custom dates, an employee filter and links to the sales behind them.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Json.o;

/**
 * /report/all lists the four report types. /report/build keeps the orders whose day falls in the
 * period and the undeleted reservations whose Json.ymd date does. With an employee filter, it
 * keeps only those tied to that employee through the order, its items or the reservation's
 * services. It then has sales, reservations, employees or products fill the summary and sections.
 * The period runs from start() (the day, Monday, first of month or year) to one day before the
 * next one. An unknown scope falls back to month, and an unknown type gives 404. The reply adds
 * previous, next and custom-date URLs, every scope and an employee filter.
 */
public final class ReportApi implements Area {
    private static final String[][] REPORTS = {
            {"sales", "Sales", "Sales, revenue, tax, tips and payments."},
            {"reservations", "Reservations", "Reservations, cancellations, check-ins and no-shows by service."},
            {"employees", "Employee performance", "Reservations, hours booked and revenue for each employee."},
            {"products", "Product sales", "Quantities and revenue of the products sold."}};
    private static final String[] SCOPES = {"day", "week", "month", "year"};
    private static final String[] PAYMENT_TYPES = {"Custom", "Cash", "Customer credit", "Gift card", "Loyalty points", "Card"};
    private final Store store;

    public ReportApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (r.path.equals("/report/all")) {
            JSONArray list = new JSONArray();
            for (String[] t : REPORTS) list.put(o("type", t[0], "name", t[1], "information", t[2]));
            return Reply.data(list);
        }
        if (!r.path.equals("/report/build")) return null;
        String type = String.valueOf(r.param("type"));
        String title = null;
        for (String[] t : REPORTS) if (t[0].equals(type)) title = t[1];
        if (title == null) return Reply.error(404, "There is no report " + type + ".");
        String scope = r.param("scope") == null ? "month" : r.param("scope");
        if (!List.of(SCOPES).contains(scope)) scope = "month";
        LocalDate date = Json.blank(r.param("date")) ? LocalDate.now(Json.ZONE) : Json.dateParam(r.param("date"));
        long employee = Json.parseLong(r.param("employee"), 0);
        return Reply.data(build(type, title, scope, date, employee));
    }

    private static LocalDate start(String scope, LocalDate d) {
        switch (scope) {
            case "day": return d;
            case "week": return d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case "year": return d.withDayOfYear(1);
            default: return d.withDayOfMonth(1);
        }
    }

    private static LocalDate shift(String scope, LocalDate d, int n) {
        switch (scope) {
            case "day": return d.plusDays(n);
            case "week": return d.plusWeeks(n);
            case "year": return d.plusYears(n);
            default: return d.plusMonths(n);
        }
    }

    private static String scopeLabel(String scope, LocalDate from, LocalDate to) {
        switch (scope) {
            case "day": return Json.dateLabel(from);
            case "week": return "Week of " + Json.dateLabel(from);
            case "year": return String.valueOf(from.getYear());
            default: return from.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
        }
    }

    private static String url(String type, String scope, Object date, long employee) {
        return ApiServer.BASE + "1/report/build?type=" + type + "&scope=" + scope + "&date=" + date + (employee > 0 ? "&employee=" + employee : "");
    }

    private String money(double v) {
        return ModelApi.money(store, v);
    }

    private static String idsLink(List<Long> ids) {
        return "/location/order/ids?ids=" + URLEncoder.encode(new JSONArray(ids).toString(), StandardCharsets.UTF_8);
    }

    /** An order's items, whether kept as one list or grouped as the app's Order.data.items. */
    static List<JSONObject> items(JSONObject order) {
        List<JSONObject> list = Json.objects(order.optJSONArray("items"));
        JSONObject grouped = order.optJSONObject("data") == null ? null : order.optJSONObject("data").optJSONObject("items");
        if (list.isEmpty() && grouped != null) for (String k : Json.keys(grouped)) list.addAll(Json.objects(grouped.optJSONArray(k)));
        return list;
    }

    private static long employeeOf(JSONObject x) {
        if (x.optLong("idEmployee") > 0) return x.optLong("idEmployee");
        JSONObject e = x.optJSONObject("employee");
        return e == null ? 0 : e.optLong("idEmployee");
    }

    private JSONObject build(String type, String title, String scope, LocalDate date, long employee) {
        LocalDate from = start(scope, date), to = shift(scope, from, 1).minusDays(1);
        List<JSONObject> orders = new ArrayList<>(), reservations = new ArrayList<>();
        for (JSONObject o : store.all("order")) {
            LocalDate d = Json.dateOfSeconds(o.optLong("date"));
            if (d.isBefore(from) || d.isAfter(to)) continue;
            boolean mine = employee == 0 || employeeOf(o) == employee;
            for (JSONObject i : items(o)) mine |= employeeOf(i) == employee;
            if (mine) orders.add(o);
        }
        orders.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        for (JSONObject r : store.all("reservation")) {
            if (r.optBoolean("deleted") || r.optInt("date") < Json.ymd(from) || r.optInt("date") > Json.ymd(to)) continue;
            boolean mine = employee == 0;
            for (JSONObject s : Schedule.services(r)) mine |= s.optLong("idEmployee") == employee;
            if (mine) reservations.add(r);
        }
        JSONArray summary = new JSONArray(), links = new JSONArray(), sections = new JSONArray();
        List<Long> orderIds = new ArrayList<>();
        for (JSONObject o : orders) orderIds.add(o.optLong("idOrder"));
        switch (type) {
            case "sales": sales(orders, summary, sections); break;
            case "reservations": reservations(reservations, employee, summary, sections); break;
            case "employees": employees(reservations, orders, employee, summary, sections); break;
            default: products(orders, summary, sections); break;
        }
        if (!orderIds.isEmpty()) links.put(o("title", "View " + orderIds.size() + " sales", "url", idsLink(orderIds)));
        links.put(o("title", "Open in the web app", "url", "/location/report/" + type));
        JSONArray scopes = new JSONArray();
        for (String s : SCOPES) {
            LocalDate f = start(s, date);
            scopes.put(o("name", Character.toUpperCase(s.charAt(0)) + s.substring(1), "key", s, "active", s.equals(scope),
                    "scopeLabel", scopeLabel(s, f, shift(s, f, 1).minusDays(1)), "url", url(type, s, Json.ymd(date), employee)));
        }
        JSONArray values = new JSONArray();
        values.put(o("title", "All employees", "value", "0", "active", employee == 0, "url", url(type, scope, Json.ymd(date), 0)));
        for (JSONObject e : store.all("employee")) {
            long id = e.optLong("idEmployee");
            values.put(o("title", ModelApi.name(e), "value", String.valueOf(id), "active", id == employee, "url", url(type, scope, Json.ymd(date), id)));
        }
        String label = scopeLabel(scope, from, to);
        return o("title", title, "infoLabel", label + (employee > 0 && store.get("employee", employee) != null ? " · " + ModelApi.name(store.get("employee", employee)) : ""),
                "dates", o("previousDateUrl", url(type, scope, Json.ymd(shift(scope, from, -1)), employee),
                        "nextDateUrl", url(type, scope, Json.ymd(shift(scope, from, 1)), employee),
                        "customDateUrl", url(type, scope, "{date}", employee), "scopeLabel", label),
                "dateScopes", scopes, "canModifyDates", true, "date", Json.seconds(date),
                "summaryItems", summary, "summaryLinks", links, "sections", sections,
                "filters", Json.a(o("name", "Employee", "code", "employee", "values", values)));
    }

    private static JSONObject line(String item, JSONArray links, Object... fields) {
        JSONArray f = new JSONArray();
        for (Object x : fields) f.put(String.valueOf(x));
        return o("item", item, "fields", f, "links", links == null ? new JSONArray() : links);
    }

    private static JSONObject section(String title, String itemName, JSONArray lines, String... fieldNames) {
        return o("title", title, "itemName", itemName, "fieldNames", Json.a((Object[]) fieldNames), "lines", lines);
    }

    private void sales(List<JSONObject> orders, JSONArray summary, JSONArray sections) {
        double revenue = 0, tax = 0, tips = 0, paid = 0;
        int closed = 0;
        Map<LocalDate, List<JSONObject>> byDay = new LinkedHashMap<>();
        Map<String, double[]> payments = new LinkedHashMap<>();
        for (JSONObject o : orders) {
            revenue += o.optDouble("price", 0) + o.optDouble("tax", 0);
            tax += o.optDouble("tax", 0);
            tips += o.optDouble("tip", 0);
            paid += o.optDouble("paid", 0);
            if (o.optBoolean("closed")) closed++;
            byDay.computeIfAbsent(Json.dateOfSeconds(o.optLong("date")), k -> new ArrayList<>()).add(o);
            for (JSONObject i : items(o)) {
                if (i.optInt("type", -1) != 5) continue;
                int t = i.optInt("paymentType");
                double[] p = payments.computeIfAbsent(t >= 0 && t < PAYMENT_TYPES.length ? PAYMENT_TYPES[t] : "Other", k -> new double[2]);
                p[0]++;
                p[1] += i.optDouble("price", 0);
            }
        }
        summary.put(o("title", "Sales", "value", String.valueOf(orders.size())));
        summary.put(o("title", "Closed", "value", String.valueOf(closed)));
        summary.put(o("title", "Revenue", "value", money(revenue)));
        summary.put(o("title", "Tax", "value", money(tax)));
        summary.put(o("title", "Tips", "value", money(tips)));
        summary.put(o("title", "Paid", "value", money(paid)));
        summary.put(o("title", "Outstanding", "value", money(Math.max(0, revenue + tips - paid))));
        JSONArray days = new JSONArray();
        for (Map.Entry<LocalDate, List<JSONObject>> e : byDay.entrySet()) {
            double total = 0;
            List<Long> ids = new ArrayList<>();
            for (JSONObject o : e.getValue()) {
                total += o.optDouble("price", 0) + o.optDouble("tax", 0);
                ids.add(o.optLong("idOrder"));
            }
            days.put(line(Json.dateLabel(e.getKey()), Json.a(o("title", "View sales", "url", idsLink(ids))), e.getValue().size(), money(total)));
        }
        sections.put(section("Sales by day", "Date", days, "Sales", "Revenue"));
        JSONArray pays = new JSONArray();
        for (Map.Entry<String, double[]> e : payments.entrySet()) pays.put(line(e.getKey(), null, (int) e.getValue()[0], money(e.getValue()[1])));
        sections.put(section("Payments", "Payment type", pays, "Payments", "Amount"));
    }

    private void reservations(List<JSONObject> reservations, long employee, JSONArray summary, JSONArray sections) {
        int cancelled = 0, checkedIn = 0, noShow = 0;
        double revenue = 0;
        Map<Long, double[]> byService = new LinkedHashMap<>();
        for (JSONObject r : reservations) {
            boolean off = r.optInt("status") == 2;
            if (off) cancelled++;
            if (r.optBoolean("checkedIn")) checkedIn++;
            if (r.optBoolean("noShow")) noShow++;
            for (JSONObject s : Schedule.services(r)) {
                if (employee > 0 && s.optLong("idEmployee") != employee) continue;
                double[] v = byService.computeIfAbsent(s.optLong("idService"), k -> new double[3]);
                v[0]++;
                if (off) v[1]++;
                else v[2] += s.optDouble("price", 0);
                if (!off) revenue += s.optDouble("price", 0);
            }
        }
        summary.put(o("title", "Reservations", "value", String.valueOf(reservations.size())));
        summary.put(o("title", "Cancelled", "value", String.valueOf(cancelled)));
        summary.put(o("title", "Checked in", "value", String.valueOf(checkedIn)));
        summary.put(o("title", "No shows", "value", String.valueOf(noShow)));
        summary.put(o("title", "Revenue", "value", money(revenue)));
        JSONArray lines = new JSONArray();
        for (Map.Entry<Long, double[]> e : byService.entrySet()) {
            JSONObject s = store.get("service", e.getKey());
            lines.put(line(s == null ? "Deleted service" : s.optString("title"), s == null ? null
                    : Json.a(o("title", "View service", "url", "/location/service/" + e.getKey())), (int) e.getValue()[0], (int) e.getValue()[1], money(e.getValue()[2])));
        }
        sections.put(section("By service", "Service", lines, "Booked", "Cancelled", "Revenue"));
    }

    private void employees(List<JSONObject> reservations, List<JSONObject> orders, long only, JSONArray summary, JSONArray sections) {
        JSONArray lines = new JSONArray();
        double all = 0;
        for (JSONObject e : store.all("employee")) {
            long id = e.optLong("idEmployee");
            if (only > 0 && id != only) continue;
            int count = 0, minutes = 0;
            double revenue = 0, sales = 0;
            for (JSONObject r : reservations) {
                if (r.optInt("status") == 2) continue;
                boolean counted = false;
                for (JSONObject s : Schedule.services(r)) {
                    if (s.optLong("idEmployee") != id) continue;
                    if (!counted) count++;
                    counted = true;
                    minutes += s.optInt("duration") + s.optInt("finishing");
                    revenue += s.optDouble("price", 0);
                }
            }
            List<Long> ids = new ArrayList<>();
            for (JSONObject o : orders) {
                boolean mine = employeeOf(o) == id;
                for (JSONObject i : items(o)) if (i.optInt("type", -1) != 5 && employeeOf(i) == id) {
                    sales += i.optDouble("price", 0) * Math.max(1, i.optInt("quantity", 1));
                    mine = true;
                }
                if (mine) ids.add(o.optLong("idOrder"));
            }
            all += revenue;
            JSONArray links = Json.a(o("title", "View employee", "url", "/location/employee/" + id));
            if (!ids.isEmpty()) links.put(o("title", "View sales", "url", idsLink(ids)));
            lines.put(line(ModelApi.name(e), links, count, String.format(Locale.US, "%.1f", minutes / 60.0), money(revenue), money(sales)));
        }
        summary.put(o("title", "Employees", "value", String.valueOf(lines.length())));
        summary.put(o("title", "Reservation revenue", "value", money(all)));
        sections.put(section("Employees", "Employee", lines, "Reservations", "Hours booked", "Reservation revenue", "Sales"));
    }

    private void products(List<JSONObject> orders, JSONArray summary, JSONArray sections) {
        Map<String, double[]> byProduct = new LinkedHashMap<>();
        double total = 0;
        int quantity = 0;
        for (JSONObject o : orders) {
            for (JSONObject i : items(o)) {
                if (i.optInt("type", -1) != 2) continue;
                int q = Math.max(1, i.optInt("quantity", 1));
                double v = i.optDouble("price", 0) * q;
                double[] p = byProduct.computeIfAbsent(i.optString("title", "Product"), k -> new double[2]);
                p[0] += q;
                p[1] += v;
                quantity += q;
                total += v;
            }
        }
        summary.put(o("title", "Products sold", "value", String.valueOf(quantity)));
        summary.put(o("title", "Revenue", "value", money(total)));
        JSONArray lines = new JSONArray();
        for (Map.Entry<String, double[]> e : byProduct.entrySet()) lines.put(line(e.getKey(), null, (int) e.getValue()[0], money(e.getValue()[1])));
        sections.put(section("Products", "Product", lines, "Quantity", "Revenue"));
    }
}
