/*
 * Shows a small screen for one kwami with two toggle buttons and a Done button, under a title, the
 * kwami's name and a friend-status line built from the bond percent passed in. The two flags start
 * from the constructor arguments and change only when their buttons are clicked. Each click
 * relabels that button and at once sends both current flags, with the kwami type, through
 * KwamiBondNetwork.sendBehaviorUpdate, so the server always gets the full pair rather than only
 * the changed flag. The percent is only displayed.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class KwamiBehaviorScreen extends Screen {
    private final ResourceLocation kwamiType;
    private final String kwamiName;
    /**
     * Snapshot supplied by the caller; it is never refreshed while the screen is open.
     */
    private final int percent;
    private boolean noClipEnabled;
    private boolean followEnabled;

    public KwamiBehaviorScreen(ResourceLocation kwamiType, String kwamiName, int percent, boolean noClipEnabled, boolean followEnabled) {
        super(Component.m_237115_("screen.kwami_plus.behavior.title"));
        this.kwamiType = kwamiType;
        this.kwamiName = kwamiName;
        this.percent = percent;
        this.noClipEnabled = noClipEnabled;
        this.followEnabled = followEnabled;
    }

    /**
     * Builds a fresh screen from the given values and hands it to the client instance, replacing
     * whatever screen is current.
     */
    public static void open(ResourceLocation kwamiType, String kwamiName, int percent, boolean noClipEnabled, boolean followEnabled) {
        Minecraft.m_91087_().m_91152_(new KwamiBehaviorScreen(kwamiType, kwamiName, percent, noClipEnabled, followEnabled));
    }

    @Override
    protected void m_7856_() {
        // Buttons are 176 wide and start at centerX - 88, so they sit centred; the rows start 34
        // above the vertical middle and are offset by 26 and 58.
        int centerX = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 34;
        this.m_142416_(Button.m_253074_(getNoClipLabel(), button -> {
                    // The flag is flipped before the label is rebuilt and the update is sent, so
                    // both of those read the new value.
                    this.noClipEnabled = !this.noClipEnabled;
                    button.m_93666_(getNoClipLabel());
                    sendUpdate();
                })
                .m_252987_(centerX - 88, top, 176, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(getFollowLabel(), button -> {
                    this.followEnabled = !this.followEnabled;
                    button.m_93666_(getFollowLabel());
                    sendUpdate();
                })
                .m_252987_(centerX - 88, top + 26, 176, 20)
                .m_253136_());
        // Done only closes the screen and sends nothing, because every toggle was already sent
        // when it was clicked.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(centerX - 50, top + 58, 100, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        // Text starts 76 above the middle, so its three rows 14 pixels apart finish above the
        // first button row at middle - 34.
        int top = this.f_96544_ / 2 - 76;
        graphics.m_280653_(this.f_96547_, this.f_96539_, centerX, top, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(kwamiName), centerX, top + 14, 0xFFE8E1FF);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("screen.kwami_plus.behavior.friend_status", percent), centerX, top + 28, 0xFFCCCCCC);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private Component getNoClipLabel() {
        return Component.m_237110_("screen.kwami_plus.behavior.no_clip", Component.m_237115_(noClipEnabled ? "options.on" : "options.off"));
    }

    private Component getFollowLabel() {
        return Component.m_237110_("screen.kwami_plus.behavior.follow", Component.m_237115_(followEnabled ? "options.on" : "options.off"));
    }

    /**
     * Both flags always travel together, so an update for one toggle also restates the other.
     */
    private void sendUpdate() {
        KwamiBondNetwork.sendBehaviorUpdate(kwamiType, noClipEnabled, followEnabled);
    }
}
