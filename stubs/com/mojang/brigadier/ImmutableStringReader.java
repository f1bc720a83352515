// Stand-in for Brigadier's ImmutableStringReader (small working replacement).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    char peek();
}
