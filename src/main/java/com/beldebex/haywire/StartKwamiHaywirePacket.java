package com.beldebex.haywire;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when a power button on one of Nastya's kwami screens is clicked: starts that kwami's
 * haywire for the sender.
 */
public record StartKwamiHaywirePacket(ResourceLocation kwamiType) {
	public static void encode(StartKwamiHaywirePacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
	}

	public static StartKwamiHaywirePacket decode(FriendlyByteBuf buffer) {
		return new StartKwamiHaywirePacket(buffer.m_130281_());
	}

	public static void handle(StartKwamiHaywirePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player != null)
				KwamiHaywireEvents.start(player, message.kwamiType());
		});
		context.setPacketHandled(true);
	}
}
