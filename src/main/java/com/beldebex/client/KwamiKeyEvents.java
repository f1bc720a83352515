package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The freeze key (K) and the recover key (L) beside it. KwamiClientModEvents registers both;
 * each press sends one request to the server.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiKeyEvents {
	public static final String CATEGORY = "key.categories.kwami_plus";
	// 75 and 76 are the GLFW codes of K and L.
	public static final KeyMapping FREEZE_KWAMI_KEY = new KeyMapping("key.kwami_plus.freeze_kwami", 75, CATEGORY);
	public static final KeyMapping RECOVER_KWAMI_KEY = new KeyMapping("key.kwami_plus.recover_kwami", 76, CATEGORY);

	private KwamiKeyEvents() {
	}

	@SubscribeEvent
	public static void sendKeyRequests(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null)
			return;
		while (FREEZE_KWAMI_KEY.m_90859_()) {
			KwamiBondNetwork.sendToggleKwamiFreeze();
		}
		while (RECOVER_KWAMI_KEY.m_90859_()) {
			KwamiBondNetwork.sendRecoverMissingKwami();
		}
	}
}
