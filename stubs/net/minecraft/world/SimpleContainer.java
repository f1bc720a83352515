// Stand-in for Minecraft 1.20.1's SimpleContainer (plain stand-in: the engine is not rebuilt).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) f_19147_.set(i, stacks[i]);
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : f_19147_) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= size) return ItemStack.f_41583_;
        ItemStack stack = f_19147_.get(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= size) return ItemStack.f_41583_;
        ItemStack stack = f_19147_.get(slot);
        f_19147_.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= size) return;
        f_19147_.set(slot, stack);
        m_6596_();
    }

    /** addItem: merges into matching stacks, then empty slots; returns what is left. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack held = f_19147_.get(i);
            if (!held.m_41619_() && ItemStack.m_150942_(held, rest)) {
                int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), held.m_41741_()) - held.m_41613_());
                if (move > 0) {
                    held.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (f_19147_.get(i).m_41619_()) {
                f_19147_.set(i, rest.m_41777_());
                rest.m_41764_(0);
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    public List<ItemStack> m_19195_() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : f_19147_) if (!stack.m_41619_()) out.add(stack);
        return out;
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) f_19147_.set(i, ItemStack.f_41583_);
        m_6596_();
    }
}
