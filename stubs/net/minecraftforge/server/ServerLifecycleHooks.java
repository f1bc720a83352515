// Stand-in for Forge 1.20.1's ServerLifecycleHooks (the running server).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Stand-in helper: the host (MinecraftServer's constructor) records itself as the running server. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
