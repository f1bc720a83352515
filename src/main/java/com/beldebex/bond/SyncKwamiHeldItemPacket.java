/*
 * Sends a kwami entity id and a stack to the client, where handle passes both to
 * ClientKwamiHeldItemData.update on the main thread.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiHeldItemData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells a client which item a kwami is shown holding. An empty stack clears it.
 */
public record SyncKwamiHeldItemPacket(int entityId, ItemStack stack) {
	public static void encode(SyncKwamiHeldItemPacket message, FriendlyByteBuf buffer) {
		// The id is written first, so decode must read the int before the stack or both fields
		// come out wrong.
		buffer.writeInt(message.entityId());
		buffer.m_130055_(message.stack());
	}

	public static SyncKwamiHeldItemPacket decode(FriendlyByteBuf buffer) {
		return new SyncKwamiHeldItemPacket(buffer.readInt(), buffer.m_130267_());
	}

	public static void handle(SyncKwamiHeldItemPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// Runs only on the client dist; the id is handed on as sent, with no entity lookup here.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKwamiHeldItemData.update(message.entityId(), message.stack())));
		context.setPacketHandled(true);
	}
}
