// Stand-in for GeckoLib 4's AnimationController (plain: a name, a state handler and the animation it last chose).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final int transitionTicks;
    protected final AnimationStateHandler<T> stateHandler;
    protected RawAnimation currentAnimation;

    public AnimationController(T animatable, AnimationStateHandler<T> stateHandler) {
        this(animatable, "base_controller", 0, stateHandler);
    }

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    /** Stand-in only: runs the state handler once (as a render frame would) and returns its answer. */
    public PlayState process() {
        return stateHandler.handle(new AnimationState<>(animatable, this));
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
