/*
 * Tests the kwami essence well feature by running it directly at y 64 on hand-made 13x13 ground
 * patches and reading back the blocks and barrel it leaves. ground() lays a patch, place() runs
 * the feature at (x, 64, 0) with the level's random, and block() reads one block. A last test
 * follows the data-pack chain from the biome modifier through the placed and configured feature
 * files to the registered feature.
 */
package com.beldebex.worldgen;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class KwamiEssenceWellTest {
    private KwamiTestHost host;

    @BeforeEach
    void start() {
        host = KwamiTestHost.start();
    }

    private void ground(int centerX) {
        // Lays a 13x13 patch, centre ±6 on x and -6 to 6 on z, at y 63, the layer just under the
        // feature's start at y 64.
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = -6; z <= 6; z++) {
                host.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 2);
            }
        }
    }

    private boolean place(int x) {
        // Returns the feature's own result: true when it built a well and false when it refused
        // the spot.
        return BeldeBex.KWAMI_ESSENCE_WELL.get().standInPlace(NoneFeatureConfiguration.f_67816_, host.level,
                host.level.f_46441_, new BlockPos(x, 64, 0));
    }

    private Block block(int x, int y, int z) {
        return host.level.m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    @Test
    void placedOnDryFlatGroundTheFeatureBuildsAStoneWellWithAnEssenceBarrel() {
        ground(0);

        assertTrue(place(0));

        // (2, 64, 1) holds the well's stone in the default style, and the desert and swamp cases
        // check this same cell for their own stone.
        assertSame(BeldeBex.KWAMI_WELL_STONE.get(), block(2, 64, 1));
        // The well reaches down: the y 60 cell and the y 58 cell below it, whose block entity is
        // read as a Container.
        assertSame(Blocks.f_49990_, block(0, 60, 0));
        assertSame(Blocks.f_50618_, block(0, 58, 0));
        Container barrel = (Container) host.level.m_7702_(new BlockPos(0, 58, 0));
        int essence = 0;
        // Essence is counted across every slot, so it may be split over several stacks.
        for (int slot = 0; slot < barrel.m_6643_(); slot++) {
            if (barrel.m_8020_(slot).m_150930_(BeldeBex.KWAMI_ESSENCE.get())) {
                essence += barrel.m_8020_(slot).m_41613_();
            }
        }
        // The barrel must hold 1 to 3 essence in all, an amount that depends on the level's
        // random.
        assertTrue(essence >= 1 && essence <= 3, essence + " essence");
    }

    @Test
    void styleFollowsTheBiomeAndNoWellGoesNearAnotherOrOnWetOrUnevenGround() {
        // The whole level is set to one biome, so the well at x 0 takes that biome's style.
        host.level.standInSetBiome(Biomes.f_48203_);
        ground(0);
        ground(100);
        ground(200);
        ground(300);
        // At x 200 a Blocks.f_49990_ block sits on the surface at the start cell (the wet case),
        // and at x 300 a column four blocks high rises at (302, 64 to 67, 1) (the uneven case).
        host.level.m_7731_(new BlockPos(200, 64, 0), Blocks.f_49990_.m_49966_(), 2);
        host.level.m_7731_(new BlockPos(302, 64, 1), Blocks.f_50440_.m_49966_(), 2);
        host.level.m_7731_(new BlockPos(302, 65, 1), Blocks.f_50440_.m_49966_(), 2);
        host.level.m_7731_(new BlockPos(302, 66, 1), Blocks.f_50440_.m_49966_(), 2);
        host.level.m_7731_(new BlockPos(302, 67, 1), Blocks.f_50440_.m_49966_(), 2);

        assertTrue(place(0));
        assertSame(BeldeBex.KWAMI_WELL_DESERT.get(), block(2, 64, 1));
        // The patch at x 100 is flat and untouched, so its refusal can only come from the well at
        // x 0 being 100 blocks away; x 400 passes later, so a gap of 400 is allowed.
        assertFalse(place(100));
        assertFalse(place(200));
        assertFalse(place(300));
        // Refused placements leave nothing behind: the stone cell at x 102 and the deep cell at x
        // 200 both stay f_50016_.
        assertSame(Blocks.f_50016_, block(102, 64, 1));
        assertSame(Blocks.f_50016_, block(200, 58, 0));

        ground(400);
        // Only the column at (400, 0) is switched to mangrove_swamp, and that is enough to select
        // the swamp style.
        host.level.standInSetBiome(400, 0, Biomes.standInKey("mangrove_swamp"));
        assertTrue(place(400));
        assertSame(BeldeBex.KWAMI_WELL_SWAMP.get(), block(402, 64, 1));
    }

    /**
     * Loads a JSON file from data/kwami_plus on the classpath; a missing file fails the assertion
     * with the path as the message.
     */
    private static JsonObject data(String path) throws Exception {
        try (InputStream in = KwamiEssenceWellTest.class.getClassLoader().getResourceAsStream("data/kwami_plus/" + path + ".json")) {
            assertNotNull(in, path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void dataFilesAddTheFeatureToOverworldBiomes() throws Exception {
        JsonObject modifier = data("forge/biome_modifier/add_kwami_essence_well");
        assertEquals("forge:add_features", modifier.get("type").getAsString());
        assertEquals("#minecraft:is_overworld", modifier.get("biomes").getAsString());
        String placed = modifier.get("features").getAsString();
        // Each step strips the kwami_plus: prefix to turn an id into a file path; for example,
        // kwami_plus:foo becomes worldgen/placed_feature/foo.json.
        String configured = data("worldgen/placed_feature/" + placed.substring("kwami_plus:".length())).get("feature").getAsString();
        String type = data("worldgen/configured_feature/" + configured.substring("kwami_plus:".length())).get("type").getAsString();
        // The configured feature's type must be the registry name of the same feature object that
        // place() runs.
        assertEquals(ForgeRegistries.FEATURES.getKey(BeldeBex.KWAMI_ESSENCE_WELL.get()).toString(), type);
    }
}
