/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: an entity's posture. */
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING;
}
