/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: which parts of a teleport are relative. */
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;
}
