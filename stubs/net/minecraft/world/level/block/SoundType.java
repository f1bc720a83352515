// Stand-in for Minecraft 1.20.1's SoundType (plain stand-in: sounds are not played).
package net.minecraft.world.level.block;

public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    /** GRASS */
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F);
    /** GLASS */
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);
    /** METAL */
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F);

    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    /** getVolume */
    public float m_56773_() {
        return volume;
    }

    /** getPitch */
    public float m_56774_() {
        return pitch;
    }
}
