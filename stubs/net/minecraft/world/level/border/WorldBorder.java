// Stand-in for Minecraft 1.20.1's WorldBorder (plain stand-in: a fixed border at +-29999984).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double STAND_IN_SIZE = 29999984.0D;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        return Math.abs(pos.m_123341_() + 0.5D) < STAND_IN_SIZE && Math.abs(pos.m_123343_() + 0.5D) < STAND_IN_SIZE;
    }
}
