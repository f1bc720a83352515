// Stand-in for Forge 1.20.1's FMLEnvironment (the physical side the loader runs on).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static final boolean production = false;
}
