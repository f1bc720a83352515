/*
 * A server-to-client message with one entity id, which the client stores as the entity it
 * controls; -1 is sent when control ends. DistExecutor runs the store only on the client dist, so
 * handling it never loads client classes on a dedicated server.
 */
package com.beldebex.ancient;

import com.beldebex.client.ClientAncientKwamiControl;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client which entity the player controls, so its camera follows it. -1 ends control.
 */
public record SyncAncientKwamiControlPacket(int entityId) {
	public static void encode(SyncAncientKwamiControlPacket message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.entityId());
	}

	public static SyncAncientKwamiControlPacket decode(FriendlyByteBuf buffer) {
		return new SyncAncientKwamiControlPacket(buffer.readInt());
	}

	public static void handle(SyncAncientKwamiControlPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAncientKwamiControl.setControlledEntityId(message.entityId())));
		context.setPacketHandled(true);
	}
}
