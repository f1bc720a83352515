// Stand-in for Minecraft 1.20.1's FeatureConfiguration (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
