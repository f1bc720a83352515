package com.beldebex.bond;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Reads and writes the bond owner recorded on a Miraculous stack tag or a kwami's persistent data.
 * The client overlay reads the owner and type keys by name, so they must not change.
 */
public final class KwamiBondOwnership {
	private static final String OWNER_KEY = "BeldeBexBondOwner";
	private static final String OWNER_NAME_KEY = "BeldeBexBondOwnerName";
	private static final String KWAMI_TYPE_KEY = "BeldeBexBondKwamiType";

	private KwamiBondOwnership() {
	}

	public record Owner(UUID ownerId, String ownerName) {
	}

	/**
	 * Empty for a null tag, a tag without an owner, or an owner recorded for a different kwami
	 * type. Types are compared after normalizing, and a missing or unreadable type tag counts as a
	 * match, the same way the overlay reads it.
	 */
	public static Optional<Owner> read(CompoundTag tag, ResourceLocation kwamiType) {
		if (tag == null || !tag.m_128403_(OWNER_KEY))
			return Optional.empty();
		// Type 8 is the string tag.
		if (tag.m_128425_(KWAMI_TYPE_KEY, 8)) {
			ResourceLocation taggedType = ResourceLocation.m_135820_(tag.m_128461_(KWAMI_TYPE_KEY));
			if (taggedType != null && !KwamiBond.normalizeKwamiType(taggedType).equals(KwamiBond.normalizeKwamiType(kwamiType)))
				return Optional.empty();
		}
		return Optional.of(new Owner(tag.m_128342_(OWNER_KEY), tag.m_128461_(OWNER_NAME_KEY)));
	}

	/**
	 * Replaces any owner already on the tag. The type is stored normalized.
	 */
	public static void write(CompoundTag tag, UUID ownerId, String ownerName, ResourceLocation kwamiType) {
		tag.m_128362_(OWNER_KEY, ownerId);
		tag.m_128359_(OWNER_NAME_KEY, ownerName);
		tag.m_128359_(KWAMI_TYPE_KEY, KwamiBond.normalizeKwamiType(kwamiType).toString());
	}

	/**
	 * Removes every key write puts. Other keys on the tag stay.
	 */
	public static void clear(CompoundTag tag) {
		tag.m_128473_(OWNER_KEY);
		tag.m_128473_(OWNER_NAME_KEY);
		tag.m_128473_(KWAMI_TYPE_KEY);
	}
}
