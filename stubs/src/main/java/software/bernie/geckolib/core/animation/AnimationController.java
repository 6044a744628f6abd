/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: a named animation controller; animation is not rebuilt, so it only records the animation asked for. */
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final int transitionTicks;
    protected final AnimationStateHandler<T> stateHandler;
    protected RawAnimation currentRawAnimation;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public AnimationController(T animatable, AnimationStateHandler<T> stateHandler) {
        this(animatable, "base_controller", 0, stateHandler);
    }

    public String getName() { return name; }

    /**
     * Only stores it; GeckoLib's controller queues the stages, and stops on null.
     */
    public void setAnimation(RawAnimation animation) { currentRawAnimation = animation; }

    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    /**
     * Empty here; GeckoLib's makes the next update reload the animation.
     */
    public void forceAnimationReset() {}
}
