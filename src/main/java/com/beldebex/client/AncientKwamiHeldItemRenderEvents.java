/*
 * After entities are drawn in each frame, this checks every entity in the client level and draws
 * one item beside each living entity whose type is in the kwami tag. The item comes from the
 * client held-item cache and falls back to the entity's own main-hand stack. All items go into the
 * shared buffer source, which is flushed once after the loop and only when at least one item was
 * drawn.
 */
package com.beldebex.client;

import com.beldebex.registry.BeldeBexTags;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class AncientKwamiHeldItemRenderEvents {
	private AncientKwamiHeldItemRenderEvents() {
	}

	@SubscribeEvent
	public static void renderHeldItems(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null)
			return;
		Camera camera = event.getCamera();
		Vec3 cameraPos = camera.m_90583_();
		MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
		boolean renderedAny = false;
		for (Entity entity : level.m_104735_()) {
			if (entity instanceof LivingEntity kwami && kwami.m_6095_().m_204039_(BeldeBexTags.KWAMIS))
				renderedAny |= renderHeldItem(event, kwami, cameraPos, buffer, level);
		}
		if (renderedAny)
			buffer.m_109911_();
	}

	/**
	 * Returns whether an item was drawn, so the caller knows if a flush is needed.
	 */
	private static boolean renderHeldItem(RenderLevelStageEvent event, LivingEntity kwami, Vec3 cameraPos, MultiBufferSource.BufferSource buffer, ClientLevel level) {
		ItemStack stack = ClientKwamiHeldItemData.get(kwami.m_19879_());
		if (stack.m_41619_())
			stack = kwami.m_21205_();
		if (stack.m_41619_())
			return false;
		float partialTick = event.getPartialTick();
		// Each axis is blended between the stored previous-tick value and the current one by the
		// partial tick, so the item moves smoothly between ticks.
		double x = Mth.m_14139_(partialTick, kwami.f_19854_, kwami.m_20185_());
		double y = Mth.m_14139_(partialTick, kwami.f_19855_, kwami.m_20186_());
		double z = Mth.m_14139_(partialTick, kwami.f_19856_, kwami.m_20189_());
		float bodyYaw = Mth.m_14189_(partialTick, kwami.f_20884_, kwami.f_20883_);
		Vec3 forward = Vec3.m_82498_(0.0F, bodyYaw);
		// Turns forward a quarter turn in the horizontal plane as (forward.z, 0, -forward.x). For
		// example, forward (0,0,1) gives (1,0,0).
		Vec3 right = new Vec3(forward.m_7094_(), 0.0D, -forward.m_7096_());
		// The offsets grow with m_20205_() but have floors of 0.12 forward and 0.18 sideways. A
		// value of 0.5 gives 0.14 and 0.21, while 0.3 hits both floors. The point is then raised
		// by half of m_20206_().
		Vec3 renderPos = new Vec3(x, y, z).m_82549_(forward.m_82490_(Math.max(0.12D, kwami.m_20205_() * 0.28D))).m_82549_(right.m_82490_(Math.max(0.18D, kwami.m_20205_() * 0.42D))).m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
		PoseStack poseStack = event.getPoseStack();
		// The event's pose stack is shared with other renderers, so this push must be matched by
		// the pop below.
		poseStack.m_85836_();
		// The stack is relative to the camera, so the world position is turned into an offset from
		// the camera.
		poseStack.m_85837_(renderPos.m_7096_() - cameraPos.m_7096_(), renderPos.m_7098_() - cameraPos.m_7098_(), renderPos.m_7094_() - cameraPos.m_7094_());
		// Yaw turns the item with the body, then fixed tilts of 16 and -18 degrees are added and
		// everything is scaled to 0.3.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(16.0F));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(-18.0F));
		poseStack.m_85841_(0.3F, 0.3F, 0.3F);
		// Light is sampled at the item's own block, not at the entity's feet.
		int packedLight = LevelRenderer.m_109541_(level, BlockPos.m_274446_(renderPos));
		Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, poseStack, buffer, level, kwami.m_19879_());
		poseStack.m_85849_();
		return true;
	}
}
