/*
 * On the END phase of each client tick, and only on ticks where the player's tick counter is even,
 * this scans living entities within 96 blocks of the local player for ones that have a trail
 * color. For each such entity that moved far enough, it spawns two colored dust particles behind
 * it. The particles drift opposite to its motion. The color comes from the entity's registry id
 * after KwamiBond normalization, and only four type paths have one, so every other entity is
 * skipped. The two constants are the only shared state, and randomness comes from the level's
 * random source.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiTrailEvents {
    /**
     * The player's box is grown by this amount in every direction, so the scanned region reaches
     * 96 blocks past the player on each axis.
     */
    private static final double TRAIL_RENDER_DISTANCE = 96.0D;
    /**
     * This is compared with the squared length of the motion vector, so the threshold is a
     * displacement of 0.02 blocks, since the square root of 0.0004 is 0.02.
     */
    private static final double MIN_MOVEMENT_SQR = 0.0004D;

    private KwamiTrailEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick event fires in both START and END phases, so filtering to END spawns
        // trails at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        // No particles are spawned without a level and player, or when the m_91104_ check is true.
        if (level == null || player == null || minecraft.m_91104_()) return;
        // Only spawn trails every other tick
        if ((player.f_19797_ & 1) != 0) return;

        AABB area = player.m_20191_().m_82400_(TRAIL_RENDER_DISTANCE);
        // The filter runs inside the query, so entities without a color never reach spawnTrail,
        // and the cast below is sound because isTrailKwami admits only LivingEntity.
        for (Entity entity : level.m_6249_(null, area, KwamiTrailEvents::isTrailKwami)) {
            spawnTrail(level, (LivingEntity) entity);
        }
    }

    private static boolean isTrailKwami(Entity entity) {
        if (entity instanceof LivingEntity kwami) {
            // An entity qualifies only if it has a color, fails the m_20145_ check and passes the
            // m_6084_ check.
            return trailColor(kwami) != null && !kwami.m_20145_() && kwami.m_6084_();
        }
        return false;
    }

    private static void spawnTrail(ClientLevel level, LivingEntity kwami) {
        double dx = kwami.m_20185_() - kwami.f_19854_;
        double dy = kwami.m_20186_() - kwami.f_19855_;
        double dz = kwami.m_20189_() - kwami.f_19856_;
        Vec3 movement = new Vec3(dx, dy, dz);
        // For example, a movement of (0.01, 0, 0.01) has a squared length of 0.0002, which is
        // below 0.0004, so no particles appear.
        if (movement.m_82556_() < MIN_MOVEMENT_SQR) return;

        TrailColor color = trailColor(kwami);
        // The color is looked up again here because the filter's result is not passed along, so
        // this guard covers any direct call.
        if (color == null) return;

        RandomSource random = level.m_213780_();
        // The 0.55 is the particle scale, and this one options object is shared by both particles.
        DustParticleOptions particle = new DustParticleOptions(color.vector(), 0.55F);
        for (int i = 0; i < 2; i++) {
            // backOffset lies in [0.35, 0.85), and lerp moves from the current reading toward the
            // previous one, so 0.5 places the particle halfway back along the last tick's path.
            double backOffset = 0.35D + random.m_188500_() * 0.50D;
            double x = lerp(kwami.m_20185_(), kwami.f_19854_, backOffset) + randomOffset(random, 0.035D);
            // The height is raised by 0.55 times the m_20206_ value, on top of the interpolated y.
            double y = lerp(kwami.m_20186_(), kwami.f_19855_, backOffset) + kwami.m_20206_() * 0.55D + randomOffset(random, 0.035D);
            double z = lerp(kwami.m_20189_(), kwami.f_19856_, backOffset) + randomOffset(random, 0.035D);
            // The velocity is the motion reversed and scaled by 0.035, plus 0.01 upward, so a
            // movement of 0.2 in x gives an x velocity of -0.007.
            level.m_7106_(particle, x, y, z, -movement.f_82479_ * 0.035D, -movement.f_82480_ * 0.035D + 0.01D, -movement.f_82481_ * 0.035D);
        }
    }

    private static TrailColor trailColor(LivingEntity kwami) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        if (entityId == null) return null;
        // The switch uses the path of the normalized id, and the default of null means unlisted
        // types get no trail.
        return switch (KwamiBond.normalizeKwamiType(entityId).m_135815_()) {
            case "luuna" -> new TrailColor(0.16F, 0.72F, 1.0F);
            case "mei_shi" -> new TrailColor(0.22F, 0.95F, 0.78F);
            case "croaak" -> new TrailColor(0.47F, 0.58F, 0.28F);
            case "sass" -> new TrailColor(0.20F, 0.92F, 0.55F);
            default -> null;
        };
    }

    private static double lerp(double from, double to, double amount) {
        // An amount of 0 returns from, and an amount of 1 returns to.
        return from + (to - from) * amount;
    }

    private static double randomOffset(RandomSource random, double spread) {
        // The result lies in [-spread/2, spread/2), so a spread of 0.035 jitters by up to 0.0175
        // either way.
        return (random.m_188500_() - 0.5D) * spread;
    }

    /**
     * The components are on a 0 to 1 scale and are packed into the Vector3f that
     * DustParticleOptions takes as its color.
     */
    private record TrailColor(float red, float green, float blue) {
        Vector3f vector() {
            return new Vector3f(red, green, blue);
        }
    }
}
