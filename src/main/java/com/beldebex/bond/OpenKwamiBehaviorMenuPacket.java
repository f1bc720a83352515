/*
 * Sends a kwami's type, display name, bond percent and its no-clip and follow flags from server to
 * client, where the behaviour screen opens with those values. encode and decode must keep the same
 * field order, because the buffer holds only raw values with no names. handle queues the screen
 * opening on the main thread and runs it only on the client distribution.
 */
package com.beldebex.bond;

import com.beldebex.client.KwamiBehaviorScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenKwamiBehaviorMenuPacket(ResourceLocation kwamiType, String displayName, int percent, boolean noClipEnabled, boolean followEnabled) {
	public static void encode(OpenKwamiBehaviorMenuPacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
		buffer.m_130070_(message.displayName());
		buffer.writeInt(message.percent());
		buffer.writeBoolean(message.noClipEnabled());
		buffer.writeBoolean(message.followEnabled());
	}

	public static OpenKwamiBehaviorMenuPacket decode(FriendlyByteBuf buffer) {
		// Arguments are read in the order encode wrote them, so the first boolean is no-clip and
		// the second is follow.
		return new OpenKwamiBehaviorMenuPacket(buffer.m_130281_(), buffer.m_130277_(), buffer.readInt(), buffer.readBoolean(), buffer.readBoolean());
	}

	public static void handle(OpenKwamiBehaviorMenuPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The double lambda lets DistExecutor load the client screen class only on the client
		// side.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KwamiBehaviorScreen.open(message.kwamiType(), message.displayName(), message.percent(), message.noClipEnabled(), message.followEnabled())));
		context.setPacketHandled(true);
	}
}
