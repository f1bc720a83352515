// Stand-in for Minecraft 1.20.1's Biomes (plain stand-in: keys of a few vanilla biomes a level can be set to).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = standInKey("plains");
    /** THE_VOID */
    public static final ResourceKey<Biome> f_48173_ = standInKey("the_void");
    /** DESERT */
    public static final ResourceKey<Biome> f_48203_ = standInKey("desert");
    /** JUNGLE */
    public static final ResourceKey<Biome> f_48222_ = standInKey("jungle");
    /** SWAMP */
    public static final ResourceKey<Biome> f_48207_ = standInKey("swamp");
    /** BADLANDS */
    public static final ResourceKey<Biome> f_48159_ = standInKey("badlands");
    /** SNOWY_PLAINS */
    public static final ResourceKey<Biome> f_186761_ = standInKey("snowy_plains");
    /** FOREST */
    public static final ResourceKey<Biome> f_48205_ = standInKey("forest");
    /** OCEAN */
    public static final ResourceKey<Biome> f_48174_ = standInKey("ocean");

    /** Stand-in: the key of minecraft:<path> (or ns:path when it holds a colon). */
    public static ResourceKey<Biome> standInKey(String name) {
        ResourceLocation id = name.contains(":") ? new ResourceLocation(name) : new ResourceLocation("minecraft", name);
        return ResourceKey.m_135785_(Registries.f_256952_, id);
    }
}
