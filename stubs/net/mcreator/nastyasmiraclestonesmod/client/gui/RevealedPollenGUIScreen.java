// Stand-in for Nastya's Miracle Stones' RevealedPollenGUIScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class RevealedPollenGUIScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_bee_button1;
    private ImageButton imagebutton_bee_button11;
    private ImageButton imagebutton_bee_button12;
    private ImageButton imagebutton_bee_button13;

    public RevealedPollenGUIScreen() {
        super("Pollen");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_bee_button1 = powerButton("imagebutton_bee_button1", 0);
        this.imagebutton_bee_button11 = powerButton("imagebutton_bee_button11", 1);
        this.imagebutton_bee_button12 = powerButton("imagebutton_bee_button12", 2);
        this.imagebutton_bee_button13 = powerButton("imagebutton_bee_button13", 3);
    }
}
