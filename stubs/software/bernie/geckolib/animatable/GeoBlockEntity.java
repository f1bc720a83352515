// Stand-in for GeckoLib 4's GeoBlockEntity (a GeoAnimatable block entity).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
