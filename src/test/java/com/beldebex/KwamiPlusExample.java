package com.beldebex;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesMod;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

/**
 * The example: the host's part only. It loads Nastya's Miracle Stones and this mod as Forge would,
 * starts the stand-in server and client in one JVM, joins one player, spawns Tikki, right-clicks it
 * with Kwami Essence until the bond reaches ally, asks for the bond status and prints the chat.
 */
public final class KwamiPlusExample {
    public static void main(String[] args) {
        NastyasMiracleStonesMod.init();
        StandInLoader.load(BeldeBex.class, Dist.CLIENT);
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = server.joinPlayer("Marinette");

        Entity tikki = NastyasMiracleStonesModModEntities.TIKKI.get().m_20615_(player.m_284548_());
        tikki.m_6034_(player.m_20185_() + 1.0D, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(tikki);
        server.tick();

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 10));
        for (int i = 0; i < 10; i++) {
            player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
            server.tick();
        }
        server.runCommand(player, "kwamibond status tikki");

        for (Component line : player.receivedMessages) {
            System.out.println(line.getString());
        }
    }
}
