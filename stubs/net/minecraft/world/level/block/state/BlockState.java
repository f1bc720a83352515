// Stand-in for Minecraft 1.20.1's BlockState (plain stand-in: the engine is not rebuilt).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values; states are interned, so == compares them. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(TagKey): membership read from the data files through the tag loader. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.standInIsIn(tag);
    }

    /** isAir */
    public boolean m_60795_() {
        return block.standInProperties().standInIsAir();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        // Gives the block's default fluid state whatever this state's values are, so a waterlogged
        // property changes nothing here; in Minecraft the block works out the fluid from the
        // state.
        return block.standInFluid().m_76145_();
    }

    /** isFaceSturdy */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores level, pos and face and gives the block's full-solid flag, while in Minecraft
        // the answer comes from the state's shape on that face.
        return block.standInProperties().standInIsFullSolid();
    }

    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.standInProperties().standInDestroyTime();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Gives only a full cube or an empty shape; Minecraft gives each block's own collision
        // shape, such as a slab's half cube.
        return block.standInHasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** getShape (outline) */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        // Gives an empty shape for air and a full cube for anything else, while Minecraft gives
        // the block's own outline shape.
        return m_60795_() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** canBeReplaced */
    public boolean m_247087_() {
        return block.standInProperties().standInReplaceable();
    }

    /** blocksMotion */
    public boolean m_280555_() {
        return block.standInHasCollision();
    }

    /** isSolid */
    public boolean m_280296_() {
        return block.standInProperties().standInIsFullSolid();
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /** getLightEmission */
    public int m_60791_() {
        return block.standInProperties().standInLight(this);
    }

    /** use: a player right-clicks this block (the block's use). */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.m_49965_().stateFor(changed);
    }

    /** getProperties */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Block{").append(block.standInName()).append('}');
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) text.append(',');
                first = false;
                text.append(entry.getKey().m_61708_()).append('=').append(entry.getValue());
            }
            text.append(']');
        }
        return text.toString();
    }
}
