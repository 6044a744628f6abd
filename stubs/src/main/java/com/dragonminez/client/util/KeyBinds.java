/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.util), which cannot be had here: the mod's key mappings. */
package com.dragonminez.client.util;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;
import org.lwjgl.glfw.GLFW;

public class KeyBinds {
    public static final String CATEGORY = "key.categories.dragonminez";
    public static final KeyMapping KI_CHARGE = new KeyMapping("key.dragonminez.ki_charge", GLFW.GLFW_KEY_C, CATEGORY);
    public static final KeyMapping ACTION_KEY = new KeyMapping("key.dragonminez.action", GLFW.GLFW_KEY_G, CATEGORY);
    public static final KeyMapping DESCEND = new KeyMapping("key.dragonminez.descend", GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);
    /** The eight technique slots: the first four on the bar, the last four behind the fifth slot's modifier. */
    public static final KeyMapping[] TECHNIQUE_SLOTS = new KeyMapping[8];

    static {
        for (int i = 0; i < TECHNIQUE_SLOTS.length; i++) {
            TECHNIQUE_SLOTS[i] = new KeyMapping("key.dragonminez.technique_" + (i + 1), GLFW.GLFW_KEY_1 + i, CATEGORY);
        }
    }

    /** Whether the mapping is held (its modifier included). */
    public static boolean isChordDown(KeyMapping mapping) {
        return mapping != null && mapping.m_90857_() && isBarModifierActive(mapping.getKeyModifier());
    }

    /** Whether a modifier key is held; NONE always is. The stand-in has no keyboard, so only NONE counts. */
    public static boolean isBarModifierActive(KeyModifier modifier) {
        return modifier == null || modifier == KeyModifier.NONE;
    }
}
