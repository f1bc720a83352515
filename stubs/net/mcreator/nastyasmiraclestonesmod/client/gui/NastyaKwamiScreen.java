// Stand-in for the shared shape of Nastya's Miracle Stones' kwami GUI screens (a titled screen whose power buttons record their presses).
package net.mcreator.nastyasmiraclestonesmod.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.screens.Screen;

public abstract class NastyaKwamiScreen extends Screen {
    /** Stand-in helper: "ScreenName.fieldName" of every power button pressed, in order. */
    private static final List<String> PRESSED = new ArrayList<>();

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 166;

    protected NastyaKwamiScreen(String title) {
        super(Component.m_237113_(title));
    }

    /** Stand-in helper: the presses recorded so far. */
    public static synchronized List<String> pressedButtons() {
        return Collections.unmodifiableList(new ArrayList<>(PRESSED));
    }

    /** Stand-in helper: forgets the recorded presses. */
    public static synchronized void clearPressedButtons() {
        PRESSED.clear();
    }

    private static synchronized void record(String name) {
        PRESSED.add(name);
    }

    protected int leftPos() {
        return (this.f_96543_ - IMAGE_WIDTH) / 2;
    }

    protected int topPos() {
        return (this.f_96544_ - IMAGE_HEIGHT) / 2;
    }

    /** A 20x20 image power button in the n-th slot of the screen's button row. */
    protected ImageButton powerButton(String field, int index) {
        String name = getClass().getSimpleName() + "." + field;
        ImageButton button = new ImageButton(leftPos() + 8 + index * 24, topPos() + 40, 20, 20, 0, 0, 20,
                new ResourceLocation("nastyas_miracle_stones_mod", "textures/screens/" + field + ".png"), 20, 40, b -> record(name));
        return this.m_142416_(button);
    }

    /** A plain 20x20 button in the n-th slot of the screen's button row. */
    protected Button plainButton(String field, int index) {
        String name = getClass().getSimpleName() + "." + field;
        Button button = Button.m_253074_(Component.m_237113_(""), b -> record(name))
                .m_252987_(leftPos() + 8 + index * 24, topPos() + 40, 20, 20).m_253136_();
        return this.m_142416_(button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
