/*
 * Drives kwami bonds end to end on a fresh KwamiTestHost per test: it spawns kwamis near the
 * joined player, sets bond percentages through the KwamiBond capability, advances server ticks and
 * then checks server state, the static client holders ClientKwamiBondData and
 * ClientKwamiHeldItemData, and the text drawn on the kwami screens. The helpers resolve the bond
 * and the mod's PlayerVariables by capability, scan inventory slots for an item and render a
 * screen once to collect its strings. The client holders outlive a single host, so a test that
 * reads them clears them first, as the lifecycle test does with an empty tag.
 */
package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.*;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.client.ClientKwamiBondData;
import com.beldebex.client.ClientKwamiHeldItemData;
import com.beldebex.client.KwamiKeyEvents;

import net.mcreator.nastyasmiraclestonesmod.client.gui.PlaggGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.client.gui.TikkyGUIScreen;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables.PlayerVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

import java.util.List;
import java.util.UUID;

/** The bond's lifecycle, retrieval, follow/no-clip/auto-carry, Nastya's variables, the screen panel and the recover key. */
class BondLifecycleTest {
    /**
     * Bonds are keyed by this id, so the same ResourceLocation must be used for setBond,
     * getBondPercent and the client lookups.
     */
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    /**
     * orElseThrow fails the test at once when the player has no bond capability, instead of
     * letting a null surface later.
     */
    private static KwamiBond bond(ServerPlayer player) {
        return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow();
    }

    /**
     * Spawns Tikki dx blocks out via host.spawn and records a bond tied to that entity at the
     * given percent; 100 is ally, 90 or 60 stay below it.
     */
    private static LivingEntity tikki(KwamiTestHost host, double dx, int percent) {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), dx);
        bond(host.player).setBond(TIKKI, tikki.m_20148_(), "Tikki", percent);
        return tikki;
    }

    private static PlayerVariables variables(ServerPlayer player) {
        return (PlayerVariables) player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).resolve().orElseThrow();
    }

    /**
     * Walks every slot index up to the inventory's reported size and stops at the first stack of
     * the item, so stack counts are ignored.
     */
    private static boolean holds(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(item)) return true;
        }
        return false;
    }

    /**
     * The screen is opened, rendered once and closed again with null, so no screen stays open for
     * later drawing or clicks; only the collected strings are returned.
     */
    private static List<String> drawnOn(net.minecraft.client.gui.screens.Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
        List<String> strings = Minecraft.m_91087_().renderScreen().strings();
        Minecraft.m_91087_().m_91152_(null);
        return strings;
    }

    @Test
    void bondIsSavedLoadedCopiedOnRespawnAndSyncedOnLoginRespawnAndDimensionChange() {
        KwamiTestHost host = KwamiTestHost.start();
        // Clears the client copy so the later client assertions can only pass through syncs made
        // in this test.
        ClientKwamiBondData.load(new CompoundTag());
        // A null entity is allowed here; only the stored percent is checked below.
        bond(host.player).setBond(TIKKI, null, "Tikki", 40);

        // Saved with the player and loaded into another player through the provider.
        CompoundTag saved = host.player.m_20240_(new CompoundTag());
        ServerPlayer other = host.server.joinPlayer("Adrien");
        // Loading the tag saved from the first player gives this player the same 40, showing the
        // bond travels with the player's saved data.
        other.m_20258_(saved);
        assertEquals(40, bond(other).getBondPercent(TIKKI));

        // Dimension change syncs the client.
        ServerLevel realm = host.server.m_129880_(MinecraftServer.STAND_IN_KWAMI_REALM);
        host.player.m_8999_(realm, 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        // The client reads 40 after the move into the realm level.
        assertEquals(40, ClientKwamiBondData.getBondPercent(TIKKI));

        // Respawn copies the bond to the new player and syncs it.
        bond(host.player).setBond(TIKKI, null, "Tikki", 70);
        // The bond is raised to 70 first so the respawn copy can be told apart from the earlier
        // 40.
        ServerPlayer respawned = host.server.m_6846_().m_11236_(host.player, false);
        assertEquals(70, bond(respawned).getBondPercent(TIKKI));
        assertEquals(70, ClientKwamiBondData.getBondPercent(TIKKI));

        // Login replaces whatever the client still held.
        host.server.leavePlayer(respawned);
        host.server.joinPlayer("Marinette");
        // Marinette joins with no bond, and the client drops to 0 instead of keeping the 70 left
        // from the respawned player.
        assertEquals(0, ClientKwamiBondData.getBondPercent(TIKKI));
    }

    @Test
    void allyKwamiBringsBackATossedMiraculousIntoTheCurioSlotShowingItHeldOnTheWay() {
        KwamiTestHost host = KwamiTestHost.start();
        // 100 percent makes Tikki an ally, the only rank that fetches a toss.
        LivingEntity tikki = tikki(host, 3.0D, 100);
        CuriosApi.setSlots(host.player, "necklace", 1);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));

        // The toss must produce an entity, or the loop below would only time out.
        assertNotNull(host.player.m_182294_(false));
        boolean shownHolding = false;
        // Up to 400 ticks, stopping as soon as the necklace slot is filled; the held flag is OR-ed
        // each tick, so one tick of Tikki shown carrying the Miraculous is enough.
        for (int i = 0; i < 400 && CuriosApi.getStack(host.player, "necklace", 0).m_41619_(); i++) {
            host.tick(1);
            shownHolding |= ClientKwamiHeldItemData.get(tikki.m_19879_()).m_150930_(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get());
        }
        assertTrue(shownHolding, "the client showed the kwami holding the Miraculous");
        assertFalse(CuriosApi.getStack(host.player, "necklace", 0).m_41619_());
        // Once delivered, the client no longer shows Tikki holding anything.
        assertTrue(ClientKwamiHeldItemData.get(tikki.m_19879_()).m_41619_());
        assertFalse(KwamiTestHost.keys(host.player).contains("message.kwami_plus.retrieve.no_curio_slot"));
    }

    // Death and no curio slot: a death drop is fetched at once and lands in the inventory.
    @Test
    void deathDropIsFetchedWithoutTheTossGraceAndGoesToTheInventoryWithoutACurioSlot() {
        KwamiTestHost host = KwamiTestHost.start();
        tikki(host, 3.0D, 100);
        // Zero necklace slots forces the inventory route and the no_curio_slot message.
        CuriosApi.setSlots(host.player, "necklace", 0);
        host.player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));

        host.player.dieStandIn();
        // 60 ticks is shorter than the 5 s (100-tick) toss grace, so passing here shows a death
        // drop skips the grace.
        host.tick(60);
        assertTrue(holds(host.player, NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        assertTrue(KwamiTestHost.keys(host.player).contains("message.kwami_plus.retrieve.no_curio_slot"));
    }

    // A toss stays on the ground for 5 s, and a friend under ally never fetches it.
    @Test
    void tossedMiraculousWaitsItsGraceAndOnlyAnAllyFetchesIt() {
        KwamiTestHost host = KwamiTestHost.start();
        // 90 percent is a friend, below ally, so this toss must stay put.
        LivingEntity tikki = tikki(host, 3.0D, 90);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        Entity dropped = host.player.m_182294_(false);
        // 200 ticks is well past the grace, so the friend had time to act and still left the
        // Miraculous alone.
        host.tick(200);
        assertTrue(dropped.m_6084_(), "a friend leaves the Miraculous where it lies");

        dropped.m_146870_();
        // Raising the same Tikki to 100 makes it an ally for the second toss.
        bond(host.player).setBond(TIKKI, tikki.m_20148_(), "Tikki", 100);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        dropped = host.player.m_182294_(false);
        // 90 ticks is still inside the 100-tick grace; the further 200 ticks below take it past,
        // after which the item is gone.
        host.tick(90);
        assertTrue(dropped.m_6084_(), "still on the ground within the grace");
        host.tick(200);
        assertFalse(dropped.m_6084_());
    }

    @Test
    void followMakesAFriendKwamiOrbitItsPlayer() {
        KwamiTestHost host = KwamiTestHost.start();
        // Eight blocks out, so the later within-4-blocks check can only pass if the kwami came in.
        LivingEntity tikki = tikki(host, 8.0D, 60);
        // The third argument is follow; 80 ticks gives the kwami time to close in before the first
        // sample.
        bond(host.player).updateSettings(TIKKI, true, true);
        host.tick(80);
        double first = horizontalDistance(tikki, host.player);
        Vec3 position = tikki.m_20182_();
        host.tick(40);
        // Both samples, 40 ticks apart, must be within 4 blocks horizontally, and the kwami must
        // have moved over 0.3 blocks between them, so standing still beside the player fails.
        assertTrue(first < 4.0D && horizontalDistance(tikki, host.player) < 4.0D, "stays in orbit: " + first);
        assertTrue(tikki.m_20182_().m_82554_(position) > 0.3D, "keeps circling");
    }

    /**
     * Compares only x and z, so the height the kwami circles at never counts.
     */
    private static double horizontalDistance(Entity a, Entity b) {
        double dx = a.m_20185_() - b.m_20185_();
        double dz = a.m_20189_() - b.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Test
    void noClipLetsAFollowingKwamiPassThroughAWallAndOffStopsIt() {
        // Each pass starts a fresh host, so the wall and the kwami of one run never reach the
        // other.
        for (boolean noClip : new boolean[] {true, false}) {
            KwamiTestHost host = KwamiTestHost.start();
            // A wall at x = 4 from y 60 to 71 and z -8 to 8 stands between the player and Tikki,
            // spawned at x offset 6.
            for (int y = 60; y < 72; y++) {
                for (int z = -8; z <= 8; z++) {
                    host.level.m_46597_(new BlockPos(4, y, z), Blocks.f_50069_.m_49966_());
                }
            }
            LivingEntity tikki = tikki(host, 6.0D, 60);
            bond(host.player).updateSettings(TIKKI, noClip, true);
            host.tick(100);
            // Ending at x < 4 means the kwami crossed the wall; that must hold exactly when no
            // clip is on.
            assertEquals(noClip, tikki.m_20185_() < 4.0D, "no clip " + noClip + " at " + tikki.m_20182_());
        }
    }

    @Test
    void bondedKwamiLeftMoreThan96BlocksAwayIsCarriedInTheInventory() {
        KwamiTestHost host = KwamiTestHost.start();
        // 95 blocks is just inside the 96-block limit.
        LivingEntity far = tikki(host, 95.0D, 60);
        host.tick(2);
        assertTrue(far.m_6084_(), "within 96 blocks it stays");
        // Moved to 100 blocks out, past 96, so on the next ticks the kwami becomes an inventory
        // item.
        far.m_6034_(host.player.m_20185_() + 100.0D, host.player.m_20186_(), host.player.m_20189_());
        host.tick(2);
        assertFalse(far.m_6084_());
        assertTrue(holds(host.player, BeldeBex.CARRIED_KWAMI.get()));
    }

    @Test
    void playerVariablesFollowWornMiraculousesAndHiddenKwamisAreShown() {
        KwamiTestHost host = KwamiTestHost.start();
        PlayerVariables variables = variables(host.player);
        // Both hide flags are set first so the test can see the worn Miraculous clear them.
        variables.Tikki_Hide = true;
        variables.Tikki_Sad_Hide = true;
        host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2.0D);
        CuriosApi.setStack(host.player, "necklace", 0, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // Five ticks let the server pick up the necklace stack before the variables are read.
        host.tick(5);
        assertTrue(variables.ladybug_miraculous_equiped);
        assertEquals("ladybug", variables.main_miraculous);
        assertFalse(variables.Tikki_Hide);
        assertFalse(variables.Tikki_Sad_Hide);

        CuriosApi.setStack(host.player, "necklace", 0, ItemStack.f_41583_);
        host.tick(5);
        assertFalse(variables.ladybug_miraculous_equiped);
        // With the necklace emptied, the main Miraculous goes back to the empty string rather than
        // keeping "ladybug".
        assertEquals("", variables.main_miraculous);
    }

    @Test
    void kwamiScreensShowTheBondPanelAndStolenForAnotherPlayersMiraculous() {
        KwamiTestHost host = KwamiTestHost.start();
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 6));
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1.0D);
        // Six essences at 10 percent each bring Tikki to 60, which the screen labels Friend.
        for (int i = 0; i < 6; i++) {
            host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        }
        List<String> tikkiScreen = drawnOn(new TikkyGUIScreen());
        assertTrue(tikkiScreen.containsAll(List.of("Bond 60%", "Friend")), tikkiScreen.toString());

        ItemStack stolen = new ItemStack(NastyasMiracleStonesModModItems.BLACK_RING.get());
        // Ownership is written for a random UUID named Adrien, so the ring belongs to someone
        // other than the host player.
        KwamiBondOwnership.write(stolen.m_41784_(), UUID.randomUUID(), "Adrien", new ResourceLocation("nastyas_miracle_stones_mod", "plagg"));
        host.player.m_150109_().m_36054_(stolen.m_41777_());
        List<String> plaggScreen = drawnOn(new PlaggGUIScreen());
        assertTrue(plaggScreen.containsAll(List.of("Stolen", "Cannot Bond")), plaggScreen.toString());
        // The inventory copy is cleared so the last check sees only the ring worn in the curio
        // slot.
        host.player.m_150109_().m_6211_();
        CuriosApi.setStack(host.player, "ring", 0, stolen);
        assertTrue(drawnOn(new PlaggGUIScreen()).contains("Stolen"), "worn in a curio slot too");
    }

    // The player's own Miraculous, or any bond above zero, is never shown stolen.
    @Test
    void ownMiraculousOrABondAboveZeroIsNotShownStolen() {
        KwamiTestHost host = KwamiTestHost.start();
        ResourceLocation plagg = new ResourceLocation("nastyas_miracle_stones_mod", "plagg");
        ItemStack own = new ItemStack(NastyasMiracleStonesModModItems.BLACK_RING.get());
        // Ownership is the host player's own UUID, so with no bond the ring reads Bond 0% and Not
        // Bonded rather than Stolen.
        KwamiBondOwnership.write(own.m_41784_(), host.player.m_20148_(), "Marinette", plagg);
        CuriosApi.setStack(host.player, "ring", 0, own);
        assertTrue(drawnOn(new PlaggGUIScreen()).containsAll(List.of("Bond 0%", "Not Bonded")));

        // The owner now differs, but a bond of 30 is enough to show Warming Up instead of Stolen.
        KwamiBondOwnership.write(own.m_41784_(), UUID.randomUUID(), "Adrien", plagg);
        bond(host.player).setBond(plagg, null, "Plagg", 30);
        // The bond is sent to the client before the screen is drawn.
        KwamiBondNetwork.syncTo(host.player, bond(host.player));
        assertTrue(drawnOn(new PlaggGUIScreen()).containsAll(List.of("Bond 30%", "Warming Up")));
    }

    @Test
    void recoverKeyTurnsTheHeldMiraculousActiveOrExplainsWhyNot() {
        KwamiTestHost host = KwamiTestHost.start();
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // The first press turns the held red Miraculous into the active item; the second finds it
        // already active; the third is refused because the player is transformed.
        pressRecover(host);
        assertTrue(host.player.m_21205_().m_150930_(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        pressRecover(host);
        variables(host.player).is_player_transformed = true;
        pressRecover(host);
        // One ordered list proves each press produced exactly one message, in the order of the
        // three cases.
        assertEquals(List.of("message.kwami_plus.hidden_recovery.recovered", "message.kwami_plus.hidden_recovery.already_active",
                "message.kwami_plus.hidden_recovery.transformed"), KwamiTestHost.keys(host.player));
    }

    /**
     * A press and release followed by one tick, so the server has handled the key before anything
     * is asserted.
     */
    private static void pressRecover(KwamiTestHost host) {
        Minecraft.m_91087_().pressKey(KwamiKeyEvents.RECOVER_KWAMI_KEY);
        Minecraft.m_91087_().releaseKey(KwamiKeyEvents.RECOVER_KWAMI_KEY);
        host.tick(1);
    }

    // KwamiNoClipSafety through its callers: a hidden kwami is moved back only after 20 ticks, and
    // never to a reference point that is itself inside blocks.
    @Test
    void noClipKwamiStuckInsideBlocksIsBroughtBackToItsPlayerOnlyAfterASecondAndOnlyToAClearSpot() {
        KwamiTestHost host = KwamiTestHost.start();
        LivingEntity tikki = tikki(host, 5.0D, 60);
        // Four stacked blocks, from one below to two above Tikki's position, bury it.
        for (int dy = -1; dy <= 2; dy++) {
            host.level.m_46597_(tikki.m_20183_().m_6630_(dy), Blocks.f_50069_.m_49966_());
        }
        host.tick(10);
        // After 10 ticks, under the 20-tick limit, it has not been moved yet.
        assertTrue(tikki.m_20185_() > 4.0D, "passing through is fine for a while");
        host.tick(15);
        // After 25 ticks in all, past 20, it sits within 1 block of the player horizontally.
        assertTrue(horizontalDistance(tikki, host.player) < 1.0D, "moved to its player at " + tikki.m_20182_());

        host = KwamiTestHost.start();
        tikki = tikki(host, 5.0D, 60);
        // This time the player's own position is buried the same way, so the reference point is
        // inside blocks.
        for (BlockPos pos : new BlockPos[] {tikki.m_20183_(), host.player.m_20183_()}) {
            for (int dy = -1; dy <= 2; dy++) {
                host.level.m_46597_(pos.m_6630_(dy), Blocks.f_50069_.m_49966_());
            }
        }
        host.tick(30);
        // Even after 30 ticks the kwami stays near x = 5 instead of being moved into the blocks
        // around the player.
        assertTrue(tikki.m_20185_() > 4.0D, "not moved into the blocks around its player");
    }

    @Test
    void uncontrolledNoClipKwamiFloatsInsteadOfSinking() {
        KwamiTestHost host = KwamiTestHost.start();
        // The no-clipping game rule is switched on, and the Tikki below is spawned with no bond.
        host.level.m_46469_().m_46170_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING).m_46246_(true, host.server);
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2.0D);
        Vec3 start = tikki.m_20182_();
        // A downward push of 0.5 with 0.3 sideways; after one tick the height may drop no more
        // than 0.01, while x must gain over 0.2.
        tikki.m_20256_(new Vec3(0.3D, -0.5D, 0.0D));
        host.tick(1);
        assertTrue(tikki.f_19794_ && tikki.m_20068_(), "no-clipping without gravity");
        assertTrue(tikki.m_20186_() >= start.f_82480_ - 0.01D, "sank to " + tikki.m_20186_());
        assertTrue(tikki.m_20185_() > start.f_82479_ + 0.2D, "sideways motion kept");
    }
}
