/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the graphics settings. */
package net.minecraft.client;

public enum GraphicsStatus { FAST, FANCY }
