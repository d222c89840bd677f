package com.valrivex.warpaint.terrain;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Warpaint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The regions of one dimension, one file per region.
 *
 * <p>Only a limited number of regions stand in memory at once; the rest live as ordinary files. When
 * the limit is passed, the least recently used region leaves memory, written back first if it changed.
 */
@EventBusSubscriber(modid = "warpaint")
public final class TerrainFiles {

    /**
     * The config throws IllegalStateException when it is read before it has loaded. In that case
     * the cap falls back to 48.
     */
    private static int residentCap() {
        try {
            return Config.RESIDENT_REGIONS.getAsInt();
        } catch (IllegalStateException notLoadedYet) {

            return 48;
        }
    }

    /**
     * With a single writer thread, writes land in the order they were queued. The thread is a
     * daemon and will not keep the JVM alive, which is why drain waits at shutdown.
     */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Maps and Quills terrain writer");
                t.setDaemon(true);
                return t;
            });

    /** Loads region files off the server thread. */
    private static final java.util.concurrent.ExecutorService READ =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Maps and Quills terrain reader");
                t.setDaemon(true);
                return t;
            });

    /**
     * Regions handed to the writer but not yet on disk. The reader consults this so a region is never
     * loaded from a file an earlier write has not finished replacing.
     */
    private static final Map<Path, CompoundTag> PENDING = new ConcurrentHashMap<>();

    private static final Map<ResourceKey<Level>, TerrainFiles> OPEN = new ConcurrentHashMap<>();

    private final Path dir;
    private final String suffix;

    /** Whether this dimension has a ceiling. */
    private final boolean roofed;

    /** LRU: the regions currently in memory, most recently used last. */
    private final LinkedHashMap<Long, TerrainRegion> resident = new LinkedHashMap<>(64, 0.75f, true);

    /** Reads in flight, by key, so two callers never read the same file twice. */
    private final Map<Long, CompletableFuture<TerrainRegion>> loading = new HashMap<>();

    private TerrainFiles(ServerLevel level, String suffix) {
        this.dir = dataFolder(level);
        this.suffix = suffix;
        this.roofed = level.dimensionType().hasCeiling();
    }

    /**
     * The suffix of the first call for a dimension sticks. Later calls get the same instance
     * whatever suffix they pass.
     */
    static TerrainFiles of(ServerLevel level, String suffix) {
        return OPEN.computeIfAbsent(level.dimension(), k -> new TerrainFiles(level, suffix));
    }

    /**
     * Where a dimension keeps its saved data, whether it is open yet or not. Computed rather than
     * cached: the cache is cleared when a level unloads, so a late caller must still find the folder.
     */
    static Path dataFolder(ServerLevel level) {
        return DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("data");
    }

    /** The region's heights, loading the file if it is not in memory. Blocks the caller until it is. */
    synchronized TerrainRegion region(int rx, int rz) {
        long key = TerrainIndex.key(rx, rz);
        TerrainRegion r = resident.get(key);
        if (r != null) return r;

        // A read already started by load or regionIfLoaded is joined, not repeated. Otherwise the
        // file is read on the calling thread with the lock held.
        CompletableFuture<TerrainRegion> reading = loading.remove(key);
        r = reading != null ? reading.join() : readRegion(rx, rz);
        install(key, r);
        return r;
    }

    /**
     * The region only if it is ready now, without waiting. A region still being read answers
     * {@code null}; its read is started if it was not already.
     */
    @Nullable
    synchronized TerrainRegion regionIfLoaded(int rx, int rz) {
        long key = TerrainIndex.key(rx, rz);
        TerrainRegion r = resident.get(key);
        if (r != null) return r;

        CompletableFuture<TerrainRegion> reading = startRead(key, rx, rz);
        // The unfinished future stays in loading, so a later call picks it up.
        if (!reading.isDone()) return null;

        loading.remove(key);
        r = reading.join();
        install(key, r);
        return r;
    }

    /** Start bringing a region in without waiting for it. Resolves at once if it is already here. */
    synchronized CompletableFuture<?> load(int rx, int rz) {
        long key = TerrainIndex.key(rx, rz);
        if (resident.containsKey(key)) return CompletableFuture.completedFuture(null);
        return startRead(key, rx, rz);
    }

    /** Must be called with the lock held. */
    private CompletableFuture<TerrainRegion> startRead(long key, int rx, int rz) {
        // The lock must be held because loading is a plain HashMap.
        return loading.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> readRegion(rx, rz), READ));
    }

    private TerrainRegion readRegion(int rx, int rz) {
        try {
            CompoundTag tag = read(file(rx, rz));
            // A missing file gives an empty region, as does a file that cannot be read.
            return tag == null ? new TerrainRegion() : TerrainRegion.load(tag, roofed);
        } catch (RuntimeException e) {
            Warpaint.LOG.warn("Maps and Quills: could not load terrain region {},{}, it will be surveyed again.",
                    rx, rz, e);
            return new TerrainRegion();
        }
    }

    private void install(long key, TerrainRegion r) {
        resident.put(key, r);

        int cap = residentCap();
        while (resident.size() > cap) {
            // The map keeps access order, so the first entry is the least recently used. The
            // region just installed is last and survives unless the cap is below 1.
            Map.Entry<Long, TerrainRegion> eldest = resident.entrySet().iterator().next();
            resident.remove(eldest.getKey());
            // A clean region is dropped without writing, because its file already holds it.
            if (eldest.getValue().dirty()) {
                writeRegion(eldest.getKey(), eldest.getValue());
            }
        }
    }

    private Path file(int rx, int rz) {
        return dir.resolve(TerrainRegion.fileName(suffix, rx, rz) + ".dat");
    }

    private void writeRegion(long key, TerrainRegion r) {
        // The tag is taken before the region is marked clean. The disk write itself happens later,
        // on the writer thread.
        CompoundTag inner = r.save();
        r.clean();
        write(file(TerrainIndex.rx(key), TerrainIndex.rz(key)), inner);
    }

    /** Write everything in memory that has changed. */
    synchronized void saveAll() {
        for (Map.Entry<Long, TerrainRegion> e : resident.entrySet()) {
            if (e.getValue().dirty()) writeRegion(e.getKey(), e.getValue());
        }
    }

    /** How many regions stand in memory at the moment. */
    synchronized int resident() {
        return resident.size();
    }

    /**
     * A region's heights tag, the {@code "data"} compound of a write still pending or of the file.
     * Null when nothing is saved or the file cannot be read.
     */
    @Nullable
    static CompoundTag read(Path file) {

        // A queued or in-progress write takes precedence over the file, which may still hold older
        // contents.
        CompoundTag pending = PENDING.get(file);
        if (pending != null) return pending.getCompound("data");
        if (!Files.isRegularFile(file)) return null;
        try {

            // No size limit is applied when reading.
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data");
        } catch (IOException | RuntimeException e) {
            Warpaint.LOG.warn("Maps and Quills: could not read {}, it will be surveyed again.", file, e);
            return null;
        }
    }

    /**
     * Queue a region's heights to be written. Returns immediately: the compression and the disk write
     * happen on a background thread, through a temporary file moved into place.
     */
    static void write(Path file, CompoundTag inner) {
        CompoundTag whole = new CompoundTag();
        whole.put("data", inner);
        NbtUtils.addCurrentDataVersion(whole);
        // The tag is registered before it is queued, so a read made right after this call already
        // sees it.
        PENDING.put(file, whole);
        IO.execute(() -> {
            try {

                Files.createDirectories(file.getParent());
                // The data goes to a sibling .tmp file that is then moved over the target, so a
                // reader never opens a partly written file.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                NbtIo.writeCompressed(whole, tmp);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                Warpaint.LOG.error("Maps and Quills: could not write {}", file, e);
            } finally {
                // The two-argument remove drops only this tag. A newer write queued for the same
                // file in the meantime keeps its entry.
                PENDING.remove(file, whole);
            }
        });
    }

    /** Wait, up to a minute, for every queued write to reach disk. */
    static void drain() {
        try {
            // This empty task runs after every write queued before it, because the writer has only
            // one thread.
            IO.submit(() -> {
            }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            Warpaint.LOG.error("Maps and Quills: terrain writer did not finish in time.", e);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Level lifecycle. Saving and unloading write back the dimension's changed regions and overviews.

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        TerrainFiles f = OPEN.get(level.dimension());
        if (f != null) f.saveAll();

        TerrainOverview.saveAll(level);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The dimension is removed before saving, so a later of() call opens a fresh instance.
        TerrainFiles f = OPEN.remove(level.dimension());
        if (f != null) f.saveAll();

        TerrainOverview.saveAll(level);
        TerrainOverview.forget(level.dimension());
        TerrainSampler.forget(level.dimension());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {

        // Iterates over a copy of the values, then clears the map.
        List<TerrainFiles> all = new ArrayList<>(OPEN.values());
        for (TerrainFiles f : all) f.saveAll();
        OPEN.clear();
        TerrainOverview.forgetAll();

        // Without this wait, the daemon writer could be cut off with writes unfinished as the JVM
        // exits.
        drain();
    }
}
