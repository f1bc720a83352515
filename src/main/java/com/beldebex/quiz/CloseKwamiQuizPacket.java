/*
 * Signals the client that the Kwami Test is over and closes its screen on the client's main
 * thread; encode writes nothing and decode builds an empty record.
 */
package com.beldebex.quiz;

import com.beldebex.client.KwamiQuizScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client the Kwami Test is over. It carries no fields.
 */
public record CloseKwamiQuizPacket() {
	public static void encode(CloseKwamiQuizPacket message, FriendlyByteBuf buffer) {
	}

	public static CloseKwamiQuizPacket decode(FriendlyByteBuf buffer) {
		return new CloseKwamiQuizPacket();
	}

	public static void handle(CloseKwamiQuizPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// DistExecutor keeps the client-only screen class from being touched on a dedicated
		// server, where this runs nothing.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> KwamiQuizScreen::close));
		context.setPacketHandled(true);
	}
}
