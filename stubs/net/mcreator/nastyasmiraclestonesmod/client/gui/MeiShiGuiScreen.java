// Stand-in for Nastya's Miracle Stones' MeiShiGuiScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class MeiShiGuiScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_lion_button1;

    public MeiShiGuiScreen() {
        super("Mei Shi");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_lion_button1 = powerButton("imagebutton_lion_button1", 0);
    }
}
