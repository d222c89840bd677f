package com.valrivex.warpaint.claim;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * What one claimant holds on one layer, as sent over the network.
 *
 * <p>One record per holder, not per chunk, so a claimant's name, colour and chunk set travel
 * together.
 *
 * @param layer {@link Claim.Layer#ordinal}
 * @param id the holder's id
 * @param name shown to the reader
 * @param chunks chunk keys, as {@code ChunkPos#toLong}
 * @param seats chunk keys of the holder's seat chunks
 */
public record ClaimHolder(int layer, String id, String name, int colour, long[] chunks, long[] seats) {

    /**
     * Cap on chunks per holder, so one holder with an enormous set cannot blow up the encoded
     * packet.
     */
    public static final int MAX_CHUNKS = 200_000;

    /**
     * Cap on holders.
     */
    public static final int MAX_HOLDERS = 512;

    /**
     * The field order here must match the reader below, and both sides cap id and name at 64
     * characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimHolder> CODEC = StreamCodec.of(
            (buf, h) -> {
                buf.writeVarInt(h.layer);
                buf.writeUtf(h.id, 64);
                buf.writeUtf(h.name, 64);
                buf.writeInt(h.colour);
                writeLongs(buf, h.chunks);
                writeLongs(buf, h.seats);
            },
            buf -> new ClaimHolder(
                    buf.readVarInt(),
                    buf.readUtf(64),
                    buf.readUtf(64),
                    buf.readInt(),
                    readLongs(buf),
                    readLongs(buf)));

    /** Truncate rather than throw : a holder bigger than the cap loses its tail, the payload still encodes. */
    private static void writeLongs(RegistryFriendlyByteBuf buf, long[] values) {
        // The count written is the truncated length, so the reader always finds exactly n longs.
        // For example, 250,000 chunks send 200,000.
        int n = Math.min(values.length, MAX_CHUNKS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(values[i]);
        }
    }

    private static long[] readLongs(RegistryFriendlyByteBuf buf) {
        // Capping the declared count keeps a huge length from allocating a huge array. This cap
        // matches the writer's.
        int n = Math.min(buf.readVarInt(), MAX_CHUNKS);
        long[] out = new long[n];
        for (int i = 0; i < n; i++) {
            out[i] = buf.readLong();
        }
        return out;
    }

    public Claim.Layer layerOrNull() {
        Claim.Layer[] all = Claim.Layer.values();
        // An out-of-range ordinal gives null rather than throwing, so callers must handle null.
        return layer >= 0 && layer < all.length ? all[layer] : null;
    }
}
