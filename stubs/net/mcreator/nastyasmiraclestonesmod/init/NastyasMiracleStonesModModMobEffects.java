// Stand-in for Nastya's Miracle Stones' mob effect registry (registered when this class loads).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.potion.NastyaMobEffect;
import net.mcreator.nastyasmiraclestonesmod.potion.ShellterSphereMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "nastyas_miracle_stones_mod");

    public static final RegistryObject<MobEffect> SHELLTER_SPHERE = REGISTRY.register("shellter_sphere", ShellterSphereMobEffect::new);
    public static final RegistryObject<MobEffect> SHELLTER_CUBE = REGISTRY.register("shellter_cube", () -> new NastyaMobEffect(MobEffectCategory.BENEFICIAL, 0x44AA44));
    public static final RegistryObject<MobEffect> HAND_SHELLTER = REGISTRY.register("hand_shellter", () -> new NastyaMobEffect(MobEffectCategory.BENEFICIAL, 0x44AA44));
    public static final RegistryObject<MobEffect> VENOM_EFFECT = REGISTRY.register("venom_effect", () -> new NastyaMobEffect(MobEffectCategory.HARMFUL, 0x7A3FBF));

    static {
        REGISTRY.fillNow();
    }
}
