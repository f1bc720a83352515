// Stand-in for Nastya's Miracle Stones' Miracle Box block entity (a 27-slot item container).
package net.mcreator.nastyasmiraclestonesmod.block.entity;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MiracleBoxBlockEntity extends RandomizableContainerBlockEntity {
    public static final int SIZE = 27;
    private NonNullList<ItemStack> stacks = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);

    public MiracleBoxBlockEntity(BlockPos pos, BlockState state) {
        super(NastyasMiracleStonesModModBlockEntities.MIRACLE_BOX.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return stacks;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.stacks = items;
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237113_("Miracle Box");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return ChestMenu.m_39237_(containerId, inventory, this);
    }
}
