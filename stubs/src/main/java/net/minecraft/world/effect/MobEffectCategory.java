/* Stand-in for Minecraft (net.minecraft.world.effect), which cannot be had here: whether an effect helps or harms. */
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL;
}
