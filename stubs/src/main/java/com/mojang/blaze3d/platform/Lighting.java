/* Stand-in for Minecraft (com.mojang.blaze3d.platform), which cannot be had here: lighting set-ups that do nothing. */
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void m_84930_() {}
    public static void m_84931_() {}
}
