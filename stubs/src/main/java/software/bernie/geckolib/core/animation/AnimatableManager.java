/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: the controllers an animatable registers. */
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    public static final class ControllerRegistrar {
        private final List<AnimationController<? extends GeoAnimatable>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?>... more) {
            for (AnimationController<?> c : more) controllers.add(c);
            return this;
        }

        /**
         * Gives a copy, so adding to the list changes nothing here, unlike GeckoLib's registrar.
         */
        public List<AnimationController<? extends GeoAnimatable>> controllers() { return List.copyOf(controllers); }
    }
}
