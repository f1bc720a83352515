// Stand-in for Nastya's Miracle Stones' PollenGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class PollenGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_bee_button1;

    public PollenGUIScreen() {
        super("Pollen");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_bee_button1 = powerButton("imagebutton_bee_button1", 0);
    }
}
