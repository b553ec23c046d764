// Part of the stand-in for the app's REST server, which can't be had here (see ApiServer):
// sign-in (password, PIN, registration), the signed-in account's info and the plans list.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

import static server.Json.o;

public final class AuthApi implements Area {
    static final int EMPLOYEE_MAX = 10;
    private final Store store;

    public AuthApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        switch (r.path) {
            case "/auth/token": return token(r);
            case "/auth/register": return register(r);
            case "/auth/pinLogin": return pinLogin(r);
            case "/auth/info": return Reply.data(info(store, r.token));
            case "/auth/plans": return plans();
            default: return null;
        }
    }

    /** A reply the app's sign-in reads: {access_token, expires_in, scope}. */
    private Reply signIn(String type, long idLocation, Long idEmployee) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.putSession(token, o("type", type, "idLocation", idLocation, "idEmployee", idEmployee));
        return new Reply(200, o("access_token", token, "expires_in", 31536000, "scope", "offline_access " + type, "success", true));
    }

    private static Reply failed(String message) {
        return new Reply(400, o("type", "invalid_grant", "code", 400, "message", message, "error", "invalid_grant", "error_description", message));
    }

    private Reply token(Request r) {
        String scope = String.valueOf(r.param("scope"));
        String type = scope.endsWith("employee") ? "employee" : "location";
        String username = String.valueOf(r.param("username"));
        if (username.startsWith(type + "::")) username = username.substring(type.length() + 2);
        if (!"basic-credentials".equals(r.param("grant_type"))) return failed("Unsupported grant type.");
        for (JSONObject login : store.all("login")) {
            if (login.optString("type").equals(type) && login.optString("username").equalsIgnoreCase(username)
                    && !login.isNull("password") && login.optString("password").equals(r.param("password"))) {
                Long idEmployee = login.has("idEmployee") ? login.optLong("idEmployee") : null;
                if (idEmployee != null && store.get("employee", idEmployee) == null) break;
                return signIn(type, login.optLong("idLocation"), idEmployee);
            }
        }
        return failed("The username or password you entered is incorrect.");
    }

    private Reply register(Request r) {
        JSONArray errors = new JSONArray();
        for (String[] f : new String[][]{{"title", "Business name"}, {"firstName", "First name"}, {"lastName", "Last name"}, {"email", "Email"}}) {
            if (Json.blank(r.param(f[0]))) errors.put(o("field", f[0], "message", f[1] + " is required."));
        }
        String email = r.param("email");
        if (!Json.blank(email) && !email.contains("@")) errors.put(o("field", "email", "message", "Email is not a valid email address."));
        if (!Json.blank(email)) for (JSONObject login : store.all("login")) {
            if (login.optString("username").equalsIgnoreCase(email)) errors.put(o("field", "email", "message", "An account with this email already exists."));
        }
        if (errors.length() > 0) return new Reply(200, o("success", false, "errors", errors));
        JSONObject location = Seed.location(store, r.param("title"), r.param("firstName"), r.param("lastName"), email);
        Json.put(location, "phone", r.param("phone"));
        Json.put(location, "howDidYouFindUs", r.param("howDidYouFindUs"));
        long idLocation = location.optLong("idLocation");
        store.put("login", o("type", "location", "username", email, "password", JSONObject.NULL, "idLocation", idLocation));
        JSONObject owner = Seed.employee(store, r.param("firstName"), r.param("lastName"), true);
        Json.put(owner, "email", email);
        Json.put(owner, "phone", r.param("phone"));
        Json.put(owner, "idLocation", idLocation);
        return signIn("location", idLocation, null);
    }

    private Reply pinLogin(Request r) {
        String pin = String.valueOf(r.param("pin"));
        JSONObject current = store.session(r.token);
        for (JSONObject e : store.all("employee")) {
            if (Seed.employeePinHash(pin, e.optLong("idEmployee")).equals(e.optString("pinHash"))) {
                return signIn("employee", current != null ? current.optLong("idLocation") : e.optLong("idLocation", 1), e.optLong("idEmployee"));
            }
        }
        for (JSONObject l : store.all("location")) {
            if (Seed.locationPinHash(pin, l.optLong("idLocation")).equals(l.optString("pinHash"))
                    && (current == null || current.optLong("idLocation") == l.optLong("idLocation"))) {
                return signIn("location", l.optLong("idLocation"), null);
            }
        }
        return failed("The PIN you entered is incorrect.");
    }

    /** The signed-in account: location, employee (employee sign-ins), plan and notice panels. */
    static JSONObject info(Store store, String token) {
        JSONObject session = store.session(token);
        JSONObject location = store.get("location", session.optLong("idLocation"));
        JSONObject employee = session.isNull("idEmployee") ? null : store.get("employee", session.optLong("idEmployee"));
        int count = 0;
        for (JSONObject e : store.all("employee")) if (e.optInt("type") == 0) count++;
        JSONObject plan = o("title", "Professional", "infoLabel", count + " of " + EMPLOYEE_MAX + " employees", "stateLabel", "Active", "state", 1,
                "employeeCount", count, "employeeMax", EMPLOYEE_MAX, "subscribed", true, "trial", false, "trialDaysRemaining", 0,
                "authenticatedPlanUrl", store.host() + ApiServer.BASE + "1/auth/accountLogin?oauth_token=" + token + "&redir=%2Flocation%2Fplan");
        JSONArray panels = new JSONArray();
        if (location.optBoolean("stripeConnected") == false) {
            panels.put(o("type", "info", "title", "Take card payments", "content", "Connect a card processor to take payments in the app.",
                    "action", o("title", "Card processing", "url", "/location/settings/integration")));
        }
        return o("location", store.view("location", location), "employee", employee == null ? null : store.view("employee", employee),
                "plan", plan, "panels", panels);
    }

    private Reply plans() {
        String[][] plans = {{"Solo", "$29.00 / month", "1 employee"}, {"Team", "$59.00 / month", "Up to 5 employees"},
                {"Professional", "$99.00 / month", "Up to " + EMPLOYEE_MAX + " employees"}};
        JSONArray list = new JSONArray();
        int id = 1;
        for (String[] p : plans) {
            list.put(o("idPlan", id++, "title", p[0], "priceLabel", p[1], "taxInfo", "Prices exclude tax", "employeesInfo", p[2],
                    "reservationsInfo", "Unlimited reservations", "servicesInfo", "Unlimited services", "smsCreditsInfo", (id * 50) + " SMS credits / month"));
        }
        return Reply.data(list);
    }
}
