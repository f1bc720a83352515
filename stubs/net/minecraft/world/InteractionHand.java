// Stand-in for Minecraft 1.20.1's InteractionHand (plain stand-in: the engine is not rebuilt).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
