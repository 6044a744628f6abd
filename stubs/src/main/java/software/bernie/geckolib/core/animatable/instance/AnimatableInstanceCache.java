/* Stand-in for GeckoLib (software.bernie.geckolib.core.animatable.instance), which cannot be had here: the per-animatable animation cache; animation is not rebuilt, so it only knows its owner. */
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }

    public GeoAnimatable getAnimatable() { return animatable; }
}
