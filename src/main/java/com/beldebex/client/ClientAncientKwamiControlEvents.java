/*
 * While an entity is controlled, sends the local player's input to it as network messages. At the
 * end of each client tick it checks that the entity still exists, points the camera at it, closes
 * any player inventory screen in favour of the kwami inventory request and, when no screen is
 * open, sends movement and look input. Attack and use presses are cancelled and sent as kwami
 * messages. Key events drain the inventory key and the f_92094_ key, and any player inventory
 * screen that starts to open is cancelled and replaced.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class ClientAncientKwamiControlEvents {
	private ClientAncientKwamiControlEvents() {
	}

	@SubscribeEvent
	public static void sendControlledKwamiInput(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !ClientAncientKwamiControl.isControlling())
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null || minecraft.f_91073_ == null)
			return;
		// This runs before the camera update, so once control ends the camera update returns early
		// and the camera stays on the player.
		ClientAncientKwamiControl.clearIfMissing();
		ClientAncientKwamiControl.setCameraToControlledEntity();
		// An inventory screen that opened by another path is closed at once and replaced by the
		// kwami inventory request.
		if (minecraft.f_91080_ instanceof InventoryScreen) {
			minecraft.m_91152_(null);
			KwamiBondNetwork.sendOpenAncientKwamiInventory();
			return;
		}
		Options options = minecraft.f_91066_;
		if (minecraft.f_91080_ != null)
			return;

		sendMovementInput(player, options);
		// Every queued click of the inventory key is consumed, and each one sends a request.
		while (options.f_92092_.m_90859_()) {
			KwamiBondNetwork.sendOpenAncientKwamiInventory();
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void useControlledKwami(InputEvent.InteractionKeyMappingTriggered event) {
		if (!ClientAncientKwamiControl.isControlling())
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91080_ != null)
			return;
		if (event.isAttack()) {
			KwamiBondNetwork.sendAncientKwamiAttack();
			event.setSwingHand(false);
			event.setCanceled(true);
		} else if (event.isUseItem()) {
			KwamiBondNetwork.sendAncientKwamiUse();
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	private static void sendMovementInput(LocalPlayer player, Options options) {
		// Each axis is -1, 0 or +1. Holding both opposing keys cancels to 0, so forward and back
		// together give 0.
		float forward = 0F;
		if (options.f_92085_.m_90857_())
			forward += 1F;
		if (options.f_92087_.m_90857_())
			forward -= 1F;

		float strafe = 0F;
		if (options.f_92086_.m_90857_())
			strafe += 1F;
		if (options.f_92088_.m_90857_())
			strafe -= 1F;

		float vertical = 0F;
		if (options.f_92089_.m_90857_())
			vertical += 1F;
		if (options.f_92090_.m_90857_())
			vertical -= 1F;

		// The player's own yaw and pitch and the f_92091_ key state go with the three axes.
		KwamiBondNetwork.sendAncientKwamiInput(forward, strafe, vertical, player.m_146908_(), player.m_146909_(), options.f_92091_.m_90857_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void openControlledKwamiInventory(InputEvent.Key event) {
		// Only GLFW press events (action 1) are handled. Releases and repeats pass through.
		if (!ClientAncientKwamiControl.isControlling() || event.getAction() != 1)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91080_ != null)
			return;
		Options options = minecraft.f_91066_;
		// All queued clicks of this key are consumed and its state is cleared, so it does nothing
		// while controlling.
		if (options.f_92094_.m_90832_(event.getKey(), event.getScanCode())) {
			while (options.f_92094_.m_90859_()) {
			}
			options.f_92094_.m_7249_(false);
			return;
		}
		if (!options.f_92092_.m_90832_(event.getKey(), event.getScanCode()))
			return;
		// Queued clicks are drained and the key is released, so the key press cannot also trigger
		// the normal inventory. Exactly one request is sent per press event.
		while (options.f_92092_.m_90859_()) {
		}
		options.f_92092_.m_7249_(false);
		KwamiBondNetwork.sendOpenAncientKwamiInventory();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void replacePlayerInventory(ScreenEvent.Opening event) {
		if (!ClientAncientKwamiControl.isControlling() || !(event.getScreen() instanceof InventoryScreen))
			return;
		event.setCanceled(true);
		KwamiBondNetwork.sendOpenAncientKwamiInventory();
	}
}
