// Stand-in for Minecraft 1.20.1's BlockItem (plain stand-in: places its block on use).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }

    /**
     * useOn: places the block against the clicked face (or in the clicked block when that one can
     * be replaced), one of the stack is used unless the player builds instantly.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clicked = context.m_8083_();
        BlockPos pos = level.m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(context.m_43719_());
        if (!level.m_8055_(pos).m_247087_()) return InteractionResult.FAIL;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockState state = block.m_49966_();
        Player player = context.m_43723_();
        // Through Forge's placement hook, so BlockEvent.EntityPlaceEvent fires (and may cancel).
        if (!level.standInPlaceBlock(player, pos, state, level.m_8055_(clicked), context.m_43722_())) return InteractionResult.FAIL;
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
