/* Stand-in for Mojang brigadier (com.mojang.brigadier.suggestion), which cannot be had here: one completion: the text that replaces a stretch of the line, and an optional tooltip. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion put in its place. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    /** This suggestion widened to the given range, with the typed text around it filled in. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) result.append(command, range.getStart(), this.range.getStart());
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) result.append(command, this.range.getEnd(), range.getEnd());
        return new Suggestion(range, result.toString(), tooltip);
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return range.hashCode() * 31 + text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
