/*
 * Checks /warpaint map in both setups. With no website and the web map off, the command returns 0
 * and explains why. After the web map is turned on and the server restarted, it returns 1 and
 * gives a link whose token opens /api/info until /warpaint map revoke withdraws it.
 */
package com.valrivex.warpaint.web;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class MapLinksJobTest {

    static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void withoutASiteTheBuiltInMapHandsOutShortLivedLinks() throws Exception {
        Host h = Hosts.start("Alice");
        assertEquals(0, h.command("Alice", "/warpaint map"));
        assertTrue(h.player("Alice").messages().get(0).startsWith("This server has no website and the built-in web map is off"));

        int port;
        // Port 0 asks the system for a free port, and the socket is closed at once so the web map
        // can bind that port after the restart.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Config.WEBMAP_ENABLED.set(true);
        Config.WEBMAP_PORT.set(port);
        // The restart brings the server back up with the web map on at that port.
        h = h.restart();
        assertEquals(1, h.command("Alice", "/warpaint map"));
        List<String> said = h.player("Alice").messages();
        // The link is the second chat line, and the token is everything after t=.
        String url = said.get(1);
        assertTrue(url.startsWith("http://localhost:" + port + "/map?t="), url);
        String token = url.substring(url.indexOf("t=") + 2);

        HttpResponse<String> info = get("http://127.0.0.1:" + port + "/api/info?t=" + token);
        assertEquals(200, info.statusCode());
        assertTrue(info.body().contains("\"Alice\""), info.body());
        assertEquals(1, h.command("Alice", "/warpaint map revoke"));
        assertEquals(403, get("http://127.0.0.1:" + port + "/api/info?t=" + token).statusCode());
        h.stop();
    }
}
