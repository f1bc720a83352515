// Stand-in for Minecraft 1.20.1's ItemRenderer (plain: draws nothing, records what was asked).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** Stand-in only: one entry per renderStatic call, in call order. */
    public final List<RenderedItem> rendered = new ArrayList<>();

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
            MultiBufferSource buffer, Level level, int seed) {
        rendered.add(new RenderedItem(stack.m_41777_(), context, seed));
    }

    /** Stand-in only: an item that renderStatic was asked to draw. */
    public record RenderedItem(ItemStack stack, ItemDisplayContext context, int seed) {
    }
}
