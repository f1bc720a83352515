// Stand-in for Nastya's Miracle Stones' TrixxGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class TrixxGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_fox_button1;

    public TrixxGUIScreen() {
        super("Trixx");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_fox_button1 = powerButton("imagebutton_fox_button1", 0);
    }
}
