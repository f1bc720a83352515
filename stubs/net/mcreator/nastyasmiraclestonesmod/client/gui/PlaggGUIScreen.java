// Stand-in for Nastya's Miracle Stones' PlaggGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class PlaggGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_cat_button1;

    public PlaggGUIScreen() {
        super("Plagg");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_cat_button1 = powerButton("imagebutton_cat_button1", 0);
    }
}
