/*
 * Checks the network codecs and the request limiter without a server. Dot and claim payloads
 * survive an encode and a decode, and names longer than the codecs allow make the round trip
 * throw. Chunk lists over ClaimHolder.MAX_CHUNKS are cut to that size, and RequestLimiter allows a
 * burst per player and per request kind until the player is forgotten.
 */
package com.valrivex.warpaint.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.ClaimHolder;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class CodecsTest {

    /**
     * Encodes into a fresh buffer and decodes from a copy of its bytes, so the decoder sees only
     * what was written.
     */
    static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        codec.encode(out, value);
        return codec.decode(new RegistryFriendlyByteBuf(out.toByteArray()));
    }

    @Test
    void dotsRoundTripAndCapNames() {
        PlayerDot p = new PlayerDot(UUID.randomUUID(), "Alice", -300, 40, 90.5f, 0xFF0000, true);
        assertEquals(p, roundTrip(PlayerDot.CODEC, p));
        UnitDot u = new UnitDot("Alice", 1, -2, 12, 0x00FF00, false);
        assertEquals(u, roundTrip(UnitDot.CODEC, u));
        // A 33-character name is too long for either dot codec, and the round trip throws.
        assertThrows(RuntimeException.class,
                () -> roundTrip(PlayerDot.CODEC, new PlayerDot(UUID.randomUUID(), "x".repeat(33), 0, 0, 0, 0, false)));
        assertThrows(RuntimeException.class,
                () -> roundTrip(UnitDot.CODEC, new UnitDot("x".repeat(33), 0, 0, 0, 0, false)));
    }

    @Test
    void claimHoldersRoundTripAndTruncateTheirChunks() {
        // The chunk keys include a negative value, and the seat -5 also appears among the chunks;
        // both arrays come back unchanged.
        ClaimHolder h = new ClaimHolder(Claim.Layer.COLONY.ordinal(), "c1", "Eastwatch", 0x123456,
                new long[]{1L, -5L}, new long[]{-5L});
        ClaimHolder back = roundTrip(ClaimHolder.CODEC, h);
        assertEquals(Claim.Layer.COLONY, back.layerOrNull());
        assertArrayEquals(h.chunks(), back.chunks());
        assertArrayEquals(h.seats(), back.seats());
        // Layer index 7 matches no Claim.Layer, so layerOrNull gives null instead of throwing.
        assertNull(new ClaimHolder(7, "x", "x", 0, new long[0], new long[0]).layerOrNull());

        // The five chunks over the cap are dropped, not refused, unlike the 65-character id below,
        // which throws.
        ClaimHolder huge = new ClaimHolder(0, "f", "F", 0, new long[ClaimHolder.MAX_CHUNKS + 5], new long[0]);
        assertEquals(ClaimHolder.MAX_CHUNKS, roundTrip(ClaimHolder.CODEC, huge).chunks().length);
        assertThrows(RuntimeException.class,
                () -> roundTrip(ClaimHolder.CODEC, new ClaimHolder(0, "x".repeat(65), "F", 0, new long[0], new long[0])));
    }

    @Test
    void limiterAllowsABurstThenThrottlesPerKindAndForgets() {
        UUID p = UUID.randomUUID();
        // The burst is eight requests; a ninth sent straight after is refused.
        for (int i = 0; i < 8; i++) assertTrue(RequestLimiter.allow(p, RequestLimiter.Kind.OVERVIEW));
        assertFalse(RequestLimiter.allow(p, RequestLimiter.Kind.OVERVIEW));
        assertTrue(RequestLimiter.allow(p, RequestLimiter.Kind.TERRAIN), "each kind has its own bucket");
        // forget clears the player's buckets, so a request made right after passes again.
        RequestLimiter.forget(p);
        assertTrue(RequestLimiter.allow(p, RequestLimiter.Kind.OVERVIEW));
    }
}
