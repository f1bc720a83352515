// Stand-in for Minecraft 1.20.1's Biome (plain stand-in: a biome is known by its key only).
package net.minecraft.world.level.biome;

public class Biome {
    public Biome() {
    }
}
