/* Stand-in for Mojang brigadier (com.mojang.brigadier.suggestion), which cannot be had here: a completion that is a number, ordered by value. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class IntegerSuggestion extends Suggestion {
    private final int value;

    public IntegerSuggestion(StringRange range, int value, Message tooltip) {
        super(range, Integer.toString(value), tooltip);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(Suggestion o) {
        if (o instanceof IntegerSuggestion i) return Integer.compare(value, i.value);
        return super.compareTo(o);
    }
}
