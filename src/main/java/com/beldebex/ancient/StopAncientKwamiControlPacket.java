/*
 * A request with no fields; it ends the sender's kwami control on the server thread. stopControl
 * does nothing when the sender controls no kwami, so a repeated press changes nothing.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the Break Bond button: the sender stops controlling its kwami.
 */
public record StopAncientKwamiControlPacket() {
	public static void encode(StopAncientKwamiControlPacket message, FriendlyByteBuf buffer) {
	}

	public static StopAncientKwamiControlPacket decode(FriendlyByteBuf buffer) {
		return new StopAncientKwamiControlPacket();
	}

	public static void handle(StopAncientKwamiControlPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// getSender is null when the packet is not handled on the server side, so only a
			// server-side receipt stops control.
			if (player != null)
				AncientKwamiControlEvents.stopControl(player);
		});
		context.setPacketHandled(true);
	}
}
