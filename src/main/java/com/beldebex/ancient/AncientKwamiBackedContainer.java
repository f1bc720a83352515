/*
 * Shows a kwami's stored stack as a one-slot Container so menu slots can read and change it. The
 * stack is read from AncientKwamiControlEvents once, when the container is built, and every change
 * ends in m_6596_, which writes the stack back through setStoredStack. The slot index is ignored
 * everywhere.
 */
package com.beldebex.ancient;

import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One slot holding the kwami's stored stack. Every change is written back to the kwami at once.
 */
public class AncientKwamiBackedContainer implements Container {
    private final LivingEntity kwami;
    private ItemStack stack;

    public AncientKwamiBackedContainer(LivingEntity kwami) {
        this.kwami = kwami;
        // This is a snapshot; a change made to the kwami's data by other code afterwards is not
        // seen here.
        this.stack = AncientKwamiControlEvents.storedStack(kwami);
    }

    @Override
    public int m_6643_() {
        return 1;
    }

    @Override
    public boolean m_7983_() {
        return this.stack.m_41619_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.stack;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // The split changes the held stack in place, then what is left is written back.
        ItemStack taken = this.stack.m_41620_(amount);
        this.m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack taken = this.stack;
        // The old stack is handed out and an empty one takes its place, so the write-back removes
        // the stored key.
        this.stack = ItemStack.f_41583_;
        this.m_6596_();
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.stack = stack;
        this.m_6596_();
    }

    @Override
    public void m_6596_() {
        AncientKwamiControlEvents.setStoredStack(this.kwami, this.stack);
    }

    @Override
    public boolean m_6542_(Player player) {
        // The menus decide who may keep them open.
        return true;
    }

    @Override
    public void m_6211_() {
        // Clearing goes through the remove path, so it also writes back.
        this.m_8016_(0);
    }
}
