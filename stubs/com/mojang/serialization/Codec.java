// Stand-in for Mojang DataFixerUpper's Codec (a plain marker: nothing is encoded through it).
package com.mojang.serialization;

public interface Codec<A> {
    /** A codec marker that only knows how to make the default value. */
    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        return new Codec<>() { };
    }
}
