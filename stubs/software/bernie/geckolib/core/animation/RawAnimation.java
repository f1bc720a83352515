// Stand-in for GeckoLib 4's RawAnimation (plain: the list of animation names and loop types).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, "play_once"));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, "loop"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, "hold_on_last_frame"));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    /**
     * The loop type is a plain string here, whereas GeckoLib uses its loop-type objects and also
     * lets a stage hold wait ticks.
     */
    public record Stage(String animationName, String loopType) {
    }
}
