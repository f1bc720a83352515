// Stand-in for Minecraft 1.20.1's AgeableMob (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

}
