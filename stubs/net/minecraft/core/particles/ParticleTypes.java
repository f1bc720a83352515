// Stand-in for Minecraft 1.20.1's ParticleTypes (only the fields the mod uses; each is named by its field).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123748_ = simple("f_123748_");
    public static final SimpleParticleType f_123750_ = simple("f_123750_");
    /** ITEM */
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>(false, "item");
    public static final SimpleParticleType f_123755_ = simple("f_123755_");
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123762_ = simple("f_123762_");
    public static final SimpleParticleType f_123771_ = simple("f_123771_");
    public static final SimpleParticleType f_123797_ = simple("f_123797_");
    public static final SimpleParticleType f_123810_ = simple("f_123810_");
    /** DUST */
    public static final ParticleType<DustParticleOptions> f_123790_ = new ParticleType<>(false, "dust");

    /**
     * Unlike Minecraft, which registers each type in the particle type registry, these types stay
     * unregistered.
     */
    private static SimpleParticleType simple(String name) { return new SimpleParticleType(false, name); }
}
