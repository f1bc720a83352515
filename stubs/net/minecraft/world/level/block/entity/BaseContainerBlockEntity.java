// Stand-in for Minecraft 1.20.1's BaseContainerBlockEntity (plain stand-in: a block entity that is a Container and a MenuProvider).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable
    private Component f_58621_;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getItems */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setItems */
    protected abstract void m_6520_(NonNullList<ItemStack> items);

    /** getDefaultName */
    protected abstract Component m_6820_();

    /** createMenu(id, inventory) */
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);

    /** setCustomName */
    public void m_58638_(@Nullable Component name) {
        this.f_58621_ = name;
    }

    /** getName */
    public Component m_7755_() {
        return f_58621_ != null ? f_58621_ : m_6820_();
    }

    @Override
    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // Any player gets the menu here; Minecraft's version first checks the container's lock
        // code against the held item and returns null when the lock does not match.
        return m_6555_(containerId, inventory);
    }

    @Override
    public int m_6643_() {
        return m_7086_().size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : m_7086_()) {
            if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // A slot out of range gives the empty stack here, whereas Minecraft's container reads the
        // list directly and throws.
        return slot >= 0 && slot < m_7086_().size() ? m_7086_().get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= m_7086_().size() || amount <= 0) return ItemStack.f_41583_;
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) m_7086_().set(slot, ItemStack.f_41583_);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= m_7086_().size()) return ItemStack.f_41583_;
        ItemStack stack = m_7086_().get(slot);
        m_7086_().set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= m_7086_().size()) return;
        m_7086_().set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) return false;
        return player.m_20275_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.5D, f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < m_7086_().size(); i++) m_7086_().set(i, ItemStack.f_41583_);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Only the items and the Forge data are read; Minecraft also reads the CustomName and Lock
        // keys. This stub neither reads nor writes them, so a custom name is lost on save and
        // load.
        super.m_142466_(tag);
        NonNullList<ItemStack> items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (tag.m_128425_("Items", 9)) {
            ListTag list = tag.m_128437_("Items", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                int slot = entry.m_128445_("Slot") & 255;
                if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
            }
        }
        m_6520_(items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        NonNullList<ItemStack> items = m_7086_();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) i);
                items.get(i).m_41739_(entry);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
    }
}
