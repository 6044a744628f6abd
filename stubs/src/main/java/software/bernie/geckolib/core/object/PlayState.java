/* Stand-in for GeckoLib (software.bernie.geckolib.core.object), which cannot be had here: whether a controller keeps playing. */
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
