// Stand-in for Minecraft 1.20.1's LiteralContents (literal text).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    /** text (record accessor) */
    public String f_237368_() { return text; }

    @Override
    public String resolve() { return text; }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}
