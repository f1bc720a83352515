// Stand-in for Minecraft 1.20.1's ClampedItemPropertyFunction (the value is clamped to 0..1 on call).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction extends ItemPropertyFunction {
    float m_142187_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);

    @Override
    default float m_141951_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        float value = m_142187_(stack, level, entity, seed);
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }
}
