package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request from the kwagatama menu to have the kwami carry its Miraculous to the named
 * player. The name is passed on as typed; the server looks it up.
 */
public record SendMiraculousToPlayerPacket(ResourceLocation kwamiType, String playerName) {
    public static void encode(SendMiraculousToPlayerPacket message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.kwamiType());
        buffer.m_130070_(message.playerName());
    }

    /**
     * The field order must match encode.
     */
    public static SendMiraculousToPlayerPacket decode(FriendlyByteBuf buffer) {
        return new SendMiraculousToPlayerPacket(buffer.m_130281_(), buffer.m_130277_());
    }

    public static void handle(SendMiraculousToPlayerPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null)
                return;
            MiracleBoxKwamiEvents.sendMiraculousToPlayer(player, message.kwamiType(), message.playerName());
        });
        context.setPacketHandled(true);
    }
}
