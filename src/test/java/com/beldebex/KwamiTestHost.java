package com.beldebex;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesMod;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

import java.util.List;

/**
 * The host's part for the tests: Nastya's Miracle Stones and this mod loaded once as Forge would on
 * a client, then a fresh stand-in server with one joined player for each test.
 */
public final class KwamiTestHost {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final ServerLevel level;

    private KwamiTestHost(String playerName) {
        NastyasMiracleStonesMod.init();
        StandInLoader.load(BeldeBex.class, Dist.CLIENT);
        server = new MinecraftServer();
        player = server.joinPlayer(playerName);
        level = player.m_284548_();
    }

    public static KwamiTestHost start() {
        return new KwamiTestHost("Marinette");
    }

    /** Spawns an entity of the type dx blocks east of the player and lets it join the level. */
    public <T extends Entity> T spawn(EntityType<T> type, double dx) {
        T entity = type.m_20615_(level);
        entity.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_());
        level.m_7967_(entity);
        return entity;
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** The translation keys of the chat lines the player received, in order. */
    public static List<String> keys(ServerPlayer player) {
        return player.receivedMessages.stream().map(KwamiTestHost::key).toList();
    }

    public static String key(Component message) {
        return message.m_214077_() instanceof TranslatableContents contents ? contents.m_237508_() : message.getString();
    }
}
