// Stand-in for Nastya's Miracle Stones' plain blocks (shellter and cataclysmed blocks): solid blocks with no behaviour of their own.
package net.mcreator.nastyasmiraclestonesmod.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class NastyaPlainBlock extends Block {
    public NastyaPlainBlock(float strength) {
        super(BlockBehaviour.Properties.m_284310_().m_60978_(strength));
    }
}
