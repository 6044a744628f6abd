/* Stand-in for GeckoLib (software.bernie.geckolib.core.animation), which cannot be had here: a baked animation: its name, length in ticks and whether it loops. */
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length, boolean loop) {}
