// Stand-in for Minecraft 1.20.1's MinecraftServer (the stand-in host: levels, players, commands, game rules and the tick loop in one JVM).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** Stand-in: the realm dimension made when its data file is on the classpath. */
    public static final ResourceKey<Level> STAND_IN_KWAMI_REALM = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("kwami_plus", "kwami_realm"));
    private static final String KWAMI_REALM_DATA = "data/kwami_plus/dimension/kwami_realm.json";

    static {
        // The vanilla blocks and block entity types register themselves when first used: make sure
        // they are in ForgeRegistries once a server exists (and so do the vanilla items).
        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.level.block.entity.BlockEntityType.f_58918_.standInValidBlocks();
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.f_41852_);
    }

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final GameRules gameRules = new GameRules();
    private int tickCount;
    @Nullable
    private ServerPlayer localPlayer;
    /** Stand-in: whether tick() also ticks the in-JVM client (Minecraft.m_91087_()). */
    public boolean standInTickClient = true;

    /**
     * Builds the overworld (and the kwami realm when its dimension data is on the classpath), records
     * itself as the running server and fires RegisterCommandsEvent with its dispatcher.
     */
    public MinecraftServer() {
        standInAddLevel(Level.f_46428_);
        if (MinecraftServer.class.getClassLoader().getResource(KWAMI_REALM_DATA) != null
                || Thread.currentThread().getContextClassLoader() != null
                && Thread.currentThread().getContextClassLoader().getResource(KWAMI_REALM_DATA) != null) {
            standInAddLevel(STAND_IN_KWAMI_REALM);
        }
        this.playerList = new PlayerList(this);
        this.commands = new Commands(Commands.CommandSelection.ALL);
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_(), Commands.CommandSelection.ALL));
    }

    /** Stand-in: makes (or returns) the level of this dimension. */
    public ServerLevel standInAddLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel(key): null for a dimension this server does not have. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(new ArrayList<>(levels.values()));
    }

    /** levelKeys */
    public java.util.Set<ResourceKey<Level>> m_129784_() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return gameRules;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** isSameThread: one thread runs everything in the stand-in. */
    public boolean m_18695_() {
        return true;
    }

    /** execute: runs at once (one thread). */
    public void execute(Runnable task) {
        task.run();
    }

    /** createCommandSourceStack: the server console in the overworld. */
    public CommandSourceStack m_129893_() {
        return CommandSourceStack.forServer(this, m_129783_());
    }

    /**
     * tickServer: ServerTickEvent START; for each level LevelTickEvent START, the level's tick (time,
     * entities, block entities), LevelTickEvent END; ServerTickEvent END; then one client tick.
     */
    public void m_5705_(BooleanSupplier haveTime) {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.m_8793_(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        if (standInTickClient) {
            Minecraft.m_91087_().m_91398_();
        }
    }

    /** Stand-in: one server tick. */
    public void tick() {
        m_5705_(() -> true);
    }

    /** Stand-in: n server ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * Stand-in: a player named name joins: a ServerPlayer in the overworld at 0.5, 64, 0.5 with its
     * capabilities attached, added to the player list; PlayerLoggedInEvent is fired. The first player
     * to join becomes the in-JVM client's player.
     */
    public ServerPlayer joinPlayer(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerLevel level = m_129783_();
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(uuid, name));
        player.m_7678_(level.m_220360_().m_123341_() + 0.5D, level.m_220360_().m_123342_(), level.m_220360_().m_123343_() + 0.5D, level.m_220361_(), 0.0F);
        level.m_8834_(player);
        playerList.standInAdd(player);
        if (localPlayer == null) {
            localPlayer = player;
            Minecraft.m_91087_().linkPlayer(player);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Stand-in: the player logs out (PlayerLoggedOutEvent) and leaves the server. */
    public void leavePlayer(ServerPlayer player) {
        playerList.m_11286_(player);
    }

    /** Stand-in: the player the in-JVM client plays, or null. */
    @Nullable
    public ServerPlayer standInLocalPlayer() {
        return localPlayer;
    }

    /** Stand-in (PlayerList calls it): the old player was replaced by a respawned one. */
    public void standInPlayerReplaced(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (localPlayer == oldPlayer) {
            localPlayer = newPlayer;
            Minecraft.m_91087_().linkPlayer(newPlayer);
        }
    }

    /** Stand-in (PlayerList calls it): the player left. */
    public void standInPlayerLeft(ServerPlayer player) {
        if (localPlayer == player) {
            localPlayer = null;
            Minecraft.m_91087_().unlinkPlayer();
        }
    }

    /**
     * Stand-in: runs a command (a leading '/' is dropped) as the player, through the dispatcher; a
     * command that does not parse is reported in the player's chat and gives 0.
     */
    public int runCommand(ServerPlayer player, String command) {
        return commands.m_230957_(player.m_20203_(), command);
    }

    /** Stand-in: runs a command as the server console. */
    public int runCommand(String command) {
        return commands.m_230957_(m_129893_(), command);
    }
}
