// Stand-in for Nastya's Miracle Stones' DuusuGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class DuusuGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_peacock_button1;

    public DuusuGUIScreen() {
        super("Duusu");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_peacock_button1 = powerButton("imagebutton_peacock_button1", 0);
    }
}
