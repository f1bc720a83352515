package com.beldebex.kwami;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps kwamis that fly through blocks from getting lost in them. Both methods run once per tick
 * on the kwami being moved.
 */
public final class KwamiNoClipSafety {
    private static final String HIDDEN_TICKS_KEY = "BeldeBexHiddenTicks";
    /**
     * Passing through a wall is fine. A kwami still inside blocks after this many ticks in a row
     * is moved to its reference point.
     */
    private static final int MAX_HIDDEN_TICKS = 20;

    private KwamiNoClipSafety() {
    }

    /**
     * The reference is a point the player can see, such as the orbit target beside the player or
     * the spot above a Miracle Box. It is used only when it is itself clear of blocks.
     */
    public static void keepVisible(LivingEntity kwami, Vec3 reference) {
        CompoundTag data = kwami.getPersistentData();
        Vec3 eyes = kwami.m_20182_().m_82520_(0.0D, kwami.m_20192_(), 0.0D);
        if (!insideBlock(kwami.m_9236_(), eyes)) {
            data.m_128473_(HIDDEN_TICKS_KEY);
            return;
        }
        int hiddenTicks = data.m_128451_(HIDDEN_TICKS_KEY) + 1;
        if (hiddenTicks < MAX_HIDDEN_TICKS || insideBlock(kwami.m_9236_(), reference)) {
            data.m_128405_(HIDDEN_TICKS_KEY, hiddenTicks);
            return;
        }
        data.m_128473_(HIDDEN_TICKS_KEY);
        kwami.m_6021_(reference.m_7096_(), reference.m_7098_(), reference.m_7094_());
        kwami.m_20256_(Vec3.f_82478_);
    }

    /**
     * A kwami with no physics would fall through the ground under gravity, so gravity is turned
     * off and any downward motion stopped. Sideways motion is kept.
     */
    public static void keepFloating(LivingEntity kwami) {
        kwami.m_20242_(true);
        Vec3 motion = kwami.m_20184_();
        if (motion.f_82480_ < 0.0D) {
            kwami.m_20256_(new Vec3(motion.f_82479_, 0.0D, motion.f_82481_));
        }
    }

    private static boolean insideBlock(Level level, Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
