// Stand-in for Minecraft 1.20.1's ItemProperties (a registry of item model property functions).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, function);
        return function;
    }

    /** Returns the function registered for the item and name, or null (real SRG name getProperty). */
    public static ItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> forItem = PROPERTIES.get(item);
        return forItem == null ? null : forItem.get(name);
    }

    /** Stand-in only: same as m_117829_. */
    public static ItemPropertyFunction getProperty(Item item, ResourceLocation name) {
        return m_117829_(item, name);
    }

    /** Stand-in only: forgets every registration (for tests that load the mod again). */
    public static void clear() {
        PROPERTIES.clear();
    }
}
