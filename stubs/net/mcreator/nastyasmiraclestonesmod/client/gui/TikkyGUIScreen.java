// Stand-in for Nastya's Miracle Stones' TikkyGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class TikkyGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_ladybug_button1;

    public TikkyGUIScreen() {
        super("Tikki");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_ladybug_button1 = powerButton("imagebutton_ladybug_button1", 0);
    }
}
