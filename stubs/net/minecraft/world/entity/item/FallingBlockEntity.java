// Stand-in for Minecraft 1.20.1's FallingBlockEntity (plain stand-in: falls and lands as its block unless it has no gravity).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.f_49992_.m_49966_();
    /** time */
    public int f_31942_;
    /** dropItem */
    public boolean f_31943_ = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.f_20450_, level);
        this.blockState = state;
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    /**
     * fall: a falling block of the given state at the position; the block there is replaced by air
     * and the entity is added to the level, as in the game.
     */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, state);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    /** getBlockState */
    public BlockState m_31980_() {
        return blockState;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected boolean usesGravity() {
        return true;
    }

    @Override
    protected double horizontalDrag() {
        return 0.98D;
    }

    @Override
    protected double verticalDrag() {
        return 0.98D;
    }

    /** tick: falls; on landing it becomes its block again. */
    @Override
    public void m_8119_() {
        f_31942_++;
        super.m_8119_();
        if (!m_20068_() && m_20096_() && !m_9236_().m_5776_() && !m_213877_()) {
            BlockPos pos = m_20183_();
            if (m_9236_().m_8055_(pos).m_247087_()) m_9236_().m_7731_(pos, blockState, 3);
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Time", f_31942_);
        tag.m_128379_("DropItem", f_31943_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_31942_ = tag.m_128451_("Time");
        if (tag.m_128441_("DropItem")) f_31943_ = tag.m_128471_("DropItem");
    }
}
