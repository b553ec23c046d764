package com.torrovik.manager.service;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * A reply read as JSON. Validation errors arrive with a 2xx status as "errors": a list of
 * {field, message} objects or of messages, or an object of field to message(s); errors stays null
 * when there are none. timestamp is when the reply was made (the server's Date header, else now),
 * and is what DataManager sends back as if-modified-since.
 */
public class ServiceResponse {
    public JSONObject jsonObject;
    public Boolean success = false;
    public int statusCode;
    public Date timestamp;
    public ArrayList<Error> errors;

    public ServiceResponse(ServiceTask.HttpResponse response) {
        if (response == null) {
            return;
        }
        statusCode = response.statusCode;
        timestamp = response.date != null ? response.date : new Date();
        try {
            jsonObject = new JSONObject(response.body);
        } catch (Exception e) {
            success = statusCode >= 200 && statusCode < 300;
            return;
        }

        Object list = jsonObject.opt("errors");
        if (list instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) list).length(); i++) {
                Object item = ((JSONArray) list).opt(i);
                if (item instanceof JSONObject) {
                    addError(((JSONObject) item).optString("field", null), ((JSONObject) item).optString("message", null));
                } else if (item != null) {
                    addError(null, item.toString());
                }
            }
        } else if (list instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) list).keys(); keys.hasNext(); ) {
                String field = keys.next();
                Object messages = ((JSONObject) list).opt(field);
                if (messages instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) messages).length(); i++) {
                        addError(field, ((JSONArray) messages).optString(i));
                    }
                } else {
                    addError(field, String.valueOf(messages));
                }
            }
        }
        success = jsonObject.optBoolean("success", errors == null && statusCode >= 200 && statusCode < 300);
    }

    private void addError(String field, String message) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(new Error(field, message));
    }

    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    /** Every error's alert message, one per line. */
    public String getErrorMessage() {
        StringBuilder message = new StringBuilder();
        if (errors != null) {
            for (Error error : errors) {
                if (message.length() > 0) message.append("\n");
                message.append(error.getAlertMessage());
            }
        }
        return message.toString();
    }

    public AlertDialog getErrorAlertDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(getErrorMessage())
                .setPositiveButton("OK", null)
                .create();
    }

    public static class Error {
        public String field;
        public String message;

        public Error(String field, String message) {
            this.field = field;
            this.message = message;
        }

        public String getAlertMessage() {
            return message != null ? message : "Invalid " + field + ".";
        }
    }
}
