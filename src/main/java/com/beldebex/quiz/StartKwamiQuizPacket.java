/*
 * Sends one kwami type id from the client so the server starts or resumes that kwami's Kwami Test
 * for the sender through KwamiQuizEvents.startQuiz.
 */
package com.beldebex.quiz;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request from the kwagatama menu to start, or resume, the Kwami Test for one kwami type.
 */
public record StartKwamiQuizPacket(ResourceLocation kwamiType) {
	public static void encode(StartKwamiQuizPacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
	}

	public static StartKwamiQuizPacket decode(FriendlyByteBuf buffer) {
		return new StartKwamiQuizPacket(buffer.m_130281_());
	}

	public static void handle(StartKwamiQuizPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// A message with no sending player is dropped, because there is no one to quiz.
			if (player == null)
				return;
			KwamiQuizEvents.startQuiz(player, message.kwamiType());
		});
		// The message is marked handled before the queued start runs.
		context.setPacketHandled(true);
	}
}
