// Stand-in for Minecraft 1.20.1's Font (plain: every character is 6 pixels wide, lines are 9 high).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }
}
