package com.valrivex.warpaint.link;

import com.valrivex.warpaint.Config;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every player's and every faction's map link token, generated once on first ask and
 * kept until revoked.
 *
 * <p>Stored as a {@code SavedData} in the overworld's data storage.
 */
public final class MapLinks extends SavedData {

    /**
     * This is the file name in the overworld's data storage; renaming it means the tokens already
     * minted are no longer read.
     */
    public static final String FILE = "warpaint_links";

    // SecureRandom because these tokens are bearer credentials.
    private static final SecureRandom RANDOM = new SecureRandom();

    // 16 bytes encode to 22 unpadded URL-safe base64 characters.
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();

    /** uuid-string to minted token. */
    private final CompoundTag players = new CompoundTag();
    /** faction id to minted token. */
    private final CompoundTag factions = new CompoundTag();

    public static MapLinks get(MinecraftServer server) {
        // This always uses the overworld, so every dimension shares one set of tokens.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(MapLinks::new, MapLinks::load), FILE);
    }

    private static MapLinks load(CompoundTag tag, HolderLookup.Provider registries) {
        MapLinks l = new MapLinks();
        // A missing section reads as an empty compound, so a file without it loads with no tokens
        // of that kind.
        l.players.merge(tag.getCompound("players"));
        l.factions.merge(tag.getCompound("factions"));
        return l;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The live compounds are written, not copies.
        tag.put("players", players);
        tag.put("factions", factions);
        return tag;
    }

    private static String freshToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return ENC.encodeToString(b);
    }

    /**
     * This player's own token, minting one on first ask. It is kept until revoked.
     */
    public String tokenFor(UUID player) {
        // Keyed by the UUID's canonical string form, which is also what replayTo hands out as the
        // subject.
        String key = player.toString();
        if (!players.contains(key)) {
            players.putString(key, freshToken());
            // Only minting marks the file dirty; asking again for an existing token changes
            // nothing.
            setDirty();
        }
        return players.getString(key);
    }

    /** The faction's shared map token, minting one on first ask. */
    public String tokenForFaction(String factionId) {
        if (!factions.contains(factionId)) {
            factions.putString(factionId, freshToken());
            setDirty();
        }
        return factions.getString(factionId);
    }

    /**
     * Hand every minted (kind, subject, token) triplet to {@code out}.
     *
     * @return how many were replayed.
     */
    public int replayTo(TriConsumer out) {
        int n = 0;
        // Players come first, then factions. Order within each follows the compound's key
        // iteration, which is not sorted.
        for (String key : players.getAllKeys()) {
            out.accept("player", key, players.getString(key));
            n++;
        }
        for (String key : factions.getAllKeys()) {
            out.accept("faction", key, factions.getString(key));
            n++;
        }
        return n;
    }

    /**
     * Forget the player's token so the next ask mints a new one.
     */
    public void revokePlayer(UUID player) {
        players.remove(player.toString());
        // This marks the store dirty even when the player had no token.
        setDirty();
    }

    public void revokeFaction(String factionId) {
        factions.remove(factionId);
        setDirty();
    }

    /** The configured site, with no trailing slash, or {@code null} when none is set. */
    @Nullable
    public static String baseUrl() {
        String base = Config.WEBSITE_URL.get().trim();
        // Blank or whitespace-only means no site, and both URL methods then return null without
        // minting a token.
        if (base.isEmpty()) return null;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // A bare host in the config would otherwise turn into a relative link.
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "https://" + base;
        return base;
    }

    /** Your personal URL, or {@code null} when there is no site configured for it to point at. */
    @Nullable
    public String personalUrl(UUID player) {
        String base = baseUrl();
        // A token is minted only when a site is configured, because tokenFor runs only in that
        // branch.
        return base == null ? null : base + "/map/p/" + tokenFor(player);
    }

    /** The faction's shared map URL, or {@code null} when no site is configured. */
    @Nullable
    public String factionUrl(String factionId) {
        String base = baseUrl();
        return base == null ? null : base + "/map/f/" + tokenForFaction(factionId);
    }

    @FunctionalInterface
    public interface TriConsumer {
        void accept(String kind, String key, String token);
    }
}
