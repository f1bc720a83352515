// Stand-in for Minecraft 1.20.1's Feature (plain stand-in: a feature is placed by calling place with a context).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) {
        this.codec = codec;
    }

    /** configuredCodec stand-in: the codec given to the constructor. */
    public Codec<FC> standInCodec() {
        return codec;
    }

    /** place */
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    /** Stand-in for world generation: places this feature with config at origin. */
    public boolean standInPlace(FC config, WorldGenLevel level, RandomSource random, BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(level, random, origin, config));
    }
}
