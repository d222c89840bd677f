/*
 * Carries one visible player's identity, position, heading, colour and faction flag to the client.
 * The codec writes the fields in declaration order and reads them back in that same order, so both
 * lambdas must change together.
 */
package com.valrivex.warpaint.net;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One resolved marker for the player overview.
 */
public record PlayerDot(
        UUID id,
        String name,
        int x,
        int z,
        float yaw,
        int colour,
        boolean sameFaction
) {

    /**
     * Most dots one list may hold; the sender stops adding once a list reaches this size.
     */
    public static final int MAX = 200;

    /**
     * The name is capped at 32 characters on both write and read. Coordinates go as VarInts and
     * the colour as a full four-byte int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerDot> CODEC = StreamCodec.of((buf, d) -> {
        buf.writeUUID(d.id());
        buf.writeUtf(d.name(), 32);
        buf.writeVarInt(d.x());
        buf.writeVarInt(d.z());
        buf.writeFloat(d.yaw());
        buf.writeInt(d.colour());
        buf.writeBoolean(d.sameFaction());
    }, buf -> new PlayerDot(
            buf.readUUID(), buf.readUtf(32),
            buf.readVarInt(), buf.readVarInt(),
            buf.readFloat(), buf.readInt(),
            buf.readBoolean()
    ));
}
