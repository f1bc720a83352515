package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiNoClipSafety;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

        private static boolean updateCarrierCompanion(LivingEntity entity, CompoundTag data) {
            if (!data.m_128403_("BeldeBexCarrierOwner"))
                return false;
            if (!(entity.m_9236_() instanceof ServerLevel level))
                return false;
            ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
            KwamiMapping mapping = getMappingForKwami(kwamiType);
            if (mapping == null) {
                data.m_128473_("BeldeBexCarrierOwner");
                return false;
            }
            Entity ownerEntity = level.m_46003_(data.m_128342_("BeldeBexCarrierOwner"));
            if (!(ownerEntity instanceof ServerPlayer player) || player.m_284548_() != level || !player.m_6084_()) {
                data.m_128473_("BeldeBexCarrierOwner");
                return false;
            }
            if (discardDuplicateCarrierCompanion(level, entity, data, player, mapping))
                return true;
            if (discardDuplicateMiraculousIdKwami(level, entity, mapping))
                return true;
            boolean playerHasMiraculous = hasMatchingMiraculous(player, mapping);
            boolean curioHasMiraculous = hasMatchingMiraculousInCurios(player, mapping);
            boolean transformed = isPlayerTransformed(player);
            boolean carrierIdentityActive = playerHasMiraculous || transformed;
            long now = level.m_46467_();
            if (carrierIdentityActive || transformed) {
                data.m_128473_("BeldeBexCarrierMissingSince");
            } else {
                // Give up on the carrier once the miraculous has been missing for a while.
                long missingSince = data.m_128454_("BeldeBexCarrierMissingSince");
                // A stored value of zero or less counts as unset, so the first tick without the
                // miraculous only records the start time. The owner tag is dropped once now is
                // 3600 or more past that start.
                if (missingSince <= 0L) {
                    data.m_128356_("BeldeBexCarrierMissingSince", now);
                } else if (now - missingSince >= 3600L) {
                    data.m_128473_("BeldeBexCarrierOwner");
                    data.m_128473_("BeldeBexCarrierMissingSince");
                    return false;
                }
            }
            // Once the missing timestamp is stored, the key exists, so the miraculous variables
            // keep syncing during the grace period. The sync runs only on every fifth tick of the
            // player's counter.
            if ((carrierIdentityActive || transformed || data.m_128441_("BeldeBexCarrierMissingSince")) && player.f_19797_ % 5 == 0) {
                if (curioHasMiraculous) {
                    markEquippedMiraculousVariables(player, mapping.kwamiType());
                } else if (!transformed) {
                    clearEquippedMiraculousVariables(player, mapping.kwamiType());
                }
                NastiaTransformCompatibility.markKwamiVisible(player, mapping.kwamiType(), isSadKwamiEntity(entity));
            }
            // Returning false here leaves the bonded entity unpositioned by this method, so the
            // bond orbit movement is not fought over.
            if (curioHasMiraculous && playerWantsBondOrbit(player, mapping, entity))
                return false;
            entity.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
            entity.m_20242_(true);
            if (entity instanceof Mob mob) {
                mob.m_21557_(false);
                mob.m_21573_().m_26573_();
                mob.m_21530_();
            }
            if (enforceStolenForceFieldBoundary(level, entity, player))
                return true;
            // The entity id term staggers the orbit phase so several companions of one carrier do
            // not overlap. For example, id 10 at now = 1000 gives angle 45 + 7.1 = 52.1 rad. The
            // orbit radius is 1.15 blocks, bobbing vertically around 0.72 of the carrier's eye
            // height.
            double angle = now * 0.045D + entity.m_19879_() * 0.71D;
            Vec3 target = player.m_20182_().m_82520_(Math.cos(angle) * 1.15D, player.m_20192_() * 0.72D + 0.18D * Math.sin(angle * 0.6D), Math.sin(angle) * 1.15D);
            double speed = 0.28D;
            // The ambient behaviour only takes over within 10 blocks (100 squared) of the carrier.
            if (entity.m_20280_(player) <= 100.0D) {
                KwamiAmbientBehavior.AmbientTarget ambient = KwamiAmbientBehavior.target(entity, player, mapping.kwamiType(), target, 0.28D);
                target = ambient.position();
                speed = ambient.maxSpeed();
            }
            KwamiNoClipSafety.keepVisible(entity, target);
            Vec3 entityPos = entity.m_20182_();
            double distanceSqr = entityPos.m_82557_(target);
            // Thresholds are squared distances. Beyond 48 blocks the kwami teleports to the target
            // with zero velocity. Beyond 2.4 blocks (5.76 = 2.4 * 2.4) it flies toward the target.
            // Closer than that, its velocity is damped by 0.65 per tick so it settles.
            if (distanceSqr > 48.0D * 48.0D) {
                entity.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), player.m_146908_(), 0.0F);
                entity.m_20256_(Vec3.f_82478_);
            } else if (distanceSqr > 5.76D) {
                moveTowardCourier(entity, target, speed);
            } else {
                entity.m_20256_(entity.m_20184_().m_82490_(0.65D));
            }
            setAnimation(entity, "fly");
            entity.f_19864_ = true;
            return true;
        }

        private static boolean discardDuplicateCarrierCompanion(ServerLevel level, LivingEntity current, CompoundTag data, ServerPlayer carrier, KwamiMapping mapping) {
            LivingEntity keeper = current;
            // The filter also matches current itself, so both loops skip it explicitly.
            List<LivingEntity> duplicates = level.m_6443_(LivingEntity.class, carrier.m_20191_().m_82400_(96.0D), candidate ->
                    candidate.m_6095_() == mapping.entityType().get() && isCarrierCompanionOf(candidate, carrier, mapping));
            for (LivingEntity duplicate : duplicates) {
                if (duplicate == current)
                    continue;
                if (isPreferredCarrierCompanion(duplicate, keeper, carrier, mapping)) {
                    keeper = duplicate;
                }
            }
            // Every companion runs this same election, and the preference is a strict order:
            // bonded entity, then earlier spawn time, then lower UUID. So all of them agree on one
            // keeper. A loser clears its own owner tag and displayed item and removes itself. The
            // keeper removes all the others.
            if (keeper != current) {
                setDisplayedHeldItem(current, ItemStack.f_41583_);
                data.m_128473_("BeldeBexCarrierOwner");
                current.m_146870_();
                return true;
            }
            for (LivingEntity duplicate : duplicates) {
                if (duplicate == current)
                    continue;
                CompoundTag duplicateData = duplicate.getPersistentData();
                setDisplayedHeldItem(duplicate, ItemStack.f_41583_);
                duplicateData.m_128473_("BeldeBexCarrierOwner");
                duplicate.m_146870_();
            }
            return false;
        }

        private static LivingEntity findCarrierCompanionDuplicate(ServerLevel level, ServerPlayer carrier, KwamiMapping mapping, LivingEntity exclude) {
            AABB area = carrier.m_20191_().m_82400_(96.0D);
            List<LivingEntity> kwamis = level.m_6443_(LivingEntity.class, area, candidate ->
                    candidate != exclude
                            && candidate.m_6095_() == mapping.entityType().get()
                            && isCarrierCompanionOf(candidate, carrier, mapping));
            LivingEntity closest = null;
            // Starting at 96 squared matches the 96 block search box, so a kwami exactly at that
            // distance is never returned. Null means no other companion was found.
            double closestDistance = 96.0D * 96.0D;
            for (LivingEntity kwami : kwamis) {
                double distance = carrier.m_20280_(kwami);
                if (distance < closestDistance) {
                    closest = kwami;
                    closestDistance = distance;
                }
            }
            return closest;
        }

        /**
         * Courier kwamis and box kwamis never count as carrier companions. The type string must
         * match exactly.
         */
        private static boolean isCarrierCompanionOf(LivingEntity candidate, ServerPlayer carrier, KwamiMapping mapping) {
            CompoundTag data = candidate.getPersistentData();
            return !hasActiveCourierData(data)
                    && !data.m_128471_("BeldeBexMiracleBoxKwami")
                    && data.m_128403_("BeldeBexCarrierOwner")
                    && data.m_128342_("BeldeBexCarrierOwner").equals(carrier.m_20148_())
                    && mapping.kwamiType().toString().equals(data.m_128461_("BeldeBexKwamiType"));
        }

        private static boolean isPreferredCarrierCompanion(LivingEntity candidate, LivingEntity best, ServerPlayer carrier, KwamiMapping mapping) {
            UUID tamedId = carrier.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .map(KwamiBond.Entry::entityId)
                    .orElse(null);
            // The bonded entity always wins. If the current best is already the bonded one, no
            // other candidate can replace it.
            if (tamedId != null) {
                if (candidate.m_20148_().equals(tamedId))
                    return true;
                if (best.m_20148_().equals(tamedId))
                    return false;
            }
            // Otherwise the oldest spawn wins, with the UUID as a tie-breaker.
            long candidateSpawn = candidate.getPersistentData().m_128454_("BeldeBexSpawnTime");
            long bestSpawn = best.getPersistentData().m_128454_("BeldeBexSpawnTime");
            if (candidateSpawn != bestSpawn)
                return candidateSpawn < bestSpawn;
            return candidate.m_20148_().compareTo(best.m_20148_()) < 0;
        }

        private static boolean boxKwamiWantsBondOrbit(LivingEntity entity, CompoundTag data) {
            if (!(entity.m_9236_() instanceof ServerLevel level) || !data.m_128403_("BeldeBexMiracleBoxOwner"))
                return false;
            ResourceLocation kwamiType = ResourceLocation.m_135820_(data.m_128461_("BeldeBexKwamiType"));
            KwamiMapping mapping = getMappingForKwami(kwamiType);
            if (mapping == null)
                return false;
            Entity ownerEntity = level.m_46003_(data.m_128342_("BeldeBexMiracleBoxOwner"));
            if (!(ownerEntity instanceof ServerPlayer owner) || owner.m_284548_() != level || !owner.m_6084_())
                return false;
            return playerWantsBondOrbit(owner, mapping, entity);
        }

        /**
         * All three must hold: bond percent of at least 50, follow enabled, and the bond pointing
         * at this exact entity.
         */
        private static boolean playerWantsBondOrbit(ServerPlayer owner, KwamiMapping mapping, LivingEntity entity) {
            return owner.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                    .filter(bond -> bond.percent() >= 50)
                    .filter(KwamiBond.Entry::followEnabled)
                    .filter(bond -> entity.m_20148_().equals(bond.entityId()))
                    .isPresent();
        }

        // Keeps the kwami within 7 blocks horizontally and 4 blocks above the carrier's feet.
        private static boolean enforceStolenForceFieldBoundary(ServerLevel level, LivingEntity entity, ServerPlayer carrier) {
            Vec3 offset = entity.m_20182_().m_82546_(carrier.m_20182_());
            double horizontalDistance = Math.sqrt(offset.m_7096_() * offset.m_7096_() + offset.m_7094_() * offset.m_7094_());
            double minY = carrier.m_20186_();
            double maxY = carrier.m_20186_() + 4.0D;
            boolean outsideHorizontal = horizontalDistance > 7.0D;
            boolean outsideVertical = entity.m_20186_() < minY || entity.m_20186_() > maxY;
            if (!outsideHorizontal && !outsideVertical)
                return false;
            Vec3 direction;
            // Directly above or below the carrier there is no horizontal direction to normalise,
            // so the carrier's facing is used instead. This also avoids dividing by a near-zero
            // length.
            if (horizontalDistance <= 0.001D) {
                direction = Vec3.m_82498_(0.0F, carrier.m_146908_());
            } else {
                direction = new Vec3(offset.m_7096_() / horizontalDistance, 0.0D, offset.m_7094_() / horizontalDistance);
            }
            // For example, an entity 10 blocks east and 6 above the carrier's feet is placed 7
            // blocks east and 4 above.
            double safeHorizontal = Math.min(horizontalDistance, 7.0D);
            double safeY = Math.min(Math.max(entity.m_20186_(), minY), maxY);
            Vec3 safePos = carrier.m_20182_()
                    .m_82549_(direction.m_82490_(safeHorizontal))
                    .m_82520_(0.0D, safeY - carrier.m_20186_(), 0.0D);
            entity.m_7678_(safePos.m_7096_(), safePos.m_7098_(), safePos.m_7094_(), entity.m_146908_(), 0.0F);
            // This is a small push back toward the carrier, opposite the outward direction.
            entity.m_20256_(direction.m_82490_(-0.08D));
            entity.m_20242_(true);
            entity.f_19794_ = true;
            setAnimation(entity, "fly");
            entity.f_19864_ = true;
            return true;
        }

        private static void abortDeliveryToBox(ServerLevel level, LivingEntity entity, BlockPos boxPos, KwamiMapping mapping, ItemStack stolenItem) {
            // The item goes back into the box only if the box block is still there and the insert
            // succeeds. Otherwise it is dropped at the entity. An empty stack is neither inserted
            // nor dropped. The entity is removed in every case.
            if (!stolenItem.m_41619_() && isMiracleBoxBlock(level.m_8055_(boxPos))
                    && insertReturnItem(level, boxPos, mapping, mapping.activeBoxStack(stolenItem))) {
                triggerOpeningAnimation(level, boxPos, level.m_8055_(boxPos));
            } else if (!stolenItem.m_41619_()) {
                dropReturnItem(entity, stolenItem);
            }
            setDisplayedHeldItem(entity, ItemStack.f_41583_);
            setAnimation(entity, "empty");
            entity.m_146870_();
        }

        private static void processMiracleBox(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, ServerPlayer owner) {
            long now = level.m_46467_();
            CompoundTag boxData = blockEntity.getPersistentData();
            List<KwamiMapping> compatibleCandidates = new ArrayList<>();
            int activeBoxKwamis = countExistingBoxKwamis(level, pos, owner.m_20148_());
            // At most 2 box kwamis per owner per box. At most one emerges per call, and only on a
            // 14 in 100 roll.
            int maximum = 2;
            int freeSlots = maximum - activeBoxKwamis;
            int desiredEmergence = Math.min(1, freeSlots);
            if (desiredEmergence <= 0 || level.f_46441_.m_188503_(100) >= 14)
                return;

            for (KwamiMapping mapping : KWAMI_MAPPINGS) {
                if (!mapping.boxCompatible() || !boxContainsKwami(blockEntity, mapping) || hasExistingBoxKwami(level, pos, owner.m_20148_(), mapping))
                    continue;
                String key = "BeldeBexLastEmergence_" + mapping.kwamiType().m_135815_();
                long lastEmergence = boxData.m_128454_(key);
                // There is a per-type cooldown of 20 * 80 = 1600 units of the level clock. A
                // stored value of zero or less means the type never emerged.
                if (lastEmergence > 0L && now - lastEmergence < 20 * 80)
                    continue;
                compatibleCandidates.add(mapping);
            }

            if (compatibleCandidates.isEmpty())
                return;

            // The opening animation plays whenever a candidate exists, even if the spawn below
            // then fails.
            triggerOpeningAnimation(level, pos, state);
            for (int i = 0; i < desiredEmergence && !compatibleCandidates.isEmpty(); i++) {
                // Removing the pick means one call never chooses the same type twice.
                KwamiMapping chosen = compatibleCandidates.remove(level.f_46441_.m_188503_(compatibleCandidates.size()));
                if (spawnKwamiFromBox(level, pos, owner.m_20148_(), chosen, i, desiredEmergence, false)) {
                    // The cooldown is stamped only when the spawn succeeded.
                    boxData.m_128356_("BeldeBexLastEmergence_" + chosen.kwamiType().m_135815_(), now);
                }
            }
            blockEntity.m_6596_();
        }

        private static boolean spawnKwamiFromBox(ServerLevel level, BlockPos pos, UUID ownerId, KwamiMapping mapping, int emergenceIndex, int emergenceCount, boolean forcedGemJob) {
            if (!mapping.boxCompatible())
                return false;
            EntityType<?> type = mapping.entityType().get();
            Entity spawned = type.m_20615_(level);
            if (!(spawned instanceof LivingEntity entity))
                return false;

            Vec3 emergence = boxTopCenter(pos);
            entity.m_7678_(emergence.m_7096_(), emergence.m_7098_(), emergence.m_7094_(), level.f_46441_.m_188501_() * 360.0F, 0.0F);
            entity.m_20242_(true);
            entity.f_19794_ = false;
            if (forcedGemJob) {
                Entity found = level.m_46003_(ownerId);
                if (found instanceof ServerPlayer ownerPlayer)
                    setVanillaKwamiOwner(entity, ownerPlayer);
            }
            if (entity instanceof Mob mob)
                mob.m_21530_();

            long now = level.m_46467_();
            CompoundTag entityData = entity.getPersistentData();
            entityData.m_128379_("BeldeBexMiracleBoxKwami", true);
            entityData.m_128379_("BeldeBexRecallingToPlayer", false);
            entityData.m_128362_("BeldeBexMiracleBoxOwner", ownerId);
            entityData.m_128359_("BeldeBexMiracleBoxDim", level.m_46472_().m_135782_().toString());
            entityData.m_128405_("BeldeBexMiracleBoxX", pos.m_123341_());
            entityData.m_128405_("BeldeBexMiracleBoxY", pos.m_123342_());
            entityData.m_128405_("BeldeBexMiracleBoxZ", pos.m_123343_());
            entityData.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
            entityData.m_128356_("BeldeBexSpawnTime", now);
            // A normal outing lasts 900 to 1399. A forced gem job lasts 1200 to 1699.
            int minimumOuting = forcedGemJob ? 20 * 60 : 20 * 45;
            int randomOuting = forcedGemJob ? 20 * 25 : 20 * 25;
            entityData.m_128356_("BeldeBexOutingEnd", now + minimumOuting + level.f_46441_.m_188503_(randomOuting));
            // The first food search is staggered by 10 per emergence index, plus a random 0 to 15,
            // after a base of 35.
            entityData.m_128356_("BeldeBexNextFoodSearch", now + 35L + emergenceIndex * 10L + level.f_46441_.m_188503_(16));
            entityData.m_128405_("BeldeBexEmergenceIndex", emergenceIndex);
            // The count is clamped to at least 1 because it is a divisor in the emergence angle.
            entityData.m_128405_("BeldeBexEmergenceCount", Math.max(1, emergenceCount));
            copyBoxMiraculousIdentity(level, pos, mapping, entityData);
            // This must run after the identity copy and tag writes, since shouldNoClip reads
            // entityData.
            entity.f_19794_ = shouldNoClip(level, entityData, mapping);
            setPhase(entityData, "emerge", now);
            setAnimation(entity, "fly");
            // The duplicate check runs before the entity is added to the level. A false result
            // here also means no cooldown is recorded for this type.
            if (discardDuplicateMiraculousIdKwami(level, entity, mapping))
                return false;

            return level.m_7967_(entity);
        }

        private static void updateBoxOuting(ServerLevel level, LivingEntity entity, BlockPos boxPos, KwamiMapping mapping) {
            CompoundTag data = entity.getPersistentData();
            long now = level.m_46467_();
            String phase = data.m_128461_("BeldeBexPhase");
            // A blank phase is treated as the start of emergence.
            if (phase.isBlank()) {
                setPhase(data, "emerge", now);
                phase = "emerge";
            }

            boolean activeNoClip = shouldNoClip(level, data, mapping);
            data.m_128379_("BeldeBexActiveNoClip", activeNoClip);
            entity.f_19794_ = activeNoClip;
            entity.m_20242_(true);
            if (activeNoClip) {
                KwamiNoClipSafety.keepVisible(entity, boxTopCenter(boxPos).m_82520_(0.0D, 1.0D, 0.0D));
            }
            if (activeNoClip && entity instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }

            // Too far from the box (over 34 blocks) forces a return.
            double distanceFromBox = entity.m_20182_().m_82557_(boxTopCenter(boxPos));
            if (distanceFromBox > 1156.0D) {
                setPhase(data, "return", now);
                phase = "return";
            }
            // Once the phase is "return", neither check resets it, so a returning kwami keeps
            // returning.
            if (!"return".equals(phase) && now >= data.m_128454_("BeldeBexOutingEnd")) {
                setPhase(data, "return", now);
                phase = "return";
            }

            switch (phase) {
                case "emerge":
                    updateEmergence(level, entity, boxPos, data, now);
                    break;
                case "follow_owner":
                    updateFollowOwner(level, entity, boxPos, data, now);
                    break;
                case "seek_food":
                    updateSeekFood(level, entity, boxPos, mapping, data, now);
                    break;
                case "eating":
                    updateEating(level, entity, boxPos, data, now);
                    break;
                case "return":
                    updateReturnToBox(level, entity, boxPos, data);
                    break;
                case "explore":
                default:
                    updateExplore(level, entity, boxPos, mapping, data, now);
                    break;
            }
        }

        private static void updateEmergence(ServerLevel level, LivingEntity entity, BlockPos boxPos, CompoundTag data, long now) {
            long start = data.m_128454_("BeldeBexSpawnTime");
            // Emergence takes 60 units of the level clock. For example, 30 after spawn gives
            // progress 0.5.
            double progress = Math.min(1.0D, (double) (now - start) / 60.0D);
            int emergenceCount = Math.max(1, data.m_128451_("BeldeBexEmergenceCount"));
            int emergenceIndex = Math.max(0, data.m_128451_("BeldeBexEmergenceIndex"));
            // Spiral upward out of the box, spreading simultaneous kwamis around the circle.
            double angle = progress * Math.PI * 4.0D + (Math.PI * 2.0D * emergenceIndex / emergenceCount);
            // A lone kwami spirals tightly, with radius 0.15 growing to 0.35. Several spread out
            // from 0.25 to 0.80. The height rises 2 blocks, with an extra 0.15 bump at
            // mid-progress.
            double radius = emergenceCount == 1 ? 0.15D + progress * 0.20D : 0.25D + progress * 0.55D;
            Vec3 top = boxTopCenter(boxPos);
            Vec3 target = new Vec3(top.m_7096_() + Math.cos(angle) * radius, top.m_7098_() + progress * 2.0D + Math.sin(progress * Math.PI) * 0.15D, top.m_7094_() + Math.sin(angle) * radius);
            moveToward(entity, target, 0.14D);
            setAnimation(entity, "fly");

            if (progress >= 1.0D) {
                choosePostEmergencePhase(level, entity, boxPos, data, now);
            }
        }

        private static void choosePostEmergencePhase(ServerLevel level, LivingEntity entity, BlockPos boxPos, CompoundTag data, long now) {
            // There is a 35 in 100 chance to follow the owner, and only when the owner player can
            // be found. Following lasts 160 to 379.
            boolean stayWithOwner = level.f_46441_.m_188503_(100) < 35 && getOwnerPlayer(level, data).isPresent();
            if (stayWithOwner) {
                data.m_128356_("BeldeBexFollowUntil", now + 160L + level.f_46441_.m_188503_(220));
                setPhase(data, "follow_owner", now);
                return;
            }
            chooseExploreTarget(level, entity, boxPos, data);
            setPhase(data, "explore", now);
        }

}
