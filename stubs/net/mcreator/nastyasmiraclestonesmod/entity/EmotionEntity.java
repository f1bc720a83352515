// Stand-in for Nastya's Miracle Stones' emotion mobs (sadness, rage, happiness, euphoria, anger): plain mobs.
package net.mcreator.nastyasmiraclestonesmod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class EmotionEntity extends PathfinderMob {
    public EmotionEntity(EntityType<? extends EmotionEntity> type, Level level) {
        super(type, level);
    }
}
