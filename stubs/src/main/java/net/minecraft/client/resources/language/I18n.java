/* Stand-in for Minecraft (net.minecraft.client.resources.language), which cannot be had here: translation through the
 * translatable Component (which reads the language file). */
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public class I18n {
    public static String m_118938_(String key, Object... args) { return Component.m_237110_(key, args).getString(); }

    public static boolean m_118936_(String key) { return !Component.m_237115_(key).getString().equals(key); }
}
