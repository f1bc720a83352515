// Stand-in for Minecraft 1.20.1's AgeableMob (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity;


import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getBreedOffspring: the stand-in breeds nothing unless a subclass says so. */
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return null;
    }

    /** getAge */
    public int m_146764_() {
        return age;
    }

    /** setAge */
    public void m_146762_(int age) {
        this.age = age;
    }

    /** isBaby */
    public boolean m_6162_() {
        return age < 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Age")) age = tag.m_128451_("Age");
    }
}
