// Stand-in for Forge 1.20.1's NetworkHooks.openScreen: opens the menu on the server and, for the in-JVM client, its screen with the menu rebuilt from the extra data bytes.
package net.minecraftforge.network;

import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;

public class NetworkHooks {
    /** What the client is told when a menu opens for a player (recorded for every player; run only for the in-JVM client). */
    public record OpenScreenMessage(int windowId, MenuType<?> type, Component title) {}

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        // Server side: the same as ServerPlayer.openMenu (closes an open menu, next id, Open event).
        OptionalInt opened = player.m_5893_(containerSupplier);
        if (opened.isEmpty()) return;
        int windowId = opened.getAsInt();
        AbstractContainerMenu menu = player.f_36096_;
        MenuType<?> type = menu.m_6772_();
        if (type == null) throw new IllegalArgumentException("Menu " + menu.getClass().getName() + " has no MenuType and cannot be opened on a client");
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        Component title = containerSupplier.m_5446_();
        StandInNetwork.recordToPlayer(player, new OpenScreenMessage(windowId, type, title));
        if (!StandInNetwork.isLocal(player)) return;

        // Client side: the menu is rebuilt by the type's factory from the bytes written above, then
        // the screen registered in MenuScreens is made for it and opened.
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        if (local == null) return;
        MenuScreens.ScreenConstructor constructor = MenuScreens.getConstructor(type);
        if (constructor == null) return;
        AbstractContainerMenu clientMenu = IForgeMenuType.createMenu((MenuType) type, windowId, local.m_150109_(), extraData);
        Screen screen = (Screen) constructor.m_96214_(clientMenu, local.m_150109_(), title);
        local.f_36096_ = clientMenu;
        minecraft.m_91152_(screen);
    }
}
