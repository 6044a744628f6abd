/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A text whose style and siblings can be changed; the changing calls return this. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public MutableComponent(ComponentContents contents) { this(contents, new ArrayList<>(), Style.f_131099_); }

    @Override public Style m_7383_() { return style; }
    @Override public ComponentContents m_214077_() { return contents; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** Replaces the style. */
    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }

    public MutableComponent m_130938_(UnaryOperator<Style> change) { return m_6270_(change.apply(style)); }

    /** Sets the parts the given style sets, keeping the rest. */
    public MutableComponent m_130948_(Style s) { return m_6270_(s.applyTo(style)); }

    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); }

    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) style = style.m_131140_(f);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting f) { return m_130940_(f); }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    /** The contents as the game prints them (translation{key='...', args=[...]}), then the style and siblings if any. */
    @Override public String toString() {
        String more = (style.isEmpty() ? "" : "style=" + style)
                + (siblings.isEmpty() ? "" : (style.isEmpty() ? "" : ", ") + "siblings=" + siblings);
        return contents + (more.isEmpty() ? "" : "[" + more + "]");
    }
}
