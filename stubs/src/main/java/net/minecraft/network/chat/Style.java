/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** The look of a piece of text; unset parts (null) are taken from the parent text. Immutable. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    /**
     * Unlike the game's Style, this stub has no insertion part, so shift-click insertion text is
     * never kept, merged by applyTo or compared by equals.
     */
    private final ResourceLocation font;

    Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
            ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    // ---- reading
    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    /**
     * An unset font gives null here, while the game's getFont gives the default font id in that
     * case.
     */
    public ResourceLocation getFont() { return font; }
    public boolean isEmpty() { return this.equals(f_131099_); }

    // ---- changed copies
    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style m_131155_(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, font); }
    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, font); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, font); }
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, font); }
    public Style m_131150_(ResourceLocation f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, f); }

    /** This style with a format applied: a colour replaces the colour, a format switches itself on, RESET clears all. */
    public Style m_131140_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return withUnderlined(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case OBFUSCATED: return withObfuscated(true);
            case RESET: return f_131099_;
            default: return m_131148_(TextColor.fromLegacyFormat(f));
        }
    }

    /** This style over a parent: each part this style leaves unset is taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                font != null ? font : parent.font);
    }

    Boolean boldRaw() { return bold; }
    Boolean italicRaw() { return italic; }
    Boolean underlinedRaw() { return underlined; }
    Boolean strikethroughRaw() { return strikethrough; }
    Boolean obfuscatedRaw() { return obfuscated; }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
                && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent) && Objects.equals(s.font, font);
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    @Override public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
                + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + ", font=" + font + "}";
    }
}
