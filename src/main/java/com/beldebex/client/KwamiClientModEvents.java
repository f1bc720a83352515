/*
 * Registers the client-side pieces on the mod event bus: renderers for the force-field entity and
 * the statue block entity, two key mappings from KwamiKeyEvents, two menu screens, and an item
 * property on the carried kwami item. Screen and property registration is wrapped in enqueueWork,
 * so it runs on the main thread during client setup and not on the parallel setup thread.
 */
package com.beldebex.client;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBond;
import com.beldebex.kwami.CarriedKwamiItem;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "kwami_plus", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KwamiClientModEvents {
    private KwamiClientModEvents() {
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BeldeBex.KWAMI_FORCE_FIELD.get(), KwamiForceFieldRenderer::new);
        // The factory ignores its context and builds a new statue renderer each time it is called.
        event.registerBlockEntityRenderer(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), context -> new KwamiStatueRenderer());
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(KwamiKeyEvents.FREEZE_KWAMI_KEY);
        event.register(KwamiKeyEvents.RECOVER_KWAMI_KEY);
    }

    @SubscribeEvent
    public static void registerScreens(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    BeldeBex.ANCIENT_KWAMI_INVENTORY_MENU.get(),
                    AncientKwamiInventoryScreen::new);
            MenuScreens.m_96206_(
                    BeldeBex.ANCIENT_KWAMI_CONTAINER_MENU.get(),
                    AncientKwamiContainerScreen::new);
            // The kwami_type property lets item models choose a variant from the number that
            // carriedKwamiModelIndex returns for the stack.
            ItemProperties.register(
                    BeldeBex.CARRIED_KWAMI.get(),
                    new ResourceLocation("kwami_plus", "kwami_type"),
                    (stack, level, entity, seed) -> carriedKwamiModelIndex(stack));
        });
    }

    /**
     * Returns 0 for a stack with no kwami type or an unrecognised one. Known kwamis are 0.1 apart,
     * from tikki at 0.1 to sass at 1.1; for example, a type that normalizes to trixx gives 0.5. A
     * new kwami needs its own distinct value here.
     */
    private static float carriedKwamiModelIndex(ItemStack stack) {
        ResourceLocation kwamiType = CarriedKwamiItem.kwamiType(stack);
        if (kwamiType == null) {
            return 0.0F;
        }

        return switch (KwamiBond.normalizeKwamiType(kwamiType).m_135815_()) {
            case "tikki" -> 0.1F;
            case "plagg" -> 0.2F;
            case "nooroo" -> 0.3F;
            case "duusu" -> 0.4F;
            case "trixx" -> 0.5F;
            case "pollen" -> 0.6F;
            case "wayzz" -> 0.7F;
            case "luuna" -> 0.8F;
            case "mei_shi" -> 0.9F;
            case "croaak" -> 1.0F;
            case "sass" -> 1.1F;
            default -> 0.0F;
        };
    }
}
