/*
 * Renders the statue block entity through GeckoLib using KwamiStatueGeoModel, overriding m_5932_
 * to return true and m_142163_ to return 96.
 */
package com.beldebex.client;

import com.beldebex.statue.KwamiStatueBlockEntity;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class KwamiStatueRenderer extends GeoBlockRenderer<KwamiStatueBlockEntity> {
    public KwamiStatueRenderer() {
        super(new KwamiStatueGeoModel());
    }

    @Override
    public boolean m_5932_(KwamiStatueBlockEntity animatable) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 96;
    }
}
