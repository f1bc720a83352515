// Stand-in for Minecraft 1.20.1's GuiGraphics (plain: draws nothing, records the text and fills asked for).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Stand-in only: every string drawn, in draw order. */
    public final List<DrawnText> texts = new ArrayList<>();
    /** Stand-in only: every fill, in draw order. */
    public final List<Fill> fills = new ArrayList<>();
    /** Stand-in only: every item drawn, in draw order. */
    public final List<ItemStack> items = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public GuiGraphics() {
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        texts.add(new DrawnText(text, x, y, color, false));
        return x + (font == null ? 0 : font.m_92895_(text));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        texts.add(new DrawnText(text.getString(), centerX, y, color, true));
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        texts.add(new DrawnText(text, centerX, y, color, true));
    }

    /** Word-wrapped text: recorded as one entry holding the whole text (x is the left edge). */
    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        texts.add(new DrawnText(text.getString(), x, y, color, false));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** Stand-in only: the text of every string drawn, in draw order. */
    public List<String> strings() {
        List<String> result = new ArrayList<>();
        for (DrawnText text : texts) {
            result.add(text.text());
        }
        return result;
    }

    /** Stand-in only: a string that was drawn; x is the centre when centered is true. */
    public record DrawnText(String text, int x, int y, int color, boolean centered) {
    }

    /** Stand-in only: a filled rectangle that was drawn. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }
}
