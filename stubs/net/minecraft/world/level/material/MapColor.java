// Stand-in for Minecraft 1.20.1's MapColor (plain stand-in: maps are not drawn).
package net.minecraft.world.level.material;

public class MapColor {
    /** NONE */
    public static final MapColor f_283808_ = new MapColor(0, 0);

    public final int f_283805_;
    public final int f_283871_;

    public MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}
