/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: a button that calls its OnPress. */
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    public interface OnPress { void m_93750_(Button button); }
    public interface CreateNarration { MutableComponent m_253229_(Supplier<MutableComponent> text); }

    protected static final CreateNarration f_252438_ = text -> text.get();

    protected final OnPress f_93717_;
    protected final CreateNarration f_252505_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252505_ = narration;
    }

    @Override
    public void m_5691_() { f_93717_.m_93750_(this); }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder m_252780_(int width) { this.width = width; return this; }
        public Builder m_253046_(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder m_252987_(int x, int y, int width, int height) { return m_252794_(x, y).m_253046_(width, height); }
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }

        public Button m_253136_() {
            // The stub's builder has no way to pick another narration, so every button gets the
            // default one. The game's builder can set its own.
            Button b = new Button(x, y, width, height, message, onPress, f_252438_);
            b.m_257544_(tooltip);
            return b;
        }
    }
}
