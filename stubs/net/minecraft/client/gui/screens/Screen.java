// Stand-in for Minecraft 1.20.1's Screen (plain: size, title, font, widgets, render of widgets, click dispatch).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Keeps widgets in two ordered lists, one for drawing and one for input, and hands clicks, keys
 * and typed characters to each child in turn until one accepts, without tracking a focused child
 * as Minecraft's does.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Sets the screen up for the client and size, clears its widgets and runs init. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T m_169394_(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T m_7787_(T listener) {
        children.add(listener);
        return listener;
    }

    protected void m_169411_(GuiEventListener listener) {
        children.remove(listener);
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
    }

    protected void m_169413_() {
        children.clear();
        renderables.clear();
    }

    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** Stand-in only: the screen's event listeners (widgets), in the order they were added. */
    public List<GuiEventListener> children() {
        return children;
    }

    /** Stand-in only: the screen's renderables, in the order they were added. */
    public List<Renderable> renderables() {
        return renderables;
    }

    /** Stand-in only: the screen's buttons, in the order they were added. */
    public List<Button> buttons() {
        List<Button> buttons = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof Button button) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** Stand-in only: the first widget whose message reads exactly the given text, or null. */
    public AbstractWidget widgetWithText(String text) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.m_6035_() != null && text.equals(widget.m_6035_().getString())) {
                return widget;
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        // Draws one flat translucent fill whether or not a level is loaded, unlike Minecraft,
        // which draws a gradient in a level and a dirt background without one.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        } else {
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    public void m_7861_() {
    }

    public void m_86600_() {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Minecraft sends typed characters only to the focused child; here each child is tried in
        // order.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }
}
