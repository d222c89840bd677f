// Stand-in for the website the mod's bridge dials: a WebSocket server at /api/warpaint/socket on this
// machine. It refuses a missing or wrong bearer secret with 401, prints each message it gets, answers
// hello with welcome and history.month with history.ack, and sends each JSON line typed on its console.
package standin.website;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.HandshakeImpl1Server;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public final class Website extends WebSocketServer {
    public static final String PATH = "/api/warpaint/socket";
    private static final Object REFUSED = new Object();

    private final String secret;
    private final Consumer<String> out;
    private final CountDownLatch started = new CountDownLatch(1);
    /** Every message the mod sent, in order. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private volatile WebSocket mod;

    public Website(int port, String secret, Consumer<String> out) {
        super(new InetSocketAddress("127.0.0.1", port), List.of(new Refusing()));
        this.secret = secret;
        this.out = out;
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound (port 0 picks a free one; see getPort). */
    public static Website open(int port, String secret, Consumer<String> out) throws InterruptedException {
        Website site = new Website(port, secret, out);
        site.start();
        site.started.await();
        return site;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        if (!request.getResourceDescriptor().equals(PATH)) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path");
        HandshakeImpl1Server answer = new HandshakeImpl1Server();
        if (!("Bearer " + secret).equals(request.getFieldValue("Authorization"))) {
            answer.setHttpStatus((short) 401);
            conn.setAttachment(REFUSED);
        }
        return answer;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (conn.getAttachment() == REFUSED) {
            out.accept("site: refused a dial from " + conn.getRemoteSocketAddress() + " (missing or wrong secret), 401");
            ((WebSocketImpl) conn).flushAndClose(CloseFrame.POLICY_VALIDATION, "refused", false);
            return;
        }
        mod = conn;
        out.accept("site: the mod connected from " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        received.add(o);
        String type = o.has("type") ? o.get("type").getAsString() : "?";
        out.accept("site <- " + type + " " + gist(o));
        if (type.equals("hello")) {
            answer(conn, "{\"type\":\"welcome\",\"protocol\":1}");
        } else if (type.equals("history.month")) {
            JsonObject ack = new JsonObject();
            ack.addProperty("type", "history.ack");
            ack.add("dimension", o.get("dimension"));
            ack.add("month", o.get("month"));
            answer(conn, ack.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() == REFUSED) return;
        if (conn == mod) mod = null;
        out.accept("site: the mod's connection closed (" + code + (reason.isEmpty() ? "" : " " + reason) + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        out.accept("site: error " + e);
        started.countDown();
    }

    @Override
    public void onStart() {
        out.accept("site: listening on ws://127.0.0.1:" + getPort() + PATH);
        started.countDown();
    }

    /** The mod's open connection, or null. */
    public WebSocket mod() {
        return mod;
    }

    /** Sends one JSON message to the connected mod; false when none is connected. */
    public boolean send(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        WebSocket m = mod;
        if (m == null || !m.isOpen()) {
            out.accept("site: no mod connected, not sent");
            return false;
        }
        answer(m, o.toString());
        return true;
    }

    private void answer(WebSocket conn, String json) {
        conn.send(json);
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        out.accept("site -> " + (o.has("type") ? o.get("type").getAsString() : "?") + " " + gist(o));
    }

    /** A message in one line: fields as name=value, arrays as their length, long text cut. */
    static String gist(JsonElement e) {
        if (e.isJsonArray()) return "[" + e.getAsJsonArray().size() + "]";
        if (e.isJsonObject()) {
            StringJoiner j = new StringJoiner(" ", "{", "}");
            for (var f : e.getAsJsonObject().entrySet()) {
                if (!f.getKey().equals("type")) j.add(f.getKey() + "=" + gist(f.getValue()));
            }
            return j.toString();
        }
        String s = e.isJsonNull() ? "null" : e.getAsString();
        return s.length() > 40 ? s.substring(0, 37) + "..." : s;
    }

    /** The opening handshake's draft, able to answer a refused one with 401 instead of 101. */
    private static final class Refusing extends Draft_6455 {
        @Override
        public List<ByteBuffer> createHandshake(Handshakedata data, boolean withContent) {
            if (data instanceof ServerHandshake s && s.getHttpStatus() == 401) {
                return List.of(ByteBuffer.wrap("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII)));
            }
            return super.createHandshake(data, withContent);
        }

        @Override
        public Draft copyInstance() {
            return new Refusing();
        }
    }

    /** The command line: PORT SECRET. Each line typed on the console goes to the mod as it is. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ./website PORT SECRET");
            System.exit(2);
        }
        Website site = open(Integer.parseInt(args[0]), args[1], System.out::println);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                try {
                    site.send(line.strip());
                } catch (RuntimeException e) {
                    System.out.println("site: not a JSON object, not sent");
                }
            }
        }
        site.stop(1000);
    }
}
