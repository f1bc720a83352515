package com.beldebex.ancient;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side control of kwamis through Ancient Kwagatamas. Each player controls at most one kwami;
 * the kwami's one stored stack lives in its persistent data.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class AncientKwamiControlEvents {
    private static final String STORED_STACK_KEY = "BeldeBexAncientStoredStack";
    /**
     * Keyed by the controlling player's UUID. The state lives only in memory, so control ends with
     * the server.
     */
    private static final Map<UUID, Control> CONTROLS = new HashMap<>();

    private AncientKwamiControlEvents() {
    }

    /**
     * The same kwami again ends control. Another kwami replaces the current one, unless some other
     * player controls it.
     */
    public static void toggleControl(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType) {
        if (isControlling(player, kwami)) {
            stopControl(player);
            return;
        }
        startControl(player, kwami, kwamiType, false);
    }

    public static void stopControl(ServerPlayer player) {
        if (CONTROLS.remove(player.m_20148_()) != null) {
            // -1 puts the client's camera back on the player.
            KwamiBondNetwork.syncAncientKwamiControl(player, -1);
        }
    }

    public static boolean isControllingAny(ServerPlayer player) {
        return CONTROLS.containsKey(player.m_20148_());
    }

    public static boolean isControlling(Player player, LivingEntity kwami) {
        Control control = CONTROLS.get(player.m_20148_());
        return control != null && control.kwami() == kwami;
    }

    public static boolean isControlledKwami(LivingEntity kwami) {
        for (Control control : CONTROLS.values()) {
            if (control.kwami() == kwami) {
                return true;
            }
        }
        return false;
    }

    public static ResourceLocation getControlledKwamiType(ServerPlayer player) {
        Control control = CONTROLS.get(player.m_20148_());
        return control == null ? null : control.kwamiType();
    }

    /**
     * The kwami left behind stays where it is; the realm visitor is taken over after the teleport.
     */
    public static void stopControlForRealmTransfer(ServerPlayer player) {
        stopControl(player);
    }

    /**
     * The type comes from the visitor's own entity type. False when another player controls it.
     */
    public static boolean startRealmControl(ServerPlayer player, LivingEntity kwami) {
        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        return entityType != null && startControl(player, kwami, KwamiBond.normalizeKwamiType(entityType), true);
    }

    /**
     * Only control that started in the realm ends here; it runs as the player leaves the realm.
     */
    public static void stopRealmControl(ServerPlayer player) {
        Control control = CONTROLS.get(player.m_20148_());
        if (control != null && control.realm()) {
            stopControl(player);
        }
    }

    /**
     * A kwami does not carry another kwami.
     */
    public static boolean canStoreInKwamiInventory(ItemStack stack) {
        return !stack.m_150930_(BeldeBex.CARRIED_KWAMI.get());
    }

    /**
     * Server only: the client's copy of a menu writes back here too, and its kwami has no stored
     * data. An empty stack removes the key.
     */
    public static void setStoredStack(LivingEntity kwami, ItemStack stack) {
        if (kwami.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag data = kwami.getPersistentData();
        if (stack.m_41619_()) {
            data.m_128473_(STORED_STACK_KEY);
        } else {
            data.m_128365_(STORED_STACK_KEY, stack.m_41739_(new CompoundTag()));
        }
        KwamiBondNetwork.syncKwamiHeldItem(kwami, stack);
    }

    /**
     * The stored stack goes to the target's inventory, or drops at the target when it is full.
     */
    public static void deliverStoredStackToPlayer(LivingEntity kwami, ServerPlayer target) {
        ItemStack stack = storedStack(kwami);
        if (stack.m_41619_()) {
            return;
        }
        setStoredStack(kwami, ItemStack.f_41583_);
        if (!target.m_150109_().m_36054_(stack)) {
            target.m_36176_(stack, false);
        }
    }

    static ItemStack storedStack(LivingEntity kwami) {
        return ItemStack.m_41712_(kwami.getPersistentData().m_128469_(STORED_STACK_KEY));
    }

    /**
     * The kwami the player controls, or null.
     */
    static LivingEntity controlledKwami(ServerPlayer player) {
        Control control = CONTROLS.get(player.m_20148_());
        return control == null ? null : control.kwami();
    }

    /**
     * Control ends when the player has left, or the kwami is gone or in another level than the
     * player.
     */
    @SubscribeEvent
    public static void endLostControl(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        CONTROLS.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            LivingEntity kwami = entry.getValue().kwami();
            if (player != null && kwami.m_6084_() && kwami.m_9236_() == player.m_9236_()) {
                return false;
            }
            if (player != null) {
                KwamiBondNetwork.syncAncientKwamiControl(player, -1);
            }
            return true;
        });
    }

    private static boolean startControl(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType, boolean realm) {
        for (Map.Entry<UUID, Control> entry : CONTROLS.entrySet()) {
            if (entry.getValue().kwami() == kwami && !entry.getKey().equals(player.m_20148_())) {
                return false;
            }
        }
        stopControl(player);
        CONTROLS.put(player.m_20148_(), new Control(kwami, kwamiType, realm));
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        KwamiBondNetwork.syncAncientKwamiControl(player, kwami.m_19879_());
        KwamiBondNetwork.syncKwamiHeldItem(kwami, storedStack(kwami));
        return true;
    }

    private record Control(LivingEntity kwami, ResourceLocation kwamiType, boolean realm) {
    }
}
