// Stand-in for Nastya's Miracle Stones' SnakePrefMenuScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.ImageButton;

public class SnakePrefMenuScreen extends NastyaKwamiScreen {
    private ImageButton imagebutton_snake_button1;

    public SnakePrefMenuScreen() {
        super("Sass");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.imagebutton_snake_button1 = powerButton("imagebutton_snake_button1", 0);
    }
}
