/*
 * Carries an error type, a code and a message, and optionally a logout flag and a link read from
 * the error's JSON data. handle shows any exception through ExceptionAlert. For a plain
 * ServiceException, it passes a callback that calls Auth.logout when the logout flag is set.
 */
package com.torrovik.manager.service;

import android.content.Context;

import org.json.JSONObject;

public class ServiceException extends Exception {
    public static class Link {
        public static class Url {
            public String web;
            public String app;

            public Url(String web, String app) {
                this.web = web;
                this.app = app;
            }
        }

        public String title;
        public Url url;

        public Link(String title, Url url) {
            this.title = title;
            this.url = url;
        }
    }

    public Integer code;
    public String type;
    public Boolean logout = false;
    public Link link = null;

    public ServiceException(String type, Integer code, String message) {
        super(message);
        this.type = type;
        this.code = code;
    }

    /**
     * Keeps only the wrapped exception's message, so type, code and link stay null and logout
     * stays false.
     */
    public ServiceException(Exception serviceException) {
        super(serviceException.getMessage());
    }

    /**
     * Each optional part is parsed in its own try, so a bad logout value does not stop the link
     * from being read. A null data object leaves both defaults.
     */
    public ServiceException(String type, Integer code, String message, JSONObject data) {
        this(type, code, message);

        try {
            if (data.has("logout")) {
                this.logout = data.getBoolean("logout");
            }
        } catch (Exception exception) {
        }

        try {
            // The link is built only when title, url.web and url.app are all present as strings;
            // otherwise it stays null.
            if (data.has("link")) {
                JSONObject l = data.getJSONObject("link");
                String title = l.getString("title");
                JSONObject url = l.getJSONObject("url");
                String web = url.getString("web");
                String app = url.getString("app");
                this.link = new Link(title, new Link.Url(web, app));
            }
        } catch (Exception exception) {
        }
    }

    /**
     * A null context returns without showing anything. The class check is exact, so a subclass of
     * ServiceException takes the generic branch and gets no logout callback. A null exception is
     * replaced by a generic message.
     */
    public static void handle(String title, Context activity, Exception exception) {
        if (activity == null) {
            return;
        }

        if (exception != null) {
            if (exception.getClass() == ServiceException.class) {
                final ServiceException serviceException = (ServiceException) exception;
                ExceptionAlert.show(title, activity, serviceException, new Runnable() {
                    @Override
                    public void run() {
                        if (serviceException.logout) {
                            Auth.logout();
                        }
                    }
                });
            } else {
                ExceptionAlert.show(title, activity, exception, null);
            }
        } else {
            ExceptionAlert.show(title, activity, new Exception("An error occurred."), null);
        }

    }
}
