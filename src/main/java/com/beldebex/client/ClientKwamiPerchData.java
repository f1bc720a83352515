/*
 * Records which kwami entities are perched, keyed by entity id, with the owner's UUID and a slot
 * number. The map is concurrent and snapshot returns an immutable copy, so callers can loop over a
 * snapshot while entries are removed from the live map.
 */
package com.beldebex.client;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientKwamiPerchData {
	private static final Map<Integer, Perch> PERCHED_KWAMIS = new ConcurrentHashMap<>();

	private ClientKwamiPerchData() {
	}

	public static void update(int entityId, UUID ownerId, int slot, boolean perched) {
		if (perched)
			PERCHED_KWAMIS.put(entityId, new Perch(ownerId, slot));
		else
			PERCHED_KWAMIS.remove(entityId);
	}

	public static Optional<Perch> get(int entityId) {
		return Optional.ofNullable(PERCHED_KWAMIS.get(entityId));
	}

	public static Map<Integer, Perch> snapshot() {
		return Map.copyOf(PERCHED_KWAMIS);
	}

	public static void remove(int entityId) {
		PERCHED_KWAMIS.remove(entityId);
	}

	public record Perch(UUID ownerId, int slot) {
	}
}
