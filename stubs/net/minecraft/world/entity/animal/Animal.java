// Stand-in for Minecraft 1.20.1's Animal (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** isFood: nothing is food unless the subclass says so. */
    public boolean m_6898_(ItemStack stack) {
        return false;
    }
}
