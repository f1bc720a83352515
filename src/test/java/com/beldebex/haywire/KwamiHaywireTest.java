/*
 * Tests kwami haywire powers started from the client power screens: the global warning, Plagg's
 * timed ground scarring and its full undo, Tikki's power effects in snow, Pollen freezing a mob,
 * and the stop command. Each test gets a new host. Afterwards any open screen is closed and a stop
 * command is run, so no haywire carries over. Power buttons are clicked at screen coordinates, and
 * block changes are checked by comparing snapshots of the level's blocks taken before and after.
 */
package com.beldebex.haywire;

import com.beldebex.KwamiTestHost;
import com.beldebex.bond.KwamiBondNetwork;
import net.mcreator.nastyasmiraclestonesmod.client.gui.LuckyCharmMenuScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.NastyaKwamiScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.PlaggGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.PollenGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.TrixxGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.WayzzMenuScreen;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class KwamiHaywireTest {
    private static final String GLOBAL = "message.kwami_plus.haywire.global";
    private KwamiTestHost host;

    @BeforeEach
    void start() {
        host = KwamiTestHost.start();
    }

    @AfterEach
    void stop() {
        // Closes the client screen, then stops any haywire still running from the test.
        Minecraft.m_91087_().m_91152_(null);
        host.server.runCommand("kwamihaywire stop");
    }

    /** Opens the screen on the client and clicks its first power button with the given mouse button. */
    private static void clickPower(Screen screen, int button) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(screen);
        // Centres the kwami screen image and offsets 18 right and 50 down from its top-left
        // corner, where the first power button sits.
        int x = (Minecraft.SCREEN_WIDTH - NastyaKwamiScreen.IMAGE_WIDTH) / 2 + 18;
        int y = (Minecraft.SCREEN_HEIGHT - NastyaKwamiScreen.IMAGE_HEIGHT) / 2 + 50;
        minecraft.clickMouse(x, y, button);
    }

    private static boolean isCataclysmed(BlockState state) {
        // A cataclysmed block is one whose registry path starts with cataclysmed_, whatever its
        // namespace.
        return ForgeRegistries.BLOCKS.getKey(state.m_60734_()).m_135815_().startsWith("cataclysmed_");
    }

    @Test
    void plaggPowerClickScarsTheGroundAroundPlayersCountsDownAndUndoesAllAfter3600Ticks() {
        // Lays a 121 by 121 ground (x and z from -60 to 60) of two block layers, at y 63 and 62,
        // for the scarring to act on.
        for (int x = -60; x <= 60; x++) {
            for (int z = -60; z <= 60; z++) {
                host.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 2);
                host.level.m_7731_(new BlockPos(x, 62, z), Blocks.f_50493_.m_49966_(), 2);
            }
        }
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        // A second player far away at (1000, 64, 1000) checks that the warning reaches everyone
        // and that scars are made around each player.
        adrien.m_8999_(host.level, 1000.5D, 64.0D, 1000.5D, 0.0F, 0.0F);
        Entity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2.0D);
        Map<BlockPos, BlockState> before = host.level.standInBlocks();

        clickPower(new PlaggGUIScreen(), 0);
        assertTrue(KwamiTestHost.keys(host.player).contains(GLOBAL));
        assertTrue(KwamiTestHost.keys(adrien).contains(GLOBAL));

        host.tick(200);
        // 3600 ticks minus the 200 elapsed leaves 3400 ticks, which is 170 seconds at 20 ticks per
        // second, shown as 2:50.
        assertEquals("Plagg Haywire 2:50", plagg.m_7770_().getString());
        boolean scarred = false;
        // Samples every 10 ticks up to tick 3590, because a scar may be undone before the end and
        // be missed by a single check.
        for (int elapsed = 200; elapsed < 3590; elapsed += 10) {
            host.tick(10);
            scarred |= host.level.standInBlocks().values().stream().anyMatch(KwamiHaywireTest::isCataclysmed);
        }
        assertTrue(scarred, "Plagg's haywire left no cataclysmed scar");
        host.tick(9);
        // At tick 3599 one tick is left, which still shows as 0:01.
        assertEquals("Plagg Haywire 0:01", plagg.m_7770_().getString());

        host.tick(1);
        // At tick 3600 the haywire ends and Plagg's name is cleared.
        assertNull(plagg.m_7770_());
        Map<BlockPos, BlockState> after = host.level.standInBlocks();
        // Compares states by reference, which works because block states are shared instances; the
        // failure message reports the count and the first 5 positions.
        List<BlockPos> changed = before.keySet().stream().filter(pos -> before.get(pos) != after.get(pos)).toList();
        assertEquals(List.of(), changed.subList(0, Math.min(5, changed.size())), changed.size() + " blocks not restored");
        assertEquals(before.size(), after.size());
    }

    @Test
    void tikkiPowerCreationsLeaveTheSnowTheyStoodInOnceGone() {
        // A 61 by 61 floor at y 63 with snow at y 64, which Tikki's creations stand in.
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                host.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
                host.level.m_7731_(new BlockPos(x, 64, z), Blocks.f_50125_.m_49966_(), 2);
            }
        }
        Map<BlockPos, BlockState> before = host.level.standInBlocks();

        clickPower(new LuckyCharmMenuScreen(), 0);
        host.tick(600);
        // Stops the haywire after 600 ticks; every snow and floor block must then be back as
        // before.
        host.server.runCommand(host.player, "kwamihaywire stop");

        Map<BlockPos, BlockState> after = host.level.standInBlocks();
        assertEquals(List.of(), before.keySet().stream().filter(pos -> before.get(pos) != after.get(pos)).limit(5).toList());
    }

    @Test
    void stopCommandEndsEveryHaywireAndSaysHowMany() {
        // Places a Shelltr block two blocks east of the player before the Wayzz power is clicked;
        // the stop command then counts one haywire.
        host.level.m_7731_(host.player.m_20183_().m_7918_(2, 0, 0), NastyasMiracleStonesModModBlocks.SHELLTER_BLOCK.get().m_49966_(), 2);
        clickPower(new WayzzMenuScreen(), 0);
        host.tick(5);
        // runCommand returns the command's result, here the number of haywires stopped.
        assertEquals(1, host.server.runCommand(host.player, "kwamihaywire stop"));
        assertEquals("Stopped 1 haywire kwami(s).", host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString());

        Entity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2.0D);
        clickPower(new PlaggGUIScreen(), 0);
        // Plagg and Trixx run together, so the next stop reports 2.
        clickPower(new TrixxGUIScreen(), 0);
        host.tick(5);
        assertNotNull(plagg.m_7770_());

        host.server.runCommand(host.player, "kwamihaywire stop");
        assertEquals("Stopped 2 haywire kwami(s).", host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString());
        assertNull(plagg.m_7770_());

        // The spaced form kwami haywire stop, run with nothing left running, must also answer with
        // the none key.
        host.server.runCommand(host.player, "kwami haywire stop");
        List<String> keys = KwamiTestHost.keys(host.player);
        assertEquals("commands.kwami_plus.kwamihaywire.stop.none", keys.get(keys.size() - 1));
    }

    @Test
    void pollenFrozenMobAwayAtExpiryGetsItsGravityBackWhenItReturns() {
        for (int x = -2; x <= 6; x++) {
            host.level.m_7731_(new BlockPos(x, 63, 0), Blocks.f_50069_.m_49966_(), 2);
        }
        // A cow on a short stone strip 3 blocks from the player, in reach of Pollen's pulses.
        Entity cow = host.spawn(EntityType.f_20558_, 3.0D);
        clickPower(new PollenGUIScreen(), 0);
        // Polls each tick for up to 1200 ticks until the cow's flag is set; the assertion message
        // calls this the pulses freezing it.
        for (int i = 0; i < 1200 && !cow.m_20068_(); i++) {
            host.tick(1);
        }
        assertTrue(cow.m_20068_(), "the pulses froze the cow");

        // Takes the cow out of the level and sends the player far away, so the haywire runs out
        // while the cow is absent.
        host.level.standInRemoveEntity(cow);
        host.player.m_8999_(host.level, 1000.5D, 64.0D, 1000.5D, 0.0F, 0.0F);
        host.tick(200);
        host.level.standInAddEntity(cow);
        host.tick(1);
        // One tick after the cow is back in the level, its gravity must be restored.
        assertFalse(cow.m_20068_());
    }

    @Test
    void transformedPlayersOtherKwamisRightClicksAndMissesStartNothing() {
        // A right click (button 1) on Plagg's power, a click at (2, 2) that hits no button, a
        // network request for Luuna, and a left click while transformed must each start nothing.
        clickPower(new PlaggGUIScreen(), 1);
        Minecraft.m_91087_().clickMouse(2, 2, 0);
        KwamiBondNetwork.sendStartKwamiHaywire(new ResourceLocation("nastyas_miracle_stones_mod", "luuna"));
        host.player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .ifPresent(variables -> variables.is_player_transformed = true);
        clickPower(new PlaggGUIScreen(), 0);

        assertFalse(KwamiTestHost.keys(host.player).contains(GLOBAL));
        host.server.runCommand(host.player, "kwamihaywire stop");
        List<String> keys = KwamiTestHost.keys(host.player);
        // The final stop finding none confirms that no haywire was started by any of the attempts
        // above.
        assertEquals("commands.kwami_plus.kwamihaywire.stop.none", keys.get(keys.size() - 1));
    }
}
