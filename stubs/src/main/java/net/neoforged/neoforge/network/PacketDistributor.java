// Stand-in for the host (NeoForge 21.1): sends payloads from the client to the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.toServer(payload);
        for (CustomPacketPayload p : more) NetworkRegistry.toServer(p);
    }
}
