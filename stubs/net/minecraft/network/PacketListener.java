// Stand-in for Minecraft 1.20.1's PacketListener (the receiving side of vanilla packets).
package net.minecraft.network;

public interface PacketListener {
}
