// Stand-in for Minecraft 1.20.1's BlockEntityType (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only the chest and barrel types are declared here; Minecraft declares one for each kind of block
 * entity.
 */
public class BlockEntityType<T extends BlockEntity> {
    /** CHEST */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    /** BARREL */
    public static final BlockEntityType<BarrelBlockEntity> f_58941_ = register("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, @Nullable Object dataType) {
        // The data fixer type passed in is not stored here, while Minecraft keeps it on the type.
        this.factory = factory;
        this.validBlocks = java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(validBlocks));
    }

    /** create */
    @Nullable
    public T m_155264_(BlockPos pos, BlockState state) {
        return factory.m_155267_(pos, state);
    }

    /** isValid */
    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    /** getBlockEntity: the block entity at pos when it is of this type. */
    @Nullable
    @SuppressWarnings("unchecked")
    public T m_58949_(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity != null && blockEntity.m_58903_() == this ? (T) blockEntity : null;
    }

    /** Stand-in: the blocks this type belongs to. */
    public Set<Block> standInValidBlocks() {
        return validBlocks;
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create */
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, new java.util.LinkedHashSet<>(java.util.Arrays.asList(blocks)));
        }

        /** build (the data fixer type is not used: pass null) */
        public BlockEntityType<T> m_58966_(@Nullable Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
