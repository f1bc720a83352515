/*
 * Tests catching a kwami by punching it into a carried-kwami item and its release. A kwami is
 * released when the item is used, dropped, closed inside a chest, or carried for 240 ticks. Each
 * test starts a new host with a 49 by 49 floor at y 63, so released kwamis have ground to land on.
 * A Marker value written into Tikki's data before capture shows that the kwami released later is
 * the one that was caught.
 */
package com.beldebex.kwami;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CarriedKwamiTest {
    private KwamiTestHost host;

    @BeforeEach
    void start() {
        host = KwamiTestHost.start();
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                host.level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
    }

    /** Spawns Tikki with a marker in its saved data and punches it into the player's inventory. */
    private ItemStack captureTikki() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1.0D);
        tikki.getPersistentData().m_128359_("Marker", "spots");
        // The attack call returns false, and Tikki is removed from the level and becomes the item
        // in the main hand.
        assertFalse(host.player.attackStandIn(tikki));
        assertTrue(tikki.m_213877_());
        ItemStack carried = host.player.m_21205_();
        assertTrue(carried.m_150930_(BeldeBex.CARRIED_KWAMI.get()));
        return carried;
    }

    private List<LivingEntity> tikkis() {
        return host.level.standInEntities().stream()
                .filter(entity -> entity.m_6095_() == NastyasMiracleStonesModModEntities.TIKKI.get())
                .map(LivingEntity.class::cast).toList();
    }

    private boolean carriesAKwami() {
        for (int slot = 0; slot < host.player.m_150109_().m_6643_(); slot++) {
            if (host.player.m_150109_().m_8020_(slot).m_150930_(BeldeBex.CARRIED_KWAMI.get())) {
                return true;
            }
        }
        return false;
    }

    private static void assertIsTheCapturedTikki(List<LivingEntity> tikkis) {
        assertEquals(1, tikkis.size());
        assertEquals("spots", tikkis.get(0).getPersistentData().m_128461_("Marker"));
    }

    @Test
    void punchedKwamiIsCarriedAndUsingTheItemReleasesItInFrontOfThePlayer() {
        captureTikki();
        assertTrue(tikkis().isEmpty());

        host.player.useItemStandIn(InteractionHand.MAIN_HAND);

        assertIsTheCapturedTikki(tikkis());
        assertTrue(host.player.m_21205_().m_41619_());
        Entity released = tikkis().get(0);
        // Release puts Tikki 1.15 blocks along +z from the player, with x unchanged.
        assertEquals(host.player.m_20189_() + 1.15D, released.m_20189_(), 1.0E-6D);
        assertEquals(host.player.m_20185_(), released.m_20185_(), 1.0E-6D);
    }

    @Test
    void droppedChestedOrLongCarriedKwamisComeBackByThemselves() {
        captureTikki();
        // Drops the whole held stack, returning the new item entity.
        ItemEntity dropped = host.player.m_182294_(true);
        // A Plagg is caught and dropped too, to check that two dropped kwamis return in the same
        // scan.
        host.player.attackStandIn(host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 1.0D));
        ItemEntity droppedPlagg = host.player.m_182294_(true);
        host.player.m_8999_(host.level, 15.5D, 64.0D, 15.5D, 0.0F, 0.0F);
        // At 79 ticks no Tikki is out yet; at 100 both dropped items are gone and Tikki is back.
        host.tick(79);
        assertTrue(tikkis().isEmpty());
        host.tick(21);
        assertTrue(dropped.m_213877_());
        assertTrue(droppedPlagg.m_213877_(), "both kwamis dropped together come back in the same scan");
        assertIsTheCapturedTikki(tikkis());
        // Removes the returned Tikki so the chest case starts with none.
        tikkis().get(0).m_146870_();

        host.player.m_8999_(host.level, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        ItemStack carried = captureTikki();
        BlockPos chestPos = new BlockPos(3, 64, 0);
        host.level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        Container chest = (Container) host.level.m_7702_(chestPos);
        host.player.m_5893_((MenuProvider) chest);
        // A copy of the carried item is put into the chest's first slot while its menu is open,
        // and the hand is emptied.
        chest.m_6836_(0, carried.m_41777_());
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Closing the menu empties the chest slot and releases Tikki.
        host.player.m_6915_();
        assertTrue(chest.m_8020_(0).m_41619_());
        assertIsTheCapturedTikki(tikkis());
        // Tikki appears at y 65.25, a quarter block above the top of the chest at y 64.
        assertEquals(65.25D, tikkis().get(0).m_20186_(), 1.0E-6D);
        tikkis().get(0).m_146870_();

        captureTikki();
        // Carrying the item for 239 ticks releases nothing; the 240th tick releases Tikki and
        // leaves no carried-kwami item in the inventory.
        host.tick(239);
        assertTrue(tikkis().isEmpty());
        host.tick(1);
        assertIsTheCapturedTikki(tikkis());
        assertFalse(carriesAKwami());
    }

    @Test
    void sneakingOrEssenceInHandNeverCaptures() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1.0D);
        // A punch while sneaking, then one with 3 Kwami Essence in the off hand; neither may catch
        // Tikki.
        host.player.m_20260_(true);
        host.player.attackStandIn(tikki);
        host.player.m_20260_(false);
        host.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 3));
        host.player.attackStandIn(tikki);

        assertFalse(tikki.m_213877_());
        assertFalse(carriesAKwami());
    }
}
