/*
 * Moves a whole saved bond tag from server to client: encode puts the tag on the buffer, decode
 * reads it back, and handle passes it to ClientKwamiBondData.load.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiBondData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the whole saved bond of the receiving player, which replaces the client's copy.
 */
public record SyncKwamiBondPacket(CompoundTag tag) {
	public static void encode(SyncKwamiBondPacket message, FriendlyByteBuf buffer) {
		buffer.m_130079_(message.tag());
	}

	public static SyncKwamiBondPacket decode(FriendlyByteBuf buffer) {
		return new SyncKwamiBondPacket(buffer.m_130260_());
	}

	public static void handle(SyncKwamiBondPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The load is queued onto the main thread by enqueueWork and runs only on the client dist,
		// so a dedicated server never reaches the client class.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKwamiBondData.load(message.tag())));
		context.setPacketHandled(true);
	}
}
