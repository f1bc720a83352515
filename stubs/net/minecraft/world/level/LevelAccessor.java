// Stand-in for Minecraft 1.20.1's LevelAccessor (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends BlockGetter {
    /** setBlock(pos, state, flags) */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** removeBlock */
    boolean m_7471_(BlockPos pos, boolean isMoving);

    /** addFreshEntity */
    boolean m_7967_(Entity entity);

    /** getEntitiesOfClass(class, box, predicate) */
    <T extends Entity> List<T> m_6443_(Class<T> clazz, AABB box, Predicate<? super T> predicate);

    /** getEntitiesOfClass(class, box) */
    default <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) {
        return m_6443_(clazz, box, entity -> true);
    }

    /** getEntities(except, box, predicate) */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    /** getBiome */
    Holder<Biome> m_204166_(BlockPos pos);

    /** getRandom */
    RandomSource m_213780_();

    /** isClientSide */
    boolean m_5776_();

    /** getServer */
    @Nullable
    MinecraftServer m_7654_();

    /** getHeight(type, x, z) */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** hasChunkAt */
    default boolean m_46805_(BlockPos pos) {
        // Always true in this stub, unlike Minecraft, where the answer depends on whether the
        // chunk holding the position is loaded.
        return true;
    }

    /** isLoaded */
    default boolean m_46749_(BlockPos pos) {
        return !m_151570_(pos);
    }
}
