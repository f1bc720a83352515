package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.registry.BeldeBexTags;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kwami behaviour is coordinated through BeldeBex-prefixed persistent-data keys. The delivering,
 * returning and recalling flags decide which of the candidate checks below will accept a kwami.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {
    }

    /**
     * This either reuses a kwami already bound to this box or spawns one on top of it, and then
     * turns it into a courier carrying a single copy of the miraculous to recipient. It returns
     * false when the mapped type does not produce a LivingEntity, when the duplicate-id check
     * discards the kwami, or when adding a new kwami fails.
     */
    private static boolean startDeliveringKwami(ServerLevel level, ServerPlayer owner, ServerPlayer recipient,
                                                BlockPos boxPos, KwamiMapping mapping, ItemStack miraculous) {
        LivingEntity kwami = findExistingBoxKwamiForDelivery(level, boxPos, owner.m_20148_(), mapping);
        boolean created = false;
        if (kwami == null) {
            Entity entity = ((EntityType<?>) mapping.entityType().get()).m_20615_(level);
            // Nothing has been spawned or changed yet, so returning false here leaves the world as
            // it was.
            if (!(entity instanceof LivingEntity spawned)) {
                return false;
            }
            Vec3 top = boxTopCenter(boxPos);
            spawned.m_7678_(top.m_7096_(), top.m_7098_(), top.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            kwami = spawned;
            created = true;
        }
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        setVanillaKwamiOwner(kwami, recipient);
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        CompoundTag itemData = new CompoundTag();
        ItemStack returnStack = miraculous.m_41777_();
        returnStack.m_41764_(1);
        returnStack.m_41739_(itemData);
        long now = level.m_46467_();
        CompoundTag data = kwami.getPersistentData();
        // This runs while the persistent data still holds the previous trip's keys, before the
        // flags below overwrite them.
        closeFoodChestIfNeeded(level, data);
        // This must run before setDisplayedHeldItem below, because it resets the held item to
        // empty. Run later, it would wipe the miraculous the courier shows.
        clearStateThatWouldFightCourier(kwami);
        // Exactly one mode flag ends up true (delivering). This makes isRecallKwamiCandidate
        // reject the courier until the flag is cleared, so recall searches never take it over
        // mid-delivery.
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", true);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexMiracleBoxOwner", owner.m_20148_());
        data.m_128362_("BeldeBexDeliveryTarget", recipient.m_20148_());
        data.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
        data.m_128405_("BeldeBexMiracleBoxX", boxPos.m_123341_());
        data.m_128405_("BeldeBexMiracleBoxY", boxPos.m_123342_());
        data.m_128405_("BeldeBexMiracleBoxZ", boxPos.m_123343_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128356_("BeldeBexSpawnTime", now);
        data.m_128365_("BeldeBexReturnItem", itemData);
        // Carrier and dropped-item markers from an earlier trip would attach this courier to the
        // wrong player or item.
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexDroppedMiraculous");
        writeBondOwner(data, owner, mapping);
        copyBondSnapshot(returnStack.m_41783_(), data);
        // The duplicate check runs after the bond data is written, so it sees this kwami's new
        // ownership. If it returns true, this method stops before the spawn step, and a newly
        // created kwami is never added to the level.
        if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
            return false;
        }
        setDisplayedHeldItem(kwami, returnStack);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;

        triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
        // An existing kwami is already in the world; only a newly created one has to be added.
        return !created || level.m_7967_(kwami);
    }

    /**
     * This removes freeze, perch, retrieve and recovery state, which would otherwise pull the
     * kwami away from its delivery route. The mode flags are left for the caller to set.
     */
    private static void clearStateThatWouldFightCourier(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128473_("BeldeBexFrozen");
        data.m_128473_("BeldeBexFrozenGrounded");
        data.m_128473_("BeldeBexPerchOwner");
        data.m_128473_("BeldeBexPerchSlot");
        data.m_128473_("BeldeBexRetrieveMiraculous");
        data.m_128473_("BeldeBexRecallWithoutMiraculous");
        data.m_128473_("BeldeBexDeathRecovery");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = true;
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * This resets a courier whose trip was cut short. The three mode flags are written as false
     * rather than removed, and every other delivery, return and carrier key is deleted. Unlike the
     * courier setup, this sets f_19794_ to false.
     */
    private static void clearInterceptedCourierState(LivingEntity kwami) {
        CompoundTag data = kwami.getPersistentData();
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128473_("BeldeBexRecallWithoutMiraculous");
        data.m_128473_("BeldeBexDeathRecovery");
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexRetrieveMiraculous");
        data.m_128473_("BeldeBexRetrieveMiraculousItem");
        data.m_128473_("BeldeBexDeliveryTarget");
        data.m_128473_("BeldeBexDroppedMiraculous");
        data.m_128473_("BeldeBexReturnPickupTarget");
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexCarrierMissingSince");
        data.m_128473_("BeldeBexPhase");
        data.m_128473_("BeldeBexCourierTempNoClipUntil");
        clearCourierMovementMemory(data);
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.m_20256_(Vec3.f_82478_);
        kwami.m_20242_(true);
        kwami.f_19794_ = false;
        kwami.f_19864_ = true;
    }

    private static void setVanillaKwamiOwner(LivingEntity kwami, ServerPlayer owner) {
        // Kwamis that are not tamable keep no vanilla owner. Only their persistent data records
        // who they serve.
        if (kwami instanceof TamableAnimal tamable) {
            if (!tamable.m_21830_(owner)) {
                tamable.m_21828_(owner);
            } else {
                tamable.m_7105_(true);
                tamable.m_21816_(owner.m_20148_());
            }
            tamable.m_21530_();
            kwami.f_19864_ = true;
        }
    }

    private static void clearVanillaKwamiOwnerIfOwnedBy(LivingEntity kwami, ServerPlayer owner) {
        // The comparison is made on the player's UUID, so a tamable with no stored owner simply
        // fails the match. A kwami owned by someone else is left untouched.
        if (kwami instanceof TamableAnimal tamable && owner.m_20148_().equals(tamable.m_21805_())) {
            tamable.m_7105_(false);
            tamable.m_21816_(null);
            kwami.f_19864_ = true;
        }
    }

    private static LivingEntity findExistingBoxKwamiForDelivery(ServerLevel level, BlockPos boxPos, java.util.UUID owner,
                                                                KwamiMapping mapping) {
        // The box reaches 32 blocks along each axis, but the nearest-distance cap is 32 * 32 =
        // 1024 on a squared distance measured from the block centre. A kwami offset by (20, 20,
        // 20) is inside the box, but its squared distance is 1200, so it is skipped. Ties keep the
        // first entity found.
        AABB search = new AABB(boxPos).m_82400_(32.0D);
        LivingEntity nearest = null;
        double nearestDistance = 32.0D * 32.0D;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, search,
                candidate -> candidate.m_6095_() == mapping.entityType().get()
                        && belongsToBox(candidate, boxPos, owner, mapping.kwamiType()))) {
            double distance = entity.m_20275_(boxPos.m_123341_() + 0.5D, boxPos.m_123342_() + 0.5D,
                    boxPos.m_123343_() + 0.5D);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    private static LivingEntity findExistingKwamiForDroppedRecovery(ServerLevel level, ServerPlayer owner,
                                                                    KwamiMapping mapping, ItemEntity droppedMiraculous) {
        LivingEntity known = findExistingReturningKwami(level, owner, mapping);
        if (known != null) {
            return known;
        }
        // The bonded kwami is preferred. The area search is centred on the dropped item, not on
        // the player.
        AABB search = droppedMiraculous.m_20191_().m_82400_(64.0D);
        LivingEntity nearest = null;
        double nearestDistance = 64.0D * 64.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isReturningKwamiCandidate(entity, mapping))) {
            double distance = candidate.m_20280_(droppedMiraculous);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static LivingEntity findExistingRecallKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        // An absent capability or missing bond gives a null id and goes straight to the 96-block
        // area search.
        java.util.UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isRecallKwamiCandidate(living, mapping)) {
                return living;
            }
        }
        AABB search = player.m_20191_().m_82400_(96.0D);
        LivingEntity nearest = null;
        double nearestDistance = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isRecallKwamiCandidate(entity, mapping))) {
            double distance = player.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static HeldMiraculous findHeldMiraculous(ServerPlayer player) {
        // Hands are checked in enum order, main hand first. The returned record holds the player's
        // actual stack, not a copy.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (!stack.m_41619_()) {
                KwamiMapping mapping = getMappingForMiraculous(stack);
                if (mapping != null) {
                    return new HeldMiraculous(hand, stack, mapping);
                }
            }
        }
        return null;
    }

    /**
     * Box kwamis are excluded, so a kwami waiting at a miracle box does not count as recoverable
     * near the player.
     */
    private static boolean hasNearbyRecoverableKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        AABB search = player.m_20191_().m_82400_(24.0D);
        return !level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isRecallKwamiCandidate(entity, mapping)
                        && !entity.getPersistentData().m_128471_("BeldeBexMiracleBoxKwami")).isEmpty();
    }

    private static void discardStaleMissingKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        java.util.UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isDeathRecoveryCandidate(living, player.m_20148_(), mapping, knownEntityId)) {
                discardMissingKwami(living);
            }
        }
        // This sweeps every matching kwami in range, not just the nearest one, so several stale
        // copies are all removed.
        AABB search = player.m_20191_().m_82377_(192.0D, 128.0D, 192.0D);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isDeathRecoveryCandidate(entity, player.m_20148_(), mapping, knownEntityId))) {
            discardMissingKwami(candidate);
        }
    }

    private static void discardMissingKwami(LivingEntity kwami) {
        setDisplayedHeldItem(kwami, ItemStack.f_41583_);
        kwami.getPersistentData().m_128473_("BeldeBexCarrierOwner");
        kwami.m_146870_();
    }

    private static LivingEntity findDeathRecoveryKwami(ServerLevel level, ServerPlayer original, KwamiMapping mapping,
                                                       java.util.UUID knownEntityId) {
        if (knownEntityId != null) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isDeathRecoveryCandidate(living, original.m_20148_(),
                    mapping, knownEntityId)) {
                return living;
            }
        }
        // The vertical reach is 128, but the cap is 192 * 192. A candidate 150 blocks out on one
        // horizontal axis and 125 up is inside the box, but its squared distance is 22500 + 15625
        // = 38125, which exceeds 36864, so it is skipped.
        AABB search = original.m_20191_().m_82377_(192.0D, 128.0D, 192.0D);
        LivingEntity nearest = null;
        double nearestDistance = 192.0D * 192.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isDeathRecoveryCandidate(entity, original.m_20148_(), mapping, knownEntityId))) {
            double distance = original.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean isDeathRecoveryCandidate(LivingEntity kwami, java.util.UUID ownerId, KwamiMapping mapping,
                                                    java.util.UUID knownEntityId) {
        // Box kwamis are never death-recovery candidates. Otherwise, matches are tried in order:
        // the bonded entity id, then the carrier owner key, then bond ownership. A kwami with no
        // readable ownership is rejected.
        if (!isRecallKwamiCandidate(kwami, mapping) || kwami.getPersistentData().m_128471_("BeldeBexMiracleBoxKwami")) {
            return false;
        }
        if (knownEntityId != null && kwami.m_20148_().equals(knownEntityId)) {
            return true;
        }
        CompoundTag data = kwami.getPersistentData();
        if (data.m_128403_("BeldeBexCarrierOwner")
                && data.m_128342_("BeldeBexCarrierOwner").equals(ownerId)) {
            return true;
        }
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(ownerId))
                .orElse(false);
    }

    private static LivingEntity findExistingReturningKwami(ServerLevel level, ServerPlayer player, KwamiMapping mapping) {
        java.util.UUID knownEntityId = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isReturningKwamiCandidate(living, mapping)) {
                return living;
            }
        }
        AABB search = player.m_20191_().m_82400_(64.0D);
        LivingEntity nearest = null;
        double nearestDistance = 64.0D * 64.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isReturningKwamiCandidate(entity, mapping))) {
            // A box kwami is kept only if the box owner key is present and matches this player. A
            // box kwami with no owner key is skipped as well. This filter applies only to the area
            // search, not to the bonded entity id tried first.
            CompoundTag data = candidate.getPersistentData();
            // Skip box kwamis that belong to another player's box.
            if (data.m_128471_("BeldeBexMiracleBoxKwami")
                    && (!data.m_128403_("BeldeBexMiracleBoxOwner")
                    || !data.m_128342_("BeldeBexMiracleBoxOwner").equals(player.m_20148_()))) {
                continue;
            }
            double distance = player.m_20280_(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Lookups are tried in order: the bond owner's known entity, the nearest kwami to the holder,
     * then the nearest kwami to the bond owner. The last step runs only if the owner is online and
     * in this same level.
     */
    private static LivingEntity findKwamiForPickedUpMiraculous(ServerLevel level, ServerPlayer holder,
                                                               KwamiMapping mapping, java.util.UUID bondOwnerId) {
        LivingEntity knownKwami = findKnownBondKwami(level, holder, mapping, bondOwnerId);
        if (knownKwami != null) {
            return knownKwami;
        }
        LivingEntity nearHolder = findClosestPickedUpMiraculousKwami(
                level, holder.m_20182_(), mapping, bondOwnerId);
        if (nearHolder != null) {
            return nearHolder;
        }
        ServerPlayer owner = bondOwnerId == null ? null : findOnlinePlayerByUuid(holder, bondOwnerId);
        if (owner != null && owner.m_284548_() == level) {
            return findClosestPickedUpMiraculousKwami(level, owner.m_20182_(), mapping, bondOwnerId);
        }
        return null;
    }

    private static LivingEntity findKnownBondKwami(ServerLevel level, ServerPlayer context,
                                                   KwamiMapping mapping, java.util.UUID bondOwnerId) {
        // Without a bond owner, or with the owner offline, there is no capability to read, so
        // callers fall back to area searches.
        if (bondOwnerId == null) {
            return null;
        }
        ServerPlayer owner = findOnlinePlayerByUuid(context, bondOwnerId);
        if (owner == null) {
            return null;
        }
        java.util.UUID knownEntityId = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId == null) {
            return null;
        }
        net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
        return entity instanceof LivingEntity living
                && isPickedUpMiraculousKwamiCandidate(living, mapping, bondOwnerId) ? living : null;
    }

    private static LivingEntity findClosestPickedUpMiraculousKwami(ServerLevel level, Vec3 center,
                                                                   KwamiMapping mapping, java.util.UUID bondOwnerId) {
        AABB search = new AABB(center, center).m_82400_(96.0D);
        LivingEntity nearest = null;
        double nearestDistance = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isPickedUpMiraculousKwamiCandidate(entity, mapping, bondOwnerId))) {
            double distance = candidate.m_20182_().m_82557_(center);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean isPickedUpMiraculousKwamiCandidate(LivingEntity kwami, KwamiMapping mapping,
                                                              java.util.UUID bondOwnerId) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }
        if (bondOwnerId == null) {
            return true;
        }
        // Unlike the stolen-carrier and death-recovery checks, a kwami with no readable bond
        // ownership is accepted here (orElse(true)). A null bondOwnerId accepts any kwami of the
        // mapped type.
        return KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType())
                .map(owner -> owner.ownerId().equals(bondOwnerId))
                .orElse(true);
    }

    private static LivingEntity findStolenCarrierKwami(ServerLevel level, ServerPlayer owner,
                                                       ServerPlayer protectedHolder, KwamiMapping mapping) {
        java.util.UUID knownEntityId = owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .map(KwamiBond.Entry::entityId)
                .orElse(null);
        if (knownEntityId != null) {
            net.minecraft.world.entity.Entity entity = level.m_8791_(knownEntityId);
            if (entity instanceof LivingEntity living && isStolenCarrierCandidate(
                    living, owner, protectedHolder, mapping)) {
                return living;
            }
        }
        AABB search = protectedHolder.m_20191_().m_82400_(96.0D);
        LivingEntity nearest = null;
        double best = 96.0D * 96.0D;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)
                        && isStolenCarrierCandidate(entity, owner, protectedHolder, mapping))) {
            double distance = protectedHolder.m_20280_(candidate);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean isStolenCarrierCandidate(LivingEntity kwami, ServerPlayer owner,
                                                    ServerPlayer protectedHolder, KwamiMapping mapping) {
        if (!isRecallKwamiCandidate(kwami, mapping)) {
            return false;
        }
        CompoundTag data = kwami.getPersistentData();
        // The carrier match is against protectedHolder, not owner. A kwami currently carried by
        // the holder counts as stolen even without bond data for owner.
        if (data.m_128403_("BeldeBexCarrierOwner")
                && data.m_128342_("BeldeBexCarrierOwner").equals(protectedHolder.m_20148_())) {
            return true;
        }
        return KwamiBondOwnership.read(data, mapping.kwamiType())
                .map(bondOwner -> bondOwner.ownerId().equals(owner.m_20148_()))
                .orElse(false);
    }

    /**
     * Kwamis that are delivering are still accepted here; only the recall check also excludes
     * them. The registry id is normalized before being compared with the mapped kwami type, and an
     * unregistered type never matches.
     */
    private static boolean isReturningKwamiCandidate(LivingEntity kwami, KwamiMapping mapping) {
        if (!kwami.m_6084_() || kwami.getPersistentData().m_128471_("BeldeBexReturningMiraculous")) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        return id != null && KwamiBond.normalizeKwamiType(id).equals(mapping.kwamiType());
    }

    private static boolean isRecallKwamiCandidate(LivingEntity kwami, KwamiMapping mapping) {
        CompoundTag data = kwami.getPersistentData();
        if (!kwami.m_6084_() || data.m_128471_("BeldeBexReturningMiraculous")
                || data.m_128471_("BeldeBexDeliveringMiraculous")) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        return id != null && KwamiBond.normalizeKwamiType(id).equals(mapping.kwamiType());
    }

}
