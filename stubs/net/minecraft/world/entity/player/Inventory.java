// Stand-in for Minecraft 1.20.1's player Inventory (plain stand-in: 36 main slots, 4 armour, 1 offhand).
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    /** items, armor, offhand */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    /** selected hotbar slot */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot >= 0 ? list.get(slot) : ItemStack.f_41583_;
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                if (slot >= 0) list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
        }
    }

    /** getFreeSlot: the first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack held, ItemStack stack) {
        return !held.m_41619_() && ItemStack.m_150942_(held, stack) && held.m_41753_()
                && held.m_41613_() < held.m_41741_() && held.m_41613_() < m_6893_();
    }

    /** getSlotWithRemainingSpace: the selected slot, then the offhand, then the main slots; -1 when none. */
    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRemainingSpaceForItem(m_8020_(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        }
        return -1;
    }

    /** findSlotMatchingItem: the main slot holding the same item with the same tag, or -1. */
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(stack, f_35974_.get(i))) return i;
        }
        return -1;
    }

    /**
     * add: merges into stacks with room, then empty main slots; the given stack is reduced by what
     * was taken (emptied when all fits). True when anything was taken. In creative (instabuild) a
     * stack that does not fit is used up anyway, as in the game.
     */
    public boolean m_36054_(ItemStack stack) {
        return m_36040_(-1, stack);
    }

    /** add(slot, stack) */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        // The game also merges into a matching stack already in the given slot; this stub fills
        // the slot only when it is empty and otherwise returns false.
        if (slot >= 0) {
            ItemStack held = m_8020_(slot);
            if (held.m_41619_()) {
                m_6836_(slot, stack.m_41777_());
                stack.m_41764_(0);
                m_6596_();
                return true;
            }
            return false;
        }
        // The game first moves a damaged stack whole into the first free main slot without
        // merging; this stub merges damaged stacks like any other.
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(storePartialItem(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (!stack.m_41619_() && stack.m_41613_() == before && f_35978_ != null && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        m_6596_();
        return stack.m_41613_() < before;
    }

    private int storePartialItem(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) slot = m_36062_();
        if (slot == -1) return stack.m_41613_();
        ItemStack held = m_8020_(slot);
        int count = stack.m_41613_();
        int have = held.m_41619_() ? 0 : held.m_41613_();
        int moved = Math.min(count, Math.min(stack.m_41741_(), m_6893_()) - have);
        if (moved <= 0) return count;
        if (have == 0) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(moved);
            m_6836_(slot, placed);
        } else {
            held.m_41769_(moved);
        }
        return count - moved;
    }

    /** tick: each stack gets its item's inventory tick, as in the game. */
    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                // The game passes selected == i for every compartment, so the first armour stack
                // and the offhand can be flagged as selected too; this stub flags main slots only.
                if (!stack.m_41619_()) stack.m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i && list == f_35974_);
            }
        }
    }

    /** Stand-in helper: takes every stack out (for death drops); returns them. */
    public List<ItemStack> takeAllStandIn() {
        java.util.ArrayList<ItemStack> out = new java.util.ArrayList<>();
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) out.add(list.get(i));
                list.set(i, ItemStack.f_41583_);
            }
        }
        return out;
    }

    /** replaceWith: copies another inventory's stacks and selection. */
    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        this.f_35977_ = other.f_35977_;
    }

    /** save */
    public ListTag m_36026_(ListTag out) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            int slot = i < 36 ? i : i < 40 ? 100 + (i - 36) : 150;
            tag.m_128344_("Slot", (byte) slot);
            stack.m_41739_(tag);
            out.add(tag);
        }
        return out;
    }

    /** load */
    public void m_36035_(ListTag in) {
        m_6211_();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag tag = in.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < 36) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 104) f_35975_.set(slot - 100, stack);
            else if (slot == 150) f_35976_.set(0, stack);
        }
    }
}
