/*
 * Client request to change the no-clip and follow settings for one kwami type. The handler runs as
 * queued work and stops if there is no sending player or if the player's bond does not list that
 * type as a friend. Otherwise it stores both flags, sets the TEST_KWAMI_BEHAVIOR game rule to
 * false and sends the updated bond back to the same player.
 */
package com.beldebex.bond;

import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateKwamiBehaviorPacket(ResourceLocation kwamiType, boolean noClipEnabled, boolean followEnabled) {
	public static void encode(UpdateKwamiBehaviorPacket message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.kwamiType());
		buffer.writeBoolean(message.noClipEnabled());
		buffer.writeBoolean(message.followEnabled());
	}

	public static UpdateKwamiBehaviorPacket decode(FriendlyByteBuf buffer) {
		return new UpdateKwamiBehaviorPacket(buffer.m_130281_(), buffer.readBoolean(), buffer.readBoolean());
	}

	public static void handle(UpdateKwamiBehaviorPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null)
				return;
			// A player without the bond capability gets no change and no sync.
			player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
				if (!bond.isFriend(message.kwamiType()))
					return;
				bond.updateSettings(message.kwamiType(), message.noClipEnabled(), message.followEnabled());
				// Only accepted updates reach this line, so a request for a type that is not a
				// friend leaves the game rule as it was.
				player.m_284548_().m_46469_().m_46170_(NastyasMiracleStonesModModGameRules.TEST_KWAMI_BEHAVIOR).m_46246_(false, player.f_8924_);
				KwamiBondNetwork.syncTo(player, bond);
			});
		});
		context.setPacketHandled(true);
	}
}
