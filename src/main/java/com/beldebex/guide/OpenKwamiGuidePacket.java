/*
 * Opens the guide on the client when the packet arrives: encode writes nothing, decode builds an
 * empty record, and handle queues KwamiGuideScreen.open.
 */
package com.beldebex.guide;

import com.beldebex.client.KwamiGuideScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to open the guide on its first page. It carries no fields.
 */
public record OpenKwamiGuidePacket() {
    public static void encode(OpenKwamiGuidePacket message, FriendlyByteBuf buffer) {
    }

    public static OpenKwamiGuidePacket decode(FriendlyByteBuf buffer) {
        return new OpenKwamiGuidePacket();
    }

    public static void handle(OpenKwamiGuidePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued on the main thread and run only on the client dist; the method reference is
        // itself the runnable, so this supplier has one arrow where the other packets have two.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> KwamiGuideScreen::open));
        context.setPacketHandled(true);
    }
}
