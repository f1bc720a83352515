// Stand-in for Nastya's Miracle Stones' Miracle Box blocks (an "animation" state and a container block entity).
package net.mcreator.nastyasmiraclestonesmod.block;

import net.mcreator.nastyasmiraclestonesmod.block.entity.MiracleBoxBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class MiracleBoxBlock extends Block implements EntityBlock {
    /** 0 = closed, 1 = opening, 2 = open. */
    public static final IntegerProperty ANIMATION = IntegerProperty.m_61631_("animation", 0, 2);

    public MiracleBoxBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(1.0F, 10.0F).m_60955_().standInNotFull());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(ANIMATION, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ANIMATION);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MiracleBoxBlockEntity(pos, state);
    }
}
