package com.valrivex.warpaint.bridge;

import static com.valrivex.warpaint.Warpaint.LOG;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.history.MonthlyHistory;
import com.valrivex.warpaint.history.WarbornCalendar;
import com.valrivex.warpaint.link.MapLinks;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.mark.Marks;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.ChunkTile;
import com.valrivex.warpaint.terrain.TerrainSync;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * A data bridge to the Warpaint website.
 *
 * <p>When {@code websiteUrl} is set, Warpaint dials the site and exchanges JSON over a WebSocket,
 * authenticating with {@code websiteSecret} as a bearer token.</p>
 *
 * <p>When {@code websiteUrl} is empty nothing starts.</p>
 *
 * <h3>Resilience</h3>
 * <p>A drop reconnects with backoff instead of staying down. On every successful connect the live
 * marks, the terrain and the issued links are replayed to the site.</p>
 *
 * <h3>Sending</h3>
 * <p>Every send goes through one FIFO chain, so only one send is outstanding on the socket at a time.
 * Messages queue while the link is down and are dropped once the queue is full.</p>
 */
public final class WebsiteBridge {
	public static final int PROTOCOL = 1;
	private static final String PATH = "/api/warpaint/socket";

	public enum State { DISABLED, CONNECTING, CONNECTED, REJECTED, OFFLINE }

	private static volatile State state = State.DISABLED;
	private static volatile String detail = "not started yet";
	private static volatile long connectedAt;

	private static final ConcurrentLinkedQueue<String> OUTBOX = new ConcurrentLinkedQueue<>();
	private static final AtomicInteger ATTEMPT = new AtomicInteger();

	private static ScheduledExecutorService scheduler;
	private static volatile ScheduledFuture<?> retry;
	private static HttpClient http;
	private static volatile WebSocket socket;
	private static volatile MinecraftServer server;
	private static volatile boolean wantConnection;

	private WebsiteBridge() {}

	/**
	 * Starts the bridge. Returns immediately; the dial is asynchronous on the scheduler thread.
	 */
	public static void start(MinecraftServer mc) {
		// The server is kept even when the bridge stays off, so reconnectNow can start it later
		// once a URL is configured.
		server = mc;
		String url = Config.WEBSITE_URL.get().trim();
		if (url.isEmpty()) {
			state = State.DISABLED;
			detail = "no websiteUrl configured";
			LOG.info("Warpaint: website bridge off, no websiteUrl set.");
			return;
		}
		// With no secret the bridge never dials, and wantConnection stays false.
		if (Config.WEBSITE_SECRET.get().trim().isEmpty()) {
			state = State.REJECTED;
			detail = "websiteUrl is set but websiteSecret is empty";
			LOG.warn("Warpaint: website bridge not started, {}.", detail);
			return;
		}
		// The thread is a daemon, so it never keeps the JVM alive. It is also the HttpClient
		// executor, so connect completions and listener callbacks run on it.
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "warpaint-bridge");
			t.setDaemon(true);
			return t;
		});
		http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.executor(scheduler)
			.build();
		wantConnection = true;
		ATTEMPT.set(0);
		connect();
	}

	/** Whether the bridge should try to run at all (a non-empty websiteUrl is set). */
	public static boolean configured() {
		return !Config.WEBSITE_URL.get().trim().isEmpty();
	}

	/** When the link last came up, for the status readout. */
	public static long connectedAt() {
		return connectedAt;
	}

	/** Closes the link and shuts the bridge down. */
	public static void stop() {
		wantConnection = false;
		WebSocket s = socket;
		// The socket is cleared before closing, so later sends are held instead of written to a
		// closing socket.
		socket = null;
		if (s != null) {
			try {
				s.sendClose(WebSocket.NORMAL_CLOSURE, "server stopping");
			} catch (Throwable ignored) {}
		}
		if (http != null) {
			try {
				http.shutdownNow();
			} catch (Throwable ignored) {}
		}
		if (scheduler != null) {
			// shutdownNow also drops any pending retry.
			scheduler.shutdownNow();
			scheduler = null;
		}
		http = null;
		server = null;
		state = State.DISABLED;
		detail = "server stopped";
	}

	/** Drop the link and reconnect at once, or start the bridge if it is not running. */
	public static void reconnectNow() {
		// When not running, reconnectNow goes through start, which reads the config again.
		if (!wantConnection) {
			MinecraftServer mc = server;
			if (mc != null) start(mc);
			return;
		}
		// A retry still pending would dial a second socket beside this one.
		ScheduledFuture<?> pending = retry;
		if (pending != null) pending.cancel(false);
		ATTEMPT.set(0);
		connect();
	}

	// ── connecting ────────────────────────────────────────────────────────────

	private static URI endpoint() {
		String override = Config.WEBSITE_SOCKET_URL.get().trim();
		if (!override.isEmpty()) {
			// replaceFirst on "^http" maps http to ws and https to wss, because the "s" is kept.
			return URI.create(override.startsWith("http") ? override.replaceFirst("^http", "ws") : override);
		}
		String base = Config.WEBSITE_URL.get().trim();
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		if (base.startsWith("https://")) base = "wss://" + base.substring(8);
		else if (base.startsWith("http://")) base = "ws://" + base.substring(7);
		else if (!(base.startsWith("ws://") || base.startsWith("wss://"))) base = "wss://" + base;
		return URI.create(base + PATH);
	}

	private static void connect() {
		// After stop() clears http, a retry that was already scheduled does nothing.
		if (!wantConnection || http == null) return;
		// The old socket is aborted before dialing, so at most one socket is held at a time.
		WebSocket old = socket;
		socket = null;
		if (old != null) {
			try {
				old.abort();
			} catch (Throwable ignored) {}
		}
		state = State.CONNECTING;
		try {
			// An address that is not a valid URI fails here and goes down the offline path.
			detail = "dialing " + endpoint();
			http.newWebSocketBuilder()
				.header("Authorization", "Bearer " + Config.WEBSITE_SECRET.get().trim())
				.header("X-Warpaint-Protocol", Integer.toString(PROTOCOL))
				.connectTimeout(Duration.ofSeconds(10))
				.buildAsync(endpoint(), new Listener())
				.whenComplete((ws, err) -> {
					if (err != null) {
						onFailure(err);
						return;
					}
					socket = ws;
					state = State.CONNECTED;
					connectedAt = System.currentTimeMillis();
					detail = "connected";
					// A successful connect resets the backoff, so the next drop retries after 5s.
					ATTEMPT.set(0);
					LOG.info("Warpaint: website bridge connected to {}.", endpoint());
					// The chain is reset before the first send on the new socket, so nothing waits
					// on futures left over from the previous socket.
					resetChain();
					// Hello is enqueued first. The replay is handed to the server thread, and the
					// held backlog goes out after both are started.
					sendHello();
					resendEverything();
					flush();
				});
		} catch (Throwable t) {
			onFailure(t);
		}
	}

	private static void onFailure(Throwable err) {
		Throwable cause = err;
		while (cause.getCause() != null && cause != cause.getCause()) cause = cause.getCause();
		// String.valueOf turns a null message into "null", so the checks below never see null.
		String msg = String.valueOf(cause.getMessage());
		// Refusal is detected only by the text of the message. Any other failure counts as
		// offline, and both cases retry.
		if (msg.contains("401") || msg.contains("403") || msg.toLowerCase().contains("unauthorized") || msg.toLowerCase().contains("forbidden")) {
			state = State.REJECTED;
			detail = "the website refused the key (" + msg + ")";
			LOG.warn("Warpaint: {}", detail);
		} else {
			state = State.OFFLINE;
			detail = cause.getClass().getSimpleName() + ": " + msg;
			LOG.warn("Warpaint: website bridge offline, {}", detail);
		}
		scheduleRetry();
	}

	private static void scheduleRetry() {
		if (!wantConnection || scheduler == null) return;
		int n = ATTEMPT.incrementAndGet();
		// Math.min(n - 1, 4) caps the shift at 16, so the shift cannot overflow however many
		// attempts pile up. From the fifth attempt on, 5 * 16 = 80 is clamped to 60.
		long secs = Math.min(60, 5L * (1L << Math.min(n - 1, 4))); // 5,10,20,40 then flat 60
		detail = detail + ", retrying in " + secs + "s";
		try {
			retry = scheduler.schedule(WebsiteBridge::connect, secs, TimeUnit.SECONDS);
		} catch (Throwable ignored) {}
	}

	/** What to say first: this is the server, here is what it understands. */
	private static void sendHello() {
		JsonObject o = new JsonObject();
		o.addProperty("type", "hello");
		o.addProperty("mod", "warpaint");
		o.addProperty("protocol", PROTOCOL);
		MinecraftServer mc = server;
		o.addProperty("players", mc == null ? 0 : mc.getPlayerCount());
		send(o);
	}

	/**
	 * Replays every live mark, the terrain and the issued links to a freshly connected website.
	 * Runs on the server thread.
	 */
	private static void resendEverything() {
		MinecraftServer mc = server;
		if (mc == null) return;
		mc.execute(() -> {
			int marks = 0;
			for (ServerLevel level : mc.getAllLevels()) {
				for (Mark m : MarkStore.get(level).live()) {
					markUpserted(m);
					marks++;
				}
			}
			int tiles = 0;
			for (ServerLevel level : mc.getAllLevels()) tiles += TerrainSync.replayLevel(level);
			LOG.info("Warpaint: queued {} terrain region(s) for the website.", tiles);

			TerrainSync.forgetClaims();

			// Re-announce every issued link.
			MapLinks links = MapLinks.get(mc);
			int sent = links.replayTo(WebsiteBridge::linkIssued);

			LOG.info("Warpaint: replayed {} mark(s) and {} link(s) to the website.", marks, sent);
		});
	}

	// ── sending ───────────────────────────────────────────────────────────────

	/** The one chain. Every send goes through here, which is what keeps one outstanding at a time. */
	private static CompletableFuture<?> tail = CompletableFuture.completedFuture(null);

	private static synchronized void enqueue(WebSocket s, String text) {
		// handle() turns a failed earlier send into success, so one failure does not skip every
		// send chained after it.
		tail = tail.handle((v, e) -> null).thenCompose(v -> s.sendText(text, true)).exceptionally(e -> {
			// A failed send leaves the payload recoverable: put it back, the reconnect will resend it.
			requeue(text);
			return null;
		});
	}

	private static synchronized void resetChain() {
		tail = CompletableFuture.completedFuture(null);
	}

	private static void requeue(String text) {
		// Past 5000 held messages, new ones are dropped while the older ones are kept.
		if (OUTBOX.size() < 5000) OUTBOX.add(text);
	}

	/** Queue a message, sending it at once when the link is up and holding it until then otherwise. */
	public static void send(JsonObject payload) {
		String text = payload.toString();
		WebSocket s = socket;
		// A socket alone is not enough. Until the state says CONNECTED, messages are held.
		if (s == null || state != State.CONNECTED) {
			requeue(text);
			return;
		}
		enqueue(s, text);
	}

	/** Send whatever built up while the link was down. */
	private static void flush() {
		WebSocket s = socket;
		if (s == null) return;
		// Only the messages present now are drained. Sends that fail during this flush and are
		// requeued wait for the next connect instead of looping here.
		int n = OUTBOX.size();
		while (n-- > 0) {
			String next = OUTBOX.poll();
			if (next == null) break;
			enqueue(s, next);
		}
	}

	// ── outbound: the server describing what it knows ─────────────────────────

	/** Mirror one mark. Also the resync path, since a full mark is also a full state. */
	public static void markUpserted(Mark m) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "mark.upsert");
		o.add("mark", MarkJson.toJson(m));
		send(o);
	}

	/** A link was issued; its token goes along with it. */
	public static void linkIssued(String kind, String subject, String token) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "link.issued");
		o.addProperty("kind", kind);
		o.addProperty("subject", subject);
		o.addProperty("token", token);
		send(o);
	}

	/** A link was revoked. */
	public static void linkRevoked(String kind, String subject) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "link.revoked");
		o.addProperty("kind", kind);
		o.addProperty("subject", subject);
		send(o);
	}

	/** A completed month of history: its tile colours, claims and roll. */
	public static void sendSealedMonth(String dimension, MonthlyHistory.SealedMonth month) {
		JsonArray arr = new JsonArray();
		Base64.Encoder enc = Base64.getEncoder();
		long[] keys = month.keys();
		// If keys and rgb differ in length, the extra entries on the longer side are left out.
		for (int i = 0; i < keys.length && i < month.rgb().size(); i++) {
			JsonObject t = new JsonObject();
			// Keys pack x in the low 32 bits and z in the high 32. For example, 0x00000002FFFFFFFF
			// gives x = -1 and z = 2, because the int cast keeps the sign.
			t.addProperty("x", (int) (keys[i] & 0xFFFFFFFFL));
			t.addProperty("z", (int) (keys[i] >>> 32));
			t.addProperty("rgb", enc.encodeToString(month.rgb().get(i)));
			arr.add(t);
		}
		JsonObject o = new JsonObject();
		o.addProperty("type", "history.month");
		o.addProperty("dimension", dimension);
		o.addProperty("month", month.monthKey());
		o.addProperty("label", WarbornCalendar.label(month.monthKey()));
		o.addProperty("size", ChunkTile.SIZE);
		o.add("tiles", arr);
		o.add("claims", JsonParser.parseString(month.claims()));
		o.add("roll", JsonParser.parseString(month.roll()));
		send(o);
	}

	/** The live ownership map. */
	public static void sendClaims(String dimension, String claimsJson) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "claims.state");
		o.addProperty("dimension", dimension);
		o.add("claims", JsonParser.parseString(claimsJson));
		send(o);
	}

	/** Push per-region terrain colours. */
	public static void sendTerrain(String dimension, List<Map.Entry<Long, byte[]>> tiles) {
		if (tiles.isEmpty()) return;
		JsonArray arr = new JsonArray();
		Base64.Encoder enc = Base64.getEncoder();
		for (Map.Entry<Long, byte[]> e : tiles) {
			long key = e.getKey();
			JsonObject t = new JsonObject();
			t.addProperty("x", (int) (key & 0xFFFFFFFFL));
			t.addProperty("z", (int) (key >>> 32));
			t.addProperty("rgb", enc.encodeToString(e.getValue()));
			arr.add(t);
		}
		JsonObject o = new JsonObject();
		o.addProperty("type", "terrain.tiles");
		o.addProperty("dimension", dimension);
		o.addProperty("size", ChunkTile.SIZE);
		o.add("tiles", arr);
		send(o);
	}

	/** Tell the website a mark is gone. */
	public static void markRemoved(UUID id, long when) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "mark.remove");
		o.addProperty("id", id.toString());
		o.addProperty("removedAt", when);
		send(o);
	}

	// ── inbound: messages from the website ────────────────────────────────────

	private static void handle(String text) {
		// Messages arrive on the bridge thread. Anything that touches marks or history is handed
		// to the server thread through mc.execute.
		MinecraftServer mc = server;
		if (mc == null) return;
		JsonObject o;
		try {
			o = JsonParser.parseString(text).getAsJsonObject();
		} catch (Throwable t) {
			LOG.warn("Warpaint: unreadable message from the website, ignoring.");
			return;
		}
		// A message with no type falls through to the default branch and is ignored.
		String type = o.has("type") ? o.get("type").getAsString() : "";
		switch (type) {
			case "welcome" -> LOG.info("Warpaint: website accepted the key.");

			case "ping" -> {
				JsonObject pong = new JsonObject();
				pong.addProperty("type", "pong");
				send(pong);
			}

			case "mark.upsert" -> {
				Mark incoming = o.has("mark") ? MarkJson.fromJson(o.getAsJsonObject("mark")) : null;
				if (incoming == null) {
					LOG.warn("Warpaint: website sent a mark that would not parse.");
					return;
				}
				mc.execute(() -> applyUpsert(mc, incoming));
			}

			case "mark.lore" -> {
				// Lore is capped at 280 characters and applied only if the mark still exists.
				if (!o.has("id")) return;
				UUID id;
				try {
					id = UUID.fromString(o.get("id").getAsString());
				} catch (IllegalArgumentException e) {
					return;
				}
				String lore = o.has("lore") && !o.get("lore").isJsonNull() ? o.get("lore").getAsString() : "";
				// Lore longer than 280 characters is cut to its first 280.
				if (lore.length() > Mark.MAX_LORE) lore = lore.substring(0, Mark.MAX_LORE);
				String cut = lore;
				mc.execute(() -> applyLore(mc, id, cut));
			}

			case "mark.remove" -> {
				if (!o.has("id")) return;
				// A malformed id throws here. The exception reaches the listener, which logs it.
				UUID id = UUID.fromString(o.get("id").getAsString());
				long when = o.has("removedAt") ? o.get("removedAt").getAsLong() : System.currentTimeMillis();
				mc.execute(() -> applyRemove(mc, id, when));
			}

			case "history.ack" -> {
				if (!o.has("month") || !o.has("dimension")) return;
				String dim = o.get("dimension").getAsString();
				int month = o.get("month").getAsInt();
				mc.execute(() -> MonthlyHistory.acknowledged(mc, dim, month));
			}

			default -> LOG.debug("Warpaint: ignoring unknown message type '{}'.", type);
		}
	}

	private static void applyUpsert(MinecraftServer mc, Mark incoming) {
		ServerLevel level = levelFor(mc, incoming.dimension);
		if (level == null) {
			LOG.warn("Warpaint: website sent a mark for dimension {}, which this server does not have.", incoming.dimension);
			return;
		}
		String bad = Marks.rejectReason(incoming);
		if (bad != null) {
			LOG.warn("Warpaint: rejected a mark from the website, {}. id={}", bad, incoming.id);
			return;
		}
		MarkStore store = MarkStore.get(level);
		Mark existing = store.byId(incoming.id);
		// Last write wins, but a stale resend must not undo a newer edit.
		if (existing != null && existing.rev > incoming.rev) return;
		// The per-player limit applies only to new marks. Edits to existing ones are never refused
		// by it.
		if (existing == null && Marks.atPlayerLimit(store, incoming.author)) {
			LOG.warn("Warpaint: refused a new mark from the website, {} is at the per-player limit.", incoming.authorName);
			return;
		}
		// An upsert without lore keeps the lore the mark already has.
		if (incoming.lore.isEmpty() && existing != null) incoming.lore = existing.lore;
		store.put(incoming);
		resync(mc, level);
	}

	private static void applyLore(MinecraftServer mc, UUID id, String lore) {
		// Only the first level whose store holds the id is changed.
		for (ServerLevel level : mc.getAllLevels()) {
			MarkStore store = MarkStore.get(level);
			Mark m = store.byId(id);
			if (m == null) continue;
			m.lore = lore;
			store.put(m);
			resync(mc, level);
			return;
		}
	}

	private static void applyRemove(MinecraftServer mc, UUID id, long when) {
		// Only the first level whose store holds the id is changed.
		for (ServerLevel level : mc.getAllLevels()) {
			MarkStore store = MarkStore.get(level);
			if (store.byId(id) == null) continue;
			store.remove(id, when);
			resync(mc, level);
			return;
		}
	}

	/** Resync the level's marks to the players. */
	private static void resync(MinecraftServer mc, ServerLevel level) {
		WarpaintNet.resyncLevel(level);
	}

	private static ServerLevel levelFor(MinecraftServer mc, ResourceLocation dim) {
		return mc.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
	}

	// ── status ────────────────────────────────────────────────────────────────

	public static State state() { return state; }

	/** One line saying where things stand. */
	public static String status() {
		return switch (state) {
			case DISABLED -> "off, " + detail;
			case CONNECTING -> "connecting, " + detail;
			// connectedAt is in milliseconds, and the readout shows whole seconds.
			case CONNECTED -> "connected for " + ((System.currentTimeMillis() - connectedAt) / 1000) + "s, " + OUTBOX.size() + " queued";
			case REJECTED -> "REFUSED, " + detail;
			case OFFLINE -> "offline, " + detail + " (" + OUTBOX.size() + " queued)";
		};
	}

	/**
	 * Receives. Text frames accumulate across `last` so a message can be split, the socket is re-armed
	 * with request(1) after each frame, and a thrown handler is logged rather than killing the listener.
	 */
	private static final class Listener implements WebSocket.Listener {
		private final StringBuilder buffer = new StringBuilder();

		@Override public void onOpen(WebSocket webSocket) {
			webSocket.request(1);
		}

		@Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// Partial frames collect in buffer until last is true, and only then is the whole text
			// handled.
			buffer.append(data);
			if (last) {
				String whole = buffer.toString();
				buffer.setLength(0);
				try {
					handle(whole);
				} catch (Throwable t) {
					LOG.warn("Warpaint: failed handling a website message.", t);
				}
			}
			// A frame is requested after every part, including non-final ones. Otherwise a split
			// message would stall.
			webSocket.request(1);
			// Returning null lets the socket reuse data at once, since it has already been
			// appended to buffer.
			return null;
		}

		@Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// The socket is cleared so sends are held. A retry happens only while wantConnection
			// is set, so the close sent by stop() never reconnects.
			socket = null;
			if (wantConnection) {
				state = State.OFFLINE;
				detail = "website closed the connection (" + statusCode + " " + reason + ")";
				LOG.warn("Warpaint: {}", detail);
				scheduleRetry();
			}
			return null;
		}

		@Override public void onError(WebSocket webSocket, Throwable error) {
			// A transport error goes down the same refused-or-offline path and retry as a failed
			// dial.
			socket = null;
			if (wantConnection) onFailure(error);
		}
	}
}
