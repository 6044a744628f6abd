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
        /** The key's name as text. */
        public net.minecraft.network.chat.Component m_84875_() { return net.minecraft.network.chat.Component.m_237113_(m_84874_()); }
        /** A readable name: the character of a printable key (GLFW's codes 33 to 96 are their characters, e.g. 46 is "."),
         *  "Mouse N" for a mouse button, else "key.<type>.<code>". */
        public String m_84874_() {
            if (type == Type.KEYSYM && value > ' ' && value <= '`') return String.valueOf((char) value);
            if (type == Type.MOUSE) return "Mouse " + (value + 1);
            return "key." + type.name().toLowerCase() + "." + value;
        }

        @Override public String toString() { return m_84874_(); }
    }

    /** Whether a key is held: the stand-in has no window, so this asks the pressed key mappings. */
    public static boolean m_84830_(long window, int key) {
        return net.minecraft.client.KeyMapping.isKeyHeld(key);
    }
}
