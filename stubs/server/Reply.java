// Part of the stand-in for the app's REST server (see ApiServer): what an area answers.
package server;

import org.json.JSONObject;

public final class Reply {
    public final int status;
    public final JSONObject body;

    public Reply(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }

    /** 200 with {"data": data, "success": true}. */
    public static Reply data(Object data) {
        try {
            return new Reply(200, new JSONObject().put("data", data == null ? JSONObject.NULL : data).put("success", true));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A failure the app's ServiceException reads: {type, code, message}. */
    public static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("type", "error").put("code", status).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
