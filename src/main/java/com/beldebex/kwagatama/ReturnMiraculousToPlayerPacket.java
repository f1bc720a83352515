/*
 * Carries one kwami type id from the client to the server, where handle asks MiracleBoxKwamiEvents
 * to deliver that kwami's Miraculous to the sending player, who is both its owner and its
 * recipient.
 */
package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request from the kwagatama menu to bring the Miraculous of one kwami type to the sender.
 */
public record ReturnMiraculousToPlayerPacket(ResourceLocation kwamiType) {
    public static void encode(ReturnMiraculousToPlayerPacket message, FriendlyByteBuf buffer) {
        // Only the type id travels, and decode reads it back as the single field.
        buffer.m_130085_(message.kwamiType());
    }

    public static ReturnMiraculousToPlayerPacket decode(FriendlyByteBuf buffer) {
        return new ReturnMiraculousToPlayerPacket(buffer.m_130281_());
    }

    public static void handle(ReturnMiraculousToPlayerPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued so the delivery runs on the server's main thread, not on the network
        // thread that received the message.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null)
                return;
            // The owner is also the recipient.
            MiracleBoxKwamiEvents.deliverMiraculousToPlayer(player, message.kwamiType(), player);
        });
        // The message is marked handled straight away, and the queued delivery still runs later.
        context.setPacketHandled(true);
    }
}
