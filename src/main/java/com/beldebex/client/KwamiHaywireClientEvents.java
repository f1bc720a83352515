/*
 * Watches left clicks on certain screens from another mod's GUI package. When a click lands on one
 * of that screen's power buttons, it calls KwamiBondNetwork.sendStartKwamiHaywire with the mapped
 * kwami type. POWER_BUTTONS maps each screen's simple class name to a kwami type and to the names
 * of the fields that hold its power buttons. Those fields are read by reflection in the Post
 * event, after the screen has already handled the click.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiHaywireClientEvents {
    private static final String NASTIA_GUI_PACKAGE = "net.mcreator.nastyasmiraclestonesmod.client.gui.";
    /**
     * Each entry lists field names declared directly on that screen class; a name that is missing,
     * or whose field holds no widget, is skipped without error.
     */
    private static final Map<String, PowerTrigger> POWER_BUTTONS = Map.of(
            "LuckyCharmMenuScreen", trigger("tikki",
                    "button_empty",
                    "button_empty1",
                    "button_empty2",
                    "button_empty3",
                    "button_empty4"),
            "PlaggGUIScreen", trigger("plagg", "imagebutton_cat_button1"),
            "TrixxGUIScreen", trigger("trixx", "imagebutton_fox_button1"),
            "PollenGUIScreen", trigger("pollen", "imagebutton_bee_button1"),
            "RevealedPollenGUIScreen", trigger("pollen",
                    "imagebutton_bee_button1",
                    "imagebutton_bee_button11",
                    "imagebutton_bee_button12",
                    "imagebutton_bee_button13"),
            "WayzzMenuScreen", trigger("wayzz", "imagebutton_turtle_button1"),
            "DuusuGUIScreen", trigger("duusu", "imagebutton_peacock_button1"));

    private KwamiHaywireClientEvents() {
    }

    @SubscribeEvent
    public static void startHaywireAfterKwamiPowerClick(ScreenEvent.MouseButtonPressed.Post event) {
        // Only button 0, the primary mouse button, can trigger; every other button is ignored.
        if (event.getButton() != 0) {
            return;
        }

        Screen screen = event.getScreen();
        // The package check keeps a screen from elsewhere that shares one of the simple class
        // names from matching.
        if (!screen.getClass().getName().startsWith(NASTIA_GUI_PACKAGE)) {
            return;
        }

        PowerTrigger trigger = POWER_BUTTONS.get(screen.getClass().getSimpleName());
        if (trigger == null || !clickedPowerButton(screen, trigger, event.getMouseX(), event.getMouseY())) {
            return;
        }

        KwamiBondNetwork.sendStartKwamiHaywire(trigger.kwamiType());
    }

    /**
     * Returns true for the first listed field whose widget has both f_93623_ and f_93624_ set and
     * whose m_5953_ accepts the mouse position. Set.of has no fixed order, but any hit gives the
     * same result, so the order does not matter.
     */
    private static boolean clickedPowerButton(Screen screen, PowerTrigger trigger, double mouseX, double mouseY) {
        for (String fieldName : trigger.buttonFields()) {
            try {
                // getDeclaredField looks only at the screen's own class, so a button field
                // inherited from a superclass would not be found.
                Field field = screen.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(screen);
                if (value instanceof AbstractWidget widget
                        && widget.f_93623_
                        && widget.f_93624_
                        && widget.m_5953_(mouseX, mouseY)) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return false;
    }

    /**
     * Set.of throws on duplicate names, so each entry's field list must not repeat a name or the
     * class fails to initialise.
     */
    private static PowerTrigger trigger(String kwamiPath, String... buttonFields) {
        return new PowerTrigger(new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath), Set.of(buttonFields));
    }

    private record PowerTrigger(ResourceLocation kwamiType, Set<String> buttonFields) {
    }
}
