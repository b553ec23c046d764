// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): a
// customer's reservations, sales, forms, photos, cards and passes, merging customers, saved credit
// cards, customer forms (new, request, update request, re-open, email) and gift card email/search.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Json.o;

public final class CustomerApi implements Area {
    private static final String[] OWNED = {"reservation", "reservationCustomer", "order", "customerNote", "customerPass", "customerForm",
            "giftCard", "photo", "customerCreditCard"};
    private final Store store;

    public CustomerApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        switch (r.path) {
            case "/customer/reservations": return customer(r) == null ? missing() : Reply.data(views("reservation", reservationsOf(store, id(r))));
            case "/customer/orders": return customer(r) == null ? missing() : Reply.data(views("order", owned("order", id(r))));
            case "/customer/forms": return customer(r) == null ? missing() : Reply.data(views("customerForm", owned("customerForm", id(r))));
            case "/customer/photos": return customer(r) == null ? missing() : Reply.data(views("photo", owned("photo", id(r))));
            case "/customer/addPhoto": return addPhoto(r);
            case "/customer/cardsPasses": return customer(r) == null ? missing() : Reply.data(o("creditCards", views("customerCreditCard", owned("customerCreditCard", id(r))),
                    "passes", views("customerPass", owned("customerPass", id(r))), "giftCards", views("giftCard", owned("giftCard", id(r)))));
            case "/customer/merge": return merge(r);
            case "/customer/addCreditCard": return addCreditCard(r);
            case "/customer/deleteCreditCard":
                if (!store.delete("customerCreditCard", id(r))) return Reply.error(404, "This card no longer exists.");
                return Reply.data(null);
            case "/customerForm/new": return newForm(r, false);
            case "/customerForm/request": return newForm(r, true);
            case "/customerForm/requestUpdate": return formState(r, "requestState", 3);
            case "/customerForm/reopen": return formState(r, "state", 2);
            case "/customerForm/email": return email("customerForm", r, null);
            case "/giftCard/email": return email("giftCard", r, r.param("toEmail"));
            case "/giftCard/search": return search(String.valueOf(r.param("query")).trim().toLowerCase());
            default: return null;
        }
    }

    private static long id(Request r) {
        return Json.parseLong(r.param("id"), 0);
    }

    private JSONObject customer(Request r) {
        return store.get("customer", id(r));
    }

    private static Reply missing() {
        return Reply.error(404, "This customer no longer exists.");
    }

    private List<JSONObject> owned(String model, long idCustomer) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject x : store.all(model)) if (x.optLong("idCustomer") == idCustomer) list.add(x);
        list.sort((a, b) -> Long.compare(b.optLong(Store.idField(model)), a.optLong(Store.idField(model))));
        return list;
    }

    private JSONArray views(String model, List<JSONObject> records) {
        JSONArray a = new JSONArray();
        for (JSONObject x : records) a.put(store.view(model, x));
        return a;
    }

    /** The customer's reservations: booked for them, or with them among the attendees; newest first. */
    static List<JSONObject> reservationsOf(Store store, long idCustomer) {
        List<JSONObject> list = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        for (JSONObject r : store.all("reservation")) {
            if (r.optLong("idCustomer") == idCustomer || (r.optJSONObject("customer") != null && r.optJSONObject("customer").optLong("idCustomer") == idCustomer)) {
                list.add(r);
                seen.add(r.optLong("idReservation"));
            }
        }
        for (JSONObject rc : store.all("reservationCustomer")) {
            if (rc.optLong("idCustomer") != idCustomer || seen.contains(rc.optLong("idReservation"))) continue;
            JSONObject r = store.get("reservation", rc.optLong("idReservation"));
            if (r != null) {
                list.add(r);
                seen.add(r.optLong("idReservation"));
            }
        }
        list.sort((a, b) -> a.optInt("date") != b.optInt("date") ? Integer.compare(b.optInt("date"), a.optInt("date")) : Integer.compare(b.optInt("startTime"), a.optInt("startTime")));
        return list;
    }

    private Reply addPhoto(Request r) {
        if (customer(r) == null) return missing();
        String bytes = r.form.get("photo");
        if (bytes == null || bytes.isEmpty()) return ModelApi.invalid(Json.a(o("field", "photo", "message", "Choose a photo to upload.")));
        String type = bytes.startsWith("\u0089PNG") ? "image/png" : "image/jpeg";
        long file = store.put("photoFile", o("bytes", bytes, "contentType", type)).optLong("idPhotoFile");
        String url = store.host() + "/files/photo/" + file + ".jpg";
        JSONObject photo = store.put("photo", o("type", 0, "idCustomer", id(r), "caption", r.form.getOrDefault("caption", ""), "allowInGallery", false,
                "imageUrls", o("square", url, "small", url, "medium", url, "large", url), "createdLabel", Json.dateLabel(java.time.LocalDate.now(Json.ZONE))));
        return Reply.data(store.view("photo", photo));
    }

    private Reply merge(Request r) throws Exception {
        JSONObject keep = customer(r);
        if (keep == null) return missing();
        List<Long> others = Json.longs(r.json().optJSONArray("customers"));
        for (long other : others) {
            if (other == keep.optLong("idCustomer") || store.get("customer", other) == null) continue;
            for (String model : OWNED) {
                for (JSONObject x : store.all(model)) {
                    boolean changed = false;
                    if (x.optLong("idCustomer") == other) {
                        Json.put(x, "idCustomer", keep.optLong("idCustomer"));
                        changed = true;
                    }
                    JSONObject c = x.optJSONObject("customer");
                    if (c != null && c.optLong("idCustomer") == other) {
                        Json.put(x, "customer", Json.put(Json.copy(c), "idCustomer", keep.optLong("idCustomer")));
                        changed = true;
                    }
                    if (changed) store.put(model, x);
                }
            }
            JSONObject gone = store.get("customer", other);
            for (String k : new String[]{"email", "phone", "homePhone", "company", "address", "city", "postcode", "country"}) {
                if (Json.blank(Json.str(keep, k)) && !Json.blank(Json.str(gone, k))) Json.put(keep, k, gone.opt(k));
            }
            store.delete("customer", other);
        }
        store.put("customer", keep);
        return Reply.data(store.view("customer", keep));
    }

    /** The card's brand and last four that a Stripe stand-in token id ends with (cardType, cardLast4); null if it has none. */
    static JSONObject cardOf(String token) {
        // Brand and last four come from the end of the token id itself, for example an id ending
        // "_master_card_4444" gives cardType "master card" and cardLast4 "4444". A real Stripe
        // token id carries neither; Stripe gives them as the brand and last4 of the token's card
        // object.
        Matcher brandLast4 = Pattern.compile("_([A-Za-z_]+)_(\\d{4})$").matcher(token == null ? "" : token);
        return brandLast4.find() ? o("cardType", brandLast4.group(1).replace('_', ' '), "cardLast4", brandLast4.group(2)) : null;
    }

    private Reply addCreditCard(Request r) throws Exception {
        if (customer(r) == null) return missing();
        JSONObject body = r.json();
        String token = body.optString("stripeToken", "");
        JSONObject read = cardOf(token);
        if (read == null) return ModelApi.invalid(Json.a(o("field", "stripeToken", "message", "The card could not be read; please check its details.")));
        JSONObject card = store.put("customerCreditCard", o("idCustomer", id(r), "processor", body.optInt("processor"),
                "token", token, "cardLast4", read.optString("cardLast4"), "cardType", read.optString("cardType")));
        return Reply.data(store.view("customerCreditCard", card));
    }

    /** A customer form for the form and customer: blank or filled from their last one; saved when requested. */
    private Reply newForm(Request r, boolean request) {
        JSONObject form = store.get("form", Json.parseLong(r.param("form"), 0));
        JSONObject customer = store.get("customer", Json.parseLong(r.param("customer"), 0));
        if (form == null) return ModelApi.invalid(Json.a(o("field", "idForm", "message", "Form is required.")));
        if (customer == null) return missing();
        JSONArray items = new JSONArray();
        JSONObject previous = null;
        if ("1".equals(r.param("prefill"))) {
            for (JSONObject f : owned("customerForm", customer.optLong("idCustomer"))) {
                if (previous == null && f.optLong("idForm") == form.optLong("idForm") && f.optInt("requestState") != 1) previous = f;
            }
        }
        for (JSONObject item : Json.objects(form.optJSONArray("formItems"))) {
            JSONObject i = Json.copy(item);
            String value = item.optString("defaultValue", "");
            if (previous != null) for (JSONObject p : Json.objects(previous.optJSONArray("formItems"))) {
                if (p.optLong("idFormItem") == item.optLong("idFormItem") && !p.isNull("value")) value = p.optString("value");
            }
            Json.put(i, "value", Json.blank(value) ? JSONObject.NULL : value);
            items.put(i);
        }
        JSONObject f = o("idForm", form.optLong("idForm"), "idCustomer", customer.optLong("idCustomer"),
                "idReservation", Json.parseLong(r.param("reservation"), 0) > 0 ? Json.parseLong(r.param("reservation"), 0) : null,
                "idReservationCustomer", Json.parseLong(r.param("reservationCustomer"), 0) > 0 ? Json.parseLong(r.param("reservationCustomer"), 0) : null,
                "requestState", request ? 1 : 0, "requestScheduleOffset", 0, "state", 0, "consentAccepted", false, "formItems", items,
                "created", Json.now(), "modified", Json.now());
        if (request) {
            Json.put(f, "emails", Json.a(o("to", customer.optString("email"), "date", Json.now(), "type", "request")));
            store.put("customerForm", f);
        }
        return Reply.data(store.view("customerForm", f));
    }

    private Reply formState(Request r, String field, int value) {
        JSONObject f = store.get("customerForm", id(r));
        if (f == null) return Reply.error(404, "This form no longer exists.");
        Json.put(f, field, value);
        if (field.equals("requestState")) Json.put(f, "state", 0);
        Json.put(f, "modified", Json.now());
        store.put("customerForm", f);
        return Reply.data(store.view("customerForm", f));
    }

    /** Records an email of the form or gift card (the stand-in sends no mail). */
    private Reply email(String model, Request r, String to) {
        JSONObject x = store.get(model, id(r));
        if (x == null) return Reply.error(404, "This " + model + " no longer exists.");
        if (to == null) {
            JSONObject c = store.get("customer", x.optLong("idCustomer"));
            to = c == null ? null : c.optString("email", null);
        }
        if (Json.blank(to) || !to.contains("@")) return ModelApi.invalid(Json.a(o("field", "toEmail", "message", "A valid email address is required.")));
        if (x.optJSONArray("emails") == null) Json.put(x, "emails", new JSONArray());
        x.optJSONArray("emails").put(o("to", to, "toName", r.param("toName"), "fromName", r.param("fromName"), "body", r.param("body"), "date", Json.now()));
        store.put(model, x);
        return Reply.data(null);
    }

    private Reply search(String query) {
        JSONArray found = new JSONArray();
        for (JSONObject g : store.all("giftCard")) {
            JSONObject c = store.get("customer", g.optLong("idCustomer"));
            String text = (g.optString("number") + " " + g.optString("customNumber") + " " + (c == null ? "" : ModelApi.name(c))).toLowerCase();
            if (query.isEmpty() || text.contains(query)) found.put(store.view("giftCard", g));
        }
        return Reply.data(found);
    }
}
