// Stand-in for Minecraft 1.20.1's ResourceKey (an id inside a named registry).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create(registryKey, location): keys are interned, so == works as in Minecraft. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) create(registry.location, location);
    }

    /** createRegistryKey(location) */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return (ResourceKey<net.minecraft.core.Registry<T>>) create(new ResourceLocation("minecraft", "root"), location);
    }

    private static ResourceKey<?> create(ResourceLocation registryName, ResourceLocation location) {
        return VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    /** location */
    public ResourceLocation m_135782_() { return location; }

    public ResourceLocation location() { return location; }

    /** registry (the id of the registry this key belongs to) */
    public ResourceLocation m_211136_() { return registryName; }

    /** isFor(registryKey) */
    public boolean m_135783_(ResourceKey<? extends net.minecraft.core.Registry<?>> registry) {
        return registryName.equals(registry.location);
    }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
