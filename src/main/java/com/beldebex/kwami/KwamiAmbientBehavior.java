/*
 * Replaces a kwami's usual follow target with occasional short ambient flights around its holder.
 * Each call to target advances a schedule stored in persistent data: a cooldown, then a randomly
 * picked mode lasting a bounded number of ticks, then a new cooldown. While a mode runs, its
 * position is worked out from the holder, the world time, the mode's progress and a per-run salt
 * fed through seedUnit. This keeps the path smooth from one call to the next. Outside a mode, the
 * caller's own target and speed pass through unchanged.
 */
package com.beldebex.kwami;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Picks short flight modes around the holder. All state lives in the entity's persistent data
 * under the BeldeBexAmbient keys.
 */
public final class KwamiAmbientBehavior {
    private static final int ORBIT_LANE_COUNT = 11;
    private static final String MODE_KEY = "BeldeBexAmbientMode";
    private static final String UNTIL_KEY = "BeldeBexAmbientUntil";
    private static final String NEXT_KEY = "BeldeBexAmbientNext";
    private static final String START_KEY = "BeldeBexAmbientStart";
    private static final String SALT_KEY = "BeldeBexAmbientSalt";
    /**
     * Cooldown between flights: 160 ticks plus a random 0 to 280, so 160 to 440 ticks in all.
     */
    private static final int MIN_COOLDOWN_TICKS = 20 * 8;
    private static final int RANDOM_COOLDOWN_TICKS = 20 * 14;
    /**
     * Flight length: 32 ticks plus a random 0 to 44, so 32 to 76 ticks in all.
     */
    private static final int MIN_DURATION_TICKS = 20 + 12;
    private static final int RANDOM_DURATION_TICKS = 20 + 24;

    private KwamiAmbientBehavior() {
    }

    public static AmbientTarget target(LivingEntity living, ServerPlayer holder, ResourceLocation type, Vec3 desired,
                                       double desiredSpeed) {
        if (!(living.m_9236_() instanceof ServerLevel level)) {
            return new AmbientTarget(desired, desiredSpeed);
        }

        CompoundTag data = living.getPersistentData();
        long now = level.m_46467_();
        updateMode(data, level, now);

        String mode = data.m_128461_(MODE_KEY);
        // A missing mode key reads as an empty string, which means the kwami is in cooldown and
        // the desired target is kept as given.
        if (mode.isBlank()) {
            return new AmbientTarget(desired, desiredSpeed);
        }

        int salt = data.m_128451_(SALT_KEY);
        double progress = ambientProgress(data, now);
        // The lane phase spreads kwami types around the circle, and the salt adds a random turn
        // for this run. Two kwamis of different types orbiting the same holder therefore start at
        // different angles.
        double lanePhase = lanePhase(type) + seedUnit(salt, 0) * Math.PI * 2.0D;
        return switch (mode) {
            case "loop" -> headLoop(holder, now, lanePhase, salt);
            case "swoop" -> swoop(holder, progress, lanePhase, salt);
            case "peek" -> peek(holder, now, progress, salt);
            default -> new AmbientTarget(desired, desiredSpeed);
        };
    }

    private static void updateMode(CompoundTag data, ServerLevel level, long now) {
        // When a mode has expired, all of its keys are cleared and a fresh cooldown is scheduled
        // from the current time.
        if (data.m_128441_(MODE_KEY) && now >= data.m_128454_(UNTIL_KEY)) {
            data.m_128473_(MODE_KEY);
            data.m_128473_(UNTIL_KEY);
            data.m_128473_(START_KEY);
            data.m_128473_(SALT_KEY);
            scheduleNext(data, level, now);
        }

        // startMode removes NEXT_KEY, so the first call after a mode begins stores a provisional
        // cooldown here. That value is overwritten again when the mode expires.
        if (!data.m_128441_(NEXT_KEY)) {
            scheduleNext(data, level, now);
            return;
        }

        if (data.m_128441_(MODE_KEY) || now < data.m_128454_(NEXT_KEY)) {
            return;
        }

        startMode(data, level, now);
    }

    private static void scheduleNext(CompoundTag data, ServerLevel level, long now) {
        data.m_128356_(NEXT_KEY, now + MIN_COOLDOWN_TICKS + level.f_46441_.m_188503_(RANDOM_COOLDOWN_TICKS + 1));
    }

    private static void startMode(CompoundTag data, ServerLevel level, long now) {
        String mode = switch (level.f_46441_.m_188503_(3)) {
            case 0 -> "loop";
            case 1 -> "swoop";
            default -> "peek";
        };
        int duration = MIN_DURATION_TICKS + level.f_46441_.m_188503_(RANDOM_DURATION_TICKS + 1);
        data.m_128359_(MODE_KEY, mode);
        data.m_128356_(START_KEY, now);
        data.m_128356_(UNTIL_KEY, now + duration);
        data.m_128405_(SALT_KEY, level.f_46441_.m_188502_());
        data.m_128473_(NEXT_KEY);
    }

    private static double ambientProgress(CompoundTag data, long now) {
        long start = data.m_128454_(START_KEY);
        long until = data.m_128454_(UNTIL_KEY);
        // A zero or negative span counts as finished. Otherwise the result is clamped to 0..1;
        // with start 1000, until 1050 and now 1025 it is 0.5.
        if (until <= start) {
            return 1.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, (double) (now - start) / (double) (until - start)));
    }

    private static AmbientTarget headLoop(ServerPlayer holder, long now, double phase, int salt) {
        // The angular speed is 0.145 to 0.18 radians per tick and the radius is 0.98 to 1.20. The
        // height bobs by ±0.24 at twice the orbit frequency.
        double speed = 0.145D + seedUnit(salt, 1) * 0.035D;
        double angle = now * speed + phase;
        double radius = 0.98D + seedUnit(salt, 2) * 0.22D;
        double y = holder.m_20192_() + 0.20D + Math.sin(angle * 2.0D + phase) * 0.24D;
        Vec3 offset = new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
        return new AmbientTarget(holder.m_20182_().m_82549_(offset), 0.30D);
    }

    private static AmbientTarget swoop(ServerPlayer holder, double progress, double phase, int salt) {
        double eased = easeInOut(progress);
        // Eased progress sweeps the angle through 1.45π to 2.35π. Over the same run, the radius
        // dips from 1.75 to 1.30 at the midpoint and back, and the height factor on m_20192_()
        // rises from 0.35 to 1.0 and falls again.
        double angle = phase + eased * Math.PI * (1.45D + seedUnit(salt, 3) * 0.9D);
        double radius = 1.75D - Math.sin(eased * Math.PI) * 0.45D;
        double height = 0.75D + holder.m_20192_() * (0.35D + Math.sin(eased * Math.PI) * 0.65D)
                + seedUnit(salt, 4) * 0.25D;
        Vec3 offset = new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        return new AmbientTarget(holder.m_20182_().m_82549_(offset), 0.34D);
    }

    private static AmbientTarget peek(ServerPlayer holder, long now, double progress, int salt) {
        Vec3 look = holder.m_20154_();
        Vec3 forward = new Vec3(look.m_7096_(), 0.0D, look.m_7094_());
        // A near-vertical look leaves almost no horizontal direction to work with, so the
        // direction is rebuilt from m_146908_() instead.
        if (forward.m_82556_() < 1.0E-4D) {
            forward = Vec3.m_82498_(0.0F, holder.m_146908_());
        }
        forward = forward.m_82541_();

        double side = seedUnit(salt, 5) < 0.5D ? -1.0D : 1.0D;
        // (-z, 0, x) is the horizontal perpendicular to forward. The salt picks which side it
        // points to, and it is pushed out by 0.55 to 0.80.
        Vec3 right = new Vec3(-forward.m_7094_(), 0.0D, forward.m_7096_()).m_82490_(side);
        double bob = Math.sin(now * 0.22D + seedUnit(salt, 6) * Math.PI * 2.0D) * 0.12D;
        // The forward distance grows from 0.95 to 1.30 at mid-run and back, while the height bobs
        // ±0.12 over time.
        double distance = 0.95D + Math.sin(progress * Math.PI) * 0.35D;
        Vec3 target = holder.m_20182_().m_82549_(forward.m_82490_(distance))
                .m_82549_(right.m_82490_(0.55D + seedUnit(salt, 7) * 0.25D))
                .m_82520_(0.0D, holder.m_20192_() * 0.92D + bob, 0.0D);
        return new AmbientTarget(target, 0.24D);
    }

    private static double easeInOut(double value) {
        return 0.5D - 0.5D * Math.cos(Math.PI * value);
    }

    private static double lanePhase(ResourceLocation type) {
        // Each lane index maps to an even fraction of a full turn. Lane 5 gives 5/11 × 2π, about
        // 2.86 radians.
        return (lane(type) / (double) ORBIT_LANE_COUNT) * Math.PI * 2.0D;
    }

    private static int lane(ResourceLocation type) {
        return switch (type.m_135815_()) {
            case "tikki" -> 0;
            case "plagg" -> 1;
            case "nooroo" -> 2;
            case "duusu" -> 3;
            case "trixx" -> 4;
            case "pollen" -> 5;
            case "wayzz" -> 6;
            case "luuna" -> 7;
            case "mei_shi" -> 8;
            case "croaak" -> 9;
            case "sass" -> 10;
            // A type not listed falls back to its hash; floorMod keeps the lane in the range 0 to
            // 10 even for negative hashes.
            default -> Math.floorMod(type.hashCode(), ORBIT_LANE_COUNT);
        };
    }

    // Hashes seed and salt into a stable pseudo-random value in [0, 1).
    private static double seedUnit(long seed, int salt) {
        long value = seed + (salt + 1L) * -7046029254386353131L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        value = value ^ (value >>> 31);
        // Only the low 24 bits are kept and divided by 2^24, so the result stays below 1.
        return (value & 0xFFFFFFL) / 16777216.0D;
    }

    /**
     * A world position to fly toward, paired with the speed limit for getting there.
     */
    public record AmbientTarget(Vec3 position, double maxSpeed) {
    }
}
