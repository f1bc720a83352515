/*
 * Declares every item, block, block entity type, entity type, menu type and feature of the mod as
 * DeferredRegister entries, then attaches each register to the mod event bus when Forge builds
 * this class. Each entry is a supplier that runs only when its registry event fires, so the static
 * RegistryObject fields are handles that must not be resolved before then. Small factory methods
 * give each family one shape: kwagatama items point at a kwami id, treats share one food profile,
 * and statue and well blocks each get a BlockItem of the same name. The statue block entity type
 * resolves all eleven statue blocks inside its supplier, so it depends on the blocks already being
 * registered.
 */
package com.beldebex;

import com.beldebex.ancient.AncientKwagatamaItem;
import com.beldebex.ancient.AncientKwamiContainerMenu;
import com.beldebex.ancient.AncientKwamiInventoryMenu;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.box.KwamiForceFieldEntity;
import com.beldebex.kwagatama.KwagatamaItem;
import com.beldebex.kwami.CarriedKwamiItem;
import com.beldebex.statue.KwamiStatueBlock;
import com.beldebex.statue.KwamiStatueBlockEntity;
import com.beldebex.worldgen.KwamiEssenceWellFeature;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import java.util.function.Supplier;

/**
 * The mod's start: registers its items, blocks, block entity, entity, menus and feature on the
 * mod bus, the bond capability, and the network channel in common setup.
 */
@Mod("kwami_plus")
public class BeldeBex {
    public static final String MODID = "kwami_plus";

    /**
     * Each register only collects suppliers under MODID; nothing is built until the constructor
     * hooks it to the mod bus and Forge fires the matching registry event.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(ForgeRegistries.FEATURES, MODID);

    /**
     * The plain kwagatama has no kwami id; the per-kwami items below go through the kwagatama
     * helper instead.
     */
    public static final RegistryObject<Item> KWAGATAMA = ITEMS.register("kwagatama", () -> new Item(new Item.Properties()));
    /**
     * Eleven kwami ids are used here, and the same eleven appear in the ancient items and the
     * statues, so adding a kwami means adding an entry to each family.
     */
    public static final RegistryObject<Item> TIKKI_KWAGATAMA = kwagatama("tikki_kwagatama", "tikki");
    public static final RegistryObject<Item> PLAGG_KWAGATAMA = kwagatama("plagg_kwagatama", "plagg");
    public static final RegistryObject<Item> NOOROO_KWAGATAMA = kwagatama("nooroo_kwagatama", "nooroo");
    public static final RegistryObject<Item> DUUSU_KWAGATAMA = kwagatama("duusu_kwagatama", "duusu");
    public static final RegistryObject<Item> TRIXX_KWAGATAMA = kwagatama("trixx_kwagatama", "trixx");
    public static final RegistryObject<Item> POLLEN_KWAGATAMA = kwagatama("pollen_kwagatama", "pollen");
    public static final RegistryObject<Item> WAYZZ_KWAGATAMA = kwagatama("wayzz_kwagatama", "wayzz");
    public static final RegistryObject<Item> LUUNA_KWAGATAMA = kwagatama("luuna_kwagatama", "luuna");
    public static final RegistryObject<Item> MEI_SHI_KWAGATAMA = kwagatama("mei_shi_kwagatama", "mei_shi");
    public static final RegistryObject<Item> CROAAK_KWAGATAMA = kwagatama("croaak_kwagatama", "croaak");
    public static final RegistryObject<Item> SASS_KWAGATAMA = kwagatama("sass_kwagatama", "sass");

    /**
     * Same ids with an ancient_ prefix on the name; only the item class built by ancientKwagatama
     * differs from the list above.
     */
    public static final RegistryObject<Item> ANCIENT_TIKKI_KWAGATAMA = ancientKwagatama("ancient_tikki_kwagatama", "tikki");
    public static final RegistryObject<Item> ANCIENT_PLAGG_KWAGATAMA = ancientKwagatama("ancient_plagg_kwagatama", "plagg");
    public static final RegistryObject<Item> ANCIENT_NOOROO_KWAGATAMA = ancientKwagatama("ancient_nooroo_kwagatama", "nooroo");
    public static final RegistryObject<Item> ANCIENT_DUUSU_KWAGATAMA = ancientKwagatama("ancient_duusu_kwagatama", "duusu");
    public static final RegistryObject<Item> ANCIENT_TRIXX_KWAGATAMA = ancientKwagatama("ancient_trixx_kwagatama", "trixx");
    public static final RegistryObject<Item> ANCIENT_POLLEN_KWAGATAMA = ancientKwagatama("ancient_pollen_kwagatama", "pollen");
    public static final RegistryObject<Item> ANCIENT_WAYZZ_KWAGATAMA = ancientKwagatama("ancient_wayzz_kwagatama", "wayzz");
    public static final RegistryObject<Item> ANCIENT_LUUNA_KWAGATAMA = ancientKwagatama("ancient_luuna_kwagatama", "luuna");
    public static final RegistryObject<Item> ANCIENT_MEI_SHI_KWAGATAMA = ancientKwagatama("ancient_mei_shi_kwagatama", "mei_shi");
    public static final RegistryObject<Item> ANCIENT_CROAAK_KWAGATAMA = ancientKwagatama("ancient_croaak_kwagatama", "croaak");
    public static final RegistryObject<Item> ANCIENT_SASS_KWAGATAMA = ancientKwagatama("ancient_sass_kwagatama", "sass");

    public static final RegistryObject<Item> KWAMI_ESSENCE = ITEMS.register("kwami_essence", () -> new Item(new Item.Properties()));
    /**
     * AncientKwamiControlEvents.canStoreInKwamiInventory refuses this item, so a kwami's stored
     * slot can never hold a carried kwami.
     */
    public static final RegistryObject<Item> CARRIED_KWAMI = ITEMS.register("carried_kwami", () -> new CarriedKwamiItem(new Item.Properties().m_41487_(1)));

    /**
     * Every treat comes from treat(), so all of them share one food profile; changing the values
     * there changes every treat at once.
     */
    public static final RegistryObject<Item> DELICIOUS_TIKKI_MACARON = treat("delicious_tikki_macaron");
    public static final RegistryObject<Item> DELICIOUS_PLAGG_CAMEMBERT = treat("delicious_plagg_camembert");
    public static final RegistryObject<Item> DELICIOUS_NOOROO_HIBISCUS = treat("delicious_nooroo_hibiscus");
    public static final RegistryObject<Item> DELICIOUS_TRIXX_BERRIES = treat("delicious_trixx_berries");
    public static final RegistryObject<Item> DELICIOUS_POLLEN_HONEYCOMB = treat("delicious_pollen_honeycomb");
    public static final RegistryObject<Item> DELICIOUS_WAYZZ_KELP = treat("delicious_wayzz_kelp");
    public static final RegistryObject<Item> DELICIOUS_DUUSU_ALMOND = treat("delicious_duusu_almond");
    public static final RegistryObject<Item> DELICIOUS_LUUNA_BANANA = treat("delicious_luuna_banana");
    public static final RegistryObject<Item> DELICIOUS_MEI_SHI_JADE = treat("delicious_mei_shi_jade");
    public static final RegistryObject<Item> DELICIOUS_CROAAK_LIME_MACARON = treat("delicious_croaak_lime_macaron");

    /**
     * Each statue is registered as a block plus a same-named BlockItem; a new statue also has to
     * be listed in KWAMI_STATUE_BLOCK_ENTITY, or that block entity type will not accept it.
     */
    public static final RegistryObject<Block> TIKKI_STATUE = statue("tikki_statue");
    public static final RegistryObject<Block> PLAGG_STATUE = statue("plagg_statue");
    public static final RegistryObject<Block> NOOROO_STATUE = statue("nooroo_statue");
    public static final RegistryObject<Block> DUUSU_STATUE = statue("duusu_statue");
    public static final RegistryObject<Block> TRIXX_STATUE = statue("trixx_statue");
    public static final RegistryObject<Block> POLLEN_STATUE = statue("pollen_statue");
    public static final RegistryObject<Block> WAYZZ_STATUE = statue("wayzz_statue");
    public static final RegistryObject<Block> LUUNA_STATUE = statue("luuna_statue");
    public static final RegistryObject<Block> MEI_SHI_STATUE = statue("mei_shi_statue");
    public static final RegistryObject<Block> CROAAK_STATUE = statue("croaak_statue");
    public static final RegistryObject<Block> SASS_STATUE = statue("sass_statue");

    /**
     * The six well blocks differ only by name; wellBlock gives all of them one shared set of
     * properties.
     */
    public static final RegistryObject<Block> KWAMI_WELL_STONE = wellBlock("kwami_well_stone");
    public static final RegistryObject<Block> KWAMI_WELL_JUNGLE = wellBlock("kwami_well_jungle");
    public static final RegistryObject<Block> KWAMI_WELL_DESERT = wellBlock("kwami_well_desert");
    public static final RegistryObject<Block> KWAMI_WELL_FROST = wellBlock("kwami_well_frost");
    public static final RegistryObject<Block> KWAMI_WELL_SWAMP = wellBlock("kwami_well_swamp");
    public static final RegistryObject<Block> KWAMI_WELL_BADLANDS = wellBlock("kwami_well_badlands");

    /**
     * The supplier calls get() on all eleven statue handles, so it can only run once the statue
     * blocks exist in the registry.
     */
    public static final RegistryObject<BlockEntityType<KwamiStatueBlockEntity>> KWAMI_STATUE_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("kwami_statue_block_entity",
            () -> BlockEntityType.Builder.m_155273_(KwamiStatueBlockEntity::new, TIKKI_STATUE.get(), PLAGG_STATUE.get(), NOOROO_STATUE.get(), DUUSU_STATUE.get(),
                    TRIXX_STATUE.get(), POLLEN_STATUE.get(), WAYZZ_STATUE.get(), LUUNA_STATUE.get(), MEI_SHI_STATUE.get(), CROAAK_STATUE.get(), SASS_STATUE.get()).m_58966_(null));

    public static final RegistryObject<EntityType<KwamiForceFieldEntity>> KWAMI_FORCE_FIELD = ENTITY_TYPES.register("kwami_force_field",
            () -> EntityType.Builder.<KwamiForceFieldEntity>m_20704_(KwamiForceFieldEntity::new, MobCategory.MISC).m_20699_(0.9F, 0.9F).m_20712_("kwami_force_field"));

    /**
     * IForgeMenuType.create hands the client constructor the extra buffer that
     * NetworkHooks.openScreen writes; for this menu it holds the kwami's entity id, sent by
     * OpenAncientKwamiInventoryPacket.
     */
    public static final RegistryObject<MenuType<AncientKwamiInventoryMenu>> ANCIENT_KWAMI_INVENTORY_MENU = MENU_TYPES.register("ancient_kwami_inventory_menu",
            () -> IForgeMenuType.create(AncientKwamiInventoryMenu::new));
    /**
     * This menu's client buffer holds the kwami's entity id followed by the container's block
     * position, in that order, as written by AncientKwamiUsePacket.
     */
    public static final RegistryObject<MenuType<AncientKwamiContainerMenu>> ANCIENT_KWAMI_CONTAINER_MENU = MENU_TYPES.register("ancient_kwami_container_menu",
            () -> IForgeMenuType.create(AncientKwamiContainerMenu::new));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> KWAMI_ESSENCE_WELL = FEATURES.register("kwami_essence_well",
            () -> new KwamiEssenceWellFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * Forge builds this class once at mod load. Registering each DeferredRegister here is what
     * makes its suppliers run later, during the registry events.
     */
    public BeldeBex() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        ENTITY_TYPES.register(modBus);
        MENU_TYPES.register(modBus);
        FEATURES.register(modBus);
        // Both listeners are method references bound to this instance, and the bus routes to each
        // one by its event parameter type.
        modBus.addListener(this::registerCapabilities);
        modBus.addListener(this::commonSetup);
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Registering KwamiBond.class makes the capability type known to Forge so it can be
        // attached and looked up later.
        event.register(KwamiBond.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Common setup runs on both client and server, so the channel and its messages are set up
        // the same way on each side.
        KwamiBondNetwork.register();
    }

    /**
     * The registry name and the kwami id are kept apart: kwagatama("tikki_kwagatama", "tikki")
     * registers kwami_plus:tikki_kwagatama, whose item holds the id tikki in a namespace other
     * than MODID.
     */
    private static RegistryObject<Item> kwagatama(String name, String kwami) {
        return ITEMS.register(name, () -> new KwagatamaItem(new Item.Properties(), new ResourceLocation("nastyas_miracle_stones_mod", kwami)));
    }

    /**
     * Same mapping as kwagatama, but it builds an AncientKwagatamaItem, so ancient_plagg_kwagatama
     * carries the kwami id plag g in that same namespace.
     */
    private static RegistryObject<Item> ancientKwagatama(String name, String kwami) {
        return ITEMS.register(name, () -> new AncientKwagatamaItem(new Item.Properties(), new ResourceLocation("nastyas_miracle_stones_mod", kwami)));
    }

    /**
     * Every treat gets the same builder values, 4 and 0.6F, so no treat differs from another in
     * how it is eaten.
     */
    private static RegistryObject<Item> treat(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.6F).m_38767_())));
    }

    /**
     * All statues share this one properties chain; the final call in it is not used for well
     * blocks.
     */
    private static RegistryObject<Block> statue(String name) {
        return blockWithItem(name, () -> new KwamiStatueBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_()));
    }

    /**
     * Wells use 1.5F and 6.0F where statues use 2.0F and 6.0F, and they are plain Block instances
     * with no block entity.
     */
    private static RegistryObject<Block> wellBlock(String name) {
        return blockWithItem(name, () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
    }

    /**
     * The item supplier calls registered.get() only when the item is built, so it relies on the
     * block being registered before items are. Only the block handle is returned; the item is
     * reachable by its name in the registry.
     */
    private static RegistryObject<Block> blockWithItem(String name, Supplier<Block> block) {
        RegistryObject<Block> registered = BLOCKS.register(name, block);
        ITEMS.register(name, () -> new BlockItem(registered.get(), new Item.Properties()));
        return registered;
    }
}
