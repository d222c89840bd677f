package com.valrivex.warpaint.net;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.bridge.WebsiteBridge;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.ClaimHolder;
import com.valrivex.warpaint.claim.Claims;
import com.valrivex.warpaint.client.ClientClaims;
import com.valrivex.warpaint.client.ClientDimensions;
import com.valrivex.warpaint.client.ClientMarks;
import com.valrivex.warpaint.client.ClientOverview;
import com.valrivex.warpaint.client.ClientPlayers;
import com.valrivex.warpaint.client.ClientReckoning;
import com.valrivex.warpaint.client.ClientTerrain;
import com.valrivex.warpaint.client.ClientUnits;
import com.valrivex.warpaint.client.TerrainRequests;
import com.valrivex.warpaint.faction.FactionProvider;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.fog.Exploration;
import com.valrivex.warpaint.history.MonthlyHistory;
import com.valrivex.warpaint.link.MapLinks;
import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.mark.Marks;
import com.valrivex.warpaint.mark.PingMutes;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.mark.Visibility;
import com.valrivex.warpaint.terrain.ChunkTile;
import com.valrivex.warpaint.terrain.TerrainOverview;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.Deflater;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The whole network surface of the mod: every payload and its handler.
 *
 * Inbound packets from a client are trusted for nothing: anything that stores
 * or broadcasts (placing a mark, pinging a faction) validates server side.
 */
public final class WarpaintNet {

    /**
     * Last accepted ping time for each sender, in wall-clock milliseconds. It is touched only
     * inside enqueueWork on the server thread, which is why a plain HashMap is used. forget clears
     * it.
     */
    private static final Map<UUID, Long> LAST_PING = new HashMap<>();

    private WarpaintNet() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version; a client on another version is refused.
        PayloadRegistrar r = event.registrar("4");
        r.playToClient(SyncMarks.TYPE, SyncMarks.CODEC, WarpaintNet::onSyncMarks);
        r.playToClient(PingOut.TYPE, PingOut.CODEC, WarpaintNet::onPingOut);
        r.playToServer(PingIn.TYPE, PingIn.CODEC, WarpaintNet::onPingIn);
        r.playToServer(TerrainRequest.TYPE, TerrainRequest.CODEC, WarpaintNet::onTerrainRequest);
        r.playToClient(TerrainTiles.TYPE, TerrainTiles.CODEC, WarpaintNet::onTerrainTiles);
        r.playToServer(ClaimRequest.TYPE, ClaimRequest.CODEC, WarpaintNet::onClaimRequest);
        r.playToServer(CreateMark.TYPE, CreateMark.CODEC, WarpaintNet::onCreateMark);
        r.playToServer(DeleteMark.TYPE, DeleteMark.CODEC, WarpaintNet::onDeleteMark);
        r.playToClient(ClaimState.TYPE, ClaimState.CODEC, WarpaintNet::onClaimState);
        r.playToClient(TerrainDirty.TYPE, TerrainDirty.CODEC, WarpaintNet::onTerrainDirty);
        r.playToClient(Presence.TYPE, Presence.CODEC, WarpaintNet::onPresence);
        r.playToClient(Reckoning.TYPE, Reckoning.CODEC, WarpaintNet::onReckoning);
        r.playToServer(MarksRequest.TYPE, MarksRequest.CODEC, WarpaintNet::onMarksRequest);
        r.playToClient(Dimensions.TYPE, Dimensions.CODEC, WarpaintNet::onDimensions);
        r.playToClient(SiteInfo.TYPE, SiteInfo.CODEC, WarpaintNet::onSiteInfo);
        r.playToClient(Units.TYPE, Units.CODEC, WarpaintNet::onUnits);
        r.playToServer(OverviewRequest.TYPE, OverviewRequest.CODEC, WarpaintNet::onOverviewRequest);
        r.playToClient(OverviewData.TYPE, OverviewData.CODEC, WarpaintNet::onOverviewData);
    }

    // ---- which dimension a player is looking at ------------------------------

    private static final Map<UUID, ResourceKey<Level>> VIEWING = new HashMap<>();

    /** The dimension this player is viewing -- their current one unless they
     *  opened the map on another. Falls back to their own when the choice no
     *  longer resolves. */
    public static ServerLevel viewedLevel(ServerPlayer player) {
        // onMarksRequest sets an entry only for a dimension other than the player's own.
        ResourceKey<Level> key = VIEWING.get(player.getUUID());
        if (key != null) {
            ServerLevel l = player.server.getLevel(key);
            // A dimension that no longer resolves falls through to the player's current level. The
            // stale entry stays until the next marks request or forget.
            if (l != null) return l;
        }
        // The result is null only when the player's level is not a ServerLevel, and callers return
        // early then.
        return player.level() instanceof ServerLevel l ? l : null;
    }

    /** The level a client asked about, or null when it names nothing we know.
     *  Empty means "the one you're viewing". */
    private static ServerLevel levelNamed(ServerPlayer player, String dim) {
        // Null and empty both mean the dimension being viewed.
        if (dim == null || dim.isEmpty()) return viewedLevel(player);
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        // A string that is not a valid resource location yields null. So does a valid one that
        // names no loaded level.
        if (rl == null) return null;
        return player.server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    /** Forget a choice that should not outlive a login: the dimension may not
     *  exist on the next server, and an absent entry already means "your own". */
    public static void stopViewing(UUID player) { VIEWING.remove(player); }

    // ---- server -> client: the marks in the dimension being viewed -------------

    public record SyncMarks(CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncMarks> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "sync_marks"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SyncMarks> CODEC =
                StreamCodec.of(
                        (buf, msg) -> buf.writeNbt(msg.data),
                        buf -> new SyncMarks(buf.readNbt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        public static SyncMarks of(List<Mark> marks) {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            // Marks are written in list order, and onSyncMarks reads them back in the same order.
            for (Mark m : marks) list.add(m.toNbt());
            tag.put("marks", list);
            return new SyncMarks(tag);
        }
    }

    // ---- client -> server: save a new mark -------------------------------------

    public record CreateMark(int tool, int scope, String label, int colour, int size, double[] points, int category,
                             String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CreateMark> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "create_mark"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CreateMark> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.tool); buf.writeVarInt(m.scope);
                            // For every string field, the writeUtf and readUtf limits must agree,
                            // or a valid packet fails to decode.
                            buf.writeUtf(m.label, Marks.MAX_LABEL);
                            buf.writeInt(m.colour); buf.writeVarInt(m.size);
                            // The writer truncates to the reader's cap of 8192, so a longer point
                            // array still decodes in step. Points past the cap are lost.
                            int n = Math.min(m.points.length, 8192);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) buf.writeDouble(m.points[i]);
                            buf.writeVarInt(m.category);
                            buf.writeUtf(m.dimension, 128);
                        },
                        buf -> {
                            int tool = buf.readVarInt();
                            int scope = buf.readVarInt();
                            String label = buf.readUtf(Marks.MAX_LABEL);
                            int colour = buf.readInt();
                            int size = buf.readVarInt();
                            // The count is clamped before allocating, so a large count cannot size
                            // the array.
                            int n = Math.min(buf.readVarInt(), 8192);
                            double[] pts = new double[n];
                            for (int i = 0; i < n; i++) pts[i] = buf.readDouble();
                            int category = buf.readVarInt();
                            String dim = buf.readUtf(128);
                            return new CreateMark(tool, scope, label, colour, size, pts, category, dim);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client -> server: remove a mark ---------------------------------------

    public record DeleteMark(UUID id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DeleteMark> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "delete_mark"));

        public static final StreamCodec<RegistryFriendlyByteBuf, DeleteMark> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeUUID(m.id),
                        buf -> new DeleteMark(buf.readUUID()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client: a transient ping ------------------------------------

    public record PingOut(double x, double y, double z, int colour, String by, int lifetimeTicks)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PingOut> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "ping_out"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PingOut> CODEC =
                StreamCodec.of(
                        (buf, msg) -> {
                            buf.writeDouble(msg.x); buf.writeDouble(msg.y); buf.writeDouble(msg.z);
                            buf.writeInt(msg.colour); buf.writeUtf(msg.by, 64); buf.writeInt(msg.lifetimeTicks);
                        },
                        buf -> new PingOut(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                buf.readInt(), buf.readUtf(64), buf.readInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client -> server: please ping these coordinates ------------------------

    public record PingIn(double x, double y, double z, int colour) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PingIn> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "ping_in"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PingIn> CODEC =
                StreamCodec.of(
                        (buf, msg) -> {
                            buf.writeDouble(msg.x); buf.writeDouble(msg.y); buf.writeDouble(msg.z);
                            buf.writeInt(msg.colour);
                        },
                        buf -> new PingIn(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client -> server: give me the colour map for tiles I am seeking ---------
    //
    // The client asks for the tiles it wants; the server answers only those.

    public record TerrainRequest(String dimension, long[] wanted) implements CustomPacketPayload {
        public static final int MAX = 256;

        public static final CustomPacketPayload.Type<TerrainRequest> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "terrain_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TerrainRequest> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeUtf(m.dimension, 128);
                            int n = Math.min(m.wanted.length, MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) buf.writeLong(m.wanted[i]);
                        },
                        buf -> {
                            String dim = buf.readUtf(128);
                            int n = Math.min(buf.readVarInt(), MAX);
                            long[] w = new long[n];
                            for (int i = 0; i < n; i++) w[i] = buf.readLong();
                            return new TerrainRequest(dim, w);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- client -> server: send me the claims I may see --------------------------
    //
    // Claims change from commands the viewing player did not type, so the client
    // asks for them itself rather than waiting on a mark sync.

    public record ClaimRequest(String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClaimRequest> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "claim_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRequest> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeUtf(m.dimension, 128),
                        buf -> new ClaimRequest(buf.readUtf(128)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client: all the claims in this dimension, as held groups ------
    //
    // Sent whole, not as a delta, so a lost packet cannot leave it out of sync.

    public record ClaimState(List<ClaimHolder> holders) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ClaimState> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "claim_state"));

        // Bounded: this arrives whole and a hostile server must not make the
        // client allocate without limit (DoS).
        public static final StreamCodec<RegistryFriendlyByteBuf, ClaimState> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // Writer and reader share the cap of 512, and holders past it are not
                            // sent.
                            int n = Math.min(m.holders.size(), ClaimHolder.MAX_HOLDERS);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) ClaimHolder.CODEC.encode(buf, m.holders.get(i));
                        },
                        buf -> {
                            int n = Math.min(buf.readVarInt(), ClaimHolder.MAX_HOLDERS);
                            List<ClaimHolder> out = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) out.add(ClaimHolder.CODEC.decode(buf));
                            return new ClaimState(out);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client: terrain reported changed -----------------------------

    public record TerrainDirty(long[] keys) implements CustomPacketPayload {
        public static final int MAX = 1024;

        public static final CustomPacketPayload.Type<TerrainDirty> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "terrain_dirty"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TerrainDirty> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            int n = Math.min(m.keys.length, MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) buf.writeLong(m.keys[i]);
                        },
                        buf -> {
                            int n = Math.min(buf.readVarInt(), MAX);
                            long[] k = new long[n];
                            for (int i = 0; i < n; i++) k[i] = buf.readLong();
                            return new TerrainDirty(k);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client: where the players this one may see are --------------

    public record Presence(List<PlayerDot> dots) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Presence> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "presence"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // The cap exists so a corrupt count cannot allocate
                            // without limit.
                            int n = Math.min(m.dots.size(), PlayerDot.MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) PlayerDot.CODEC.encode(buf, m.dots.get(i));
                        },
                        buf -> {
                            int n = Math.min(buf.readVarInt(), PlayerDot.MAX);
                            List<PlayerDot> out = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) out.add(PlayerDot.CODEC.decode(buf));
                            return new Presence(out);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The server's monthly reckoning: the day the current month began. */
    public record Reckoning(long monthStartDay) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Reckoning> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "reckoning"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Reckoning> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeVarLong(m.monthStartDay),
                        buf -> new Reckoning(buf.readVarLong()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** "The map is open: send me the marks here." Also tells the server which
     *  dimension this player is looking at, since the overlay draws marks only
     *  for that one -- so requesting them is the right moment to learn it. */
    public record MarksRequest(String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarksRequest> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "marks_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, MarksRequest> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeUtf(m.dimension, 128),
                        buf -> new MarksRequest(buf.readUtf(128)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The dimensions this server has: what the map viewer offers in its picker. */
    public record Dimensions(List<String> ids) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Dimensions> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "dimensions"));

        // The cap only guards the allocation a corrupt count would otherwise trigger.
        public static final StreamCodec<RegistryFriendlyByteBuf, Dimensions> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            int n = Math.min(m.ids.size(), 64);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) buf.writeUtf(m.ids.get(i), 128);
                        },
                        buf -> {
                            int n = Math.min(buf.readVarInt(), 64);
                            List<String> out = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) out.add(buf.readUtf(128));
                            return new Dimensions(out);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Where this world's site is. {@code baseUrl} is empty when there is no
     *  site link. */
    public record SiteInfo(String baseUrl) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SiteInfo> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "site_info"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SiteInfo> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeUtf(m.baseUrl, 512),
                        buf -> new SiteInfo(buf.readUtf(512)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Where the units on your screen are, sent alongside {@link Presence}. The
     *  client draws only what it is sent. */
    public record Units(List<UnitDot> units) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Units> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "units"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Units> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            int n = Math.min(m.units.size(), UnitDot.MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) UnitDot.CODEC.encode(buf, m.units.get(i));
                        },
                        buf -> {
                            int n = Math.min(buf.readVarInt(), UnitDot.MAX);
                            List<UnitDot> out = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) out.add(UnitDot.CODEC.decode(buf));
                            return new Units(out);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client: terrain answers, a byte[] per tile ------------------

    public record TerrainTiles(String dimension, List<long[]> keys, List<byte[]> data)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TerrainTiles> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "terrain_tiles"));

        public static final StreamCodec<RegistryFriendlyByteBuf, TerrainTiles> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeUtf(m.dimension, 128);
                            // keys and data must be the same length. Each key array contributes
                            // only its first element.
                            buf.writeVarInt(m.keys.size());
                            for (int i = 0; i < m.keys.size(); i++) {
                                buf.writeLong(m.keys.get(i)[0]);
                                buf.writeByteArray(m.data.get(i));
                            }
                        },
                        buf -> {
                            String dim = buf.readUtf(128);
                            int n = buf.readVarInt();
                            List<long[]> k = new ArrayList<>(n);
                            List<byte[]> d = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                k.add(new long[]{buf.readLong()});
                                // Bounded: a hostile server must not make the
                                // client allocate without limit (DoS).
                                d.add(buf.readByteArray(1808));
                            }
                            return new TerrainTiles(dim, k, d);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- the surface map overview ---------------------------------------------
    //
    // A deliberately coarse channel of region images. Two things keep it honest:
    //
    //   - it is bitmasked by the caller's EXPLORATION, the same mask that blacks
    //     out unvisited land in the viewer, so a capable viewer cannot read the
    //     map being hidden on screen out of the data instead;
    //   - it is RATE LIMITED, because it is image data.

    /** "Here is what I already hold, send what changed." Pairs region keys with
     *  the revision the client last saw, so an unchanged region costs a few
     *  bytes instead of a fresh image every time the viewer opens. */
    public record OverviewRequest(String dimension, long[] regions, int[] known)
            implements CustomPacketPayload {
        public static final int MAX = 256;

        public static final CustomPacketPayload.Type<OverviewRequest> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "overview_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OverviewRequest> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeUtf(m.dimension, 128);
                            // Regions and known revisions travel as pairs, so the shorter array
                            // sets the count.
                            int n = Math.min(Math.min(m.regions.length, m.known.length), MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) {
                                buf.writeLong(m.regions[i]);
                                buf.writeInt(m.known[i]);
                            }
                        },
                        buf -> {
                            String dim = buf.readUtf(128);
                            int n = Math.min(buf.readVarInt(), MAX);
                            long[] r = new long[n]; int[] k = new int[n];
                            for (int i = 0; i < n; i++) { r[i] = buf.readLong(); k[i] = buf.readInt(); }
                            return new OverviewRequest(dim, r, k);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** At most MAX regions per packet, each image bounded: a hostile server must
     *  not make the client allocate without limit. */
    public record OverviewData(String dimension, long[] regions, int[] revs, List<byte[]> images)
            implements CustomPacketPayload {
        public static final int MAX = 32;

        public static final CustomPacketPayload.Type<OverviewData> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("warpaint", "overview_data"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OverviewData> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeUtf(m.dimension, 128);
                            // revs and images are indexed alongside regions and must be at least
                            // as long as it.
                            int n = Math.min(m.regions.length, MAX);
                            buf.writeVarInt(n);
                            for (int i = 0; i < n; i++) {
                                buf.writeLong(m.regions[i]);
                                buf.writeInt(m.revs[i]);
                                buf.writeByteArray(m.images.get(i));
                            }
                        },
                        buf -> {
                            String dim = buf.readUtf(128);
                            int n = Math.min(buf.readVarInt(), MAX);
                            long[] r = new long[n]; int[] v = new int[n];
                            List<byte[]> img = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                r[i] = buf.readLong(); v[i] = buf.readInt();
                                // The limit of 17408 bounds each compressed image.
                                img.add(buf.readByteArray(17408));
                            }
                            return new OverviewData(dim, r, v, img);
                        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- the handlers -------------------------------------------------------

    private static void onSyncMarks(SyncMarks msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            List<Mark> marks = new ArrayList<>();
            CompoundTag tag = msg.data;
            if (tag != null) {
                // Type 10 is NBT's compound tag id. A missing "marks" key, or one of another type,
                // reads as an empty list.
                ListTag list = tag.getList("marks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) marks.add(Mark.fromNbt(list.getCompound(i)));
            }
            // This is always a full replace: a null tag or an empty list clears the client's marks
            // rather than keeping the old ones.
            ClientMarks.replaceAll(marks);
        });
    }

    private static void onPingOut(PingOut msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A tick is 50 ms at 20 ticks a second, so 100 ticks gives 5000 ms. The long literal
            // keeps the product from overflowing int. The expiry is set on the client's own clock,
            // so server and client clocks need not agree.
            long ttlMs = msg.lifetimeTicks * 50L;
            ClientMarks.addPing(new ClientMarks.Ping(
                    msg.x, msg.y, msg.z, msg.colour, msg.by,
                    System.currentTimeMillis() + ttlMs));
        });
    }

    private static void onPingIn(PingIn msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sender)) return;

            long now = System.currentTimeMillis();
            Long last = LAST_PING.get(sender.getUUID());
            // This is the same tick-to-millisecond conversion: a cooldown of 40 ticks is 2000 ms.
            long cooldownMs = Config.PING_COOLDOWN_TICKS.get() * 50L;
            // A first ping always passes. The time is stored only for accepted pings, so pinging
            // during the cooldown does not push the cooldown further out.
            if (last != null && now - last < cooldownMs) return;
            LAST_PING.put(sender.getUUID(), now);

            pingFactionMates(sender, msg.x, msg.y, msg.z, msg.colour);
        });
    }

    private static void onTerrainRequest(TerrainRequest msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The limiter is consulted before the dimension is resolved, so a request naming an
            // unknown dimension still uses up an allowance.
            if (!RequestLimiter.allow(player.getUUID(), RequestLimiter.Kind.TERRAIN)) return;
            ServerLevel level = levelNamed(player, msg.dimension);
            if (level == null) return;

            // Answer only for tiles this player has explored.
            Exploration.Viewer viewer = Exploration.viewer(player, level);
            List<Long> seen = new ArrayList<>();
            // Keys the viewer has not explored are dropped without any reply.
            for (long key : msg.wanted) if (viewer.sees(key)) seen.add(key);
            // The reply carries the dimension string exactly as the client sent it, so the
            // client's equality check in onTerrainTiles compares like with like.
            sendTiles(player, level, msg.dimension, seen, true);
        });
    }

    /**
     * Send the tiles in {@code wanted} that are ready. With {@code mayWait},
     * not-yet-scanned tiles are not answered with an absence -- that would ask
     * for the same tile again seconds later and never stop -- but deferred until
     * the scan catches up, once.
     */
    private static void sendTiles(ServerPlayer player, ServerLevel level, String dimension,
                                  List<Long> wanted, boolean mayWait) {
        TerrainStore store = TerrainStore.get(level);
        List<long[]> keys = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        List<Long> later = new ArrayList<>();
        List<CompletableFuture<?>> reads = new ArrayList<>();
        for (long key : wanted) {
            // Only the first pass may defer. On the retry, an unscanned tile falls through to
            // getPacked.
            if (mayWait && !store.ready(new ChunkPos(key))) {
                // Not scanned yet. Asking again would be a loop; wait.
                later.add(key);
                reads.add(store.whenReady(key));
                continue;
            }
            byte[] packed = store.getPacked(key); // null = no terrain
            // Tiles with no terrain get no entry in the reply. Each key is wrapped as a
            // one-element array to fit TerrainTiles.
            if (packed != null) { keys.add(new long[]{key}); data.add(packed); }
        }
        // An empty reply is not sent.
        if (!keys.isEmpty()) player.connection.send(new TerrainTiles(dimension, keys, data));

        if (!later.isEmpty()) {
            MinecraftServer server = level.getServer();
            CompletableFuture.allOf(reads.toArray(new CompletableFuture[0]))
                    .whenComplete((v, e) -> server.execute(() -> {
                        // The player may have left while the scan ran, and nothing is sent to them
                        // then.
                        if (!player.hasDisconnected()) sendTiles(player, level, dimension, later, false);
                    }));
        }
    }

    private static void onCreateMark(CreateMark msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The dimension comes from the client, so it must name one this
            // server actually has.
            ServerLevel level = levelNamed(player, msg.dimension);
            if (level == null) {
                refuse(player, "That dimension does not exist on this server.");
                return;
            }

            // Admins always draw; everyone else only if the server said so.
            boolean staff = player.hasPermissions(2);
            if (!staff && !Config.PLAYERS_MAY_DRAW.get()) {
                refuse(player, "Drawing on the map is turned off on this server.");
                return;
            }

            MapTool tool = MapTool.byId(msg.tool);
            Scope asked = Scope.byId(msg.scope);
            if (tool == null || asked == null) {
                refuse(player, "That tool is not one this server knows.");
                return;
            }

            // Nobody may declare their own work approved or rejected; it goes
            // to review instead.
            Scope scope = asked;
            if (asked == Scope.PUBLIC_APPROVED || asked == Scope.PUBLIC_REJECTED) {
                scope = Scope.PUBLIC_PENDING;
            }
            // The submit switch is checked after the downgrade, so a request asking for APPROVED
            // or REJECTED also needs it.
            if (scope == Scope.PUBLIC_PENDING && !staff && !Config.PLAYERS_MAY_SUBMIT.get()) {
                refuse(player, "Submitting places is turned off on this server.");
                return;
            }

            // Re-read the faction rather than trusting any hint in the packet.
            String faction = Factions.provider().factionOf(player.server, player.getUUID());
            // Null and empty both count as no faction.
            if (scope == Scope.FACTION && (faction == null || faction.isEmpty())) {
                refuse(player, "You are not in a faction, so it cannot be a faction mark.");
                return;
            }

            // Colour keeps only the low 24 bits, so any alpha the client sent is dropped:
            // 0x80FF0000 becomes 0xFF0000. Size is clamped to the range 1 to 6, so 0 becomes 1 and
            // 9 becomes 6. The id is minted here and is never taken from the packet.
            Mark mark = new Mark(
                    UUID.randomUUID(), scope, tool, msg.colour & 0xFFFFFF,
                    Math.max(1, Math.min(6, msg.size)), msg.label, msg.points, level.dimension().location(),
                    player.getUUID(), player.getGameProfile().getName(),
                    faction == null ? "" : faction, System.currentTimeMillis(), 0L,
                    Mark.Origin.GAME, 1L);
            // Category is read only for pins, and msg.category is ignored for every other tool.
            if (tool == MapTool.PIN) mark.category = Category.byId(msg.category);

            MarkStore store = MarkStore.get(level);

            // Validate before anything is stored, so an unsaveable mark is never
            // even placed.
            String bad = Marks.rejectReason(mark);
            if (bad != null) {
                refuse(player, "Not saved: " + bad);
                return;
            }
            // The per-player limit is checked after validation, so an invalid mark is reported as
            // invalid even when its author is at the limit.
            if (Marks.atPlayerLimit(store, player.getUUID())) {
                refuse(player, Marks.limitMessage());
                return;
            }

            // The mark is stored, then reported to the website bridge, then re-synced, so players
            // viewing this level see it.
            store.put(mark);
            WebsiteBridge.markUpserted(mark);
            resyncLevel(level);

            // An unlabelled mark is named by its tool in lower case, for example "your pin".
            String what = mark.label.isEmpty() ? "your " + mark.tool.name().toLowerCase() : "\"" + mark.label + "\"";
            player.sendSystemMessage(Component
                    .literal(scope == Scope.PUBLIC_PENDING ? "Submitted " + what + ". An admin will review it." : "Saved " + what + ".")
                    .withStyle(ChatFormatting.GRAY));

            // This runs after the player's own confirmation, and only pending submissions reach
            // the moderators.
            if (scope == Scope.PUBLIC_PENDING) tellModerators(player, mark);
        });
    }

    private static void onDeleteMark(DeleteMark msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = null;
            Mark mark = null;
            // Find it in whichever dimension it lives in rather than trusting the
            // client.
            for (ServerLevel l : player.server.getAllLevels()) {
                // The search stops at the first level holding the id.
                Mark m = MarkStore.get(l).byId(msg.id());
                if (m != null) { level = l; mark = m; break; }
            }
            // A tombstoned mark is not live, so a second delete of the same id does nothing and
            // says nothing.
            if (mark == null || !mark.isLive()) return; // gone already
            MarkStore store = MarkStore.get(level);
            // Ownership is judged on the stored mark, not on anything in the packet.
            if (!Visibility.canEdit(player, mark)) {
                refuse(player, "That one is not yours to remove.");
                return;
            }

            long when = System.currentTimeMillis();
            // Tombstone rather than drop: the next snapshot to the website must
            // carry the absence, or the public map only ever grows.
            if (store.remove(msg.id(), when)) {
                WebsiteBridge.markRemoved(msg.id(), when);
                resyncLevel(level);
                player.sendSystemMessage(Component
                        .literal("Removed" + (mark.label.isEmpty() ? "." : " \"" + mark.label + "\"."))
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }

    /** Tell the player one of their placements was not kept, so it never fails
     *  without explanation. Feedback for a human, never a reason to throw. */
    private static void refuse(ServerPlayer player, String why) {
        player.sendSystemMessage(Component.literal(why).withStyle(ChatFormatting.RED));
    }

    private static void onClaimRequest(ClaimRequest msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ServerLevel level = levelNamed(player, msg.dimension);
            if (level != null) {
                // Filtered to what this player may see: one player's faction
                // area is private, and the wire is no exception.
                player.connection.send(new ClaimState(
                        holdersFor(level, Exploration.viewer(player, level))));
            }
        });
    }

    /**
     * "I am viewing this dimension": remember which one, then send the marks
     * this player may see there.
     */
    private static void onMarksRequest(MarksRequest msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // An empty name skips levelNamed, so it always resets to the player's own dimension
            // rather than keeping the current viewing choice.
            ServerLevel wanted = msg.dimension.isEmpty() ? null : levelNamed(player, msg.dimension);
            // Naming the player's own dimension also clears the entry, so VIEWING only ever holds
            // other dimensions.
            if (wanted != null && wanted != player.level()) {
                VIEWING.put(player.getUUID(), wanted.dimension());
            } else {
                // Your own dimension: forget any earlier excursion, which may
                // have outlived the dimension it named.
                VIEWING.remove(player.getUUID());
            }
            // This runs after VIEWING is updated, so syncTo reads the new choice.
            syncTo(player);
        });
    }

    private static void onDimensions(Dimensions msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientDimensions.accept(msg.ids));
    }

    private static void onSiteInfo(SiteInfo msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientDimensions.site(msg.baseUrl));
    }

    private static void onUnits(Units msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientUnits.accept(msg.units));
    }

    /** The greeting sent when a player joins: what dimensions exist, ordered the
     *  way the picker wants them: the three vanilla ones first, then the rest in
     *  a stable order. */
    public static void sendWelcome(ServerPlayer player) {
        List<String> ids = new ArrayList<>();
        for (ServerLevel l : player.server.getAllLevels()) {
            ids.add(l.dimension().location().toString());
        }
        List<String> fixed = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
        ids.sort(Comparator
                .comparingInt((String id) -> fixed.contains(id) ? fixed.indexOf(id) : fixed.size())
                .thenComparing(id -> id));
        player.connection.send(new Dimensions(ids));
        // The site, or empty when there is none.
        String site = MapLinks.baseUrl();
        // SiteInfo's codec needs a string, so having no site goes out as "".
        player.connection.send(new SiteInfo(site == null ? "" : site));
    }

    /** Every claim holder in a level, grouped by owner. */
    public static List<ClaimHolder> holdersFor(ServerLevel level) {
        List<ClaimHolder> out = new ArrayList<>();
        // The layer goes on the wire as its ordinal, so reordering Claim.Layer changes what
        // clients decode.
        for (var layer : Claims.of(level).entrySet()) {
            // Group by owner, keeping discovery order so the send is deterministic.
            Map<String, List<Long>> chunksOf = new LinkedHashMap<>();
            Map<String, List<Long>> seatsOf = new LinkedHashMap<>();
            Map<String, Claim> anyOf = new LinkedHashMap<>();
            for (var e : layer.getValue().entrySet()) {
                Claim c = e.getValue();
                chunksOf.computeIfAbsent(c.owner(), o -> new ArrayList<>()).add(e.getKey());
                // The first claim met for an owner supplies the holder's name and colour.
                anyOf.putIfAbsent(c.owner(), c);
                // Seats are the owner's core claims, which are a subset of their chunks. An owner
                // with no core claim gets an empty seats array.
                if (c.core()) seatsOf.computeIfAbsent(c.owner(), o -> new ArrayList<>()).add(e.getKey());
            }
            for (var e : chunksOf.entrySet()) {
                Claim c = anyOf.get(e.getKey());
                out.add(new ClaimHolder(layer.getKey().ordinal(), c.owner(), c.name(),
                        c.colour(), toArray(e.getValue()),
                        toArray(seatsOf.getOrDefault(e.getKey(), List.of()))));
            }
        }
        return out;
    }

    /** {@link #holdersFor(ServerLevel)} trimmed to the claims this viewer may see.
     *
     *  The player's OWN faction area is never trimmed: it is theirs, and the map
     *  is where they go to find it. Everyone else's area is drawn only where it
     *  meets the viewer's discoveries, so another faction cannot be read off the
     *  wire by a client that simply ignores the fog. Where the discovered part is
     *  not one whole claim (a ragged coastline, say) the holder is cut down to
     *  match, and a holder left with nothing at all is dropped.
     */
    public static List<ClaimHolder> holdersFor(ServerLevel level, Exploration.Viewer viewer) {
        List<ClaimHolder> all = holdersFor(level);
        if (viewer.all()) return all;
        List<ClaimHolder> out = new ArrayList<>(all.size());
        for (ClaimHolder h : all) {
            // viewer.faction may be null. The equals check then fails, and the holder is trimmed
            // like any other.
            if (h.layerOrNull() == Claim.Layer.FACTION && h.id().equals(viewer.faction)) {
                out.add(h);
                continue;
            }
            long[] chunks = Arrays.stream(h.chunks()).filter(viewer::sees).toArray();
            // A holder with no visible chunk is dropped. One with visible chunks but no visible
            // seat keeps an empty seats array.
            if (chunks.length == 0) continue;
            long[] seats = Arrays.stream(h.seats()).filter(viewer::sees).toArray();
            out.add(new ClaimHolder(h.layer(), h.id(), h.name(), h.colour(), chunks, seats));
        }
        return out;
    }

    // ---- the surface map overview -------------------------------------------

    private static void onOverviewRequest(OverviewRequest msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // This payload carries images, so it is rate limited: one check per
            // request, never one per region.
            if (!RequestLimiter.allow(player.getUUID(), RequestLimiter.Kind.OVERVIEW)) return;
            ServerLevel level = levelNamed(player, msg.dimension);
            if (level == null) return;

            Exploration.Viewer viewer = Exploration.viewer(player, level);
            TerrainStore store = TerrainStore.get(level);

            // Collect the changed regions first so the sends below can be batched.
            List<Long> keys = new ArrayList<>();
            List<Integer> revs = new ArrayList<>();
            List<byte[]> images = new ArrayList<>();
            for (int i = 0; i < msg.regions.length; i++) {
                long key = msg.regions[i];
                int[] pixels = null;
                int rev = 0;

                // Only regions with stored terrain and at least one discovered chunk get an image.
                // All others fall through with rev 0 and no pixels.
                if (store.hasRegion(key) && viewer.anyIn(key)) {
                    TerrainOverview.Image img = TerrainOverview.get(level, key);
                    // A region with no image is left out of the reply altogether, so the client's
                    // cached copy of it stays as it is.
                    if (img == null) continue;
                    // The loop below zeroes pixels in place, and the clone keeps that out of
                    // img.argb.
                    pixels = img.argb.clone();
                    // The revision counts the player's knowledge too, so a
                    // client's cached image goes stale the moment these
                    // discoveries grow, not only when the land itself does.
                    int seen = 1024;
                    long[] mask = viewer.mask(key);
                    if (!viewer.all()) {
                        seen = 0;
                        for (long w : mask) seen += Long.bitCount(w);
                        int px = TerrainOverview.PX;
                        // Each chunk covers 2x2 pixels of the 64-pixel-wide image.
                        for (int p = 0; p < pixels.length; p++) {
                            // Pixel p sits in row p/64 and column p%64, and halving both gives the
                            // chunk's row and column in a 32-wide grid. For p = 130 that is pixel
                            // row 2, column 2, so chunk row 1, column 1, which is chunk 33 and is
                            // tested as bit 33 of mask[0]. Chunk 100 would be bit 36 of mask[1].
                            int chunk = (p / px / 2) * 32 + (p % px / 2);
                            if ((mask[chunk >> 6] & (1L << (chunk & 63))) == 0) pixels[p] = 0;
                        }
                    }
                    // The 2048 step leaves room for a discovery count up to 2047, so while seen
                    // stays below it, each pair of image revision and count gives its own number.
                    // Image rev 3 with 500 chunks seen gives 6644, and one more discovered chunk
                    // gives 6645, so the client's stored copy no longer matches.
                    rev = img.rev * 2048 + seen;
                }

                // A region no longer visible goes out as revision 0 with no
                // image, so the client's cached copy is replaced too.
                if (rev == msg.known[i]) continue;
                keys.add(key); revs.add(rev);
                // Revision 0 travels with an empty array rather than null, which writeByteArray
                // could not write.
                images.add(pixels == null ? new byte[0] : deflate(pixels));
            }

            // Sent in batches of at most OverviewData.MAX regions, the most one
            // packet carries.
            for (int from = 0; from < keys.size(); from += OverviewData.MAX) {
                int to = Math.min(keys.size(), from + OverviewData.MAX);
                long[] k = new long[to - from];
                int[] v = new int[to - from];
                for (int i = from; i < to; i++) { k[i - from] = keys.get(i); v[i - from] = revs.get(i); }
                player.connection.send(new OverviewData(
                        msg.dimension, k, v, new ArrayList<>(images.subList(from, to))));
            }
        });
    }

    /** Regions store zeros where the map has not been seen; deflate flattens
     *  that fast and is lossless, so the honest cost stays small. */
    private static byte[] deflate(int[] argb) {
        // Each ARGB int becomes four bytes, high byte first, so 0xFF336699 gives FF 33 66 99. The
        // raw length is four times the pixel count: 16384 bytes for 64x64 pixels.
        byte[] raw = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            raw[i * 4] = (byte) (argb[i] >>> 24);
            raw[i * 4 + 1] = (byte) (argb[i] >>> 16);
            raw[i * 4 + 2] = (byte) (argb[i] >>> 8);
            raw[i * 4 + 3] = (byte) argb[i];
        }
        // BEST_SPEED, because this runs on the server thread once for every changed region in a
        // request.
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        d.setInput(raw);
        d.finish();
        // Data that does not compress grows slightly under deflate, and the 64 spare bytes leave
        // room for that. Only the output of this one deflate call is kept, so the buffer must hold
        // all of it.
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        // end() releases the native zlib memory now instead of leaving it for collection.
        d.end();
        // Trimmed to the n bytes actually written.
        return Arrays.copyOf(buf, n);
    }

    private static void onOverviewData(OverviewData msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Late data for a dimension the client no longer shows is dropped, as with terrain
            // tiles.
            if (!msg.dimension.equals(TerrainRequests.dimension())) return;
            for (int i = 0; i < msg.regions.length; i++) {
                ClientOverview.accept(msg.regions[i], msg.revs[i], msg.images.get(i));
            }
        });
    }

    private static long[] toArray(List<Long> values) {
        long[] out = new long[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    private static void onClaimState(ClaimState msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientClaims.accept(msg.holders));
    }

    private static void onPresence(Presence msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientPlayers.accept(msg.dots));
    }

    private static void onReckoning(Reckoning msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientReckoning.accept(msg.monthStartDay));
    }

    /** Push the month's start day to this level's players only (per-connection,
     *  not a server-wide broadcast), so another dimension's players never
     *  receive a date for a dimension they cannot see. */
    public static void broadcastReckoning(ServerLevel level) {
        // The packet is built once and sent to each player standing in the level. Players viewing
        // this level from another dimension do not get it.
        Reckoning packet = new Reckoning(MonthlyHistory.get(level).monthStartDay());
        for (ServerPlayer player : level.players()) player.connection.send(packet);
    }

    private static void onTerrainDirty(TerrainDirty msg, IPayloadContext ctx) {
        // Only the cache is touched here.
        ctx.enqueueWork(() -> ClientTerrain.forget(msg.keys));
    }

    private static void onTerrainTiles(TerrainTiles msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Drop tiles for a dimension the player is no longer looking at: a
            // late arrival must not paint the old dimension's ground.
            if (!msg.dimension.equals(TerrainRequests.dimension())) return;
            for (int i = 0; i < msg.keys.size(); i++) {
                // Each key is a one-element array whose element 0 is the packed chunk position.
                ClientTerrain.put(msg.keys.get(i)[0], ChunkTile.unpack(msg.data.get(i)));
            }
        });
    }

    // ---- sync --------------------------------------------------------------

    /** Full snapshot of the marks this player is allowed to see, in the
     *  dimension they are viewing. */
    public static void syncTo(ServerPlayer player) {
        ServerLevel level = viewedLevel(player);
        if (level == null) return;
        MarkStore store = MarkStore.get(level);
        // The list is filtered per player, so the packet never carries marks this player may not
        // see.
        List<Mark> visible = Visibility.visibleTo(player, store.all());
        player.connection.send(SyncMarks.of(visible));
    }

    /** Re-send every player viewing {@code level}: after a mark is saved, removed
     *  or moderated. Only those players are touched. */
    public static void resyncLevel(ServerLevel level) {
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            // Players are matched by identity against viewedLevel. A player viewing another
            // dimension is skipped even while standing in this one, and a player standing
            // elsewhere but viewing this level is included.
            if (viewedLevel(p) == level) syncTo(p);
        }
    }

    /**
     * Tell the moderators a submission exists. Without this it would sit waiting
     * in /maq pending until someone happened to think to look.
     */
    private static void tellModerators(ServerPlayer author, Mark mark) {
        var msg = Component.literal("[Maps and Quills] " + author.getGameProfile().getName()
                + " submitted \"" + mark.label + "\" for the public map. ")
                .withStyle(ChatFormatting.GOLD);
        msg.append(Component.literal("[review]").withStyle(s -> s
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/maq pending"))));

        for (ServerPlayer p : author.server.getPlayerList().getPlayers()) {
            // The author already received their own confirmation and is not told again, even when
            // they are a moderator.
            if (p == author) continue;
            if (Visibility.isModerator(p)) p.sendSystemMessage(msg);
        }
    }

    public static void pingFactionMates(ServerPlayer sender, double x, double y, double z, int colour) {
        MinecraftServer server = sender.getServer();
        // getServer can return null, and then no ping is made.
        if (server == null) return;
        FactionProvider factions = Factions.provider();
        // This is null when the sender has no faction, and then only the sender receives the ping.
        String faction = factions.factionOf(server, sender.getUUID());

        int ttl = Config.PING_TTL_TICKS.get();
        PingOut out = new PingOut(x, y, z, colour, sender.getGameProfile().getName(), ttl);

        PingMutes mutes = PingMutes.get(server);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            // A ping lands in the dimension it was made in: there is no sense
            // putting an arrow on a map that cannot be seen.
            if (other.level() != sender.level()) continue;
            boolean sameFaction = faction != null && faction.equals(
                    factions.factionOf(server, other.getUUID()));
            // The sender receives their own ping too.
            if (other.getUUID().equals(sender.getUUID()) || sameFaction) {
                // A muted ping is not delivered at all -- the toggle is a promise
                // that a colleague's pings do not reach the screen, not merely
                // that the sound is off.
                if (!mutes.hasMuted(other.getUUID(), sender.getUUID())) {
                    other.connection.send(out);
                }
            }
        }
    }

    // ---- housekeeping -------------------------------------------------------

    /** Drop per-player state for someone leaving. */
    public static void forget(UUID player) {
        // This clears the ping cooldown, the request allowances and the viewing choice together,
        // so none of them carries over to a later session.
        LAST_PING.remove(player);
        RequestLimiter.forget(player);
        VIEWING.remove(player);
    }
}
