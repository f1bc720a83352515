// Stand-in for Minecraft 1.20.1's Rarity (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
