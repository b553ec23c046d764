// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): the
// generic model endpoints (list with paging and if-modified-since, get, defaults with options,
// create, update, delete with required-field checks) and how each model's records are shown.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.Json.o;

public final class ModelApi implements Area {
    static final int LIMIT = 50;
    static final Set<String> MODELS = Set.of("customer", "customerNote", "customerPass", "customerForm", "form", "order", "reservation",
            "reservationCustomer", "employee", "service", "serviceCategory", "reservationStatusType", "customField", "pass", "product",
            "productCategory", "tax", "giftCard", "alert", "updates");
    /** Required fields per model: field, label. */
    private static final Map<String, String[]> REQUIRED = Map.ofEntries(
            Map.entry("customer", new String[]{"firstName", "First name"}), Map.entry("customerNote", new String[]{"content", "Note"}),
            Map.entry("customerPass", new String[]{"idPass", "Pass"}), Map.entry("form", new String[]{"title", "Title"}),
            Map.entry("employee", new String[]{"firstName", "First name"}), Map.entry("service", new String[]{"title", "Title"}),
            Map.entry("serviceCategory", new String[]{"name", "Name"}), Map.entry("reservationStatusType", new String[]{"name", "Name"}),
            Map.entry("customField", new String[]{"name", "Name"}), Map.entry("pass", new String[]{"name", "Name"}),
            Map.entry("product", new String[]{"name", "Name"}), Map.entry("productCategory", new String[]{"name", "Name"}),
            Map.entry("tax", new String[]{"name", "Name"}));
    /** What the views add for the app to show, never stored from what it sends back. */
    private static final List<String> SHOWN = List.of("permissions", "priceLabel", "wholesalePriceLabel", "balanceLabel", "amountLabel",
            "createdLabel", "modifiedLabel", "dateOfBirthLabel", "loyaltyPointBalanceLabel", "infoLabel", "hexColour", "borderHexColour");
    private final Store store;

    public ModelApi(Store store) {
        this.store = store;
        store.setView("customer", c -> customer(store, c));
        store.setView("employee", e -> employee(store, e));
        store.setView("service", s -> service(store, s));
        store.setView("product", p -> product(store, p));
        store.setView("pass", p -> Json.put(p, "priceLabel", money(store, p.optDouble("price", 0))));
        store.setView("tax", t -> Json.put(t, "amountLabel", Json.round(t.optDouble("amount", 0)) + "%"));
        store.setView("reservationStatusType", t -> Json.put(t, "hexColour", Seed.COLOURS[Math.floorMod(t.optInt("colour"), Seed.COLOURS.length)]));
        store.setView("customerPass", p -> customerPass(store, p));
        store.setView("giftCard", g -> giftCard(store, g));
        store.setView("customerForm", f -> customerForm(store, f));
        store.setView("customField", f -> Json.put(f, "multipleValues", Json.a((Object[]) f.optString("values", "").split("\n"))));
        store.setView("form", f -> f);
    }

    @Override
    public Reply handle(Request r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length < 2 || parts.length > 3 || !MODELS.contains(parts[1])) return null;
        String model = parts[1];
        JSONObject session = store.session(r.token);
        if (parts.length == 2) {
            if (r.method.equals("GET")) return list(model, r, session);
            if (r.method.equals("POST")) return save(model, null, r.json(), session);
            return null;
        }
        if (parts[2].equals("new") && r.method.equals("GET")) return Reply.data(withOptions(model, defaults(store, model), session));
        long id = Json.parseLong(parts[2], -1);
        if (id < 0) return null;
        JSONObject record = store.get(model, id);
        if (record == null) return Reply.error(404, "This " + model + " no longer exists.");
        switch (r.method) {
            case "GET": return Reply.data(withOptions(model, show(model, record, session), session));
            case "PUT": return save(model, record, r.json(), session);
            case "DELETE": return delete(model, id, r);
            default: return null;
        }
    }

    // ---- shared helpers --------------------------------------------------------------------

    static String money(Store store, double v) {
        List<JSONObject> locations = store.all("location");
        return Json.money(locations.isEmpty() ? "$" : locations.get(0).optString("currencySymbol", "$"), v);
    }

    static String sessionKey(JSONObject session) {
        return session.isNull("idEmployee") ? "location:" + session.optLong("idLocation") : "employee:" + session.optLong("idEmployee");
    }

    /** The record as the app sees it, with what the signed-in user may do with it. */
    JSONObject show(String model, JSONObject record, JSONObject session) {
        JSONObject v = store.view(model, record);
        JSONObject me = session == null || session.isNull("idEmployee") ? null : store.get("employee", session.optLong("idEmployee"));
        boolean access = true, edit = true;
        if (me != null && model.equals("customer")) {
            access = me.optBoolean("allowCustomer", true);
            if (access && me.optInt("allowCustomerAccess") == 1) {
                access = false;
                for (JSONObject r : CustomerApi.reservationsOf(store, record.optLong("idCustomer"))) {
                    for (JSONObject s : Schedule.services(r)) access |= s.optLong("idEmployee") == me.optLong("idEmployee");
                }
            }
            edit = access && me.optInt("allowCustomerDetail", 2) == 2;
        }
        Json.put(v, "permissions", o("allowAccess", access, "allowEdit", edit, "allowDelete", edit));
        if (model.equals("alert") || model.equals("updates")) {
            Json.put(v, "readForCurrentUser", session != null && record.optJSONArray("readBy") != null
                    && Json.contains(record.optJSONArray("readBy"), sessionKey(session)));
            v.remove("readBy");
        }
        return v;
    }

    private static JSONArray all(Store store, String model) {
        JSONArray a = new JSONArray();
        for (JSONObject x : store.all(model)) a.put(store.view(model, x));
        return a;
    }

    /** The choices an edit form offers, sent with the defaults and with single records. */
    private JSONObject withOptions(String model, JSONObject v, JSONObject session) {
        JSONArray colours = new JSONArray();
        for (int i = 0; i < Seed.COLOURS.length; i++) colours.put(o("value", i, "hex", "#" + Seed.COLOURS[i]));
        switch (model) {
            case "service":
                return Json.put(v, "options", o("colors", colours, "customerType", Json.a(o("value", 0, "label", "Single"), o("value", 1, "label", "Group")),
                        "serviceCategories", all(store, "serviceCategory"), "taxes", all(store, "tax")));
            case "product":
                return Json.put(v, "options", o("productCategories", all(store, "productCategory"), "taxes", all(store, "tax")));
            case "pass":
                return Json.put(v, "options", o("services", all(store, "service"), "taxes", all(store, "tax")));
            case "reservationStatusType":
                return Json.put(v, "options", o("colors", colours));
            case "customerPass": {
                JSONArray passes = new JSONArray();
                for (JSONObject p : store.all("pass")) if (p.optBoolean("enabled", true)) passes.put(store.view("pass", p));
                return Json.put(v, "options", o("passes", passes));
            }
            default:
                return v;
        }
    }

    /** The definitions of custom fields for a model type, with the record's values filled in. */
    static JSONArray customFields(Store store, JSONObject record, int modelType) {
        JSONArray out = new JSONArray();
        List<JSONObject> values = Json.objects(record.optJSONArray("customFields"));
        for (JSONObject def : store.all("customField")) {
            if (def.optInt("modelType") != modelType) continue;
            JSONObject f = Json.copy(def);
            String value = def.optString("defaultValue", "");
            for (JSONObject v : values) if (v.optLong("idCustomField") == def.optLong("idCustomField") && !v.isNull("value")) value = v.optString("value");
            Json.put(f, "value", value);
            Json.put(f, "valueLabel", value);
            Json.put(f, "multipleValues", Json.a((Object[]) def.optString("values", "").split("\n")));
            out.put(f);
        }
        return out;
    }

    private static JSONArray keepValues(JSONArray sent) {
        JSONArray out = new JSONArray();
        for (JSONObject f : Json.objects(sent)) out.put(o("idCustomField", f.optLong("idCustomField"), "value", f.isNull("value") ? JSONObject.NULL : f.opt("value")));
        return out;
    }

    static String name(JSONObject c) {
        String n = (c.optString("firstName", "") + " " + c.optString("lastName", "")).trim();
        return n.isEmpty() ? c.optString("company", "") : n;
    }

    // ---- views -----------------------------------------------------------------------------

    static JSONObject customer(Store store, JSONObject c) {
        long id = c.optLong("idCustomer");
        Json.put(c, "displayName", name(c));
        Json.put(c, "customFields", customFields(store, c, 0));
        Json.put(c, "createdLabel", Json.dateLabel(Json.dateOfSeconds(c.optLong("created", Json.now()))));
        if (c.optInt("dateOfBirth") > 0) Json.put(c, "dateOfBirthLabel", Json.dateLabel(Json.date(c.optInt("dateOfBirth"))));
        Json.put(c, "loyaltyPointBalanceLabel", c.optInt("loyaltyPoints") + " points");
        JSONArray notes = new JSONArray();
        for (JSONObject n : store.all("customerNote")) if (n.optLong("idCustomer") == id) notes.put(Json.copy(n));
        Json.put(c, "customerNotes", notes);
        int count = 0, cancelled = 0, checkedIn = 0, noShow = 0, orders = 0;
        double revenue = 0, orderRevenue = 0, tips = 0;
        for (JSONObject r : CustomerApi.reservationsOf(store, id)) {
            count++;
            if (r.optInt("status") == 2) cancelled++;
            else revenue += r.optDouble("price", 0);
            if (r.optBoolean("checkedIn")) checkedIn++;
            if (r.optBoolean("noShow")) noShow++;
        }
        for (JSONObject o : store.all("order")) {
            if (o.optLong("idCustomer") != id) continue;
            orders++;
            orderRevenue += o.optDouble("price", 0) + o.optDouble("tax", 0);
            tips += o.optDouble("tip", 0);
        }
        double cRate = count == 0 ? 0 : cancelled * 100.0 / count, iRate = count == 0 ? 0 : checkedIn * 100.0 / count, nRate = count == 0 ? 0 : noShow * 100.0 / count;
        Json.put(c, "stats", o("orderCount", orders, "orderRevenue", Json.round(orderRevenue), "orderTips", Json.round(tips), "reservationCount", count,
                "reservationRevenue", Json.round(revenue), "cancellationCount", cancelled, "checkinCount", checkedIn, "noShowCount", noShow,
                "cancellationRate", Json.round(cRate), "checkinRate", Json.round(iRate), "noShowRate", Json.round(nRate),
                "cancellationRateIsHigh", cRate > 20, "checkinRateIsHigh", iRate > 80, "noShowRateIsHigh", nRate > 10));
        c.remove("created");
        return c;
    }

    static JSONObject employee(Store store, JSONObject e) {
        long id = e.optLong("idEmployee");
        Json.put(e, "displayName", name(e));
        JSONArray data = new JSONArray();
        List<JSONObject> own = Json.objects(e.optJSONArray("employeeServiceData"));
        for (JSONObject s : store.all("service")) {
            JSONObject d = null;
            for (JSONObject x : own) if (x.optLong("idService") == s.optLong("idService")) d = x;
            double price = d != null && d.has("price") ? d.optDouble("price") : s.optDouble("price", 0);
            data.put(o("service", store.view("service", s), "duration", d != null && d.has("duration") ? d.optInt("duration") : s.optInt("duration"),
                    "price", price, "priceLabel", money(store, price),
                    "processing", d != null && d.has("processing") ? d.optInt("processing") : s.optInt("processing"),
                    "finishing", d != null && d.has("finishing") ? d.optInt("finishing") : s.optInt("finishing"),
                    "canPerform", Json.longs(s.optJSONArray("employeeIDs")).contains(id)));
        }
        Json.put(e, "employeeServiceData", data);
        Json.put(e, "customFields", customFields(store, e, 3));
        return e;
    }

    static JSONObject service(Store store, JSONObject s) {
        String hex = Seed.COLOURS[Math.floorMod(s.optInt("colour"), Seed.COLOURS.length)];
        Json.put(s, "hexColour", hex);
        Json.put(s, "borderHexColour", hex);
        Json.put(s, "priceLabel", money(store, s.optDouble("price", 0)));
        JSONObject category = store.get("serviceCategory", s.optLong("idServiceCategory"));
        if (category != null) Json.put(s, "category", Json.copy(category));
        Json.put(s, "customFields", customFields(store, s, 4));
        if (!s.has("resources")) Json.put(s, "resources", new JSONArray());
        return s;
    }

    static JSONObject product(Store store, JSONObject p) {
        Json.put(p, "priceLabel", money(store, p.optDouble("price", 0)));
        Json.put(p, "wholesalePriceLabel", money(store, p.optDouble("wholesalePrice", 0)));
        JSONObject category = store.get("productCategory", p.optLong("idProductCategory"));
        if (category != null) Json.put(p, "category", Json.copy(category));
        Json.put(p, "customFields", customFields(store, p, 5));
        return p;
    }

    static JSONObject customerPass(Store store, JSONObject p) {
        JSONObject pass = store.get("pass", p.optLong("idPass"));
        JSONObject customer = store.get("customer", p.optLong("idCustomer"));
        if (pass != null) Json.put(p, "pass", store.view("pass", pass));
        if (customer != null) Json.put(p, "customer", o("idCustomer", customer.optLong("idCustomer"), "displayName", name(customer),
                "firstName", customer.opt("firstName"), "lastName", customer.opt("lastName")));
        long expiry = p.optLong("expiryDate", 0);
        boolean expired = expiry > 0 && expiry < Json.now();
        boolean limited = pass == null || pass.optInt("numberOfUses") > 0;
        Json.put(p, "isValid", !expired && (!limited || p.optInt("usesRemaining") > 0));
        Json.put(p, "isPaid", p.has("idOrder") ? store.get("order", p.optLong("idOrder")) != null && store.get("order", p.optLong("idOrder")).optBoolean("closed") : !p.optBoolean("unpaid"));
        Json.put(p, "priceLabel", money(store, p.optDouble("price", 0)));
        Json.put(p, "infoLabel", (limited ? p.optInt("usesRemaining") + " uses remaining" : "Unlimited uses")
                + (expiry > 0 ? (expired ? ", expired " : ", expires ") + Json.dateLabel(Json.dateOfSeconds(expiry)) : ""));
        JSONArray used = new JSONArray();
        for (JSONObject r : store.all("reservationCustomer")) if (r.optLong("idCustomerPass") == p.optLong("idCustomerPass")) used.put(Json.copy(r));
        Json.put(p, "allReservations", used);
        if (p.has("idOrder") && store.get("order", p.optLong("idOrder")) != null) Json.put(p, "order", store.view("order", store.get("order", p.optLong("idOrder"))));
        return p;
    }

    static JSONObject giftCard(Store store, JSONObject g) {
        Json.put(g, "balanceLabel", money(store, g.optDouble("balance", 0)));
        JSONObject customer = store.get("customer", g.optLong("idCustomer"));
        if (customer != null) Json.put(g, "customer", o("idCustomer", customer.optLong("idCustomer"), "displayName", name(customer),
                "firstName", customer.opt("firstName"), "lastName", customer.opt("lastName"), "email", customer.opt("email")));
        long expiry = g.optLong("expiryDate", 0);
        Json.put(g, "isValid", g.optDouble("balance", 0) > 0 && (!g.optBoolean("expires") || expiry == 0 || expiry > Json.now()));
        Json.put(g, "isPaid", !g.optBoolean("unpaid"));
        Json.put(g, "QRCodeURL", store.host() + "/location/giftCard/" + g.optLong("idGiftCard"));
        JSONArray transactions = new JSONArray();
        for (JSONObject t : Json.objects(g.optJSONArray("transactions"))) {
            JSONObject c = Json.copy(t);
            Json.put(c, "priceLabel", money(store, t.optDouble("amount", 0)));
            transactions.put(c);
        }
        Json.put(g, "transactions", transactions);
        return g;
    }

    static JSONObject customerForm(Store store, JSONObject f) {
        JSONObject form = store.get("form", f.optLong("idForm"));
        if (form != null) {
            JSONObject copy = Json.copy(form);
            copy.remove("formItems");
            Json.put(f, "form", copy);
        }
        JSONObject customer = store.get("customer", f.optLong("idCustomer"));
        if (customer != null) Json.put(f, "customer", o("idCustomer", customer.optLong("idCustomer"), "displayName", name(customer),
                "firstName", customer.opt("firstName"), "lastName", customer.opt("lastName"), "email", customer.opt("email")));
        Json.put(f, "createdLabel", Json.dateLabel(Json.dateOfSeconds(f.optLong("created", Json.now()))));
        Json.put(f, "modifiedLabel", Json.dateLabel(Json.dateOfSeconds(f.optLong("modified", f.optLong("created", Json.now())))));
        for (JSONObject item : Json.objects(f.optJSONArray("formItems"))) Json.put(item, "valueLabel", valueLabel(item));
        return f;
    }

    /** A form item's value as the form viewers show it: Yes/No for a checkbox or yes-no, the day for a date. */
    private static String valueLabel(JSONObject item) {
        String value = Json.str(item, "value");
        int type = item.optInt("dataType");
        if (Json.blank(value)) return "";
        if (type == 3 || type == 7) return value.equals("1") || value.equals("true") ? "Yes" : "No";
        return type == 5 ? Json.dateLabel(Json.dateOfSeconds(Json.parseLong(value, 0))) : value;
    }

    // ---- defaults --------------------------------------------------------------------------

    static JSONArray defaultTaxes(Store store) {
        JSONArray a = new JSONArray();
        for (JSONObject t : store.all("tax")) if (t.optBoolean("includeByDefault")) a.put(t.optLong("idTax"));
        return a;
    }

    private static long firstId(Store store, String model) {
        List<JSONObject> all = store.all(model);
        return all.isEmpty() ? 0 : all.get(0).optLong(Store.idField(model));
    }

    /** A new record of the model with the server's defaults, shown as the app sees it. */
    static JSONObject defaults(Store store, String model) {
        JSONObject d;
        switch (model) {
            case "customer":
                d = o("sendNotifications", 1, "customFields", customFields(store, new JSONObject(), 0), "displayName", "");
                return d;
            case "employee": {
                JSONArray data = new JSONArray();
                for (JSONObject s : store.all("service")) data.put(o("service", store.view("service", s), "duration", s.optInt("duration"),
                        "price", s.optDouble("price", 0), "priceLabel", money(store, s.optDouble("price", 0)), "processing", s.optInt("processing"),
                        "finishing", s.optInt("finishing"), "canPerform", false));
                return o("type", 0, "allowCustomerAccess", 0, "allowCustomerDetail", 2, "allowRoster", true, "allowTeamRoster", false,
                        "allowTeamScheduling", true, "allowCustomer", true, "allowOrders", true, "allowTeamOrders", false, "allowReporting", false,
                        "allowTeamReporting", false, "allowModifySchedule", true, "employeeServiceData", data,
                        "customFields", customFields(store, new JSONObject(), 3));
            }
            case "service": {
                JSONArray staff = new JSONArray();
                for (JSONObject e : store.all("employee")) if (e.optInt("type") == 0) staff.put(e.optLong("idEmployee"));
                return o("idServiceCategory", firstId(store, "serviceCategory"), "price", 0.0, "duration", 60, "processing", 0, "finishing", 0,
                        "colour", 0, "hexColour", Seed.COLOURS[0], "bufferTimeMode", 0, "bufferTimePre", 0, "bufferTimePost", 0, "loyaltyEnabled", true,
                        "nextReservationReminderEnabled", false, "nextReservationReminderDays", 0, "allowInternet", true, "employeeIDs", staff,
                        "customerType", 0, "customerMax", 1, "taxIDs", defaultTaxes(store), "customFields", customFields(store, new JSONObject(), 4),
                        "resources", new JSONArray());
            }
            case "product":
                return o("idProductCategory", firstId(store, "productCategory"), "price", 0.0, "wholesalePrice", 0.0, "inventory", 0,
                        "taxIDs", defaultTaxes(store), "loyaltyEnabled", true, "customFields", customFields(store, new JSONObject(), 5));
            case "pass":
                return o("price", 0.0, "numberOfUses", 10, "expiryDays", 0, "enabled", true, "allowInternet", false,
                        "taxIDs", defaultTaxes(store), "serviceIDs", new JSONArray());
            case "customerPass": {
                JSONObject pass = null;
                for (JSONObject p : store.all("pass")) if (pass == null && p.optBoolean("enabled", true)) pass = p;
                return pass == null ? o("usesRemaining", 0, "price", 0.0) : o("idPass", pass.optLong("idPass"), "pass", store.view("pass", pass),
                        "usesRemaining", pass.optInt("numberOfUses"), "price", pass.optDouble("price", 0),
                        "expiryDate", pass.optInt("expiryDays") > 0 ? Json.seconds(LocalDate.now(Json.ZONE).plusDays(pass.optInt("expiryDays"))) : 0);
            }
            case "giftCard": {
                List<JSONObject> locations = store.all("location");
                int days = locations.isEmpty() ? 365 : locations.get(0).optInt("giftCardExpiryDays", 365);
                return o("number", nextGiftCardNumber(store), "customNumber", "", "balance", 0.0, "balanceLabel", money(store, 0), "expires", days > 0,
                        "expiryDate", Json.seconds(LocalDate.now(Json.ZONE).plusDays(Math.max(days, 1))));
            }
            case "tax":
                return o("amount", 0.0, "includeByDefault", false, "amountLabel", "0.0%");
            case "reservationStatusType":
                return o("colour", 0, "hexColour", Seed.COLOURS[0]);
            case "customField":
                return o("dataType", 0, "modelType", 0, "defaultValue", "", "values", "", "history", false, "customerVisible", false, "customerEditable", false);
            case "customerNote":
                return o("type", 0, "created", Json.now());
            case "form":
                return o("prefillWithPreviousFormDefault", false, "consentEnabled", false);
            default:
                return new JSONObject();
        }
    }

    static String nextGiftCardNumber(Store store) {
        int max = 100000;
        for (JSONObject g : store.all("giftCard")) {
            String n = g.optString("number", "");
            if (n.startsWith("GC")) max = Math.max(max, (int) Json.parseLong(n.substring(2), 0));
        }
        return "GC" + (max + 1);
    }

    // ---- list, save, delete ----------------------------------------------------------------

    private Reply list(String model, Request r, JSONObject session) {
        List<JSONObject> records = store.all(model);
        if (model.equals("alert") || model.equals("updates")) records.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        String since = r.query.get("if-modified-since");
        long sinceMillis = -1;
        if (since != null) {
            try {
                sinceMillis = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (Exception ignored) {
                sinceMillis = -1;
            }
        }
        List<Long> deleted = new ArrayList<>();
        if (sinceMillis >= 0) {
            List<JSONObject> changed = new ArrayList<>();
            for (JSONObject x : records) if (store.modifiedAt(model, x.optLong(Store.idField(model))) >= sinceMillis) changed.add(x);
            deleted = store.deletedSince(model, sinceMillis - 1);
            if (changed.isEmpty() && deleted.isEmpty()) return new Reply(304, null);
            records = changed;
        }
        int page = (int) Math.max(1, Json.parseLong(r.query.get("page"), 1));
        JSONObject reply = page(store, model, records, page, "/" + model, x -> show(model, x, session));
        if (model.equals("updates")) {
            // the updates shown count as seen: newsCount counts the others
            for (JSONObject u : records) if (!Json.contains(u.optJSONArray("readBy"), sessionKey(session))) store.put(model, Json.put(u, "readBy",
                    (u.optJSONArray("readBy") == null ? new JSONArray() : u.optJSONArray("readBy")).put(sessionKey(session))));
        }
        Json.put(reply, "deleted", deleted);
        return new Reply(sinceMillis >= 0 ? 206 : 200, reply);
    }

    /** One page of records as a list reply: {data, paging, success}. */
    static JSONObject page(Store store, String model, List<JSONObject> records, int page, String path, java.util.function.UnaryOperator<JSONObject> show) {
        int count = records.size(), pages = Math.max(1, (count + LIMIT - 1) / LIMIT);
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * LIMIT; i < Math.min(count, page * LIMIT); i++) data.put(show.apply(records.get(i)));
        String base = ApiServer.BASE + "1" + path + "?page=";
        return o("data", data, "success", true, "paging", o("page", page, "limit", LIMIT, "itemCount", count, "pageCount", pages,
                "previous", page > 1 ? base + (page - 1) : "", "next", page < pages ? base + (page + 1) : ""));
    }

    static Reply invalid(JSONArray errors) {
        return new Reply(200, o("success", false, "errors", errors, "data", JSONObject.NULL));
    }

    private Reply save(String model, JSONObject record, JSONObject body, JSONObject session) {
        String idField = Store.idField(model);
        body.remove(idField);
        body.remove("permissions");
        body.remove("options");
        JSONObject next = record == null ? new JSONObject() : Json.copy(record);
        JSONObject defaults = record == null ? defaults(store, model) : new JSONObject();
        for (String k : Json.keys(defaults)) {
            if (!k.equals("pass") && !SHOWN.contains(k) && !k.equals("employeeServiceData") && !k.equals("resources")) Json.put(next, k, defaults.opt(k));
        }
        Object sent = body.remove("employeeServiceData");
        JSONArray serviceData = sent instanceof JSONArray ? (JSONArray) sent : null;
        Json.merge(next, body);
        if (next.has("customFields")) Json.put(next, "customFields", keepValues(next.optJSONArray("customFields")));
        JSONArray errors = new JSONArray();
        String[] required = REQUIRED.get(model);
        if (required != null && (Json.blank(Json.str(next, required[0])) || (required[0].startsWith("id") && next.optLong(required[0]) <= 0))) {
            errors.put(o("field", required[0], "message", required[1] + " is required."));
        }
        if (model.equals("employee") && record == null && next.optInt("type") == 0) {
            int count = 0;
            for (JSONObject e : store.all("employee")) if (e.optInt("type") == 0) count++;
            if (count >= AuthApi.EMPLOYEE_MAX) errors.put(o("field", "type", "message", "Your plan allows " + AuthApi.EMPLOYEE_MAX + " employees; upgrade it to add more."));
        }
        if (model.equals("service") && next.optInt("duration") <= 0) errors.put(o("field", "duration", "message", "Duration must be more than zero."));
        if (model.equals("customerPass") && store.get("pass", next.optLong("idPass")) == null && errors.length() == 0) errors.put(o("field", "idPass", "message", "Pass is required."));
        if (errors.length() > 0) return invalid(errors);
        for (String k : SHOWN) next.remove(k);
        switch (model) {
            case "customer":
                if (record == null) Json.put(next, "created", Json.now());
                next.remove("displayName");
                next.remove("stats");
                next.remove("customerNotes");
                break;
            case "customerNote":
                if (!next.has("created")) Json.put(next, "created", Json.now());
                break;
            case "customerPass":
                if (record == null) {
                    JSONObject pass = store.get("pass", next.optLong("idPass"));
                    if (!body.has("usesRemaining")) Json.put(next, "usesRemaining", pass.optInt("numberOfUses"));
                    if (!body.has("price")) Json.put(next, "price", pass.optDouble("price", 0));
                    if (!body.has("expiryDate")) Json.put(next, "expiryDate", pass.optInt("expiryDays") > 0
                            ? Json.seconds(LocalDate.now(Json.ZONE).plusDays(pass.optInt("expiryDays"))) : 0);
                }
                for (String k : new String[]{"pass", "customer", "order", "isValid", "isPaid", "allReservations"}) next.remove(k);
                break;
            case "giftCard":
                if (Json.blank(next.optString("number", null))) Json.put(next, "number", nextGiftCardNumber(store));
                if (record == null) Json.put(next, "transactions", Json.a(o("idGiftCardTransaction", store.newId(), "date", Json.now(), "type", 0,
                        "typeLabel", "Issued", "amount", next.optDouble("balance", 0))));
                else if (Math.abs(record.optDouble("balance", 0) - next.optDouble("balance", 0)) > 0.001) next.optJSONArray("transactions").put(
                        o("idGiftCardTransaction", store.newId(), "date", Json.now(), "type", 4, "typeLabel", "Adjustment",
                                "amount", Json.round(next.optDouble("balance", 0) - record.optDouble("balance", 0))));
                for (String k : new String[]{"customer", "order", "isValid", "isPaid"}) next.remove(k);
                break;
            case "service":
            case "product":
                next.remove("category");
                next.remove("images");
                break;
            case "employee":
                next.remove("displayName");
                if (record == null && session != null) Json.put(next, "idLocation", session.optLong("idLocation"));
                break;
            case "customerForm":
                Json.put(next, "modified", Json.now());
                if (record == null) Json.put(next, "created", Json.now());
                for (String k : new String[]{"form", "customer", "reservation", "reservationCustomer"}) next.remove(k);
                break;
            default:
                break;
        }
        store.put(model, next);
        if (model.equals("employee")) employeeServices(next, serviceData, record == null);
        return Reply.data(withOptions(model, show(model, store.get(model, next.optLong(idField)), session), session));
    }

    /**
     * Saves what an employee can perform (the services' employeeIDs) and their own prices and times
     * (stored as employeeServiceData [{idService, duration, price, processing, finishing}]).
     */
    private void employeeServices(JSONObject employee, JSONArray serviceData, boolean created) {
        long id = employee.optLong("idEmployee");
        if (created) RosterApi.defaultRoster(store, id);
        if (serviceData == null) return;
        JSONArray own = new JSONArray();
        for (JSONObject d : Json.objects(serviceData)) {
            JSONObject s = d.optJSONObject("service") == null ? null : store.get("service", d.optJSONObject("service").optLong("idService"));
            if (s == null) continue;
            JSONArray ids = new JSONArray();
            for (long e : Json.longs(s.optJSONArray("employeeIDs"))) if (e != id) ids.put(e);
            if (d.optBoolean("canPerform")) ids.put(id);
            Json.put(s, "employeeIDs", ids);
            store.put("service", s);
            JSONObject o = o("idService", s.optLong("idService"));
            for (String k : new String[]{"duration", "price", "processing", "finishing"}) if (d.has(k) && !d.isNull(k)) Json.put(o, k, d.opt(k));
            own.put(o);
        }
        Json.put(employee, "employeeServiceData", own);
        store.put("employee", employee);
    }

    private Reply delete(String model, long id, Request r) {
        if (model.equals("employee")) {
            if (!"1".equals(r.query.get("retain"))) {
                for (JSONObject res : store.all("reservation")) {
                    boolean mine = res.optLong("idEmployee") == id;
                    for (JSONObject s : Json.objects(res.optJSONArray("services"))) mine |= s.optLong("idEmployee") == id;
                    if (mine) store.delete("reservation", res.optLong("idReservation"));
                }
            }
            for (JSONObject s : store.all("service")) {
                List<Long> ids = Json.longs(s.optJSONArray("employeeIDs"));
                if (ids.remove(id)) store.put("service", Json.put(s, "employeeIDs", ids));
            }
            store.delete("roster", id);
        }
        // A deleted customer's sales keep the customer as it was
        if (model.equals("customer")) for (JSONObject order : store.all("order"))
            if (order.optLong("idCustomer") == id) store.put("order", Json.put(order, "customer", ReservationApi.model(store, "customer", id)));
        store.delete(model, id);
        return Reply.data(null);
    }
}
