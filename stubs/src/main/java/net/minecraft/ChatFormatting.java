/* Stand-in for Minecraft (net.minecraft.ChatFormatting), which cannot be had here: the sixteen text colours and the text formats, with their section-sign codes. */
package net.minecraft;

public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The RGB colour, or null for a format (bold, italic ...) and for RESET. */
    public Integer m_126665_() { return color; }

    public boolean isColor() { return color != null; }

    /** The lower-case name, as used in JSON text ("dark_red"). */
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** The format with the given code character (either case), or null. */
    public static ChatFormatting m_126645_(char c) {
        char lower = Character.toLowerCase(c);
        for (ChatFormatting f : values()) if (f.code == lower) return f;
        return null;
    }

    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(java.util.Locale.ROOT))) return f;
        return null;
    }

    /** The text with every section-sign code removed (null stays null). */
    public static String m_126649_(String text) {
        if (text == null) return null;
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == PREFIX_CODE && i + 1 < text.length() && m_126645_(text.charAt(i + 1)) != null) i++;
            else b.append(c);
        }
        return b.toString();
    }

    @Override public String toString() { return "" + PREFIX_CODE + code; }
}
