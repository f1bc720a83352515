// Stand-in for Minecraft 1.20.1's EnumProperty (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    /** create */
    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }

    @Override
    public String m_6940_(T value) {
        // Falls back to the lower-case constant name for enums that are not StringRepresentable;
        // Minecraft's EnumProperty accepts only StringRepresentable enums.
        return value instanceof StringRepresentable named ? named.m_7912_() : value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> m_6215_(String value) {
        for (T candidate : values) {
            if (m_6940_(candidate).equals(value)) return Optional.of(candidate);
        }
        return Optional.empty();
    }
}
