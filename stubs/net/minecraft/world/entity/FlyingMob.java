// Stand-in for Minecraft 1.20.1's FlyingMob (plain stand-in: flying mobs do not fall).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean usesGravity() {
        return false;
    }
}
