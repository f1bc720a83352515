/*
 * Presents one question with a button per answer option; a click sends the kwami type and the
 * option's index to the server and does not close the screen itself. Everything shown comes in
 * through the constructor and stays fixed for this screen.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One Kwami Test question. Each new question from the server replaces the screen; the server also
 * closes it when the test ends.
 */
public class KwamiQuizScreen extends Screen {
    private final ResourceLocation kwamiType;
    private final String kwamiName;
    private final int questionNumber;
    private final int totalQuestions;
    private final String prompt;
    /**
     * A button's position in this list is the answer number sent to the server.
     */
    private final List<String> options;

    public KwamiQuizScreen(ResourceLocation kwamiType, String kwamiName, int questionNumber, int totalQuestions, String prompt, List<String> options) {
        super(Component.m_237115_("screen.kwami_plus.quiz.title"));
        this.kwamiType = kwamiType;
        this.kwamiName = kwamiName;
        this.questionNumber = questionNumber;
        this.totalQuestions = totalQuestions;
        this.prompt = prompt;
        this.options = options;
    }

    public static void open(ResourceLocation kwamiType, String kwamiName, int questionNumber, int totalQuestions, String prompt, List<String> options) {
        Minecraft.m_91087_().m_91152_(new KwamiQuizScreen(kwamiType, kwamiName, questionNumber, totalQuestions, prompt, options));
    }

    /**
     * Closes only a quiz screen, so a test ending never closes another screen the player opened.
     */
    public static void close() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof KwamiQuizScreen)
            minecraft.m_91152_(null);
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 10;
        for (int i = 0; i < options.size(); i++) {
            // A copy of i for the lambda, since the loop variable changes and cannot be captured;
            // the third option sends index 2.
            int index = i;
            // Buttons stack 24 apart from 10 above the centre, so with four options the last sits
            // at top + 72, in the same 240-wide column as the prompt.
            this.m_142416_(Button.m_253074_(Component.m_237113_(options.get(i)), button -> KwamiBondNetwork.sendKwamiQuizAnswer(kwamiType, index))
                    .m_252987_(centerX - 120, top + i * 24, 240, 20)
                    .m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        // Title, kwami name and question count sit 14 apart from 90 above centre; the prompt
        // starts at centre - 44, leaving 34 pixels before the first button at centre - 10.
        int top = this.f_96544_ / 2 - 90;
        graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, top, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(kwamiName), centerX, top + 14, 0xFFE8E1FF);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("screen.kwami_plus.quiz.question", questionNumber, totalQuestions), centerX, top + 28, 0xFFCCCCCC);
        // The prompt wraps within the 240-wide button column.
        graphics.m_280554_(this.f_96547_, Component.m_237113_(prompt), centerX - 120, top + 46, 240, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
