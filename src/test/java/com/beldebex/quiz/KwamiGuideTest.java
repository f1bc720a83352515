/*
 * Opens the guide with /kwami guide and checks the text it draws as its pages turn. drawn()
 * renders the current client screen and returns its strings, and press() clicks a button by its
 * label and asserts that the click took.
 */
package com.beldebex.quiz;

import com.beldebex.KwamiTestHost;
import com.beldebex.client.KwamiGuideScreen;
import com.beldebex.guide.KwamiGuideContent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KwamiGuideTest {
    static List<String> drawn() {
        return Minecraft.m_91087_().renderScreen().strings();
    }

    static void press(String label) {
        assertTrue(((Button) Minecraft.m_91087_().f_91080_.widgetWithText(label)).press());
    }

    /** Job 4: /kwami guide opens the guide on its title page; Next turns through all 14 pages and Previous back. */
    @Test
    void kwamiGuideOpensOnTheTitlePageAndTurnsThroughEveryPage() {
        KwamiTestHost host = KwamiTestHost.start();
        // Any open screen is closed first, so the instanceof check below proves that the command
        // opened the guide.
        Minecraft.m_91087_().m_91152_(null);

        assertEquals(1, host.server.runCommand(host.player, "/kwami guide"));
        assertInstanceOf(KwamiGuideScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(14, KwamiGuideContent.PAGES.length);
        assertTrue(KwamiGuideContent.PAGES[0].startsWith(KwamiGuideContent.TITLE));
        assertTrue(drawn().containsAll(List.of(KwamiGuideContent.TITLE, KwamiGuideContent.PAGES[0], "Previous", "Next")));

        // Thirteen presses of Next walk from page 1 to page 13, the last index of PAGES.
        for (int page = 1; page < 14; page++) {
            press("Next");
            assertTrue(drawn().contains(KwamiGuideContent.PAGES[page]), "page " + page);
        }
        // A fourteenth Next on page 13 wraps round to page 0, and Previous on page 0 wraps back to
        // page 13.
        press("Next");
        assertTrue(drawn().contains(KwamiGuideContent.PAGES[0]));
        press("Previous");
        assertTrue(drawn().contains(KwamiGuideContent.PAGES[13]));
    }
}
