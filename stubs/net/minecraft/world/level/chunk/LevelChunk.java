// Stand-in for Minecraft 1.20.1's LevelChunk (plain stand-in: a 16x16 column view of a level's sparse blocks).
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getLevel */
    public Level m_62953_() {
        return level;
    }

    /** getBlockEntities: the block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return level.standInBlockEntitiesInChunk(pos.f_45578_, pos.f_45579_);
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos blockPos) {
        return level.m_8055_(blockPos);
    }

    /** getBlockEntity */
    @Nullable
    public BlockEntity m_7702_(BlockPos blockPos) {
        return level.m_7702_(blockPos);
    }
}
