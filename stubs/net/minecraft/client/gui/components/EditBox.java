// Stand-in for Minecraft 1.20.1's EditBox (plain: a text value with a maximum length and a responder).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Holds length-capped text and reports each change to its responder, without Minecraft's cursor,
 * selection or filter.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94144_(String newValue) {
        String text = newValue == null ? "" : newValue;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(this.value);
        }
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            m_94144_(value.substring(0, length));
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public boolean m_93696_() {
        return focused;
    }

    /** Stand-in only: types text at the end, as keystrokes would. */
    public void type(String text) {
        m_94144_(value + text);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Minecraft also needs focus and a chat-allowed character; this takes any character while
        // active and visible.
        if (!f_93623_ || !f_93624_) {
            return false;
        }
        type(String.valueOf(codePoint));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) {
            graphics.m_280056_(null, value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0xE0E0E0, true);
        }
    }
}
