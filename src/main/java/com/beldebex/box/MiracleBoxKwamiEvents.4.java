package com.beldebex.box;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import java.util.Optional;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    // Squared distance at which the kwami counts as having reached the player.
    private static final double PICKUP_REACH_SQR = 1.35D;
    /**
     * 4800 ticks is 4 minutes at 20 ticks per second, counted from BeldeBexSpawnTime. Every
     * courier phase gives up or finishes once this much time has passed.
     */
    private static final long COURIER_MAX_TRAVEL_TICKS = 4800L;
    /**
     * 16384 is 128 squared, so a box more than 128 blocks from the player's position is handled by
     * a direct return instead of a courier flight.
     */
    private static final double COURIER_MAX_TRAVEL_DISTANCE_SQR = 16384.0D;
    private static final double COURIER_FLIGHT_SPEED = 0.68D;
    private static final String RETRIEVE_MIRACULOUS = "BeldeBexRetrieveMiraculous";
    private static final String KWAMI_EMPTY_ANIM = "empty";
    private static final String KWAMI_FLY_ANIM = "fly";

    /**
     * Return phase: the kwami carries the stored miraculous back to its Miracle Box. If it is
     * still empty-handed and has a pickup target, it first fetches the miraculous from that
     * player.
     */
    private static void updateMiraculousReturn(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);

        BlockPos boxPos = getBoxPos(data);
        if (stack.m_41619_() && data.m_128403_("BeldeBexReturnPickupTarget")) {
            updateMiraculousReturnPickup(level, kwami, data);
            return;
        }
        ensureChunkLoaded(level, boxPos);
        // Reached when there is nothing to carry and no pickup target, when the kwami is in a
        // different dimension from the box, or when the box block is gone. The item is dropped and
        // the kwami discarded, so nothing is left waiting.
        if (stack.m_41619_()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        // Flying through blocks with no gravity and no active path keeps the pathfinder from
        // competing with the manual steering in moveTowardCourier.
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 target = boxReturnTarget(boxPos);
        boolean arrived = isAtBoxReturnMouth(kwami, boxPos);
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= COURIER_MAX_TRAVEL_TICKS;

        // A timed-out trip is not dropped. It still finishes at the box, so a stuck kwami delivers
        // the miraculous instead of losing it.
        if (!arrived && !timedOut) {
            moveTowardCourier(kwami, target, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, "fly");
            return;
        }

        finishMiraculousReturnAtBox(level, kwami, data, boxPos, stack);
    }

    private static void finishMiraculousReturnAtBox(ServerLevel level, LivingEntity kwami, CompoundTag data, BlockPos boxPos, ItemStack stack) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null || !mapping.boxCompatible()) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        ensureChunkLoaded(level, boxPos);
        ItemStack boxStack = mapping.activeBoxStack(stack);
        // The bond snapshot held in the kwami's data is written into the box copy before
        // insertion, so it travels with the item.
        copyBondSnapshot(data, boxStack.m_41784_());
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // If insertion fails, the original carried stack is dropped, not the box copy.
        if (!insertReturnItem(level, boxPos, mapping, boxStack)) {
            dropReturnItem(kwami, stack);
        }
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_EMPTY_ANIM);
        kwami.m_146870_();
    }

    private static boolean shouldReturnDirectly(ServerPlayer player, BlockPos boxPos) {
        // The distance is strictly greater than the limit, measured to the centre of the box
        // block.
        return player.m_20238_(Vec3.m_82512_(boxPos)) > COURIER_MAX_TRAVEL_DISTANCE_SQR;
    }

    /**
     * The container check runs before the player's item is taken, so a box that cannot accept it
     * leaves the player untouched. Returns true only once the item is in the box and the kwami has
     * been discarded.
     */
    private static boolean directReturnMiraculousToBox(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping) {
        ensureChunkLoaded(level, boxPos);
        BlockEntity blockEntity = level.m_7702_(boxPos);
        if (!(blockEntity instanceof Container container) || !canInsertReturnItem(container, mapping)) {
            return false;
        }

        ItemStack miraculous = takeMiraculousFromPlayer(player, mapping);
        if (miraculous.m_41619_()) {
            return false;
        }
        // The owner is written to both the taken item and the box copy built from it.
        writeBondOwner(miraculous.m_41784_(), player, mapping);
        ItemStack boxStack = mapping.activeBoxStack(miraculous);
        writeBondOwner(boxStack.m_41784_(), player, mapping);
        if (!insertReturnItem(level, boxPos, mapping, boxStack)) {
            // If insertion fails after the take, the item is handed back so it is never lost.
            giveBackMiraculous(player, miraculous);
            return false;
        }
        clearEquippedMiraculousVariables(player, mapping.kwamiType());
        closeFoodChestIfNeeded(level, kwami.getPersistentData());
        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, KWAMI_EMPTY_ANIM);
        kwami.m_146870_();
        return true;
    }

    /**
     * Pickup phase: the kwami flies to the player and takes the miraculous. In the same tick it
     * switches to the return phase.
     */
    private static void updateMiraculousReturnPickup(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        if (mapping == null
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))
                || !(level.m_46003_(data.m_128342_("BeldeBexReturnPickupTarget")) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || isPlayerTransformed(target)) {
            stopEmptyReturn(kwami, data);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= COURIER_MAX_TRAVEL_TICKS;
        if (timedOut) {
            stopEmptyReturn(kwami, data);
            return;
        }

        // Aims at 70% of eye height; a 1.62 eye height gives a point 1.134 above the player's
        // feet.
        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        if (kwami.m_20182_().m_82557_(targetPos) > PICKUP_REACH_SQR) {
            moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, "fly");
            return;
        }

        ItemStack miraculous = takeMiraculousFromPlayer(target, mapping);
        if (miraculous.m_41619_()) {
            // If nothing could be taken but the player still has a matching miraculous, the kwami
            // joins the player instead of flying back empty.
            if (hasMatchingMiraculous(target, mapping)) {
                finishDeliveryAtPlayer(level, kwami, target, mapping);
                return;
            }
            stopEmptyReturn(kwami, data);
            return;
        }

        ItemStack carried = miraculous.m_41777_();
        // The kwami only ever carries a single item.
        carried.m_41764_(1);
        CompoundTag itemTag = new CompoundTag();
        carried.m_41739_(itemTag);
        data.m_128365_("BeldeBexReturnItem", itemTag);
        // The pickup target is cleared before re-entering updateMiraculousReturn, so the next tick
        // goes straight to the box-bound flight.
        data.m_128473_("BeldeBexReturnPickupTarget");
        data.m_128473_("BeldeBexCarrierOwner");
        clearEquippedMiraculousVariables(target, mapping.kwamiType());
        setDisplayedHeldItem(kwami, carried);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.55F, 1.25F);
        updateMiraculousReturn(kwami, data);
    }

    /**
     * Cancels an empty return and gives the kwami its AI back. hurtMarked pushes the state change
     * to clients.
     */
    private static void stopEmptyReturn(LivingEntity kwami, CompoundTag data) {
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128473_("BeldeBexReturnPickupTarget");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
        }
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    /**
     * Delivery phase: the kwami brings a miraculous from the box to the target player. If the item
     * was dropped on the ground, it recovers that item first.
     */
    private static void updateMiraculousDelivery(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ItemStack stack = getReturnItem(data);
        setDisplayedHeldItem(kwami, stack);

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos boxPos = getBoxPos(data);
        boolean recoveringDroppedMiraculous = stack.m_41619_() && data.m_128403_("BeldeBexDroppedMiraculous");
        if ((!recoveringDroppedMiraculous && stack.m_41619_())
                || mapping == null
                || !mapping.boxCompatible()
                || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(boxPos))) {
            dropReturnItem(kwami, stack);
            kwami.m_146870_();
            return;
        }

        // Any loss of the target, or a target who is transformed, sends the kwami back to the box
        // rather than dropping the item in the world.
        if (!data.m_128403_("BeldeBexDeliveryTarget")) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        if (!(level.m_46003_(data.m_128342_("BeldeBexDeliveryTarget")) instanceof ServerPlayer target) || target.m_284548_() != level) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }
        if (isPlayerTransformed(target)) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }
        if (stack.m_41619_() && data.m_128403_("BeldeBexDroppedMiraculous")) {
            updateDroppedMiraculousRecovery(level, kwami, data, target, mapping);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= PICKUP_REACH_SQR;
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= COURIER_MAX_TRAVEL_TICKS;

        // Arrival is checked before the timeout, so a kwami that reaches the player on the timeout
        // tick still delivers.
        if (arrived) {
            ItemStack wearable = mapping.curioStack(stack, target);
            copyBondSnapshot(stack.m_41783_(), data);
            restoreBondSnapshot(target, kwami, mapping, stack.m_41783_());
            // Without a free curio slot the item goes to the player's inventory. The delivery
            // finishes either way.
            if (!equipMiraculousInCurios(target, mapping.kwamiType(), wearable)) {
                giveBackMiraculous(target, wearable);
                target.m_213846_(Component.m_237115_("message.kwami_plus.retrieve.no_curio_slot"));
            } else {
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11675_, SoundSource.PLAYERS, 0.6F, 1.2F);
            }
            finishDeliveryAtPlayer(level, kwami, target, mapping);
            return;
        }

        if (timedOut) {
            abortDeliveryToBox(level, kwami, boxPos, mapping, stack);
            return;
        }

        moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
        setAnimation(kwami, "fly");
    }

    /**
     * Recall: the kwami flies to its player. It clears all three recall flags whenever the recall
     * cannot go ahead.
     */
    private static void updateKwamiRecall(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        boolean deathRecovery = data.m_128471_("BeldeBexDeathRecovery");
        if (mapping == null || !data.m_128403_("BeldeBexDeliveryTarget")) {
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        if (!(level.m_46003_(data.m_128342_("BeldeBexDeliveryTarget")) instanceof ServerPlayer target)
                || target.m_284548_() != level
                || !target.m_6084_()) {
            // During death recovery, an absent or dead target does not cancel the recall. The
            // kwami waits in place, for example while the player respawns.
            if (deathRecovery) {
                holdDeathRecoveryKwami(kwami, data);
                return;
            }
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }
        boolean hasMatchingMiraculous = hasMatchingMiraculous(target, mapping);
        // BeldeBexRecallWithoutMiraculous is the only way to recall a kwami to a player who lacks
        // a matching miraculous.
        if (!data.m_128471_("BeldeBexRecallWithoutMiraculous") && !hasMatchingMiraculous) {
            data.m_128473_("BeldeBexRecallingToPlayer");
            data.m_128473_("BeldeBexRecallWithoutMiraculous");
            data.m_128473_("BeldeBexDeathRecovery");
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }

        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20192_() * 0.7D, 0.0D);
        boolean arrived = kwami.m_20182_().m_82557_(targetPos) <= PICKUP_REACH_SQR;
        boolean timedOut = level.m_46467_() - data.m_128454_("BeldeBexSpawnTime") >= COURIER_MAX_TRAVEL_TICKS;
        // The timeout never ends a death-recovery recall; only arrival does.
        if (arrived || (!deathRecovery && timedOut)) {
            // Equipped-miraculous variables are marked only if the player actually holds a
            // matching miraculous.
            finishDeliveryAtPlayer(level, kwami, target, mapping, hasMatchingMiraculous);
            return;
        }

        moveTowardCourier(kwami, targetPos, COURIER_FLIGHT_SPEED);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    private static void holdDeathRecoveryKwami(LivingEntity kwami, CompoundTag data) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        // Scaling velocity by 0.35 every tick stops drift quickly: after 3 ticks about 4% of it
        // remains.
        kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
        clearCourierMovementMemory(data);
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }

    /**
     * Fetches a miraculous lying on the ground. It gives up and returns to the box if the item
     * entity is gone, empty or no longer matches.
     */
    private static void updateDroppedMiraculousRecovery(ServerLevel level, LivingEntity kwami, CompoundTag data, ServerPlayer target, KwamiMapping mapping) {
        Entity entity = level.m_8791_(data.m_128342_("BeldeBexDroppedMiraculous"));
        if (!(entity instanceof ItemEntity itemEntity)
                || !itemEntity.m_6084_()
                || itemEntity.m_32055_().m_41619_()
                || !mapping.matches(itemEntity.m_32055_())) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
            return;
        }

        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        if (kwami instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        Vec3 itemTarget = droppedMiraculousPickupTarget(itemEntity);
        boolean arrived = canReachDroppedMiraculous(kwami, itemEntity, itemTarget);
        long gameTime = level.m_46467_();
        boolean timedOut = gameTime - data.m_128454_("BeldeBexSpawnTime") >= COURIER_MAX_TRAVEL_TICKS;
        // Unlike delivery to a player, the timeout is checked before arrival here.
        if (timedOut) {
            abortDeliveryToBox(level, kwami, getBoxPos(data), mapping, ItemStack.f_41583_);
            return;
        }

        if (!arrived) {
            moveTowardCourier(kwami, itemTarget, COURIER_FLIGHT_SPEED);
            setAnimation(kwami, "fly");
            return;
        }

        ItemStack stack = itemEntity.m_32055_();
        ItemStack carried = stack.m_41777_();
        carried.m_41764_(1);
        // Only one item is removed from the ground stack. The entity is discarded when that
        // empties it; otherwise the shrunk stack is set back on it.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(stack);
        }
        kwami.m_20256_(Vec3.f_82478_);

        CompoundTag itemTag = new CompoundTag();
        carried.m_41739_(itemTag);
        data.m_128365_("BeldeBexReturnItem", itemTag);
        copyBondSnapshot(carried.m_41783_(), data);
        data.m_128473_("BeldeBexDroppedMiraculous");
        setDisplayedHeldItem(kwami, carried);
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.5F, 1.25F);
        // With a carried item now stored, the same tick continues as a normal delivery to the
        // player.
        updateMiraculousDelivery(kwami, data);
    }

    private static Vec3 droppedMiraculousPickupTarget(ItemEntity itemEntity) {
        // Aims at half the item's height, capped at 0.2; an item 0.25 tall gives 0.125.
        return itemEntity.m_20182_().m_82520_(0.0D, Math.min(0.2D, itemEntity.m_20206_() * 0.5D), 0.0D);
    }

    private static boolean canReachDroppedMiraculous(LivingEntity kwami, ItemEntity itemEntity, Vec3 target) {
        // Overlap of the two inflated boxes counts as reaching the item. The fallback allows up to
        // 2.25 blocks horizontally (5.0625 squared) and 2.5 blocks vertically.
        if (kwami.m_20191_().m_82400_(1.1D).m_82381_(itemEntity.m_20191_().m_82400_(0.35D))) {
            return true;
        }
        Vec3 delta = target.m_82546_(kwami.m_20182_());
        double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        return horizontalDistanceSqr <= 2.25D * 2.25D && Math.abs(delta.f_82480_) <= 2.5D;
    }

    private static void finishDeliveryAtPlayer(ServerLevel level, LivingEntity kwami, ServerPlayer target, KwamiMapping mapping) {
        finishDeliveryAtPlayer(level, kwami, target, mapping, true);
    }

    /**
     * Clears every courier, recall and chest state and attaches the kwami to the target as its
     * carrier.
     */
    private static void finishDeliveryAtPlayer(ServerLevel level, LivingEntity kwami, ServerPlayer target, KwamiMapping mapping, boolean markEquippedVariables) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128473_("BeldeBexRecallWithoutMiraculous");
        data.m_128473_("BeldeBexDeathRecovery");
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_(RETRIEVE_MIRACULOUS);
        data.m_128473_("BeldeBexRetrieveMiraculousItem");
        data.m_128473_("BeldeBexDeliveryTarget");
        data.m_128473_("BeldeBexDroppedMiraculous");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        data.m_128473_("BeldeBexPhase");
        data.m_128473_("BeldeBexChestOpen");
        data.m_128473_("BeldeBexChestX");
        data.m_128473_("BeldeBexChestY");
        data.m_128473_("BeldeBexChestZ");
        data.m_128362_("BeldeBexCarrierOwner", target.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128473_("BeldeBexCarrierMissingSince");
        data.m_128473_("BeldeBexReturnPickupTarget");

        // The kwami is placed 0.2 above eye height; a 1.62 eye height puts it 1.82 above the
        // player's feet.
        kwami.m_7678_(target.m_20185_(), target.m_20186_() + target.m_20192_() + 0.2D, target.m_20189_(), target.m_146908_(), 0.0F);
        // Clipping is restored from the game rule now that courier flight is over.
        kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
        kwami.m_20242_(true);
        kwami.m_20256_(Vec3.f_82478_);
        setVanillaKwamiOwner(kwami, target);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21573_().m_26573_();
            mob.m_21530_();
        }
        // The blocking owner is looked up before the snapshot is restored, so the check sees the
        // bond as it was before this delivery.
        Optional<KwamiBondOwnership.Owner> blockingOwner = findBlockingOwner(target, mapping, data);
        restoreBondSnapshot(target, kwami, mapping, data);
        target.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond -> {
            bond.setKwamiType(mapping.kwamiType());
            // When another owner blocks the bond, the player is left unbonded and that owner is
            // recorded instead.
            bond.setBonded(blockingOwner.isEmpty());
            bond.setReleased(false);
            if (blockingOwner.isPresent()) {
                bond.setOwnerId(blockingOwner.get().uuid());
                bond.setOwnerName(blockingOwner.get().displayName());
            } else {
                bond.setOwnerMarinetteType(mapping.kwamiType());
            }
            bond.setSentHome(false);
            kwami.getCapability(com.beldebex.entity.KwamiEntityProvider.KWAMI_ENTITY).ifPresent(entityData -> bond.setKwamiUUID(entityData.getKwamiUUID()));
        });
        if (markEquippedVariables) {
            markEquippedMiraculousVariables(target, mapping.kwamiType());
        }
        AncientKwamiControlEvents.deliverStoredStackToPlayer(kwami, target);
        // The held item is cleared again after deliverStoredStackToPlayer.
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        NastiaTransformCompatibility.markKwamiVisible(target, mapping.kwamiType(), isSadKwamiEntity(kwami));
        setAnimation(kwami, KWAMI_FLY_ANIM);
        kwami.f_19864_ = true;
    }
}
