// Stand-in for the app's REST server, which can't be had here: a small HTTP server on a loopback
// port that keeps its records in memory (Store) and answers the endpoints the app calls below
// /api/rest/location/v1 and /v2 (one Area per group of endpoints), plus the few web pages the app
// opens in a browser. Start: java -cp <classes>:<org.json> server.ApiServer [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    static final String BASE = "/api/rest/location/v";
    private static final Set<String> OPEN = Set.of("/auth/token", "/auth/register", "/auth/plans", "/apps/versions");
    private static final Pattern TOKEN = Pattern.compile("token=\"?([^\"]*)\"?");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Store store = new Store();
    private final List<Area> areas;
    private final Area push = new PushApi(store);

    private ApiServer(int port) throws IOException {
        Seed.fill(store);
        areas = Arrays.asList(new AuthApi(store), new BookingApi(store), new ReservationApi(store), new OrderApi(store),
                new CustomerApi(store), new ReportApi(store), new RosterApi(store), new MiscApi(store), new ModelApi(store));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.createContext(BeaconApi.BASE, new BeaconApi(store)::exchange);
        http.setExecutor(executor);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + server.port());
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            boolean pushed = path.startsWith(PushApi.BASE + "/");
            if (!pushed && (!path.startsWith(BASE) || path.length() < BASE.length() + 2)) {
                web(ex, path, query);
                return;
            }
            String sub = pushed ? path.substring(PushApi.BASE.length()) : path.substring(path.indexOf('/', BASE.length()));
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            Map<String, String> form = new LinkedHashMap<>();
            String body;
            if (type.startsWith("multipart/")) {
                body = "";
                parseMultipart(new String(raw, StandardCharsets.ISO_8859_1), type, form);
            } else {
                body = new String(raw, StandardCharsets.UTF_8);
                if (type.contains("x-www-form-urlencoded")) form.putAll(parseForm(body));
            }
            String token = tokenOf(ex.getRequestHeaders().getFirst("Authorization"));
            // Request has no headers: a list's if-modified-since travels in the query map.
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null) query.put("if-modified-since", since);
            store.setHost("http://" + ex.getRequestHeaders().getFirst("Host"));
            if (sub.equals("/auth/accountLogin")) {
                accountLogin(ex, query);
                return;
            }
            Request request = new Request(ex.getRequestMethod(), sub, query, form, body, token);
            Reply reply;
            synchronized (store) {
                if (pushed) {
                    reply = push.handle(request);
                    if (reply == null) reply = Reply.error(404, "Not found: " + path);
                } else if (!OPEN.contains(sub) && store.session(token) == null) {
                    reply = new Reply(401, Json.o("type", "error", "code", 401, "message", "Your session has expired, please log in again.",
                            "data", Json.o("logout", true)));
                } else {
                    reply = null;
                    for (Area area : areas) {
                        reply = area.handle(request);
                        if (reply != null) break;
                    }
                    if (reply == null) reply = Reply.error(404, "Not found: " + sub);
                }
            }
            send(ex, reply.status, reply.body == null ? null : reply.body.toString(), "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, Reply.error(500, "Server error: " + e).body.toString(), "application/json");
        }
    }

    static String tokenOf(String header) {
        if (header == null) return null;
        Matcher m = TOKEN.matcher(header);
        String t = m.find() ? m.group(1) : header.replaceFirst("(?i)^bearer\\s+", "").trim();
        return Json.blank(t) ? null : t;
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Fields of a multipart body: text fields as UTF-8, files as their bytes in ISO-8859-1. */
    static void parseMultipart(String body, String type, Map<String, String> form) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return;
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!n.find()) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (!headers.contains("filename=")) value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            form.put(n.group(1), value);
        }
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(type.startsWith("image/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        if (body != null) ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image/") ? "" : "; charset=utf-8"));
        boolean empty = status == 304 || status == 204 || bytes.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    /** Signs the browser in with the app's token and sends it on to the web page asked for. */
    private void accountLogin(HttpExchange ex, Map<String, String> query) throws IOException {
        String token = query.get("oauth_token");
        if (store.session(token) == null) {
            send(ex, 401, "<html><body><h1>Please log in again.</h1></body></html>", "text/html");
            return;
        }
        String redir = query.getOrDefault("redir", "/location");
        if (!redir.startsWith("/")) redir = "/location";
        ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
        ex.getResponseHeaders().set("Location", redir);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** The few pages outside the API: stored photos, policy pages and the web app's pages. */
    private void web(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        Matcher c = Pattern.compile("session=([^;\\s]+)").matcher(cookie);
        JSONObject session;
        synchronized (store) {
            session = store.session(c.find() ? c.group(1) : query.get("oauth_token"));
            Matcher photo = Pattern.compile("^/files/photo/(\\d+)\\.jpg$").matcher(path);
            if (photo.find()) {
                JSONObject file = store.get("photoFile", Long.parseLong(photo.group(1)));
                if (file == null) send(ex, 404, "not found", "text/plain");
                else send(ex, 200, file.optString("bytes"), file.optString("contentType", "image/jpeg"));
                return;
            }
            Matcher integration = Pattern.compile("^/location/settings/integration/apps/([^/]+)/(authenticate|unauthenticate)$").matcher(path);
            if (integration.find() && session != null) {
                boolean connect = integration.group(2).equals("authenticate");
                JSONObject location = store.get("location", session.optLong("idLocation"));
                JSONObject entry = location.optJSONObject("nativeMobileIntegrations").optJSONObject(integration.group(1));
                if (entry != null) {
                    Json.put(entry, "authConnected", connect);
                    Json.put(entry, "enabled", connect);
                    // Connecting grants the processor's OAuth tokens (PayPal Here's SDK reads them); disconnecting drops them.
                    Json.put(entry.optJSONObject("data"), "authData", connect ? Json.o("access_token", java.util.UUID.randomUUID().toString().replace("-", ""),
                            "refresh_url", store.host() + "/location/settings/integration/apps/" + integration.group(1) + "/refresh") : new JSONObject());
                    store.put("location", location);
                }
                String callback = query.getOrDefault("jsCallback", "TorrovikIntegration.integrationCallback");
                String result = "{\"success\":" + (entry != null) + "}";
                send(ex, 200, "<html><body><p>" + (connect ? "Connected." : "Disconnected.") + "</p><script>" + callback.replaceAll("[^A-Za-z0-9_.]", "")
                        + "('" + result + "');</script></body></html>", "text/html");
                return;
            }
        }
        if (path.startsWith("/policy/")) {
            String title = path.substring(8).replace('-', ' ');
            send(ex, 200, "<html><body><h1>" + title + "</h1><p>The " + title + " of this service.</p></body></html>", "text/html");
        } else if (session != null && (path.equals("/location") || path.startsWith("/location/"))) {
            send(ex, 200, "<html><body><h1>" + path + "</h1><p>Signed in.</p></body></html>", "text/html");
        } else {
            send(ex, 404, "<html><body><h1>Not found</h1></body></html>", "text/html");
        }
    }
}
