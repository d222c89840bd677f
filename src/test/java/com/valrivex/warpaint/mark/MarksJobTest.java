/*
 * Runs marks end to end on a hosted server. CreateMark and DeleteMark packets from the map, along
 * with the /maq and /warpaint commands, pass the server's checks, land in the overworld MarkStore
 * and come back as chat replies and SyncMarks packets. The tests cover value clamping, refusal
 * messages, review of public places, who may remove a mark, what each player sees by scope, and
 * clearing.
 */
package com.valrivex.warpaint.mark;

import static com.valrivex.warpaint.Hosts.last;
import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.client.ClientMarks;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class MarksJobTest {

    static final String OVERWORLD = "minecraft:overworld";

    /**
     * Sends the payload as if from the client, then ticks once so the server has handled it before
     * the test asserts.
     */
    static void send(Host h, CustomPacketPayload p) {
        h.run(() -> PacketDistributor.sendToServer(p));
        h.tick(1);
    }

    /**
     * Builds a tavern pin with colour 0x80FF0000 and brush 9; the server trims both values, as the
     * first test shows.
     */
    static WarpaintNet.CreateMark place(String label, Scope scope, double... pts) {
        return new WarpaintNet.CreateMark(MapTool.PIN.id, scope.id, label, 0x80FF0000, 9, pts, Category.TAVERN.id, OVERWORLD);
    }


    /** The labels in the last SyncMarks a player was sent. */
    static List<String> lastSynced(Host h, String player) {
        return Hosts.lastSynced(h, player).stream().map(m -> m.label).toList();
    }

    /**
     * Fetches the store through the host on each use, so every read shows its current state.
     */
    static MarkStore store(Host h) {
        return h.call(() -> MarkStore.get(h.server().overworld()));
    }

    @Test
    void aPlaceFromTheMapIsCheckedStoredConfirmedAndSynced() {
        Host h = Hosts.start("Alice", "Bob");
        send(h, place("Harbour", Scope.PERSONAL, 10, 20));
        assertEquals("Saved \"Harbour\".", last(h, "Alice"));
        Mark m = store(h).live().get(0);
        // The server strips alpha from the colour and clamps brush 9 to 6 instead of refusing the
        // mark.
        assertEquals(0xFF0000, m.colour, "alpha dropped");
        assertEquals(6, m.size, "size clamped");
        assertEquals(Category.TAVERN, m.category);
        // One more tick lets the sync reach the client-side mark list.
        h.tick(1);
        assertEquals(List.of(m.id), h.call(() -> ClientMarks.all().stream().map(x -> x.id).toList()));

        // An unknown dimension id gets its own refusal message.
        send(h, new WarpaintNet.CreateMark(MapTool.PIN.id, 0, "Moon", 0, 3, new double[]{0, 0}, 0, "minecraft:moon"));
        assertEquals("That dimension does not exist on this server.", last(h, "Alice"));
        send(h, place("Nowhere", Scope.PERSONAL));
        assertEquals("Not saved: a mark needs at least one point", last(h, "Alice"));
        send(h, place("Ours", Scope.FACTION, 1, 1));
        assertEquals("You are not in a faction, so it cannot be a faction mark.", last(h, "Alice"));
        // With the cap at 1 and Harbour already stored, a second personal mark hits the limit.
        Config.MAX_MARKS_PER_PLAYER.set(1);
        send(h, place("Second", Scope.PERSONAL, 1, 1));
        assertEquals(Marks.limitMessage(), last(h, "Alice"));
        Config.MAX_MARKS_PER_PLAYER.set(500);

        h.consoleCommand("op Bob");
        // Asking for PUBLIC_APPROVED from the map stores the mark as PUBLIC_PENDING, and Bob, as
        // an operator, gets the review notice.
        send(h, place("Fountain", Scope.PUBLIC_APPROVED, 5, 5));
        assertEquals("Submitted \"Fountain\". An admin will review it.", last(h, "Alice"));
        assertEquals(Scope.PUBLIC_PENDING, store(h).live().get(1).scope, "nobody approves their own");
        assertEquals("[Maps and Quills] Alice submitted \"Fountain\" for the public map. [review]", last(h, "Bob"));
        // Drawing is turned off and Alice is deopped before she tries, so the refusal is checked
        // for a non-operator.
        Config.PLAYERS_MAY_DRAW.set(false);
        h.consoleCommand("deop Alice");
        send(h, place("Late", Scope.PERSONAL, 1, 1));
        assertEquals("Drawing on the map is turned off on this server.", last(h, "Alice"));
        Config.PLAYERS_MAY_DRAW.set(true);
        h.stop();
    }

    @Test
    void onlyTheAuthorOrAModeratorRemovesAMarkAndRemovalIsATombstone() {
        Host h = Hosts.start("Alice", "Bob");
        h.consoleCommand("op Bob");
        // Bob pins Tower by command as an operator; it is the first live mark.
        h.command("Bob", "/maq pin Tower");
        Mark tower = store(h).live().get(0);
        h.consoleCommand("deop Alice");
        // Once deopped, Alice cannot remove Bob's mark, and it stays live.
        send(h, new WarpaintNet.DeleteMark(tower.id));
        assertEquals("That one is not yours to remove.", last(h, "Alice"));
        assertTrue(tower.isLive());

        send(h, place("Mine", Scope.PERSONAL, 3, 3));
        Mark mine = store(h).live().get(1);
        send(h, new WarpaintNet.DeleteMark(mine.id));
        assertEquals("Removed \"Mine\".", last(h, "Alice"));
        // Removal leaves a tombstone: the mark is no longer live, yet the store still holds both
        // marks.
        assertFalse(store(h).byId(mine.id).isLive());
        assertEquals(2, store(h).size());

        h.consoleCommand("op Alice");
        // As an operator, Alice can now remove Bob's Tower.
        send(h, new WarpaintNet.DeleteMark(tower.id));
        assertEquals("Removed \"Tower\".", last(h, "Alice"));
        h.stop();
    }

    @Test
    void playersSeeOnlyWhatTheirScopeAllowsOnJoinAndInTheList() {
        Host h = Hosts.start("Alice");
        send(h, place("Secret", Scope.PERSONAL, 1, 1));
        h.command("Alice", "/maq pin Market");
        // Commands take the first eight characters of a mark's UUID as its short id.
        String market = store(h).live().get(1).id.toString().substring(0, 8);
        h.command("Alice", "/maq approve " + market);
        h.join("Bob");
        // Bob receives only the approved public mark when he joins; Alice's personal Secret is
        // left out.
        assertEquals(List.of("Market"), lastSynced(h, "Bob"));
        // Each command returns the number of marks the caller may see, one for Bob and two for
        // Alice, and /warpaint sync sends Bob a second SyncMarks after the one he got on joining.
        assertEquals(1, h.command("Bob", "/warpaint list"));
        assertEquals(2, h.command("Alice", "/warpaint list"));
        assertEquals(1, h.command("Bob", "/warpaint sync"));
        assertEquals(2, h.player("Bob").received(WarpaintNet.SyncMarks.class).size());
        h.stop();
    }

    @Test
    void moderatorsPinApproveRejectAndClear() {
        Host h = Hosts.start("Alice", "Bob");
        h.consoleCommand("op Bob");
        h.command("Bob", "/maq pin Well");
        h.command("Bob", "/maq pin Ruin");
        // Pins made by command start out pending, even an operator's, so two await review.
        assertEquals(2, h.command("Alice", "/maq pending"));
        String well = store(h).live().get(0).id.toString().substring(0, 8);
        String ruin = store(h).live().get(1).id.toString().substring(0, 8);
        // The short id matches whatever its case; approving again returns 0 because Well is no
        // longer pending.
        assertEquals(1, h.command("Alice", "/maq approve " + well.toUpperCase()));
        assertEquals("Your place \"Well\" was approved. It is on everyone's map now.", last(h, "Bob"));
        assertEquals(0, h.command("Alice", "/maq approve " + well));
        assertEquals(1, h.command("Alice", "/maq reject " + ruin + " too close to spawn"));
        // The author is told the reason, and the rejected place stays in the author's own view.
        assertEquals("Your place \"Ruin\" was not approved: too close to spawn It stays on your own map.", last(h, "Bob"));
        assertEquals(0, h.command("Alice", "/maq approve zzzz"));
        assertEquals("No live mark starts with zzzz.", last(h, "Alice"));
        assertEquals(0, h.command("Alice", "/maq pending"));
        h.command("Alice", "/maq pin Beacon");
        // Bob's sync after Alice's new pin lists all three marks in the order they were made.
        assertEquals(List.of("Well", "Ruin", "Beacon"), lastSynced(h, "Bob"));

        // clear returns how many it removed; the three marks become tombstones kept in the store,
        // and the next sync Bob gets is empty.
        assertEquals(3, h.command("Alice", "/warpaint clear"));
        assertEquals(0, store(h).live().size());
        assertEquals(3, store(h).size());
        assertEquals(List.of(), lastSynced(h, "Bob"));
        h.stop();
    }
}
