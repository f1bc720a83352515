package com.beldebex.box;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    @SubscribeEvent
    public static void scanOwnedMiracleBoxes(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The scan runs every 160 ticks and covers 33 x 13 x 33 = 14157 positions around the
        // player.
        if (player.f_19797_ % 160 != 0 || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos center = player.m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = -16; x <= 16; x++) {
            for (int y = -6; y <= 6; y++) {
                for (int z = -16; z <= 16; z++) {
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (!level.m_46805_(cursor)) {
                        continue;
                    }

                    BlockState state = level.m_8055_(cursor);
                    if (!isMiracleBoxBlock(state)) {
                        continue;
                    }

                    BlockEntity blockEntity = level.m_7702_(cursor);
                    if (blockEntity == null) {
                        continue;
                    }

                    UUID owner = getOwner(blockEntity);
                    // An unowned box is claimed by the first player whose scan reaches it.
                    if (owner == null) {
                        setOwner(blockEntity, player.m_20148_());
                        owner = player.m_20148_();
                    }

                    // Only the owner's boxes are remembered and processed. Boxes owned by others
                    // are left untouched.
                    if (owner.equals(player.m_20148_())) {
                        rememberReturnBox(player, level, cursor.m_7949_());
                        processMiracleBox(level, cursor.m_7949_(), state, blockEntity, player);
                    }
                }
            }
        }
    }

    /**
     * LOWEST priority lets other Clone handlers run first, so recovery sees their results.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void recoverCompanionKwamisAfterDeath(PlayerEvent.Clone event) {
        // Only clones after death are handled; other clones are ignored.
        if (!event.isWasDeath()
                || !(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer respawned)
                || !(original.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        respawned.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(respawnedBond ->
                recoverCompanionKwamiBond(original, respawned, level, respawnedBond));
    }

    @SubscribeEvent
    public static void preserveStolenOwnershipOnConvertedMiraculouses(TickEvent.PlayerTickEvent event) {
        // Runs every 5 ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 5 != 0) {
            return;
        }

        for (KwamiMapping mapping : KWAMI_MAPPINGS) {
            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
            // A miraculous that still shows a blocking owner refreshes the cache, and no writes
            // are needed this pass.
            if (owner.isPresent()) {
                rememberCachedStolenOwner(player, mapping, owner.get());
                continue;
            }

            Optional<KwamiBondOwnership.Owner> cachedOwner = readCachedStolenOwner(player, mapping);
            if (cachedOwner.isEmpty()) {
                continue;
            }

            // A cached owner that no longer blocks this player is dropped instead of being
            // reapplied.
            if (!ownerBlocksPlayer(player, mapping.kwamiType(), cachedOwner.get())) {
                clearCachedStolenOwner(player, mapping);
                continue;
            }

            // Stacks and kwamis that already name an owner are left as they are.
            updateMatchingMiraculouses(player, mapping, stack -> writeBondOwnerIfMissing(stack, cachedOwner.get(), mapping));
            tagNearbyKwamisIfMissing(player, mapping, cachedOwner.get());
        }
    }

    @SubscribeEvent
    public static void preserveStolenOwnershipOnSpawnedKwami(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        KwamiMapping mapping = getMappingForKwami(entityId);
        if (mapping == null) {
            return;
        }

        // Order matters: carrier duplicates are dropped before any restore, so a restore never
        // writes bond data onto a spawn that is about to be canceled.
        if (cancelDuplicateSpawnedCompanion(event, level, entity, mapping)) {
            return;
        }

        if (restoreSpawnedKwamiFromNearbyMiraculous(level, entity, mapping)) {
            // The duplicate check still runs after a restore. Its result is ignored here, and the
            // restore has already written its data even if this entity is then canceled.
            cancelDuplicateMiraculousIdKwami(event, level, entity, mapping);
            return;
        }

        if (cancelDuplicateMiraculousIdKwami(event, level, entity, mapping)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        // An entity that already carries owner data for this type is never overwritten.
        if (KwamiBondOwnership.read(data, mapping.kwamiType()).isPresent()) {
            return;
        }

        ServerPlayer protectedHolder = null;
        KwamiBondOwnership.Owner protectedOwner = null;
        // The bound starts at 48.0 * 48.0 = 2304 and drops to each accepted candidate's value, so
        // the lowest value within the bound wins.
        double bestDistance = 48.0 * 48.0;

        for (ServerPlayer candidate : level.m_6907_()) {
            double distance = candidate.m_20280_(entity);
            if (distance > bestDistance) {
                continue;
            }

            Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(candidate, mapping)
                    .or(() -> readCachedStolenOwner(candidate, mapping));
            if (owner.isEmpty() || !ownerBlocksPlayer(candidate, mapping.kwamiType(), owner.get())) {
                continue;
            }

            protectedHolder = candidate;
            protectedOwner = owner.get();
            bestDistance = distance;
        }

        if (protectedHolder == null || protectedOwner == null) {
            return;
        }

        writeBondOwner(data, protectedOwner, mapping);
        rememberCachedStolenOwner(protectedHolder, mapping, protectedOwner);
        entity.f_19864_ = true;
    }

    private static boolean restoreSpawnedKwamiFromNearbyMiraculous(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        // Couriers, box kwamis and entities that already belong to a box or carrier are not
        // claimed here.
        if (hasActiveCourierData(data)
                || data.m_128471_("BeldeBexMiracleBoxKwami")
                || data.m_128403_("BeldeBexMiracleBoxOwner")
                || data.m_128403_("BeldeBexCarrierOwner")) {
            return false;
        }

        ServerPlayer ownerPlayer = null;
        ItemStack ownerMiraculous = ItemStack.f_41583_;
        double bestDistance = 48.0 * 48.0;

        for (ServerPlayer candidate : level.m_6907_()) {
            double distance = candidate.m_20280_(entity);
            if (distance > bestDistance) {
                continue;
            }

            Optional<ItemStack> matching = findMatchingMiraculousStack(candidate, mapping);
            boolean candidateHasBond = playerHasBond(candidate, mapping);
            if (matching.isEmpty() && !candidateHasBond) {
                continue;
            }

            ItemStack stack = matching.orElse(ItemStack.f_41583_);
            Optional<KwamiBondOwnership.Owner> existingOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
            // A stack that names another owner rules this candidate out, even if the candidate is
            // nearer.
            if (existingOwner.isPresent() && !existingOwner.get().ownerId().equals(candidate.m_20148_())) {
                continue;
            }

            // With no bond, the candidate qualifies only through a bond snapshot for them or an
            // owner entry already naming them.
            if (!candidateHasBond
                    && !hasBondSnapshotFor(stack.m_41783_(), candidate)
                    && existingOwner.isEmpty()) {
                continue;
            }

            ownerPlayer = candidate;
            ownerMiraculous = stack;
            bestDistance = distance;
        }

        if (ownerPlayer == null) {
            return false;
        }

        ServerPlayer restoredOwner = ownerPlayer;
        if (playerHasBond(restoredOwner, mapping)) {
            // Stacks already owned by a different player are left unchanged.
            updateMatchingMiraculouses(restoredOwner, mapping, stack -> {
                Optional<KwamiBondOwnership.Owner> existingOwner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
                if (existingOwner.isPresent() && !existingOwner.get().ownerId().equals(restoredOwner.m_20148_())) {
                    return false;
                }
                writeBondOwner(stack, restoredOwner, mapping);
                return true;
            });
            // Re-read the stack after the owner was written, so the snapshot and owner below come
            // from the updated tag.
            ownerMiraculous = findMatchingMiraculousStack(restoredOwner, mapping).orElse(ownerMiraculous);
        }

        CompoundTag source = ownerMiraculous.m_41783_();
        // These mode flags are cleared so updateBoxLingering skips the recall, delivery, return
        // and box branches and treats the entity as a carrier companion.
        data.m_128379_("BeldeBexMiracleBoxKwami", false);
        data.m_128379_("BeldeBexReturningMiraculous", false);
        data.m_128379_("BeldeBexDeliveringMiraculous", false);
        data.m_128379_("BeldeBexRecallingToPlayer", false);
        data.m_128362_("BeldeBexCarrierOwner", restoredOwner.m_20148_());
        data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
        data.m_128473_("BeldeBexCarrierMissingSince");
        copyBondSnapshot(source, data);

        // The owner recorded on the miraculous takes precedence. The restored player is written
        // only when the stack names no owner and that player holds the bond.
        Optional<KwamiBondOwnership.Owner> miraculousOwner = KwamiBondOwnership.read(source, mapping.kwamiType());
        if (miraculousOwner.isPresent()) {
            writeBondOwner(data, miraculousOwner.get(), mapping);
        } else if (playerHasBond(restoredOwner, mapping)) {
            writeBondOwner(data, restoredOwner, mapping);
        }

        restoreBondSnapshot(restoredOwner, entity, mapping, source);
        setVanillaKwamiOwner(entity, restoredOwner);
        entity.m_20242_(true);
        if (entity instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }

        restoredOwner.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(bond ->
                restoreSpawnedKwamiBond(mapping, entity, restoredOwner, bond));

        NastiaTransformCompatibility.markKwamiVisible(restoredOwner, mapping.kwamiType(), isSadKwamiEntity(entity));
        setAnimation(entity, "fly");
        entity.f_19864_ = true;
        return true;
    }

    private static boolean cancelDuplicateSpawnedCompanion(EntityJoinLevelEvent event, ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        if (hasActiveCourierData(data) || data.m_128471_("BeldeBexMiracleBoxKwami")) {
            return false;
        }

        for (ServerPlayer candidate : level.m_6907_()) {
            // Only holders of a matching miraculous within the 96.0 * 96.0 bound are checked for
            // an existing companion.
            if (!hasMatchingMiraculous(candidate, mapping) || candidate.m_20280_(entity) > 96.0 * 96.0) {
                continue;
            }

            LivingEntity existingEntity = findCarrierCompanionDuplicate(level, candidate, mapping, entity);
            if (existingEntity == null) {
                continue;
            }

            // The held display item is cleared before the spawn is canceled.
            setDisplayedHeldItem(entity, ItemStack.f_41583_);
            event.setCanceled(true);
            return true;
        }

        return false;
    }

    private static boolean cancelDuplicateMiraculousIdKwami(EntityJoinLevelEvent event, ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        if (!discardDuplicateMiraculousIdKwami(level, entity, mapping)) {
            return false;
        }

        event.setCanceled(true);
        return true;
    }

    private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_("BeldeBexMiraculousId")) {
            return false;
        }

        UUID miraculousId = data.m_128342_("BeldeBexMiraculousId");
        List<LivingEntity> matches = new ArrayList<>();
        matches.add(entity);

        for (Entity other : level.m_8583_()) {
            if (!(other instanceof LivingEntity living)
                    || living == entity
                    || !isSameMiraculousIdKwami(living, mapping, miraculousId)) {
                continue;
            }

            matches.add(living);
        }

        // Only the entity itself matched, so there is nothing to resolve.
        if (matches.size() <= 1) {
            return false;
        }

        LivingEntity keep = entity;
        // Keep starts as the joining entity and the loop also visits it; comparing an entity with
        // itself is never preferred, so it stays kept unless another match strictly wins.
        for (LivingEntity candidate : matches) {
            if (isPreferredMiraculousIdKwami(level, candidate, keep, mapping)) {
                keep = candidate;
            }
        }

        for (LivingEntity match : matches) {
            if (match == keep) {
                continue;
            }

            discardDuplicateKwami(match);
        }

        // True only when another match is kept, so the caller cancels the joining entity; if the
        // joining entity wins, the older copies are discarded and it joins normally.
        return keep != entity;
    }

    private static boolean isSameMiraculousIdKwami(LivingEntity entity, KwamiMapping mapping, UUID miraculousId) {
        if (!entity.m_6084_() || !entity.m_6095_().m_204039_(BeldeBexTags.KWAMIS)) {
            return false;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        KwamiMapping otherMapping = getMappingForKwami(entityId);
        CompoundTag data = entity.getPersistentData();
        // A duplicate needs the same kwami type and the same miraculous id; other kwamis sharing
        // the id do not count.
        return otherMapping != null
                && otherMapping.kwamiType().equals(mapping.kwamiType())
                && data.m_128403_("BeldeBexMiraculousId")
                && data.m_128342_("BeldeBexMiraculousId").equals(miraculousId);
    }

    /**
     * Ranking: higher score first, then earlier BeldeBexSpawnTime, then the smaller UUID, so
     * every caller picks the same survivor from the same set.
     */
    private static boolean isPreferredMiraculousIdKwami(ServerLevel level, LivingEntity candidate, LivingEntity current, KwamiMapping mapping) {
        int candidateScore = miraculousIdKwamiScore(level, candidate, mapping);
        int currentScore = miraculousIdKwamiScore(level, current, mapping);
        if (candidateScore != currentScore) {
            return candidateScore > currentScore;
        }

        long candidateSpawnTime = candidate.getPersistentData().m_128454_("BeldeBexSpawnTime");
        long currentSpawnTime = current.getPersistentData().m_128454_("BeldeBexSpawnTime");
        if (candidateSpawnTime != currentSpawnTime) {
            return candidateSpawnTime < currentSpawnTime;
        }

        return candidate.m_20148_().compareTo(current.m_20148_()) < 0;
    }

    /**
     * Weights add up rather than rank strictly. A carrier-owned box kwami that is alive scores 600
     * + 250 + 10 = 860, which beats a live bond entity with nothing else (800 + 10 = 810). An
     * active courier alone (1010) loses to bond plus carrier (1410).
     */
    private static int miraculousIdKwamiScore(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        CompoundTag data = entity.getPersistentData();
        int score = 0;
        if (hasActiveCourierData(data)) {
            score += 1000;
        }
        if (isKnownBondEntity(level, entity, mapping)) {
            score += 800;
        }
        if (data.m_128403_("BeldeBexCarrierOwner")) {
            score += 600;
        }
        if (data.m_128471_("BeldeBexMiracleBoxKwami")) {
            score += 250;
        }
        if (data.m_128403_("BeldeBexMiracleBoxOwner")) {
            score += 100;
        }
        if (data.m_128441_("BeldeBexReturnItem") || data.m_128441_("BeldeBexRetrieveMiraculous")) {
            score += 75;
        }
        if (entity.m_6084_()) {
            score += 10;
        }
        return score;
    }

    private static boolean isKnownBondEntity(ServerLevel level, LivingEntity entity, KwamiMapping mapping) {
        // Every player on the server is checked, not only those in this level.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            boolean known = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .map(bond -> bond.entityId() != null && bond.entityId().equals(entity.m_20148_()))
                    .orElse(false);
            if (known) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carrier and return data are removed before the entity is taken out.
     */
    private static void discardDuplicateKwami(LivingEntity entity) {
        setDisplayedHeldItem(entity, ItemStack.f_41583_);
        CompoundTag data = entity.getPersistentData();
        data.m_128473_("BeldeBexCarrierOwner");
        data.m_128473_("BeldeBexReturnItem");
        data.m_128473_("BeldeBexRetrieveMiraculous");
        data.m_128473_("BeldeBexRetrieveMiraculousItem");
        entity.m_146870_();
    }

    /**
     * Returns false only when a box kwami wants to orbit its bond, or when updateCarrierCompanion
     * returns false. Flags are checked in a fixed order: recall, delivery, return, then box.
     */
    public static boolean updateBoxLingering(LivingEntity entity) {
        if (KwamiRealmEvents.isRealmDisplay(entity)) {
            return true;
        }

        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_("BeldeBexRecallingToPlayer")) {
            updateKwamiRecall(entity, data);
            return true;
        }
        if (data.m_128471_("BeldeBexDeliveringMiraculous")) {
            updateMiraculousDelivery(entity, data);
            return true;
        }
        if (data.m_128471_("BeldeBexReturningMiraculous")) {
            updateMiraculousReturn(entity, data);
            return true;
        }
        if (data.m_128471_("BeldeBexMiracleBoxKwami") && boxKwamiWantsBondOrbit(entity, data)) {
            return false;
        }
        if (!data.m_128471_("BeldeBexMiracleBoxKwami")) {
            return updateCarrierCompanion(entity, data);
        }

        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return true;
        }

        ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        BlockPos pos = getBoxPos(data);
        // A box kwami is removed when its mapping is unknown or not box compatible, its recorded
        // dimension differs, the box block is gone, or the box no longer holds it. The food chest
        // is closed first.
        if (mapping == null || !mapping.boxCompatible() || !level.m_46472_().m_135782_().toString().equals(data.m_128461_("BeldeBexMiracleBoxDim"))
                || !isMiracleBoxBlock(level.m_8055_(pos)) || !boxContainsKwami(level.m_7702_(pos), mapping)) {
            closeFoodChestIfNeeded(level, data);
            entity.m_146870_();
            return true;
        }

        // A kwami that loses to a preferred duplicate at the same box is removed in the same way.
        if (hasPreferredDuplicate(level, entity, pos, data, mapping)) {
            closeFoodChestIfNeeded(level, data);
            entity.m_146870_();
            return true;
        }

        updateBoxOuting(level, entity, pos, mapping);
        return true;
    }

    public static void returnMiraculousFromKwagatama(ServerPlayer player, ResourceLocation rawKwamiType) {
        ResourceLocation kwamiType = KwamiBond.normalizeKwamiType(rawKwamiType);
        KwamiMapping mapping = getMappingForKwami(kwamiType);
        if (mapping == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unknown_kwami"));
            return;
        }
        if (!mapping.boxCompatible()) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.unsupported_box"));
            return;
        }
        // A haywire block returns without sending a message here. Every other failure below tells
        // the player why.
        if (isHaywireTravelBlocked(player, mapping)) {
            return;
        }
        if (isPlayerTransformed(player)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.transformed"));
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos pos = findReturnBox(level, player).orElse(null);
        if (pos == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_box"));
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof Container container) || !canInsertReturnItem(container, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.box_full"));
            return;
        }
        // When the player lacks the miraculous and someone else holds one they own, that holder
        // gets a barrier and both players are told. The box is not changed.
        if (!hasMatchingMiraculous(player, mapping)) {
            ServerPlayer carrier = findHolderOfOwnedMiraculous(player, mapping);
            if (carrier != null) {
                spawnStolenMiraculousBarrier(carrier, findStolenCarrierKwami(level, player, carrier, mapping));
                player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_protected",
                        new Object[]{carrier.m_36316_().getName()}));
                carrier.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.stolen_barrier",
                        new Object[]{player.m_36316_().getName()}));
                return;
            }
            if (boxContainsKwami(blockEntity, mapping)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.already_in_box"));
                return;
            }
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_miraculous"));
            return;
        }
        LivingEntity kwami = findExistingReturningKwami(level, player, mapping);
        if (kwami == null) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.no_kwami_out"));
            return;
        }
        // The direct return is tried first; if it fails, the kwami flies the miraculous back
        // instead.
        if (shouldReturnDirectly(player, pos)) {
            if (directReturnMiraculousToBox(level, player, kwami, pos, mapping)) {
                player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
                return;
            }
        }
        if (!startReturningKwamiFromPlayer(level, player, kwami, pos, mapping)) {
            player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.failed"));
            return;
        }

        player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.return_started"));
    }
}
