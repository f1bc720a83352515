/*
 * Moves a player's answer for a kwami's quiz from client to server. Encode and decode must keep
 * the same field order, and handle passes the answer to KwamiQuizEvents.answerQuiz on the server
 * thread for the player who sent it.
 */
package com.beldebex.quiz;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client answer to the current Kwami Test question. selectedOption arrives unchecked;
 * KwamiQuizEvents.answerQuiz fails any index but the right one.
 */
public record AnswerKwamiQuizPacket(ResourceLocation kwamiType, int selectedOption) {
	public static void encode(AnswerKwamiQuizPacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
		buffer.writeInt(message.selectedOption());
	}

	/**
	 * Reads back in the order encode wrote, kwami type first and then the option int. Changing
	 * only one side misreads every packet.
	 */
	public static AnswerKwamiQuizPacket decode(FriendlyByteBuf buffer) {
		return new AnswerKwamiQuizPacket(buffer.m_130281_(), buffer.readInt());
	}

	public static void handle(AnswerKwamiQuizPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// Forge gives no sender when the packet is not handled on the server for a player, so
			// there is nobody to answer for.
			if (player == null)
				return;
			KwamiQuizEvents.answerQuiz(player, message.kwamiType(), message.selectedOption());
		});
		context.setPacketHandled(true);
	}
}
