/*
 * Draws a small bond panel in the top-left corner over recognised kwami screens from another mod's
 * GUI package, after each such screen has rendered. A screen is matched by its package prefix and
 * then its simple class name, which KWAMI_SCREENS maps to a kwami type; screens that do not match
 * draw nothing. The percent comes from ClientKwamiBondData. When the percent is zero or below, the
 * player's inventory is scanned, and then any Curios slots through reflection, for a matching
 * miraculous whose bond-owner tag names a different player. If one is found, the panel shows a
 * full bar and stolen text instead of the bond. Curios is only reached by reflection, so no
 * compile-time dependency on it is needed.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiBondScreenOverlay {
    private static final String NASTIA_GUI_PACKAGE = "net.mcreator.nastyasmiraclestonesmod.client.gui.";
    /**
     * Two screen names map to pollen, so both screen variants show the same panel.
     */
    private static final Map<String, ResourceLocation> KWAMI_SCREENS = Map.of(
            "TikkyGUIScreen", kwami("tikki"),
            "PlaggGUIScreen", kwami("plagg"),
            "NoorooGUIScreen", kwami("nooroo"),
            "DuusuGUIScreen", kwami("duusu"),
            "PollenGUIScreen", kwami("pollen"),
            "RevealedPollenGUIScreen", kwami("pollen"),
            "TrixxGUIScreen", kwami("trixx"),
            "WayzzMenuScreen", kwami("wayzz"),
            "MeiShiGuiScreen", kwami("mei_shi"),
            "SnakePrefMenuScreen", kwami("sass"));

    private KwamiBondScreenOverlay() {
    }

    @SubscribeEvent
    public static void renderBondPanel(ScreenEvent.Render.Post event) {
        ResourceLocation kwamiType = getKwamiType(event.getScreen());
        if (kwamiType == null) {
            return;
        }

        int percent = ClientKwamiBondData.getBondPercent(kwamiType);
        String relationship = KwamiBond.getRelationshipLabel(percent);
        // The inventory scan runs only when the percent is zero or below, so a positive bond is
        // never shown as stolen.
        boolean stolen = percent <= 0 && hasStolenMiraculous(Minecraft.m_91087_().f_91074_, kwamiType);
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        int panelWidth = 88;
        int panelHeight = 30;
        int x = 6;
        int y = 6;
        int barX = x + 5;
        int barY = y + 22;
        int barWidth = panelWidth - 10;
        // Example: the bar is 88 - 10 = 78 wide, so a 40% bond fills round(78 × 0.4) = round(31.2)
        // = 31 pixels; a stolen miraculous fills all 78.
        int filledWidth = stolen ? barWidth : Math.round(barWidth * (percent / 100.0F));

        // Draw order matters: the background goes first, then the 1-pixel top stripe, then the
        // empty track, and the filled part is painted over that track.
        graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, 0x90101010);
        graphics.m_280509_(x, y, x + panelWidth, y + 1, stolen ? 0xFFFF6B6B : 0xFFB88CFF);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 4, 0xFF2D2D35);
        graphics.m_280509_(barX, barY, barX + filledWidth, barY + 4, stolen ? 0xFFFF6B6B : getBarColor(percent));
        graphics.m_280056_(font, stolen ? "Stolen" : "Bond " + percent + "%", x + 5, y + 4, 0xFFFFFFFF, false);
        graphics.m_280056_(font, stolen ? "Cannot Bond" : relationship, x + 5, y + 13, stolen ? 0xFFFFD6D6 : 0xFFE8E1FF, false);
    }

    private static ResourceLocation getKwamiType(Screen screen) {
        String className = screen.getClass().getName();
        // The package check comes first, so a screen from elsewhere that shares one of the simple
        // class names is not matched.
        if (!className.startsWith(NASTIA_GUI_PACKAGE)) {
            return null;
        }

        return KWAMI_SCREENS.get(screen.getClass().getSimpleName());
    }

    private static ResourceLocation kwami(String name) {
        return new ResourceLocation("nastyas_miracle_stones_mod", name);
    }

    /**
     * Returns false when there is no local player; otherwise it checks every main inventory slot
     * before it falls back to Curios.
     */
    private static boolean hasStolenMiraculous(LocalPlayer player, ResourceLocation kwamiType) {
        if (player == null) {
            return false;
        }

        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (isStolenMiraculous(player, player.m_150109_().m_8020_(slot), kwamiType)) {
                return true;
            }
        }

        return hasStolenMiraculousInCurios(player, kwamiType);
    }

    // Curios is looked up reflectively; any failure counts as "not found".
    private static boolean hasStolenMiraculousInCurios(LocalPlayer player, ResourceLocation kwamiType) {
        // The chain is CuriosApi.getCuriosInventory(player), then getCurios on the resolved
        // inventory, then the stacks of each handler. A result that resolves empty, or a getCurios
        // value that is not a Map, gives false.
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object lazyOptionalObject = getCuriosInventory.invoke(null, player);
            Optional<?> resolved = resolveCuriosInventory(lazyOptionalObject);
            if (resolved.isEmpty()) {
                return false;
            }

            Method getCurios = accessibleMethod(resolved.get(), "getCurios");
            Object curiosObject = getCurios.invoke(resolved.get());
            if (!(curiosObject instanceof Map<?, ?> curios)) {
                return false;
            }

            // Returns on the first handler that holds a stolen miraculous, so the order of the
            // map's values does not change the result.
            for (Object stacksHandler : curios.values()) {
                if (hasStolenMiraculousInCurioStacks(player, kwamiType, stacksHandler)) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }

        return false;
    }

    /**
     * Reads the slot count once, then reads each stack by index from the object returned by
     * getStacks. The cast to ItemStack throws on any other type, and the caller's catch turns that
     * into false.
     */
    private static boolean hasStolenMiraculousInCurioStacks(LocalPlayer player, ResourceLocation kwamiType, Object stacksHandler) throws ReflectiveOperationException {
        Method getStacks = accessibleMethod(stacksHandler, "getStacks");
        Object stacks = getStacks.invoke(stacksHandler);
        Method getSlots = accessibleMethod(stacks, "getSlots");
        Method getStackInSlot = accessibleMethod(stacks, "getStackInSlot", int.class);
        int slots = (Integer) getSlots.invoke(stacks);

        for (int slot = 0; slot < slots; slot++) {
            if (isStolenMiraculous(player, (ItemStack) getStackInSlot.invoke(stacks, slot), kwamiType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts either a Forge LazyOptional or a plain Optional, so either return type works;
     * anything else, including null, becomes empty.
     */
    private static Optional<?> resolveCuriosInventory(Object inventoryResult) {
        if (inventoryResult instanceof LazyOptional<?> lazyOptional) {
            return lazyOptional.resolve();
        }
        if (inventoryResult instanceof Optional<?> optional) {
            return optional;
        }
        return Optional.empty();
    }

    /**
     * getMethod finds only public methods, inherited ones included, on the runtime class;
     * setAccessible lets such a method be invoked even when the class that implements it is not
     * public.
     */
    private static Method accessibleMethod(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * A stack counts as stolen only when it is non-empty, is one of this kwami's items, and has a
     * BeldeBexBondOwner UUID that differs from the player's. It must also either lack a string
     * kwami-type tag or have one that normalizes to the same kwami.
     */
    private static boolean isStolenMiraculous(LocalPlayer player, ItemStack stack, ResourceLocation kwamiType) {
        if (stack.m_41619_() || !itemMatchesKwami(stack, kwamiType)) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_("BeldeBexBondOwner")) {
            return false;
        }

        if (tag.m_128342_("BeldeBexBondOwner").equals(player.m_20148_())) {
            return false;
        }

        // Tag type 8 is the NBT string type. If parsing the stored string yields null, the stack
        // still counts as stolen.
        if (tag.m_128425_("BeldeBexBondKwamiType", 8)) {
            ResourceLocation taggedType = ResourceLocation.m_135820_(tag.m_128461_("BeldeBexBondKwamiType"));
            return taggedType == null || KwamiBond.normalizeKwamiType(taggedType).equals(KwamiBond.normalizeKwamiType(kwamiType));
        }

        return true;
    }

    /**
     * Only items registered under the other mod's namespace can match. The item path is then
     * tested against fixed names and prefixes for the normalized kwami type, and any type that is
     * not listed returns false.
     */
    private static boolean itemMatchesKwami(ItemStack stack, ResourceLocation kwamiType) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
            return false;
        }

        String path = itemId.m_135815_();
        return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
            case "tikki" -> path.startsWith("ladybug_miraculous_")
                    || path.equals("blackearrings")
                    || path.equals("white_earrings")
                    || path.equals("orange_earings")
                    || path.equals("red_earrings")
                    || path.equals("yellow_errings")
                    || path.equals("green_earrings")
                    || path.equals("cyan_earrings")
                    || path.equals("blue_earrings")
                    || path.equals("purple_earrings");
            case "plagg" -> path.startsWith("cat_miraculous_")
                    || path.equals("silver_ring")
                    || path.equals("black_ring")
                    || path.equals("red_ring")
                    || path.equals("orange_ring")
                    || path.equals("yellow_ring")
                    || path.equals("green_ring")
                    || path.equals("balance_ring")
                    || path.equals("blue_ring")
                    || path.equals("purple_ring");
            case "nooroo" -> path.equals("active_butterfly_miraculous") || path.startsWith("butterfly_miraculous_");
            case "duusu" -> path.equals("active_peacock_miraculous") || path.equals("peacock_miraculous_camo") || path.equals("peacockbrooch");
            case "trixx" -> path.equals("active_fox_miraculous") || path.startsWith("fox_miraculous_") || path.endsWith("_fox_pendant");
            case "pollen" -> path.equals("active_bee_miraculous") || path.equals("miraculous_bee_camo");
            case "wayzz" -> path.equals("active_turtle_miraculous") || path.equals("turtle_miraculous_camo");
            case "luuna" -> path.startsWith("wolf_miraculous_");
            case "mei_shi" -> path.equals("spirit_miraculous") || path.equals("spirit_miraculous_camo");
            case "croaak" -> path.equals("active_toad_miraculous") || path.equals("toad_camo");
            case "sass" -> path.equals("active_snake_miraculous") || path.equals("snake_bracelet") || path.equals("snake_miraculous_camo");
            default -> false;
        };
    }

    /**
     * ALLY_THRESHOLD is tested first, so a percent that passes both thresholds gets the ally
     * colour; anything below FRIEND_THRESHOLD, including 0, falls through to the last colour.
     */
    private static int getBarColor(int percent) {
        if (percent >= KwamiBond.ALLY_THRESHOLD) {
            return 0xFF65E48A;
        }
        if (percent >= KwamiBond.FRIEND_THRESHOLD) {
            return 0xFFFFD166;
        }
        return 0xFFFF8AAE;
    }
}
