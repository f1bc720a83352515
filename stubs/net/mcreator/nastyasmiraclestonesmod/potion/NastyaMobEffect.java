// Stand-in for Nastya's Miracle Stones' plain mob effects (venom, shellter cube, hand shellter): kept and counted down by the host.
package net.mcreator.nastyasmiraclestonesmod.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class NastyaMobEffect extends MobEffect {
    public NastyaMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
