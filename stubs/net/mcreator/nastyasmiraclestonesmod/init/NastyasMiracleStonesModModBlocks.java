// Stand-in for Nastya's Miracle Stones' block registry (shellter, cataclysmed and Miracle Box blocks; registered when this class loads).
package net.mcreator.nastyasmiraclestonesmod.init;

import net.mcreator.nastyasmiraclestonesmod.block.MiracleBoxBlock;
import net.mcreator.nastyasmiraclestonesmod.block.NastyaPlainBlock;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "nastyas_miracle_stones_mod");

    public static final RegistryObject<Block> SHELLTER_BLOCK = REGISTRY.register("shellter_block", () -> new NastyaPlainBlock(50.0F));
    public static final RegistryObject<Block> SHELLTER_DIRT = REGISTRY.register("shellter_dirt", () -> new NastyaPlainBlock(50.0F));
    public static final RegistryObject<Block> SHELLTER_STONE = REGISTRY.register("shellter_stone", () -> new NastyaPlainBlock(50.0F));

    public static final RegistryObject<Block> CATACLYSMED_BLOCK = REGISTRY.register("cataclysmed_block", () -> new NastyaPlainBlock(0.5F));
    public static final RegistryObject<Block> CATACLYSMED_DIRT = REGISTRY.register("cataclysmed_dirt", () -> new NastyaPlainBlock(0.5F));
    public static final RegistryObject<Block> CATACLYSMED_STONE = REGISTRY.register("cataclysmed_stone", () -> new NastyaPlainBlock(1.0F));
    public static final RegistryObject<Block> CATACLYSMED_LOG = REGISTRY.register("cataclysmed_log", () -> new NastyaPlainBlock(1.0F));
    public static final RegistryObject<Block> CATACLYSMED_PLANKS = REGISTRY.register("cataclysmed_planks", () -> new NastyaPlainBlock(1.0F));
    public static final RegistryObject<Block> CATACLYSMED_IRON = REGISTRY.register("cataclysmed_iron", () -> new NastyaPlainBlock(2.0F));

    // Miracle Boxes: kwami_plus knows them by the forge:miracle_boxes tag and by these ids.
    public static final RegistryObject<Block> MIRACLE_BOX = REGISTRY.register("miracle_box", MiracleBoxBlock::new);
    public static final RegistryObject<Block> MIRACLE_BOX_CLASSIC = REGISTRY.register("miracle_box_classic", MiracleBoxBlock::new);
    public static final RegistryObject<Block> MIRAGE_MIRACLE_BOX = REGISTRY.register("mirage_miracle_box", MiracleBoxBlock::new);
    public static final RegistryObject<Block> SEAWING_BOX = REGISTRY.register("seawing_box", MiracleBoxBlock::new);

    static {
        REGISTRY.fillNow();
    }
}
