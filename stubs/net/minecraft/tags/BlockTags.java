// Stand-in for Minecraft 1.20.1's BlockTags (only the tags the mod uses).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() { }

    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** BEDS */
    public static final TagKey<Block> f_13038_ = create("beds");
    /** PLANKS */
    public static final TagKey<Block> f_13090_ = create("planks");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create("logs");

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
