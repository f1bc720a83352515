// Stand-in for GeckoLib 4's AnimatableManager (plain: holds the controllers registered by an animatable).
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Unlike GeckoLib's manager, which also keeps per-instance data and bone snapshots, this one holds
 * only the controllers gathered from registerControllers at construction.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController controller : registrar.controllers.values()) {
            controllers.put(controller.getName(), controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    public static class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

        public ControllerRegistrar add(AnimationController<?>... added) {
            for (AnimationController<?> controller : added) {
                controllers.put(controller.getName(), controller);
            }
            return this;
        }

        public ControllerRegistrar remove(String name) {
            controllers.remove(name);
            return this;
        }
    }
}
