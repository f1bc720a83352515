// Stand-in for Minecraft 1.20.1's MenuConstructor (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    /** createMenu */
    AbstractContainerMenu m_39953_(int containerId, Inventory inventory, Player player);
}
