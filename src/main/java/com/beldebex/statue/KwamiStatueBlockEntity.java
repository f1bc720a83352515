package com.beldebex.statue;

import com.beldebex.BeldeBex;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The block entity of every statue block, there only so GeckoLib can draw the statue. Which kwami
 * it shows comes from its block (KwamiStatueGeoModel).
 */
public class KwamiStatueBlockEntity extends BlockEntity implements GeoBlockEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KwamiStatueBlockEntity(BlockPos pos, BlockState state) {
        super(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * A statue stands still, so there is no controller.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
