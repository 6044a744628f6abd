/* Stand-in for GeckoLib (software.bernie.geckolib.core.animatable), which cannot be had here: anything GeckoLib animates; animation is not rebuilt, so both hooks have plain defaults. */
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    default void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    default AnimatableInstanceCache getAnimatableInstanceCache() { return null; }

    default double getTick(Object object) { return 0.0; }
}
