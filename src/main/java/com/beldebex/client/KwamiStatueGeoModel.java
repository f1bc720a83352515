/*
 * Gives GeckoLib the resources for a statue block entity. Every statue shares one geometry file
 * and one animation file. The texture is picked from the registry id of the entity's block, so
 * each statue block variant gets its own texture on the same model.
 */
package com.beldebex.client;

import com.beldebex.statue.KwamiStatueBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.model.GeoModel;

public class KwamiStatueGeoModel extends GeoModel<KwamiStatueBlockEntity> {
    private static final ResourceLocation MODEL = new ResourceLocation("kwami_plus", "geo/block/kwami_statue.geo.json");
    private static final ResourceLocation ANIMATIONS = new ResourceLocation("kwami_plus", "animations/block/kwami_statue.animation.json");

    @Override
    public ResourceLocation getModelResource(KwamiStatueBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(KwamiStatueBlockEntity animatable) {
        // Example: a block whose registry path is foo_statue gives
        // kwami_plus:textures/block/foo_statue.png. An unregistered block falls back to
        // kwami_statue.png, and the block id's own namespace is always replaced by kwami_plus.
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(animatable.m_58900_().m_60734_());
        String path = blockId == null ? "kwami_statue" : blockId.m_135815_();
        return new ResourceLocation("kwami_plus", "textures/block/" + path + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(KwamiStatueBlockEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public RenderType getRenderType(KwamiStatueBlockEntity animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }
}
