// Stand-in for Minecraft 1.20.1's VineBlock (plain stand-in: the five face flags; vines do not grow).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Minecraft's VineBlock, this stub has no placement, survival or spreading logic and no map
 * from direction to face property.
 */
public class VineBlock extends Block {
    /** UP */
    public static final BooleanProperty f_57833_ = BlockStateProperties.f_61366_;
    /** NORTH */
    public static final BooleanProperty f_57834_ = BlockStateProperties.f_61368_;
    /** EAST */
    public static final BooleanProperty f_57835_ = BlockStateProperties.f_61369_;
    /** SOUTH */
    public static final BooleanProperty f_57836_ = BlockStateProperties.f_61370_;
    /** WEST */
    public static final BooleanProperty f_57837_ = BlockStateProperties.f_61371_;

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_57833_, false).m_61124_(f_57834_, false)
                .m_61124_(f_57835_, false).m_61124_(f_57836_, false).m_61124_(f_57837_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_57833_, f_57834_, f_57835_, f_57836_, f_57837_);
    }
}
