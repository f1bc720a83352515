// Stand-in for Minecraft 1.20.1's MenuType (plain stand-in: a factory for client-side menus).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.registries.ForgeRegistries;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /** The constructor Forge's IForgeMenuType.create uses (feature flags are not modelled). */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** create(containerId, inventory) */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** Stand-in helper: the factory this type was made with (an IContainerFactory for Forge menus). */
    public MenuSupplier<T> getConstructorStandIn() {
        return constructor;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.MENU_TYPES.getKey(this);
        return id == null ? "MenuType[unregistered]" : id.toString();
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int containerId, Inventory inventory);
    }
}
