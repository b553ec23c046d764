// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): sales
// (/order). A stored order keeps its lines as "items" [{idOrderItem, type, title, price, quantity,
// amountType, taxIDs, loyaltyEnabled, idEmployee, the id of what was sold, paymentType, refund,
// refundedAmount, …}] and, once its customer is deleted, that customer as "customer"; totals,
// taxes (prices include them), payments, remainder and isPaid are worked out from the lines
// whenever the order is shown.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrderApi implements Area {
    /** What a loyalty point is worth when paying with points; one point is earned per unit spent. */
    static final double POINT_VALUE = 0.1;
    private static final String[] PAYMENT_NAMES = {"Custom", "Cash", "Customer Credit", "Gift Card", "Loyalty Points", "Card"};
    private final Store store;

    public OrderApi(Store store) {
        this.store = store;
        store.setView("order", o -> view(store, o));
    }

    @Override
    public Reply handle(Request q) throws Exception {
        if (!q.path.equals("/order") && !q.path.startsWith("/order/")) return null;
        String action = q.path.length() > 7 ? q.path.substring(7) : "";
        if (action.isEmpty() && q.method.equals("POST")) {
            JSONObject in = q.json(), session = store.session(q.token);
            JSONObject order = create(store, in.optLong("idCustomer"), session == null ? 0 : session.optLong("idEmployee"));
            edit(order, in);
            return Reply.data(view(store, order));
        }
        if (action.matches("\\d+") && q.method.equals("PUT")) {
            JSONObject order = store.get("order", Long.parseLong(action));
            if (order == null) return Reply.error(404, "That sale no longer exists.");
            edit(order, q.json());
            return Reply.data(view(store, order));
        }
        switch (action) {
            case "month": {
                int year = (int) ReservationApi.num(q, "year"), month = (int) ReservationApi.num(q, "month");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject o : store.all("order")) {
                    java.time.LocalDate d = Json.date(Schedule.ymdOf(o.optLong("date")));
                    if (d.getYear() == year && d.getMonthValue() == month) list.add(o);
                }
                list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
                JSONArray orders = new JSONArray();
                for (JSONObject o : list) orders.put(view(store, o));
                String label = java.time.YearMonth.of(year, Math.max(1, Math.min(12, month))).format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.US));
                return Reply.data(Json.o("monthLabel", label, "orders", orders));
            }
            case "ids": {
                JSONArray out = new JSONArray();
                String ids = q.param("ids");
                for (long id : Json.longs(new JSONArray(Json.blank(ids) ? "[]" : ids))) if (store.get("order", id) != null) out.put(view(store, store.get("order", id)));
                return Reply.data(out);
            }
            case "refundPayment":
            case "requestPayment": {
                JSONObject in = q.json();
                JSONObject order = store.get("order", in.optLong("order"));
                if (order == null) return Reply.error(404, "That sale no longer exists.");
                return action.equals("refundPayment") ? refund(order, in) : request(order, in);
            }
            default:
        }
        JSONObject order = store.get("order", ReservationApi.num(q, action.equals("helper") ? "order" : "id"));
        if (order == null) return action.matches("email|open|close|helper|add\\w*|deleteItem|saveItem|setTip") ? Reply.error(404, "That sale no longer exists.") : null;
        switch (action) {
            case "email": {
                JSONObject c = store.get("customer", order.optLong("idCustomer"));
                if (c == null || Json.blank(Json.str(c, "email"))) return Reply.error(422, "This sale has no customer email address to send the receipt to.");
                log(order, "receipt");
                store.put("order", order);
                return Reply.data(null);
            }
            case "open":
                Json.put(order, "closed", false);
                store.put("order", order);
                return Reply.data(view(store, order));
            case "close":
                return close(order, ReservationApi.num(q, "email") == 1);
            case "helper":
                return Reply.data(helper(order));
            default:
        }
        if (order.optBoolean("closed")) return refuse(order, "This sale is closed. Re-open it to change it.");
        JSONObject item;
        switch (action) {
            case "addProduct":
            case "addProducts": {
                JSONObject employee = store.get("employee", ReservationApi.num(q, "employee"));
                List<JSONObject> wanted = action.equals("addProduct") ? List.of(Json.o("product", ReservationApi.num(q, "product"), "quantity", ReservationApi.num(q, "quantity")))
                        : Json.objects(q.json().optJSONArray("quantities"));
                for (JSONObject w : wanted) if (store.get("product", w.optLong("product")) == null) return refuse(order, "That product no longer exists.");
                for (JSONObject w : wanted) if (w.optInt("quantity") > 0) addProduct(order, store.get("product", w.optLong("product")), w.optInt("quantity"), employee);
                return save(order);
            }
            case "addProductWithBarcode": {
                String code = q.param("barcode");
                if (code == null) code = ApiServer.parseForm(q.body).get("barcode");
                for (JSONObject p : store.all("product"))
                    if (!Json.blank(code) && (code.trim().equals(p.optString("barcode")) || code.trim().equals(p.optString("sku")))) {
                        addProduct(order, p, 1, null);
                        return save(order);
                    }
                return refuse(order, "No product has the barcode " + code + ".");
            }
            case "addService": {
                JSONObject service = store.get("service", ReservationApi.num(q, "service")), employee = store.get("employee", ReservationApi.num(q, "employee"));
                if (service == null) return refuse(order, "That service no longer exists.");
                item = Json.o("type", 9, "idService", service.optLong("idService"), "title", service.optString("title"), "price", BookingApi.price(service, employee),
                        "taxIDs", service.optJSONArray("taxIDs"), "loyaltyEnabled", service.optBoolean("loyaltyEnabled"),
                        "idEmployee", employee != null ? employee.optLong("idEmployee") : order.optLong("idEmployee"));
                break;
            }
            case "addReservation": {
                JSONObject r = store.get("reservation", ReservationApi.num(q, "reservation"));
                if (r == null) return refuse(order, "That reservation no longer exists.");
                JSONObject other = orderWith(store, "idReservation", r.optLong("idReservation"));
                if (other != null) return refuse(order, "That reservation is already on sale " + number(other) + ".");
                JSONObject view = ReservationApi.view(store, r, 0, false), service = store.get("service", ReservationApi.service(r));
                item = Json.o("type", 0, "idReservation", r.optLong("idReservation"), "title", view.optString("servicesLabel") + " (" + view.optString("dateLabel") + ")",
                        "price", r.optDouble("price", 0), "idEmployee", r.optLong("idEmployee"),
                        "taxIDs", service == null ? null : service.optJSONArray("taxIDs"), "loyaltyEnabled", service != null && service.optBoolean("loyaltyEnabled"));
                if (order.optLong("idCustomer") == 0 && r.optLong("idCustomer") > 0) Json.put(order, "idCustomer", r.optLong("idCustomer"));
                break;
            }
            case "addReservationCustomer": {
                JSONObject rc = store.get("reservationCustomer", ReservationApi.num(q, "reservationCustomer"));
                if (rc == null) return refuse(order, "That attendee is no longer on the reservation.");
                if (orderWith(store, "idReservationCustomer", rc.optLong("idReservationCustomer")) != null) return refuse(order, "That attendee is already on a sale.");
                item = reservationCustomerItem(store, rc);
                break;
            }
            case "addCustomerPass": {
                JSONObject cp = store.get("customerPass", ReservationApi.num(q, "customerPass"));
                if (cp == null) return refuse(order, "That pass no longer exists.");
                store.put("customerPass", Json.put(cp, "idOrder", order.optLong("idOrder")));
                item = passItem(store, cp);
                break;
            }
            case "addGiftCard": {
                JSONObject card = store.get("giftCard", ReservationApi.num(q, "giftCard"));
                if (card == null) return refuse(order, "That gift card no longer exists.");
                item = Json.o("type", 8, "idGiftCard", card.optLong("idGiftCard"), "title", "Gift card " + card.optString("number"), "price", card.optDouble("balance", 0),
                        "idEmployee", order.optLong("idEmployee"));
                break;
            }
            case "addCharge":
            case "addDiscount": {
                JSONObject in = q.json();
                boolean charge = action.equals("addCharge");
                if (in.optDouble("price", 0) <= 0) return refuse(order, "Please enter an amount.");
                item = Json.o("type", charge ? 3 : 4, "title", Json.blank(Json.str(in, "title")) ? (charge ? "Charge" : "Discount") : in.optString("title"),
                        "amountType", in.optInt("amountType"), "price", in.optDouble("price"), "quantity", 1,
                        "taxIDs", charge ? in.optJSONArray("taxIDs") : null, "loyaltyEnabled", charge && in.optInt("loyaltyEnabled") == 1,
                        "idEmployee", charge ? order.optLong("idEmployee") : 0);
                break;
            }
            case "addPayment":
            case "addPaymentSavedCreditCard":
            case "addPaymentNewCreditCard":
                return pay(order, q, action);
            case "deleteItem":
                return delete(order, ReservationApi.num(q, "item"));
            case "saveItem": {
                JSONObject in = q.json(), line = line(order, in.optLong("idOrderItem"));
                if (line == null) return refuse(order, "That item is no longer on the sale.");
                if (in.has("quantity") && in.optInt("quantity") <= 0) return refuse(order, "Please enter a quantity.");
                if (in.optDouble("price", 0) < 0) return refuse(order, "A price can't be negative.");
                for (String k : new String[]{"amountType", "price", "quantity", "loyaltyEnabled", "taxIDs", "idEmployee"}) if (in.has(k)) Json.put(line, k, in.opt(k));
                if (line.optInt("type") == 0 && in.has("price")) {
                    JSONObject r = store.get("reservation", line.optLong("idReservation"));
                    if (r != null && Schedule.services(r).size() == 1) store.put("reservation", Json.put(r, "price", in.optDouble("price")));
                }
                return save(order);
            }
            case "setTip": {
                JSONObject in = q.json();
                for (JSONObject t : Json.objects(in.optJSONArray("employeeTips"))) if (t.optDouble("amount", 0) < 0) return refuse(order, "A tip can't be negative.");
                if (in.optDouble("amount", 0) < 0) return refuse(order, "A tip can't be negative.");
                Json.put(order, "tipType", in.optInt("tipType"));
                if (in.optInt("tipType") == 1) {
                    JSONArray tips = new JSONArray();
                    double sum = 0;
                    for (JSONObject t : Json.objects(in.optJSONArray("employeeTips"))) {
                        tips.put(Json.o("idEmployee", t.optLong("employee"), "amount", t.optDouble("amount", 0)));
                        sum += t.optDouble("amount", 0);
                    }
                    Json.put(order, "employeeTips", tips);
                    Json.put(order, "tip", Json.round(sum));
                } else {
                    Json.put(order, "tip", Json.round(in.optDouble("amount", 0)));
                    order.remove("employeeTips");
                }
                return save(order);
            }
            default:
                return null;
        }
        addItem(store, order, item);
        return save(order);
    }

    private void edit(JSONObject order, JSONObject in) {
        for (String k : new String[]{"date", "tip", "notes", "closed", "idCustomer", "customFields"}) if (in.has(k) && !in.isNull(k)) Json.put(order, k, in.opt(k));
        if (order.optLong("date") <= 0) Json.put(order, "date", Json.now());
        persist(store, order);
    }

    private Reply save(JSONObject order) {
        persist(store, order);
        return Reply.data(view(store, order));
    }

    /** Stores the order with its worked-out price (before tax, as the app adds tax to it), tax, payments and whether it is paid, for those reading the records. */
    static void persist(Store store, JSONObject order) {
        Map<String, Double> t = totals(store, order);
        Json.put(order, "price", Json.round(t.get("total") - t.get("tax")));
        Json.put(order, "tax", Json.round(t.get("tax")));
        Json.put(order, "paid", Json.round(t.get("payments")));
        Json.put(order, "isPaid", t.get("remainder") <= 0.005 && t.get("total") + t.get("tip") > 0);
        store.put("order", order);
    }

    /** A validation failure the sale screens show, with the order as it stands. */
    private Reply refuse(JSONObject order, String message) {
        return new Reply(200, Json.o("data", view(store, order), "errors", Json.a(Json.o("field", "order", "message", message)), "success", false));
    }

    private void addProduct(JSONObject order, JSONObject product, int quantity, JSONObject employee) {
        long idEmployee = employee != null ? employee.optLong("idEmployee") : order.optLong("idEmployee");
        for (JSONObject line : Json.objects(order.optJSONArray("items")))
            if (line.optInt("type") == 2 && line.optLong("idProduct") == product.optLong("idProduct") && line.optLong("idEmployee") == idEmployee
                    && line.optDouble("price") == product.optDouble("price", 0)) {
                Json.put(line, "quantity", line.optInt("quantity", 1) + quantity);
                return;
            }
        addItem(store, order, Json.o("type", 2, "idProduct", product.optLong("idProduct"), "title", product.optString("name"), "price", product.optDouble("price", 0),
                "quantity", quantity, "taxIDs", product.optJSONArray("taxIDs"), "loyaltyEnabled", product.optBoolean("loyaltyEnabled"), "idEmployee", idEmployee));
    }

    private Reply pay(JSONObject order, Request q, String action) throws Exception {
        JSONObject in = action.equals("addPaymentSavedCreditCard") ? new JSONObject() : q.json();
        double tip = Math.max(0, ReservationApi.dbl(q.param("tip"), 0));
        double amount = action.equals("addPayment") ? in.optDouble("price", 0) : action.equals("addPaymentSavedCreditCard") ? ReservationApi.dbl(q.param("amount"), 0) : in.optDouble("amount", 0);
        double remainder = totals(store, order).get("remainder") + tip;
        if (amount <= 0) return refuse(order, "Please enter an amount.");
        if (amount > remainder + 0.005) return refuse(order, "The payment of " + ReservationApi.money(store, amount) + " is more than the " + ReservationApi.money(store, Math.max(0, remainder)) + " left to pay.");
        int type = action.equals("addPayment") ? in.optInt("paymentType", 1) : 5;
        JSONObject item = Json.o("type", 5, "paymentType", type, "price", Json.round(amount), "refund", false, "refundedAmount", 0.0);
        JSONObject customer = store.get("customer", order.optLong("idCustomer"));
        if (type == 0) Json.put(item, "title", Json.blank(Json.str(in, "title")) ? "Custom" : in.optString("title"));
        if (type == 2 || type == 4) {
            if (customer == null) return refuse(order, "Choose a customer for this sale first.");
            double balance = type == 2 ? customer.optDouble("creditBalance", 0) : customer.optDouble("loyaltyPoints", 0) * POINT_VALUE;
            if (amount > balance + 0.005) return refuse(order, "The customer only has " + ReservationApi.money(store, balance) + (type == 2 ? " of credit." : " in loyalty points."));
            if (type == 2) Json.put(customer, "creditBalance", Json.round(balance - amount));
            else Json.put(customer, "loyaltyPoints", Math.round((balance - amount) / POINT_VALUE * 100) / 100.0);
            store.put("customer", customer);
        }
        if (type == 3) {
            JSONObject card = store.get("giftCard", in.optLong("giftCard"));
            if (card == null) return refuse(order, "Please choose a gift card.");
            if (card.optLong("expiryDate") > 0 && card.optLong("expiryDate") < Json.now()) return refuse(order, "Gift card " + card.optString("number") + " has expired.");
            if (amount > card.optDouble("balance", 0) + 0.005) return refuse(order, "Gift card " + card.optString("number") + " only has " + ReservationApi.money(store, card.optDouble("balance", 0)) + " left.");
            giftCard(card, -amount, order);
            Json.put(item, "idGiftCard", card.optLong("idGiftCard"));
            Json.put(item, "title", "Gift Card " + card.optString("number"));
        }
        if (type == 5) {
            JSONObject cp = in.optJSONObject("customerPayment");
            if (action.equals("addPaymentSavedCreditCard")) {
                JSONObject card = store.get("customerCreditCard", ReservationApi.num(q, "idCustomerCreditCard"));
                if (card == null) return refuse(order, "That saved card no longer exists.");
                cp = Json.o("idCustomer", card.optLong("idCustomer"), "processor", paymentProcessor(store, card.optInt("processor")), "cardLast4", card.optString("cardLast4"), "cardType", card.optString("cardType"));
            } else if (action.equals("addPaymentNewCreditCard")) {
                String token = Json.str(in, "stripeToken"), number = in.optString("number", in.optString("cardNumber", "")).replaceAll("\\D", "");
                if (Json.blank(token) && number.length() < 12) return refuse(order, "The card could not be charged.");
                JSONObject read = CustomerApi.cardOf(token);
                String last4 = read != null ? read.optString("cardLast4") : number.length() >= 4 ? number.substring(number.length() - 4) : "";
                String cardType = read != null ? read.optString("cardType") : "Card";
                cp = Json.o("idCustomer", order.optLong("idCustomer"), "processor", paymentProcessor(store, in.optInt("processor")), "cardType", cardType, "cardLast4", last4,
                        "transactionID", Json.blank(token) ? "txn" + store.newId() : token);
                if (in.optBoolean("saveCard") && customer != null) store.put("customerCreditCard", Json.o("idCustomer", customer.optLong("idCustomer"), "processor", in.optInt("processor"),
                        "cardLast4", last4, "cardType", cardType, "token", token));
            }
            if (cp == null) cp = new JSONObject();
            Json.put(cp, "idLocationCustomerPayment", store.newId());
            Json.put(cp, "gross", Json.round(amount));
            Json.put(cp, "currency", ReservationApi.currency(store));
            Json.put(item, "customerPayment", cp);
            Json.put(item, "title", cp.optString("cardType", "Card") + (Json.blank(Json.str(cp, "cardLast4")) ? "" : " ****" + cp.optString("cardLast4")));
        }
        if (tip > 0) Json.put(Json.put(order, "tip", Json.round(order.optDouble("tip", 0) + tip)), "tipType", 0);
        addItem(store, order, item);
        return save(order);
    }

    private void giftCard(JSONObject card, double change, JSONObject order) {
        Json.put(card, "balance", Json.round(card.optDouble("balance", 0) + change));
        JSONArray t = card.optJSONArray("transactions");
        if (t == null) Json.put(card, "transactions", t = new JSONArray());
        t.put(Json.o("idGiftCardTransaction", store.newId(), "date", Json.now(), "type", change < 0 ? 1 : 2, "typeLabel", change < 0 ? "Payment" : "Refund",
                "amount", Json.round(change), "priceLabel", ReservationApi.money(store, change), "idOrder", order.optLong("idOrder")));
        store.put("giftCard", card);
    }

    /** Gives back to the card or the customer what a payment (or part of it) took. */
    private void restore(JSONObject order, JSONObject payment, double amount) {
        int type = payment.optInt("paymentType");
        JSONObject customer = store.get("customer", order.optLong("idCustomer"));
        if (type == 3 && store.get("giftCard", payment.optLong("idGiftCard")) != null) giftCard(store.get("giftCard", payment.optLong("idGiftCard")), amount, order);
        if (type == 2 && customer != null) store.put("customer", Json.put(customer, "creditBalance", Json.round(customer.optDouble("creditBalance", 0) + amount)));
        if (type == 4 && customer != null) store.put("customer", Json.put(customer, "loyaltyPoints", customer.optDouble("loyaltyPoints", 0) + amount / POINT_VALUE));
    }

    private Reply refund(JSONObject order, JSONObject in) {
        JSONObject payment = line(order, in.optLong("orderItem"));
        if (payment == null || payment.optInt("type") != 5 || payment.optBoolean("refund")) return refuse(order, "Only a payment can be refunded.");
        double amount = in.optDouble("amount", 0), left = payment.optDouble("price", 0) - payment.optDouble("refundedAmount", 0);
        if (amount <= 0) return refuse(order, "Please enter an amount to refund.");
        if (amount > left + 0.005) return refuse(order, "The refund of " + ReservationApi.money(store, amount) + " is more than the " + ReservationApi.money(store, left) + " paid.");
        Json.put(payment, "refundedAmount", Json.round(payment.optDouble("refundedAmount", 0) + amount));
        JSONObject item = Json.o("type", 5, "paymentType", payment.optInt("paymentType"), "refund", true, "refundedAmount", 0.0, "price", Json.round(amount),
                "title", "Refund: " + label(payment), "idRefundOf", payment.optLong("idOrderItem"), "idGiftCard", payment.opt("idGiftCard"),
                "refundSystemName", in.optBoolean("processorRefund") ? "processor" : "manual");
        if (in.optJSONObject("customerPayment") != null) Json.put(item, "customerPayment", in.optJSONObject("customerPayment"));
        restore(order, payment, amount);
        addItem(store, order, item);
        return save(order);
    }

    private Reply request(JSONObject order, JSONObject in) {
        JSONObject c = store.get("customer", order.optLong("idCustomer"));
        double amount = in.optDouble("amount", 0), remainder = totals(store, order).get("remainder");
        if (c == null || Json.blank(Json.str(c, "email"))) return refuse(order, "The customer has no email address to send the request to.");
        if (amount <= 0) return refuse(order, "Please enter an amount.");
        if (amount > remainder + 0.005) return refuse(order, "The request is more than the " + ReservationApi.money(store, Math.max(0, remainder)) + " left to pay.");
        JSONArray requests = order.optJSONArray("paymentRequests");
        if (requests == null) Json.put(order, "paymentRequests", requests = new JSONArray());
        requests.put(Json.o("amount", amount, "details", in.optString("details", ""), "date", Json.now(), "email", c.optString("email")));
        return save(order);
    }

    private Reply delete(JSONObject order, long id) {
        JSONObject line = line(order, id);
        if (line == null) return refuse(order, "That item is no longer on the sale.");
        if (line.optInt("type") == 5 && (line.optBoolean("refund") || line.optDouble("refundedAmount", 0) > 0)) return refuse(order, "A refunded payment can't be removed.");
        if (line.optInt("type") == 5 && line.optJSONObject("customerPayment") != null) return refuse(order, "A card payment can't be removed; refund it instead.");
        if (line.optInt("type") == 5) restore(order, line, line.optDouble("price", 0));
        JSONObject pass = line.optInt("type") == 10 ? store.get("customerPass", line.optLong("idCustomerPass")) : null;
        if (pass != null && pass.optLong("idOrder") == order.optLong("idOrder")) pass.remove("idOrder");
        if (pass != null) store.put("customerPass", pass);
        JSONArray kept = new JSONArray();
        for (JSONObject o : Json.objects(order.optJSONArray("items"))) if (o.optLong("idOrderItem") != id) kept.put(o);
        Json.put(order, "items", kept);
        return save(order);
    }

    private Reply close(JSONObject order, boolean email) {
        JSONObject customer = store.get("customer", order.optLong("idCustomer"));
        Json.put(order, "closed", true);
        if (customer != null && !order.optBoolean("loyaltyCredited")) {
            store.put("customer", Json.put(customer, "loyaltyPoints", customer.optDouble("loyaltyPoints", 0) + totals(store, order).get("loyalty")));
            Json.put(order, "loyaltyCredited", true);
        }
        if (email && customer != null && !Json.blank(Json.str(customer, "email"))) log(order, "receipt");
        return save(order);
    }

    private static void log(JSONObject order, String type) {
        JSONArray sent = order.optJSONArray("emails");
        if (sent == null) Json.put(order, "emails", sent = new JSONArray());
        sent.put(Json.o("type", type, "date", Json.now()));
    }

    private JSONObject helper(JSONObject order) {
        JSONObject customer = store.get("customer", order.optLong("idCustomer"));
        double credit = customer == null ? 0 : customer.optDouble("creditBalance", 0), points = customer == null ? 0 : customer.optDouble("loyaltyPoints", 0) * POINT_VALUE;
        JSONArray cards = new JSONArray(), giftCards = new JSONArray(), employees = new JSONArray(), taxes = new JSONArray(), reservations = new JSONArray();
        for (JSONObject c : store.all("customerCreditCard")) if (customer != null && c.optLong("idCustomer") == customer.optLong("idCustomer")) cards.put(store.view("customerCreditCard", c));
        for (JSONObject g : store.all("giftCard"))
            if (customer != null && g.optLong("idCustomer") == customer.optLong("idCustomer") && g.optDouble("balance", 0) > 0) giftCards.put(store.view("giftCard", g));
        for (JSONObject e : store.all("employee")) if (!e.optBoolean("deleted")) employees.put(ReservationApi.model(store, "employee", e.optLong("idEmployee")));
        for (JSONObject t : store.all("tax")) taxes.put(store.view("tax", t));
        Map<String, JSONObject> charges = new LinkedHashMap<>(), discounts = new LinkedHashMap<>(), payments = new LinkedHashMap<>();
        for (JSONObject o : store.all("order")) for (JSONObject line : Json.objects(o.optJSONArray("items"))) {
            String key = line.optString("title") + "|" + line.optInt("amountType") + "|" + line.optDouble("price");
            if (line.optInt("type") == 3) charges.put(key, lineView(store, line, 0, 0));
            if (line.optInt("type") == 4) discounts.put(key, lineView(store, line, 0, 0));
            if (line.optInt("type") == 5 && line.optInt("paymentType") == 0 && !line.optBoolean("refund")) payments.put(line.optString("title"), lineView(store, line, 0, 0));
        }
        for (JSONObject r : store.all("reservation")) {
            if (!Schedule.active(r) || orderWith(store, "idReservation", r.optLong("idReservation")) != null) continue;
            boolean mine = customer != null ? r.optLong("idCustomer") == customer.optLong("idCustomer") : r.optInt("date") == Schedule.ymdOf(order.optLong("date", Json.now()));
            if (mine && r.optInt("customerType") != 1) reservations.put(ReservationApi.view(store, r, 0, false));
        }
        return Json.o("currencySymbol", ReservationApi.currency(store), "creditBalance", credit, "creditBalanceLabel", ReservationApi.money(store, credit),
                "loyaltyPointBalanceInCurrency", Json.round(points), "loyaltyPointBalanceInCurrencyLabel", ReservationApi.money(store, points),
                "creditCards", cards, "giftCards", giftCards, "employees", employees, "taxes", taxes, "reservations", reservations,
                "charges", new JSONArray(charges.values()), "discounts", new JSONArray(discounts.values()), "payments", new JSONArray(payments.values()));
    }

    // ---- shared with the other areas

    static JSONObject create(Store store, long idCustomer, long idEmployee) {
        long number = 1000;
        for (JSONObject o : store.all("order")) number = Math.max(number, Json.parseLong(o.optString("orderNumber"), 0));
        return store.put("order", Json.o("orderNumber", String.valueOf(number + 1), "date", Json.now(), "idCustomer", idCustomer > 0 ? idCustomer : null,
                "idEmployee", idEmployee > 0 ? idEmployee : null, "closed", false, "tip", 0.0, "tipType", 0, "notes", "", "items", new JSONArray(), "customFields", new JSONArray()));
    }

    static void addItem(Store store, JSONObject order, JSONObject item) {
        JSONArray items = order.optJSONArray("items");
        if (items == null) Json.put(order, "items", items = new JSONArray());
        Json.put(item, "idOrderItem", store.newId());
        if (!item.has("quantity")) Json.put(item, "quantity", 1);
        items.put(item);
    }

    static JSONObject reservationCustomerItem(Store store, JSONObject rc) {
        JSONObject r = store.get("reservation", rc.optLong("idReservation"));
        JSONObject service = r == null ? null : store.get("service", ReservationApi.service(r));
        JSONObject c = ReservationApi.model(store, "customer", rc.optLong("idCustomer"));
        return Json.o("type", 1, "idReservationCustomer", rc.optLong("idReservationCustomer"), "idReservation", null,
                "title", (service == null ? "Class" : service.optString("title")) + (c == null ? "" : " - " + c.optString("displayName"))
                        + (r == null ? "" : " (" + Json.dateLabel(Json.date(r.optInt("date"))) + ")"),
                "price", rc.optDouble("price", service == null ? 0 : service.optDouble("price", 0)), "idEmployee", r == null ? 0 : r.optLong("idEmployee"),
                "taxIDs", service == null ? null : service.optJSONArray("taxIDs"), "loyaltyEnabled", service != null && service.optBoolean("loyaltyEnabled"));
    }

    static JSONObject passItem(Store store, JSONObject cp) {
        JSONObject pass = store.get("pass", cp.optLong("idPass"));
        return Json.o("type", 10, "idCustomerPass", cp.optLong("idCustomerPass"), "title", pass == null ? "Pass" : pass.optString("name"),
                "price", cp.optDouble("price", pass == null ? 0 : pass.optDouble("price", 0)), "taxIDs", pass == null ? null : pass.optJSONArray("taxIDs"));
    }

    /** The order holding a line for the record (a reservation or an attendee), or null. */
    static JSONObject orderWith(Store store, String field, long id) {
        if (id == 0) return null;
        for (JSONObject o : store.all("order"))
            for (JSONObject line : Json.objects(o.optJSONArray("items"))) if (line.optInt("type") != 5 && line.optLong(field) == id) return o;
        return null;
    }

    /** The location's card processor (Seed's integrations) listing the code among its codes of the kind, or null. */
    private static JSONObject integration(Store store, String kind, int code) {
        JSONObject all = store.all("location").get(0).optJSONObject("nativeMobileIntegrations");
        for (String guid : Json.keys(all)) if (Json.contains(all.optJSONObject(guid).optJSONArray(kind), code)) return all.optJSONObject(guid);
        return null;
    }

    /** The payment processor code the app matches payments on, for the card processor code a card is charged with. */
    private static int paymentProcessor(Store store, int cardProcessor) {
        JSONObject integration = integration(store, "customerCreditCardProcessorCodes", cardProcessor);
        return integration == null ? cardProcessor : integration.optJSONArray("customerPaymentProcessorCodes").optInt(0);
    }

    private static JSONObject line(JSONObject order, long id) {
        for (JSONObject o : Json.objects(order.optJSONArray("items"))) if (o.optLong("idOrderItem") == id) return o;
        return null;
    }

    private static String number(JSONObject order) {
        return order.optString("orderNumber", String.valueOf(order.optLong("idOrder")));
    }

    private static String label(JSONObject line) {
        if (line.optInt("type") == 5 && !line.has("title")) return PAYMENT_NAMES[Math.max(0, Math.min(5, line.optInt("paymentType")))];
        return line.optString("title", "");
    }

    /** What a line adds to the sale (before the sign of discounts and payments). */
    private static double amount(JSONObject line, double subtotal, double charges) {
        double price = line.optDouble("price", 0) * line.optInt("quantity", 1);
        if (line.optInt("amountType") == 1 && line.optInt("type") == 3) return subtotal * line.optDouble("price", 0) / 100 * line.optInt("quantity", 1);
        if (line.optInt("amountType") == 1 && line.optInt("type") == 4) return (subtotal + charges) * line.optDouble("price", 0) / 100;
        return line.optInt("type") == 4 ? line.optDouble("price", 0) : price;
    }

    /** subtotal, charges, discounts, total, tip, payments, remainder, tax and loyalty of the order, with per-tax totals under "tax:<id>". */
    static Map<String, Double> totals(Store store, JSONObject order) {
        double subtotal = 0, charges = 0, discounts = 0, payments = 0, loyalty = 0;
        List<JSONObject> lines = Json.objects(order.optJSONArray("items"));
        for (JSONObject l : lines) if (sold(l)) subtotal += amount(l, 0, 0);
        for (JSONObject l : lines) if (l.optInt("type") == 3) charges += amount(l, subtotal, 0);
        for (JSONObject l : lines) if (l.optInt("type") == 4) discounts += amount(l, subtotal, charges);
        for (JSONObject l : lines) if (l.optInt("type") == 5) payments += (l.optBoolean("refund") ? -1 : 1) * l.optDouble("price", 0);
        double gross = subtotal + charges, total = Math.max(0, gross - discounts), scale = gross > 0 ? total / gross : 0, tax = 0;
        Map<String, Double> t = new LinkedHashMap<>();
        for (JSONObject l : lines) {
            if (!sold(l) && l.optInt("type") != 3) continue;
            double a = amount(l, subtotal, 0) * scale, rates = 0;
            if (l.optBoolean("loyaltyEnabled")) loyalty += a;
            List<Long> ids = Json.longs(l.optJSONArray("taxIDs"));
            for (long id : ids) if (store.get("tax", id) != null) rates += store.get("tax", id).optDouble("amount", 0);
            for (long id : ids) {
                JSONObject taxRecord = store.get("tax", id);
                if (taxRecord == null || rates <= 0) continue;
                double part = a * taxRecord.optDouble("amount", 0) / (100 + rates);
                t.merge("tax:" + id, part, Double::sum);
                tax += part;
            }
        }
        double tip = order.optDouble("tip", 0);
        t.put("subtotal", subtotal);
        t.put("charges", charges);
        t.put("discounts", discounts);
        t.put("total", total);
        t.put("tip", tip);
        t.put("payments", payments);
        t.put("remainder", Json.round(total + tip - payments));
        t.put("tax", tax);
        t.put("loyalty", (double) (long) loyalty);
        return t;
    }

    private static boolean sold(JSONObject line) {
        int type = line.optInt("type");
        return type != 3 && type != 4 && type != 5;
    }

    private static JSONObject lineView(Store store, JSONObject line, double subtotal, double charges) {
        JSONObject v = Json.copy(line);
        int type = line.optInt("type");
        double amount = amount(line, subtotal, charges);
        for (String k : new String[]{"amountType", "quantity"}) Json.put(v, k, line.optInt(k, k.equals("quantity") ? 1 : 0));
        Json.put(v, "price", line.optDouble("price", 0));
        Json.put(v, "priceWithIncludedTaxes", line.optDouble("price", 0));
        Json.put(v, "loyaltyEnabled", line.optBoolean("loyaltyEnabled"));
        Json.put(v, "refund", line.optBoolean("refund"));
        Json.put(v, "refundedAmount", line.optDouble("refundedAmount", 0));
        if (!v.has("taxIDs") || v.isNull("taxIDs")) Json.put(v, "taxIDs", new JSONArray());
        Json.put(v, "title", label(line));
        String shown = label(line);
        if (line.optInt("quantity", 1) > 1) shown = line.optInt("quantity") + " x " + shown;
        if (line.optInt("amountType") == 1 && (type == 3 || type == 4)) shown += " (" + Json.round(line.optDouble("price", 0)) + "%)";
        Json.put(v, "displayLabel", shown);
        Json.put(v, "priceLabel", ReservationApi.money(store, (type == 4 || (type == 5 && line.optBoolean("refund")) ? -1 : 1) * amount));
        Json.put(v, "employee", line.optLong("idEmployee") > 0 ? ReservationApi.model(store, "employee", line.optLong("idEmployee")) : null);
        Json.put(v, "canRefund", type == 5 && !line.optBoolean("refund") && line.optDouble("price", 0) - line.optDouble("refundedAmount", 0) > 0.005);
        Json.put(v, "canDelete", type != 5 || (!line.optBoolean("refund") && line.optDouble("refundedAmount", 0) == 0 && line.optJSONObject("customerPayment") == null));
        if (type == 5 && !v.has("refundType")) Json.put(v, "refundType", line.optJSONObject("customerPayment") != null ? 2 : 1);
        JSONObject cp = line.optJSONObject("customerPayment"), integration = cp == null || line.optBoolean("refund") ? null : integration(store, "customerPaymentProcessorCodes", cp.optInt("processor"));
        if (integration != null) Json.put(v, "refundSystemName", integration.optString("name"));
        return v;
    }

    /** The order as the app reads it. */
    static JSONObject view(Store store, JSONObject rec) {
        JSONObject o = Json.copy(rec);
        Map<String, Double> t = totals(store, rec);
        JSONArray products = new JSONArray(), reservations = new JSONArray(), charges = new JSONArray(), discounts = new JSONArray(), payments = new JSONArray();
        List<Long> staff = new ArrayList<>();
        if (rec.optLong("idEmployee") > 0) staff.add(rec.optLong("idEmployee"));
        for (JSONObject l : Json.objects(rec.optJSONArray("items"))) {
            int type = l.optInt("type");
            JSONObject v = lineView(store, l, t.get("subtotal"), t.get("charges"));
            (type == 0 || type == 1 || type == 6 ? reservations : type == 3 ? charges : type == 4 ? discounts : type == 5 ? payments : products).put(v);
            if (l.optLong("idEmployee") > 0 && !staff.contains(l.optLong("idEmployee")) && type != 5) staff.add(l.optLong("idEmployee"));
        }
        JSONArray taxTotals = new JSONArray();
        for (JSONObject tax : store.all("tax")) {
            Double part = t.get("tax:" + tax.optLong("idTax"));
            if (part != null) taxTotals.put(Json.o("tax", store.view("tax", tax), "total", Json.round(part)));
        }
        JSONArray tips = new JSONArray(), given = new JSONArray();
        for (long id : staff) {
            double amount = 0;
            for (JSONObject g : Json.objects(rec.optJSONArray("employeeTips"))) if (g.optLong("idEmployee") == id) amount = g.optDouble("amount", 0);
            JSONObject e = ReservationApi.model(store, "employee", id);
            if (e == null) continue;
            tips.put(Json.o("employee", e, "amount", amount));
            if (amount != 0) given.put(Json.o("employee", e, "amount", amount));
        }
        boolean paid = t.get("remainder") <= 0.005 && t.get("total") + t.get("tip") > 0;
        String symbol = ReservationApi.currency(store);
        if (!o.has("orderNumber")) Json.put(o, "orderNumber", String.valueOf(1000 + rec.optLong("idOrder")));
        if (o.optLong("date") <= 0) Json.put(o, "date", Json.now());
        if (store.get("customer", rec.optLong("idCustomer")) != null) Json.put(o, "customer", ReservationApi.model(store, "customer", rec.optLong("idCustomer")));
        Json.put(o, "employee", ReservationApi.model(store, "employee", rec.optLong("idEmployee")));
        Json.put(o, "closed", rec.optBoolean("closed"));
        Json.put(o, "isPaid", paid);
        Json.put(o, "tipType", rec.optInt("tipType"));
        Json.put(o, "tip", t.get("tip"));
        Json.put(o, "tax", Json.round(t.get("tax")));
        Json.put(o, "price", Json.round(t.get("total") - t.get("tax")));
        Json.put(o, "paid", Json.round(t.get("payments")));
        Json.put(o, "loyaltyPoints", t.get("loyalty"));
        Json.put(o, "employeeTips", given);
        Json.put(o, "priceLabel", Json.money(symbol, t.get("total")));
        java.time.LocalDateTime at = java.time.LocalDateTime.ofEpochSecond(o.optLong("date"), 0, java.time.ZoneOffset.UTC);
        Json.put(o, "dateLabel", Json.dateLabel(at.toLocalDate()) + " " + Json.timeLabel(at.getHour() * 60 + at.getMinute()));
        Json.put(o, "statusLabel", (rec.optBoolean("closed") ? "Closed" : "Open") + (paid ? ", Paid" : ""));
        Json.put(o, "customFields", ModelApi.customFields(store, rec, 2));
        if (!o.has("permissions")) Json.put(o, "permissions", Json.o("allowAccess", true, "allowEdit", true, "allowDelete", true));
        o.remove("items");
        Json.put(o, "data", Json.o("currencySymbol", symbol,
                "items", Json.o("products", products, "payments", payments, "charges", charges, "discounts", discounts, "reservations", reservations),
                "totals", Json.o("subtotal", Json.round(t.get("subtotal")), "total", Json.round(t.get("total")), "payments", Json.round(t.get("payments")),
                        "charges", Json.round(t.get("charges")), "discounts", Json.round(t.get("discounts")), "remainder", t.get("remainder"),
                        "tip", t.get("tip"), "loyaltyPointsEarned", t.get("loyalty")),
                "taxTotals", taxTotals, "employeeTips", tips));
        return o;
    }
}
