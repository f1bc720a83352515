// Stand-in for Minecraft 1.20.1's CommandSourceStack (plain stand-in: who runs a command and where its feedback goes).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.StandInNetwork;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final Entity entity;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final boolean silent;
    /** Stand-in only: feedback sent to a source that has no player (the server console). */
    public final List<Component> consoleMessages;

    public CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this(entity, level, server, permissionLevel, false, new ArrayList<>());
    }

    private CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permissionLevel, boolean silent, List<Component> consoleMessages) {
        this.entity = entity;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
        this.consoleMessages = consoleMessages;
    }

    /**
     * Stand-in helper: the source of a command typed by this player. The player behind the in-JVM
     * client is the single-player host (permission level 4); other players get level 0.
     */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        ServerLevel level = player.m_9236_() instanceof ServerLevel sl ? sl : null;
        return new CommandSourceStack(player, level, player.m_20194_(), StandInNetwork.isLocal(player) ? 4 : 0);
    }

    /** Stand-in helper: the server console's source (permission level 4, no entity). */
    public static CommandSourceStack forServer(MinecraftServer server, ServerLevel level) {
        return new CommandSourceStack(null, level, server, 4);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(entity, level, server, permissionLevel, true, consoleMessages);
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(entity, this.level, server, level, silent, consoleMessages);
    }

    /** hasPermission */
    @Override
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getEntity */
    public Entity m_81373_() { return entity; }

    /** getEntityOrException */
    public Entity m_81374_() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** getPlayer */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    /** isPlayer */
    public boolean m_230897_() { return entity instanceof ServerPlayer; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    private void send(Component message) {
        if (silent) return;
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) consoleMessages.add(message);
    }

    /** sendSuccess: the message goes to the source's chat (allowLogging would also tell operators; the stand-in has none). */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        send(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        send(message);
    }
}
