/*
 * Shows the guide text one page at a time: page indexes KwamiGuideContent.PAGES, the two buttons
 * step it back or forward modulo the page count, and each frame draws the title and the page at
 * that index.
 */
package com.beldebex.client;

import com.beldebex.guide.KwamiGuideContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The guide, one page of KwamiGuideContent.PAGES at a time. It opens on the first page, and the
 * buttons wrap around at either end.
 */
public class KwamiGuideScreen extends Screen {
    /**
     * Starts at 0 and both buttons keep it within 0 to PAGES.length - 1; they and the render need
     * PAGES to have at least one entry.
     */
    private int page;

    public KwamiGuideScreen() {
        super(Component.m_237113_(KwamiGuideContent.TITLE));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new KwamiGuideScreen());
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int bottom = this.f_96544_ / 2 + 80;
        // Adding PAGES.length before subtracting 1 keeps the value from going negative: with 5
        // pages, page 0 becomes (0 + 5 - 1) % 5 = 4.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.guide.previous"), button -> page = (page + KwamiGuideContent.PAGES.length - 1) % KwamiGuideContent.PAGES.length)
                .m_252987_(centerX - 124, bottom, 100, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.guide.next"), button -> page = (page + 1) % KwamiGuideContent.PAGES.length)
                .m_252987_(centerX + 24, bottom, 100, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        // The title sits 100 above the screen centre and the page text starts 18 below it.
        int top = this.f_96544_ / 2 - 100;
        graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, top, 0xFFFFFFFF);
        // Page text keeps its own line breaks and wraps long lines to 240 wide.
        graphics.m_280554_(this.f_96547_, Component.m_237113_(KwamiGuideContent.PAGES[page]), centerX - 120, top + 18, 240, 0xFFE0E0E0);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
