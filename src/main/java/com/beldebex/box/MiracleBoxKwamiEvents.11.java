package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondProvider;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {

    /**
     * Animals are tested with their own food check first. The mapping's fallback foods then accept
     * items for kwamis that are not Animals or whose own check rejects the item; any single match
     * is enough.
     */
    private static boolean isLikedFood(LivingEntity kwami, KwamiMapping mapping, ItemStack stack) {
        if (kwami instanceof Animal animal && animal.m_6898_(stack)) {
            return true;
        }
        for (Supplier<? extends Item> fallbackFood : mapping.fallbackFoods()) {
            if (stack.m_150930_(fallbackFood.get())) {
                return true;
            }
        }
        return false;
    }

    private static void openFoodChest(ServerLevel level, BlockPos chestPos, CompoundTag data) {
        // The open flag keeps the chest from replaying its open event and sound on every call
        // while the kwami keeps eating.
        if (data.m_128471_("BeldeBexChestOpen")) {
            return;
        }
        BlockState state = level.m_8055_(chestPos);
        level.m_7696_(chestPos, state.m_60734_(), 1, 1);
        level.m_5594_(null, chestPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
        data.m_128379_("BeldeBexChestOpen", true);
    }

    private static void closeFoodChestIfNeeded(ServerLevel level, CompoundTag data) {
        if (!data.m_128471_("BeldeBexChestOpen")) {
            return;
        }
        BlockPos chestPos = getChestPos(data);
        // The chest position may be missing or unloaded. The flag is still cleared below, so a
        // vanished chest cannot leave the kwami retrying the close forever.
        if (chestPos != null && level.m_46805_(chestPos)) {
            BlockState state = level.m_8055_(chestPos);
            level.m_7696_(chestPos, state.m_60734_(), 1, 0);
            level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 0.95F + level.f_46441_.m_188501_() * 0.1F);
        }
        data.m_128379_("BeldeBexChestOpen", false);
    }

    private static void playEatingFeedback(ServerLevel level, LivingEntity kwami, CompoundTag data) {
        setAnimation(kwami, "eating");
        kwami.m_21011_(InteractionHand.MAIN_HAND, true);
        ItemStack food = getFoodStack(data);
        if (!food.m_41619_()) {
            // Crumbs spawn at 55% of the kwami's height so they appear near its head rather than
            // at its feet.
            level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, food), kwami.m_20185_(), kwami.m_20186_() + kwami.m_20206_() * 0.55D, kwami.m_20189_(), 6, 0.16D, 0.12D, 0.16D, 0.035D);
        }
        level.m_5594_(null, kwami.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 0.45F, 1.0F + level.f_46441_.m_188501_() * 0.2F);
    }

    /**
     * An unparsable id, an unregistered id or the default air item all give an empty stack, which
     * skips the crumb particles.
     */
    private static ItemStack getFoodStack(CompoundTag data) {
        ResourceLocation foodId = ResourceLocation.m_135820_(data.m_128461_("BeldeBexFoodItem"));
        if (foodId == null) {
            return ItemStack.f_41583_;
        }
        Item food = ForgeRegistries.ITEMS.getValue(foodId);
        if (food == null || food == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(food);
    }

    private static void chooseExploreTarget(ServerLevel level, LivingEntity kwami, BlockPos boxPos, CompoundTag data) {
        // The salt is stored and bumped on every call, so each new exploration pick differs from
        // the last. addWanderBob also reads it to vary the bob phase.
        int salt = data.m_128451_("BeldeBexTargetSalt") + 1;
        data.m_128405_("BeldeBexTargetSalt", salt);
        // The salt is multiplied before the XOR, so consecutive salts change many bits of the
        // seed, not just the low ones.
        long seed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits() ^ boxPos.m_121878_() ^ salt * -7046029254386353131L;
        boolean canNoClip = data.m_128471_("BeldeBexActiveNoClip");
        double maxRadius = canNoClip ? 20.0D : 12.0D;

        // Each attempt uses four seedUnit slots, so slots 0 to 46 are used. Slot 49 for the expiry
        // never overlaps a candidate value.
        for (int attempt = 0; attempt < 12; attempt++) {
            int saltOffset = attempt * 4;
            double angle = seedUnit(seed, saltOffset) * Math.PI * 2.0D;
            double radius = 1.4D + seedUnit(seed, saltOffset + 1) * (maxRadius - 1.4D);
            double height = 0.90D + seedUnit(seed, saltOffset + 2) * (canNoClip ? 3.2D : 2.4D);
            Vec3 candidate = new Vec3(boxPos.m_123341_() + 0.5D + Math.cos(angle) * radius, boxPos.m_123342_() + height, boxPos.m_123343_() + 0.5D + Math.sin(angle) * radius);
            // With no-clip, the first candidate is always taken without checking it.
            if (!canNoClip && !canUseExploreTarget(level, kwami, candidate)) {
                continue;
            }

            setTarget(data, candidate);
            // The target expires 100 ticks out, plus up to another 100 scaled by slot 49.
            data.m_128356_("BeldeBexTargetExpires", level.m_46467_() + 100L + (int) (seedUnit(seed, 49) * 100.0D));
            data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
            return;
        }

        // The fallback is 1.35 above the box top. If that spot is also unusable without no-clip,
        // the kwami keeps its current position as the target.
        Vec3 fallback = boxTopCenter(boxPos).m_82520_(0.0D, 1.35D, 0.0D);
        if (!canNoClip && !canUseExploreTarget(level, kwami, fallback)) {
            fallback = kwami.m_20182_();
        }
        setTarget(data, fallback);
        data.m_128356_("BeldeBexTargetExpires", level.m_46467_() + 100L);
        data.m_128356_("BeldeBexPhaseStarted", level.m_46467_());
    }

    /**
     * Offsets stay within 0.16 horizontally and 0.11 vertically. The three axes use different
     * rates, so the drift does not trace a closed circle.
     */
    private static Vec3 addWanderBob(Vec3 target, CompoundTag data, long gameTime) {
        double phase = data.m_128451_("BeldeBexTargetSalt") * 0.73D;
        return target.m_82520_(Math.sin(gameTime * 0.060D + phase) * 0.16D, Math.sin(gameTime * 0.045D + phase * 1.7D) * 0.11D, Math.cos(gameTime * 0.055D + phase) * 0.16D);
    }

    private static void moveToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
        Vec3 direction = target.m_82546_(kwami.m_20182_());
        double distance = direction.m_82553_();
        // Within 0.08 blocks the kwami only brakes, so it never steers on a near-zero direction
        // vector.
        if (distance <= 0.08D) {
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.5D));
            return;
        }

        // Navigation is skipped while the field set from the noClip flag is true, because pathing
        // would fight movement through blocks.
        if (!kwami.f_19794_ && kwami instanceof Mob mob) {
            double navigationSpeed = Math.max(0.16D, maxSpeed * 1.7D);
            mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
            mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
        }

        // Speed ramps with distance, for example 5 blocks gives 0.014 + 0.16 = 0.174, then is
        // capped by maxSpeed. The 88/12 blend keeps idle motion smooth and slow to turn.
        double movementSpeed = Math.min(maxSpeed, 0.014D + distance * 0.032D);
        Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
        Vec3 movement = kwami.m_20184_().m_82490_(0.88D).m_82549_(wantedMovement.m_82490_(0.12D));
        if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
        }
        kwami.m_20256_(movement);
        kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        kwami.f_19864_ = true;
    }

    /**
     * The checks run in a fixed order: long-range catch-up, blocked line, stall, then stuck for
     * non-job movers. Each one returns true when it has already set the motion, which skips normal
     * steering for that tick.
     */
    private static void moveTowardCourier(LivingEntity kwami, Vec3 target, double maxSpeed) {
        CompoundTag data = kwami.getPersistentData();
        boolean activeCourierJob = hasActiveCourierData(data);
        boolean boxReturnJob = isBoxReturnJob(data);
        boolean recoverableTravelJob = activeCourierJob || boxReturnJob;
        boolean temporaryNoClip = temporaryCourierNoClipActive(kwami, data);
        // Courier and box-return jobs always fly, and they only clip through blocks while the
        // temporary window is active.
        if (recoverableTravelJob) {
            prepareCourierFlight(kwami, temporaryNoClip);
        } else if (temporaryNoClip) {
            prepareTemporaryCourierNoClip(kwami);
        }

        Vec3 current = kwami.m_20182_();
        Vec3 direction = target.m_82546_(current);
        double distance = direction.m_82553_();
        // On arrival the temporary window and job memory are cleared, so stall detection for the
        // next leg starts from a fresh baseline.
        if (distance <= 0.08D) {
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.35D));
            clearTemporaryCourierNoClip(data);
            if (recoverableTravelJob) {
                clearCourierMovementMemory(data);
            }
            return;
        }

        // Catch-up teleports are not used during death recovery.
        if (activeCourierJob
                && !data.m_128471_("BeldeBexDeathRecovery")
                && catchUpLongDistanceCourier(kwami, data, target, direction, distance, maxSpeed)) {
            return;
        }

        // The blocked-line check runs before the stall check, so a solid obstruction switches to
        // no-clip after 5 to 10 ticks instead of 40.
        if (recoverableTravelJob
                && activateTemporaryNoClipWhenPathBlocked(kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (recoverableTravelJob
                && recoverStuckCourier(kwami, data, current, target, direction, distance, maxSpeed)) {
            return;
        }
        if (!recoverableTravelJob
                && activateTemporaryNoClipWhenStuck(kwami, data, current, direction, distance, maxSpeed)) {
            return;
        }

        if (!kwami.f_19794_ && kwami instanceof Mob mob) {
            double navigationSpeed = Math.max(0.16D, maxSpeed * 1.7D);
            mob.m_21566_().m_6849_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
            mob.m_21573_().m_26519_(target.m_7096_(), target.m_7098_(), target.m_7094_(), navigationSpeed);
        }

        // This ramp is steeper than idle movement (0.18 + 0.11 per block), and the 45/55 blend
        // makes courier turns much more responsive.
        double movementSpeed = Math.min(maxSpeed, 0.18D + distance * 0.11D);
        Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
        Vec3 movement = kwami.m_20184_().m_82490_(0.45D).m_82549_(wantedMovement.m_82490_(0.55D));
        if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
        }
        kwami.m_20256_(movement);
        kwami.m_146922_((float) (Math.atan2(direction.m_7094_(), direction.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        kwami.f_19864_ = true;
    }

    private static boolean isBoxReturnJob(CompoundTag data) {
        return data.m_128471_("BeldeBexMiracleBoxKwami")
                && "return".equals(data.m_128461_("BeldeBexPhase"));
    }

    private static boolean catchUpLongDistanceCourier(LivingEntity kwami,
                                                      CompoundTag data,
                                                      Vec3 target,
                                                      Vec3 direction,
                                                      double distance,
                                                      double maxSpeed) {
        // Teleporting happens only beyond 64 blocks and only when no player is within 96 blocks,
        // so nobody sees the jump.
        if (distance <= 64.0D || isCourierVisibleToAnyPlayer(kwami)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        // Past the 64-block guard, distance minus 0.5 always exceeds 14, so the kwami always lands
        // 14 blocks short of the target.
        double gap = Math.min(14.0D, Math.max(1.4D, distance - 0.5D));
        Vec3 catchUpPosition = target.m_82546_(normal.m_82490_(gap));
        if (kwami.m_9236_() instanceof ServerLevel level) {
            // The landing chunk is loaded first so the kwami is not moved into an unloaded area.
            ensureChunkLoaded(level, BlockPos.m_274446_(catchUpPosition));
        }
        kwami.m_6021_(catchUpPosition.m_7096_(), catchUpPosition.m_7098_(), catchUpPosition.m_7094_());
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        // Only the position is stored. The older, larger last distance stays, so the next tick
        // counts as progress rather than a stall.
        rememberCourierPosition(data, catchUpPosition);
        data.m_128405_("BeldeBexCourierStuckTicks", 0);
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean isCourierVisibleToAnyPlayer(LivingEntity kwami) {
        if (!(kwami.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Squared distances avoid a square root: 96 squared is 9216.
        double visibleDistanceSqr = 96.0D * 96.0D;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(kwami) <= visibleDistanceSqr) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveCourierData(CompoundTag data) {
        return data.m_128471_("BeldeBexReturningMiraculous")
                || data.m_128471_("BeldeBexDeliveringMiraculous")
                || data.m_128471_("BeldeBexRecallingToPlayer");
    }

    private static void prepareCourierFlight(LivingEntity kwami, boolean noClip) {
        kwami.f_19794_ = noClip;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            if (noClip) {
                mob.m_21573_().m_26573_();
            }
        }
    }

    private static void prepareTemporaryCourierNoClip(LivingEntity kwami) {
        kwami.f_19794_ = true;
        kwami.m_20242_(true);
        kwami.m_6853_(false);
        kwami.f_19789_ = 0.0F;
        if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
        }
    }

    private static boolean recoverStuckCourier(LivingEntity kwami,
                                               CompoundTag data,
                                               Vec3 current,
                                               Vec3 target,
                                               Vec3 direction,
                                               double distance,
                                               double maxSpeed) {
        // Within 0.75 blocks the courier is never treated as stalled. Its memory is rebuilt from
        // the current spot.
        if (distance <= 0.75D) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean activateTemporaryNoClipWhenPathBlocked(LivingEntity kwami,
                                                                  CompoundTag data,
                                                                  Vec3 current,
                                                                  Vec3 target,
                                                                  Vec3 direction,
                                                                  double distance,
                                                                  double maxSpeed) {
        // The counter is cleared whenever the line is clear or no-clip is already on, so it only
        // counts consecutive blocked ticks.
        if (distance <= 0.75D || temporaryCourierNoClipActive(kwami, data)) {
            data.m_128473_("BeldeBexCourierBlockedTicks");
            return false;
        }

        if (!(kwami.m_9236_() instanceof ServerLevel level) || !courierPathBlocked(level, kwami, current, target)) {
            data.m_128473_("BeldeBexCourierBlockedTicks");
            return false;
        }

        int blockedTicks = data.m_128451_("BeldeBexCourierBlockedTicks") + 1;
        data.m_128405_("BeldeBexCourierBlockedTicks", blockedTicks);
        // A kwami stuck straight above or below its target gives up on the path sooner
        int threshold = courierIsVerticallyPinned(current, target)
                ? 5
                : 10;
        if (blockedTicks < threshold) {
            return false;
        }

        // The counter resets so the next activation needs a fresh run of blocked ticks.
        data.m_128405_("BeldeBexCourierBlockedTicks", 0);
        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    private static boolean courierPathBlocked(ServerLevel level, LivingEntity kwami, Vec3 current, Vec3 target) {
        // The ray starts at mid-height and ignores fluids. Any block collider hit between start
        // and target counts as blocked.
        Vec3 start = current.m_82520_(0.0D, kwami.m_20206_() * 0.5D, 0.0D);
        HitResult hit = level.m_45547_(new ClipContext(start,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                kwami));
        return hit.m_6662_() != HitResult.Type.MISS;
    }

    private static boolean courierIsVerticallyPinned(Vec3 current, Vec3 target) {
        Vec3 delta = target.m_82546_(current);
        double horizontalDistanceSqr = delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_();
        // This means within 2 horizontal blocks (4 is 2 squared) while at least 0.75 blocks above
        // or below.
        return horizontalDistanceSqr <= 4.0D && Math.abs(delta.m_7098_()) >= 0.75D;
    }

    private static boolean activateTemporaryNoClipWhenStuck(LivingEntity kwami,
                                                             CompoundTag data,
                                                             Vec3 current,
                                                             Vec3 direction,
                                                             double distance,
                                                             double maxSpeed) {
        if (distance <= 0.75D || temporaryCourierNoClipActive(kwami, data)) {
            clearCourierMovementMemory(data);
            rememberCourierProgress(data, current, distance);
            return false;
        }

        if (!courierHasStalled(data, current, distance)) {
            return false;
        }

        Vec3 normal = direction.m_82541_();
        activateTemporaryCourierNoClip(kwami, data);
        kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.42D)));
        kwami.m_146922_((float) (Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0D / Math.PI) - 90.0F);
        kwami.m_5616_(kwami.m_146908_());
        setAnimation(kwami, "fly");
        kwami.f_19864_ = true;
        return true;
    }

    /**
     * This check has side effects: it extends or removes the stored expiry, so calling it changes
     * the tag.
     */
    private static boolean temporaryCourierNoClipActive(LivingEntity kwami, CompoundTag data) {
        if (!(kwami.m_9236_() instanceof ServerLevel level) || !data.m_128441_("BeldeBexCourierTempNoClipUntil")) {
            return false;
        }

        if (level.m_46467_() > data.m_128454_("BeldeBexCourierTempNoClipUntil")) {
            // Keep no-clip a little longer while the kwami is still inside blocks
            if (!level.m_45756_(kwami, kwami.m_20191_())) {
                // The window grows 20 ticks at a time until the bounding box is free.
                data.m_128356_("BeldeBexCourierTempNoClipUntil", level.m_46467_() + 20L);
                return true;
            }
            data.m_128473_("BeldeBexCourierTempNoClipUntil");
            return false;
        }

        return true;
    }

    private static void activateTemporaryCourierNoClip(LivingEntity kwami, CompoundTag data) {
        if (kwami.m_9236_() instanceof ServerLevel level) {
            // The window is 160 ticks. Outside a ServerLevel no expiry is stored, but the no-clip
            // flags are still set below.
            data.m_128356_("BeldeBexCourierTempNoClipUntil", level.m_46467_() + 160L);
        }
        prepareTemporaryCourierNoClip(kwami);
    }

    private static void clearTemporaryCourierNoClip(CompoundTag data) {
        data.m_128473_("BeldeBexCourierTempNoClipUntil");
        data.m_128473_("BeldeBexCourierBlockedTicks");
    }

    private static void rememberCourierPosition(CompoundTag data, Vec3 position) {
        data.m_128347_("BeldeBexCourierLastX", position.m_7096_());
        data.m_128347_("BeldeBexCourierLastY", position.m_7098_());
        data.m_128347_("BeldeBexCourierLastZ", position.m_7094_());
    }

    private static void rememberCourierProgress(CompoundTag data, Vec3 position, double distance) {
        rememberCourierPosition(data, position);
        data.m_128347_("BeldeBexCourierLastDistance", distance);
    }

    /**
     * The first call only seeds the baseline. Afterwards, 40 consecutive ticks without closing
     * 0.12 blocks count as a stall, for example going from a baseline of 10.0 to 9.88 or less
     * resets the count.
     */
    private static boolean courierHasStalled(CompoundTag data, Vec3 current, double distance) {
        if (!data.m_128441_("BeldeBexCourierLastDistance")) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_("BeldeBexCourierStuckTicks", 0);
            return false;
        }

        double lastDistance = data.m_128459_("BeldeBexCourierLastDistance");
        if (distance <= lastDistance - 0.12D) {
            rememberCourierProgress(data, current, distance);
            data.m_128405_("BeldeBexCourierStuckTicks", 0);
            return false;
        }

        int stuckTicks = data.m_128451_("BeldeBexCourierStuckTicks") + 1;
        data.m_128405_("BeldeBexCourierStuckTicks", stuckTicks);
        if (stuckTicks < 40) {
            return false;
        }

        // The baseline is rebased after a stall, so another trigger needs a further 40 ticks.
        rememberCourierProgress(data, current, distance);
        data.m_128405_("BeldeBexCourierStuckTicks", 0);
        return true;
    }

    private static void clearCourierMovementMemory(CompoundTag data) {
        data.m_128473_("BeldeBexCourierLastX");
        data.m_128473_("BeldeBexCourierLastY");
        data.m_128473_("BeldeBexCourierLastZ");
        data.m_128473_("BeldeBexCourierLastDistance");
        data.m_128473_("BeldeBexCourierStuckTicks");
        data.m_128473_("BeldeBexCourierBlockedTicks");
    }

    /**
     * No-clip needs an owner entry, the owner online in this level, and a bond of at least 50% for
     * this kwami type with no-clip enabled. A missing capability or bond gives false.
     */
    private static boolean shouldNoClip(ServerLevel level, CompoundTag data, KwamiMapping mapping) {
        if (!data.m_128403_("BeldeBexMiracleBoxOwner")) {
            return false;
        }

        Optional<ServerPlayer> owner = getOwnerPlayer(level, data);
        if (owner.isEmpty()) {
            return false;
        }

        return owner.get().getCapability(KwamiBondProvider.KWAMI_BOND)
                .resolve()
                .flatMap(bond -> bond.getBond(mapping.kwamiType()))
                .filter(entry -> entry.percent() >= 50)
                .map(KwamiBond.Entry::noClipEnabled)
                .orElse(false);
    }
}
