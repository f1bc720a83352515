// Stand-in for Minecraft 1.20.1's ChestBlockEntity (plain stand-in: 27 slots; counts the players that have it open).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> f_59073_ = NonNullList.m_122780_(27, ItemStack.f_41583_);
    private int openers;
    private int lidEventParam;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.f_58918_, pos, state);
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return f_59073_;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.f_59073_ = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.chest");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return ChestMenu.m_39237_(containerId, inventory, this);
    }

    /** startOpen: one more player has the chest open (the lid opens through a block event). */
    @Override
    public void m_5856_(Player player) {
        if (!f_58859_ && !player.m_5833_()) {
            openers++;
            if (f_58857_ != null) f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, openers);
        }
    }

    /** stopOpen */
    @Override
    public void m_5785_(Player player) {
        if (!f_58859_ && !player.m_5833_() && openers > 0) {
            openers--;
            if (f_58857_ != null) f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, openers);
        }
    }

    /** triggerEvent: event 1 sets how many hold the lid open. */
    @Override
    public boolean m_7531_(int id, int param) {
        if (id == 1) {
            this.lidEventParam = param;
            return true;
        }
        return super.m_7531_(id, param);
    }

    /** getOpenCount: the players that have the chest at pos open. */
    public static int m_59086_(BlockGetter level, BlockPos pos) {
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest.openers : 0;
    }

    /** Stand-in: the parameter of the last lid block event (greater than 0: the lid is open). */
    public int standInLidOpenCount() {
        return lidEventParam;
    }
}
