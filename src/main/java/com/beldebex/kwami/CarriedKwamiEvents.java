/*
 * Moves kwamis between living entities and carried item stacks on the server. Punching a tagged
 * kwami can do one of three things: feed it essence, take back a Miraculous it is carrying, or
 * turn it into a carried-kwami stack. releaseHeldKwami and storeKwamiInPlayerInventory offer the
 * same conversions to callers outside the event bus. A carried stack comes back out as an entity
 * through respawnFromStack in three cases: it lies on the ground for a while, it is left in a
 * closed container, or it is held too long without the matching Miraculous. MiracleBoxKwamiEvents
 * decides how a respawned kwami is paired with a holder or with a loose Miraculous.
 */
package com.beldebex.kwami;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBondEvents;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.registry.BeldeBexTags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class CarriedKwamiEvents {
    /**
     * 240 ticks, which is 12 seconds at 20 ticks per second; compared against the per-stack
     * counter in tickCarriedKwami.
     */
    private static final int HELD_WITHOUT_MIRACULOUS_TICKS = 20 * 12;
    /**
     * A dropped stack is only respawned once its item entity's m_32059_ value reaches 80. Scans
     * run every 20 ticks, so the respawn lands at the first scan at or after that point.
     */
    private static final int DROPPED_RESPAWN_TICKS = 20 * 4;
    private static final int LEVEL_ITEM_SCAN_INTERVAL = 20;

    private CarriedKwamiEvents() {
    }

    /**
     * HIGHEST priority lets this handler cancel the attack before lower-priority listeners act on
     * it. A cancelled attack deals no damage, so a captured or fed kwami is never hurt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureKwamiOnPunch(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_6144_()) {
            return;
        }

        if (!(event.getTarget() instanceof LivingEntity target) || !target.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
            return;
        }

        // The checks run in a fixed order: essence feeding first, then recovering a Miraculous the
        // kwami is carrying, and only then capture. A kwami on a courier run is therefore
        // intercepted rather than simply bagged.
        if (isHoldingKwamiEssence(player)) {
            KwamiBondEvents.feedEssenceFromHeldItem(player, target);
            event.setCanceled(true);
            return;
        }

        if (interceptTravelingKwami(player, target)) {
            event.setCanceled(true);
            return;
        }

        // A busy kwami is neither captured nor protected: the event stays uncancelled and the
        // attack proceeds normally.
        if (MiracleBoxKwamiEvents.isBusyKwami(target)) {
            return;
        }

        ItemStack captured = CarriedKwamiItem.create(target, BeldeBex.CARRIED_KWAMI.get());
        giveOrDrop(player, captured);
        player.f_36096_.m_38946_();
        player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.6F, 1.25F);
        target.m_146870_();
        event.setCanceled(true);
    }

    /**
     * Returns true whenever a Miraculous was taken from the kwami, whether or not the kwami itself
     * ends up attached or captured. The caller only cancels the attack in that case.
     */
    private static boolean interceptTravelingKwami(ServerPlayer player, LivingEntity target) {
        ItemStack intercepted = MiracleBoxKwamiEvents.takeInterceptedCourierMiraculous(target, player);
        if (intercepted.m_41619_()) {
            // The courier source is tried first, and the retrieved-Miraculous source only when the
            // courier gave back an empty stack.
            intercepted = KwamiBondEvents.takeInterceptedRetrievedMiraculous(target);
        }

        if (intercepted.m_41619_()) {
            return false;
        }

        ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(intercepted);
        // giveOrDrop returns false when the Miraculous had to be dropped on the ground. In that
        // case the kwami is not sent back to the player but captured as an item instead.
        boolean kept = giveOrDrop(player, intercepted);
        boolean returned = kept
                && kwamiType != null
                && MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(target, player, kwamiType, false);

        if (!returned) {
            ItemStack captured = CarriedKwamiItem.create(target, BeldeBex.CARRIED_KWAMI.get());
            giveOrDrop(player, captured);
            target.m_146870_();
        }

        player.f_36096_.m_38946_();
        player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.75F, 0.95F);
        return true;
    }

    @SubscribeEvent
    public static void respawnDroppedKwamis(TickEvent.LevelTickEvent event) {
        // Work is limited to the END phase on the server, and only when the game time is a
        // multiple of 20. For example, time 1000 scans while time 1010 is skipped.
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_
                || event.level.m_46467_() % LEVEL_ITEM_SCAN_INTERVAL != 0L
                || !(event.level instanceof ServerLevel serverLevel)) {
            return;
        }

        // A copy is scanned, since a respawn adds an entity to the level's live collection.
        List<Entity> entities = new ArrayList<>();
        serverLevel.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (!(entity instanceof ItemEntity item) || item.m_32059_() < DROPPED_RESPAWN_TICKS || !isCarriedKwami(item.m_32055_())) {
                continue;
            }

            ItemStack stack = item.m_32055_();
            LivingEntity respawned = respawnFromStack(serverLevel, stack, item.m_20182_(), null);
            // Squared distances are compared, so 12.0 means players within 12 blocks. Only a
            // player in the same level counts.
            ServerPlayer nearbyPlayer = findNearestPlayer(serverLevel, item.m_20182_(), 12.0D);
            ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
            if (respawned != null && nearbyPlayer != null && kwamiType != null
                    && !MiracleBoxKwamiEvents.playerHasMatchingMiraculous(nearbyPlayer, kwamiType)) {
                MiracleBoxKwamiEvents.tryReturnNearbyDroppedMiraculousWithKwami(nearbyPlayer, respawned, kwamiType);
            }
            // The item entity is removed after the respawn attempt, whether respawnFromStack
            // returned an entity or null.
            item.m_146870_();
        }
    }

    @SubscribeEvent
    public static void releaseKwamisFromContainers(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Slots backed by the player's own Inventory are skipped, so only stacks left in the
        // opened container are released.
        for (Slot slot : event.getContainer().f_38839_) {
            if (slot.f_40218_ instanceof Inventory || !isCarriedKwami(slot.m_7993_())) {
                continue;
            }

            // The stack is copied before the slot is emptied, because the slot's own stack object
            // is about to be replaced. The copy is what respawnFromStack reads its type and stored
            // data from.
            ItemStack stack = slot.m_7993_().m_41777_();
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_6654_();
            slot.f_40218_.m_6596_();

            // For a block container the kwami appears above the block; for any other container it
            // appears at the player.
            Vec3 spawnPos = containerSpawnPos(slot.f_40218_, player);
            LivingEntity respawned = respawnFromStack(player.m_284548_(), stack, spawnPos, null);
            ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
            if (respawned != null && kwamiType != null
                    && !MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType)) {
                MiracleBoxKwamiEvents.tryReturnLooseMiraculousWithKwami(player, respawned, slot.f_40218_, kwamiType);
            }
        }
    }

    /**
     * Called per carried stack. BeldeBexHeldTicks counts consecutive ticks without the matching
     * Miraculous and resets to 0 whenever it is present. On reaching 240, one kwami respawns, next
     * to an online holder if one is found, otherwise at the carrier.
     */
    static void tickCarriedKwami(ServerPlayer player, ItemStack stack) {
        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return;
        }

        // The counter lives on the stack's own tag, so it travels with the item and survives being
        // moved between slots.
        CompoundTag tag = stack.m_41784_();
        if (MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType)) {
            tag.m_128405_("BeldeBexHeldTicks", 0);
            return;
        }

        // Example: a stack whose tag reads 239 becomes 240 here and passes the check below, so a
        // kwami respawns on this tick. On the following ticks the counter keeps climbing while any
        // items remain in the stack.
        int heldTicks = tag.m_128451_("BeldeBexHeldTicks") + 1;
        tag.m_128405_("BeldeBexHeldTicks", heldTicks);
        if (heldTicks < HELD_WITHOUT_MIRACULOUS_TICKS) {
            return;
        }

        ServerPlayer holder = MiracleBoxKwamiEvents.findOnlineMiraculousHolder(player, kwamiType);
        ServerLevel level = holder == null ? player.m_284548_() : holder.m_284548_();
        // With no holder found, the kwami appears at the carrier at the height given by
        // m_20192_(). With a holder, it appears 0.2 above that height at the holder.
        Vec3 spawnPos = holder == null
                ? player.m_20182_().m_82520_(0.0D, player.m_20192_(), 0.0D)
                : holder.m_20182_().m_82520_(0.0D, holder.m_20192_() + 0.2D, 0.0D);
        LivingEntity respawned = respawnFromStack(level, stack, spawnPos, holder);
        if (respawned != null && holder != null) {
            MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(respawned, holder, kwamiType);
        }
        // One item is removed after the respawn attempt, even when respawnFromStack returned null.
        stack.m_41774_(1);
        player.f_36096_.m_38946_();
    }

    private static boolean isCarriedKwami(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(BeldeBex.CARRIED_KWAMI.get());
    }

    /**
     * Captures a kwami without an attack event. Returns false and changes nothing for a null
     * player or target, a target failing m_6084_(), or an entity type outside the KWAMIS tag.
     */
    public static boolean storeKwamiInPlayerInventory(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || !target.m_6084_() || !target.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
            return false;
        }

        ItemStack captured = CarriedKwamiItem.create(target, BeldeBex.CARRIED_KWAMI.get());
        giveOrDrop(player, captured);
        player.f_36096_.m_38946_();
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS,
                0.45F, 1.45F);
        target.m_146870_();
        return true;
    }

    /**
     * Returns true only when the inventory accepted the stack. An empty stack returns false
     * without dropping anything, and a stack that did not fit is dropped at the player and also
     * returns false. interceptTravelingKwami relies on that false to mean "not kept".
     */
    private static boolean giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        if (player.m_150109_().m_36054_(stack)) {
            return true;
        }

        player.m_36176_(stack, false);
        return false;
    }

    public static boolean releaseHeldKwami(ServerPlayer player, ItemStack stack) {
        if (!isCarriedKwami(stack)) {
            return false;
        }

        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        // The holder is the player themselves if they already carry the matching Miraculous.
        // Otherwise it is another online holder of that Miraculous, and null when the type is
        // unknown or nobody holds it.
        ServerPlayer holder = kwamiType != null && MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType)
                ? player
                : kwamiType == null ? null : MiracleBoxKwamiEvents.findOnlineMiraculousHolder(player, kwamiType);
        ServerLevel level = holder == null ? player.m_284548_() : holder.m_284548_();
        Vec3 look = player.m_20154_();
        // Without a distinct holder, the kwami is placed in front of the player using only the
        // horizontal parts of the look vector. For a look of (0, 0, 1) the offset is (0, 0.65 ×
        // m_20192_(), 1.15). A distinct holder gets the kwami just above them instead.
        Vec3 releasePos = holder == null || holder.equals(player)
                ? player.m_20182_().m_82520_(look.f_82479_ * 1.15D, player.m_20192_() * 0.65D, look.f_82481_ * 1.15D)
                : holder.m_20182_().m_82520_(0.0D, holder.m_20192_() + 0.2D, 0.0D);
        LivingEntity respawned = respawnFromStack(level, stack, releasePos, holder);
        // When the entity cannot be built, the stack is left untouched and false is returned.
        if (respawned == null) {
            return false;
        }

        stack.m_41774_(1);
        player.f_36096_.m_38946_();
        return true;
    }

    private static boolean isHoldingKwamiEssence(ServerPlayer player) {
        return player.m_21205_().m_150930_(BeldeBex.KWAMI_ESSENCE.get())
                || player.m_21206_().m_150930_(BeldeBex.KWAMI_ESSENCE.get());
    }

    private static Vec3 containerSpawnPos(Container container, ServerPlayer fallback) {
        if (container instanceof BlockEntity blockEntity) {
            BlockPos pos = blockEntity.m_58899_();
            // The kwami appears at the block's horizontal centre, 1.25 above its base. A chest at
            // (10, 64, -3) gives (10.5, 65.25, -2.5).
            return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.25D, pos.m_123343_() + 0.5D);
        }
        return fallback.m_20182_().m_82520_(0.0D, fallback.m_20192_(), 0.0D);
    }

    private static ServerPlayer findNearestPlayer(ServerLevel level, Vec3 pos, double radius) {
        ServerPlayer nearest = null;
        double nearestDistance = radius * radius;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_284548_() != level) {
                continue;
            }
            double distance = player.m_20238_(pos);
            // The comparison is strict, so a player exactly on the radius is never chosen. With
            // several players inside the radius, the closest one wins.
            if (distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Returns null, without spawning anything, when the stack has no type, the type is not a
     * registered entity type, or the created entity is not a LivingEntity.
     */
    private static LivingEntity respawnFromStack(ServerLevel level, ItemStack stack, Vec3 pos, ServerPlayer followPlayer) {
        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return null;
        }

        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(kwamiType);
        if (entityType == null) {
            return null;
        }

        Entity entity = entityType.m_20615_(level);
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }

        // The stored kwami data is merged into the new entity's persistent data before it is
        // positioned and added to the level. The entity therefore starts out with its saved state.
        living.getPersistentData().m_128391_(CarriedKwamiItem.storedKwamiData(stack));
        // The yaw is random in the range 0 to 360, and the pitch is 0.
        living.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
        living.m_20242_(true);
        living.m_20256_(Vec3.f_82478_);
        if (living instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        // Attaching happens before the entity is added to the level, so it joins the world already
        // paired with its holder.
        if (followPlayer != null) {
            MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(living, followPlayer, kwamiType);
        }
        setAnimation(living, "fly");
        level.m_7967_(living);
        level.m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.7F, 1.35F);
        return living;
    }

    // Kwami entities that do not expose setAnimation are silently skipped.
    private static void setAnimation(LivingEntity living, String animationName) {
        try {
            living.getClass().getMethod("setAnimation", String.class).invoke(living, animationName);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
