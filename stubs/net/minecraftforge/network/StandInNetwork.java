// Stand-in only (no Forge counterpart): the single in-JVM connection between the stand-in server and client.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StandInNetwork {
    private static MinecraftServer notedServer;
    private static ServerPlayer localPlayer;
    private static final Map<UUID, List<Object>> TO_PLAYERS = new LinkedHashMap<>();
    private static final List<Object> TO_SERVER = new ArrayList<>();

    private StandInNetwork() {}

    /** The running server: ServerLifecycleHooks' one, else the last one seen by an event. */
    public static MinecraftServer server() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) return s;
        if (notedServer != null) return notedServer;
        ServerPlayer linked = Minecraft.m_91087_().linkedServerPlayer();
        return linked == null ? null : linked.m_20194_();
    }

    /** Called from events that carry the server (player login, server tick) so ALL can find players. */
    public static void noteServer(MinecraftServer server) {
        if (server != null) notedServer = server;
    }

    /** Overrides which server player counts as the in-JVM client's (normally the one Minecraft is linked to). */
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
        if (player != null) noteServer(player.m_20194_());
    }

    /**
     * The server player behind the in-JVM client: the one set here, else the one the client
     * (Minecraft.m_91087_()) is linked to; null when no client is connected.
     */
    public static ServerPlayer localPlayer() {
        if (localPlayer != null) {
            if (localPlayer.m_213877_()) {
                MinecraftServer s = server();
                ServerPlayer now = s == null ? null : s.m_6846_().m_11259_(localPlayer.m_20148_());
                if (now != null) localPlayer = now;
            }
            return localPlayer;
        }
        return Minecraft.m_91087_().linkedServerPlayer();
    }

    public static boolean isLocal(ServerPlayer player) {
        ServerPlayer local = localPlayer();
        return local != null && (local == player || local.m_20148_().equals(player.m_20148_()));
    }

    public static synchronized void recordToPlayer(ServerPlayer player, Object message) {
        TO_PLAYERS.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>()).add(message);
    }

    public static synchronized void recordToServer(Object message) { TO_SERVER.add(message); }

    /** Stand-in helper: every message (decoded) sent to this player's client, in order. */
    public static synchronized List<Object> sentTo(ServerPlayer player) {
        return Collections.unmodifiableList(new ArrayList<>(TO_PLAYERS.getOrDefault(player.m_20148_(), List.of())));
    }

    /** Stand-in helper: every message (decoded) the client sent to the server, in order. */
    public static synchronized List<Object> sentToServer() { return Collections.unmodifiableList(new ArrayList<>(TO_SERVER)); }

    /** Stand-in helper: forget recorded messages, the local link and the noted server (between tests). */
    public static synchronized void reset() {
        TO_PLAYERS.clear();
        TO_SERVER.clear();
        localPlayer = null;
        notedServer = null;
    }
}
