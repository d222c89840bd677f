package com.valrivex.warpaint.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.valrivex.warpaint.terrain.ChunkTile;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * Region atlases: the terrain of 16x16 chunks fused into one DynamicTexture,
 * so a region is one blit instead of one per chunk. Textures are registered
 * under the warpaint namespace with nearest filtering; the cache is bounded
 * by a per-frame resident budget, and a resident region whose chunks change
 * is rebuilt in place and re-uploaded.
 */
public final class RegionTextures {

    /** Chunks per side of one region. */
    public static final int CHUNKS = 16;
    /** Pixels per side of a region's texture: 16 chunks * 16 px. */
    public static final int PIXELS = 256;
    /** Fewest regions kept resident. */
    private static final int MIN_RESIDENT = 24;
    /** Most regions kept resident. */
    public static final int MAX_RESIDENT = 128;
    /**
     * Recomputed each frame by beginFrame.
     */
    private static int resident = MIN_RESIDENT;

    private static final class Entry {
        final ResourceLocation id;
        final DynamicTexture tex;
        long frame;

        Entry(ResourceLocation id, DynamicTexture tex) {
            this.id = id;
            this.tex = tex;
        }

        ResourceLocation id() { return id; }

        DynamicTexture tex() { return tex; }
    }

    /** Access-ordered: get() moves an entry to the tail, so the head is the
     * least recently drawn and trims first. */
    private static final LinkedHashMap<Long, Entry> CACHE = new LinkedHashMap<>(64, 0.75f, true);
    /** Regions whose chunks changed since last built; rebuilt on the next get. */
    private static final Set<Long> STALE = new HashSet<>();
    /** Regions found to contain no known chunk, remembered so they are not
     * rebuilt every frame. Cleared per region by {@link #invalidate}. */
    private static final Set<Long> EMPTY = new HashSet<>();
    /** Region builds allowed per frame. */
    private static final int REBUILDS_PER_FRAME = 2;

    private static int rebuildsThisFrame;
    /** Region blits issued in the previous frame. */
    private static int blitsLastFrame;
    /**
     * Blits counted so far this frame; rolled into blitsLastFrame at the next beginFrame.
     */
    private static int blits;
    private static long frame;


    /** Called once per rendered frame with how many regions this frame will
     * draw: sets the resident budget and resets the per-frame counters. */
    public static void beginFrame(int visible) {
        frame++;
        // Eight spare regions over what is visible. Visible 10 gives 24 (the floor), 50 gives 58,
        // 200 gives 128.
        int want = visible + 8;
        resident = Math.max(MIN_RESIDENT, Math.min(MAX_RESIDENT, want));
        rebuildsThisFrame = 0;
        blitsLastFrame = blits;
        blits = 0;
    }

    /** Drop least-recently-drawn regions past the resident budget. An atlas
     * drawn this frame is never freed. */
    private static void trim() {
        Iterator<Map.Entry<Long, Entry>> it = CACHE.entrySet().iterator();
        // Entries drawn this frame sit at the tail, so hitting one means the rest are current too.
        // The cache can stay over budget when more than that many draw in a frame.
        while (CACHE.size() > resident && it.hasNext()) {
            Entry e = it.next().getValue();
            if (e.frame >= frame) break;
            Minecraft.getInstance().getTextureManager().release(e.id());
            it.remove();
        }
    }

    /** Region blits issued in the previous frame. */
    public static int blitsLastFrame() {
        return blitsLastFrame;
    }


    private RegionTextures() {
    }

    /** Region coordinate of a chunk coordinate (floor: -1 chunk is -1 region). */
    public static int regionOf(int chunkCoord) {
        // Arithmetic shift floors: -1 gives -1, -17 gives -2, 15 gives 0.
        return chunkCoord >> 4;
    }

    public static long key(int regionX, int regionZ) {
        // X is masked to 32 bits so a negative X doesn't sign-extend over Z in the high half.
        return ((long) regionZ << 32) | (regionX & 0xFFFFFFFFL);
    }

    /** The region atlas to blit now, rebuilt if stale, or null if the region
     * has nothing to draw or the frame's build budget is spent before it was
     * ever built. */
    @Nullable
    public static ResourceLocation get(int rx, int rz) {
        long k = key(rx, rz);
        Entry e = CACHE.get(k);
        // Stamped even when stale, so trim won't free an atlas asked for this frame.
        if (e != null) e.frame = frame;
        if (e != null && !STALE.contains(k)) { blits++; return e.id(); }
        // Known-empty regions cost a set lookup, not a failed build.
        if (e == null && EMPTY.contains(k) && !STALE.contains(k)) return null;
        // Budget spent: a stale resident keeps serving its last atlas for the
        // rest of the frame; an unbuilt region draws nothing.
        if (rebuildsThisFrame >= REBUILDS_PER_FRAME && e != null) {
            blits++;
            return e.id();
        }
        // Unbuilt with no budget left: nothing this frame; it is tried again on a later get.
        if (rebuildsThisFrame >= REBUILDS_PER_FRAME) return null;
        rebuildsThisFrame++;
        // Flags are cleared before building; a change marked after this point makes the region
        // stale again.
        STALE.remove(k);
        EMPTY.remove(k);

        final var img = new NativeImage(PIXELS, PIXELS, true);
        // Cleared to fully transparent, so missing chunks show through.
        img.fillRect(0, 0, PIXELS, PIXELS, 0);
        boolean any = false;
        for (int lz = 0; lz < CHUNKS; lz++) {
            for (int lx = 0; lx < CHUNKS; lx++) {
                long ck = ChunkPos.asLong(rx * CHUNKS + lx, rz * CHUNKS + lz);
                int[] argb = ClientTerrain.colours(ck);
                if (argb == null) continue;
                any = true;
                // colours() is ARGB; NativeImage wants ABGR, so red and blue
                // are swapped. Fully transparent cells are left clear.
                int ox = lx * ChunkTile.SIZE;
                int oz = lz * ChunkTile.SIZE;
                for (int px = 0; px < ChunkTile.SIZE; px++) {
                    for (int pz = 0; pz < ChunkTile.SIZE; pz++) {
                        int c = argb[ChunkTile.index(px, pz)];
                        // Cells with zero alpha are skipped and keep the transparent clear.
                        if (c >>> 24 != 0) {
                            int a = c >>> 24, r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                            img.setPixelRGBA(ox + px, oz + pz, (a << 24) | (b << 16) | (g << 8) | r);
                        }
                    }
                }
            }
        }
        // Remembered as empty, and any atlas it had is released and dropped.
        if (!any) { EMPTY.add(k); img.close(); if (e != null) { Minecraft.getInstance().getTextureManager().release(e.id()); CACHE.remove(k); } return null; }

        if (e != null) {
            // Re-upload the existing texture so its id stays valid.
            e.tex().setPixels(img);
            // Rebuilt in place, so the id callers already hold keeps pointing at current pixels.
            e.tex().upload();
            blits++;
            return e.id();
        }
        var id = ResourceLocation.fromNamespaceAndPath("warpaint",
                "region/" + Long.toUnsignedString(k));
        var tex = new DynamicTexture(img);
        // No blur and no mipmaps: terrain pixels stay sharp when scaled.
        tex.setFilter(false, false);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        var fresh = new Entry(id, tex);
        fresh.frame = frame;
        // Stamped with this frame before trim, so the new atlas is never the one freed.
        CACHE.put(k, fresh);
        trim();
        blits++;
        return id;
    }

    /** A chunk changed: mark its region for rebuild on the next get. Nothing
     * is built here. */
    public static void invalidate(long chunkKey) {
        STALE.add(key(regionOf(ChunkPos.getX(chunkKey)),
                regionOf(ChunkPos.getZ(chunkKey))));
    }

    public static void clear() {
        // Every registered atlas is released before the maps are emptied.
        for (var e : CACHE.values()) Minecraft.getInstance().getTextureManager().release(e.id());
        CACHE.clear();
        STALE.clear();
        EMPTY.clear();
    }

    public static int cached() {
        return CACHE.size();
    }
}
