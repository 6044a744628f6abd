/* Stand-in for Minecraft (net.minecraft.commands), which cannot be had here: suggestions for command arguments. */
package net.minecraft.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();
    boolean m_6761_(int level);

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> choices, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String choice : choices) if (matchesSubStr(typed, choice.toLowerCase(Locale.ROOT))) builder.suggest(choice);
        return builder.buildFuture();
    }


    static CompletableFuture<Suggestions> m_82967_(String[] choices, SuggestionsBuilder builder) {
        return m_82970_(java.util.Arrays.asList(choices), builder);
    }

    /** Whether the typed text starts the choice, or a word of it after '_', '.', '/' or ':'. */
    static boolean matchesSubStr(String typed, String choice) {
        // A word may start here after '_', '.', '/' or ':', but the game's matchesSubStr splits
        // words only at '_', so this stub suggests more matches.
        for (int i = 0; !choice.startsWith(typed, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', '.', '/', ':'}) {
                int at = choice.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }
}
