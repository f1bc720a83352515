// Stand-in for Minecraft 1.20.1's PlayerList (plain stand-in: the server's players; respawn makes a new player as the game does).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getServer */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getPlayerByName (case-insensitive, as the game does) */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerNamesArray */
    public String[] m_11291_() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).m_36316_().getName();
        }
        return names;
    }

    /** broadcastSystemMessage: every player receives the message. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.m_213846_(message);
        }
    }

    /** Stand-in: adds a player that joined (the server's joinPlayer does the rest). */
    public void standInAdd(ServerPlayer player) {
        players.add(player);
    }

    /** remove: the player leaves (logged out). */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_9236_().standInRemoveEntity(player);
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        server.standInPlayerLeft(player);
    }

    /**
     * respawn: the old player leaves its level and a new ServerPlayer with the same profile takes its
     * place in the overworld; PlayerEvent.Clone (old capabilities invalidated, as Forge has them) then
     * PlayerRespawnEvent are fired.
     */
    public ServerPlayer m_11236_(ServerPlayer oldPlayer, boolean keepEverything) {
        players.remove(oldPlayer);
        oldPlayer.m_9236_().standInRemoveEntity(oldPlayer);
        if (!oldPlayer.m_213877_()) {
            oldPlayer.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        }
        oldPlayer.invalidateCaps();
        ServerLevel level = server.m_129783_();
        ServerPlayer newPlayer = new ServerPlayer(server, level, oldPlayer.m_36316_());
        newPlayer.m_20234_(oldPlayer.m_19879_());
        newPlayer.m_9015_(oldPlayer, keepEverything);
        newPlayer.m_7678_(level.m_220360_().m_123341_() + 0.5D, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5D, level.m_220361_(), 0.0F);
        newPlayer.gatherCapabilities();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(newPlayer, oldPlayer, !keepEverything));
        level.m_8834_(newPlayer);
        players.add(newPlayer);
        server.standInPlayerReplaced(oldPlayer, newPlayer);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(newPlayer, keepEverything));
        return newPlayer;
    }
}
