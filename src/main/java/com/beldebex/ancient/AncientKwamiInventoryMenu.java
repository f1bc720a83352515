/*
 * This menu exposes only the kwami's single stored-stack slot, resolved from an entity id in the
 * buffer, and writes that slot back to the kwami on close. It differs from the container menu in
 * two ways: a null kwami counts as valid, and shift-click never moves anything.
 */
package com.beldebex.ancient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AncientKwamiInventoryMenu extends AbstractContainerMenu {
    private final LivingEntity kwami;
    private final Container kwamiInventory;

    public AncientKwamiInventoryMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The buffer carries only the entity id; there is no block position, unlike the container
        // menu.
        this(containerId, playerInventory, resolveKwami(playerInventory, buffer));
    }

    public AncientKwamiInventoryMenu(int containerId, Inventory playerInventory, LivingEntity kwami) {
        super(com.beldebex.BeldeBex.ANCIENT_KWAMI_INVENTORY_MENU.get(), containerId);
        this.kwami = kwami;
        // Without an entity, the slot uses a throwaway one-slot container, and nothing is written
        // back on close.
        this.kwamiInventory = kwami == null ? new SimpleContainer(1) : new AncientKwamiBackedContainer(kwami);

        this.m_38897_(new Slot(this.kwamiInventory, 0, 68, 34) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                // Uses the same storability rule that the container menu applies to its kwami
                // slot.
                return AncientKwamiControlEvents.canStoreInKwamiInventory(stack);
            }
        });
    }

    @Override
    public boolean m_6875_(Player player) {
        // Unlike the container menu, a null kwami keeps this menu open; on the server, a real
        // kwami requires active control.
        return this.kwami == null || !(player instanceof ServerPlayer) || AncientKwamiControlEvents.isControlling(player, this.kwami);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Quick-move always returns empty, so shift-clicking the slot never moves its stack.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (this.kwami != null) {
            // The slot's current stack, including an empty one, replaces the kwami's stored stack.
            AncientKwamiControlEvents.setStoredStack(this.kwami, this.kwamiInventory.m_8020_(0));
        }
    }

    private static LivingEntity resolveKwami(Inventory inventory, FriendlyByteBuf buffer) {
        int entityId = buffer.readInt();
        Entity entity = inventory.f_35978_.m_9236_().m_6815_(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }
}
