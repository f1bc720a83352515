// Stand-in for Forge 1.20.1's ForgeRegistry: an id <-> object map, with the default key of defaulted vanilla registries.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds two maps, key to object and object (by identity) to key, kept in step by register so that
 * each key has one object and each object one key. Registering the same pair again is allowed.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceLocation getRegistryName() { return name; }

    @Override
    public void register(String key, V value) {
        // Forge prefixes an unqualified key with the active mod's namespace; this stub always uses
        // minecraft.
        register(key.contains(":") ? new ResourceLocation(key) : new ResourceLocation("minecraft", key), value);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (value == null) throw new IllegalArgumentException("Can't register null object under " + key + " in " + name);
        V old = byKey.get(key);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        ResourceLocation oldKey = byValue.get(value);
        if (oldKey != null && !oldKey.equals(key)) throw new IllegalStateException("Object already registered as " + oldKey + " in " + name + ", can't register as " + key);
        byKey.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }

    @Override
    public synchronized boolean containsValue(V value) { return byValue.containsKey(value); }

    @Override
    public synchronized boolean isEmpty() { return byKey.isEmpty(); }

    /** The object under this id; for a defaulted registry (items, blocks: air; entity types: pig) its default object, else null. */
    @Override
    public synchronized V getValue(ResourceLocation key) {
        V v = key == null ? null : byKey.get(key);
        if (v == null && defaultKey != null) v = byKey.get(defaultKey);
        return v;
    }

    /** The id of this object; for a defaulted registry, its default key when the object is not registered. */
    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation k = value == null ? null : byValue.get(value);
        return k != null ? k : defaultKey;
    }

    @Override
    public synchronized Optional<ResourceLocation> getResourceKey(V value) { return Optional.ofNullable(byValue.get(value)); }

    @Override
    public synchronized Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byKey.keySet())); }

    @Override
    public synchronized Collection<V> getValues() { return Collections.unmodifiableList(new java.util.ArrayList<>(byKey.values())); }

    @Override
    public synchronized Set<Map.Entry<ResourceLocation, V>> getEntries() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(new LinkedHashMap<>(byKey).entrySet()));
    }

    @Override
    public Iterator<V> iterator() { return getValues().iterator(); }

    @Override
    public String toString() { return "ForgeRegistry[" + name + "]"; }
}
