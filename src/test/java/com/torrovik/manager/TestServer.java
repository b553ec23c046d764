package com.torrovik.manager;

import server.ApiServer;

/** Starts the API server stand-in once per test JVM and points the app at it. */
public final class TestServer {
    private static ApiServer server;

    public static synchronized ApiServer start() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("torrovik.apiHost", "http://127.0.0.1:" + server.port());
            System.setProperty("torrovik.pushHost", "http://127.0.0.1:" + server.port() + "/push");
        }
        return server;
    }
}
