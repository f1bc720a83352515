/*
 * Covers trips into the kwami realm through a controlled Tikki. The player takes control of Tikki
 * with the Ancient Tikki Kwagatama, faces a Miracle Box and presses a key; the server then moves
 * the player into the KWAMI_REALM level, where they control a visiting Tikki and return through
 * the pedestal under them. The tests check the realm's layout, that blocks there cannot be broken
 * or placed, that another player's box is refused, that invisibility survives the round trip, and
 * that a second visit adds no duplicate entities. Setup resets the client and sets the client's
 * controlled id to -1 before starting the host.
 */
package com.beldebex.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.client.ClientAncientKwamiControl;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModBlocks;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A controlled kwami uses its player's Miracle Box and takes the player into the kwami realm. */
class KwamiRealmTest {
    private KwamiTestHost host;
    private Minecraft client;

    @BeforeEach
    void start() {
        Minecraft.reset();
        // -1 is the value both setup and teardown use to mean that the client controls no entity.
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

    /** Tikki, controlled and facing +Z, with a Miracle Box placed by owner two blocks in front of it holding the Ladybug Miraculous. */
    private BlockPos controlTikkiFacingBoxOf(ServerPlayer owner) {
        LivingEntity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 2.0D);
        // The box cell is Tikki's block position moved two blocks along +Z, which is straight in
        // front of Tikki once the yaw below is set.
        BlockPos box = BlockPos.m_274446_(tikki.m_20182_()).m_122020_(2);
        // The box is placed with owner as the placer, which is what the not_your_box test varies
        // by passing a second player here.
        host.level.standInPlaceBlock(owner, box, NastyasMiracleStonesModModBlocks.MIRACLE_BOX.get().m_49966_(), Blocks.f_50016_.m_49966_(), ItemStack.f_41583_);
        ((Container) host.level.m_7702_(box)).m_6836_(0, new ItemStack(NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_ACTIVE.get()));
        // Yaw 0 faces +Z, toward the box; the controlled kwami follows the player's view, as the
        // pedestal test below relies on.
        host.player.m_146922_(0.0F);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()));
        // Right-clicking with the ancient kwagatama starts control, and the tick lets the server
        // apply it.
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        host.tick(1);
        return box;
    }

    private void pressUse() {
        // Key f_92095_ is held for one tick and then released, so each call counts as one separate
        // press.
        client.pressKey(client.f_91066_.f_92095_);
        host.tick(1);
        client.f_91066_.f_92095_.release();
    }

    private static Block block(ServerLevel level, int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    @Test
    void ownBoxTakesThePlayerIntoTheRealmAndThePedestalBringsThemBack() {
        controlTikkiFacingBoxOf(host.player);
        Vec3 before = host.player.m_20182_();
        pressUse();

        ServerLevel realm = host.player.m_284548_();
        assertEquals(KwamiRealmEvents.KWAMI_REALM, realm.m_46472_());
        assertTrue(KwamiTestHost.keys(host.player).contains("message.kwami_plus.realm.entered"));
        assertTrue(host.player.m_20145_(), "the player is hidden in the realm");
        int x = (int) Math.floor(host.player.m_20185_());
        int z = (int) Math.floor(host.player.m_20189_());
        // The player lands above the pedestal cell (x, 65, z), with floor at y 64; the same floor
        // block is found at x + 3 further down.
        assertEquals(Blocks.f_50542_, block(realm, x, 64, z));
        assertEquals(Blocks.f_50386_, block(realm, x, 65, z));
        // Podiums stand at y 69: Tikki's is 9 blocks north at z - 9 and Plagg's is at (x + 6, z -
        // 6), and a lit podium differs from an unlit one only by its block.
        assertEquals(Blocks.f_50214_, block(realm, x, 69, z - 9), "Tikki's podium (north) is lit: its Miraculous is in the box");
        assertEquals(Blocks.f_50207_, block(realm, x + 6, 69, z - 6), "Plagg's podium is not");

        // The player took over the visiting Tikki in the realm, and the camera is on it.
        Entity visitor = client.m_91288_();
        assertEquals(NastyasMiracleStonesModModEntities.TIKKI.get(), visitor.m_6095_());
        assertSame(realm, visitor.m_9236_());
        assertTrue(AncientKwamiControlEvents.isControlledKwami((LivingEntity) visitor));

        BlockPos floor = new BlockPos(x + 3, 64, z);
        // Both the player's break and place attempts in the realm are refused, and the world is
        // left unchanged.
        assertFalse(realm.standInPlayerBreakBlock(host.player, floor));
        assertEquals(Blocks.f_50542_, block(realm, x + 3, 64, z));
        assertFalse(realm.standInPlaceBlock(host.player, floor.m_7494_(), Blocks.f_50069_.m_49966_(), Blocks.f_50542_.m_49966_(), ItemStack.f_41583_));
        assertTrue(realm.m_8055_(floor.m_7494_()).m_60795_());

        // The kwami looks at the pedestal and uses it.
        Vec3 look = new Vec3(x + 0.5D, 65.5D, z + 0.5D).m_82546_(visitor.m_20182_().m_82520_(0.0D, visitor.m_20206_() * 0.5D, 0.0D));
        // Yaw is atan2(-dx, dz) in degrees and pitch is -atan2(dy, horizontal distance); a target
        // straight along +Z gives yaw 0, and a target below gives a positive pitch, which looks
        // down.
        host.player.m_146922_((float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_)));
        host.player.m_146926_((float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.hypot(look.f_82479_, look.f_82481_))));
        // The tick passes the player's new view on to the controlled visitor before the key is
        // pressed.
        host.tick(1);
        pressUse();

        assertSame(host.level, host.player.m_9236_());
        // The player returns to the exact position saved before entering the realm.
        assertEquals(before, host.player.m_20182_());
        assertTrue(KwamiTestHost.keys(host.player).contains("message.kwami_plus.realm.returned"));
        assertFalse(host.player.m_20145_());
        assertFalse(AncientKwamiControlEvents.isControllingAny(host.player));
        // The camera is back on the local player.
        assertSame(client.f_91074_, client.m_91288_());
    }

    @Test
    void someoneElsesBoxIsRefusedAndControlStays() {
        // A second player owns the box, so pressing the key must refuse entry, send not_your_box
        // and leave control running.
        ServerPlayer adrien = host.server.joinPlayer("Adrien");
        controlTikkiFacingBoxOf(adrien);
        pressUse();

        assertSame(host.level, host.player.m_9236_());
        assertTrue(KwamiTestHost.keys(host.player).contains("message.kwami_plus.realm.not_your_box"));
        assertTrue(AncientKwamiControlEvents.isControllingAny(host.player));
    }

    @Test
    void pedestalClickReturnsAnInvisiblePlayerInvisibleAndASecondVisitRebuildsWithoutDuplicates() {
        // The player is made invisible before entering, so the test can check that the return
        // keeps them invisible.
        host.player.m_6842_(true);
        controlTikkiFacingBoxOf(host.player);
        pressUse();
        ServerLevel realm = host.player.m_284548_();
        // One block below the player's block position is the pedestal cell.
        BlockPos pedestal = BlockPos.m_274446_(host.player.m_20182_()).m_6625_(1);

        // Control is stopped first, so the clicks below are the player's own item use rather than
        // the kwami's.
        KwamiBondNetwork.sendStopAncientKwamiControl();
        host.tick(1);
        // Clicking a block other than the pedestal must leave the player in the realm.
        host.player.useItemOnStandIn(pedestal.m_122030_(5).m_7495_(), Direction.UP, InteractionHand.MAIN_HAND);
        assertSame(realm, host.player.m_9236_(), "only the pedestal sends the player back");
        assertTrue(host.player.m_20145_());
        host.player.useItemOnStandIn(pedestal, Direction.UP, InteractionHand.MAIN_HAND);
        assertSame(host.level, host.player.m_9236_());
        assertTrue(host.player.m_20145_(), "the player was invisible before entering");

        // Finds the Tikki within 4 blocks of the returned player; get(0) throws if there is none.
        LivingEntity tikki = host.level.m_6443_(LivingEntity.class, host.player.m_20191_().m_82400_(4.0D),
                e -> e.m_6095_() == NastyasMiracleStonesModModEntities.TIKKI.get()).get(0);
        // The player takes control of Tikki again and presses the key for a second visit.
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        host.tick(1);
        pressUse();
        assertSame(realm, host.player.m_9236_());
        // The rebuilt realm must hold exactly one Tikki and one item display, not one more of each
        // per visit.
        assertEquals(1, StreamSupport.stream(realm.m_8583_().spliterator(), false).filter(e -> e.m_6095_() == NastyasMiracleStonesModModEntities.TIKKI.get()).count());
        assertEquals(1, StreamSupport.stream(realm.m_8583_().spliterator(), false).filter(e -> e instanceof Display.ItemDisplay).count());
    }
}
