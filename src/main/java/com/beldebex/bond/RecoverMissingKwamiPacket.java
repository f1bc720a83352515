package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request, sent by the recover key, to turn the held Miraculous of a missing kwami into
 * its active form.
 */
public record RecoverMissingKwamiPacket() {
	public static void encode(RecoverMissingKwamiPacket message, FriendlyByteBuf buffer) {
	}

	public static RecoverMissingKwamiPacket decode(FriendlyByteBuf buffer) {
		return new RecoverMissingKwamiPacket();
	}

	public static void handle(RecoverMissingKwamiPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null)
				return;
			MiracleBoxKwamiEvents.recoverHeldMiraculousAsActive(player);
		});
		context.setPacketHandled(true);
	}
}
