/*
 * A client request with no fields; the server opens the inventory menu of the kwami the sender
 * controls. The work runs on the server thread, and the extra buffer sent to the client holds only
 * the kwami's entity id, which the client side of the registered menu type reads back.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/**
 * Client request to open the inventory of the kwami the sender controls.
 */
public record OpenAncientKwamiInventoryPacket() {
	/**
	 * Nothing to write; decode returns a fresh empty record.
	 */
	public static void encode(OpenAncientKwamiInventoryPacket message, FriendlyByteBuf buffer) {
	}

	public static OpenAncientKwamiInventoryPacket decode(FriendlyByteBuf buffer) {
		return new OpenAncientKwamiInventoryPacket();
	}

	public static void handle(OpenAncientKwamiInventoryPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// A player who controls no kwami gets nothing.
			LivingEntity kwami = player == null ? null : AncientKwamiControlEvents.controlledKwami(player);
			if (kwami == null)
				return;
			// The client's menu reads exactly this entity id.
			NetworkHooks.openScreen(player, new SimpleMenuProvider((containerId, inventory, opener) -> new AncientKwamiInventoryMenu(containerId, inventory, kwami), Component.m_237115_("screen.kwami_plus.ancient_inventory.title")), buffer -> buffer.writeInt(kwami.m_19879_()));
		});
		// The packet is marked handled at once, and the queued work runs later on the server
		// thread.
		context.setPacketHandled(true);
	}
}
