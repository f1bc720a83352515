// Stand-in for Forge 1.20.1's IForgeMenuType (menu types whose client menu is built from extra data).
package net.minecraftforge.common.extensions;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

public interface IForgeMenuType<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }

    T create(int windowId, Inventory playerInv, FriendlyByteBuf extraData);

    /** Stand-in helper: builds the client menu of a type from the extra data (IContainerFactory types read it). */
    static <T extends AbstractContainerMenu> T createMenu(MenuType<T> type, int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        if (type.getConstructorStandIn() instanceof IContainerFactory<T> factory) return factory.create(windowId, playerInv, extraData);
        return type.m_39985_(windowId, playerInv);
    }
}
