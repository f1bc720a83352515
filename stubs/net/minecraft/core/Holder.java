// Stand-in for Minecraft 1.20.1's Holder (a registry value with its key, if any).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(ResourceLocation) */
    default boolean m_203373_(ResourceLocation id) {
        return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false);
    }

    /** is(ResourceKey) */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    /** is(TagKey): membership from the tag files on the classpath. */
    default boolean m_203656_(TagKey<T> tag) {
        return m_203543_().map(k -> TagLoader.contains(tag, k.m_135782_())).orElse(false);
    }

    /** direct(value): a holder without a key. */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    /** A holder with its registry key (stand-in: made directly with the key and the value). */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public ResourceKey<T> m_205785_() { return key; }

        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
