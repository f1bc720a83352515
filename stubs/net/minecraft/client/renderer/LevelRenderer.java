// Stand-in for Minecraft 1.20.1's LevelRenderer (plain: only the packed light helper).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Full brightness for sky and block light (15, 15): there is no lighting engine. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }
}
