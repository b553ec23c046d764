// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer): the
// records a fresh server starts with. Tables are named after the app's models and hold records
// in the app's JSON field names; server-only tables: "login" {type, username, password,
// idLocation, idEmployee}, "roster" (idRoster = idEmployee; see RosterApi), "photoFile" {bytes}.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import static server.Json.a;
import static server.Json.o;

final class Seed {
    static final String[] COLOURS = {"3a87ad", "2e7d32", "c62828", "6a1b9a", "ef6c00", "00838f", "ad1457", "546e7a"};

    private Seed() { }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String employeePinHash(String pin, long idEmployee) {
        return md5(pin + idEmployee + "e475a4a8df94");
    }

    static String locationPinHash(String pin, long idLocation) {
        return md5(pin + idLocation + "<PIN_SALT>");
    }

    static JSONObject location(Store store, String title, String firstName, String lastName, String email) {
        JSONObject l = store.put("location", o("title", title, "firstName", firstName, "lastName", lastName, "email", email,
                "idClient", 1, "address", "1 Main Street", "currencySymbol", "$", "timeZoneOffset", 0, "stripePublishableKey", "pk_test_demo",
                "sendInternalReservationCreateNotifications", false, "sendInternalReservationCancelNotifications", false,
                "sendInternalReservationMoveNotifications", false, "sendInternalReservationConfirmNotifications", false,
                "sendInternalOrderCloseNotifications", false, "sendInternalCustomerCreateNotifications", false,
                "customerConsentEnabled", false, "customerMarketingConsentEnabled", false,
                "stripeConnected", false, "enableConnect", false, "facebookConnected", false, "twitterConnected", false,
                "scheduleDisplaySize", 1, "scheduleShowPrices", 1, "giftCardExpiryDays", 365,
                "receiptHeader", title, "receiptFooter", "Thank you for your visit!", "supportEmail", "support@example.com",
                "supportPhone", "555 0100", "appPINRequired", false, "appPINTimeout", 0,
                "notesFormulaTemplate", "Formula:\n", "onlinePaymentProcessor", false,
                "nativeMobileIntegrations", integrations()));
        Json.put(l, "pinHash", locationPinHash("0000", l.optLong("idLocation")));
        return l;
    }

    /** The card processors the app has built in, keyed by the guid each integration class names. */
    private static JSONObject integrations() {
        JSONObject map = new JSONObject();
        Object[][] all = {{"29bdebaccd9e452fac2be8963d3daba7", "Stripe", 1, Json.a(0), 2},
                {"b0bca8b297674792a6f4489d272b8230", "Square", 5, new JSONArray(), 1},
                {"8fc197200f9644808e5d30468e92959b", "SumUp", 6, new JSONArray(), 1},
                {"630e82b39dd24b1891bf820fb1fa2df9", "PayPal Here", 3, new JSONArray(), 4}};
        for (Object[] i : all) {
            Json.put(map, (String) i[0], o("name", i[1], "paymentTitle", i[1], "hasCapturePage", false, "hasPaymentPage", true, "enabled", false,
                    "authConnected", false, "infoLabels", Json.a(o("name", "Status", "value", "Not connected")),
                    "customerPaymentProcessorCodes", Json.a(i[2]), "customerCreditCardProcessorCodes", i[3],
                    "data", o("params", o("currency", "USD"), "authData", new JSONObject()), "refundType", i[4]));
        }
        return map;
    }

    static JSONObject employee(Store store, String first, String last, boolean manager) {
        JSONObject e = store.put("employee", o("firstName", first, "lastName", last, "displayName", first + " " + last, "type", 0,
                "email", first.toLowerCase() + "@example.com", "phone", "555 01" + (10 + store.all("employee").size()), "bio", "",
                "allowCustomerAccess", 0, "allowCustomerDetail", 2, "allowRoster", true, "allowTeamRoster", manager,
                "allowTeamScheduling", true, "allowCustomer", true, "allowOrders", true, "allowTeamOrders", manager,
                "allowReporting", manager, "allowTeamReporting", manager, "allowModifySchedule", true, "customFields", new JSONArray()));
        RosterApi.defaultRoster(store, e.optLong("idEmployee"));
        return e;
    }

    static void fill(Store store) {
        JSONObject loc = location(store, "Demo Studio", "Dana", "Demo", "demo@example.com");
        long idLocation = loc.optLong("idLocation");
        store.put("login", o("type", "location", "username", "demo", "password", "demo", "idLocation", idLocation));

        JSONObject tax = store.put("tax", o("name", "GST", "amount", 10.0, "includeByDefault", true));
        long hair = store.put("serviceCategory", o("name", "Hair", "information", "Cuts and colour")).optLong("idServiceCategory");
        long body = store.put("serviceCategory", o("name", "Body", "information", "Massage and treatments")).optLong("idServiceCategory");
        long classes = store.put("serviceCategory", o("name", "Classes", "information", "Group classes")).optLong("idServiceCategory");

        JSONObject anna = employee(store, "Anna", "Smith", true);
        long idAnna = anna.optLong("idEmployee");
        Json.put(anna, "pinHash", employeePinHash("1234", idAnna));
        store.put("login", o("type", "employee", "username", "anna", "password", "anna", "idLocation", idLocation, "idEmployee", idAnna));
        JSONObject ben = employee(store, "Ben", "Carter", false);
        Json.put(ben, "pinHash", employeePinHash("5678", ben.optLong("idEmployee")));
        store.put("login", o("type", "employee", "username", "ben", "password", "ben", "idLocation", idLocation, "idEmployee", ben.optLong("idEmployee")));
        JSONObject cara = employee(store, "Cara", "Diaz", false);
        JSONArray staff = a(idAnna, ben.optLong("idEmployee"), cara.optLong("idEmployee"));

        JSONObject haircut = service(store, hair, "Haircut", 40, 30, 0, staff, 0, 1, tax);
        JSONObject colour = service(store, hair, "Colour", 120, 90, 30, a(idAnna, ben.optLong("idEmployee")), 0, 1, tax);
        JSONObject massage = service(store, body, "Massage", 90, 60, 0, a(cara.optLong("idEmployee")), 2, 1, tax);
        long yoga = service(store, classes, "Yoga class", 20, 60, 0, a(cara.optLong("idEmployee")), 5, 10, tax).optLong("idService");

        String[][] people = {{"Emma", "Brown", "emma@example.com", "555 0201", "F"}, {"Liam", "Jones", "liam@example.com", "555 0202", "M"},
                {"Olivia", "Wilson", "olivia@example.com", "555 0203", "F"}, {"Noah", "Taylor", "noah@example.com", "555 0204", "M"},
                {"Mia", "Clark", "mia@example.com", "555 0205", "F"}};
        long first = 0, second = 0;
        for (String[] p : people) {
            JSONObject c = store.put("customer", o("firstName", p[0], "lastName", p[1], "email", p[2], "phone", p[3], "gender", p[4],
                    "sendNotifications", 1, "city", "Springfield", "country", "US", "created", Json.now(), "customFields", new JSONArray()));
            if (first != 0 && second == 0) second = c.optLong("idCustomer");
            if (first == 0) first = c.optLong("idCustomer");
            if (p[0].equals("Mia")) store.put("customer", Json.put(Json.put(c, "creditBalance", 40.0), "loyaltyPoints", 500.0));
        }
        store.put("customerNote", o("idCustomer", first, "type", 0, "content", "Prefers morning appointments.", "created", Json.now()));

        long care = store.put("productCategory", o("name", "Hair care", "information", "Shampoo and conditioner")).optLong("idProductCategory");
        long acc = store.put("productCategory", o("name", "Accessories", "information", "Brushes and combs")).optLong("idProductCategory");
        JSONObject shampoo = product(store, care, "Shampoo", 18, 7, 20, "9300000000017", tax);
        product(store, care, "Conditioner", 20, 8, 15, "9300000000024", tax);
        product(store, acc, "Brush", 12, 4, 8, "9300000000031", tax);

        long pass = store.put("pass", o("name", "5 class pass", "information", "Five yoga classes", "price", 90.0, "numberOfUses", 5,
                "allowInternet", true, "expiryDays", 90, "enabled", true, "taxIDs", a(tax.optLong("idTax")), "serviceIDs", a(yoga))).optLong("idPass");
        store.put("customerPass", o("idCustomer", first, "idPass", pass, "usesRemaining", 5, "price", 90.0,
                "expiryDate", Json.seconds(LocalDate.now(Json.ZONE).plusDays(90))));
        store.put("giftCard", o("number", "GC100001", "customNumber", "", "expires", true, "balance", 50.0, "idCustomer", first,
                "expiryDate", Json.seconds(LocalDate.now(Json.ZONE).plusDays(365)), "transactions", new JSONArray()));

        LocalDate today = LocalDate.now(Json.ZONE);
        reservation(store, today, 600, haircut, anna, first, 1, false);
        reservation(store, today, 840, massage, cara, second, 0, false);
        JSONObject past = reservation(store, today.minusDays(1), 660, colour, ben, first, 1, true);
        JSONObject sale = OrderApi.create(store, first, ben.optLong("idEmployee"));
        Json.put(sale, "date", Json.seconds(today.minusDays(1)) + 13 * 3600);
        OrderApi.addItem(store, sale, o("type", 0, "idReservation", past.optLong("idReservation"), "title", "Colour (" + Json.dateLabel(today.minusDays(1)) + ")",
                "price", past.optDouble("price", 0), "idEmployee", ben.optLong("idEmployee"), "taxIDs", colour.optJSONArray("taxIDs")));
        OrderApi.addItem(store, sale, o("type", 2, "idProduct", shampoo.optLong("idProduct"), "title", "Shampoo", "price", 18.0, "quantity", 1,
                "taxIDs", shampoo.optJSONArray("taxIDs"), "loyaltyEnabled", true, "idEmployee", ben.optLong("idEmployee")));
        OrderApi.addItem(store, sale, o("type", 5, "paymentType", 1, "title", "Cash", "price", 138.0, "refund", false, "refundedAmount", 0.0));
        Json.put(sale, "closed", true);
        OrderApi.persist(store, sale);
        Json.put(past, "idOrder", sale.optLong("idOrder"));

        store.put("reservationStatusType", o("name", "Arrived", "shortName", "ARR", "colour", 1));
        store.put("reservationStatusType", o("name", "Running late", "shortName", "LATE", "colour", 4));
        store.put("customField", o("name", "Allergies", "code", "allergies", "dataType", 0, "modelType", 0, "defaultValue", "",
                "values", "", "history", false, "customerVisible", true, "customerEditable", true));
        store.put("customField", o("name", "Room", "code", "room", "dataType", 2, "modelType", 1, "defaultValue", "Room 1",
                "values", "Room 1\nRoom 2", "history", false, "customerVisible", false, "customerEditable", false));

        JSONObject consultation = store.put("form", o("title", "Consultation form", "prefillWithPreviousFormDefault", true, "consentEnabled", true,
                "consentTitle", "Consent", "consentContent", "I agree to the treatment.", "consentAcceptLabel", "I agree",
                "formItems", a(o("idFormItem", 1, "type", 0, "name", "Health"),
                        o("idFormItem", 2, "type", 2, "dataType", 0, "name", "Allergies", "defaultValue", "", "values", ""),
                        o("idFormItem", 3, "type", 2, "dataType", 7, "name", "Are you pregnant?", "defaultValue", "", "values", ""),
                        o("idFormItem", 4, "type", 2, "dataType", 6, "name", "Signature", "defaultValue", "", "values", ""))));
        Json.put(colour, "serviceForms", a(o("idForm", consultation.optLong("idForm"), "requirementMode", 2, "frequency", 0, "scheduleOffset", 0)));

        store.put("alert", o("type", 1, "dateLabel", Json.dateLabel(LocalDate.now(Json.ZONE)), "infoLabel", "Emma Brown booked a Haircut online.",
                "date", Json.now(), "readBy", new JSONArray(), "primaryAction", o("name", "View customer", "open", "customer",
                        "background", false, "data", o("customer", first)), "secondaryActions", new JSONArray()));
        store.put("alert", o("type", 6, "dateLabel", Json.dateLabel(LocalDate.now(Json.ZONE)), "infoLabel", "Your SMS credits are running low.",
                "date", Json.now(), "readBy", new JSONArray(), "primaryAction", o("name", "Buy SMS credits", "webUrl", "/location/settings/sms",
                        "webIsModal", false, "background", false), "secondaryActions", new JSONArray()));
        store.put("updates", o("title", "Rosters with breaks", "content", "Breaks can now be added, moved and deleted from Bookings.",
                "dateLabel", Json.dateLabel(LocalDate.now(Json.ZONE)), "url", "/location/updates", "date", Json.now(), "readBy", new JSONArray()));
    }

    private static JSONObject service(Store store, long category, String title, double price, int duration, int colour,
                                      JSONArray employees, int processing, int max, JSONObject tax) {
        return store.put("service", o("idServiceCategory", category, "title", title, "information", title + " service", "price", price,
                "colour", colour, "processing", processing, "finishing", 0, "bufferTimeMode", 0, "bufferTimePre", 0, "bufferTimePost", 0,
                "duration", duration, "loyaltyEnabled", true, "nextReservationReminderEnabled", false, "nextReservationReminderDays", 0,
                "allowInternet", true, "employeeIDs", employees, "customerType", max > 1 ? 1 : 0, "customerMax", max,
                "taxIDs", a(tax.optLong("idTax")), "customFields", new JSONArray()));
    }

    /** A booking of one service, stored as the booking areas store theirs. */
    private static JSONObject reservation(Store store, LocalDate day, int start, JSONObject service, JSONObject employee, long customer, int status, boolean checkedIn) {
        JSONObject r = o("status", status, "idCustomer", customer, "date", Json.ymd(day), "customerType", 0, "customerMax", 1, "scheduleType", 0,
                "checkedIn", checkedIn, "noShow", false, "notes", "", "created", Json.now(), "customFields", new JSONArray());
        ReservationApi.setServices(r, java.util.List.of(o("idReservationService", store.newId(), "idService", service.optLong("idService"),
                "idEmployee", employee.optLong("idEmployee"), "startTime", start, "duration", service.optInt("duration"),
                "processing", service.optInt("processing"), "finishing", service.optInt("finishing"), "bufferTimePre", 0, "bufferTimePost", 0,
                "bufferTimeMode", 0, "price", service.optDouble("price", 0))));
        return store.put("reservation", r);
    }

    private static JSONObject product(Store store, long category, String name, double price, double wholesale, int inventory, String barcode, JSONObject tax) {
        return store.put("product", o("idProductCategory", category, "name", name, "price", price, "wholesalePrice", wholesale, "inventory", inventory,
                "barcode", barcode, "sku", barcode.substring(9), "information", "", "customFields", new JSONArray(),
                "taxIDs", a(tax.optLong("idTax")), "loyaltyEnabled", true, "inventoryTransactions", new JSONArray()));
    }
}
