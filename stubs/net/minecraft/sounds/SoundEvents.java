// Stand-in for Minecraft 1.20.1's SoundEvents (only the fields the mod plays; each is named "minecraft:srg/<field>").
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game, which registers each sound under its real name, these are unregistered and
 * named minecraft:srg/<field>.
 */
public class SoundEvents {
    public static final SoundEvent f_11675_ = register("f_11675_");
    public static final SoundEvent f_11678_ = register("f_11678_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11747_ = register("f_11747_");
    public static final SoundEvent f_11749_ = register("f_11749_");
    public static final SoundEvent f_11912_ = register("f_11912_");
    public static final SoundEvent f_11986_ = register("f_11986_");
    public static final SoundEvent f_12019_ = register("f_12019_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12642_ = register("f_12642_");
    public static final SoundEvent f_144243_ = register("f_144243_");

    private static SoundEvent register(String field) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "srg/" + field));
    }
}
