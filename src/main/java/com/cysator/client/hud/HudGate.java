/*
 * Decides whether the current screen hides the HUD. covers checks the config first, then a
 * per-class cache filled from isMenu. isMenu walks the class and its superclasses, stopping before
 * Screen and Object, and any exception name in that chain wins over a family prefix.
 */
package com.cysator.client.hud;

import com.cysator.UltraClientConfig;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Decides whether the open screen hides the HUD. Screens are matched by the package of the class or any
 *  superclass below {@link Screen}; listed exceptions never hide it. */
@OnlyIn(Dist.CLIENT)
public final class HudGate {
    /** Package prefixes whose screens hide the HUD. */
    private static final String[] MENU_FAMILIES = {
            "com.dragonminez.",
            "com.cysator.",
            "com.butterjaffa.noeabosses."
    };

    /** Screens that never hide the HUD, even inside a listed package. */
    private static final String[] NEVER = {
            "com.dragonminez.client.gui.UtilityMenuScreen",
    };

    /** Cached result per screen class. */
    private static final Map<Class<?>, Boolean> KNOWN = new IdentityHashMap<>();

    private HudGate() {
    }

    public static boolean visible() {
        return !covers(Minecraft.m_91087_().f_91080_);
    }

    public static boolean covers(Screen screen) {
        // With no screen open, or the option off, nothing is hidden and the cache is not touched.
        if (screen == null || !UltraClientConfig.hideHudUnderMenus()) return false;
        Boolean known = KNOWN.get(screen.getClass());
        if (known == null) {
            known = isMenu(screen.getClass());
            KNOWN.put(screen.getClass(), known);
        }
        return known;
    }

    public static boolean isMenu(Class<?> type) {
        // NEVER is checked across the whole chain first, so subclasses of an exempt screen are
        // exempt too, even when their own package is listed.
        for (Class<?> at = type; at != null && at != Screen.class && at != Object.class; at = at.getSuperclass()) {
            String name = at.getName();
            for (String never : NEVER) if (name.equals(never)) return false;
        }
        for (Class<?> at = type; at != null && at != Screen.class && at != Object.class; at = at.getSuperclass()) {
            String name = at.getName();
            for (String family : MENU_FAMILIES) if (name.startsWith(family)) return true;
        }
        return false;
    }
}
