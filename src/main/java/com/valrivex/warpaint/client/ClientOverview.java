package com.valrivex.warpaint.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The overview, held as textures and kept in step with the server's copy.
 *
 * <p>The map never generates anything. It holds what the server has sent, remembers the
 * revision of each tile, and asks again about tiles it has not checked recently.</p>
 *
 * <p>A tile is only uploaded as a texture once it is drawn.</p>
 */
public final class ClientOverview {

    /**
     * A tile is one region of 32 by 32 chunks, 512 blocks a side, so each of the 64 pixels covers
     * 8 by 8 blocks.
     */
    private static final int PX = 64;

    /** How many tile textures are kept before the least recently drawn are released. */
    private static final int TEXTURES = 640;

    /** How often a held tile is asked about again. */
    private static final long RECHECK_MS = 10_000;

    /** A tile that was asked about and has not come back is asked about again after this
     *  long, rather than waited on. */
    private static final long ASKED_FOR_MS = 3_000;

    /** Minimum gap between two requests. */
    private static final long EVERY_MS = 500;

    /** A held copy: its revision, its pixels (null when there is nothing to draw), and when
     *  it was last checked or asked about. */
    private record Held(int rev, @Nullable int[] argb, long checkedAt) {}

    /** A tile's uploaded texture, the revision it shows, and the frame it was last drawn in. */
    private static final class Tex {
        final ResourceLocation id;
        final DynamicTexture tex;
        int rev;
        long frame;
        Tex(ResourceLocation id, DynamicTexture tex) { this.id = id; this.tex = tex; }
    }

    /** What the server last sent, argb, with the revision it was labelled. */
    private static final Map<Long, Held> HELD = new HashMap<>();

    /** When each key was last asked about. */
    private static final Map<Long, Long> ASKED = new HashMap<>();

    /**
     * Access order (the third argument), so every get moves a tile to the end and iteration starts
     * at the least recently drawn. trim() depends on this.
     */
    private static final LinkedHashMap<Long, Tex> TEX = new LinkedHashMap<>(64, 0.75f, true);
    private static long frame;
    private static long lastSent;

    private ClientOverview() {}

    public static long key(int rx, int rz) {
        // rz fills the high 32 bits and rx the low 32. The mask stops a negative rx from
        // sign-extending into rz; key(-1, 0) is 0x00000000FFFFFFFFL.
        return ((long) rz << 32) | (rx & 0xFFFFFFFFL);
    }

    /**
     * A tile from the server, deflated. An empty payload is a region with nothing to draw,
     * which is itself worth remembering.
     */
    public static void accept(long key, int rev, byte[] deflated) {
        // An answer clears the pending ask, so later asking is governed by RECHECK_MS alone.
        ASKED.remove(key);
        // A corrupt payload also yields null, so it is held like an empty region under its
        // revision.
        int[] argb = deflated.length == 0 ? null : inflate(deflated);
        HELD.put(key, new Held(rev, argb, System.currentTimeMillis()));
    }

    /** Inflates a tile of big-endian ARGB pixels; null if the payload is short or corrupt. */
    @Nullable
    private static int[] inflate(byte[] in) {
        try {
            Inflater inf = new Inflater();
            inf.setInput(in);
            // Exactly 64 * 64 * 4 = 16384 bytes are expected.
            byte[] raw = new byte[PX * PX * 4];
            int n = 0;
            while (n < raw.length && !inf.finished()) {
                int got = inf.inflate(raw, n, raw.length - n);
                // No output and no more input possible: stop rather than spin.
                if (got == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                n += got;
            }
            inf.end();
            // Short output is rejected. Anything past 16384 bytes is never read.
            if (n != raw.length) return null;
            int[] out = new int[PX * PX];
            for (int i = 0; i < out.length; i++) {
                out[i] = ((raw[i * 4] & 0xFF) << 24)
                        | ((raw[i * 4 + 1] & 0xFF) << 16)
                        | ((raw[i * 4 + 2] & 0xFF) << 8)
                        | (raw[i * 4 + 3] & 0xFF);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** The server said this chunk has changed: mark the tile of its region (32 chunks a
     *  side) as due for a recheck on the next request. */
    public static void stale(long chunkKey) {
        // The arithmetic shift floors negatives: chunk -1 falls in region -1, not 0.
        long k = key(ChunkPos.getX(chunkKey) >> 5,
                ChunkPos.getZ(chunkKey) >> 5);
        Held h = HELD.get(k);
        // A checkedAt of 0 is older than RECHECK_MS, so the next request includes the tile. Its
        // pixels stay drawable meanwhile. Tiles not held are asked about anyway.
        if (h != null) HELD.put(k, new Held(h.rev(), h.argb(), 0L));
    }

    // ---- Asking ----

    /** Ask the server, throttled, for tiles inside a raw-tile window, nearest first.
     *  A held tile is asked about too, with its revision, so the server can tell whether
     *  it has changed. */
    public static void request(String dim, int rx0, int rz0, int rx1, int rz1) {
        long now = System.currentTimeMillis();
        // Calls inside the gap are dropped, not queued.
        if (now - lastSent < EVERY_MS) return;

        // At most 256 tiles per request.
        long[] keys = new long[WarpaintNet.OverviewRequest.MAX];
        int[] known = new int[keys.length];
        int n = 0;

        // Nearest the middle of the window first, moving outward one ring at a time.
        int mx = (rx0 + rx1) >> 1, mz = (rz0 + rz1) >> 1;
        int reach = Math.max(Math.max(mx - rx0, rx1 - mx), Math.max(mz - rz0, rz1 - mz));
        for (int r = 0; r <= reach && n < keys.length; r++) {
            for (int rz = mz - r; rz <= mz + r && n < keys.length; rz++) {
                for (int rx = mx - r; rx <= mx + r && n < keys.length; rx++) {
                    // For r > 0 only cells on the ring's border are new; the inner ones were
                    // visited in earlier rings.
                    if (r > 0 && Math.abs(rx - mx) != r && Math.abs(rz - mz) != r) continue;
                    // A ring is square but the window may not be, so cells outside it are skipped.
                    if (rx < rx0 || rx > rx1 || rz < rz0 || rz > rz1) continue;
                    long k = key(rx, rz);
                    Held h = HELD.get(k);
                    if (h != null && now - h.checkedAt() < RECHECK_MS) continue;
                    // Asked about recently and not answered yet: wait a little before asking again.
                    Long asked = ASKED.get(k);
                    if (asked != null && now - asked < ASKED_FOR_MS) continue;
                    ASKED.put(k, now);
                    keys[n] = k;
                    // -1 tells the server nothing is held for this key.
                    known[n] = h == null ? -1 : h.rev();
                    n++;
                }
            }
        }
        if (n == 0) return;

        lastSent = now;
        // Held tiles count as checked from now.
        for (int i = 0; i < n; i++) {
            Held h = HELD.get(keys[i]);
            if (h != null) HELD.put(keys[i], new Held(h.rev(), h.argb(), now));
        }

        PacketDistributor.sendToServer(new WarpaintNet.OverviewRequest(
                dim, Arrays.copyOf(keys, n), Arrays.copyOf(known, n)));
    }

    // ---- Drawing ----

    /** Start a new frame; textures drawn in it are not released by the trim. */
    public static void beginFrame() { frame++; }

    /**
     * The texture for a tile, uploading the image if it is not there yet or out of date.
     *
     * <p>Null means nothing to draw: empty, or never received.</p>
     */
    @Nullable
    public static ResourceLocation texture(int rx, int rz) {
        long k = key(rx, rz);
        Held h = HELD.get(k);
        if (h == null || h.argb() == null) return null;

        Tex t = TEX.get(k);
        if (t == null) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("warpaint",
                    "overview/" + Long.toUnsignedString(k));
            DynamicTexture tex = new DynamicTexture(PX, PX, true);
            // Nearest-neighbour sampling, no mipmaps.
            tex.setFilter(false, false);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            t = new Tex(id, tex);
            // Set so the revision check below fails and the new texture is filled on first draw.
            t.rev = Integer.MIN_VALUE;
            TEX.put(k, t);
            // Trimming right after an insert keeps the count at or near the cap.
            trim();
        }

        if (t.rev != h.rev()) {
            NativeImage img = t.tex.getPixels();
            // Nothing is uploaded and t.rev is unchanged, so the next call tries again.
            if (img == null) return null;
            int[] argb = h.argb();
            // ARGB to the image's ABGR: swap red and blue.
            for (int z = 0; z < PX; z++) {
                for (int x = 0; x < PX; x++) {
                    int c = argb[z * PX + x];
                    // Example: 0xFF112233 becomes 0xFF332211. Alpha and green keep their places.
                    img.setPixelRGBA(x, z, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
                }
            }
            t.tex.upload();
            t.rev = h.rev();
        }
        // Marks the tile as drawn this frame, which protects it from trim().
        t.frame = frame;
        return t.id;
    }

    /** Release the least recently drawn textures beyond the cap, never one drawn this frame. */
    private static void trim() {
        Iterator<Map.Entry<Long, Tex>> it = TEX.entrySet().iterator();
        while (TEX.size() > TEXTURES && it.hasNext()) {
            Tex t = it.next().getValue();
            // The map can stay over the cap until a later frame frees older entries.
            if (t.frame >= frame) return;  // everything left was drawn this frame
            Minecraft.getInstance().getTextureManager().release(t.id);
            it.remove();
        }
    }

    public static int held() { return HELD.size(); }

    /** Release every texture and forget every tile and request. */
    public static void clear() {
        for (Tex t : TEX.values()) Minecraft.getInstance().getTextureManager().release(t.id);
        TEX.clear();
        HELD.clear();
        ASKED.clear();
        // Zero lets the next request go out at once.
        lastSent = 0;
    }
}
