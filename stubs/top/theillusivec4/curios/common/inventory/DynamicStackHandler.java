// Stand-in for the Curios API's dynamic stack handler (plain: a list of stacks, empty by default).
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DynamicStackHandler implements IDynamicStackHandler {
    private final List<ItemStack> stacks = new ArrayList<>();

    public DynamicStackHandler(int size) {
        grow(size);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        checkSlot(slot);
        return stacks.get(slot);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        checkSlot(slot);
        stacks.set(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /** Any item fits (the stand-in keeps no per-slot item rules). */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot >= 0 && slot < stacks.size();
    }

    @Override
    public void grow(int amount) {
        for (int i = 0; i < amount; i++) {
            stacks.add(ItemStack.f_41583_);
        }
    }

    /** Drops the last slots (their stacks are lost, as the caller should move them first). */
    @Override
    public void shrink(int amount) {
        for (int i = 0; i < amount && !stacks.isEmpty(); i++) {
            stacks.remove(stacks.size() - 1);
        }
    }

    private void checkSlot(int slot) {
        if (slot < 0 || slot >= stacks.size()) {
            throw new RuntimeException("Slot " + slot + " not in valid range - [0," + stacks.size() + ")");
        }
    }
}
