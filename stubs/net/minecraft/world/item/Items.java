// Stand-in for Minecraft 1.20.1's Items: the vanilla items the mod names, registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41910_ = register("kelp", new Item(new Item.Properties()));
    public static final Item f_42576_ = food("dried_kelp", 1, 0.3F);
    public static final Item f_42784_ = register("honeycomb", new Item(new Item.Properties()));
    /**
     * Stacks to 64 with no bottle left behind; Minecraft's honey bottle stacks to 16 and leaves a
     * glass bottle.
     */
    public static final Item f_42787_ = food("honey_bottle", 6, 0.1F);
    public static final Item f_42788_ = register("honeycomb_block", new Item(new Item.Properties()));
    public static final Item f_42410_ = food("apple", 4, 0.3F);
    public static final Item f_42406_ = food("bread", 5, 0.6F);
    public static final Item f_42572_ = food("cookie", 2, 0.1F);
    public static final Item f_42502_ = register("cake", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /**
     * Minecraft's golden apple also has rare rarity, always-edible food and regeneration and
     * absorption effects.
     */
    public static final Item f_42436_ = food("golden_apple", 4, 1.2F);
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42778_ = food("sweet_berries", 2, 0.1F);
    public static final Item f_42618_ = food("carrot", 3, 0.6F);
    public static final Item f_42570_ = food("potato", 1, 0.3F);
    public static final Item f_42487_ = register("feather", new Item(new Item.Properties()));
    /** GOLD_INGOT (named by the delicious treat recipes) */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));

    private static Item food(String name, int nutrition, float saturation) {
        return register(name, new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(nutrition).m_38758_(saturation).m_38767_())));
    }

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
