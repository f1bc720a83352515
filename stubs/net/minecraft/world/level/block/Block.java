// Stand-in for Minecraft 1.20.1's Block (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState f_49786_;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.f_49792_ = builder.standInCreate(BlockState::new);
        this.m_49959_(this.f_49792_.m_61090_());
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.f_49786_ = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return f_49786_;
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    /** asItem: the block item made for this block, or air. */
    @Override
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    /** setPlacedBy: a living entity placed this block (BlockItem calls it after setting the block). */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** getDescriptionId */
    public String m_7705_() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /** Stand-in: the registry id as text, for toString. */
    public String standInName() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** Stand-in: tag membership from data/<ns>/tags/blocks/<name>.json. */
    public boolean standInIsIn(TagKey<Block> tag) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return id != null && TagLoader.contains(tag, "blocks", id);
    }

    /** Stand-in: the fluid this block holds (water and lava blocks). */
    public Fluid standInFluid() {
        return Fluids.f_76191_;
    }

    /** Stand-in: whether entities and colliding rays are stopped by this block. */
    public boolean standInHasCollision() {
        return f_60439_.standInHasCollision();
    }

    @Override
    public String toString() {
        return "Block{" + standInName() + "}";
    }
}
