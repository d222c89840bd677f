/*
 * Carries one unit host's commander name, position, unit count, colour and friendly flag to the
 * client. The codec writes the fields in declaration order and reads them back in that same order,
 * so both lambdas must change together.
 */
package com.valrivex.warpaint.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One host commander's regiment counts, resolved on the server: where they stand and how many they
 * command.
 */
public record UnitDot(
        String commander,
        int x,
        int z,
        int count,
        int colour,
        boolean friendly
) {

    /**
     * Most hosts one list may hold; the sender stops adding once a list reaches this size.
     */
    public static final int MAX = 200;

    /**
     * The commander name is capped at 32 characters on both sides, so a longer name would fail to
     * encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UnitDot> CODEC = StreamCodec.of((buf, d) -> {
        buf.writeUtf(d.commander(), 32);
        buf.writeVarInt(d.x());
        buf.writeVarInt(d.z());
        buf.writeVarInt(d.count());
        buf.writeInt(d.colour());
        buf.writeBoolean(d.friendly());
    }, buf -> new UnitDot(
            buf.readUtf(32),
            buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(),
            buf.readInt(),
            buf.readBoolean()
    ));
}
