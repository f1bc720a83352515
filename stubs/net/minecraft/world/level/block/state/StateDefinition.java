// Stand-in for Minecraft 1.20.1's StateDefinition (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and its interned states (one object per combination of values). */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new java.util.HashMap<>();
    private final java.util.function.BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;

    StateDefinition(O owner, List<Property<?>> properties, java.util.function.BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            if (byName.put(property.m_61708_(), property) != null) {
                throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + owner);
            }
        }
        this.propertiesByName = Collections.unmodifiableMap(byName);
        this.factory = factory;
    }

    /** getOwner */
    public O m_61091_() {
        return owner;
    }

    /** getProperties */
    public Collection<Property<?>> m_61092_() {
        return propertiesByName.values();
    }

    /** getProperty(name) */
    @Nullable
    public Property<?> m_61081_(String name) {
        return propertiesByName.get(name);
    }

    /** any: the state with every property at its first value. */
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            values.put(property, property.m_6908_().iterator().next());
        }
        return stateFor(values);
    }

    /** Stand-in: the interned state for these values. */
    public synchronized S stateFor(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        // Makes each state on its first request, unlike Minecraft, which builds every combination
        // when the definition is built.
        return states.computeIfAbsent(key, k -> factory.apply(owner, k));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... added) {
            // Adds with no checks, while Minecraft's add rejects a bad name, a property with fewer
            // than two values or a duplicate at once; here only duplicate names fail, later, in
            // the constructor.
            for (Property<?> property : added) {
                properties.add(property);
            }
            return this;
        }

        /** Stand-in: builds the definition with a state factory. */
        public StateDefinition<O, S> standInCreate(java.util.function.BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
