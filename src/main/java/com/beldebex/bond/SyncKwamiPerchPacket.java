/*
 * Carries one perch change to the client: encode writes the entity id, owner UUID, slot and
 * perched flag in that order, decode reads them back in the same order, and handle passes all four
 * to ClientKwamiPerchData.update.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiPerchData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells a client that a kwami was perched on, or taken off, one slot of its owner.
 */
public record SyncKwamiPerchPacket(int entityId, UUID ownerId, int slot, boolean perched) {
	public static void encode(SyncKwamiPerchPacket message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.entityId());
		buffer.m_130077_(message.ownerId());
		buffer.writeInt(message.slot());
		buffer.writeBoolean(message.perched());
	}

	/**
	 * The field order must match encode.
	 */
	public static SyncKwamiPerchPacket decode(FriendlyByteBuf buffer) {
		return new SyncKwamiPerchPacket(buffer.readInt(), buffer.m_130259_(), buffer.readInt(), buffer.readBoolean());
	}

	public static void handle(SyncKwamiPerchPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// Queued onto the main thread and run only on the client dist; perched false goes through
		// the same call as true, so one packet serves both perching and taking off.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKwamiPerchData.update(message.entityId(), message.ownerId(), message.slot(), message.perched())));
		context.setPacketHandled(true);
	}
}
