/*
 * Sends a kwami type, a display name and a quiz flag to the client, written as an id, a string and
 * a boolean. On arrival the work is queued to the main thread, which builds the kwagatama menu
 * with the name as its title.
 */
package com.beldebex.kwagatama;

import com.beldebex.client.KwagatamaMenuScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to open the kwagatama menu for one kwami type. quizAvailable adds the Kwami
 * Test button.
 */
public record OpenKwagatamaMenuPacket(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
    public static void encode(OpenKwagatamaMenuPacket message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.kwamiType());
        buffer.m_130070_(message.displayName());
        buffer.writeBoolean(message.quizAvailable());
    }

    public static OpenKwagatamaMenuPacket decode(FriendlyByteBuf buffer) {
        // Reads the fields in the order encode writes them: id, then string, then boolean.
        // Reordering only one side would misread the packet.
        return new OpenKwagatamaMenuPacket(buffer.m_130281_(), buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(OpenKwagatamaMenuPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Opens the screen only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KwagatamaMenuScreen.open(message.kwamiType(), message.displayName(), message.quizAvailable())));
        // Marked handled at once, since the screen opens later in the queued work.
        context.setPacketHandled(true);
    }
}
