/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: what a controller's handler is told about this frame. */
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float limbSwing;
    private final float limbSwingAmount;
    private final float partialTick;
    private final boolean moving;
    private AnimationController<T> controller;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean moving) {
        this.animatable = animatable;
        this.limbSwing = limbSwing;
        this.limbSwingAmount = limbSwingAmount;
        this.partialTick = partialTick;
        this.moving = moving;
    }

    public T getAnimatable() { return animatable; }

    public float getLimbSwing() { return limbSwing; }

    public float getLimbSwingAmount() { return limbSwingAmount; }

    public float getPartialTick() { return partialTick; }

    public boolean isMoving() { return moving; }

    public AnimationController<T> getController() { return controller; }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        // With no controller this stub just returns CONTINUE, where GeckoLib would throw on the
        // missing controller.
        if (controller != null) controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
