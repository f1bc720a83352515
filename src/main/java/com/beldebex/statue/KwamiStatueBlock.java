package com.beldebex.statue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block class of the 11 statues. Each statue is its own block; AncientKwagatamaItem tells
 * them apart by block, so the class needs no kwami of its own.
 */
public class KwamiStatueBlock extends Block implements EntityBlock {
    public KwamiStatueBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new KwamiStatueBlockEntity(pos, state);
    }

    /**
     * Drawn only by the block entity's GeckoLib renderer, not by a block model.
     */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
