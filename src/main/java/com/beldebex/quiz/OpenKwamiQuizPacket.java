/*
 * Carries one quiz question from the server to the client: the kwami type and name, the question's
 * place out of the total, the prompt and the answer options. On the client it then opens
 * KwamiQuizScreen or refreshes it with these values.
 */
package com.beldebex.quiz;

import com.beldebex.client.KwamiQuizScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to show one Kwami Test question. It opens the quiz screen, or replaces the one
 * already open with the next question.
 */
public record OpenKwamiQuizPacket(ResourceLocation kwamiType, String kwamiName, int questionNumber, int totalQuestions, String prompt, List<String> options) {
	public static void encode(OpenKwamiQuizPacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
		buffer.m_130070_(message.kwamiName());
		buffer.writeInt(message.questionNumber());
		buffer.writeInt(message.totalQuestions());
		buffer.m_130070_(message.prompt());
		// The options are written one by one with the same string writer used above, and decode
		// reads them back with the matching string reader in the same place.
		buffer.m_236828_(message.options(), FriendlyByteBuf::m_130070_);
	}

	/**
	 * The field order must match encode.
	 */
	public static OpenKwamiQuizPacket decode(FriendlyByteBuf buffer) {
		return new OpenKwamiQuizPacket(buffer.m_130281_(), buffer.m_130277_(), buffer.readInt(), buffer.readInt(), buffer.m_130277_(), buffer.m_236845_(FriendlyByteBuf::m_130277_));
	}

	public static void handle(OpenKwamiQuizPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The nested supplier means KwamiQuizScreen is loaded only after DistExecutor has
		// confirmed this is a client.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KwamiQuizScreen.open(message.kwamiType(), message.kwamiName(), message.questionNumber(), message.totalQuestions(), message.prompt(), message.options())));
		context.setPacketHandled(true);
	}
}
