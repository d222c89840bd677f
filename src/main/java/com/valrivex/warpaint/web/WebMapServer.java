package com.valrivex.warpaint.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Warpaint;
import com.valrivex.warpaint.bridge.MarkJson;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.ClaimHolder;
import com.valrivex.warpaint.faction.FactionProvider;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.fog.Exploration;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.mark.Visibility;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.ChunkTile;
import com.valrivex.warpaint.terrain.TerrainIndex;
import com.valrivex.warpaint.terrain.TerrainShading;
import com.valrivex.warpaint.terrain.TerrainStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * The read-only web map.
 *
 * <p>The HTTP server runs on its own small thread pool, and so it reaches the
 * world only through {@code server.submit(...)}. It serves:
 *
 * <ul>
 * <li>{@code GET /} and {@code GET /map}: the page (webmap/index.html in the
 * jar).</li>
 * <li>{@code GET /api/*} JSON, gated by a live {@link WebMapLinks} token.</li>
 * <li>{@code GET /api/region.png}: one terrain region rendered to a PNG tile,
 * coloured by {@link TerrainShading}.</li>
 * </ul>
 *
 * <p>Only GET is accepted; no request can create, move, edit or delete
 * anything. It serves plain http, and access is the link token alone: 192
 * random bits, scoped to one player, expiring.
 */
public final class WebMapServer {

	private WebMapServer() {}

	private static HttpServer http;
	private static ExecutorService pool;
	private static MinecraftServer mc;
	private static String status = "off";

	/**
	 * Rendered tiles, keyed dimension|rx|rz|viewer. A short lifetime keeps a
	 * busy map off the world thread without holding stale tiles for long.
	 * Bounded to 192 tiles, least recently used dropped first.
	 */
	private static final Map<String, byte[]> PNG_CACHE = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
			// The third constructor argument makes this map access-ordered, so each get refreshes
			// an entry. Once the map holds more than 192 tiles, the least recently read tile is
			// evicted, and its age goes with it.
			if (size() <= 192) return false;
			PNG_AGE.remove(e.getKey());
			return true;
		}
	};
	/**
	 * Guarded by the PNG_CACHE lock, together with the cache itself.
	 */
	private static final Map<String, Long> PNG_AGE = new HashMap<>();
	private static final long PNG_TTL_MS = 20_000L;

	/** The page, read once from the jar on first use. */
	private static byte[] pageCache;

	// -- lifecycle ---------------------------------------------------------

	/** Start serving if {@link Config#WEBMAP_ENABLED} and the port is open. */
	public static synchronized void start(MinecraftServer server) {
		// Stopping first means a second start never leaves the old listener bound. It also
		// discards every link issued before.
		stop();
		mc = server;
		if (!Config.WEBMAP_ENABLED.get()) {
			status = "off (webmap.enabled = false)";
			return;
		}
		int port = Config.WEBMAP_PORT.get();
		try {
			http = HttpServer.create(new InetSocketAddress(port), 16);
			// renders block the request thread; a small fixed pool of daemon threads serves them
			pool = Executors.newFixedThreadPool(2, r -> {
				Thread t = new Thread(r, "Warpaint web map");
				t.setDaemon(true);
				return t;
			});
			http.setExecutor(pool);
			http.createContext("/", WebMapServer::handle);
			http.start();
			status = "serving on port " + port;
			Warpaint.LOG.info("Warpaint: web map serving on port {}.", port);
		} catch (IOException e) {
			http = null;
			// a busy port must not take the server down: say where to look and carry on
			status = "could not open port " + port + ": " + e.getMessage();
			Warpaint.LOG.warn("Warpaint: web map could not open port {}: {}",
					port, e.getMessage());
		}
	}

	/** Stop serving and drop every link and cached tile; links are memory-only. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (pool != null) {
			// shutdownNow interrupts any render in progress, not just queued requests.
			pool.shutdownNow();
			pool = null;
		}
		WebMapLinks.clear();
		synchronized (PNG_CACHE) {
			PNG_CACHE.clear();
			PNG_AGE.clear();
		}
		status = "off";
	}

	public static boolean running() {
		return http != null;
	}

	public static String status() {
		return status;
	}

	/**
	 * The public base URL for links: the configured override when set,
	 * otherwise the server's own address and port.
	 */
	public static String publicBase() {
		String base = Config.WEBMAP_ADDRESS.get().trim();
		if (base.isEmpty()) {
			String host = mc != null && mc.getLocalIp() != null && !mc.getLocalIp().isBlank()
				? mc.getLocalIp() : "localhost";
			base = "http://" + host + ":" + Config.WEBMAP_PORT.get();
		}
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		if (!base.startsWith("http://") && !base.startsWith("https://")) {
			base = "http://" + base;
		}
		return base;
	}

	// -- requests ----------------------------------------------------------

	private static void handle(HttpExchange ex) throws IOException {
		try {
			// Any method other than GET, HEAD included, gets 405 before the path is even looked
			// at.
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "read only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String path = ex.getRequestURI().getPath();
			// The raw query is split before decoding, so an encoded & or = inside a value does not
			// break it apart.
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());

			if (path.equals("/") || path.equals("/map")) {
				send(ex, 200, "text/html; charset=utf-8", page());
				return;
			}

			if (!path.startsWith("/api/")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}

			// everything below is a data endpoint and needs a live, granted token
			WebMapLinks.Grant grant = WebMapLinks.check(q.get("t"));
			if (grant == null) {
				send(ex, 403, "application/json",
					"{\"error\":\"This link has expired. Ask for a new one in game with /maq map.\"}"
						.getBytes(StandardCharsets.UTF_8));
				return;
			}

			switch (path) {
				case "/api/info" -> json(ex, onServer(() -> info(grant)));
				case "/api/regions" -> json(ex, onServer(() -> regions(grant, q.get("dim"))));
				case "/api/marks" -> json(ex, onServer(() -> marks(grant, q.get("dim"))));
				case "/api/claims" -> json(ex, onServer(() -> claims(grant, q.get("dim"))));
				case "/api/region.png" -> regionPng(ex, grant, q);
				default -> send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			// never tell the client where it broke
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Run world-touching work on the server thread and bring the answer back, waiting up to 10 s. */
	private static <T> T onServer(Supplier<T> work) throws Exception {
		// get throws TimeoutException if the server thread does not answer within 10 s. handle
		// turns that into a 500.
		return mc.submit(work).get(10, TimeUnit.SECONDS);
	}

	// -- world access (server thread only) ---------------------------------

	private static ServerLevel level(String dim) {
		// A missing or unparsable dimension, or one that names no loaded level, falls back to the
		// overworld.
		ResourceLocation rl = dim == null ? null : ResourceLocation.tryParse(dim);
		if (rl == null) return mc.overworld();
		ServerLevel l = mc.getLevel(
			ResourceKey.create(Registries.DIMENSION, rl));
		return l == null ? mc.overworld() : l;
	}

	/** What the page needs to open: who the link is for and what exists. */
	private static String info(WebMapLinks.Grant g) {
		JsonObject o = new JsonObject();
		o.addProperty("player", g.name());
		o.addProperty("expiresAt", g.expiresAt());

		JsonArray dims = new JsonArray();
		for (ServerLevel l : mc.getAllLevels()) {
			dims.add(l.dimension().location().toString());
		}
		o.add("dimensions", dims);

		// where to open the map: the linked player's own position when online,
		// else the overworld spawn
		ServerPlayer p = mc.getPlayerList().getPlayer(g.player());
		if (p != null) {
			o.addProperty("dimension", p.level().dimension().location().toString());
			o.addProperty("x", p.getX());
			o.addProperty("z", p.getZ());
		} else {
			o.addProperty("dimension", "minecraft:overworld");
			o.addProperty("x", mc.overworld().getSharedSpawnPos().getX());
			o.addProperty("z", mc.overworld().getSharedSpawnPos().getZ());
		}
		return o.toString();
	}

	private static Exploration.Viewer viewer(WebMapLinks.Grant g, String dim) {
		return Exploration.viewer(mc, g.player(), level(dim));
	}

	/** Regions the linked player has explored, as [rx, rz] pairs. */
	private static String regions(WebMapLinks.Grant g, String dim) {
		JsonArray out = new JsonArray();
		Exploration.Viewer v = viewer(g, dim);
		TerrainStore store = TerrainStore.get(level(dim));
		for (long key : store.regionKeys()) {
			if (!v.anyIn(key)) continue;
			JsonArray r = new JsonArray();
			r.add(TerrainIndex.rx(key));
			r.add(TerrainIndex.rz(key));
			out.add(r);
		}
		return out.toString();
	}

	/**
	 * Marks the linked player may see, gated by {@link Visibility} as in game.
	 * An offline player counts as a moderator when they are an operator.
	 */
	private static String marks(WebMapLinks.Grant g, String dim) {
		ServerLevel level = level(dim);
		FactionProvider f = Factions.provider();
		ServerPlayer online = mc.getPlayerList().getPlayer(g.player());
		boolean moderator = online != null
			? Visibility.isModerator(online)
			: mc.getPlayerList().isOp(new GameProfile(g.player(), g.name()));

		JsonArray out = new JsonArray();
		for (Mark m : MarkStore.get(level).all()) {
			if (!Visibility.canSee(mc, g.player(), moderator, m, f)) continue;
			JsonObject o = MarkJson.toJson(m);
			// the web map shows the mark's lore too
			o.addProperty("lore", m.lore);
			out.add(o);
		}
		return out.toString();
	}

	/**
	 * Claims visible to the linked player, holder by holder: layer, name,
	 * colour, and the claimed chunks as a flat list of cx, cz.
	 */
	private static String claims(WebMapLinks.Grant g, String dim) {
		JsonArray out = new JsonArray();
		for (ClaimHolder h : WarpaintNet.holdersFor(level(dim), viewer(g, dim))) {
			Claim.Layer layer = h.layerOrNull();
			if (layer == null) continue;
			JsonObject o = new JsonObject();
			o.addProperty("layer", layer.id());
			o.addProperty("name", h.name());
			// The mask drops the top byte and leaves 24-bit RGB. For example, 0xFF336699 becomes
			// 0x336699.
			o.addProperty("colour", h.colour() & 0xFFFFFF);
			JsonArray chunks = new JsonArray();
			for (long k : h.chunks()) {
				chunks.add(ChunkPos.getX(k));
				chunks.add(ChunkPos.getZ(k));
			}
			o.add("chunks", chunks);
			out.add(o);
		}
		return out.toString();
	}

	/**
	 * One region as a 512x512 PNG (32x32 chunks at 16 px). Unexplored chunks
	 * come back transparent, so the client needs no fog logic of its own.
	 */
	private static void regionPng(HttpExchange ex, WebMapLinks.Grant grant, Map<String, String> q)
			throws Exception {
		int rx, rz;
		try {
			// A missing rx or rz means region 0.
			rx = Integer.parseInt(q.getOrDefault("rx", "0"));
			rz = Integer.parseInt(q.getOrDefault("rz", "0"));
		} catch (NumberFormatException e) {
			send(ex, 400, "text/plain", "bad region".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// This bound also keeps rx << 5 well inside int range: 60,000 × 32 = 1,920,000.
		if (Math.abs(rx) > 60_000 || Math.abs(rz) > 60_000) {
			send(ex, 400, "text/plain", "bad region".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String dim = q.getOrDefault("dim", "minecraft:overworld");
		// The key includes the viewer id, so players who have explored different chunks never
		// share a tile. The id is resolved on the server thread.
		String who = onServer(() -> viewer(grant, dim).id);
		String key = dim + "|" + rx + "|" + rz + "|" + who;

		long now = System.currentTimeMillis();
		synchronized (PNG_CACHE) {
			byte[] hit = PNG_CACHE.get(key);
			Long age = PNG_AGE.get(key);
			// A tile counts as a hit only if it has both bytes and a timestamp younger than 20 s.
			// Anything else is rendered again.
			if (hit != null && age != null && now - age < PNG_TTL_MS) {
				send(ex, 200, "image/png", hit);
				return;
			}
		}

		// gather the world state on the server thread, render off it
		List<byte[]> packed = onServer(() -> {
			TerrainStore store = TerrainStore.get(level(dim));
			Exploration.Viewer v = viewer(grant, dim);
			// The loop runs row by row with lz outermost, so list index i = lz*32 + lx. The
			// unpacking below relies on that order.
			List<byte[]> out = new ArrayList<>(32 * 32);
			for (int lz = 0; lz < 32; lz++) {
				for (int lx = 0; lx < 32; lx++) {
					// rx << 5 is rx × 32, the region's first chunk. For example, rx = -1 and lx =
					// 3 give chunk x = -29.
					long chunk = ChunkPos.asLong((rx << 5) + lx, (rz << 5) + lz);
					out.add(v.sees(chunk) ? store.getPacked(chunk) : null);
				}
			}
			return out;
		});

		int[] pixels = new int[512 * 512];
		for (int i = 0; i < 32 * 32; i++) {
			byte[] b = packed.get(i);
			if (b == null) continue; // transparent: the unexplored fog
			int[] shade = TerrainShading.shade(ChunkTile.unpack(b));
			// For example, i = 33 is lx 1, lz 1, so the chunk is drawn at pixel offset (16, 16).
			int ox = (i % 32) * 16, oz = (i / 32) * 16;
			for (int z = 0; z < 16; z++) {
				for (int x = 0; x < 16; x++) {
					int c = shade[ChunkTile.index(x, z)];
					// A shade of 0 stays fully transparent. Every other colour gets its alpha byte
					// set so it draws opaque.
					pixels[(oz + z) * 512 + ox + x] = c == 0 ? 0 : (c | 0xFF000000);
				}
			}
		}
		byte[] png = Png.encode(512, 512, pixels);

		synchronized (PNG_CACHE) {
			PNG_CACHE.put(key, png);
			PNG_AGE.put(key, now);
		}
		send(ex, 200, "image/png", png);
	}

	// -- responses ---------------------------------------------------------

	private static byte[] page() throws IOException {
		if (pageCache == null) {
			try (InputStream in = WebMapServer.class.getResourceAsStream("/webmap/index.html")) {
				// A missing resource caches the placeholder text, which is then served as the
				// page.
				pageCache = in == null ? "missing page".getBytes(StandardCharsets.UTF_8) : in.readAllBytes();
			}
		}
		return pageCache;
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// a token sits in the URL; keep it out of referrers and caches
		ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
		ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
		ex.getResponseHeaders().set("Cache-Control", "private, no-store");
		// The length is known up front, so the response is sent fixed-length, not chunked.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<>();
		if (raw == null) return out;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			// Parts without '=' or with an empty name are skipped. For a repeated key, the last
			// value wins.
			if (eq > 0) {
				out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}
}
