/* Stand-in for Minecraft (net.minecraft.world.damagesource), which cannot be had here: a kind of damage by its message id. */
package net.minecraft.world.damagesource;

public record DamageType(String f_268677_) {
}
