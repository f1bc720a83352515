/*
 * Caches a one-item copy of what each kwami holds, keyed by entity id, for rendering. An empty
 * stack removes the entry, and an unknown id returns the empty stack.
 */
package com.beldebex.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class ClientKwamiHeldItemData {
	private static final Map<Integer, ItemStack> HELD_ITEMS = new HashMap<>();

	private ClientKwamiHeldItemData() {
	}

	public static void update(int entityId, ItemStack stack) {
		if (stack.m_41619_()) {
			HELD_ITEMS.remove(entityId);
			return;
		}
		ItemStack display = stack.m_41777_();
		display.m_41764_(1);
		HELD_ITEMS.put(entityId, display);
	}

	public static ItemStack get(int entityId) {
		return HELD_ITEMS.getOrDefault(entityId, ItemStack.f_41583_);
	}
}
