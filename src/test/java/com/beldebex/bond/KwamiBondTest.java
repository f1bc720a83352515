/*
 * Checks the bond actions a player performs: feeding essence, swapping a treat for a new
 * kwagatama, the sneak behaviour screen, shoulder perching, the freeze key, the /kwamibond and
 * /kwami bond commands, ownership by another player and the folding of variant kwamis and name
 * aliases onto one base kwami. Every test gets a fresh host after the client and the network
 * record are reset, so open screens, key state and sent packets never carry over. Results are read
 * mainly as the ordered translation keys returned by keys(player), plus inventory counts, client
 * data holders and the last bond sync sent. Helpers feed a kwami N essences by N interactions,
 * press a key and tick once, and count an item over all inventory slots.
 */
package com.beldebex.bond;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.client.ClientKwamiBondData;
import com.beldebex.client.ClientKwamiPerchData;
import com.beldebex.client.KwamiBehaviorScreen;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.network.StandInNetwork;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.beldebex.KwamiTestHost.keys;
import static org.junit.jupiter.api.Assertions.*;

class KwamiBondTest {
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    /**
     * Prefix of every chat message key; CMD below is the prefix for command replies.
     */
    private static final String MSG = "message.kwami_plus.";
    private static final String CMD = "commands.kwami_plus.kwamibond.";

    private KwamiTestHost host;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // Reset before the new host starts, so an earlier test's screen or queued packets cannot
        // satisfy this test's assertions.
        Minecraft.reset();
        StandInNetwork.reset();
        host = KwamiTestHost.start();
        player = host.player;
    }

    // Essence grows the bond by 10, uses one essence, and the kwagatama comes at ally.
    @Test
    void essenceGrowsTheBondToAllyAndSyncsTheClient() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        // 12 essences, so after 10 uses the hand still holds 2 and the count check below is
        // meaningful.
        hold(BeldeBex.KWAMI_ESSENCE.get(), 12);
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // The off-hand try must neither add bond nor use essence: one use gives 10 percent and
        // leaves 11.
        player.interactOnStandIn(tikki, InteractionHand.OFF_HAND);  // the client may try the off hand too
        assertEquals(10, ClientKwamiBondData.getBondPercent(TIKKI));
        assertEquals(11, player.m_21205_().m_41613_());
        // Nine more uses bring the total to 10 uses and 100 percent: created at 10, friend at 50,
        // ally at 100, progress at every other step.
        for (int i = 0; i < 9; i++) {
            player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        }
        String progress = MSG + "bond.progress";
        assertEquals(List.of(MSG + "bond.created", progress, progress, progress, MSG + "bond.friend",
                progress, progress, progress, progress, MSG + "bond.ally"), keys(player));
        assertEquals(2, player.m_21205_().m_41613_());
        assertEquals(100, ClientKwamiBondData.getBondPercent(TIKKI));
        assertEquals(1, count(BeldeBex.TIKKI_KWAGATAMA.get()));
    }

    // An ally's own Delicious treat gives a new kwagatama; wrong treat and a bond under 100 are refused.
    @Test
    void deliciousTreatReplacesTheKwagatamaOfAnAlly() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        LivingEntity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2);
        // Ten feedings make Tikki an ally holding the one kwagatama; Plagg stays unbonded.
        feed(tikki, 10);
        player.receivedMessages.clear();
        player.m_150109_().f_35977_ = 1;  // the ally's kwagatama stays in slot 0

        hold(BeldeBex.DELICIOUS_PLAGG_CAMEMBERT.get(), 1);
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // The Camembert is Plagg's treat: offered to Tikki it is the wrong treat, and Plagg
        // refuses because its bond is below 100.
        player.interactOnStandIn(plagg, InteractionHand.MAIN_HAND);
        assertEquals(1, player.m_21205_().m_41613_(), "a refused treat is kept");
        hold(BeldeBex.DELICIOUS_TIKKI_MACARON.get(), 1);
        // The macaron is Tikki's own treat, so it is used up and a second kwagatama is added
        // beside the first.
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);

        assertEquals(List.of(MSG + "kwagatama.replacement_wrong_treat", MSG + "kwagatama.replacement_locked",
                MSG + "kwagatama.replacement_given"), keys(player));
        assertEquals(0, count(BeldeBex.DELICIOUS_TIKKI_MACARON.get()));
        assertEquals(2, count(BeldeBex.TIKKI_KWAGATAMA.get()));
    }

    // Sneak-right-click a friend opens the behaviour screen; its buttons save on the server and sync back.
    @Test
    void behaviourScreenOpensForAFriendAndItsButtonsSaveTheSettings() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        LivingEntity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2);
        // Five feedings reach 50 percent (friend); four leave Plagg at 40, below friend.
        feed(tikki, 5);
        feed(plagg, 4);
        player.receivedMessages.clear();
        player.m_20260_(true);

        player.interactOnStandIn(plagg, InteractionHand.MAIN_HAND);
        // Under friend the screen is refused with behavior.locked and no screen opens.
        assertEquals(List.of(MSG + "behavior.locked"), keys(player));
        assertNull(Minecraft.m_91087_().f_91080_);

        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        assertInstanceOf(KwamiBehaviorScreen.class, Minecraft.m_91087_().f_91080_);
        // The screen starts with No Clip ON and Follow OFF, so each click flips one setting.
        Minecraft.m_91087_().clickMouse(160, 90, 0);   // No Clip: ON -> OFF
        Minecraft.m_91087_().clickMouse(160, 120, 0);  // Follow: OFF -> ON
        assertNotNull(Minecraft.m_91087_().f_91080_.widgetWithText("No Clip: OFF"));
        assertNotNull(Minecraft.m_91087_().f_91080_.widgetWithText("Follow: ON"));

        KwamiBond.Entry saved = bond(player).getBond(TIKKI).orElseThrow();
        assertFalse(saved.noClipEnabled());
        assertTrue(saved.followEnabled());
        KwamiBond synced = new KwamiBond();
        // Loading the latest sync packet into an empty KwamiBond must give the same entry the
        // server saved, so the client receives the changed settings.
        synced.load(lastSync(player).tag());
        assertEquals(saved, synced.getBond(TIKKI).orElseThrow());
    }

    // Sneak-left-click perches bonded kwamis in slots 0, 1, 2, refuses a fourth, removes a perched one.
    @Test
    void sneakAttackPerchesBondedKwamisOnThreeSlots() {
        List<LivingEntity> bonded = List.of(
                host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1),
                host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 1.5),
                host.spawn(NastyasMiracleStonesModModEntities.TRIXX.get(), 2),
                host.spawn(NastyasMiracleStonesModModEntities.POLLEN.get(), 2.5));
        LivingEntity wayzz = host.spawn(NastyasMiracleStonesModModEntities.WAYZZ.get(), 3);
        // One essence each bonds all four kwamis; Wayzz stays unbonded.
        bonded.forEach(kwami -> feed(kwami, 1));
        player.receivedMessages.clear();
        player.m_20260_(true);

        for (int slot = 0; slot < 3; slot++) {
            LivingEntity kwami = bonded.get(slot);
            // Each perching hit returns false, and the client records the perch for this player in
            // slots 0, 1 and 2 in spawn order.
            assertFalse(player.attackStandIn(kwami));
            assertEquals(new ClientKwamiPerchData.Perch(player.m_20148_(), slot), ClientKwamiPerchData.get(kwami.m_19879_()).orElseThrow());
        }
        float health = bonded.get(3).m_21223_();
        player.attackStandIn(bonded.get(3));
        // The fourth kwami is refused with perch.full, and its health is unchanged by the sneak
        // hit.
        assertEquals(health, bonded.get(3).m_21223_(), "a sneak hit never hurts a kwami");
        assertTrue(ClientKwamiPerchData.get(bonded.get(3).m_19879_()).isEmpty());
        // Hitting a perched kwami again removes it, freeing slot 1.
        player.attackStandIn(bonded.get(1));
        assertTrue(ClientKwamiPerchData.get(bonded.get(1).m_19879_()).isEmpty());
        // Wayzz has no bond, so perching answers perch.locked.
        player.attackStandIn(wayzz);

        String added = MSG + "perch.added";
        assertEquals(List.of(added, added, added, MSG + "perch.full", MSG + "perch.removed", MSG + "perch.locked"), keys(player));
    }

    // K freezes the nearest kwami whose Miraculous the player has, again unfreezes, none near says so.
    @Test
    void freezeKeyTogglesTheNearestKwami() {
        KeyMapping freeze = freezeKey();
        // 75 is the code of the K key named in the comment above.
        assertEquals(75, freeze.getKeyCode());

        // The first press comes before any kwami exists, giving freeze.no_kwami.
        pressAndTick(freeze);
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2);
        // Plagg is nearer, but only the ladybug Miraculous is in the inventory, so Tikki is the
        // one frozen.
        host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 1);
        player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        pressAndTick(freeze);
        assertTrue(tikki.getPersistentData().m_128471_("BeldeBexFrozen"));
        pressAndTick(freeze);
        assertFalse(tikki.getPersistentData().m_128471_("BeldeBexFrozen"));

        assertEquals(List.of(MSG + "freeze.no_kwami", MSG + "freeze.enabled", MSG + "freeze.disabled"), keys(player));
        // Index 1 is the enabled message, rendered with the kwami's name.
        assertEquals("Tikki is frozen.", player.receivedMessages.get(1).getString());
    }

    // Job 6: /kwamibond and /kwami bond: status, none, missing, stolen, release, unknown_kwami.
    @Test
    void bondCommandsAnswerStatusAndRelease() {
        host.server.runCommand(player, "kwamibond status tikki");
        host.server.runCommand(player, "kwami bond release tikki");
        // Before any bond, status and release both report none.
        assertEquals(List.of(CMD + "status.none", CMD + "release.none"), keys(player));
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        feed(tikki, 3);
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        // Adrien bonds Plagg, so the host player sees Plagg as stolen.
        feed(adrien, host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2), 1);
        player.receivedMessages.clear();

        host.server.runCommand(player, "kwamibond status tikki");
        host.server.runCommand(player, "kwami bond status plagg");
        host.server.runCommand(player, "kwamibond status trixx");
        host.server.runCommand(player, "kwamibond release trixx");
        // felix matches no kwami, so both the status and the release give unknown_kwami.
        host.server.runCommand(player, "kwamibond status felix");
        host.server.runCommand(player, "kwami bond release felix");
        host.server.runCommand(player, "kwami bond release tikki");
        host.server.runCommand(player, "kwamibond status tikki");

        assertEquals(List.of(CMD + "status", CMD + "status.stolen", CMD + "status.missing", CMD + "release.missing",
                CMD + "unknown_kwami", CMD + "unknown_kwami", CMD + "release", CMD + "status.none"), keys(player));
        // Three feedings are 30 percent, shown with the Warming Up label.
        assertEquals("Tikki: bond 30% (Warming Up)", player.receivedMessages.get(0).getString());
        // Release also syncs, leaving the client at 0.
        assertEquals(0, ClientKwamiBondData.getBondPercent(TIKKI));
    }

    // Ownership: another player's kwami refuses essence and perching until its owner releases the bond.
    @Test
    void aKwamiBondedToAnotherPlayerIsRefusedUntilReleased() {
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        // Adrien owns Tikki at 20 percent before the host player tries anything.
        feed(adrien, tikki, 2);

        hold(BeldeBex.KWAMI_ESSENCE.get(), 3);
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        player.m_20260_(true);
        player.attackStandIn(tikki);
        player.m_20260_(false);
        // Both the essence use and the perch were refused: the three essences remain and no perch
        // exists.
        assertEquals(3, player.m_21205_().m_41613_());
        assertTrue(ClientKwamiPerchData.get(tikki.m_19879_()).isEmpty());
        assertEquals("Tikki is bonded to Adrien.", player.receivedMessages.get(0).getString());

        host.server.runCommand(adrien, "kwami bond release tikki");
        // The release is made before Adrien leaves, so the next feeding is free to create a bond.
        host.server.leavePlayer(adrien);  // an offline owner would still block
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        assertEquals(List.of(MSG + "bond.stolen", MSG + "bond.stolen", MSG + "bond.created"), keys(player));
        // The new bond starts from 10, not from Adrien's 20.
        assertEquals(10, bond(player).getBondPercent(TIKKI));
    }

    // Variants share their base kwami's bond; the commands fold aliases and spellings the same way.
    @Test
    void variantsAndAliasesFoldOntoTheBaseKwami() {
        // Two feedings of Cosmo Tikki count under the base TIKKI key as 20 percent.
        feed(host.spawn(NastyasMiracleStonesModModEntities.COSMO_TIKKI.get(), 1), 2);
        assertEquals(20, ClientKwamiBondData.getBondPercent(TIKKI));
        player.receivedMessages.clear();

        host.server.runCommand(player, "kwamibond status Tiki");
        host.server.runCommand(player, "kwamibond status pig");
        host.server.runCommand(player, "kwamibond status Mei-Shi");
        // Tiki folds to tikki, pig matches nothing, and Mei-Shi folds to a known kwami with no
        // bond.
        assertEquals(List.of(CMD + "status", CMD + "unknown_kwami", CMD + "status.missing"), keys(player));
        assertEquals("You have no bond with Mei Shi.", player.receivedMessages.get(2).getString());
    }

    // Precedence and gating: essence in either hand feeds rather than opening the menu; the server
    // ignores a behaviour change for a kwami that is not yet a friend.
    @Test
    void essenceBeatsTheSneakMenuAndBehaviourNeedsAFriend() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1);
        // Four feedings leave Tikki at 40 with the main hand now empty, so the only essence is the
        // one placed in the off hand.
        feed(tikki, 4);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 1));
        player.m_20260_(true);
        player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        assertNull(Minecraft.m_91087_().f_91080_);
        // The off-hand essence was used instead of opening the screen: bond 40 to 50 and the off
        // hand is empty.
        assertEquals(50, bond(player).getBondPercent(TIKKI));
        assertTrue(player.m_21206_().m_41619_());

        LivingEntity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), 2);
        feed(plagg, 4);
        // Plagg is at 40, below friend, so the requested change (no clip off, follow on) is
        // dropped and the defaults remain.
        KwamiBondNetwork.sendBehaviorUpdate(new ResourceLocation("nastyas_miracle_stones_mod", "plagg"), false, true);
        KwamiBond.Entry plaggEntry = bond(player).getBond(new ResourceLocation("nastyas_miracle_stones_mod", "plagg")).orElseThrow();
        assertTrue(plaggEntry.noClipEnabled());
        assertFalse(plaggEntry.followEnabled());
    }

    // A perched kwami rides its player's shoulder as the player moves, and perching ends a freeze.
    @Test
    void perchedKwamiRidesThePlayerAndLeavesItsFreeze() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2);
        feed(tikki, 1);
        player.m_150109_().m_36054_(new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        // Tikki is frozen first so the sneak hit below can show that perching clears the flag.
        pressAndTick(freezeKey());
        assertTrue(tikki.getPersistentData().m_128471_("BeldeBexFrozen"));

        player.m_20260_(true);
        player.attackStandIn(tikki);
        assertFalse(tikki.getPersistentData().m_128471_("BeldeBexFrozen"));
        // The player is moved 20 blocks in x and 5 in z; three ticks later the kwami must still be
        // near the shoulder.
        player.m_6021_(player.m_20185_() + 20, player.m_20186_(), player.m_20189_() + 5);
        host.tick(3);
        assertTrue(tikki.m_20280_(player) < 4.0, "the kwami stays on the shoulder: " + tikki.m_20280_(player));
        // Slot 0 sits 0.56 blocks toward +x at yaw 0, checked to within 1.0E-6.
        assertEquals(player.m_20185_() + 0.56D, tikki.m_20185_(), 1.0E-6D, "slot 0 is the left shoulder, +x at yaw 0");
    }

    /**
     * Finds the mapping by its name; orElseThrow fails the test if it was never registered.
     */
    private static KeyMapping freezeKey() {
        return RegisterKeyMappingsEvent.registered().stream()
                .filter(key -> key.m_90860_().equals("key.kwami_plus.freeze_kwami")).findFirst().orElseThrow();
    }

    /**
     * One tick after the release lets the server act on the key before the test checks.
     */
    private void pressAndTick(KeyMapping key) {
        Minecraft.m_91087_().pressKey(key);
        Minecraft.m_91087_().releaseKey(key);
        host.tick(1);
    }

    /**
     * Replaces whatever the main hand held with exactly count items.
     */
    private void hold(Item item, int count) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    private void feed(LivingEntity kwami, int essences) {
        feed(player, kwami, essences);
    }

    /**
     * The hand gets exactly as many essences as interactions, so each call uses one and every call
     * adds 10 percent for a kwami the player may bond.
     */
    private static void feed(ServerPlayer who, LivingEntity kwami, int essences) {
        who.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), essences));
        for (int i = 0; i < essences; i++) {
            who.interactOnStandIn(kwami, InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Sums stack sizes across every slot, so items split over stacks are all counted.
     */
    private int count(Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    private static KwamiBond bond(ServerPlayer who) {
        return who.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().orElseThrow();
    }

    /**
     * Scans from the newest packet back, so the last bond sync wins; fail is used as the return
     * value so the method still compiles when none is found.
     */
    private static SyncKwamiBondPacket lastSync(ServerPlayer who) {
        List<Object> sent = StandInNetwork.sentTo(who);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i) instanceof SyncKwamiBondPacket sync) return sync;
        }
        return fail("no bond sync sent");
    }
}
