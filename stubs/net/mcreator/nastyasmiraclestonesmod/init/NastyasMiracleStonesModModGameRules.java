// Stand-in for Nastya's Miracle Stones' game rules (kwamiNoClipping, testKwamiBehavior).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.minecraft.world.level.GameRules;

public class NastyasMiracleStonesModModGameRules {
    /** Whether kwamis pass through blocks; on unless a world turns it off. */
    public static final GameRules.Key<GameRules.BooleanValue> KWAMI_NO_CLIPPING = GameRules.m_46189_("kwamiNoClipping", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> TEST_KWAMI_BEHAVIOR = GameRules.m_46189_("testKwamiBehavior", GameRules.Category.MOBS, GameRules.BooleanValue.m_46250_(false));
}
