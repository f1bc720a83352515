// Stand-in for Minecraft 1.20.1's RenderShape (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
