// Stand-in for Forge 1.20.1's NonNullPredicate.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullPredicate<T> {
    boolean test(T t);
}
