// Stand-in for Minecraft 1.20.1's Blocks (plain stand-in: the vanilla blocks the mod and its tests use, each registered as minecraft:<name>).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Many blocks here are plain Block instances where vanilla uses dedicated classes, so sand and
 * gravel do not fall, oak logs and quartz pillars have no axis property, and fences, walls, slabs,
 * snow layers, flowers and portals lack their placement, connection and teleport behaviour. The
 * properties set only strength, collision, light and a few flags, without vanilla's map colours,
 * sounds or correct-tool requirements. The end portal and nether portal give no light, unlike
 * vanilla, where they emit levels 15 and 11.
 */
public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60996_().m_222994_()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** GRANITE */
    public static final Block f_50122_ = register("granite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** DIORITE */
    public static final Block f_50228_ = register("diorite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** ANDESITE */
    public static final Block f_50334_ = register("andesite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6F, 0.6F)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** PODZOL */
    public static final Block f_50599_ = register("podzol", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 3F)));
    /** SPRUCE_PLANKS */
    public static final Block f_50741_ = register("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 3F)));
    /** MANGROVE_PLANKS */
    public static final Block f_220865_ = register("mangrove_planks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 3F)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1F, 3600000F)));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_280170_().m_278788_()));
    /** LAVA */
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_280170_().m_278788_().m_60953_(state -> 15)));
    /** SAND */
    public static final Block f_49992_ = register("sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** RED_SAND */
    public static final Block f_49993_ = register("red_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6F, 0.6F)));
    /** OAK_LOG */
    public static final Block f_49999_ = register("oak_log", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 2F)));
    /** OAK_LEAVES */
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_()));
    /** JUNGLE_LEAVES */
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60955_()));
    /** GLASS */
    public static final Block f_50058_ = register("glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, 0.8F)));
    /** CUT_SANDSTONE */
    public static final Block f_50064_ = register("cut_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, 0.8F)));
    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_280170_()));
    /** DANDELION */
    public static final Block f_50111_ = register("dandelion", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** POPPY */
    public static final Block f_50112_ = register("poppy", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** BLUE_ORCHID */
    public static final Block f_50113_ = register("blue_orchid", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** ALLIUM */
    public static final Block f_50114_ = register("allium", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** OXEYE_DAISY */
    public static final Block f_50120_ = register("oxeye_daisy", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** CORNFLOWER */
    public static final Block f_50121_ = register("cornflower", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_()));
    /** GOLD_BLOCK */
    public static final Block f_50074_ = register("gold_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3F, 6F)));
    /** IRON_BLOCK */
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5F, 6F)));
    /** MOSSY_COBBLESTONE */
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F)));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(50F, 1200F)));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F).standInNotFull()));
    /** SNOW */
    public static final Block f_50125_ = register("snow", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.1F).m_280170_()));
    /** SNOW_BLOCK */
    public static final Block f_50127_ = register("snow_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.2F, 0.2F)));
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.6F, 0.6F)));
    /** OAK_FENCE */
    public static final Block f_50132_ = register("oak_fence", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 3F).standInNotFull()));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.4F, 0.4F)));
    /** SOUL_SAND */
    public static final Block f_50135_ = register("soul_sand", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** SOUL_SOIL */
    public static final Block f_50136_ = register("soul_soil", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** NETHER_PORTAL */
    public static final Block f_50142_ = register("nether_portal", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(-1.0F, 3600000.0F)));
    /** WHITE_STAINED_GLASS */
    public static final Block f_50147_ = register("white_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** ORANGE_STAINED_GLASS */
    public static final Block f_50148_ = register("orange_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** LIGHT_BLUE_STAINED_GLASS */
    public static final Block f_50203_ = register("light_blue_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** YELLOW_STAINED_GLASS */
    public static final Block f_50204_ = register("yellow_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** LIME_STAINED_GLASS */
    public static final Block f_50205_ = register("lime_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** PINK_STAINED_GLASS */
    public static final Block f_50206_ = register("pink_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** GRAY_STAINED_GLASS */
    public static final Block f_50207_ = register("gray_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** PURPLE_STAINED_GLASS */
    public static final Block f_50210_ = register("purple_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** GREEN_STAINED_GLASS */
    public static final Block f_50213_ = register("green_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** RED_STAINED_GLASS */
    public static final Block f_50214_ = register("red_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** BLACK_STAINED_GLASS */
    public static final Block f_50215_ = register("black_stained_glass", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_()));
    /** VINE */
    public static final Block f_50191_ = register("vine", new VineBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.2F).m_280170_()));
    /** STONE_BRICKS */
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** END_PORTAL */
    public static final Block f_50257_ = register("end_portal", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(-1.0F, 3600000.0F)));
    /** END_PORTAL_FRAME */
    public static final Block f_50258_ = register("end_portal_frame", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1F, 3600000F).standInNotFull()));
    /** END_STONE */
    public static final Block f_50259_ = register("end_stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3F, 9F)));
    /** COBBLESTONE_WALL */
    public static final Block f_50274_ = register("cobblestone_wall", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F).standInNotFull()));
    /** QUARTZ_PILLAR */
    public static final Block f_50283_ = register("quartz_pillar", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, 0.8F)));
    /** ORANGE_TERRACOTTA */
    public static final Block f_50288_ = register("orange_terracotta", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.25F, 4.2F)));
    /** YELLOW_TERRACOTTA */
    public static final Block f_50291_ = register("yellow_terracotta", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.25F, 4.2F)));
    /** TERRACOTTA */
    public static final Block f_50352_ = register("terracotta", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.25F, 4.2F)));
    /** PACKED_ICE */
    public static final Block f_50354_ = register("packed_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** PRISMARINE */
    public static final Block f_50377_ = register("prismarine", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** SEA_LANTERN */
    public static final Block f_50386_ = register("sea_lantern", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.3F, 0.3F).m_60953_(state -> 15)));
    /** RED_SANDSTONE */
    public static final Block f_50394_ = register("red_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.8F, 0.8F)));
    /** SMOOTH_STONE */
    public static final Block f_50470_ = register("smooth_stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F)));
    /** SMOOTH_SANDSTONE */
    public static final Block f_50471_ = register("smooth_sandstone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F)));
    /** SMOOTH_QUARTZ */
    public static final Block f_50472_ = register("smooth_quartz", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F)));
    /** WHITE_CONCRETE */
    public static final Block f_50542_ = register("white_concrete", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.8F, 1.8F)));
    /** BLUE_ICE */
    public static final Block f_50568_ = register("blue_ice", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.8F, 2.8F)));
    /** BARREL */
    public static final Block f_50618_ = register("barrel", new BarrelBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
    /** SMOOTH_QUARTZ_SLAB */
    public static final Block f_50650_ = register("smooth_quartz_slab", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2F, 6F).standInNotFull()));
    /** LANTERN */
    public static final Block f_50681_ = register("lantern", new LanternBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60953_(state -> 15).standInNotFull()));
    /** AMETHYST_BLOCK */
    public static final Block f_152490_ = register("amethyst_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 1.5F)));
    /** TUFF */
    public static final Block f_152496_ = register("tuff", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6F)));
    /** CALCITE */
    public static final Block f_152497_ = register("calcite", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.75F, 0.75F)));
    /** MOSS_CARPET */
    public static final Block f_152543_ = register("moss_carpet", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.1F).standInNotFull()));
    /** MOSS_BLOCK */
    public static final Block f_152544_ = register("moss_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.1F, 0.1F)));
    /** ROOTED_DIRT */
    public static final Block f_152549_ = register("rooted_dirt", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3F, 6F)));
    /** RAW_IRON_BLOCK */
    public static final Block f_152598_ = register("raw_iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5F, 6F)));
    /** MUD */
    public static final Block f_220864_ = register("mud", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F)));

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
