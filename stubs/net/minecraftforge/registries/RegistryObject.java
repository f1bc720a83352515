// Stand-in for Forge 1.20.1's RegistryObject (a named reference filled once its registry holds the id).
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Looks the id up on each access until it is found, then keeps that object; the containsKey check
 * stops a defaulted registry's fallback from being taken.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;
    private T value;

    private RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null && registry != null && registry.containsKey(name)) {
            value = (T) registry.getValue(name);
        }
        return value;
    }

    @Override
    public T get() {
        return Objects.requireNonNull(lookup(), () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() { return name; }

    public boolean isPresent() { return lookup() != null; }

    public Optional<T> getOptional() { return Optional.ofNullable(lookup()); }

    public void ifPresent(java.util.function.Consumer<? super T> consumer) {
        T v = lookup();
        if (v != null) consumer.accept(v);
    }

    public T orElse(T other) {
        T v = lookup();
        return v != null ? v : other;
    }

    @Override
    public String toString() { return "RegistryObject[" + name + "]"; }
}
