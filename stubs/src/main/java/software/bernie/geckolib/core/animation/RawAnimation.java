/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: a queue of named animation stages. */
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    /** One stage: the animation's name and whether it loops. */
    public record Stage(String animationName, boolean loop) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() { return List.copyOf(stages); }
}
