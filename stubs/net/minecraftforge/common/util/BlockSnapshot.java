// Stand-in for Forge 1.20.1's BlockSnapshot (the block state at a position before a change).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    public BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replacedBlock) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = replacedBlock;
    }

    public static BlockSnapshot create(LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getReplacedBlock() { return replacedBlock; }

    /** The state at the position now. */
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }

    /** Puts the replaced state back. */
    public boolean restore() { return level.m_7731_(pos, replacedBlock, 3); }
}
