package com.beldebex.client;

import com.beldebex.ancient.AncientKwamiContainerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The target container's slots beside the kwami's slot, where AncientKwamiContainerMenu puts them:
 * the kwami slot at (8, 18), the target's rows of 9 from (40, 18).
 */
public class AncientKwamiContainerScreen extends AbstractContainerScreen<AncientKwamiContainerMenu> {
    public AncientKwamiContainerScreen(AncientKwamiContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Example: 27 slots give 9 columns and 3 rows, 210 by 80.
        this.f_97726_ = 40 + Math.max(1, Math.min(9, menu.targetSlots())) * 18 + 8;
        this.f_97727_ = 18 + menu.targetRows() * 18 + 8;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFFC6C6C6);
        for (Slot slot : this.f_97732_.f_38839_) {
            graphics.m_280509_(this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1, this.f_97735_ + slot.f_40220_ + 17, this.f_97736_ + slot.f_40221_ + 17, 0xFF8B8B8B);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title: this menu has no player inventory to label.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 6, 0xFF404040);
    }
}
