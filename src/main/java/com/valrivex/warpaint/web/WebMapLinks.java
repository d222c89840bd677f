package com.valrivex.warpaint.web;

import com.valrivex.warpaint.Config;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Web map links.
 *
 * <p>A link is a random token paired with the player it was issued to. Links
 * expire and live only in memory; the token alone is the credential.
 * {@link Grant#live(long)} is the one place expiry is decided.
 */
public final class WebMapLinks {

	private WebMapLinks() {}

	/** One issued link. */
	public record Grant(UUID player, String name, long expiresAt) {

		public boolean live(long now) {
			// Strict comparison, so a grant is already dead at exactly expiresAt.
			return now < expiresAt;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();

	/** token -> grant. Expired grants are pruned on issue. */
	private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();

	/** Issue a fresh link for a player. */
	public static String issue(UUID player, String name) {
		prune();
		// 24 random bytes are 192 bits. URL-safe Base64 without padding turns them into 32
		// characters, well under the 64-character cap in check.
		byte[] b = new byte[24];
		RANDOM.nextBytes(b);
		String token = ENC.encodeToString(b);
		// The L suffix keeps the product in long. For example, 30 minutes gives 1,800,000 ms.
		long ttl = Config.WEBMAP_LINK_MINUTES.get() * 60_000L;
		GRANTS.put(token, new Grant(player, name, System.currentTimeMillis() + ttl));
		return token;
	}

	/**
	 * Resolve a token to the grant it was issued under, or null when it is
	 * unknown, expired, or absent.
	 */
	public static Grant check(String token) {
		// Issued tokens are always 32 characters, so longer input is refused before any lookup.
		if (token == null || token.length() > 64) return null;
		Grant g = GRANTS.get(token);
		if (g == null) return null;
		// An expired grant is dropped as soon as it is seen, not left until the next issue prunes
		// it.
		if (!g.live(System.currentTimeMillis())) {
			GRANTS.remove(token);
			return null;
		}
		return g;
	}

	/** Revoke every link a player holds. Returns how many were dropped. */
	public static int revoke(UUID player) {
		int before = GRANTS.size();
		GRANTS.values().removeIf(g -> g.player().equals(player));
		return before - GRANTS.size();
	}

	/** Forget everything. Called when the web map stops. */
	public static void clear() {
		GRANTS.clear();
	}

	private static void prune() {
		long now = System.currentTimeMillis();
		GRANTS.values().removeIf(g -> !g.live(now));
	}
}
