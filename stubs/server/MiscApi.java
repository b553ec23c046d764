// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): app
// versions, alert counts and read marks, the updates count, categorised services and products,
// inventory adjustments and the card-processor integration requests.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import static server.Json.o;

public final class MiscApi implements Area {
    private static final String[] ADJUSTMENTS = {"Sale", "Refund", "Stock added", "Stock returned", "Adjustment", "Written off", "Damaged", "Out of date", "Other"};
    private final Store store;

    public MiscApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        JSONObject session = store.session(r.token);
        switch (r.path) {
            case "/apps/versions": {
                // The newest of the published releases ("appRelease" records) and the current one.
                JSONObject newest = o("version", 78, "name", "3.8.0");
                for (JSONObject a : store.all("appRelease")) if (a.optInt("version") > newest.optInt("version")) newest = a;
                return Reply.data(o("android", o("version", newest.optInt("version"), "name", newest.optString("name"),
                        "updateUrlSystem", "market://details?id=com.torrovik.manager", "updateUrlWeb", store.host() + "/apps/android")));
            }
            case "/alert/counts": {
                int total = 0, unread = 0;
                for (JSONObject a : store.all("alert")) {
                    total++;
                    if (!read(a, session)) unread++;
                }
                return Reply.data(o("total", total, "unread", unread));
            }
            case "/alert/markRead": {
                JSONObject a = store.get("alert", Json.parseLong(r.param("id"), 0));
                if (a == null) return Reply.error(404, "This alert no longer exists.");
                markRead(a, session);
                return Reply.data(null);
            }
            case "/alert/markAllRead":
                for (JSONObject a : store.all("alert")) markRead(a, session);
                return Reply.data(null);
            case "/updates/newsCount": {
                int count = 0;
                for (JSONObject u : store.all("updates")) if (!read(u, session)) count++;
                return Reply.data(o("count", count));
            }
            case "/service/categorised": return categorised(r, "service", "serviceCategory", "services");
            case "/product/categorised": return categorised(r, "product", "productCategory", "products");
            case "/product/adjustInventory": return adjustInventory(r);
            case "/integration/request": return integration(r, session);
            default: return null;
        }
    }

    private static boolean read(JSONObject a, JSONObject session) {
        JSONArray by = a.optJSONArray("readBy");
        return Json.contains(by, ModelApi.sessionKey(session));
    }

    private void markRead(JSONObject a, JSONObject session) {
        if (read(a, session)) return;
        if (a.optJSONArray("readBy") == null) Json.put(a, "readBy", new JSONArray());
        a.optJSONArray("readBy").put(ModelApi.sessionKey(session));
        store.put("alert", a);
    }

    /** [{category, services|products}], or 304 when nothing changed since if-modified-since. */
    private Reply categorised(Request r, String model, String categoryModel, String key) {
        String since = r.query.get("if-modified-since");
        if (since != null) {
            try {
                long millis = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                boolean changed = false;
                for (String m : new String[]{model, categoryModel, "tax", "employee"}) {
                    changed |= !store.deletedSince(m, millis - 1).isEmpty();
                    for (JSONObject x : store.all(m)) changed |= store.modifiedAt(m, x.optLong(Store.idField(m))) >= millis;
                }
                if (!changed) return new Reply(304, null);
            } catch (Exception ignored) {
                // an unreadable date gets the full list
            }
        }
        JSONArray groups = new JSONArray();
        List<JSONObject> items = store.all(model);
        for (JSONObject c : store.all(categoryModel)) {
            JSONArray list = new JSONArray();
            for (JSONObject x : items) if (x.optLong(Store.idField(categoryModel)) == c.optLong(Store.idField(categoryModel))) list.put(store.view(model, x));
            groups.put(o("category", Json.copy(c), key, list));
        }
        JSONArray other = new JSONArray();
        for (JSONObject x : items) if (store.get(categoryModel, x.optLong(Store.idField(categoryModel))) == null) other.put(store.view(model, x));
        if (other.length() > 0) groups.put(o("category", o(Store.idField(categoryModel), 0, "name", "Other"), key, other));
        return Reply.data(groups);
    }

    private Reply adjustInventory(Request r) {
        JSONObject p = store.get("product", Json.parseLong(r.param("id"), 0));
        if (p == null) return Reply.error(404, "This product no longer exists.");
        long change = Json.parseLong(r.param("adjustment"), 0);
        int type = (int) Json.parseLong(r.param("type"), 4);
        if (change == 0) return ModelApi.invalid(Json.a(o("field", "adjustment", "message", "Enter the number of items to add or remove.")));
        Json.put(p, "inventory", p.optInt("inventory") + change);
        if (p.optJSONArray("inventoryTransactions") == null) Json.put(p, "inventoryTransactions", new JSONArray());
        String label = type == 8 && !Json.blank(r.param("otherLabel")) ? r.param("otherLabel") : ADJUSTMENTS[Math.min(Math.max(type, 0), 8)];
        p.optJSONArray("inventoryTransactions").put(o("idCustomerLoyaltyTransaction", store.newId(), "type", type, "amount", change, "date", Json.now(),
                "infoLabel", label + ": " + (change > 0 ? "+" : "") + change));
        store.put("product", p);
        return Reply.data(store.view("product", p));
    }

    /** A card processor's server side: an access token for its SDK, or a transaction's tenders. */
    private Reply integration(Request r, JSONObject session) {
        String guid = String.valueOf(r.param("guid"));
        JSONObject location = store.get("location", session.optLong("idLocation"));
        JSONObject entry = location.optJSONObject("nativeMobileIntegrations").optJSONObject(guid);
        if (entry == null) return Reply.error(404, "There is no integration " + guid + ".");
        if (!entry.optBoolean("authConnected")) return Reply.error(400, entry.optString("name") + " isn't connected: connect it under Card Processing first.");
        String action = String.valueOf(r.param("action"));
        if (action.equals("access_token")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            Json.put(entry.optJSONObject("data").optJSONObject("authData"), "accessToken", token);
            store.put("location", location);
            return new Reply(200, o("access_token", token, "token_type", "Bearer", "expires_in", 3600, "success", true));
        }
        if (action.equals("retrieve_transaction")) {
            String id = String.valueOf(r.param("transactionID"));
            long tip = 0;
            for (JSONObject t : store.all("integrationTransaction")) if (t.optString("transactionID").equals(id)) tip = t.optLong("tipCents");
            return new Reply(200, o("id", id, "tenders", Json.a(o("type", "CARD", "tip_money", o("amount", tip, "currency", "USD"))), "success", true));
        }
        return Reply.error(400, "Unknown integration action " + action + ".");
    }
}
