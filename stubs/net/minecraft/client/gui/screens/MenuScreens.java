// Stand-in for Minecraft 1.20.1's MenuScreens (a registry of screen factories by menu type; opens them on the client).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register screen for menu type " + type);
        }
    }

    /** Stand-in only: the screen factory registered for a menu type, or null. */
    public static ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        return SCREENS.get(type);
    }

    /**
     * Stand-in only: builds the registered screen for a menu (the one-JVM client shares the server's
     * menu object) and opens it on the client. Returns the screen, or null when no screen is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Screen openScreen(AbstractContainerMenu menu, Component title) {
        Minecraft minecraft = Minecraft.m_91087_();
        ScreenConstructor constructor = SCREENS.get(menu.m_6772_());
        if (constructor == null || minecraft.f_91074_ == null) {
            return null;
        }
        Screen screen = (Screen) constructor.m_96214_(menu, minecraft.f_91074_.m_150109_(), title);
        minecraft.m_91152_(screen);
        return screen;
    }

    /** Stand-in only: forgets every registration (for tests that load the mod again). */
    public static void clear() {
        SCREENS.clear();
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
