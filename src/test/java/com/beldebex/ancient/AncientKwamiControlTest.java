/*
 * Runs a server and client together to test the Ancient Kwagatama: using it on a statue, taking
 * control of a Tikki kwami, moving, attacking and seeing through that kwami, its one-item
 * inventory and chest transfers, and how control ends. Each test starts from a reset client and a
 * fresh host. Control state is static on both sides, so setup and teardown both clear it.
 */
package com.beldebex.ancient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.client.AncientKwamiContainerScreen;
import com.beldebex.client.AncientKwamiInventoryScreen;
import com.beldebex.client.ClientAncientKwamiControl;
import com.beldebex.client.ClientKwamiHeldItemData;
import com.beldebex.statue.KwamiStatueBlockEntity;

import java.util.List;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Statues, taking control of a kwami, its inventory and containers. */
class AncientKwamiControlTest {
    private KwamiTestHost host;
    private Minecraft client;

    @BeforeEach
    void start() {
        Minecraft.reset();
        // -1 is also the value the teardown sets, so no controlled entity id carries over from an
        // earlier test before the host starts.
        ClientAncientKwamiControl.setControlledEntityId(-1);
        host = KwamiTestHost.start();
        client = Minecraft.m_91087_();
    }

    /** Control is static on both sides: none is left for the next test. */
    @AfterEach
    void stop() {
        AncientKwamiControlEvents.stopControl(host.player);
        ClientAncientKwamiControl.setControlledEntityId(-1);
    }

    /** Right-clicks Tikki with its Ancient Kwagatama (player facing +Z) and lets the client tick. */
    private LivingEntity controlTikki() {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2.0D);
        host.player.m_146922_(0.0F);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()));
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // One tick lets the control reach the client, so callers can check the camera entity right
        // after this returns.
        host.tick(1);
        return tikki;
    }

    private List<String> keys() {
        return KwamiTestHost.keys(host.player);
    }

    private BlockPos inFrontOf(LivingEntity kwami, int blocks) {
        return BlockPos.m_274446_(kwami.m_20182_()).m_122020_(blocks);
    }

    @Test
    void ancientKwagatamaOnItsStatueGivesMemoryAndKwagatamaOnce() {
        // The statue stands two blocks from the player, and the next line checks that placing it
        // also created its block entity.
        BlockPos statue = host.player.m_20183_().m_122030_(2);
        host.level.m_7731_(statue, BeldeBex.TIKKI_STATUE.get().m_49966_(), 3);
        assertInstanceOf(KwamiStatueBlockEntity.class, host.level.m_7702_(statue));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()));

        host.player.useItemOnStandIn(statue, Direction.UP, InteractionHand.MAIN_HAND);
        // The first use tells the statue's memory and rewards the normal kwagatama: three chat
        // lines and exactly one Tikki kwagatama in the inventory.
        assertEquals(List.of("message.kwami_plus.ancient.statue_memory_intro", "message.kwami_plus.ancient.statue_memory.tikki",
                "message.kwami_plus.ancient.statue_reward"), keys());
        assertEquals(1, host.player.m_150109_().m_18947_(BeldeBex.TIKKI_KWAGATAMA.get()));

        host.tick(21);
        host.player.receivedMessages.clear();
        host.player.useItemOnStandIn(statue, Direction.UP, InteractionHand.MAIN_HAND);
        // Only the third line is checked on the second use. It must now be the duplicate message,
        // and the kwagatama count must stay at one.
        assertEquals("message.kwami_plus.ancient.statue_duplicate", keys().get(2));
        assertEquals(1, host.player.m_150109_().m_18947_(BeldeBex.TIKKI_KWAGATAMA.get()));

        // The block is swapped for Plagg's statue while the held item is still Tikki's, which
        // gives only the wrong-statue line, with no memory and no reward.
        host.level.m_7731_(statue, BeldeBex.PLAGG_STATUE.get().m_49966_(), 3);
        host.player.receivedMessages.clear();
        host.tick(21);
        host.player.useItemOnStandIn(statue, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(List.of("message.kwami_plus.ancient.wrong_statue"), keys());
    }

    @Test
    void controlMovesCameraInputAndAttackToTheKwami() {
        LivingEntity tikki = controlTikki();
        assertSame(tikki, client.m_91288_());

        LivingEntity pig = host.spawn(EntityType.f_20510_, 2.0D);
        // The pig is set two blocks +Z of Tikki at the same height, straight ahead of the yaw of 0
        // that controlTikki set.
        pig.m_6034_(tikki.m_20185_(), tikki.m_20186_(), tikki.m_20189_() + 2.0D);
        float health = pig.m_21223_();
        // The key is held for a single tick, and the pig losing health shows the press reached the
        // kwami.
        client.pressKey(client.f_91066_.f_92096_);
        host.tick(1);
        client.f_91066_.f_92096_.release();
        assertTrue(pig.m_21223_() < health, "the kwami hit the pig it faces");

        // Yaw 90 looks towards -X: the forward key moves the kwami that way.
        host.player.m_146922_(90.0F);
        double x = tikki.m_20185_();
        double z = tikki.m_20189_();
        client.pressKey(client.f_91066_.f_92085_);
        host.tick(1);
        client.releaseKey(client.f_91066_.f_92085_);
        // One tick of forward input moves the kwami 0.25 along -X and leaves Z unchanged.
        assertEquals(-0.25D, tikki.m_20185_() - x, 1.0E-6D);
        assertEquals(z, tikki.m_20189_(), 1.0E-6D);

        // Pitch -90 looks straight up; sprinting doubles the step.
        double y = tikki.m_20186_();
        // Input sent directly moves the kwami at once, with no tick, here 0.25 up without sprint.
        KwamiBondNetwork.sendAncientKwamiInput(1.0F, 0.0F, 0.0F, 0.0F, -90.0F, false);
        assertEquals(0.25D, tikki.m_20186_() - y, 1.0E-6D);
        KwamiBondNetwork.sendAncientKwamiInput(1.0F, 0.0F, 0.0F, 0.0F, -90.0F, true);
        // The sprinting call adds 0.5, twice the plain step, so the total rise is 0.25 + 0.5 =
        // 0.75.
        assertEquals(0.75D, tikki.m_20186_() - y, 1.0E-6D);

        LivingEntity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), -2.0D);
        // The player still holds Tikki's Ancient Kwagatama, so using it on Plagg gives the
        // wrong-kwami line and control of Tikki continues.
        host.player.interactOnStandIn(plagg, InteractionHand.MAIN_HAND);
        assertTrue(keys().contains("message.kwami_plus.ancient.wrong_kwami"));
        assertTrue(AncientKwamiControlEvents.isControlling(host.player, tikki));
    }

    @Test
    void inventoryKeyOpensTheKwamiSlotAndBreakBondEndsControl() {
        LivingEntity tikki = controlTikki();
        client.pressKey(client.f_91066_.f_92094_);
        assertFalse(client.f_91066_.f_92094_.m_90859_(), "the drop key does nothing while controlling");
        client.pressKey(client.f_91066_.f_92092_);
        host.tick(1);
        AncientKwamiInventoryScreen screen = assertInstanceOf(AncientKwamiInventoryScreen.class, client.f_91080_);
        assertEquals(1, screen.m_6262_().f_38839_.size());

        host.player.f_36096_.m_142503_(new ItemStack(BeldeBex.CARRIED_KWAMI.get()));
        screen.clickSlot(0, 0, ClickType.PICKUP);
        assertTrue(AncientKwamiControlEvents.storedStack(tikki).m_41619_(), "a carried kwami is refused");
        // Three apples on the cursor are accepted into the slot. Rendering one frame lets the
        // check find them drawn as Tikki's held item, matched through Tikki's entity id used as
        // the render seed.
        host.player.f_36096_.m_142503_(new ItemStack(Items.f_42410_, 3));
        screen.clickSlot(0, 0, ClickType.PICKUP);
        client.renderLevel(0.0F);
        assertTrue(client.m_91291_().rendered.stream().anyMatch(item -> item.seed() == tikki.m_19879_() && item.stack().m_150930_(Items.f_42410_)),
                "the client draws the stored apple as Tikki's held item");

        // The Break Bond button, centred below the slot of the 176x90 screen on a 320x240 client.
        client.clickMouse((320 - 176) / 2 + 88, (240 - 90) / 2 + 70, 0);
        assertFalse(AncientKwamiControlEvents.isControllingAny(host.player));
        assertSame(client.f_91074_, client.m_91288_());
    }

    @Test
    void useOnAChestMovesAStackIntoTheKwamiSlotAndBack() {
        LivingEntity tikki = controlTikki();
        // The chest is placed two blocks ahead of the kwami, where the use key is expected to
        // reach it.
        BlockPos chestPos = inFrontOf(tikki, 2);
        host.level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        Container chest = (Container) host.level.m_7702_(chestPos);
        chest.m_6836_(0, new ItemStack(Items.f_42410_, 5));

        client.pressKey(client.f_91066_.f_92095_);
        host.tick(1);
        client.f_91066_.f_92095_.release();
        AncientKwamiContainerScreen screen = assertInstanceOf(AncientKwamiContainerScreen.class, client.f_91080_);
        // targetSlots gives the menu index of the kwami's slot, which is used later to move the
        // stack back.
        int kwamiSlot = screen.m_6262_().targetSlots();

        // Shift-clicking chest slot 0 moves all five apples into the kwami, and the client's
        // held-item data for Tikki's id follows at once.
        screen.clickSlot(0, 0, ClickType.QUICK_MOVE);
        assertTrue(chest.m_8020_(0).m_41619_());
        assertEquals(5, AncientKwamiControlEvents.storedStack(tikki).m_41613_());
        assertEquals(Items.f_42410_, ClientKwamiHeldItemData.get(tikki.m_19879_()).m_41720_());
        // Shift-clicking the kwami slot returns the five apples to chest slot 0 and clears both
        // the server stack and the client copy.
        screen.clickSlot(kwamiSlot, 0, ClickType.QUICK_MOVE);
        assertEquals(5, chest.m_8020_(0).m_41613_());
        assertTrue(AncientKwamiControlEvents.storedStack(tikki).m_41619_());
        assertTrue(ClientKwamiHeldItemData.get(tikki.m_19879_()).m_41619_());
    }

    @Test
    void attackHitsTheNearestInFrontButNeverTheController() {
        LivingEntity tikki = controlTikki();
        // The player stands one block ahead of Tikki, nearer than the pig three blocks ahead, so
        // the controller is the closest target in front.
        host.player.m_6034_(tikki.m_20185_(), tikki.m_20186_(), tikki.m_20189_() + 1.0D);
        LivingEntity pig = host.spawn(EntityType.f_20510_, 0.0D);
        pig.m_6034_(tikki.m_20185_(), tikki.m_20186_(), tikki.m_20189_() + 3.0D);
        float playerHealth = host.player.m_21223_();
        float pigHealth = pig.m_21223_();
        // The attack is sent directly, with no tick, and it skips the player to hit the pig.
        KwamiBondNetwork.sendAncientKwamiAttack();
        assertEquals(playerHealth, host.player.m_21223_());
        assertTrue(pig.m_21223_() < pigHealth);
    }

    @Test
    void controlEndsWhenTheKwamiIsGoneAndIsNotTakenByAnotherPlayerButVariantsMatch() {
        LivingEntity tikki = controlTikki();
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        adrien.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()));
        // A second player with the same Ancient Kwagatama cannot take a Tikki that is already
        // controlled, and the first player keeps control.
        adrien.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        assertFalse(AncientKwamiControlEvents.isControllingAny(adrien));
        assertTrue(AncientKwamiControlEvents.isControlling(host.player, tikki));
        LivingEntity sadTikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI_SAD.get(), -2.0D);
        // The sad Tikki variant counts as Tikki, so the second player takes control of it with the
        // same item.
        adrien.interactOnStandIn(sadTikki, InteractionHand.MAIN_HAND);
        assertTrue(AncientKwamiControlEvents.isControlling(adrien, sadTikki), "a Tikki variant is Tikki");

        // With the kwami's inventory open, the kwami goes: control, the menu and the camera all end.
        client.pressKey(client.f_91066_.f_92092_);
        host.tick(1);
        tikki.m_146870_();
        // Two ticks after the kwami is removed, control has ended, the player's open menu is back
        // to its own inventory menu, and the camera is back on the player.
        host.tick(2);
        assertFalse(AncientKwamiControlEvents.isControllingAny(host.player));
        assertSame(host.player.f_36095_, host.player.f_36096_);
        assertSame(client.f_91074_, client.m_91288_());
    }
}
