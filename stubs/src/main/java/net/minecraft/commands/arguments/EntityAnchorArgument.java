/* Stand-in for Minecraft (net.minecraft.commands.arguments), which cannot be had here. */
package net.minecraft.commands.arguments;

public class EntityAnchorArgument { public enum Anchor { FEET, EYES } }
