// Stand-in for Forge 1.20.1's ForgeRegistries (the game registries the mod and the stand-ins use).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

public class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new LinkedHashMap<>();

    // Order = the order in which the loader fills deferred registers (blocks before items, as Forge does).
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", null);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect", null);
    public static final IForgeRegistry<Block> BLOCKS = make("block", "air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", "pig");
    public static final IForgeRegistry<Item> ITEMS = make("item", "air");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type", null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make("menu", null);
    public static final IForgeRegistry<Feature<?>> FEATURES = make("worldgen/feature", null);

    private static <V> ForgeRegistry<V> make(String name, String defaultKey) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ForgeRegistry<V> r = new ForgeRegistry<>(id, defaultKey == null ? null : new ResourceLocation("minecraft", defaultKey));
        BY_NAME.put(id, r);
        return r;
    }

    /** Stand-in helper: the registry with this name (e.g. minecraft:item), or null. */
    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> byName(ResourceLocation name) { return (IForgeRegistry<V>) BY_NAME.get(name); }

    /** Stand-in helper: every registry, in fill order. */
    public static List<IForgeRegistry<?>> all() { return Collections.unmodifiableList(new ArrayList<>(BY_NAME.values())); }
}
