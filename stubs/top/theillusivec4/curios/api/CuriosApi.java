// Stand-in for the Curios API's CuriosApi (plain: per-entity curio slots kept in memory, given by a helper).
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.common.inventory.CuriosInventory;

public final class CuriosApi {
    public static final String MODID = "curios";
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /** The one-JVM client's LocalPlayer mirrors a ServerPlayer: both share that player's curios. */
    private static LivingEntity owner(LivingEntity entity) {
        if (entity instanceof net.minecraft.client.player.LocalPlayer local && local.serverPlayer() != null) {
            return local.serverPlayer();
        }
        return entity;
    }

    /**
     * The entity's curio inventory. Every player has one (with no slots until a helper gives them);
     * another living entity has one only after it was given slots.
     */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) {
            return LazyOptional.empty();
        }
        entity = owner(entity);
        CuriosInventory inventory;
        synchronized (INVENTORIES) {
            inventory = INVENTORIES.get(entity);
            if (inventory == null && entity instanceof Player) {
                inventory = new CuriosInventory(entity);
                INVENTORIES.put(entity, inventory);
            }
        }
        if (inventory == null) {
            return LazyOptional.empty();
        }
        CuriosInventory found = inventory;
        return LazyOptional.of(() -> found);
    }

    /** Stand-in only: gives the entity this many slots of a type such as "necklace", "ring" or "charm" (0 removes the type). */
    public static void setSlots(LivingEntity entity, String identifier, int slots) {
        entity = owner(entity);
        synchronized (INVENTORIES) {
            INVENTORIES.computeIfAbsent(entity, CuriosInventory::new).setSlots(identifier, slots);
        }
    }

    /** Stand-in only: gives the entity one more slot of a type; returns the new slot's index. */
    public static int addSlot(LivingEntity entity, String identifier) {
        entity = owner(entity);
        synchronized (INVENTORIES) {
            CuriosInventory inventory = INVENTORIES.computeIfAbsent(entity, CuriosInventory::new);
            ICurioStacksHandler existing = inventory.getCurios().get(identifier);
            int slots = existing == null ? 1 : existing.getSlots() + 1;
            inventory.setSlots(identifier, slots);
            return slots - 1;
        }
    }

    /** Stand-in only: the stack in a slot (empty when the entity lacks that slot). */
    public static ItemStack getStack(LivingEntity entity, String identifier, int slot) {
        entity = owner(entity);
        synchronized (INVENTORIES) {
            CuriosInventory inventory = INVENTORIES.get(entity);
            ICurioStacksHandler handler = inventory == null ? null : inventory.getCurios().get(identifier);
            if (handler == null || slot < 0 || slot >= handler.getSlots()) {
                return ItemStack.f_41583_;
            }
            return handler.getStacks().getStackInSlot(slot);
        }
    }

    /** Stand-in only: puts a stack in a slot, adding slots of that type when needed. */
    public static void setStack(LivingEntity entity, String identifier, int slot, ItemStack stack) {
        entity = owner(entity);
        synchronized (INVENTORIES) {
            CuriosInventory inventory = INVENTORIES.computeIfAbsent(entity, CuriosInventory::new);
            ICurioStacksHandler handler = inventory.getCurios().get(identifier);
            if (handler == null || handler.getSlots() <= slot) {
                inventory.setSlots(identifier, slot + 1);
                handler = inventory.getCurios().get(identifier);
            }
            handler.getStacks().setStackInSlot(slot, stack);
        }
    }

    /** Stand-in only: forgets every entity's curio slots. */
    public static void clear() {
        synchronized (INVENTORIES) {
            INVENTORIES.clear();
        }
    }
}
