// Stand-in for Minecraft 1.20.1's WorldGenLevel (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    /** getLevel */
    ServerLevel m_6018_();

    /** getSeed */
    default long m_7328_() {
        return 0L;
    }
}
