/*
 * Tests the kwagatama menu from use through to the server's reply. Using the kwagatama in the air
 * opens a menu without Kwami Test, and using it on its own kwami adds that button. The helpers
 * read the current client screen, press buttons by their label, and take the last message key the
 * player received. Both tests run without a box or other players, so the server replies with
 * refusal keys.
 */
package com.beldebex.kwagatama;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.client.KwagatamaMenuScreen;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KwagatamaMenuTest {
    static Screen screen() {
        // Reads the screen currently open on the client, or null when none is open.
        return Minecraft.m_91087_().f_91080_;
    }

    static void press(String label) {
        Button button = (Button) screen().widgetWithText(label);
        // Fails with the label and the current screen when no widget has that text, before the
        // cast result is used.
        assertNotNull(button, label + " on " + screen());
        // press() must report that the button acted.
        assertTrue(button.press());
    }

    static String lastKey(KwamiTestHost host) {
        List<String> keys = KwamiTestHost.keys(host.player);
        // Returns the most recent key, or null if the player has received nothing yet.
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /** A kwagatama used in the air opens its menu (no Kwami Test) and each button reaches the server. */
    @Test
    void kwagatamaInTheAirOpensItsMenuAndEachButtonIsAnswered() {
        KwamiTestHost host = KwamiTestHost.start();
        // Clears any screen left open, so the assertions see only the screen this test opens.
        Minecraft.m_91087_().m_91152_(null);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.TIKKI_KWAGATAMA.get()));

        host.player.useItemStandIn(InteractionHand.MAIN_HAND);
        assertInstanceOf(KwagatamaMenuScreen.class, screen());
        // Renders the screen and collects every string drawn, to check which buttons exist.
        List<String> drawn = Minecraft.m_91087_().renderScreen().strings();
        assertTrue(drawn.containsAll(List.of("Tikki Kwagatama", "Return to Box", "Return to Player", "Send to Player")), drawn.toString());
        assertFalse(drawn.contains("Kwami Test"), drawn.toString());

        press("Return to Box");
        assertNull(screen());
        // No box was ever placed, so Return to Box is refused with no_box and the menu closes.
        assertEquals("message.kwami_plus.kwagatama.no_box", lastKey(host));

        host.player.useItemStandIn(InteractionHand.MAIN_HAND);
        press("Return to Player");
        assertNull(screen());
        // Return to Player is refused with the same no_box key.
        assertEquals("message.kwami_plus.kwagatama.no_box", lastKey(host));

        host.player.useItemStandIn(InteractionHand.MAIN_HAND);
        press("Send to Player");
        // Sending with the name field empty gives target_blank.
        assertEquals("message.kwami_plus.kwagatama.target_blank", lastKey(host));

        host.player.useItemStandIn(InteractionHand.MAIN_HAND);
        // The first EditBox on the menu is the name field.
        EditBox name = (EditBox) screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        name.type("Adrien");
        press("Send to Player");
        assertEquals("message.kwami_plus.kwagatama.target_missing", lastKey(host));
        // The target_missing message text carries the typed name.
        assertTrue(host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString().contains("Adrien"));
    }

    /** The kwagatama on its own kwami adds Kwami Test; on another kwami it is refused. */
    @Test
    void kwagatamaOnItsKwamiOffersTheTestAndOnAnotherIsRefused() {
        KwamiTestHost host = KwamiTestHost.start();
        Minecraft.m_91087_().m_91152_(null);
        Entity tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1.0D);
        Entity plagg = host.spawn(NastyasMiracleStonesModModEntities.PLAGG.get(), -1.0D);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.TIKKI_KWAGATAMA.get()));

        // Using the Tikki kwagatama on Tikki opens the menu and adds Kwami Test.
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        assertInstanceOf(KwagatamaMenuScreen.class, screen());
        assertTrue(Minecraft.m_91087_().renderScreen().strings().containsAll(List.of("Tikki Kwagatama", "Return to Box", "Send to Player", "Kwami Test")));

        Minecraft.m_91087_().m_91152_(null);
        host.player.interactOnStandIn(plagg, InteractionHand.MAIN_HAND);
        assertNull(screen());
        // On Plagg no screen opens and the quiz wrong_kwami key is sent.
        assertEquals("message.kwami_plus.quiz.wrong_kwami", lastKey(host));
    }
}
