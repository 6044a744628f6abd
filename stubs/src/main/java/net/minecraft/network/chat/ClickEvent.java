/* Stand-in for Minecraft (net.minecraft.network.chat), which cannot be had here: text with its contents, arguments and formatting kept. */
package net.minecraft.network.chat;

import java.util.Objects;

/** What clicking a piece of text does. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    public String getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && Objects.equals(c.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
