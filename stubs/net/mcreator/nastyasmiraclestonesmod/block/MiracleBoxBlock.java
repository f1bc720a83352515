// Stand-in for Nastya's Miracle Stones' Miracle Box blocks (an "animation" state and a container block entity).
package net.mcreator.nastyasmiraclestonesmod.block;

import net.mcreator.nastyasmiraclestonesmod.block.entity.MiracleBoxBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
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

    /** use: the player opens the box's container (its menu, on the server). */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof MenuProvider provider && player instanceof ServerPlayer serverPlayer) serverPlayer.m_5893_(provider);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MiracleBoxBlockEntity(pos, state);
    }
}
