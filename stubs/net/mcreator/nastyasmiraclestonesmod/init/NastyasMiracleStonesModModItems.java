// Stand-in for Nastya's Miracle Stones' item registry (miraculouses in active and camo forms, foods, macarons; registered when this class loads).
package net.mcreator.nastyasmiraclestonesmod.init;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every item is registered through add(), which also files it in BY_PATH. byPath() therefore holds
 * the fielded items and the field-less ids alike, in registration order.
 */
public class NastyasMiracleStonesModModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "nastyas_miracle_stones_mod");
    /**
     * This map must stay above every field that calls add(). Static initializers run in textual
     * order, so an earlier call would put into a null map.
     */
    private static final Map<String, RegistryObject<Item>> BY_PATH = new LinkedHashMap<>();

    // Miraculouses: active forms and the camo forms kwami_plus names.
    public static final RegistryObject<Item> ACTIVE_BEE_MIRACULOUS = miraculous("active_bee_miraculous");
    public static final RegistryObject<Item> ACTIVE_BUTTERFLY_MIRACULOUS = miraculous("active_butterfly_miraculous");
    public static final RegistryObject<Item> ACTIVE_FOX_MIRACULOUS = miraculous("active_fox_miraculous");
    public static final RegistryObject<Item> ACTIVE_PEACOCK_MIRACULOUS = miraculous("active_peacock_miraculous");
    public static final RegistryObject<Item> ACTIVE_SNAKE_MIRACULOUS = miraculous("active_snake_miraculous");
    public static final RegistryObject<Item> ACTIVE_TOAD_MIRACULOUS = miraculous("active_toad_miraculous");
    public static final RegistryObject<Item> ACTIVE_TURTLE_MIRACULOUS = miraculous("active_turtle_miraculous");
    public static final RegistryObject<Item> CAT_MIRACULOUS_ACTIVE = miraculous("cat_miraculous_active");
    public static final RegistryObject<Item> LADYBUG_MIRACULOUS_ACTIVE = miraculous("ladybug_miraculous_active");
    public static final RegistryObject<Item> WOLF_MIRACULOUS_ACTIVE = miraculous("wolf_miraculous_active");
    public static final RegistryObject<Item> SPIRIT_MIRACULOUS = miraculous("spirit_miraculous");
    public static final RegistryObject<Item> BLACK_RING = miraculous("black_ring");
    public static final RegistryObject<Item> BUTTERFLY_MIRACULOUS_MARINETTE = miraculous("butterfly_miraculous_marinette");
    public static final RegistryObject<Item> FOX_MIRACULOUS_ORANGE = miraculous("fox_miraculous_orange");
    public static final RegistryObject<Item> LADYBUG_MIRACULOUS_RED = miraculous("ladybug_miraculous_red");
    public static final RegistryObject<Item> MIRACULOUS_BEE_CAMO = miraculous("miraculous_bee_camo");
    public static final RegistryObject<Item> PEACOCKBROOCH = miraculous("peacockbrooch");
    public static final RegistryObject<Item> PEACOCK_MIRACULOUS_CAMO = miraculous("peacock_miraculous_camo");
    public static final RegistryObject<Item> SNAKE_BRACELET = miraculous("snake_bracelet");
    public static final RegistryObject<Item> SNAKE_MIRACULOUS_CAMO = miraculous("snake_miraculous_camo");
    public static final RegistryObject<Item> SPIRIT_MIRACULOUS_CAMO = miraculous("spirit_miraculous_camo");
    public static final RegistryObject<Item> TOAD_CAMO = miraculous("toad_camo");
    public static final RegistryObject<Item> TURTLE_MIRACULOUS_CAMO = miraculous("turtle_miraculous_camo");
    public static final RegistryObject<Item> WOLF_MIRACULOUS_BLUE = miraculous("wolf_miraculous_blue");

    // Foods and macarons kwamis eat.
    public static final RegistryObject<Item> ALMOND = food("almond", 2, 0.3F);
    public static final RegistryObject<Item> BANANA = food("banana", 4, 0.3F);
    public static final RegistryObject<Item> CAMAMBERT = food("camambert", 6, 0.6F);
    public static final RegistryObject<Item> PIECEOF_CAMEMBERT = food("pieceof_camembert", 2, 0.3F);
    public static final RegistryObject<Item> CHEESECAKE_SLICE = food("cheesecake_slice", 4, 0.4F);
    public static final RegistryObject<Item> COSMO_ALMOND = food("cosmo_almond", 3, 0.4F);
    public static final RegistryObject<Item> COSMO_CAMAMBERT = food("cosmo_camambert", 6, 0.6F);
    public static final RegistryObject<Item> COSMO_HONEYCOMB = food("cosmo_honeycomb", 3, 0.4F);
    public static final RegistryObject<Item> COSMO_KELP = food("cosmo_kelp", 2, 0.3F);
    public static final RegistryObject<Item> COSMO_MACARON = food("cosmo_macaron", 3, 0.4F);
    public static final RegistryObject<Item> FRUIT_PIE = food("fruit_pie", 6, 0.5F);
    public static final RegistryObject<Item> GALETTE_PIECE = food("galette_piece", 3, 0.3F);
    public static final RegistryObject<Item> KING_GALETTE = food("king_galette", 8, 0.6F);
    public static final RegistryObject<Item> RED_MACARON = food("red_macaron", 3, 0.4F);
    public static final RegistryObject<Item> ORANGE_MACARON = food("orange_macaron", 3, 0.4F);
    public static final RegistryObject<Item> YELLOW_MACARON = food("yellow_macaron", 3, 0.4F);
    public static final RegistryObject<Item> LIME_MACARON = food("lime_macaron", 3, 0.4F);
    public static final RegistryObject<Item> GREEN_MACARON = food("green_macaron", 3, 0.4F);
    public static final RegistryObject<Item> CYAN_MACARON = food("cyan_macaron", 3, 0.4F);
    public static final RegistryObject<Item> LIGHT_BLUE_MACARON = food("light_blue_macaron", 3, 0.4F);
    public static final RegistryObject<Item> BLUE_MACARON = food("blue_macaron", 3, 0.4F);
    public static final RegistryObject<Item> PURPLE_MACARON = food("purple_macaron", 3, 0.4F);
    public static final RegistryObject<Item> MAGENTA_MACARON = food("magenta_macaron", 3, 0.4F);
    public static final RegistryObject<Item> PINK_MACARON = food("pink_macaron", 3, 0.4F);
    public static final RegistryObject<Item> BROWN_MACARON = food("brown_macaron", 3, 0.4F);
    public static final RegistryObject<Item> BLACK_MACARON = food("black_macaron", 3, 0.4F);
    public static final RegistryObject<Item> GREY_MACARON = food("grey_macaron", 3, 0.4F);
    public static final RegistryObject<Item> LIGHT_GRAY_MACARON = food("light_gray_macaron", 3, 0.4F);
    public static final RegistryObject<Item> WHITE_MACARON = food("white_macaron", 3, 0.4F);
    public static final RegistryObject<Item> CAMAMBERT_BLOCK = plain("camambert_block");
    public static final RegistryObject<Item> JADE = plain("jade");
    public static final RegistryObject<Item> JADE_BLOCK = plain("jade_block");

    // Miraculous forms kwami_plus looks up or compares by id only (camo colours, earrings, rings, pendants).
    private static final List<String> OTHER_MIRACULOUS_IDS = List.of(
            "balance_ring", "blackearrings", "blue_earrings", "blue_ring",
            "butterfly_miraculous_alucard", "butterfly_miraculous_blue", "butterfly_miraculous_chloe", "butterfly_miraculous_cyan",
            "butterfly_miraculous_felix", "butterfly_miraculous_gabriel", "butterfly_miraculous_green", "butterfly_miraculous_lavander",
            "butterfly_miraculous_pink", "butterfly_miraculous_red", "butterfly_miraculous_white", "cat_miraculous_black",
            "cat_miraculous_blue", "cat_miraculous_emo", "cat_miraculous_felix", "cat_miraculous_gray",
            "cat_miraculous_green", "cat_miraculous_lavander", "cat_miraculous_luka", "cat_miraculous_magenta",
            "cat_miraculous_orange", "cat_miraculous_pink", "cat_miraculous_purple", "cat_miraculous_red",
            "cat_miraculous_white", "cat_miraculous_yellow", "cyan_earrings", "fox_miraculous_black",
            "fox_miraculous_blue", "fox_miraculous_felix", "fox_miraculous_green", "fox_miraculous_lavander",
            "fox_miraculous_light_blue", "fox_miraculous_pink", "fox_miraculous_purple", "fox_miraculous_red",
            "fox_miraculous_silver", "fox_miraculous_white", "fox_miraculous_yellow", "green_earrings",
            "green_ring", "ladybug_miraculous_black", "ladybug_miraculous_blue", "ladybug_miraculous_cyan",
            "ladybug_miraculous_dark_red", "ladybug_miraculous_felix", "ladybug_miraculous_green", "ladybug_miraculous_l_blue",
            "ladybug_miraculous_lime", "ladybug_miraculous_multi_colored", "ladybug_miraculous_orange", "ladybug_miraculous_pink",
            "ladybug_miraculous_purple", "ladybug_miraculous_white", "ladybug_miraculous_yellow", "orange_earings",
            "orange_ring", "purple_earrings", "purple_ring", "red_earrings",
            "red_ring", "silver_ring", "white_earrings", "wolf_miraculous_black",
            "wolf_miraculous_red", "wolf_miraculous_white", "yellow_errings", "yellow_ring",
            "orange_fox_pendant");

    // Block items of the Miracle Boxes, so a player can place one.
    public static final RegistryObject<Item> MIRACLE_BOX = blockItem("miracle_box", NastyasMiracleStonesModModBlocks.MIRACLE_BOX);
    /**
     * Naming a NastyasMiracleStonesModModBlocks field here loads that class and runs its own
     * static block. block.get() itself waits inside the supplier until the item is built.
     */
    public static final RegistryObject<Item> MIRACLE_BOX_CLASSIC = blockItem("miracle_box_classic", NastyasMiracleStonesModModBlocks.MIRACLE_BOX_CLASSIC);
    public static final RegistryObject<Item> MIRAGE_MIRACLE_BOX = blockItem("mirage_miracle_box", NastyasMiracleStonesModModBlocks.MIRAGE_MIRACLE_BOX);
    public static final RegistryObject<Item> SEAWING_BOX = blockItem("seawing_box", NastyasMiracleStonesModModBlocks.SEAWING_BOX);

    static {
        // The ids in OTHER_MIRACULOUS_IDS get no field, so byPath() is the only way to reach them.
        // They are registered after the Miracle Box block items because this block runs after
        // every field initializer.
        for (String id : OTHER_MIRACULOUS_IDS) {
            miraculous(id);
        }
        REGISTRY.fillNow();
    }

    private static RegistryObject<Item> add(String id, java.util.function.Supplier<Item> item) {
        RegistryObject<Item> object = REGISTRY.register(id, item);
        BY_PATH.put(id, object);
        return object;
    }

    private static RegistryObject<Item> miraculous(String id) {
        return add(id, () -> new Item(new Item.Properties().m_41487_(1)));
    }

    private static RegistryObject<Item> food(String id, int nutrition, float saturation) {
        return add(id, () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_())));
    }

    private static RegistryObject<Item> plain(String id) {
        return add(id, () -> new Item(new Item.Properties()));
    }

    private static RegistryObject<Item> blockItem(String id, RegistryObject<net.minecraft.world.level.block.Block> block) {
        return add(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /** Stand-in helper: every item of this stand-in by registry path. */
    public static Map<String, RegistryObject<Item>> byPath() {
        return Collections.unmodifiableMap(BY_PATH);
    }
}
