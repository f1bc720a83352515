// Stand-in for Minecraft 1.20.1's BarrelBlockEntity (plain stand-in: 27 slots; the open flag follows the players that have it open).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> f_58591_ = NonNullList.m_122780_(27, ItemStack.f_41583_);
    private int openers;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58941_, pos, state);
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return f_58591_;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.f_58591_ = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.barrel");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return ChestMenu.m_39237_(containerId, inventory, this);
    }

    @Override
    public void m_5856_(Player player) {
        if (!f_58859_ && !player.m_5833_()) {
            openers++;
            // Only the open flag changes here; Minecraft's barrel also plays its open or close
            // sound, sends a container game event and schedules a tick that rechecks the count
            // against nearby players.
            setOpen(openers > 0);
        }
    }

    @Override
    public void m_5785_(Player player) {
        if (!f_58859_ && !player.m_5833_() && openers > 0) {
            openers--;
            setOpen(openers > 0);
        }
    }

    private void setOpen(boolean open) {
        BlockState state = m_58900_();
        if (f_58857_ != null && state.m_61138_(BarrelBlock.f_49043_) && state.m_61143_(BarrelBlock.f_49043_) != open) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(BarrelBlock.f_49043_, open), 3);
        }
    }
}
