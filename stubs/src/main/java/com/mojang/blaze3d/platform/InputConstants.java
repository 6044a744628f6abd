/* Stand-in for Minecraft (com.mojang.blaze3d.platform), which cannot be had here: key codes (GLFW's, from lwjgl-glfw) and keys. */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_UNKNOWN);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        /** The key of this type with this code (one shared object per code). */
        public Key m_84895_(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** A key of a kind (keyboard or mouse) and a GLFW code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        /** What the game shows for the key: a printable key's character (GLFW's codes 33 to 96 are their characters,
         *  e.g. 46 is "."), else the text of its name in the language file ("Enter", "Not Bound"). */
        public net.minecraft.network.chat.Component m_84875_() {
            if (type == Type.KEYSYM && value > ' ' && value <= '`') return net.minecraft.network.chat.Component.m_237113_(String.valueOf((char) value));
            return net.minecraft.network.chat.Component.m_237115_(m_84874_());
        }
        /** The key's name as the game names it: key.keyboard. and the key (key.keyboard.g, key.keyboard.enter,
         *  key.keyboard.f7, key.keyboard.unknown for none; the keys this game binds), key.mouse.left/right/middle. */
        public String m_84874_() {
            if (type == Type.MOUSE) return "key.mouse." + (value >= 0 && value < 3 ? new String[]{"left", "right", "middle"}[value] : String.valueOf(value + 1));
            if (value > ' ' && value <= '`') return "key.keyboard." + Character.toLowerCase((char) value);
            if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) return "key.keyboard.f" + (value - GLFW.GLFW_KEY_F1 + 1);
            return "key.keyboard." + switch (value) {
                case GLFW.GLFW_KEY_UNKNOWN -> "unknown";
                case GLFW.GLFW_KEY_SPACE -> "space";
                case GLFW.GLFW_KEY_ENTER -> "enter";
                case GLFW.GLFW_KEY_HOME -> "home";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
                case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
                default -> String.valueOf(value);
            };
        }

        @Override public String toString() { return m_84874_(); }
    }

    /** Whether a key is held: the stand-in has no window, so this asks the pressed key mappings. */
    public static boolean m_84830_(long window, int key) {
        return net.minecraft.client.KeyMapping.isKeyHeld(key);
    }
}
