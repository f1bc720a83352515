/*
 * Keeps a client-side copy of the player's kwami bond. load fills it from a tag, and the getters
 * read the bond percent and relationship label for a kwami type from that copy.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class ClientKwamiBondData {
	private static final KwamiBond BOND = new KwamiBond();

	private ClientKwamiBondData() {
	}

	public static void load(CompoundTag tag) {
		BOND.load(tag);
	}

	public static int getBondPercent(ResourceLocation kwamiType) {
		return BOND.getBondPercent(kwamiType);
	}

	public static String getRelationshipLabel(ResourceLocation kwamiType) {
		return KwamiBond.getRelationshipLabel(getBondPercent(kwamiType));
	}
}
