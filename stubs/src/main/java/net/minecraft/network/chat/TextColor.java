/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour, with the name of the format colour when it is one. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        for (ChatFormatting f : ChatFormatting.values())
            if (f.isColor() && f.m_126665_() == (rgb & 0xFFFFFF)) return new TextColor(rgb, f.getName());
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.m_126665_(), f.getName()) : null;
    }

    /** A colour from its JSON form: "#RRGGBB" or a format colour's name; null when neither. */
    public static TextColor parse(String s) {
        if (s == null) return null;
        if (s.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() { return value; }

    /** The JSON form: the format colour's name, else "#RRGGBB". */
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
