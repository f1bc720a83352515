// Stand-in for Minecraft 1.20.1's Packet (a vanilla network packet; plain stand-in, only the type is used).
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** write */
    void m_5779_(FriendlyByteBuf buffer);
}
