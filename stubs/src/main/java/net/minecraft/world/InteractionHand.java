/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: which hand is used. */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
