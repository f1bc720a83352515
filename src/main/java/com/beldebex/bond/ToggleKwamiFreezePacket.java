/*
 * Carries no data: its arrival alone makes the server run KwamiBondEvents.toggleNearestKwamiFreeze
 * for the sending player.
 */
package com.beldebex.bond;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request, sent by the freeze key, to freeze or unfreeze the sender's nearest kwami.
 */
public record ToggleKwamiFreezePacket() {
	public static void encode(ToggleKwamiFreezePacket message, FriendlyByteBuf buffer) {
	}

	public static ToggleKwamiFreezePacket decode(FriendlyByteBuf buffer) {
		return new ToggleKwamiFreezePacket();
	}

	public static void handle(ToggleKwamiFreezePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The toggle is queued to run on the main server thread rather than on the thread that
		// received the packet.
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// With no sending player there is nobody to act for, so nothing happens.
			if (player == null)
				return;
			KwamiBondEvents.toggleNearestKwamiFreeze(player);
		});
		context.setPacketHandled(true);
	}
}
