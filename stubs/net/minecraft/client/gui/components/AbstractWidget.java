// Stand-in for Minecraft 1.20.1's AbstractWidget (plain: bounds, message, flags, hit test and click).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Keeps a widget's position, size, message and active and visible flags; unlike Minecraft,
 * rendering only records the label, and no hover state is tracked.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    private int f_93620_;
    private int f_93621_;
    private Component message;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() {
        return f_93620_;
    }

    public int m_252907_() {
        return f_93621_;
    }

    public void m_252865_(int x) {
        this.f_93620_ = x;
    }

    public void m_253211_(int y) {
        this.f_93621_ = y;
    }

    public void m_264152_(int x, int y) {
        this.f_93620_ = x;
        this.f_93621_ = y;
    }

    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component m_6035_() {
        return message;
    }

    /** Draws the message centred on the widget, so a screen's recorded text includes its widgets' labels. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        if (message != null) {
            graphics.m_280653_(null, message, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        }
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= f_93620_ && mouseY >= f_93621_ && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && m_5953_(mouseX, mouseY)) {
            // Minecraft also plays the button-press sound before onClick; this stub only calls
            // onClick.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public boolean m_198029_() {
        return false;
    }
}
