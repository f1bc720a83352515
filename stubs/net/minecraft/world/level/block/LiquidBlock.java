// Stand-in for Minecraft 1.20.1's LiquidBlock (plain stand-in: a source block of its fluid; fluids do not flow).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public Fluid standInFluid() {
        return fluid;
    }
}
