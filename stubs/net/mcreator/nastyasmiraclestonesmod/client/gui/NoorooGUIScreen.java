// Stand-in for Nastya's Miracle Stones' NoorooGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class NoorooGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_butterfly_button1;

    public NoorooGUIScreen() {
        super("Nooroo");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_butterfly_button1 = powerButton("imagebutton_butterfly_button1", 0);
    }
}
