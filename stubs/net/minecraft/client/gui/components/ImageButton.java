// Stand-in for Minecraft 1.20.1's ImageButton (plain: a button whose texture is not drawn).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps its texture but draws nothing, unlike Minecraft's, which draws its texture region; the
 * offsets and texture size are ignored.
 */
public class ImageButton extends Button {
    protected final ResourceLocation f_94223_;

    public ImageButton(int x, int y, int width, int height, int xTexStart, int yTexStart, ResourceLocation texture, Button.OnPress onPress) {
        this(x, y, width, height, xTexStart, yTexStart, height, texture, 256, 256, onPress);
    }

    public ImageButton(int x, int y, int width, int height, int xTexStart, int yTexStart, int yDiffTex, ResourceLocation texture, Button.OnPress onPress) {
        this(x, y, width, height, xTexStart, yTexStart, yDiffTex, texture, 256, 256, onPress);
    }

    public ImageButton(int x, int y, int width, int height, int xTexStart, int yTexStart, int yDiffTex, ResourceLocation texture,
            int textureWidth, int textureHeight, Button.OnPress onPress) {
        this(x, y, width, height, xTexStart, yTexStart, yDiffTex, texture, textureWidth, textureHeight, onPress, Component.m_237119_());
    }

    public ImageButton(int x, int y, int width, int height, int xTexStart, int yTexStart, int yDiffTex, ResourceLocation texture,
            int textureWidth, int textureHeight, Button.OnPress onPress, Component message) {
        super(x, y, width, height, message, onPress);
        this.f_94223_ = texture;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
