/*
 * This menu shows a block container's slots in a nine-column grid, plus one slot backed by a
 * kwami's stored stack. The client builds it from a buffer holding an entity id and a block
 * position, both resolved in the player's level. A missing entity falls back to a one-slot
 * SimpleContainer, and a missing container falls back to an empty one. The menu stays valid only
 * while the kwami exists and, on the server, while the player controls it. On close, the kwami
 * slot's stack is written back with setStoredStack and the target container is closed for the
 * player.
 */
package com.beldebex.ancient;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AncientKwamiContainerMenu extends AbstractContainerMenu {
    private static final int COLUMNS = 9;
    private final LivingEntity kwami;
    private final Container targetContainer;
    private final Container kwamiInventory;
    private final int targetSlots;
    private final int targetRows;

    public AncientKwamiContainerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The int entity id is read before the block position, so the writer must send them in
        // that order.
        this(containerId, playerInventory, buffer.readInt(), buffer.m_130135_());
    }

    private AncientKwamiContainerMenu(int containerId, Inventory playerInventory, int kwamiId, BlockPos containerPos) {
        this(containerId, playerInventory, resolveKwami(playerInventory, kwamiId), resolveContainer(playerInventory, containerPos));
    }

    public AncientKwamiContainerMenu(int containerId, Inventory playerInventory, LivingEntity kwami, Container targetContainer) {
        super(com.beldebex.BeldeBex.ANCIENT_KWAMI_CONTAINER_MENU.get(), containerId);
        this.kwami = kwami;
        // A null container becomes a zero-slot one, so the slot loop and row count below need no
        // null checks.
        this.targetContainer = targetContainer == null ? new SimpleContainer(0) : targetContainer;
        this.kwamiInventory = kwami == null ? new SimpleContainer(1) : new AncientKwamiBackedContainer(kwami);
        this.targetSlots = this.targetContainer.m_6643_();
        // A container of at least one slot always reports at least one row; for example, 27 slots
        // gives 27 / 9 = 3 rows, and an empty container still reports 1 row.
        this.targetRows = Math.max(1, Mth.m_14167_(this.targetSlots / (float) COLUMNS));

        // This is paired with the close call on the same container in the close handler, so each
        // open is matched by exactly one close.
        this.targetContainer.m_5856_(playerInventory.f_35978_);
        for (int slot = 0; slot < this.targetSlots; slot++) {
            // The grid starts at x 40, y 18 with 18-pixel cells; for example, slot 10 sits in
            // column 1, row 1, at (58, 36).
            int x = 40 + (slot % COLUMNS) * 18;
            int y = 18 + (slot / COLUMNS) * 18;
            this.m_38897_(new Slot(this.targetContainer, slot, x, y));
        }
        // The kwami slot is added last, so its menu index equals targetSlots, which quick-move
        // relies on.
        this.m_38897_(new Slot(this.kwamiInventory, 0, 8, 18) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return AncientKwamiControlEvents.canStoreInKwamiInventory(stack);
            }
        });
    }

    public int targetSlots() {
        return this.targetSlots;
    }

    public int targetRows() {
        return this.targetRows;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Client players always pass; the server additionally requires active control of this
        // kwami, and a null kwami fails on both sides.
        return this.kwami != null && (!(player instanceof ServerPlayer) || AncientKwamiControlEvents.isControlling(player, this.kwami));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack original = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) {
            return original;
        }
        ItemStack stack = slot.m_7993_();
        original = stack.m_41777_();
        int kwamiSlot = this.targetSlots;
        // Shift-clicking a container slot moves the stack only into the single kwami slot, and
        // only if the item is storable there. Shift-clicking the kwami slot moves its stack into
        // container slots 0 to targetSlots - 1. Player inventory slots are not part of this menu.
        if (index < this.targetSlots) {
            if (!AncientKwamiControlEvents.canStoreInKwamiInventory(stack)) {
                return ItemStack.f_41583_;
            }
            if (!this.m_38903_(stack, kwamiSlot, kwamiSlot + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, this.targetSlots, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, and returning empty stops the caller from
        // repeating the move.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (this.kwami != null) {
            // The kwami slot's contents are copied back to the entity before the target container
            // is closed.
            AncientKwamiControlEvents.setStoredStack(this.kwami, this.kwamiInventory.m_8020_(0));
        }
        this.targetContainer.m_5785_(player);
    }

    private static LivingEntity resolveKwami(Inventory inventory, int entityId) {
        // Looks the id up in the player's own level; an absent or non-living entity gives null.
        Entity entity = inventory.f_35978_.m_9236_().m_6815_(entityId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static Container resolveContainer(Inventory inventory, BlockPos containerPos) {
        // A block entity that is not a Container, or none at all, yields an empty container
        // instead of null.
        return inventory.f_35978_.m_9236_().m_7702_(containerPos) instanceof Container container
                ? container
                : new SimpleContainer(0);
    }
}
