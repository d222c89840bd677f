/*
 * Plays out a month of faction and colony activity on a live host, seals it with the history
 * command, then reads the saved world data back and checks the JSON roll written for that month.
 * The website URL is set while the month is played and sealed, and is set to empty again after the
 * host stops, so tests that run later see it empty.
 */
package com.valrivex.warpaint.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;

import java.nio.file.Path;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import standin.Host;

class SealedRollTest {

    @Test
    void aSealedMonthsRollListsTheFactionsAndColoniesWithTheirChunks() throws Exception {
        Host h = Hosts.start("Alice", "Bob");
        Config.WEBSITE_URL.set("maps.example.org");
        h.command("Alice", "/faction create Red");
        h.command("Alice", "/faction claim core");
        h.consoleCommand("tp Alice 40 70 8");
        // Red makes two claims, the core where Alice stands and one more after the teleport to
        // block 40, 8, which is why Red's entry below counts two chunks.
        h.command("Alice", "/faction claim");
        h.command("Bob", "/faction create Blue");
        h.command("Bob", "/colony found Hearth");
        h.command("Alice", "/faction relation Blue friendly");
        h.tick(40);
        // The seal command is expected to return 1.
        assertEquals(1, h.command("Alice", "/warpaint history seal"));
        // The world path is taken while the server is still up, and the history file is opened
        // only after stop.
        Path world = h.server().getWorldPath(LevelResource.ROOT);
        h.stop();
        Config.WEBSITE_URL.set("");

        // The sealed month is the first compound in the "unsent" list, and its "r" string holds
        // the roll as JSON text.
        var month = NbtIo.readCompressed(world.resolve("data/warpaint_history.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("data").getList("unsent", Tag.TAG_COMPOUND).getCompound(0);
        JsonObject roll = JsonParser.parseString(month.getString("r")).getAsJsonObject();
        // Red's entry is compared as exact JSON text, so field names and their order both matter.
        // Its relations hold FRIENDLY toward Blue even though Blue never declared anything back.
        assertEquals("{\"id\":\"Red\",\"name\":\"Red\",\"abbreviation\":\"RED\",\"colour\":14042433,\"leader\":\"Alice\","
                        + "\"officers\":[],\"members\":1,\"chunks\":2,\"relations\":{\"Blue\":\"FRIENDLY\"}}",
                roll.getAsJsonArray("factions").get(0).toString());
        // Blue never claimed, so its count is zero.
        assertEquals(0, roll.getAsJsonArray("factions").get(1).getAsJsonObject().get("chunks").getAsInt());
        assertEquals("[{\"id\":\"1\",\"name\":\"Hearth\",\"colour\":16755200,\"chunks\":25}]", roll.getAsJsonArray("colonies").toString());
    }
}
