// Stand-in for Nastya's Miracle Stones' shellter sphere effect: while it lasts, a hollow sphere of shellter blocks stands around the entity.
package net.mcreator.nastyasmiraclestonesmod.potion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public class ShellterSphereMobEffect extends NastyaMobEffect {
    /** Radius of the shell, in blocks, around the block above the entity's feet. */
    public static final int RADIUS = 2;

    /** The shellter blocks each sheltered entity's sphere placed (and that are removed when the effect ends). */
    private static final Map<LivingEntity, Set<BlockPos>> SHELLS = new IdentityHashMap<>();

    static {
        // The host keeps effects without running them, so the sphere follows the effect through these ticks.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingEvent.LivingTickEvent.class, event -> {
            LivingEntity entity = event.getEntity();
            if (entity.m_9236_() == null || entity.m_9236_().m_5776_()) return;
            if (hasSphere(entity)) {
                buildShell(entity);
            } else {
                clearShell(entity);
            }
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, event -> {
            if (event.phase != TickEvent.Phase.END) return;
            for (LivingEntity entity : snapshot()) {
                if (entity.m_213877_() || !hasSphere(entity)) clearShell(entity);
            }
        });
    }

    public ShellterSphereMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x44AA44);
    }

    private static boolean hasSphere(LivingEntity entity) {
        return entity.m_21023_(net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get());
    }

    private static synchronized java.util.List<LivingEntity> snapshot() {
        return new ArrayList<>(SHELLS.keySet());
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_() != null && !entity.m_9236_().m_5776_()) buildShell(entity);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    /** Stand-in helper: the shellter blocks currently standing for this entity's sphere. */
    public static synchronized Set<BlockPos> shellOf(LivingEntity entity) {
        Set<BlockPos> shell = SHELLS.get(entity);
        return shell == null ? Set.of() : Set.copyOf(shell);
    }

    /** Fills the air cells at distance RADIUS (rounded) from the centre with shellter blocks; drops the cells the sphere left. */
    private static synchronized void buildShell(LivingEntity entity) {
        Level level = entity.m_9236_();
        BlockPos center = entity.m_20183_().m_7494_();
        Set<BlockPos> wanted = new HashSet<>();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    if (Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz)) == RADIUS) wanted.add(center.m_7918_(dx, dy, dz));
                }
            }
        }
        Set<BlockPos> placed = SHELLS.computeIfAbsent(entity, e -> new HashSet<>());
        Block shellter = NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get();
        for (BlockPos old : new ArrayList<>(placed)) {
            if (!wanted.contains(old)) {
                if (level.m_8055_(old).m_60713_(shellter)) level.m_7731_(old, Blocks.f_50016_.m_49966_(), 3);
                placed.remove(old);
            }
        }
        for (BlockPos pos : wanted) {
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, shellter.m_49966_(), 3);
                placed.add(pos);
            }
        }
    }

    /** Removes the entity's sphere: its cells that still hold shellter blocks go back to air. */
    private static synchronized void clearShell(LivingEntity entity) {
        Set<BlockPos> placed = SHELLS.remove(entity);
        if (placed == null || entity.m_9236_() == null) return;
        Block shellter = NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get();
        for (BlockPos pos : placed) {
            if (entity.m_9236_().m_8055_(pos).m_60713_(shellter)) entity.m_9236_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
