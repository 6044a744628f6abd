/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: a one-line text box with a
 * caret, a filter, a length limit and a responder; typing goes in when it has focus. Its text is kept when drawn. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean visible = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private String suggestion;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) m_94144_(previous.m_94155_());
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = highlight = value.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts text in at the caret (over the selection), if the filter lets the result through. */
    public void m_94164_(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        if (text.length() > room) text = text.substring(0, Math.max(0, room));
        // Unlike the game, the inserted text is not first stripped of disallowed characters.
        // Control characters or section signs passed in here go into the value as they are.
        String next = value.substring(0, from) + text + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = highlight = from + text.length();
        changed();
    }

    private void delete(int direction) {
        if (cursor != highlight) { m_94164_(""); return; }
        int at = Math.max(0, Math.min(value.length(), cursor + direction));
        int from = Math.min(at, cursor), to = Math.max(at, cursor);
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = highlight = from;
        changed();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); changed(); }
    }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_94202_(int color) { this.textColor = color; }
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public boolean m_94213_() { return visible; }
    public void m_94167_(String suggestion) { this.suggestion = suggestion; }
    public void m_257771_(Component hint) { this.hint = hint; }
    public int m_94207_() { return cursor; }
    public void m_94196_(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); highlight = cursor; }
    public void m_94208_(int pos) { highlight = Math.max(0, Math.min(value.length(), pos)); }
    public void m_94198_() { m_94196_(0); }
    public void m_94201_() { m_94196_(value.length()); }
    public void m_94120_() {}

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        if (bordered) {
            // the border (white with focus, else grey) and the black field
            g.m_280509_(m_252754_() - 1, m_252907_() - 1, m_252754_() + f_93618_ + 1, m_252907_() + f_93619_ + 1, m_93696_() ? -1 : -6250336);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, -16777216);
        }
        // Only the text, hint and suggestion are kept. Unlike the game's box, no caret or
        // selection is drawn, and the whole value is drawn without scrolling to fit the width.
        if (!value.isEmpty()) g.m_280056_(font, value, m_252754_(), m_252907_(), textColor, true);
        else if (hint != null && !m_93696_()) g.m_280614_(font, hint, m_252754_(), m_252907_(), textColor, false);
        if (suggestion != null) g.m_280056_(font, suggestion, m_252754_() + font.m_92895_(value), m_252907_(), 0x808080, true);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!visible || !m_5953_(mouseX, mouseY)) return false;
        m_93692_(true);
        m_94196_((int) ((mouseX - m_252754_()) / Font.CHAR_WIDTH));
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!visible || !m_93696_() || !editable) return false;
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        m_94164_(String.valueOf(c));
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!visible || !m_93696_()) return false;
        // Only these six keys are handled, and modifiers are ignored. The game's box also selects
        // with Shift, jumps by word with Ctrl, and supports select-all, copy, cut and paste.
        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (editable) delete(-1); return true; }
            case GLFW.GLFW_KEY_DELETE -> { if (editable) delete(1); return true; }
            case GLFW.GLFW_KEY_LEFT -> { m_94196_(cursor - 1); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { m_94196_(cursor + 1); return true; }
            case GLFW.GLFW_KEY_HOME -> { m_94198_(); return true; }
            case GLFW.GLFW_KEY_END -> { m_94201_(); return true; }
            default -> { return false; }
        }
    }
}
