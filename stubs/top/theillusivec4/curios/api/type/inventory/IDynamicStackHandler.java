// Stand-in for the Curios API's IDynamicStackHandler (a resizable list of item stacks).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);

    boolean isItemValid(int slot, ItemStack stack);

    void grow(int amount);

    void shrink(int amount);
}
