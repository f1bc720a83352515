/*
 * Builds a small roofed well during world generation. Placement finds a dry, solid surface near
 * the origin and gives up if a well block already lies within 128 blocks horizontally and 24
 * vertically, or if ground in the surrounding 7 by 7 area varies by more than 3 blocks. The
 * biome's registry path picks a Style supplying main, accent and roof materials, and buildWell
 * clears greenery, lays the base, sinks a shaft, raises pillars and roof, adds decorations and
 * stocks a barrel at the shaft bottom. Earlier wells are recognised by the same main blocks the
 * styles place.
 */
package com.beldebex.worldgen;

import com.beldebex.BeldeBex;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.RegistryObject;

public class KwamiEssenceWellFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * The 7 by 7 flatness area is one block wider on each side than the 5 by 5 structure, so
     * decorations at offset 3 also stand on checked ground.
     */
    private static final int FOOTPRINT_RADIUS = 3;
    /**
     * The barrel sits this far below the surface; the shaft floor is one block deeper.
     */
    private static final int SHAFT_DEPTH = 6;
    /**
     * The searched disc of radius 128 holds about 51 thousand columns, each checked at 49 heights.
     */
    private static final int MIN_WELL_DISTANCE_BLOCKS = 128;
    private static final int WELL_SEARCH_VERTICAL_RADIUS = 24;

    public KwamiEssenceWellFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Returns false, changing nothing, when the column has no dry surface, a well block is near or
     * the ground is too uneven; the || chain stops at the first failing check.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos surface = findSurface(level, context.m_159777_());
        if (surface == null || hasNearbyWell(level, surface) || !hasReasonablyFlatFootprint(level, surface)) {
            return false;
        }

        Style style = Style.forBiome(biomePath(level, surface));
        buildWell(level, surface, style, context.m_225041_());
        return true;
    }

    /**
     * Scans down from 8 above to 24 below the origin for the first non-air, fluid-free block with
     * a sturdy top face, and returns the position above it. Fluid blocks are passed over, so over
     * water the scan reaches the bed and the check below rejects it.
     */
    private static BlockPos findSurface(WorldGenLevel level, BlockPos origin) {
        int startY = Math.min(origin.m_123342_() + 8, level.m_151558_() - 1);
        // This bound keeps any returned surface at least 10 above the world bottom, so the shaft
        // floor 7 below stays inside. Example: origin 64 with bottom -64 scans 72 down to 40,
        // since 40 exceeds -55.
        int minY = Math.max(level.m_141937_() + SHAFT_DEPTH + FOOTPRINT_RADIUS, origin.m_123342_() - 24);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.m_123341_(), startY, origin.m_123343_());

        for (int y = startY; y >= minY; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && state.m_60819_().m_76178_() && state.m_60783_(level, cursor, Direction.UP)) {
                BlockPos above = cursor.m_7494_();
                // A submerged top block is not a usable surface
                if (level.m_8055_(above).m_60819_().m_76178_()) {
                    return above;
                }
                // Only the first qualifying block counts; a wet one rejects the column instead of
                // letting the scan go lower.
                return null;
            }
        }

        return null;
    }

    /**
     * Checks 45 columns, the 7 by 7 square minus its corners, and fails if any lacks a dry surface
     * or differs from the centre surface by more than 3. Example: centre 65 accepts 62 to 68 and
     * rejects 69.
     */
    private static boolean hasReasonablyFlatFootprint(WorldGenLevel level, BlockPos center) {
        int centerY = center.m_123342_();
        for (int x = -FOOTPRINT_RADIUS; x <= FOOTPRINT_RADIUS; x++) {
            for (int z = -FOOTPRINT_RADIUS; z <= FOOTPRINT_RADIUS; z++) {
                if (Math.abs(x) == FOOTPRINT_RADIUS && Math.abs(z) == FOOTPRINT_RADIUS) {
                    continue;
                }
                BlockPos surface = findSurface(level, center.m_7918_(x, 0, z));
                if (surface == null || Math.abs(surface.m_123342_() - centerY) > 3) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first of the six well blocks found. The x*x+z*z test keeps the search to a
     * disc: (90, 90) gives 16200 and is searched, (100, 80) gives 16400 and is skipped.
     */
    private static boolean hasNearbyWell(WorldGenLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int radiusSqr = MIN_WELL_DISTANCE_BLOCKS * MIN_WELL_DISTANCE_BLOCKS;
        for (int x = -MIN_WELL_DISTANCE_BLOCKS; x <= MIN_WELL_DISTANCE_BLOCKS; x++) {
            for (int z = -MIN_WELL_DISTANCE_BLOCKS; z <= MIN_WELL_DISTANCE_BLOCKS; z++) {
                if (x * x + z * z > radiusSqr) {
                    continue;
                }
                for (int y = -WELL_SEARCH_VERTICAL_RADIUS; y <= WELL_SEARCH_VERTICAL_RADIUS; y++) {
                    cursor.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (isKwamiWellBlock(level.m_8055_(cursor).m_60734_())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * clearSpace runs first because it removes leaves and vines from the volume later steps build
     * into; the base leaves its centre cell for the shaft, whose unfilled bottom cell takes the
     * barrel.
     */
    private static void buildWell(WorldGenLevel level, BlockPos surface, Style style, RandomSource random) {
        BlockState main = style.main().get().m_49966_();
        BlockState accent = style.accent();
        BlockState roof = style.roof();

        clearSpace(level, surface);
        buildBase(level, surface, main, accent);
        buildShaft(level, surface, main, random);
        buildPillars(level, surface, main, accent);
        buildRoof(level, surface, main, roof);
        addStyleDetails(level, surface, style);
        placeEssenceBarrel(level, surface.m_6625_(SHAFT_DEPTH), random);
    }

    /**
     * Only air, leaves and vines in the 5 by 5 area up to 5 above the surface are replaced; solid
     * terrain there stays.
     */
    private static void clearSpace(WorldGenLevel level, BlockPos surface) {
        for (int y = 0; y <= SHAFT_DEPTH - 1; y++) {
            for (int x = -(FOOTPRINT_RADIUS - 1); x <= FOOTPRINT_RADIUS - 1; x++) {
                for (int z = -(FOOTPRINT_RADIUS - 1); z <= FOOTPRINT_RADIUS - 1; z++) {
                    BlockPos pos = surface.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60734_() instanceof LeavesBlock || state.m_60734_() instanceof VineBlock) {
                        // Flag 2 sends the change to clients without neighbour updates, as in
                        // every placement here.
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Lays two 5 by 5 layers, below and at the surface: main everywhere except accent on the four
     * top corners and nothing at the centre cell, which the shaft fills. Example: (2,2) top gets
     * accent, (1,1) main, (0,0) nothing.
     */
    private static void buildBase(WorldGenLevel level, BlockPos surface, BlockState main, BlockState accent) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                boolean outerRing = Math.abs(x) == 2 || Math.abs(z) == 2;
                boolean shaftWall = Math.abs(x) == 1 || Math.abs(z) == 1;
                BlockPos floor = surface.m_7918_(x, -1, z);
                BlockPos top = surface.m_7918_(x, 0, z);

                if (outerRing) {
                    level.m_7731_(floor, main, 2);
                    level.m_7731_(top, Math.abs(x) == 2 && Math.abs(z) == 2 ? accent : main, 2);
                } else if (shaftWall) {
                    level.m_7731_(floor, main, 2);
                    level.m_7731_(top, main, 2);
                }
            }
        }
    }

    /**
     * At depths 0 to 6 it walls the centre column on its four sides with main and fills the centre
     * down to depth 5, leaving depth 6 open for the barrel; a 3 by 3 main floor closes depth 7.
     */
    private static void buildShaft(WorldGenLevel level, BlockPos surface, BlockState main, RandomSource random) {
        for (int y = 0; y <= SHAFT_DEPTH; y++) {
            BlockPos center = surface.m_6625_(y);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                level.m_7731_(center.m_121945_(direction), main, 2);
            }

            if (y < SHAFT_DEPTH) {
                level.m_7731_(center, Blocks.f_49990_.m_49966_(), 2);
            }
        }

        BlockPos floor = surface.m_6625_(SHAFT_DEPTH + 1);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.m_7731_(floor.m_7918_(x, 0, z), main, 2);
            }
        }

        // On a coin flip, one wall block at depth 5 is replaced.
        if (random.m_188499_()) {
            level.m_7731_(surface.m_6625_(SHAFT_DEPTH - 1).m_122012_(), Blocks.f_50386_.m_49966_(), 2);
        }
    }

    /**
     * Corner columns at heights 1 to 3 put accent in the middle, so with the base's accent corner
     * each corner alternates accent and main from the surface up.
     */
    private static void buildPillars(WorldGenLevel level, BlockPos surface, BlockState main, BlockState accent) {
        int[][] corners = {
                {-2, -2},
                {-2, 2},
                {2, -2},
                {2, 2}
        };

        for (int[] corner : corners) {
            for (int y = 1; y <= 3; y++) {
                level.m_7731_(surface.m_7918_(corner[0], y, corner[1]), y == 2 ? accent : main, 2);
            }
        }
    }

    /**
     * Height 4 gets main on the 5 by 5 edge, resting on the pillar tops, and the roof state over
     * the inner 3 by 3; one roof block at height 5 forms the peak.
     */
    private static void buildRoof(WorldGenLevel level, BlockPos surface, BlockState main, BlockState roof) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                boolean edge = Math.abs(x) == 2 || Math.abs(z) == 2;
                boolean center = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                if (!edge && !center) {
                    continue;
                }
                level.m_7731_(surface.m_7918_(x, 4, z), edge ? main : roof, 2);
            }
        }
        level.m_7731_(surface.m_7918_(0, 5, 0), roof, 2);
    }

    private static void addStyleDetails(WorldGenLevel level, BlockPos surface, Style style) {
        switch (style) {
            case JUNGLE -> {
                level.m_7731_(surface.m_7918_(-3, 1, 0), Blocks.f_50053_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 1, 0), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true), 2);
                level.m_7731_(surface.m_7918_(0, 1, -3), Blocks.f_152543_.m_49966_(), 2);
            }
            case DESERT -> {
                level.m_7731_(surface.m_7918_(-3, 0, 1), Blocks.f_50036_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 0, -1), Blocks.f_50471_.m_49966_(), 2);
            }
            case FROST -> {
                level.m_7731_(surface.m_7918_(-1, 5, 0), Blocks.f_50127_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(1, 5, 0), Blocks.f_50568_.m_49966_(), 2);
            }
            case SWAMP -> {
                level.m_7731_(surface.m_7918_(-3, 0, 0), Blocks.f_152543_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 1, 0), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true), 2);
            }
            case BADLANDS -> {
                level.m_7731_(surface.m_7918_(-3, 0, 0), Blocks.f_50288_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 0, 0), Blocks.f_50291_.m_49966_(), 2);
            }
            case DEFAULT -> level.m_7731_(surface.m_7918_(0, 3, 0), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), 2);
        }
    }

    /**
     * Fills one random slot with 1 to 3 essence items, since nextInt(3) gives 0 to 2, then marks
     * the container changed; without a container block entity nothing is added.
     */
    private static void placeEssenceBarrel(WorldGenLevel level, BlockPos pos, RandomSource random) {
        level.m_7731_(pos, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP), 2);
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof Container container) {
            ItemStack essence = new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 1 + random.m_188503_(3));
            container.m_6836_(random.m_188503_(container.m_6643_()), essence);
            container.m_6596_();
        }
    }

    /**
     * Matches exactly the main blocks of the six styles, so accent and roof blocks never mark a
     * well.
     */
    private static boolean isKwamiWellBlock(Block block) {
        return block == BeldeBex.KWAMI_WELL_STONE.get()
                || block == BeldeBex.KWAMI_WELL_JUNGLE.get()
                || block == BeldeBex.KWAMI_WELL_DESERT.get()
                || block == BeldeBex.KWAMI_WELL_FROST.get()
                || block == BeldeBex.KWAMI_WELL_SWAMP.get()
                || block == BeldeBex.KWAMI_WELL_BADLANDS.get();
    }

    /**
     * Only the key's path is kept, dropping the namespace, so a biome from any namespace with a
     * matching word gets that style; an unkeyed biome falls through to DEFAULT.
     */
    private static String biomePath(WorldGenLevel level, BlockPos pos) {
        return level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().m_135815_())
                .orElse("");
    }

    /**
     * Accent and roof states are built when the enum initialises, while the main block stays a
     * registry object until buildWell resolves it.
     */
    private enum Style {
        JUNGLE(BeldeBex.KWAMI_WELL_JUNGLE, Blocks.f_50079_.m_49966_(), Blocks.f_50053_.m_49966_()),
        DESERT(BeldeBex.KWAMI_WELL_DESERT, Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_()),
        FROST(BeldeBex.KWAMI_WELL_FROST, Blocks.f_50741_.m_49966_(), Blocks.f_50127_.m_49966_()),
        SWAMP(BeldeBex.KWAMI_WELL_SWAMP, Blocks.f_220865_.m_49966_(), Blocks.f_152544_.m_49966_()),
        BADLANDS(BeldeBex.KWAMI_WELL_BADLANDS, Blocks.f_50288_.m_49966_(), Blocks.f_50394_.m_49966_()),
        DEFAULT(BeldeBex.KWAMI_WELL_STONE, Blocks.f_50705_.m_49966_(), Blocks.f_50222_.m_49966_());

        private final RegistryObject<Block> main;
        private final BlockState accent;
        private final BlockState roof;

        Style(RegistryObject<Block> main, BlockState accent, BlockState roof) {
            this.main = main;
            this.accent = accent;
            this.roof = roof;
        }

        private RegistryObject<Block> main() {
            return this.main;
        }

        private BlockState accent() {
            return this.accent;
        }

        private BlockState roof() {
            return this.roof;
        }

        /**
         * This is substring matching, save "grove", which matches that biome alone, and the first
         * match wins. A path containing both "snow" and "beach" gets DESERT.
         */
        private static Style forBiome(String biomePath) {
            if (biomePath.contains("jungle") || biomePath.contains("bamboo")) {
                return JUNGLE;
            }
            if (biomePath.contains("desert") || biomePath.contains("beach")) {
                return DESERT;
            }
            // Using equals for grove stops mangrove_swamp, which contains that word, from becoming
            // FROST, so it reaches SWAMP. Other words still match as substrings, so ice_spikes is
            // FROST.
            if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("ice") || biomePath.equals("grove") || biomePath.contains("taiga")) {
                return FROST;
            }
            if (biomePath.contains("swamp") || biomePath.contains("mangrove")) {
                return SWAMP;
            }
            if (biomePath.contains("badlands") || biomePath.contains("mesa")) {
                return BADLANDS;
            }
            return DEFAULT;
        }
    }
}
