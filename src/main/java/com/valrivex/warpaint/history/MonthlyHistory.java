package com.valrivex.warpaint.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valrivex.warpaint.Warpaint;
import com.valrivex.warpaint.bridge.WebsiteBridge;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.Claims;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.ChunkTile;
import com.valrivex.warpaint.terrain.TerrainShading;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Holds the Warborn year frame by frame, and is where the map stops being a live thing and
 * starts being history.
 *
 * <p>Calendar months so a month is the same length whatever the moon does.</p>
 *
 * <p>Quiet by nature: a frame sealed with nothing changed is a frame wasted, so a month
 * that saw no terrain change does not touch the website at all.</p>
 *
 * <p>Frames are held until {@link WebsiteBridge} confirms they have arrived.</p>
 */
@EventBusSubscriber(modid = "warpaint")
public final class MonthlyHistory extends SavedData {

    /**
     * Save name under each level's data storage, so every dimension keeps its own history.
     */
    public static final String FILE = "warpaint_history";

    /**
     * At the normal 20 ticks a second, this is about one check a second.
     */
    private static final int CHECK_EVERY_TICKS = 20;

    /**
     * Far more chunks than any map changes inside a single Warborn month, but a hard ceiling
     * keeps a runaway from writing an unbounded world save.
     */
    private static final int MAX_CHUNKS_PER_MONTH = 40_000;

    /**
     * Months kept while the site is unreachable. The oldest is dropped rather than let the
     * save grow without limit.
     */
    private static final int MAX_UNSENT = 2;

    /** How long a month is held before it is sent again for lack of confirmation. */
    private static final long RESEND_AFTER_MS = 10 * 60 * 1000L;

    /**
     * Shared by all levels, because one tick event walks every level. Only every 20th server tick
     * goes any further.
     */
    private static int checkTick;

    /** The month the live frame is for. */
    private int liveMonth;

    /**
     * The first overworld day the live month covers.
     *
     * <p>The Warborn month is calendar, so its day within it is reckoned from here; without
     * it there is no date to write on a frame.</p>
     */
    private long monthStartDay;

    /**
     * Insertion-ordered and free of duplicates. seal walks it in this order, so keys[i] and
     * rgb.get(i) describe the same chunk, and save writes it back in the same order.
     */
    private final Set<Long> changed = new LinkedHashSet<>();

    /** Oldest first. */
    private final List<SealedMonth> unsent = new ArrayList<>();

    /**
     * Epoch millis of the last send. Setting it to 0 lets the next flush send at once, because now
     * - 0 always exceeds RESEND_AFTER_MS.
     */
    private long lastSentAt;

    /**
     * The connection the last send went out on.
     *
     * <p>A new connection is a reason to send again at once rather than to wait out the
     * resend timer.</p>
     */
    private long lastSentConnection;

    /**
     * One month sealed and waiting on the site.
     *
     * <p>Carries everything needed to paint the frame, and who held the land that month. Nothing
     * here reads the world at send time: the world has since moved on.</p>
     *
     * @param keys    packed chunk keys
     * @param rgb     one colour blob per chunk, in the same order
     * @param claims  {@code layer -> {holders:[{id, name, colour, chunks:[..]}], seats:[..]}}
     * @param roll    the snapshot of who the factions and colonies were
     */
    public record SealedMonth(int monthKey, long[] keys, List<byte[]> rgb, String claims, String roll) {
    }

    /* ------------------------------------------------------------------ */
    /* storage                                                            */
    /* ------------------------------------------------------------------ */

    public static MonthlyHistory get(ServerLevel level) {
        // One instance per level, loaded on first use and created empty if the file is absent.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(MonthlyHistory::new, MonthlyHistory::load), FILE);
    }

    private static MonthlyHistory load(CompoundTag tag, HolderLookup.Provider registries) {
        MonthlyHistory h = new MonthlyHistory();
        // A save without this tag reads 0, which onTick takes as a history that has not started
        // yet.
        h.liveMonth = tag.getInt("live");
        h.monthStartDay = tag.getLong("startDay");
        for (long k : tag.getLongArray("changed")) h.changed.add(k);

        ListTag months = tag.getList("unsent", Tag.TAG_COMPOUND);
        for (int i = 0; i < months.size(); i++) {
            CompoundTag m = months.getCompound(i);
            long[] keys = m.getLongArray("k");
            ListTag pixels = m.getList("p", Tag.TAG_BYTE_ARRAY);
            List<byte[]> rgb = new ArrayList<>(pixels.size());
            // The cast holds because the list was read as TAG_BYTE_ARRAY. Entry j here belongs to
            // key j in "k".
            for (int j = 0; j < pixels.size(); j++) rgb.add(((ByteArrayTag) pixels.get(j)).getAsByteArray());
            h.unsent.add(new SealedMonth(m.getInt("m"), keys, rgb, m.getString("c"), m.getString("r")));
        }
        // This runs before the trim, so with no site configured every held month goes, not only
        // the overflow.
        if (!h.unsent.isEmpty() && !WebsiteBridge.configured()) {
            // Months held for a website that is no longer configured will never be sent.
            Warpaint.LOG.info("Maps and Quills: dropping {} sealed month(s) held for a website, none is configured.", h.unsent.size());
            h.unsent.clear();
            h.setDirty();
        }
        // Oldest first, so index 0 is the one given up. Four held with a cap of 2 drops the first
        // two.
        while (h.unsent.size() > MAX_UNSENT) {
            h.unsent.remove(0);
            h.setDirty();
        }
        return h;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("live", liveMonth);
        tag.putLong("startDay", monthStartDay);

        long[] out = new long[changed.size()];
        int n = 0;
        for (long k : changed) out[n++] = k;
        tag.putLongArray("changed", out);

        ListTag months = new ListTag();
        for (SealedMonth m : unsent) {
            CompoundTag t = new CompoundTag();
            t.putInt("m", m.monthKey());
            t.putLongArray("k", m.keys());
            ListTag pixels = new ListTag();
            for (byte[] b : m.rgb()) pixels.add(new ByteArrayTag(b));
            t.put("p", pixels);
            t.putString("c", m.claims());
            t.putString("r", m.roll());
            months.add(t);
        }
        tag.put("unsent", months);
        return tag;
    }

    /* ------------------------------------------------------------------ */
    /* recording                                                          */
    /* ------------------------------------------------------------------ */

    /**
     * Note that this chunk's colours have changed since the last frame.
     *
     * <p>Set, not a series: a chunk touched twenty times in a month is sent once, at the end,
     * holding what it settled into.</p>
     */
    public static void recordChange(ServerLevel level, ChunkPos pos) {
        MonthlyHistory h = get(level);
        // At the ceiling a new chunk is ignored for the rest of the month; nothing already noted
        // is evicted.
        if (h.changed.size() >= MAX_CHUNKS_PER_MONTH) return;
        // add returns false for a chunk already noted, so repeats do not mark the save dirty.
        if (h.changed.add(pos.toLong())) h.setDirty();
    }

    /* ------------------------------------------------------------------ */
    /* the month turning over                                             */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (++checkTick % CHECK_EVERY_TICKS != 0) return;

        MinecraftServer server = event.getServer();
        int now = WarbornCalendar.currentMonthKey();

        for (ServerLevel level : server.getAllLevels()) {
            MonthlyHistory h = get(level);

            // continue skips flush for this level on this pass; the next check runs it.
            if (h.liveMonth == 0) {
                // First ever look: this month is whatever was painted before Warpaint ran, and
                // there is nothing true to say about it. Start the year fresh.
                h.liveMonth = now;
                h.monthStartDay = OverworldReckoning.dayOf(level.getDayTime());
                h.setDirty();
                continue;
            } else if (h.liveMonth != now) {
                // Seal before liveMonth moves on, so the frame is filed under the month its
                // changes belong to.
                h.seal(level, h.liveMonth);
                h.liveMonth = now;
                h.monthStartDay = OverworldReckoning.dayOf(level.getDayTime());
                h.setDirty();
                // The new month starts clean, so every client may go back to painting it.
                WarpaintNet.broadcastReckoning(level);
            }
            // This runs on every check, not only at a turnover, so a held month is retried and a
            // new connection is served.
            h.flush(level);
        }
    }

    /**
     * Close out the month that just ended.
     *
     * <p>Nothing changed? There is no frame to send and claiming otherwise would put a blank
     * month in the gallery.</p>
     */
    private void seal(ServerLevel level, int monthKey) {
        // Cleared here as well, so the set does not carry into the next month.
        if (!WebsiteBridge.configured()) {
            // Without a configured website nothing is ever sent, so the month is not held.
            changed.clear();
            return;
        }

        if (changed.isEmpty()) {
            Warpaint.LOG.info("Warpaint: {} ended with no change to the map.", WarbornCalendar.label(monthKey));
            return;
        }

        TerrainStore store = TerrainStore.get(level);
        long[] keys = new long[changed.size()];
        List<byte[]> rgb = new ArrayList<>(changed.size());

        int n = 0;
        for (long key : changed) {
            byte[] packed = store.getPacked(key);
            // A noted chunk with no stored terrain is left out entirely, key and colour both, so
            // the two lists stay aligned.
            if (packed == null) continue;
            keys[n++] = key;
            // Shade on the server, the way the client paints: the site is handed the colours the
            // players saw, rather than being asked to re-derive them.
            rgb.add(TerrainShading.shadeToRgb(ChunkTile.unpack(packed)));
        }
        // Every noted chunk lacked terrain, so there is no frame, the same as an empty month.
        if (n == 0) {
            changed.clear();
            return;
        }
        // keys was sized for every noted chunk. With 5 noted and 2 missing, it is cut to length 3.
        if (n < keys.length) {
            long[] trimmed = new long[n];
            System.arraycopy(keys, 0, trimmed, 0, n);
            keys = trimmed;
        }

        // Claims go in with every frame: the chunks themselves carry no owner.
        Claims.invalidate(level);

        // And so does who held the land, and with whom they stood.
        JsonObject roll = Roll.snapshot(level);

        // Sealing a month already held replaces it, so one month never has two frames waiting.
        unsent.removeIf(m -> m.monthKey() == monthKey);
        unsent.add(new SealedMonth(monthKey, keys, rgb, claimsAsJson(level), roll.toString()));

        // Keep only the most recent months and let the rest go.
        while (unsent.size() > MAX_UNSENT) {
            // Dropped before any confirmation arrives, so a site that stays away across more than
            // two month ends loses the oldest frames.
            SealedMonth dropped = unsent.remove(0);
            Warpaint.LOG.warn("Maps and Quills: the website never confirmed {}; dropping it to keep the save small.",
                    WarbornCalendar.label(dropped.monthKey()));
        }
        lastSentAt = 0L; // a fresh month is not to wait behind one that is stuck

        changed.clear();
        Warpaint.LOG.info("Warpaint: sealed {} with {} changed chunks and {} in {}.",
                WarbornCalendar.label(monthKey), n, Roll.describe(roll), level.dimension().location());
    }

    /** Seal the live month now rather than waiting for the clock to ring it. */
    public void sealNow(ServerLevel level) {
        // liveMonth is not advanced and changed is cleared. At the turnover, the clock's seal of
        // the same key finds nothing and returns, unless more chunks changed in between; in that
        // case it replaces this frame.
        seal(level, liveMonth);
        setDirty();
        flush(level);
    }

    /**
     * The claims that existed right now, in the shape the gallery is sent.
     *
     * <p>{@code {layer:{"holders":[{"id","name","colour","chunks":[..]}],"seats":[..]}}}</p>
     */
    public static String claimsAsJson(ServerLevel level) {
        JsonObject out = new JsonObject();
        for (var layer : Claims.of(level).entrySet()) {
            Map<String, JsonArray> chunksOf = new LinkedHashMap<>();
            Map<String, Claim> anyOf = new LinkedHashMap<>();
            JsonArray cores = new JsonArray();
            for (var e : layer.getValue().entrySet()) {
                Claim c = e.getValue();
                // Each owner appears once per layer, holding every chunk key of its claims.
                chunksOf.computeIfAbsent(c.owner(), o -> new JsonArray()).add(e.getKey());
                // The holder's id, name and colour come from the first claim seen for that owner.
                // Later claims by the same owner only add chunk keys.
                anyOf.putIfAbsent(c.owner(), c);
                // Seats are the chunk keys of core claims, listed per layer rather than per
                // holder.
                if (c.core()) cores.add(e.getKey());
            }
            JsonArray holders = new JsonArray();
            for (var e : chunksOf.entrySet()) {
                Claim c = anyOf.get(e.getKey());
                JsonObject h = new JsonObject();
                h.addProperty("id", c.owner());
                h.addProperty("name", c.name());
                h.addProperty("colour", c.colour());
                h.add("chunks", e.getValue());
                holders.add(h);
            }
            JsonObject l = new JsonObject();
            l.add("holders", holders);
            l.add("seats", cores);
            out.add(layer.getKey().id(), l);
        }
        return out.toString();
    }

    /**
     * Try to deliver the oldest month the site has not confirmed.
     *
     * <p>Called about once a second, so it has to do nothing cheaply when there is nothing to do.</p>
     */
    private void flush(ServerLevel level) {
        if (unsent.isEmpty()) return;
        if (WebsiteBridge.state() != WebsiteBridge.State.CONNECTED) return;

        // Send when a frame is owed, and otherwise only again once the last one has waited out
        // its chance to be confirmed on this connection. A new connection sends at once.
        long now = System.currentTimeMillis();
        long connection = WebsiteBridge.connectedAt();
        // On the same connection, wait until 600,000 ms (ten minutes) have passed since the last
        // send. A change of connection skips the wait.
        if (connection == lastSentConnection && now - lastSentAt < RESEND_AFTER_MS) return;
        // Recorded before sending, so the next attempt waits out the timer whatever this send's
        // outcome.
        lastSentConnection = connection;
        lastSentAt = now;

        // Only the oldest month goes out; the one behind it waits for this one's acknowledgement.
        SealedMonth m = unsent.get(0);
        WebsiteBridge.sendSealedMonth(level.dimension().location().toString(), m);
    }

    /**
     * The site has the month; forget we held it.
     *
     * <p>Matched by month and dimension.</p>
     */
    public static void acknowledged(MinecraftServer server, String dimension, int monthKey) {
        for (ServerLevel level : server.getAllLevels()) {
            // Compared against the resource-location string, e.g. "minecraft:overworld", the same
            // form flush sends.
            if (!level.dimension().location().toString().equals(dimension)) continue;
            MonthlyHistory h = get(level);
            // An acknowledgement for a month that is not held changes nothing.
            if (h.unsent.removeIf(m -> m.monthKey() == monthKey)) {
                h.setDirty();
                h.lastSentAt = 0L; // the one behind it is owed its turn at once
                Warpaint.LOG.info("Warpaint: the site has {}; dropping our copy.", WarbornCalendar.label(monthKey));
            }
        }
    }

    /* ------------------------------------------------------------------ */

    public int liveMonth() { return liveMonth; }

    /** The first overworld day of the live Warborn month. */
    public long monthStartDay() { return monthStartDay; }

    /**
     * Capped at MAX_CHUNKS_PER_MONTH.
     */
    public int changedThisMonth() { return changed.size(); }

    public int monthsAwaitingTheSite() { return unsent.size(); }
}
