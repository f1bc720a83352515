// Stand-in for Minecraft 1.20.1's ItemParticleOption (item-crumb particles showing a stack).
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack itemStack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        // Stores the given stack itself, while Forge's class stores a copy, so later changes to
        // that stack show up in this particle option.
        this.itemStack = itemStack;
    }

    /** getItem */
    public ItemStack m_123718_() { return itemStack; }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() { return type; }
}
