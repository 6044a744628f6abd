/* Stand-in for GeckoLib (software.bernie.geckolib.animatable), which cannot be had here: the mark of an item GeckoLib animates. */
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
}
