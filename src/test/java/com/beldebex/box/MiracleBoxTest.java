/*
 * Drives Miracle Box features end to end through a shared test host, one player and a box at (2,
 * 64, 0): placing and claiming boxes, calling a kwami out with a kwagatama, a kwami's outing to a
 * chest, and the three delivery requests (Return to Box, Return to Player, Send to Player). The
 * helpers either act as the player, by putting an item in the main hand and using it on the box,
 * or reach into the box's container slots directly. Each result is checked through the translation
 * keys the player received (`keys()`), entity lists and persistent-data tags. Tests that wait on
 * movement tick one at a time up to a cap, so a failure shows up as a failed assertion rather than
 * a hang.
 */
package com.beldebex.box;

import static org.junit.jupiter.api.Assertions.*;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import net.mcreator.nastyasmiraclestonesmod.block.MiracleBoxBlock;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;
import top.theillusivec4.curios.api.CuriosApi;
import org.junit.jupiter.api.Test;

import java.util.List;

class MiracleBoxTest {
    /**
     * Kwami id passed to the bond network requests and used as the key for ownership data.
     */
    static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    /**
     * JUnit makes a new test instance for each test method, so every test starts with its own host
     * and player.
     */
    final KwamiTestHost host = KwamiTestHost.start();
    /**
     * The box's x of 2 is what the first test expects the player's return-box X to be.
     */
    final BlockPos boxPos = new BlockPos(2, 64, 0);

    /** The player places a Miracle Box by hand at boxPos. */
    BlockEntity placeBox() {
        // The box item must be in the main hand before the use call, because the use call names
        // MAIN_HAND.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.MIRACLE_BOX.get()));
        host.player.useItemOnStandIn(boxPos, Direction.UP, InteractionHand.MAIN_HAND);
        // Reads the block entity back from the level at boxPos, so callers get what placement
        // actually created there.
        return host.level.m_7702_(boxPos);
    }

    /**
     * Places the box as the player and then writes the Miraculous straight into slot 0, skipping
     * any menu.
     */
    BlockEntity placeBoxWith(Item miraculous) {
        BlockEntity box = placeBox();
        ((Container) box).m_6836_(0, new ItemStack(miraculous));
        return box;
    }

    /**
     * Uses a kwagatama on the top face of the box, which is how a box call is started.
     */
    void clickBox(RegistryObject<Item> kwagatama) {
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(kwagatama.get()));
        host.player.useItemOnStandIn(boxPos, Direction.UP, InteractionHand.MAIN_HAND);
    }

    List<Entity> tikkis() {
        // Keeps only entities whose type is exactly the Tikki type, so other kwamis and items are
        // ignored.
        return host.level.standInEntities().stream().filter(e -> e.m_6095_() == NastyasMiracleStonesModModEntities.TIKKI.get()).toList();
    }

    List<String> keys() {
        return KwamiTestHost.keys(host.player);
    }

    Entity spawnTikki(double dx) {
        return host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), dx);
    }

    boolean playerHas(Item item) {
        return has(host.player, item);
    }

    ItemStack boxSlot(int slot) {
        return ((Container) host.level.m_7702_(boxPos)).m_8020_(slot);
    }

    void boxSlotSet(int slot, ItemStack stack) {
        ((Container) host.level.m_7702_(boxPos)).m_6836_(slot, stack);
    }

    /**
     * Sets the mod's transformed flag directly; if the player has no such capability, ifPresent
     * does nothing.
     */
    static void transform(ServerPlayer player, boolean transformed) {
        player.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v -> v.is_player_transformed = transformed);
    }

    /**
     * Scans every inventory slot for a stack of the given item, regardless of its count.
     */
    static boolean has(ServerPlayer player, Item item) {
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(item)) return true;
        return false;
    }

    /** Bonds the player with a Tikki standing dx blocks away, through Kwami Essence, and returns it. */
    Entity bondedTikki(double dx) {
        Entity tikki = spawnTikki(dx);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get()));
        // Interacting with the Tikki while holding Kwami Essence forms the bond.
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // Clears the messages the bonding produced, so later `keys()` checks see only messages
        // from the test itself.
        host.player.receivedMessages.clear();
        return tikki;
    }

    // A placed box records its owner and return box; the owner's periodic scan claims an unowned one.
    @Test
    void placingBoxRecordsOwnerAndScanClaimsUnownedBox() {
        BlockEntity box = placeBox();
        // The owner is stored as the player's UUID under BeldeBexOwner, and the player's data
        // stores the return box's x (2).
        assertEquals(host.player.m_20148_(), box.getPersistentData().m_128342_("BeldeBexOwner"));
        assertEquals(2, host.player.getPersistentData().m_128451_("BeldeBexReturnBoxX"));

        BlockPos other = new BlockPos(-3, 64, 4);
        // This second box is set straight into the level rather than placed by a player, so it
        // starts with no owner tag.
        host.level.m_46597_(other, NastyasMiracleStonesModModBlocks.MIRACLE_BOX.get().m_49966_());
        assertFalse(host.level.m_7702_(other).getPersistentData().m_128403_("BeldeBexOwner"));
        // 160 ticks gives the owner's periodic scan time to run and claim the unowned box.
        host.tick(160);
        assertEquals(host.player.m_20148_(), host.level.m_7702_(other).getPersistentData().m_128342_("BeldeBexOwner"));
    }

    // The kwagatama on your box opens it and calls the kwami out; a second call while it is out is refused.
    @Test
    void kwagatamaOnBoxCallsKwami() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        clickBox(BeldeBex.TIKKI_KWAGATAMA);
        assertEquals(List.of("message.kwami_plus.box_call.called"), keys());
        // A non-zero ANIMATION value on the box's block state shows that the call opened the box.
        assertNotEquals(0, host.level.m_8055_(boxPos).m_61143_(MiracleBoxBlock.ANIMATION));
        assertEquals(1, tikkis().size());
        clickBox(BeldeBex.TIKKI_KWAGATAMA);
        // Index 1 is the second message, sent by the repeated call while Tikki is still out.
        assertEquals("message.kwami_plus.box_call.already_out", keys().get(1));
        // The two player menu fields still match, which shows the refused call opened no box menu.
        assertEquals(host.player.f_36095_, host.player.f_36096_);
    }

    // Box call refusals: Miraculous missing, a kwami boxes cannot hold, haywire; the box is not opened.
    @Test
    void boxCallRefusals() {
        placeBox();
        // The box is empty at this point, so this call is refused with missing_miraculous.
        clickBox(BeldeBex.TIKKI_KWAGATAMA);
        // The Luuna kwagatama gives unsupported_kwami: boxes do not hold that kwami.
        clickBox(BeldeBex.LUUNA_KWAGATAMA);
        assertEquals(List.of("message.kwami_plus.box_call.missing_miraculous", "message.kwami_plus.box_call.unsupported_kwami"), keys());
        KwamiBondNetwork.sendStartKwamiHaywire(TIKKI);
        // Clears the haywire-start messages so only the refusal key is left.
        host.player.receivedMessages.clear();
        try {
            clickBox(BeldeBex.TIKKI_KWAGATAMA);
        } finally {
            // Stops the haywire in finally, so it is ended even when the click throws.
            host.server.runCommand("kwamihaywire stop");
        }
        assertEquals(List.of("message.kwami_plus.kwagatama.haywire_active"), keys());
        assertEquals(host.player.f_36095_, host.player.f_36096_);
    }

    // On another player's box the kwagatama calls nothing and the box opens as usual.
    @Test
    void someoneElsesBoxJustOpens() {
        // The second player places the box, so it belongs to them and not to the host player.
        var adrien = host.server.joinPlayer("Adrien");
        adrien.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(NastyasMiracleStonesModModItems.MIRACLE_BOX.get()));
        adrien.useItemOnStandIn(boxPos, Direction.UP, InteractionHand.MAIN_HAND);
        ((Container) host.level.m_7702_(boxPos)).m_6836_(0, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        clickBox(BeldeBex.TIKKI_KWAGATAMA);
        // No message, no Tikki and a changed menu field together show the box just opened, as a
        // plain click would.
        assertEquals(List.of(), keys());
        assertTrue(tikkis().isEmpty());
        assertNotEquals(host.player.f_36095_, host.player.f_36096_);
    }

    // A kwami emerges on its own, eats one liked food from a nearby chest and goes back into the box.
    @Test
    void boxKwamiOutingEatsFromChestAndReturns() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        BlockPos chestPos = new BlockPos(6, 64, 0);
        host.level.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
        ((Container) host.level.m_7702_(chestPos)).m_6836_(0, new ItemStack(NastyasMiracleStonesModModItems.RED_MACARON.get(), 3));
        // Waits up to 8000 ticks for Tikki to come out on its own, without any kwagatama.
        for (int i = 0; i < 8000 && tikkis().isEmpty(); i++) host.tick(1);
        Entity tikki = tikkis().get(0);
        // Tikki first appears near the box's centre column (x 2.5, z 0.5), at a height of 64.7.
        assertTrue(tikki.m_20182_().m_82557_(new Vec3(2.5D, 64.7D, 0.5D)) < 1.0D);
        for (int i = 0; i < 3000 && !tikki.m_213877_(); i++) host.tick(1);
        assertTrue(tikki.m_213877_());
        // The chest started with 3 liked macarons, so 2 left means Tikki ate exactly one.
        assertEquals(2, ((Container) host.level.m_7702_(chestPos)).m_8020_(0).m_41613_());
        assertTrue(tikki.getPersistentData().m_128471_("BeldeBexHasEaten"));
        assertTrue(tikkis().isEmpty());
    }

    // The kwami of a box that is gone is discarded.
    @Test
    void kwamiOfRemovedBoxIsDiscarded() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        clickBox(BeldeBex.TIKKI_KWAGATAMA);
        host.tick(5);
        assertEquals(1, tikkis().size());
        // Removes the box block; the called Tikki should be discarded within the next 2 ticks.
        host.level.m_7471_(boxPos, false);
        host.tick(2);
        assertTrue(tikkis().isEmpty());
    }

    // Return to Box: the kwami takes the Miraculous from the player and puts its active form in the box.
    @Test
    void returnToBoxCarriesMiraculousIntoBox() {
        placeBox();
        // The player carries the red form; the box should end up holding the active form.
        host.player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // Tikki spawns 4 blocks on the side away from the box, so it has to travel to carry the
        // Miraculous.
        Entity tikki = spawnTikki(-4);
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        assertEquals(List.of("message.kwami_plus.kwagatama.return_started"), keys());
        for (int i = 0; i < 600 && !tikki.m_213877_(); i++) host.tick(1);
        assertTrue(tikki.m_213877_());
        assertFalse(playerHas(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        assertEquals(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get(), boxSlot(0).m_41720_());
    }

    // A box over 128 blocks away gets the Miraculous directly.
    @Test
    void returnToFarBoxGoesStraightIn() {
        placeBox();
        // Moves the player to x 200.5; the box at x 2 is then 198.5 blocks away, over the
        // 128-block limit.
        host.player.m_6021_(200.5D, 64.0D, 0.5D);
        host.player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        Entity tikki = spawnTikki(2);
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        assertEquals(List.of("message.kwami_plus.kwagatama.return_started"), keys());
        // Checked with no ticks in between: for a far box, Tikki is removed and the box filled
        // inside the request itself.
        assertTrue(tikki.m_213877_());
        assertEquals(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get(), boxSlot(0).m_41720_());
    }

    // Return to Box refusals, each with its key.
    @Test
    void returnToBoxRefusals() {
        // Each request below sends one refusal, and the final assertion expects the six keys in
        // the order the requests are made. This first one comes before any box exists, giving
        // no_box.
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        placeBox();
        // Another item in slot 0 gives box_full, so slot 0 is the slot a return needs free.
        boxSlotSet(0, new ItemStack(Items.f_41910_));
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        boxSlotSet(0, ItemStack.f_41583_);
        // An active Miraculous in slot 3 gives already_in_box, so slots other than 0 are checked
        // too.
        boxSlotSet(3, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        boxSlotSet(3, ItemStack.f_41583_);
        // The box is now usable but the player has no Miraculous, giving no_miraculous.
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        host.player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // The player now has the Miraculous but no Tikki has been spawned, giving no_kwami_out.
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        transform(host.player, true);
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        assertEquals(List.of("no_box", "box_full", "already_in_box", "no_miraculous", "no_kwami_out", "transformed")
                .stream().map(k -> "message.kwami_plus.kwagatama." + k).toList(), keys());
    }

    // Return to Player brings the Miraculous from the box to a curio slot; once carried, the kwami is recalled.
    @Test
    void returnToPlayerBringsMiraculousToCurioSlot() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        // Gives the player one necklace curio slot, which the delivery fills.
        CuriosApi.setSlots(host.player, "necklace", 1);
        host.player.m_6021_(-10.5D, 64.0D, 0.5D);
        KwamiBondNetwork.sendReturnMiraculousToPlayer(TIKKI);
        assertEquals(List.of("message.kwami_plus.kwagatama.delivery_started_self"), keys());
        // The box slot is emptied as soon as the request is made, before Tikki has walked
        // anywhere.
        assertTrue(boxSlot(0).m_41619_());
        for (int i = 0; i < 600 && CuriosApi.getStack(host.player, "necklace", 0).m_41619_(); i++) host.tick(1);
        // The necklace receives the red form, although the box held the active form.
        assertEquals(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get(), CuriosApi.getStack(host.player, "necklace", 0).m_41720_());
        Entity tikki = tikkis().get(0);
        assertTrue(tikki.m_20270_(host.player) < 3.0F);

        // Moves the player 21 blocks away; since the Miraculous is already carried, the same
        // request now recalls the kwami.
        host.player.m_6021_(10.5D, 64.0D, 0.5D);
        KwamiBondNetwork.sendReturnMiraculousToPlayer(TIKKI);
        assertEquals("message.kwami_plus.kwagatama.recall_started", keys().get(1));
        host.tick(200);
        assertTrue(tikki.m_20270_(host.player) < 3.0F);
    }

    // Send to Player: both players are told; the Miraculous lands in the inventory when no curio slot is free.
    @Test
    void sendToPlayerCarriesMiraculousToNamedPlayer() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        adrien.m_6021_(-8.5D, 64.0D, 0.5D);
        // Sends the Miraculous to the second player by name; that player has no curio slot set up.
        KwamiBondNetwork.sendMiraculousToPlayer(TIKKI, "Adrien");
        assertEquals(List.of("message.kwami_plus.kwagatama.delivery_started_other"), keys());
        assertEquals(List.of("message.kwami_plus.kwagatama.delivery_incoming"), KwamiTestHost.keys(adrien));
        for (int i = 0; i < 600 && !has(adrien, NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()); i++) host.tick(1);
        assertTrue(has(adrien, NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // With no curio slot, the item goes into the inventory and the receiver gets a
        // no_curio_slot notice as their second message.
        assertEquals("message.kwami_plus.retrieve.no_curio_slot", KwamiTestHost.keys(adrien).get(1));
        assertTrue(boxSlot(0).m_41619_());
    }

    // Send to Player refusals: blank, unknown, transformed and other-dimension targets; the box keeps the Miraculous.
    @Test
    void sendToPlayerRefusals() {
        placeBoxWith(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get());
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        // The requests run in the order of the expected keys: a whitespace-only name gives
        // target_blank and an unknown name gives target_missing.
        KwamiBondNetwork.sendMiraculousToPlayer(TIKKI, "  ");
        KwamiBondNetwork.sendMiraculousToPlayer(TIKKI, "Nobody");
        transform(adrien, true);
        KwamiBondNetwork.sendMiraculousToPlayer(TIKKI, "Adrien");
        transform(adrien, false);
        // Moves the target into another dimension after clearing the transformed flag, so only the
        // dimension check can refuse.
        adrien.m_8999_(host.server.standInAddLevel(Level.f_46429_), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        KwamiBondNetwork.sendMiraculousToPlayer(TIKKI, "Adrien");
        assertEquals(List.of("target_blank", "target_missing", "target_transformed", "target_dimension")
                .stream().map(k -> "message.kwami_plus.kwagatama." + k).toList(), keys());
        assertFalse(boxSlot(0).m_41619_());
        // No Tikki spawned by any of the refused sends.
        assertTrue(tikkis().isEmpty());
    }

    // Picking up a Miraculous makes its kwami the carrier's companion, which keeps near.
    @Test
    void pickingUpMiraculousMakesKwamiCompanion() {
        Entity tikki = spawnTikki(6);
        // Drops the red Miraculous as an item at the player's position, so the player picks it up
        // within 15 ticks.
        host.level.m_7967_(new ItemEntity(host.level, 0.5D, 64.0D, 0.5D, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get())));
        host.tick(15);
        assertTrue(playerHas(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // Picking the item up writes the player's UUID into Tikki's data as BeldeBexCarrierOwner.
        assertEquals(host.player.m_20148_(), tikki.getPersistentData().m_128342_("BeldeBexCarrierOwner"));
        // Moves the player 12 blocks away; after 200 ticks the companion Tikki must be within 4
        // blocks.
        host.player.m_6021_(12.5D, 64.0D, 0.5D);
        host.tick(200);
        assertTrue(tikki.m_20270_(host.player) < 4.0F, "distance " + tikki.m_20270_(host.player));
    }

    // A stolen Miraculous keeps its owner through conversion and on new kwamis; the owner's kwami meets a force field that removes itself.
    @Test
    void stolenMiraculousKeepsOwnerAndForceFieldBlocksKwami() {
        placeBox();
        bondedTikki(3);
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        adrien.m_6021_(6.5D, 64.0D, 0.5D);
        ItemStack stolen = new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get());
        // Writes the host player as owner into the stack's tag before the second player takes it,
        // so this stack is the stolen one.
        KwamiBondOwnership.write(stolen.m_41784_(), host.player.m_20148_(), "Marinette", TIKKI);
        adrien.m_150109_().m_36054_(stolen);
        host.tick(5);
        // Replaces the stolen stack in slot 0 with an untagged active form; after 5 ticks the
        // owner must be on that new stack as well.
        adrien.m_150109_().m_6836_(0, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        host.tick(5);
        assertEquals(host.player.m_20148_(), KwamiBondOwnership.read(adrien.m_150109_().m_8020_(0).m_41783_(), TIKKI).orElseThrow().ownerId());
        // A Tikki spawned while the stolen Miraculous is held also gets the original owner in its
        // data.
        Entity spawned = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 7);
        assertEquals(host.player.m_20148_(), KwamiBondOwnership.read(spawned.getPersistentData(), TIKKI).orElseThrow().ownerId());

        // The owner's Return to Box is answered with stolen_protected, and the holder is told
        // stolen_barrier.
        KwamiBondNetwork.sendReturnMiraculous(TIKKI);
        assertEquals(List.of("message.kwami_plus.kwagatama.stolen_protected"), keys());
        assertEquals(List.of("message.kwami_plus.kwagatama.stolen_barrier"), KwamiTestHost.keys(adrien));
        List<Entity> fields = host.level.standInEntities().stream().filter(e -> e instanceof KwamiForceFieldEntity).toList();
        assertEquals(1, fields.size());
        // The single force field must be within 1.5 blocks of a Tikki, blocking it.
        assertTrue(tikkis().stream().anyMatch(t -> fields.get(0).m_20270_(t) < 1.5F));
        host.tick(40);
        // After 40 ticks the force field removes itself.
        assertTrue(fields.get(0).m_213877_());
        assertTrue(host.level.standInEntities().stream().noneMatch(e -> e instanceof KwamiForceFieldEntity));
    }

    // After death the companion kwami is recalled to the respawned player.
    @Test
    void deathRecallsCompanionKwamiToRespawnedPlayer() {
        Entity tikki = bondedTikki(3);
        CuriosApi.setStack(host.player, "necklace", 0, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get()));
        // Puts the player at x 40.5 and Tikki 2 blocks further, so the recall has distance to
        // cover after respawn.
        host.player.m_6021_(40.5D, 64.0D, 0.5D);
        tikki.m_6021_(42.5D, 65.0D, 0.5D);
        host.player.dieStandIn();
        // Respawning yields a new ServerPlayer object; distances are then measured to that object,
        // not to the dead one.
        ServerPlayer respawned = host.server.m_6846_().m_11236_(host.player, false);
        // The recall flag is set on Tikki by the time the respawn call returns, before any tick.
        assertTrue(tikki.getPersistentData().m_128471_("BeldeBexRecallingToPlayer"));
        host.tick(200);
        assertTrue(tikki.m_20270_(respawned) < 3.0F, "distance " + tikki.m_20270_(respawned));
    }
}
