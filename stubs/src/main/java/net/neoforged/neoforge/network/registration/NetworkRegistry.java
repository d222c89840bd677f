// Stand-in for the host (NeoForge 21.1): carries payloads between the server and the local client.
// The sender's codec encodes into a buffer and the receiver's decodes it; the receiver's handler
// then runs when its side next drains its queue.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler, boolean toClient, String version) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient, String version) {
        // The version string is stored but never compared. NeoForge itself checks channel versions
        // when a client and server connect.
        if (ENTRIES.putIfAbsent(type.id(), new Entry<>(codec, handler, toClient, version)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is registered twice");
    }

    public static boolean isRegistered(ResourceLocation id) {
        return ENTRIES.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> entry(T payload, boolean toClient) {
        Entry<T> e = (Entry<T>) ENTRIES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (e.toClient != toClient)
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toClient ? "to a client" : "to the server"));
        return e;
    }

    /** Through the wire: encoded by the codec, decoded again as the other side sees it. */
    private static <T extends CustomPacketPayload> T carry(Entry<T> e, T payload) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf();
        e.codec.encode(out, payload);
        return e.codec.decode(new RegistryFriendlyByteBuf(out.toByteArray()));
    }

    /** Server to a player: kept on the player, and handed to the local client when it is theirs. */
    public static <T extends CustomPacketPayload> void toClient(ServerPlayer player, T payload) {
        Entry<T> e = entry(payload, true);
        T copy = carry(e, payload);
        player.received().add(copy);
        Minecraft mc = Minecraft.getInstance();
        // Only the local client's player gets the handler run. A payload to any other player is
        // just recorded on that player, where NeoForge would send it over that player's
        // connection.
        if (mc == null || !mc.isConnectedAs(player)) return;
        mc.schedule(() -> e.handler.handle(copy, context(mc.player, mc::execute)));
    }

    /** The local client to the server, as the player it plays. */
    public static <T extends CustomPacketPayload> void toServer(T payload) {
        Entry<T> e = entry(payload, false);
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (mc == null || mc.player == null || server == null) throw new IllegalStateException("Not connected to a server");
        T copy = carry(e, payload);
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) return;
        server.schedule(() -> e.handler.handle(copy, context(sender, server::execute)));
    }

    private static IPayloadContext context(Player player, java.util.function.Consumer<Runnable> thread) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable work) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                thread.accept(() -> {
                    work.run();
                    done.complete(null);
                });
                return done;
            }
        };
    }
}
