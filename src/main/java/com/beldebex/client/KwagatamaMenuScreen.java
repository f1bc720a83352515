package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Menu of one kwagatama, titled with its name. Each button sends its request and closes the menu;
 * the server answers in chat. The Kwami Test button is there only when quizAvailable.
 */
public class KwagatamaMenuScreen extends Screen {
    private final ResourceLocation kwamiType;
    private final boolean quizAvailable;
    private EditBox playerNameBox;

    public KwagatamaMenuScreen(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
        super(Component.m_237113_(displayName));
        this.kwamiType = kwamiType;
        this.quizAvailable = quizAvailable;
    }

    public static void open(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {
        Minecraft.m_91087_().m_91152_(new KwagatamaMenuScreen(kwamiType, displayName, quizAvailable));
    }

    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 50;
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.return_to_box"), button -> {
                    KwamiBondNetwork.sendReturnMiraculous(kwamiType);
                    m_7379_();
                })
                .m_252987_(centerX - 88, top, 176, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.return_to_player"), button -> {
                    KwamiBondNetwork.sendReturnMiraculousToPlayer(kwamiType);
                    m_7379_();
                })
                .m_252987_(centerX - 88, top + 26, 176, 20)
                .m_253136_());
        // The name is sent as typed, blank included; the server trims it and looks the player up.
        this.playerNameBox = this.m_142416_(new EditBox(this.f_96547_, centerX - 88, top + 52, 176, 20, Component.m_237115_("screen.kwami_plus.kwagatama.player_name")));
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.send_to_player"), button -> {
                    KwamiBondNetwork.sendMiraculousToPlayer(kwamiType, playerNameBox.m_94155_());
                    m_7379_();
                })
                .m_252987_(centerX - 88, top + 76, 176, 20)
                .m_253136_());
        if (quizAvailable) {
            // The menu closes before the request goes, so the quiz screen the server opens in answer stays open.
            this.m_142416_(Button.m_253074_(Component.m_237115_("screen.kwami_plus.kwagatama.kwami_test"), button -> {
                        m_7379_();
                        KwamiBondNetwork.sendStartKwamiQuiz(kwamiType);
                    })
                    .m_252987_(centerX - 88, top + 108, 176, 20)
                    .m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 70, 0xFFFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
