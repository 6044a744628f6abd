/* Stand-in for Minecraft (net.minecraft.client.tutorial), which cannot be had here: the tutorial's steps (those named). */
package net.minecraft.client.tutorial;

public enum TutorialSteps { NONE }
