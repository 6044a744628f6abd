/*
 * Declares the guide's two key mappings, registers them on the mod bus, and turns action ids into
 * labels for display. find() looks up a mapping by name among all the game's key mappings. label()
 * and plain() use that result to show whatever key the player has bound now, or to say the action
 * is unbound or missing.
 */
package com.cysator.client.guide;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The guide's key bindings, and keys named to the player by their current keycap.
 *
 * <p>{@link #label(String)} renders the keycap the player actually has bound, or says that the action is unbound or missing.
 */
@OnlyIn(Dist.CLIENT)
public final class GuideKeys {
    // 92 is backslash, 45 is minus (GLFW key codes).
    public static final KeyMapping GUIDE = new KeyMapping("key.cysator.guide", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 92, "key.categories.cysator");
    /**
     * Both keys only act in game, so they do not clash with bindings used inside screens.
     */
    public static final KeyMapping SKIP = new KeyMapping("key.cysator.guide_skip", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 45, "key.categories.cysator");

    private GuideKeys() {
    }

    /**
     * Key mappings must be registered during this mod-bus event or they do not appear in the
     * controls menu.
     */
    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerGuideKeys(RegisterKeyMappingsEvent event) {
            event.register(GUIDE);
            event.register(SKIP);
        }
    }

    /** The KeyMapping for an action id, or {@code null} when no mapping has that name. */
    public static KeyMapping find(String mapping) {
        // Null or empty ids return null without scanning.
        if (mapping == null || mapping.isEmpty()) return null;
        // A failure while looking counts as not found.
        try {
            // A linear scan over every mapping the options hold, matched by exact name.
            for (KeyMapping each : Minecraft.m_91087_().f_91066_.f_92059_) {
                if (mapping.equals(each.m_90860_())) return each;
            }
            return null;
        } catch (RuntimeException | LinkageError unknown) {
            return null;
        }
    }

    /**
     * The keycap for an action, or a line saying the action is unbound or missing. Never the default key: a player who rebound the key is shown
     * the key they bound.
     */
    public static Component label(String mapping) {
        KeyMapping found = find(mapping);
        if (found == null || found.m_90862_()) {
            Component name = Component.m_237115_(mapping);
            // The mapping id is translated and passed into the message, so the line names the
            // action itself.
            return Component.m_237110_(found == null ? "guide.cysator.key.missing" : "guide.cysator.key.unbound", name)
                    .m_130940_(ChatFormatting.GOLD);
        }
        // Shows the bound key's localized name, in brackets and gold.
        return Component.m_237113_("[").m_7220_(found.m_90863_()).m_130946_("]")
                .m_130940_(ChatFormatting.GOLD);
    }

    /** The keycap as plain text, or empty when the action is unbound or missing. */
    public static String plain(String mapping) {
        KeyMapping found = find(mapping);
        // Callers get "" for both unbound and missing, so they cannot tell the two apart.
        return found == null || found.m_90862_() ? "" : found.m_90863_().getString();
    }
}
