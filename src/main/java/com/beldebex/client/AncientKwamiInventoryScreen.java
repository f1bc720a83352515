/*
 * Draws the menu of a controlled kwami: a flat grey panel, a darker square behind each slot the
 * menu holds, the title centred at the top, and a Break Bond button that sends the stop-control
 * request and then closes the screen.
 */
package com.beldebex.client;

import com.beldebex.ancient.AncientKwamiInventoryMenu;
import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The controlled kwami's one slot and the Break Bond button, the player's way to end control.
 */
public class AncientKwamiInventoryScreen extends AbstractContainerScreen<AncientKwamiInventoryMenu> {
    public AncientKwamiInventoryScreen(AncientKwamiInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // A fixed 176 by 90 panel, room for the title, the one slot and the button row at y 60.
        this.f_97726_ = 176;
        this.f_97727_ = 90;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centred in the panel, below the slot, which the menu puts at (68, 34).
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.ancient_inventory.break_bond"), button -> {
                    // The stop request goes out first and the screen closes after; the screen
                    // itself changes no bond state.
                    KwamiBondNetwork.sendStopAncientKwamiControl();
                    m_7379_();
                })
                .m_252987_(this.f_97735_ + 38, this.f_97736_ + 60, 100, 20)
                .m_253136_());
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
            // Each backdrop starts one pixel up and left of the slot and reaches 17 past it, an
            // 18-pixel square around the 16-pixel item: a slot at (68, 34) gets a square from (67,
            // 33) to (85, 51), shifted by the panel's left and top.
            graphics.m_280509_(this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1, this.f_97735_ + slot.f_40220_ + 17, this.f_97736_ + slot.f_40221_ + 17, 0xFF8B8B8B);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title: this menu has no player inventory to label.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 6, 0xFF404040);
    }
}
