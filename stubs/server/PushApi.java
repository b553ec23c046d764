// Part of the stand-in for the app's REST server (see ApiServer): the push service's device
// registry, below /push (the app's torrovik.pushHost); requests are signed, not authorised.
package server;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static server.Json.o;

/**
 * Answers only /registerDevice and /unregisterDevice: it checks an MD5 signature, removes every
 * stored device with the given token, and on register stores a fresh record.
 */
public final class PushApi implements Area {
    static final String BASE = "/push";
    private final Store store;

    public PushApi(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/registerDevice") && !r.path.equals("/unregisterDevice")) return null;
        String app = String.valueOf(r.param("appIdentifier")), token = r.param("deviceToken");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((app + "YOUR_API_SECRET" + r.param("nonce")).getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, md5)).equals(r.param("signature"))) return Reply.error(403, "Bad signature.");
        if (Json.blank(token)) return ModelApi.invalid(Json.a(o("field", "deviceToken", "message", "A device token is required.")));
        for (JSONObject d : store.all("pushDevice")) if (d.optString("deviceToken").equals(token)) store.delete("pushDevice", d.optLong("idPushDevice"));
        if (r.path.equals("/registerDevice")) {
            store.put("pushDevice", o("appIdentifier", app, "deviceToken", token, "appVersion", r.param("appVersion"), "deviceModel", r.param("deviceModel"),
                    "idLocation", Json.parseLong(r.param("deviceMeta[idLocation]"), 0), "idEmployee", Json.parseLong(r.param("deviceMeta[idEmployee]"), 0)));
        }
        return Reply.data(null);
    }
}
