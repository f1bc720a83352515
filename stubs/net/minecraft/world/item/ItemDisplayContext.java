// Stand-in for Minecraft 1.20.1's ItemDisplayContext (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum ItemDisplayContext implements StringRepresentable {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED;

    /** getSerializedName */
    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Stand-in helper: the context with this serialized name, NONE when unknown. */
    public static ItemDisplayContext byName(String name) {
        for (ItemDisplayContext context : values()) {
            if (context.m_7912_().equals(name)) return context;
        }
        return NONE;
    }
}
