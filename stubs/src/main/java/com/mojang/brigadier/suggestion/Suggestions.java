/* Stand-in for Mojang brigadier (com.mojang.brigadier.suggestion), which cannot be had here: the completions offered for one stretch of the line. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), new ArrayList<>());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * A single input is always rebuilt through create here, whereas brigadier returns that one
     * Suggestions unchanged and returns the empty result for no input.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        Set<Suggestion> all = new LinkedHashSet<>();
        for (Suggestions suggestions : input) all.addAll(suggestions.getList());
        return create(command, all);
    }

    /** One range over all given suggestions, each widened to it, sorted (numbers by value, words alphabetically). */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestion suggestion : suggestions) {
            start = Math.min(suggestion.getRange().getStart(), start);
            end = Math.max(suggestion.getRange().getEnd(), end);
        }
        StringRange range = new StringRange(start, end);
        Set<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestion suggestion : suggestions) texts.add(suggestion.expand(command, range));
        List<Suggestion> sorted = new ArrayList<>(texts);
        sorted.sort((a, b) -> a instanceof IntegerSuggestion || b instanceof IntegerSuggestion
                ? a.compareTo(b) : a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, sorted);
    }

    /**
     * No equals or hashCode are defined, so two Suggestions are equal only if they are the same
     * object, unlike brigadier, which compares range and list.
     */
    @Override
    public String toString() {
        return "Suggestions{" + range + ", " + suggestions + "}";
    }
}
