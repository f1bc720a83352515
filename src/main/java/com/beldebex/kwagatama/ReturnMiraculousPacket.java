package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request from the kwagatama menu to send the Miraculous of one kwami type back to the
 * sender's Miracle Box.
 */
public record ReturnMiraculousPacket(ResourceLocation kwamiType) {
    public static void encode(ReturnMiraculousPacket message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.kwamiType());
    }

    public static ReturnMiraculousPacket decode(FriendlyByteBuf buffer) {
        return new ReturnMiraculousPacket(buffer.m_130281_());
    }

    public static void handle(ReturnMiraculousPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Without a sending player there is no box to return to, so the message is dropped.
            ServerPlayer player = context.getSender();
            if (player == null)
                return;
            MiracleBoxKwamiEvents.returnMiraculousFromKwagatama(player, message.kwamiType());
        });
        context.setPacketHandled(true);
    }
}
