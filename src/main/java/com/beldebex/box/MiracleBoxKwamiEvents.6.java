package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Drives kwamis released from a miracle box and the couriers that carry miraculouses. Each kwami's
 * state lives in its persistent data under "BeldeBex" keys, so phases and timers are stored per
 * kwami rather than in fields.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    /**
     * Orbits the owner until "BeldeBexFollowUntil". If the owner is absent or the time has
     * passed, it switches to exploring around the box.
     */
    private static void updateFollowOwner(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        Optional<ServerPlayer> ownerOpt = getOwnerPlayer(level, data);
        if (ownerOpt.isPresent() && gameTime < data.m_128454_("BeldeBexFollowUntil")) {
            ServerPlayer owner = ownerOpt.get();
            // Per-kwami seed so several kwamis orbit the owner at different speeds, radii and heights.
            long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits() ^ boxPos.m_121878_();
            // Example: with a seed unit of 0.5, the angular step is 0.0675 per tick, so one full
            // circle takes about 93 ticks.
            double angle = gameTime * (0.055D + seedUnit(seed, 1) * 0.025D) + seedUnit(seed, 0) * Math.PI * 2.0D;
            // Example: a seed unit of 0.5 gives a radius of 1.55.
            double radius = 1.1D + seedUnit(seed, 2) * 0.9D;
            // The height offset swings between 0.55 and 1.25 on top of the owner's Y plus the
            // vertical offset added in the target.
            double height = 0.9D + Math.sin(gameTime * 0.045D + seedUnit(seed, 3) * Math.PI * 2.0D) * 0.35D;
            Vec3 target = new Vec3(owner.m_20185_() + Math.cos(angle) * radius, owner.m_20186_() + owner.m_20192_() + height, owner.m_20189_() + Math.sin(angle) * radius);
            moveToward(kwami, target, 0.18D);
            setAnimation(kwami, "fly");
        } else {
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, "explore", gameTime);
        }
    }

    /**
     * Wanders around the box and may divert to a food chest once per outing.
     */
    private static void updateExplore(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        long spawnTime = data.m_128454_("BeldeBexSpawnTime");
        // Food is searched for only once per outing, no sooner than 35 ticks after spawn, and not
        // before the scheduled next search.
        if (!data.m_128471_("BeldeBexHasEaten") && gameTime - spawnTime >= 35L && gameTime >= data.m_128454_("BeldeBexNextFoodSearch")) {
            boolean ignoreWall = data.m_128471_("BeldeBexActiveNoClip");
            FoodChest foodChest = findNearestFoodChest(level, boxPos, kwami, mapping, ignoreWall);
            data.m_128379_("BeldeBexFoodSearched", true);
            // The next search is rescheduled 45 ticks out even on success, so a failed search is
            // not repeated every tick.
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 45L);
            if (foodChest != null) {
                setChestPos(data, foodChest.pos());
                setPhase(data, "seek_food", gameTime);
                return;
            }
        }
        Vec3 target = getTarget(data);
        // A new target is picked when there is none, when the kwami is within the 0.45 threshold
        // of it, or when it has expired.
        if (target == null || kwami.m_20182_().m_82557_(target) < 0.45D || gameTime >= data.m_128454_("BeldeBexTargetExpires")) {
            chooseExploreTarget(level, kwami, boxPos, data);
            target = getTarget(data);
        }
        if (target != null) {
            moveToward(kwami, addWanderBob(target, data, gameTime), 0.16D);
        }
        setAnimation(kwami, "fly");
    }

    /**
     * Flies to the stored chest and takes one food item. Every failure falls back to explore and
     * delays the next search.
     */
    private static void updateSeekFood(ServerLevel level, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, CompoundTag data, long gameTime) {
        BlockPos chestPos = getChestPos(data);
        if (chestPos == null || !level.m_46805_(chestPos)) {
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
            setPhase(data, "explore", gameTime);
            return;
        }
        BlockEntity blockEntity = level.m_7702_(chestPos);
        // The miracle box itself never counts as a food chest, even though it is a container.
        if (!(blockEntity instanceof Container chest) || isMiracleBoxBlock(level.m_8055_(chestPos))) {
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
            setPhase(data, "explore", gameTime);
            return;
        }
        Vec3 chestTarget = new Vec3((double)chestPos.m_123341_() + 0.5D, (double)chestPos.m_123342_() + 1.2D, (double)chestPos.m_123343_() + 0.5D);
        if (kwami.m_20182_().m_82557_(chestTarget) > 1.8D) {
            // Seeking gives up after 260 ticks in this phase and retries 30 ticks later.
            if (gameTime - data.m_128454_("BeldeBexPhaseStarted") > 260L) {
                chooseExploreTarget(level, kwami, boxPos, data);
                data.m_128356_("BeldeBexNextFoodSearch", gameTime + 30L);
                setPhase(data, "explore", gameTime);
                return;
            }
            moveToward(kwami, chestTarget, 0.20D);
            setAnimation(kwami, "fly");
            return;
        }
        // The chest is opened before taking food. If nothing was taken, it is closed again right
        // away.
        openFoodChest(level, chestPos, data);
        ItemStack food = takeOneFood(chest, kwami, mapping);
        if (food.m_41619_()) {
            closeFoodChestIfNeeded(level, data);
            chooseExploreTarget(level, kwami, boxPos, data);
            data.m_128356_("BeldeBexNextFoodSearch", gameTime + 20L);
            setPhase(data, "explore", gameTime);
            return;
        }
        ResourceLocation foodId = ForgeRegistries.ITEMS.getKey(food.m_41720_());
        if (foodId != null) {
            data.m_128359_("BeldeBexFoodItem", foodId.toString());
        }
        // HasEaten blocks any further food search in updateExplore for this outing. Eating lasts
        // 64 ticks.
        data.m_128379_("BeldeBexHasEaten", true);
        data.m_128356_("BeldeBexEatUntil", gameTime + 64L);
        setPhase(data, "eating", gameTime);
        playEatingFeedback(level, kwami, data);
    }

    /**
     * Hovers near the chest, or 1.5 above the box top if no chest is stored, until
     * "BeldeBexEatUntil".
     */
    private static void updateEating(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data, long gameTime) {
        BlockPos chestPos = getChestPos(data);
        Vec3 chestTarget = chestPos == null
            ? boxTopCenter(boxPos).m_82520_(0.0D, 1.5D, 0.0D)
            : new Vec3((double)chestPos.m_123341_() + 0.5D, (double)chestPos.m_123342_() + 1.2D, (double)chestPos.m_123343_() + 0.5D);
        moveToward(kwami, addWanderBob(chestTarget, data, gameTime), 0.09D);
        // Feedback plays on every 8th tick, about 8 times over a 64-tick meal. Other ticks only
        // keep the animation.
        if (gameTime % 8L == 0L) {
            playEatingFeedback(level, kwami, data);
        } else {
            setAnimation(kwami, "eating");
        }
        if (gameTime >= data.m_128454_("BeldeBexEatUntil")) {
            closeFoodChestIfNeeded(level, data);
            setAnimation(kwami, "fly");
            // After eating, the outing ends 260 ticks later.
            data.m_128356_("BeldeBexOutingEnd", gameTime + 260L);
            chooseExploreTarget(level, kwami, boxPos, data);
            setPhase(data, "explore", gameTime);
        }
    }

    /**
     * On reaching the box mouth, the chest is closed, the box animates and the kwami is removed.
     */
    private static void updateReturnToBox(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
        Vec3 target = boxReturnTarget(boxPos);
        if (isAtBoxReturnMouth(kwami, boxPos)) {
            closeFoodChestIfNeeded(level, data);
            triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
            setAnimation(kwami, "empty");
            kwami.m_146870_();
            return;
        }
        moveTowardCourier(kwami, target, 0.28D);
        setAnimation(kwami, "fly");
    }

    /**
     * Turns a kwami into a courier flying back to the box with nothing carried. Its identity is
     * copied from the player, not from an item.
     */
    private static boolean startReturningKwamiFromPlayer(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        // Clearing the box-kwami flag and setting the returning flag hands control from the box
        // behaviour to the courier.
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128362_("BeldeBexReturnPickupTarget", player.m_20148_());
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Like startReturningKwamiFromPlayer, but the kwami carries a single-count copy of the
     * miraculous.
     */
    private static boolean startReturningKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        if (!isReturningKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        // itemTag is filled from a one-count copy, so the stored return item always stands for
        // exactly one miraculous.
        CompoundTag itemTag = new CompoundTag();
        ItemStack carried = miraculous.m_41777_();
        carried.m_41764_(1);
        carried.m_41739_(itemTag);

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128365_("BeldeBexReturnItem", itemTag);
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, player, mapping);
        copyBondSnapshot(carried.m_41783_(), data);
        // The duplicate check runs after the new identity is written, so it compares this kwami's
        // updated data. On false the caller must leave its stack untouched;
        // tryReturnLooseMiraculousWithKwami decrements only after a true result.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }

        setDisplayedHeldItem(kwami, carried);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * Sends a kwami, reusing one if found or creating one at the box top, to deliver a dropped
     * miraculous to holder.
     */
    private static boolean startRecoveringDroppedMiraculous(ServerLevel level, ServerPlayer owner, ServerPlayer holder, BlockPos boxPos, KwamiMapping mapping, ItemEntity dropped) {
        LivingEntity kwami = findExistingKwamiForDroppedRecovery(level, owner, mapping, dropped);
        boolean spawned = false;
        if (kwami == null) {
            Entity raw = mapping.entityType().get().m_20615_(level);
            if (!(raw instanceof LivingEntity living)) {
                return false;
            }
            Vec3 spawn = boxTopCenter(boxPos);
            living.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = living;
            spawned = true;
        }
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, holder);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", owner.m_20148_());
        // The delivery goes to the recipient, which may differ from the box owner.
        data.m_128362_("BeldeBexDeliveryTarget", holder.m_20148_());
        data.m_128362_("BeldeBexDroppedMiraculous", dropped.m_20148_());
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        copyBondSnapshot(dropped.m_32055_().m_41783_(), data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;

        // Runs before the box animates and before a freshly created entity is added to the level.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }

        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // An existing kwami counts as success. A newly created one succeeds only if the level
        // accepts it.
        return !spawned || level.m_7967_(kwami);
    }

    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
        return startRecallingKwami(level, player, kwami, mapping, true);
    }

    /**
     * Recalls the kwami to the player. The stored flag is the inverse of
     * requireMatchingMiraculous.
     */
    private static boolean startRecallingKwami(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping, boolean requireMatchingMiraculous) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        long gameTime = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        // This runs while the chest keys are still stored; they are removed further down.
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", true);
        data.m_128379_("BeldeBexRecallWithoutMiraculous", !requireMatchingMiraculous);
        data.m_128362_("BeldeBexDeliveryTarget", player.m_20148_());
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", gameTime);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        // Phase and chest keys are dropped so no box behaviour resumes during the recall.
        data.m_128473_("BeldeBexPhase");
        data.m_128473_("BeldeBexChestOpen");
        data.m_128473_("BeldeBexChestX");
        data.m_128473_("BeldeBexChestY");
        data.m_128473_("BeldeBexChestZ");
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * A recall that always works without a miraculous and sets DeathRecovery. Unlike the other
     * start methods, it stores no box position.
     */
    private static boolean startDeathRecoveryRecall(ServerLevel level, ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }

        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, player);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag data = kwami.getPersistentData();
        closeFoodChestIfNeeded(level, data);
        clearStateThatWouldFightCourier(kwami);
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", true);
        data.m_128379_("BeldeBexRecallWithoutMiraculous", true);
        data.m_128379_("BeldeBexDeathRecovery", true);
        data.m_128362_("BeldeBexDeliveryTarget", player.m_20148_());
        data.m_128362_("BeldeBexMiracleBoxOwner", player.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", level.m_46467_());
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexPhase");
        writeBondOwner(data, player, mapping);
        copyPlayerMiraculousIdentity(player, mapping, data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean playerCanKeepKwamiAfterDeath(ServerPlayer original, ServerPlayer respawned, KwamiMapping mapping) {
        // Any one condition is enough: the game rule on the original player's level, a matching
        // miraculous on either player, or either player being transformed.
        return original.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)
            || hasMatchingMiraculous(respawned, mapping)
            || hasMatchingMiraculous(original, mapping)
            || isPlayerTransformed(original)
            || isPlayerTransformed(respawned);
    }

    /**
     * Sends the kwami to the box with a matching miraculous. The inventory is tried first, then a
     * dropped item within radius of dropCenter.
     */
    private static boolean tryReturnLooseMiraculousWithKwami(ServerPlayer player, LivingEntity kwami, Container fromInventory, Vec3 dropCenter, double radius, ResourceLocation bondedKwamiType) {
        // The kwami and the player must be on the same server level.
        if (!(kwami.m_9236_() instanceof ServerLevel level) || player.m_284548_() != level) {
            return false;
        }
        KwamiMapping mapping = getMappingForKwami(KwamiBond.normalizeKwamiType(bondedKwamiType));
        // Nothing is returned while the player still holds a matching miraculous.
        if (mapping == null || !mapping.boxCompatible() || hasMatchingMiraculous(player, mapping)) {
            return false;
        }
        BlockPos boxPos = findReturnBox(level, player).orElse(null);
        if (boxPos == null) {
            return false;
        }
        BlockEntity blockEntity = level.m_7702_(boxPos);
        // The box must accept the item before anything is taken from the source.
        if (!(blockEntity instanceof Container boxInventory) || !canInsertReturnItem(boxInventory, mapping)) {
            return false;
        }

        if (fromInventory != null) {
            int slot = findMatchingMiraculousSlot(fromInventory, mapping);
            if (slot >= 0) {
                ItemStack source = fromInventory.m_8020_(slot);
                ItemStack carried = source.m_41777_();
                carried.m_41764_(1);
                // The source is reduced only after the courier has started, so a failed start
                // leaves the slot intact.
                if (!startReturningKwami(level, player, kwami, boxPos, mapping, carried)) {
                    return false;
                }
                source.m_41774_(1);
                // An emptied slot is replaced with the empty stack.
                fromInventory.m_6836_(slot, source.m_41619_() ? ItemStack.f_41583_ : source);
                fromInventory.m_6596_();
                if (fromInventory instanceof BlockEntity sourceEntity) {
                    sourceEntity.m_6596_();
                }
                return true;
            }
        }

        ItemEntity dropped = findDroppedMatchingMiraculousNear(level, dropCenter, radius, mapping);
        if (dropped == null) {
            return false;
        }
        ItemStack source = dropped.m_32055_();
        ItemStack carried = source.m_41777_();
        carried.m_41764_(1);
        if (!startReturningKwami(level, player, kwami, boxPos, mapping, carried)) {
            return false;
        }
        source.m_41774_(1);
        // A dropped entity whose stack is used up is removed. Otherwise the reduced stack is
        // written back.
        if (source.m_41619_()) {
            dropped.m_146870_();
        } else {
            dropped.m_32045_(source);
        }
        return true;
    }

    private record FoodChest(BlockPos pos) {
    }

}
