// Part of the stand-in for the app's REST server (see ApiServer): one HTTP request as the areas see it.
package server;

import java.util.Map;

public final class Request {
    public final String method;
    /** Path below the API base, e.g. "/customer/12" for {host}/api/rest/location/v1/customer/12. */
    public final String path;
    public final Map<String, String> query;
    /** Form fields of a form-encoded or multipart body (files as their bytes in ISO-8859-1). */
    public final Map<String, String> form;
    /** The raw body (JSON bodies are read with json()). */
    public final String body;
    /** The bearer token of the Authorization header, or null. */
    public final String token;

    public Request(String method, String path, Map<String, String> query, Map<String, String> form, String body, String token) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.form = form;
        this.body = body;
        this.token = token;
    }

    public org.json.JSONObject json() throws org.json.JSONException {
        return body == null || body.isBlank() ? new org.json.JSONObject() : new org.json.JSONObject(body);
    }

    public String param(String name) {
        String v = query.get(name);
        return v != null ? v : form.get(name);
    }
}
