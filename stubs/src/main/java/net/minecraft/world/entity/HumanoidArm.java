/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: left or right arm. */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
