// Part of the stand-in for the app's REST server (see ApiServer): the records it keeps in memory.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private final Map<String, Map<Long, JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Map<Long, Long>> deleted = new LinkedHashMap<>();
    private final Map<String, Map<Long, Long>> modified = new LinkedHashMap<>();
    private long nextId = 1;

    /** The id field of a model: "customer" -> "idCustomer". */
    public static String idField(String model) {
        return "id" + Character.toUpperCase(model.charAt(0)) + model.substring(1);
    }

    public synchronized long newId() {
        return nextId++;
    }

    public synchronized List<JSONObject> all(String model) {
        return new ArrayList<>(table(model).values());
    }

    public synchronized JSONObject get(String model, long id) {
        return table(model).get(id);
    }

    /** Stores the record, giving it an id when it has none; returns it. */
    public synchronized JSONObject put(String model, JSONObject record) {
        String field = idField(model);
        long id = record.optLong(field, 0);
        if (id == 0) {
            id = newId();
            try {
                record.put(field, id);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        table(model).put(id, record);
        modified.computeIfAbsent(model, m -> new LinkedHashMap<>()).put(id, System.currentTimeMillis());
        return record;
    }

    public synchronized boolean delete(String model, long id) {
        if (table(model).remove(id) == null) return false;
        deleted.computeIfAbsent(model, m -> new LinkedHashMap<>()).put(id, System.currentTimeMillis());
        return true;
    }

    /** Ids of the model's records deleted after the time (milliseconds). */
    public synchronized List<Long> deletedSince(String model, long millis) {
        List<Long> ids = new ArrayList<>();
        deleted.getOrDefault(model, Map.of()).forEach((id, at) -> { if (at > millis) ids.add(id); });
        return ids;
    }

    /** When the record was last stored (milliseconds), 0 when never. */
    public synchronized long modifiedAt(String model, long id) {
        return modified.getOrDefault(model, Map.of()).getOrDefault(id, 0L);
    }

    private volatile String host = "http://127.0.0.1";

    /** The scheme, host and port the app reaches the server at (for absolute URLs in replies). */
    public String host() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, java.util.function.UnaryOperator<JSONObject>> views = new LinkedHashMap<>();

    /** Keeps a signed-in session ({type, idLocation, idEmployee}) under its access token. */
    public synchronized void putSession(String token, JSONObject session) {
        sessions.put(token, session);
    }

    /** The session of an access token, or null when the token is unknown. */
    public synchronized JSONObject session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Lets an area say how records of a model are shown to the app (labels, nested objects). */
    public synchronized void setView(String model, java.util.function.UnaryOperator<JSONObject> view) {
        views.put(model, view);
    }

    /** A copy of the record as the app sees it (through the model's view, when one is set). */
    public JSONObject view(String model, JSONObject record) {
        java.util.function.UnaryOperator<JSONObject> view;
        JSONObject copy;
        synchronized (this) {
            if (record == null) return null;
            view = views.get(model);
            copy = Json.copy(record);
        }
        return view == null ? copy : view.apply(copy);
    }

    private Map<Long, JSONObject> table(String model) {
        return tables.computeIfAbsent(model, m -> new LinkedHashMap<>());
    }
}
