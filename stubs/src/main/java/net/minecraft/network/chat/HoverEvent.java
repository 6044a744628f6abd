/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import java.util.Objects;

/** What hovering over a piece of text shows. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) { return action == wanted ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        /** Shows a text (a Component). */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }
}
