// Part of the stand-in for the servers the app talks to: the help-centre server the bundled Beacon SDK
// calls under /beacon/ (config, articles and search, article feedback, contact messages with custom
// fields, conversations, threads, replies, agents, realtime auth, attached files). Data lives in the
// shared Store.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BeaconApi {
    public static final String BASE = "/beacon/";
    /** The key the app signs the user's e-mail with for secure mode. */
    static final String SECRET = "BEACON_SECRET_KEY_PLACEHOLDER";
    static final int PAGE = 10;

    private final Store store;
    private boolean seeded;

    public BeaconApi(Store store) {
        this.store = store;
    }

    public void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded")) params.putAll(form(raw));
            String email = ex.getRequestHeaders().getFirst("X-Email");
            String signature = ex.getRequestHeaders().getFirst("X-Signature");
            String name = String.valueOf(ex.getRequestHeaders().getFirst("X-Name"));
            String customer = email != null ? email : "install:" + ex.getRequestHeaders().getFirst("X-Install-Id");
            store.setHost("http://" + ex.getRequestHeaders().getFirst("Host"));
            synchronized (store) {
                seed();
                if (signature != null && (email == null || !signature.equalsIgnoreCase(sign(email)))) {
                    status = 401;
                    body = Json.o("message", "The signature does not match the user");
                } else {
                    body = handle(ex.getRequestMethod(), path, params, raw, customer, name);
                    if (body == null) {
                        status = 404;
                        body = Json.o("message", "Not found: " + path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = Json.o("message", "Server error: " + e);
        }
        boolean file = status == 200 && body instanceof JSONObject && ((JSONObject) body).has("idBeaconFile");
        byte[] bytes = file ? Base64.getDecoder().decode(((JSONObject) body).optString("data")) : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", file ? ((JSONObject) body).optString("mimeType") : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object handle(String method, String path, Map<String, String> p, String raw, String customer, String name) throws Exception {
        boolean get = method.equals("GET");
        Matcher m;
        if (get && path.equals("config")) return config();
        if ((m = match("files/(\\d+)", path)) != null && get) return store.get("beaconFile", Long.parseLong(m.group(1)));
        if (get && path.equals("articles")) return Json.o("items", articles(null));
        if (get && path.equals("articles/search")) return page(articles(p.getOrDefault("query", "")), intOf(p.get("page")));
        if (get && (path.equals("agents") || path.equals("custom-fields"))) {
            JSONArray items = new JSONArray();
            for (JSONObject r : store.all(path.equals("agents") ? "beaconAgent" : "beaconCustomField")) items.put(path.equals("agents") ? agent(r) : customField(r));
            return Json.o("items", items);
        }
        if ((m = match("articles/(\\d+)", path)) != null && get) {
            JSONObject a = store.get("beaconArticle", Long.parseLong(m.group(1)));
            return a == null ? null : Json.o("id", m.group(1), "title", a.getString("title"), "text", a.getString("text"));
        }
        if ((m = match("articles/(\\d+)/feedback", path)) != null && !get) {
            JSONObject a = store.get("beaconArticle", Long.parseLong(m.group(1)));
            if (a == null) return null;
            String key = new JSONObject(raw).optBoolean("helpful") ? "helpful" : "notHelpful";
            a.put(key, a.optInt(key) + 1);
            store.put("beaconArticle", a);
            return new JSONObject();
        }
        if (!get && path.equals("messages")) return Json.o("conversationId", String.valueOf(newConversation(customer, new JSONObject(raw))));
        if (get && path.equals("conversations")) return page(conversations(customer), intOf(p.get("page")));
        if (get && path.equals("conversations/unread")) {
            int unread = 0;
            for (JSONObject c : store.all("beaconConversation")) if (c.getString("customer").equals(customer) && !c.optBoolean("isRead", true)) unread++;
            return Json.o("count", unread);
        }
        if ((m = match("conversations/(\\d+)(/threads|/replies)?", path)) != null) {
            JSONObject c = store.get("beaconConversation", Long.parseLong(m.group(1)));
            if (c == null || !c.getString("customer").equals(customer)) return null;
            if (m.group(2) == null && get) {
                c.put("isRead", true);
                store.put("beaconConversation", c);
                return conversation(c);
            }
            if ("/threads".equals(m.group(2)) && get) return page(threads(c), intOf(p.get("page")));
            if ("/replies".equals(m.group(2)) && !get) {
                addThread(c, null, p.getOrDefault("text", ""), new JSONArray());
                return new JSONObject();
            }
        }
        if (!get && path.equals("realtime/auth")) {
            String channel = p.get("channel_name");
            // For a presence channel the string signed here is only socket_id:channel_name,
            // whereas the Pusher protocol also appends ":" and the channel_data JSON to the signed
            // string, so this stub's signature differs from what a Pusher-compatible server
            // returns for presence channels.
            JSONObject auth = Json.o("auth", "key:" + sign(p.get("socket_id") + ":" + channel));
            if (channel.startsWith("presence-")) auth.put("channel_data", Json.o("user_id", customer, "user_info", Json.o("name", name)).toString());
            return auth;
        }
        if (!get && path.equals("chats")) {
            JSONObject chat = store.put("beaconChat", Json.o("customer", customer, "name", name, "createdAt", now(), "ended", false));
            return Json.o("id", String.valueOf(chat.getLong("idBeaconChat")), "customer", customerUser(chat), "agent", JSONObject.NULL,
                    "createdAt", chat.getString("createdAt"), "updatedAt", JSONObject.NULL,
                    "pusher", new JSONArray().put(PusherStandIn.KEY).put(channelOf(chat)));
        }
        if ((m = match("chats/(\\d+)/(events|attachments|end|rating)", path)) != null && !get) {
            JSONObject chat = store.get("beaconChat", Long.parseLong(m.group(1)));
            if (chat == null || !chat.getString("customer").equals(customer)) return null;
            JSONObject in = new JSONObject(raw.isEmpty() ? "{}" : raw);
            switch (m.group(2)) {
                case "events":
                    return chatEvent(chat, in.optString("id", null), customerUser(chat), in.getString("body"), new JSONArray());
                case "attachments": {
                    JSONObject file = store.put("beaconFile", Json.o("fileName", in.getString("fileName"), "mimeType", in.getString("mimeType"), "data", in.getString("data")));
                    String url = store.host() + BASE + "files/" + file.getLong("idBeaconFile");
                    return chatEvent(chat, null, customerUser(chat), "", new JSONArray().put(attachment(file.getLong("idBeaconFile"), in.getString("fileName"), in.getString("mimeType"), url, in.getString("data").length() * 3 / 4)));
                }
                case "end":
                    endChat(chat);
                    return new JSONObject();
                default:
                    chat.put("rating", in.getString("rating"));
                    chat.put("feedback", in.optString("feedback"));
                    store.put("beaconChat", chat);
                    return new JSONObject();
            }
        }
        return null;
    }

    private static String channelOf(JSONObject chat) throws org.json.JSONException {
        return "chat-" + chat.getLong("idBeaconChat");
    }

    private static JSONObject customerUser(JSONObject chat) throws org.json.JSONException {
        String name = chat.optString("name", "");
        return Json.o("id", chat.getString("customer"), "type", "customer", "displayName", name, "initials", initials(name), "photo", JSONObject.NULL);
    }

    private static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String part : name.trim().split("\\s+")) if (!part.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(part.charAt(0)));
        return b.toString();
    }

    private static JSONObject attachment(long id, String name, String mime, String url, long size) throws org.json.JSONException {
        return Json.o("id", String.valueOf(id), "name", name, "url", url, "size", size, "mime", mime, "thumbnailUrl", Json.o("large", url));
    }

    /** Stores a chat message; links in it come back unfurled (title and description of the page). */
    private JSONObject chatEvent(JSONObject chat, String id, JSONObject author, String body, JSONArray attachments) throws org.json.JSONException {
        JSONObject stored = store.put("beaconChatEvent", Json.o("chat", chat.getLong("idBeaconChat"), "body", body));
        JSONArray unfurled = new JSONArray();
        Matcher link = Pattern.compile("https?://([^/\\s]+)[^\\s]*").matcher(body);
        while (link.find()) {
            unfurled.put(Json.o("url", link.group(), "type", "link", "title", "Page at " + link.group(1), "description", "A page at " + link.group(1),
                    "thumbnailUrl", JSONObject.NULL, "mime", "text/html", "html", JSONObject.NULL));
        }
        JSONObject event = Json.o("id", id != null ? id : "e" + stored.getLong("idBeaconChatEvent"), "type", "message", "body", body, "createdAt", now(),
                "author", author, "attachments", attachments, "unfurledMedia", unfurled);
        stored.put("event", event);
        store.put("beaconChatEvent", stored);
        return event;
    }

    private static void endChat(JSONObject chat) throws org.json.JSONException {
        chat.put("ended", true);
        PusherStandIn.get().trigger("private-" + channelOf(chat), "chat-ended", "{}");
    }

    private static JSONObject agentUser(Store store) throws org.json.JSONException {
        JSONObject a = store.all("beaconAgent").get(0);
        return Json.o("id", String.valueOf(a.getLong("idBeaconAgent")), "type", "agent", "displayName", a.getString("name"),
                "initials", a.getString("initials"), "photo", JSONObject.NULL);
    }

    /** The customer's open chat (the newest). */
    public static JSONObject chatOf(Store store, String customer) throws org.json.JSONException {
        JSONObject found = null;
        for (JSONObject c : store.all("beaconChat")) if (c.getString("customer").equals(customer)) found = c;
        return found;
    }

    /** The agent side of a chat: joins, types, writes (an image when imageUrl is given), or ends it. */
    public static void agentJoins(Store store, JSONObject chat) throws org.json.JSONException {
        synchronized (store) {
            PusherStandIn.get().trigger("presence-" + channelOf(chat), "agent-joined", Json.o("user", agentUser(store)).toString());
        }
    }

    public static void agentTyping(Store store, JSONObject chat, boolean typing) throws org.json.JSONException {
        synchronized (store) {
            PusherStandIn.get().trigger("presence-" + channelOf(chat), typing ? "client-user-typing" : "client-user-stopped-typing",
                    Json.o("data", Json.o("user", agentUser(store))).toString());
        }
    }

    public static void agentMessage(Store store, JSONObject chat, String body, String imageUrl) throws org.json.JSONException {
        synchronized (store) {
            JSONArray attachments = new JSONArray();
            if (imageUrl != null) attachments.put(attachment(store.newId(), "photo.png", "image/png", imageUrl, 1024));
            JSONObject event = new BeaconApi(store).chatEvent(chat, null, agentUser(store), body, attachments);
            PusherStandIn.get().trigger("private-" + channelOf(chat), "message-added", event.toString());
        }
    }

    public static void agentEndsChat(Store store, JSONObject chat) throws org.json.JSONException {
        synchronized (store) {
            endChat(chat);
            store.put("beaconChat", chat);
        }
    }

    /** The Beacon's config: docs, contact form with custom fields, chat. */
    private JSONObject config() throws org.json.JSONException {
        return Json.o("id", "BEACON_ID_PLACEHOLDER", "companyName", "Torrovik", "docsEnabled", true, "messagingEnabled", true,
                "display", Json.o("color", "#2C7BE5"),
                "messaging", Json.o("chatEnabled", true, "chat", Json.o("ratingsEnabled", true, "realtimeHost", "127.0.0.1", "realtimePort", PusherStandIn.get().getPort()),
                        "contactForm", Json.o("customFieldsEnabled", true, "showName", true, "showSubject", true, "allowAttachments", true),
                        "authType", "basic"),
                "labels", new JSONObject());
    }

    /** Every article, or those whose title or text holds the query (any case). */
    private List<Object> articles(String query) throws org.json.JSONException {
        List<Object> list = new ArrayList<>();
        for (JSONObject a : store.all("beaconArticle")) {
            String q = query == null ? null : query.toLowerCase(Locale.ROOT);
            if (q != null && !(a.getString("title") + " " + a.getString("text")).toLowerCase(Locale.ROOT).contains(q)) continue;
            JSONObject row = Json.o("id", String.valueOf(a.getLong("idBeaconArticle")), "title", a.getString("title"),
                    "preview", a.getString("text").replaceAll("<[^>]*>", "").trim());
            if (a.has("url")) row.put("url", a.getString("url"));
            list.add(row);
        }
        return list;
    }

    /** Newest first. */
    private List<Object> conversations(String customer) throws org.json.JSONException {
        List<Object> list = new ArrayList<>();
        for (JSONObject c : store.all("beaconConversation")) if (c.getString("customer").equals(customer)) list.add(0, conversation(c));
        return list;
    }

    private JSONObject conversation(JSONObject c) throws org.json.JSONException {
        return Json.o("id", String.valueOf(c.getLong("idBeaconConversation")), "subject", c.getString("subject"), "preview", c.getString("preview"),
                "status", c.getString("status"), "createdAt", c.getString("createdAt"), "threadCount", threadsOf(c).size(),
                "isRead", c.optBoolean("isRead", true));
    }

    private List<JSONObject> threadsOf(JSONObject c) throws org.json.JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : store.all("beaconThread")) if (t.getLong("conversation") == c.getLong("idBeaconConversation")) list.add(0, t);
        return list;
    }

    /** Newest first; author null is the customer. */
    private List<Object> threads(JSONObject c) throws org.json.JSONException {
        List<Object> list = new ArrayList<>();
        for (JSONObject t : threadsOf(c)) {
            JSONObject agent = t.has("agent") ? store.get("beaconAgent", t.getLong("agent")) : null;
            list.add(Json.o("id", String.valueOf(t.getLong("idBeaconThread")), "body", t.getString("body"), "createdAt", t.getString("createdAt"),
                    "author", agent == null ? JSONObject.NULL : agent(agent), "attachments", t.getJSONArray("attachments"), "isRead", true));
        }
        return list;
    }

    /** A contact-form message opens a conversation; required custom fields must have a value. */
    private long newConversation(String customer, JSONObject message) throws Exception {
        for (JSONObject f : store.all("beaconCustomField")) {
            if (f.getBoolean("required") && Json.blank(message.optJSONObject("customFields") == null ? null
                    : message.getJSONObject("customFields").optString(String.valueOf(f.getLong("idBeaconCustomField")), null))) {
                throw new IllegalArgumentException("Custom field " + f.getString("name") + " is required");
            }
        }
        String text = message.getString("text");
        JSONObject c = store.put("beaconConversation", Json.o("customer", customer, "name", message.optString("name"),
                "subject", message.getString("subject"), "preview", text, "status", "active", "createdAt", now(), "isRead", true,
                "customFields", message.optJSONObject("customFields") == null ? new JSONObject() : message.getJSONObject("customFields")));
        JSONArray files = new JSONArray();
        JSONArray attachments = message.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject a = attachments.getJSONObject(i);
            JSONObject file = store.put("beaconFile", Json.o("fileName", a.getString("fileName"), "mimeType", a.getString("mimeType"), "data", a.getString("data")));
            files.put(Json.o("id", String.valueOf(file.getLong("idBeaconFile")), "filename", a.getString("fileName"),
                    "url", store.host() + BASE + "files/" + file.getLong("idBeaconFile"), "mimeType", a.getString("mimeType")));
        }
        addThread(c, null, text, files);
        return c.getLong("idBeaconConversation");
    }

    /** Adds a message to a conversation: agent null is the customer. An agent's message is unread until the conversation is opened. */
    public JSONObject addThread(JSONObject conversation, Long agent, String body, JSONArray attachments) throws org.json.JSONException {
        JSONObject t = Json.o("conversation", conversation.getLong("idBeaconConversation"), "body", body, "createdAt", now(), "attachments", attachments);
        if (agent != null) {
            t.put("agent", agent);
            conversation.put("isRead", false);
        }
        conversation.put("preview", body);
        store.put("beaconConversation", conversation);
        return store.put("beaconThread", t);
    }

    /** An agent answers a conversation (what the help desk does on its side). */
    public static void agentReply(Store store, long conversationId, String body) throws org.json.JSONException {
        synchronized (store) {
            BeaconApi api = new BeaconApi(store);
            long agent = store.all("beaconAgent").get(0).getLong("idBeaconAgent");
            api.addThread(store.get("beaconConversation", conversationId), agent, body, new JSONArray());
        }
    }

    private static JSONObject agent(JSONObject a) throws org.json.JSONException {
        return Json.o("id", String.valueOf(a.getLong("idBeaconAgent")), "name", a.getString("name"), "initials", a.getString("initials"),
                "photo", a.opt("photo") == null ? JSONObject.NULL : a.get("photo"));
    }

    private static JSONObject customField(JSONObject f) throws org.json.JSONException {
        return Json.o("id", String.valueOf(f.getLong("idBeaconCustomField")), "name", f.getString("name"), "required", f.getBoolean("required"),
                "type", "text", "options", new JSONArray());
    }

    private JSONObject page(List<Object> all, int page) throws org.json.JSONException {
        int p = Math.max(page, 1);
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        return Json.o("items", new JSONArray(all.subList(Math.min(all.size(), (p - 1) * PAGE), Math.min(all.size(), p * PAGE))), "page", p, "pages", pages);
    }

    private void seed() throws org.json.JSONException {
        if (seeded) return;
        seeded = true;
        if (!store.all("beaconArticle").isEmpty()) return;
        store.put("beaconArticle", Json.o("title", "Getting started with bookings", "text", "<p>Open <b>Bookings</b> to see the day.</p><ul><li>Tap a free slot</li><li>Pick a service</li></ul>"));
        store.put("beaconArticle", Json.o("title", "Taking a card payment", "text", "<p>Add a payment to a sale and choose the card processor.</p>"));
        store.put("beaconArticle", Json.o("title", "Printing receipts", "text", "<p>Connect a printer in Manage, then print from the sale.</p>"));
        store.put("beaconArticle", Json.o("title", "Status page", "text", "", "url", "https://status.example.com"));
        store.put("beaconAgent", Json.o("name", "Sam Support", "initials", "SS"));
        store.put("beaconCustomField", Json.o("name", "Booking reference", "required", false));
    }

    public static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile("^" + regex + "$").matcher(path);
        return m.find() ? m : null;
    }

    private static int intOf(String s) {
        try {
            return s == null ? 1 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
