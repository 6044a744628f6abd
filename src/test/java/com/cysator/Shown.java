/*
 * Test support: whether the console showed a translation key, as the key itself (untranslated)
 * or as its English text, of which the longest part between arguments is looked for.
 */
package com.cysator;

import net.minecraft.locale.Language;

/** Finds translated lines in what the stand-in host's console printed. */
public final class Shown {
    private Shown() {
    }

    /** The longest literal part of a key's text, or the key when that part is too short to tell. */
    public static String text(String key) {
        String whole = Language.m_128107_().m_6834_(key);
        String best = "";
        for (String part : whole.split("%(\\d+\\$)?[sd%]")) {
            if (part.strip().length() > best.length()) best = part.strip();
        }
        // A text of (almost) nothing but arguments cannot be told apart from other lines.
        return best.length() < 4 ? key : best;
    }

    /** Whether the console output shows any of the keys. */
    public static boolean any(String output, String... keys) {
        for (String key : keys) {
            if (output.contains(key) || output.contains(text(key))) return true;
        }
        return false;
    }
}
