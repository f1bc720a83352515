// Stand-in for Nastya's Miracle Stones' WayzzMenuScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class WayzzMenuScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_turtle_button1;

    public WayzzMenuScreen() {
        super("Wayzz");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_turtle_button1 = powerButton("imagebutton_turtle_button1", 0);
    }
}
