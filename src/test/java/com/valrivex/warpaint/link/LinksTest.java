/*
 * Checks the two kinds of map link. MapLinks keeps one token per player or faction across a save
 * and a reload until it is revoked, and it builds URLs only once a website address is configured.
 * WebMapLinks issues a new link on each call; links expire after an hour by default and can be
 * revoked per player or all cleared.
 */
package com.valrivex.warpaint.link;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Configs;
import com.valrivex.warpaint.web.WebMapLinks;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinksTest {

    /**
     * Resets the config before each test, so the website address set in one test does not carry
     * into the next.
     */
    @BeforeEach
    void config() {
        Configs.fresh();
    }

    @Test
    void tokensAreKeptUntilRevokedAndUrlsNeedASite(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        MapLinks links = MapLinks.get(server);
        UUID alice = UUID.randomUUID();
        assertNull(links.personalUrl(alice), "no site, no link");
        // replayTo hands stored tokens to the callback and returns a count; zero here shows that
        // asking for a URL without a site did not mint a token.
        assertEquals(0, links.replayTo((k, s, t) -> {}), "and no token minted");

        // The address has spaces around it and trailing slashes; baseUrl trims them and puts https
        // in front.
        Config.WEBSITE_URL.set(" maps.example.org// ");
        assertEquals("https://maps.example.org", MapLinks.baseUrl());
        String url = links.personalUrl(alice);
        assertEquals("https://maps.example.org/map/p/" + links.tokenFor(alice), url);
        // A token is 22 characters long and stays the same on each call for the same player.
        assertEquals(22, links.tokenFor(alice).length());
        String faction = links.tokenForFaction("red");
        server.overworld().getDataStorage().save();

        MapLinks again = MapLinks.get(new MinecraftServer(world));
        assertEquals(url, again.personalUrl(alice));
        assertEquals(faction, again.tokenForFaction("red"));
        // Revoking drops the old tokens, so the next calls mint different ones and the URL
        // changes.
        again.revokePlayer(alice);
        again.revokeFaction("red");
        assertNotEquals(url, again.personalUrl(alice));
        assertNotEquals(faction, again.tokenForFaction("red"));
    }

    @Test
    void webMapLinksExpireAndAreRevoked() {
        UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();
        // Issuing twice for Alice gives two separate live links, which revoke later counts as two.
        String a1 = WebMapLinks.issue(alice, "Alice");
        String a2 = WebMapLinks.issue(alice, "Alice");
        String b = WebMapLinks.issue(bob, "Bob");
        assertEquals(32, a1.length());
        WebMapLinks.Grant g = WebMapLinks.check(a1);
        assertEquals("Alice", g.name());
        long ttl = g.expiresAt() - System.currentTimeMillis();
        // The window allows for the milliseconds that pass between issuing and checking.
        assertTrue(ttl > 59 * 60_000L && ttl <= 60 * 60_000L, "the default link lasts an hour");
        // live holds strictly before expiresAt and fails from that millisecond on.
        assertTrue(g.live(g.expiresAt() - 1));
        assertFalse(g.live(g.expiresAt()), "dead at exactly its expiry");
        // Both a 65-character string and null make check return null rather than throw.
        assertNull(WebMapLinks.check("x".repeat(65)));
        assertNull(WebMapLinks.check(null));

        assertEquals(2, WebMapLinks.revoke(alice));
        assertNull(WebMapLinks.check(a1));
        assertNull(WebMapLinks.check(a2));
        assertNotNull(WebMapLinks.check(b));
        // clear drops every remaining link, Bob's included.
        WebMapLinks.clear();
        assertNull(WebMapLinks.check(b));
    }
}
