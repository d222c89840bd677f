package com.valrivex.warpaint.fog;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.faction.MapShares;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * What has been seen, folded by faction. Stored per level.
 *
 * <p>One bitset per 32×32-chunk region, 1024 bits = {@code long[16]}, keyed by the encoded region.
 *
 * <p>{@link Viewer} assembles the fog mask for one player: their own map OR everything shared with them.
 */
@EventBusSubscriber(modid = "warpaint")
public final class Exploration extends SavedData {

	private static final String FILE = "warpaint_explored";
	private static final int WORDS = 16; // 1024 bits

	/** owner-key → encoded region → explored bits */
	private final Map<String, Map<Long, long[]>> explored = new HashMap<>();

	public static Exploration get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Exploration::new, Exploration::load), FILE);
	}

	// ─── geometry ────────────────────────────────────────────────────────────────

	public static boolean enabled() {
		return Config.FOG_ENABLED.get();
	}

	/** Encodes region coordinates into one {@code long}: z in the high 32 bits, x in the low 32 bits. */
	public static long regionKey(int rx, int rz) {
		// The mask stops a negative x from sign-extending over z. For example, rx=-1, rz=0 gives
		// 0x00000000FFFFFFFF; unmasked it would be -1, which has all bits set.
		return ((long) rz << 32) | (rx & 0xFFFFFFFFL);
	}

	/** Region key of a chunk long key. */
	public static long regionOfChunk(long chunkKey) {
		// The arithmetic shift floors, so chunk x=-1 falls in region -1, not region 0.
		return regionKey(ChunkPos.getX(chunkKey) >> 5, ChunkPos.getZ(chunkKey) >> 5);
	}

	/** Bit index of a chunk within its region. */
	private static int bit(int cx, int cz) {
		// Masking gives a local coordinate of 0..31 even for negatives, so the index is 0..1023.
		// For example, cx=-1, cz=2 gives 2*32+31=95, which is word 1, bit 31.
		return (cz & 31) * 32 + (cx & 31);
	}

	/** Who a player's own map is held under, before they found a faction. */
	private static String personal(UUID player) {
		// The "p:" prefix is how the tick and factionsHeld tell personal maps from faction maps.
		return "p:" + player;
	}

	/** The map a player reads and writes: their faction's, or their own if they have none. */
	public static String ownerOf(MinecraftServer server, UUID player) {
		String f = Factions.provider().factionOf(server, player);
		// An empty faction id counts as no faction.
		return f == null || f.isEmpty() ? personal(player) : f;
	}

	// ─── tick ────────────────────────────────────────────────────────────────────

	private static int tick;

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		// Runs once every 20 ticks. The counter advances even while fog is off.
		if (++tick % 20 != 0 || !enabled()) return;
		MinecraftServer server = event.getServer();

		int radius = Config.FOG_REVEAL_RADIUS.get();
		// A non-positive setting means the server view distance is used. The result is clamped to
		// 2..32; at 32, each pass touches 65×65 = 4225 chunks per player.
		if (radius <= 0) radius = server.getPlayerList().getViewDistance();
		radius = Math.max(2, Math.min(32, radius));

		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			if (p.isSpectator()) continue;
			if (!(p.level() instanceof ServerLevel level)) continue;
			Exploration ex = get(level);
			String owner = ownerOf(server, p.getUUID());
			// Carry a personal map over into the faction's once the player is in a faction.
			if (!owner.startsWith("p:")) ex.fold(personal(p.getUUID()), owner);
			// Storage is per level, so only the dimension the player is in gets revealed.
			ex.reveal(owner, p.chunkPosition(), radius);
		}
	}

	private void fold(String from, String into) {
		Map<Long, long[]> mine = explored.remove(from);
		if (mine == null) return;
		Map<Long, long[]> theirs = explored.computeIfAbsent(into, k -> new HashMap<>());
		for (var e : mine.entrySet()) {
			long[] t = theirs.computeIfAbsent(e.getKey(), k -> new long[WORDS]);
			// The merge is an OR, so folding never clears chunks already explored by the target.
			for (int i = 0; i < WORDS; i++) t[i] |= e.getValue()[i];
		}
		setDirty();
	}

	/** Sets the bits for every chunk within Chebyshev {@code radius} of {@code at}. */
	private void reveal(String owner, ChunkPos at, int radius) {
		Map<Long, long[]> map = explored.computeIfAbsent(owner, k -> new HashMap<>());
		boolean changed = false;
		// cz>>5 stays within ±2^26, so no real key has Long.MIN_VALUE's high word; the sentinel
		// never matches.
		long lastRegion = Long.MIN_VALUE;
		long[] words = null;
		for (int cz = at.z - radius; cz <= at.z + radius; cz++) {
			for (int cx = at.x - radius; cx <= at.x + radius; cx++) {
				long rk = regionKey(cx >> 5, cz >> 5);
				// The region array is cached, so a map lookup happens only when the scan crosses a
				// region border.
				if (rk != lastRegion) {
					lastRegion = rk;
					words = map.computeIfAbsent(rk, k -> new long[WORDS]);
				}
				int b = bit(cx, cz);
				long m = 1L << (b & 63);
				// The data is marked dirty only when a new bit is set, so a player standing still
				// does not force a save.
				if ((words[b >> 6] & m) == 0) {
					words[b >> 6] |= m;
					changed = true;
				}
			}
		}
		if (changed) setDirty();
	}

	// ─── faction events ──────────────────────────────────────────────────────────

	/** Carry every region explored under {@code from} over to {@code to}, and forget {@code from}. */
	public static void rename(MinecraftServer server, String from, String to) {
		for (ServerLevel level : server.getAllLevels()) {
			Exploration ex = get(level);
			// fold ORs into any map already held under {@code to}.
			if (ex.explored.containsKey(from)) ex.fold(from, to);
		}
	}

	/** {@code faction} disbanded: its map goes with it. */
	public static void forget(MinecraftServer server, String faction) {
		for (ServerLevel level : server.getAllLevels()) {
			Exploration ex = get(level);
			if (ex.explored.remove(faction) != null) ex.setDirty();
		}
	}

	/** Every faction that holds an explored map in any level. */
	public static Set<String> factionsHeld(MinecraftServer server) {
		Set<String> out = new HashSet<>();
		for (ServerLevel level : server.getAllLevels()) {
			for (String k : get(level).explored.keySet()) {
				// Personal maps are left out.
				if (!k.startsWith("p:")) out.add(k);
			}
		}
		return out;
	}

	// ─── the read model ──────────────────────────────────────────────────────────

	/**
	 * What one player has seen: their own map, plus every map shared with them.
	 */
	public static final class Viewer {
		/** Each map that counts: the viewer's own, then whatever is shared with them. Null when fog is off — that is not the same as nothing being viewable. */
		@Nullable final List<Map<Long, long[]>> maps;

		/** The viewer's faction, or null if they have none. */
		public final @Nullable String faction;

		/** Identifies which maps make up this view: the owners joined by {@code |}, or {@code *} when fog is off. */
		public final String id;

		Viewer(@Nullable List<Map<Long, long[]>> maps, @Nullable String faction, String id) {
			this.maps = maps;
			this.faction = faction;
			this.id = id;
		}

		/** Fog is off: everything is visible. */
		public boolean all() {
			return maps == null;
		}

		public boolean sees(long chunkKey) {
			if (maps == null) return true;
			int cx = ChunkPos.getX(chunkKey), cz = ChunkPos.getZ(chunkKey);
			long rk = regionKey(cx >> 5, cz >> 5);
			int b = bit(cx, cz);
			for (Map<Long, long[]> m : maps) {
				long[] w = m.get(rk);
				if (w != null && (w[b >> 6] & (1L << (b & 63))) != 0) return true;
			}
			return false;
		}

		/** The union over every map that counts, for one region. Null when fog is off or nothing is explored there. */
		public @Nullable long[] mask(long regionKey) {
			// Null here also means nothing is explored, so callers must check all() first to tell
			// fog-off apart.
			if (maps == null) return null;
			long[] out = null;
			for (Map<Long, long[]> m : maps) {
				long[] w = m.get(regionKey);
				if (w == null) continue;
				// A fresh array is used, so callers never write into stored bits.
				if (out == null) out = new long[WORDS];
				for (int i = 0; i < WORDS; i++) out[i] |= w[i];
			}
			return out;
		}

		/** Anything explored at all in that region? */
		public boolean anyIn(long regionKey) {
			if (maps == null) return true;
			long[] m = mask(regionKey);
			if (m == null) return false;
			// A region entry can exist with no bits set, for example from loaded data, so the
			// words are checked.
			for (long w : m) if (w != 0) return true;
			return false;
		}
	}

	public static Viewer viewer(ServerPlayer player, ServerLevel level) {
		return viewer(player.server, player.getUUID(), level);
	}

	public static Viewer viewer(MinecraftServer server, UUID player, ServerLevel level) {
		String faction = Factions.provider().factionOf(server, player);
		// Normalised so an empty id means no faction, as in ownerOf.
		if (faction != null && faction.isEmpty()) faction = null;
		if (!enabled()) return new Viewer(null, faction, "*");

		Exploration ex = get(level);
		// Own map first, then the maps shared with the viewer's faction.
		Set<String> owners = new LinkedHashSet<>();
		owners.add(ownerOf(server, player));
		// Shares are looked up by faction only, so a player without one sees just their personal
		// map.
		if (faction != null) owners.addAll(MapShares.get(server).sharedWith(faction));

		List<Map<Long, long[]>> maps = new ArrayList<>();
		for (String o : owners) {
			Map<Long, long[]> m = ex.explored.get(o);
			// Owners with nothing explored in this level are skipped here but still count in the
			// id.
			if (m != null) maps.add(m);
		}
		return new Viewer(maps, faction, String.join("|", owners));
	}

	// ─── storage ─────────────────────────────────────────────────────────────────

	private static Exploration load(CompoundTag tag, HolderLookup.Provider registries) {
		Exploration ex = new Exploration();
		for (String owner : tag.getAllKeys()) {
			CompoundTag o = tag.getCompound(owner);
			long[] keys = o.getLongArray("r");
			long[] bits = o.getLongArray("b");
			// Skip an owner whose bit array does not match its region count.
			if (bits.length != keys.length * WORDS) continue;
			Map<Long, long[]> map = new HashMap<>();
			for (int i = 0; i < keys.length; i++) {
				long[] w = new long[WORDS];
				System.arraycopy(bits, i * WORDS, w, 0, WORDS);
				map.put(keys[i], w);
			}
			ex.explored.put(owner, map);
		}
		return ex;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		for (var e : explored.entrySet()) {
			Map<Long, long[]> map = e.getValue();
			long[] keys = new long[map.size()];
			// These are parallel arrays: region i's words sit at bits[i*16 .. i*16+15]. Load reads
			// them back in pairs, so map order does not matter.
			long[] bits = new long[map.size() * WORDS];
			int i = 0;
			for (var r : map.entrySet()) {
				keys[i] = r.getKey();
				System.arraycopy(r.getValue(), 0, bits, i * WORDS, WORDS);
				i++;
			}
			CompoundTag o = new CompoundTag();
			o.putLongArray("r", keys);
			o.putLongArray("b", bits);
			tag.put(e.getKey(), o);
		}
		return tag;
	}
}
