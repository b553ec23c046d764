// Stands in for the realtime (Pusher) service the help-centre chat uses: a WebSocket server on loopback
// speaking the Pusher protocol's subscribe/ping/client-event parts, relaying client events to the other
// sockets on a channel and pushing the chat server's events (BeaconApi) to the subscribers.
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one process-wide WebSocket server on an ephemeral loopback port, which get() starts before
 * spinning up to five seconds for the bound port. Each socket gets an id on open. A subscription
 * must carry auth matching BeaconApi.sign over "socketId:channel". Client events reach the
 * channel's other subscribers, and trigger() reaches all of them.
 */
public final class PusherStandIn extends WebSocketServer {
    public static final String KEY = "beacon-realtime-key";
    private static PusherStandIn running;

    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    /** Client events seen, as "channel event", for whoever watches the other side. */
    public final List<String> clientEvents = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);

    private PusherStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** The one stand-in of this process, started on first use. */
    public static synchronized PusherStandIn get() {
        if (running == null) {
            running = new PusherStandIn();
            running.start();
            long end = System.currentTimeMillis() + 5000;
            while (running.getPort() <= 0 && System.currentTimeMillis() < end) Thread.onSpinWait(); // bound a moment after start
        }
        return running;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String id = ids.incrementAndGet() + "." + ids.incrementAndGet();
        socketIds.put(socket, id);
        send(socket, "pusher:connection_established", null, Json.o("socket_id", id, "activity_timeout", 120).toString());
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject m = new JSONObject(message);
            String event = m.getString("event");
            if (event.equals("pusher:ping")) {
                send(socket, "pusher:pong", null, "{}");
            } else if (event.equals("pusher:subscribe")) {
                Object raw = m.get("data");
                JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject(raw.toString());
                String channel = data.getString("channel");
                String expected = "key:" + BeaconApi.sign(socketIds.get(socket) + ":" + channel);
                // Every channel needs this auth here, public ones included, whereas Pusher lets
                // anyone subscribe to a public channel without auth.
                if (!expected.equals(data.optString("auth"))) {
                    send(socket, "pusher:subscription_error", channel, Json.o("type", "AuthError", "status", 401).toString());
                    return;
                }
                channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(socket);
                String payload = "{}";
                if (channel.startsWith("presence-")) {
                    JSONObject member = new JSONObject(data.getString("channel_data"));
                    String userId = member.getString("user_id");
                    // The reply names only the subscriber, with count 1, whereas Pusher lists
                    // every member already on the presence channel and also sends member_added and
                    // member_removed.
                    payload = Json.o("presence", Json.o("count", 1, "ids", new org.json.JSONArray().put(userId),
                            "hash", Json.o(userId, member.optJSONObject("user_info") == null ? new JSONObject() : member.getJSONObject("user_info")))).toString();
                }
                send(socket, "pusher_internal:subscription_succeeded", channel, payload);
            } else if (event.equals("pusher:unsubscribe")) {
                Object raw = m.get("data");
                JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject(raw.toString());
                Set<WebSocket> members = channels.get(data.getString("channel"));
                if (members != null) members.remove(socket);
            } else if (event.startsWith("client-")) {
                String channel = m.getString("channel");
                clientEvents.add(channel + " " + event);
                for (WebSocket other : channels.getOrDefault(channel, Set.of())) {
                    if (other != socket) send(other, event, channel, String.valueOf(m.opt("data")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Pushes a server event to everyone on the channel. */
    public void trigger(String channel, String event, String data) {
        for (WebSocket socket : channels.getOrDefault(channel, Set.of())) send(socket, event, channel, data);
    }

    /** Whether anyone has joined the channel. */
    public boolean hasSubscribers(String channel) {
        return !channels.getOrDefault(channel, Set.of()).isEmpty();
    }

    private static void send(WebSocket socket, String event, String channel, String data) {
        try {
            JSONObject out = Json.o("event", event, "data", data);
            if (channel != null) out.put("channel", channel);
            if (socket.isOpen()) socket.send(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        socketIds.remove(socket);
        for (Set<WebSocket> members : channels.values()) members.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    List<String> channelNames() {
        return new ArrayList<>(channels.keySet());
    }
}
