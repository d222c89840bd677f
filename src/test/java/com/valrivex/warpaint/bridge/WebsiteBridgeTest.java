/*
 * Runs the website bridge against a local website on a free loopback port and checks each job it
 * does: the handshake and pings, the replay on connect, game changes going out, site changes
 * coming in, month sealing, map links, socket address rules, retry backoff and the offline outbox.
 * The site is opened once for the class, and its URL and key are written into the common config
 * before any host starts. Each test starts its own host, and stop puts the three website config
 * values back so that one test's changes do not leak into the next. The helpers poll the site's
 * received list against a ten-second deadline.
 */
package com.valrivex.warpaint.bridge;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.history.MonthlyHistory;
import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.TerrainIndex;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.website.Website;

/** The website bridge against the website's stand-in on a free loopback port. */
class WebsiteBridgeTest {
    /**
     * Shared by every test: the key the site accepts and the config is given, the port the site
     * listens on, and the site itself.
     */
    static final String SECRET = "s3cret";
    static int port;
    static Website site;

    @BeforeAll
    static void openSite() throws Exception {
        port = freePort();
        site = Website.open(port, SECRET, line -> {});
        // The file must exist before the first Hosts.start, because the host reads it at load;
        // later tests change values through the Config setters instead.
        Hosts.commonConfig("[website]\nwebsiteUrl = \"http://127.0.0.1:" + port + "\"\nwebsiteSecret = \"" + SECRET + "\"\n");
    }

    @AfterAll
    static void closeSite() throws Exception {
        site.stop(100);
    }

    /**
     * The running test's host, stopped after each test; it stays null if a test never starts one.
     */
    Host h;

    @BeforeEach
    void clear() {
        // Messages left from the previous test are dropped, so await and count see only this
        // test's traffic.
        site.received.clear();
    }

    @AfterEach
    void stop() {
        if (h != null) h.stop();
        // Tests that point the bridge elsewhere or give it a wrong key rely on these resets.
        Config.WEBSITE_URL.set("http://127.0.0.1:" + port);
        Config.WEBSITE_SECRET.set(SECRET);
        Config.WEBSITE_SOCKET_URL.set("");
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket closes at once so that the site
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void until(BooleanSupplier done, String what) {
        // Polls every 10 ms and fails the test once 10_000_000_000 ns (ten seconds) have passed;
        // an interrupt ends the wait with IllegalStateException.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static JsonObject await(String type, Predicate<JsonObject> match) {
        // A one-slot array lets the lambda hand the match back; the first match in arrival order
        // wins.
        JsonObject[] found = new JsonObject[1];
        until(() -> {
            for (JsonObject o : site.received) {
                if (o.get("type").getAsString().equals(type) && match.test(o)) {
                    found[0] = o;
                    return true;
                }
            }
            return false;
        }, type);
        return found[0];
    }

    /** The first line /warpaint bridge says to Alice. */
    static String bridge(Host h) {
        // The count is taken first so that the first line of this command's reply can be found
        // however many lines it prints.
        int before = h.player("Alice").messages().size();
        h.command("Alice", "/warpaint bridge");
        return h.player("Alice").messages().get(before);
    }

    static Host connected(String... players) {
        Host h = Hosts.start(players);
        // Waits for CONNECTED and then for the hello, so every test starts after the site has seen
        // the handshake.
        until(() -> WebsiteBridge.state() == WebsiteBridge.State.CONNECTED, "the bridge to connect");
        await("hello", o -> true);
        return h;
    }

    static MarkStore store(Host h) {
        // The store is read on the server thread through call, not from the test thread.
        return h.call(() -> MarkStore.get(h.server().overworld()));
    }

    static long count(String type) {
        return site.received.stream().filter(o -> o.get("type").getAsString().equals(type)).count();
    }

    static void send(Host h, CustomPacketPayload payload) {
        // Sends the payload as if from the client, then ticks once so the server has handled it
        // before the test looks.
        h.run(() -> PacketDistributor.sendToServer(payload));
        h.tick(1);
    }

    /** The site's message, handled on the bridge thread and then on the server's. */
    static void fromSite(Host h, String json) {
        // The ping after the message works as a fence: once one more pong than before arrives, the
        // bridge is past the message, and the single tick lets the server thread apply it.
        long pongs = count("pong");
        assertTrue(site.send(json));
        site.send("{\"type\":\"ping\"}");
        until(() -> count("pong") > pongs, "pong");
        h.tick(1);
    }

    static List<String> lastSyncTo(Host h, String player) {
        return Hosts.lastSynced(h, player).stream().map(Mark::toString).toList();
    }

    // ---- the jobs ----

    @Test
    void dialsSaysHelloAndAnswersPings() {
        // The hello must name the mod and protocol 1, and a ping from the site must be answered
        // with a pong.
        h = connected("Alice");
        JsonObject hello = await("hello", o -> true);
        assertEquals("warpaint", hello.get("mod").getAsString());
        assertEquals(1, hello.get("protocol").getAsInt());
        assertTrue(bridge(h).startsWith("Website bridge: connected for "), bridge(h));
        site.send("{\"type\":\"ping\"}");
        await("pong", o -> true);
    }

    @Test
    void marksTerrainAndLinksAreReplayedOnConnect() {
        h = connected("Alice");
        // A pin and a player map link are made, and 100 ticks let terrain be stored, before the
        // host restarts on the same world; the replay after reconnecting must carry all three.
        h.command("Alice", "/maq pin Harbour");
        UUID harbour = store(h).live().get(0).id;
        h.command("Alice", "/warpaint map");
        String url = h.player("Alice").messages().get(h.player("Alice").messages().size() - 2);
        // The token is the last path segment of the link, which is the second-to-last line Alice
        // got.
        String token = url.substring(url.lastIndexOf('/') + 1);
        h.tick(100);
        site.received.clear();
        h = h.restart();
        until(() -> WebsiteBridge.state() == WebsiteBridge.State.CONNECTED, "the bridge to connect");
        Set<String> stored = h.call(() -> {
            TerrainStore terrain = TerrainStore.get(h.server().overworld());
            Set<String> keys = new HashSet<>();
            for (long r : terrain.regionKeys()) {
                // Each key yields (int) k as x and the high 32 bits as z, matching the tiles' x,z;
                // for example, a key of (1L << 32) | 2 becomes "2,1".
                for (long k : terrain.keysIn(TerrainIndex.rx(r), TerrainIndex.rz(r))) keys.add((int) k + "," + (int) (k >>> 32));
            }
            return keys;
        });
        assertFalse(stored.isEmpty());
        await("mark.upsert", o -> o.getAsJsonObject("mark").get("id").getAsString().equals(harbour.toString()));
        await("link.issued", o -> o.get("kind").getAsString().equals("player") && o.get("token").getAsString().equals(token));
        Set<String> tiles = new HashSet<>();
        // Tiles can come in several batches, so the server ticks 20 at a time until every stored
        // chunk has appeared in an overworld terrain.tiles message.
        until(() -> {
            h.tick(20);
            for (JsonObject o : site.received) {
                if (!o.get("type").getAsString().equals("terrain.tiles") || !o.get("dimension").getAsString().equals("minecraft:overworld")) continue;
                o.getAsJsonArray("tiles").forEach(t -> tiles.add(t.getAsJsonObject().get("x") + "," + t.getAsJsonObject().get("z")));
            }
            return tiles.containsAll(stored);
        }, "every stored chunk replayed");
    }

    @Test
    void aPlaceMadeInGameAndItsRemovalReachTheSite() {
        h = connected("Alice");
        // A mark made through the client payload must reach the site with GAME origin, its label
        // and its category; deleting it by that id must send mark.remove with a positive
        // removedAt.
        send(h, new WarpaintNet.CreateMark(MapTool.PIN.id, Scope.PERSONAL.id, "Harbour", 0xFF0000, 3, new double[]{10, 20}, Category.TAVERN.id, "minecraft:overworld"));
        JsonObject mark = await("mark.upsert", o -> true).getAsJsonObject("mark");
        assertEquals("Harbour", mark.get("label").getAsString());
        assertEquals("GAME", mark.get("origin").getAsString());
        assertEquals("TAVERN", mark.get("category").getAsString());
        String id = mark.get("id").getAsString();
        send(h, new WarpaintNet.DeleteMark(UUID.fromString(id)));
        assertTrue(await("mark.remove", o -> o.get("id").getAsString().equals(id)).get("removedAt").getAsLong() > 0);
    }

    @Test
    void marksDrawnOnTheSiteChangeTheStoreAndReachTheLevelsPlayers() {
        h = connected("Alice", "Bob");
        UUID id = UUID.randomUUID();
        // An upsert from the site; label and rev are filled in per call so that the revision order
        // can be tested.
        String well = "{\"type\":\"mark.upsert\",\"mark\":{\"id\":\"" + id + "\",\"scope\":\"PUBLIC_APPROVED\",\"tool\":\"PIN\",\"label\":\"%s\",\"points\":[4,8],\"rev\":%d}}";
        fromSite(h, well.formatted("Well", 2));
        Mark m = store(h).byId(id);
        assertEquals(Mark.Origin.WEB, m.origin);
        // The site's mark has no author after "by", and it reaches Bob in the level's sync.
        assertEquals(List.of("Mark[PIN PUBLIC_APPROVED by  \"Well\"]"), lastSyncTo(h, "Bob"));

        // Lore of 300 characters is cut to 280 in the store, and Bob's sync now shows +lore.
        fromSite(h, "{\"type\":\"mark.lore\",\"id\":\"" + id + "\",\"lore\":\"" + "x".repeat(300) + "\"}");
        assertEquals(280, store(h).byId(id).lore.length());
        assertEquals(List.of("Mark[PIN PUBLIC_APPROVED by  \"Well\" +lore]"), lastSyncTo(h, "Bob"));
        site.received.clear();
        // After a manual reconnect, ticks run until the replay sends an upsert, which must still
        // carry the 280-character lore.
        h.command("Alice", "/warpaint bridge reconnect");
        until(() -> {
            h.tick(1);
            return count("mark.upsert") > 0;
        }, "the replay");
        assertEquals(280, await("mark.upsert", o -> true).getAsJsonObject("mark").get("lore").getAsString().length(), "the replay carries the lore");

        // Rev 1 arriving after rev 2 is ignored; rev 3 then wins and, having no lore field, leaves
        // the stored lore as it was.
        fromSite(h, well.formatted("Old well", 1));
        assertEquals("Well", store(h).byId(id).label, "a stale revision does not undo a newer one");
        fromSite(h, well.formatted("Deep well", 3));
        assertEquals("Deep well", store(h).byId(id).label);
        assertEquals(280, store(h).byId(id).lore.length(), "an upsert without lore keeps it");

        // A removal from the site sets removedAt to the site's value of 5, and Bob's next sync no
        // longer lists the mark.
        fromSite(h, "{\"type\":\"mark.remove\",\"id\":\"" + id + "\",\"removedAt\":5}");
        assertEquals(5, store(h).byId(id).removedAt);
        assertEquals(List.of(), lastSyncTo(h, "Bob"));
    }

    @Test
    void aWrongSecretIsReportedRefusedAndReconnectRedials() {
        h = connected("Alice");
        // With a changed key, the site refuses the redial and the bridge enters REJECTED;
        // restoring the key and redialling connects again, so a refusal does not block later
        // reconnects.
        Config.WEBSITE_SECRET.set("wrong");
        h.command("Alice", "/warpaint bridge reconnect");
        until(() -> WebsiteBridge.state() == WebsiteBridge.State.REJECTED, "the refusal");
        assertTrue(bridge(h).startsWith("Website bridge: REFUSED, the website refused the key"), bridge(h));

        Config.WEBSITE_SECRET.set(SECRET);
        site.received.clear();
        assertEquals(1, h.command("Alice", "/warpaint bridge reconnect"));
        await("hello", o -> true);
        assertTrue(bridge(h).startsWith("Website bridge: connected"), bridge(h));
    }

    @Test
    void aSealedMonthIsHeldUntilTheSiteAcknowledgesIt() {
        h = connected("Alice");
        // Ticks run until the live month records changed chunks, so the sealed month has tiles to
        // send.
        MonthlyHistory history = h.call(() -> MonthlyHistory.get(h.server().overworld()));
        until(() -> {
            h.tick(20);
            return history.changedThisMonth() > 0;
        }, "chunks to change");
        int month = history.liveMonth();
        // A socket path the site does not serve holds the bridge OFFLINE while the month is
        // sealed, so the sealed month is counted as awaiting the site.
        Config.WEBSITE_SOCKET_URL.set("ws://127.0.0.1:" + port + "/elsewhere");
        h.command("Alice", "/warpaint bridge reconnect");
        until(() -> WebsiteBridge.state() == WebsiteBridge.State.OFFLINE, "the bridge to go offline");
        h.command("Alice", "/warpaint history seal");
        h.tick(40);
        assertEquals(1, history.monthsAwaitingTheSite());

        // Clearing the override lets the bridge reach the site; the month goes out with its
        // dimension, number and tiles, and stays counted as awaiting until a later tick handles
        // the site's ack.
        Config.WEBSITE_SOCKET_URL.set("");
        h.command("Alice", "/warpaint bridge reconnect");
        until(() -> {
            h.tick(20);
            return count("history.month") > 0;
        }, "the month to be sent");
        JsonObject sealed = await("history.month", o -> true);
        assertEquals("minecraft:overworld", sealed.get("dimension").getAsString());
        assertEquals(month, sealed.get("month").getAsInt());
        assertFalse(sealed.getAsJsonArray("tiles").isEmpty());
        until(() -> {
            h.tick(1);
            return history.monthsAwaitingTheSite() == 0;
        }, "the ack");
        h.command("Alice", "/warpaint history");
        assertTrue(h.player("Alice").messages().contains("  every sealed month is safely with the website"));
    }

    @Test
    void mapLinksOnTheSiteAreAnnouncedAndRevoked() {
        h = connected("Alice");
        String alice = h.player("Alice").getUUID().toString();
        assertEquals(1, h.command("Alice", "/warpaint map"));
        List<String> said = h.player("Alice").messages();
        String url = said.get(said.size() - 2);
        assertTrue(url.startsWith("http://127.0.0.1:" + port + "/map/p/"), url);
        String token = url.substring(url.lastIndexOf('/') + 1);
        await("link.issued", o -> o.get("subject").getAsString().equals(alice) && o.get("token").getAsString().equals(token));

        assertEquals(1, h.command("Alice", "/warpaint map revoke"));
        assertEquals("player", await("link.revoked", o -> o.get("subject").getAsString().equals(alice)).get("kind").getAsString());
        h.command("Alice", "/warpaint map");
        assertNotEquals(url, h.player("Alice").messages().get(h.player("Alice").messages().size() - 2));

        assertEquals(0, h.command("Alice", "/warpaint factionmap"));
        h.command("Alice", "/faction create Red");
        assertEquals(1, h.command("Alice", "/warpaint factionmap"));
        said = h.player("Alice").messages();
        String faction = said.get(said.size() - 2);
        assertTrue(faction.startsWith("http://127.0.0.1:" + port + "/map/f/"), faction);
        String factionToken = faction.substring(faction.lastIndexOf('/') + 1);
        await("link.issued", o -> o.get("kind").getAsString().equals("faction") && o.get("token").getAsString().equals(factionToken));
        assertEquals(1, h.command("Alice", "/warpaint factionmap revoke"));
        await("link.revoked", o -> o.get("kind").getAsString().equals("faction"));
    }

    // ---- the rules they rest on ----

    @Test
    void theSocketAddressComesFromWebsiteUrlOrWebsiteSocketUrl() {
        // Each row is a websiteUrl and a socket override, and every row must still reach the site:
        // an http base with a trailing double slash, a ws base, and an https base that works only
        // through the explicit socket override.
        h = connected("Alice");
        for (String[] c : new String[][] {
                {"http://127.0.0.1:" + port + "//", ""},
                {"ws://127.0.0.1:" + port, ""},
                {"https://127.0.0.1:" + port + "/unused", "http://127.0.0.1:" + port + "/api/warpaint/socket"}}) {
            Config.WEBSITE_URL.set(c[0]);
            Config.WEBSITE_SOCKET_URL.set(c[1]);
            site.received.clear();
            h.command("Alice", "/warpaint bridge reconnect");
            await("hello", o -> true);
        }
        // A space in the path makes the address unparseable; reconnect still returns 1, but the
        // bridge goes offline and reports URISyntaxException.
        Config.WEBSITE_URL.set("http://127.0.0.1:" + port + "/my site");
        Config.WEBSITE_SOCKET_URL.set("");
        assertEquals(1, h.command("Alice", "/warpaint bridge reconnect"));
        assertTrue(bridge(h).startsWith("Website bridge: offline, URISyntaxException"), bridge(h));
    }

    @Test
    void aDropIsRetriedAfterFiveTenTwentyFortyThenSixtySeconds() throws Exception {
        h = connected("Alice");
        // The private ATTEMPT counter is set by reflection before each drop, so one closure per
        // step shows the expected waits: attempts 0 to 4 give 5, 10, 20, 40 and 60 s, so attempt 4
        // is capped at 60 rather than 80, and attempt 40 also gives 60.
        var field = WebsiteBridge.class.getDeclaredField("ATTEMPT");
        field.setAccessible(true);
        AtomicInteger attempt = (AtomicInteger) field.get(null);
        int[] steps = {5, 10, 20, 40, 60, 60};
        for (int k = 0; k < steps.length; k++) {
            until(() -> site.mod() != null && site.mod().isOpen(), "the site to hold the connection");
            attempt.set(k == 5 ? 40 : k);
            site.mod().close();
            int secs = steps[k];
            until(() -> WebsiteBridge.status().endsWith("retrying in " + secs + "s (0 queued)"), "retry in " + secs + "s, was " + WebsiteBridge.status());
            // A redial after each drop brings the bridge back before the next closure, so the test
            // never waits out a real delay.
            h.command("Alice", "/warpaint bridge reconnect");
            until(() -> WebsiteBridge.state() == WebsiteBridge.State.CONNECTED, "the redial");
        }
    }

    @Test
    void messagesWaitInTheOutboxWhileOfflineAndTheOldestAreKept() throws Exception {
        h = connected("Alice");
        // While the bridge is offline, two pins and 5000 removals make 5002 messages, yet the
        // status shows 5000 queued, so the outbox is capped at 5000.
        Config.WEBSITE_SOCKET_URL.set("ws://127.0.0.1:" + port + "/elsewhere");
        h.command("Alice", "/warpaint bridge reconnect");
        until(() -> WebsiteBridge.state() == WebsiteBridge.State.OFFLINE, "the bridge to go offline");
        // Going offline scheduled a retry about five seconds out; its time is noted so that the
        // end of the test can wait past it.
        long retryDue = System.nanoTime() + 5_000_000_000L;
        h.command("Alice", "/maq pin First");
        h.command("Alice", "/maq pin Second");
        for (int i = 0; i < 5000; i++) WebsiteBridge.markRemoved(UUID.randomUUID(), i);
        assertTrue(bridge(h).endsWith("(5000 queued)"), bridge(h));

        Config.WEBSITE_SOCKET_URL.set("");
        site.received.clear();
        h.command("Alice", "/warpaint bridge reconnect");
        // 5001 messages means the hello plus the 5000 kept; hello followed by both pins shows that
        // the oldest entries survived the cap.
        until(() -> site.received.size() >= 5001, "the backlog");
        List<String> first = site.received.subList(0, 3).stream().map(o -> o.get("type").getAsString()
                + (o.has("mark") ? " " + o.getAsJsonObject("mark").get("label").getAsString() : "")).toList();
        assertEquals(List.of("hello", "mark.upsert First", "mark.upsert Second"), first);
        assertTrue(bridge(h).endsWith(", 0 queued"), bridge(h));

        // Sleeps until half a second after the old retry would have fired; a second hello would
        // mean that the retry still ran.
        Thread.sleep(Math.max(0, (retryDue - System.nanoTime()) / 1_000_000 + 500));
        assertEquals(1, count("hello"), "the redial cancelled the pending retry");
    }
}
