/*
 * Plays Tikki's kwami test from the client side. The tests feed essence to build the bond,
 * right-click Tikki with its kwagatama, and press buttons on the menu and quiz screens. They then
 * read the translation keys and chat messages the player receives. Each test starts a host, closes
 * any screen, spawns Tikki one block away and ticks once, and the player leaves the server
 * afterwards. Because question order is not fixed, shownQuestion finds the current question by
 * matching the drawn prompt and button labels against KwamiQuizBank.
 */
package com.beldebex.quiz;

import com.beldebex.BeldeBex;
import com.beldebex.KwamiTestHost;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.client.KwagatamaMenuScreen;
import com.beldebex.client.KwamiQuizScreen;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KwamiQuizTest {
    /**
     * This id is used both to look up Tikki's questions in KwamiQuizBank and to name the kwami in
     * direct network calls.
     */
    static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    KwamiTestHost host;
    Entity tikki;

    @BeforeEach
    void start() {
        host = KwamiTestHost.start();
        Minecraft.m_91087_().m_91152_(null);
        tikki = host.spawn(NastyasMiracleStonesModModEntities.TIKKI.get(), 1.0D);
        host.tick(1);
    }

    /** Logging out drops the player's open test (tests share the player's UUID). */
    @AfterEach
    void leave() {
        host.server.leavePlayer(host.player);
    }

    /** Feeds Tikki Kwami Essence through the interaction, 10% a piece. */
    void bond(int essences) {
        // The whole stack goes into the main hand once, then there is one interaction and one tick
        // per piece; bond(5) twice adds up to the same 10 pieces as bond(10).
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), essences));
        for (int i = 0; i < essences; i++) {
            host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
            host.tick(1);
        }
    }

    /** Right-clicks Tikki with its kwagatama and presses Kwami Test in the menu that opens. */
    void startTest() {
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.TIKKI_KWAGATAMA.get()));
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // The kwagatama menu must be open before its Kwami Test button can be found.
        assertInstanceOf(KwagatamaMenuScreen.class, screen());
        press("Kwami Test");
    }

    static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    static void press(String label) {
        Button button = (Button) screen().widgetWithText(label);
        // A missing button fails here with the label as the message, rather than later inside
        // press().
        assertNotNull(button, label);
        assertTrue(button.press());
    }

    String lastKey() {
        // Returns the last translation key sent to the player; it throws if nothing has been sent
        // yet, because the index is then -1.
        List<String> keys = KwamiTestHost.keys(host.player);
        return keys.get(keys.size() - 1);
    }

    /** The question on the quiz screen, found in the bank by its drawn prompt and its option buttons. */
    static KwamiQuizQuestion shownQuestion() {
        List<String> drawn = Minecraft.m_91087_().renderScreen().strings();
        // The labels are read in button order, and the options list must equal them in that order,
        // so an option's index is also its button's index.
        List<String> options = screen().buttons().stream().map(b -> b.m_6035_().getString()).toList();
        return KwamiQuizBank.questions(TIKKI).stream()
                .filter(q -> drawn.contains(q.prompt()) && q.options().equals(options))
                .findFirst().orElseThrow(() -> new AssertionError("not in the bank: " + drawn));
    }

    /** Ten right answers pressed on the quiz screen earn the Ancient Tikki Kwagatama. */
    @Test
    void tenRightAnswersEarnTheAncientKwagatama() {
        bond(10);
        startTest();
        assertInstanceOf(KwamiQuizScreen.class, screen());
        List<String> drawn = Minecraft.m_91087_().renderScreen().strings();
        assertTrue(drawn.containsAll(List.of("Kwami Test", "Tikki", "Question 1/10")), drawn.toString());
        // There are four answer buttons, and the wrong-answer test's % 4 relies on that count.
        assertEquals(4, screen().buttons().size());

        for (int i = 1; i <= 10; i++) {
            assertTrue(Minecraft.m_91087_().renderScreen().strings().contains("Question " + i + "/10"));
            // correctIndex indexes the buttons list directly, because the options were matched in
            // button order.
            assertTrue(screen().buttons().get(shownQuestion().correctIndex()).press());
        }

        // Answering the tenth question correctly closes the screen.
        assertNull(screen());
        assertEquals("message.kwami_plus.quiz.passed", lastKey());
        assertEquals("You passed the Kwami Test and earned Ancient Tikki Kwagatama!",
                host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString());
        // The reward only has to be somewhere among the player's inventory stacks, not necessarily
        // in hand.
        assertTrue(host.player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get())));
    }

    /** One wrong answer fails and closes the test; Start then waits 20 minutes, and works again after. */
    @Test
    void aWrongAnswerFailsAndStartsTheTwentyMinuteWait() {
        bond(10);
        startTest();
        KwamiQuizQuestion question = shownQuestion();
        // (correctIndex + 1) % 4 always picks one of the other three buttons; for example, a
        // correct index of 3 gives button 0.
        assertTrue(screen().buttons().get((question.correctIndex() + 1) % 4).press());
        assertNull(screen());
        assertEquals("message.kwami_plus.quiz.failed", lastKey());

        startTest();
        assertEquals("message.kwami_plus.quiz.cooldown", lastKey());
        assertTrue(host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString().contains("in 20 minutes"));
        // Only the absence of a quiz screen is checked here; the kwagatama menu opened by
        // startTest is not ruled out.
        assertFalse(screen() instanceof KwamiQuizScreen);

        // 20 * 60 * 20 - 1 = 23,999 ticks, one short of 20 minutes at 20 ticks a second; the
        // single tick left is shown as "in 1 minutes", so remaining time is rounded up to whole
        // minutes.
        host.tick(20 * 60 * 20 - 1);
        // The menu left by the refused start is closed, so the instanceof check in startTest sees
        // a newly opened menu.
        Minecraft.m_91087_().m_91152_(null);
        // Tikki is put back one block east of the player, so distance cannot be the reason for a
        // refusal after the long wait.
        tikki.m_6034_(host.player.m_20185_() + 1.0D, host.player.m_20186_(), host.player.m_20189_());
        startTest();
        assertEquals("message.kwami_plus.quiz.cooldown", lastKey());
        assertTrue(host.player.receivedMessages.get(host.player.receivedMessages.size() - 1).getString().contains("in 1 minutes"));
        // This tick completes the 24,000 ticks, so the next start opens the quiz again.
        host.tick(1);
        Minecraft.m_91087_().m_91152_(null);
        startTest();
        assertInstanceOf(KwamiQuizScreen.class, screen());
    }

    /** Start rules: a friend (50%) is no ally, the kwagatama must be carried, Tikki must be within 8 blocks. */
    @Test
    void startIsRefusedWithoutAllyKwagatamaOrKwamiNear() {
        // Five pieces give 50%, which is a friend rather than an ally, so the start is refused.
        bond(5);
        startTest();
        assertEquals("message.kwami_plus.quiz.no_ally", lastKey());

        bond(5);
        // Five more pieces bring the bond to 100%; then every stack in the inventory list is
        // replaced with ItemStack.f_41583_, which removes the kwagatama.
        host.player.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
        // The start request is sent straight through KwamiBondNetwork without opening the menu, so
        // the missing kwagatama is the only reason to refuse.
        KwamiBondNetwork.sendStartKwamiQuiz(TIKKI);
        assertEquals("message.kwami_plus.quiz.no_kwagatama", lastKey());

        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BeldeBex.TIKKI_KWAGATAMA.get()));
        host.player.interactOnStandIn(tikki, InteractionHand.MAIN_HAND);
        // The menu is opened while Tikki is close, then Tikki moves 12 blocks away, past the
        // 8-block limit; this means the distance is checked when Kwami Test is pressed, not when
        // the menu opens.
        tikki.m_6034_(host.player.m_20185_() + 12.0D, host.player.m_20186_(), host.player.m_20189_());
        press("Kwami Test");
        assertEquals("message.kwami_plus.quiz.no_kwami", lastKey());
    }

    /** Answers: with no test open the server answers no_active; Start mid-test resumes the same question. */
    @Test
    void answersNeedAnOpenTestAndStartResumesIt() {
        // The answer is sent before any bond or start, and index 0 is arbitrary.
        KwamiBondNetwork.sendKwamiQuizAnswer(TIKKI, 0);
        assertEquals("message.kwami_plus.quiz.no_active", lastKey());

        bond(10);
        startTest();
        assertTrue(screen().buttons().get(shownQuestion().correctIndex()).press());
        KwamiQuizQuestion second = shownQuestion();
        // The quiz screen is closed mid-test without an answer, and starting again must show the
        // same second question rather than a new one.
        Minecraft.m_91087_().m_91152_(null);
        startTest();
        assertTrue(Minecraft.m_91087_().renderScreen().strings().contains("Question 2/10"));
        assertEquals(second, shownQuestion());
    }
}
