// Stand-in for Nastya's Miracle Stones' LuckyCharmMenuScreen (kwami GUI screen; only the widgets kwami_plus reads).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import net.minecraft.client.gui.components.Button;

public class LuckyCharmMenuScreen extends NastyaKwamiScreen {
    private Button button_empty;
    private Button button_empty1;
    private Button button_empty2;
    private Button button_empty3;
    private Button button_empty4;

    public LuckyCharmMenuScreen() {
        super("Lucky Charm");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.button_empty = plainButton("button_empty", 0);
        this.button_empty1 = plainButton("button_empty1", 1);
        this.button_empty2 = plainButton("button_empty2", 2);
        this.button_empty3 = plainButton("button_empty3", 3);
        this.button_empty4 = plainButton("button_empty4", 4);
    }
}
