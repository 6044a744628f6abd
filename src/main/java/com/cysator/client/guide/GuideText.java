/*
 * Resolves the Guide's stored keys into displayable components and builds lowercase search text
 * for subjects. argument holds the single rule for placeholders and is applied to every format
 * argument of lines and page leads. The other helpers translate a subject's or a page's keys. For
 * search, haystack flattens a subject once, matches tests a query against that text, and rank
 * orders the hits by where the words appear.
 */
package com.cysator.client.guide;

import com.cysator.guide.GuideSubjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Turns the Guide's placeholders into live text: key mappings by their key
 * label, {@code @space_saga} by the current saga's name, {@code =text} as
 * literal text, and anything else as a translation key.
 */
@OnlyIn(Dist.CLIENT)
public final class GuideText {

    /**
     * Shared by every later call to argument until spaceSaga changes it.
     */
    private static String spaceSaga = "saiyan_saga";

    private GuideText() {
    }

    /** The saga used for {@code @space_saga}; null or empty falls back to the default. */
    public static void spaceSaga(String saga) {
        spaceSaga = saga == null || saga.isEmpty() ? "saiyan_saga" : saga;
    }

    public static Component argument(String argument) {
        // The checks run in this order, so a mapping wins over the other forms.
        if (GuideSubjects.isMapping(argument)) {
            // Named by the bound key's label.
            return GuideKeys.label(argument);
        }
        if ("@space_saga".equals(argument)) {
            // Example: with the default saga, @space_saga becomes the translation key
            // dmz.saga.saiyan_saga.
            return Component.m_237115_("dmz.saga." + spaceSaga);
        }
        if (argument.startsWith("=")) {
            // Example: =Ki Blast becomes the literal text Ki Blast, with the equals sign dropped.
            return Component.m_237113_(argument.substring(1));
        }
        return Component.m_237115_(argument);
    }

    public static Component name(GuideSubjects.Subject subject) {
        return Component.m_237115_(subject.nameKey());
    }

    public static Component gist(GuideSubjects.Subject subject) {
        return Component.m_237115_(subject.gistKey());
    }

    public static Component what(GuideSubjects.Subject subject) {
        return Component.m_237115_(subject.whatKey());
    }

    public static Component group(String group) {
        return Component.m_237115_(GuideSubjects.groupKey(group));
    }

    public static Component line(GuideSubjects.Line line) {
        List<String> keys = line.keys();
        Object[] args = new Object[keys.size()];
        for (int i = 0; i < args.length; i++) {
            // Each key of the line is resolved through argument and passed, in order, as a format
            // argument of the line's own key.
            args[i] = argument(keys.get(i));
        }
        return Component.m_237110_(line.key(), args);
    }

    public static List<Component> lines(List<GuideSubjects.Line> lines) {
        List<Component> out = new ArrayList<>();
        for (GuideSubjects.Line line : lines) {
            out.add(line(line));
        }
        return out;
    }

    public static Component lead(GuideSubjects.Page page) {
        Object[] args = new Object[page.keys().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = argument(page.keys().get(i));
        }
        return Component.m_237110_(page.leadKey(), args);
    }

    public static Component title(GuideSubjects.Page page) {
        return Component.m_237115_(page.titleKey());
    }

    /**
     * All of a subject's resolved text, commands and group name in one
     * lowercase string, so matching a query is one test per word.
     */
    public static String haystack(GuideSubjects.Subject subject) {
        StringBuilder out = new StringBuilder();
        out.append(name(subject).getString()).append(' ').append(gist(subject).getString())
                .append(' ').append(what(subject).getString());
        for (Component line : lines(subject.how())) {
            out.append(' ').append(line.getString());
        }
        for (Component line : lines(subject.first())) {
            out.append(' ').append(line.getString());
        }
        for (GuideSubjects.Offer offer : subject.commands()) {
            // Each command is added both as typed text and by its translated description, so a
            // query can find either.
            out.append(' ').append(offer.command()).append(' ')
                    .append(Component.m_237115_(offer.key()).getString());
        }
        out.append(' ').append(group(subject.group()).getString());
        // Locale.ROOT keeps lowercasing the same whatever language the player uses.
        return out.toString().toLowerCase(java.util.Locale.ROOT);
    }

    /** 0 when every query word is in the name, 1 when in name or gist, otherwise 2. */
    public static int rank(GuideSubjects.Subject subject, String query) {
        if (query == null || query.isBlank()) {
            return 2;
        }
        String name = name(subject).getString().toLowerCase(java.util.Locale.ROOT);
        // gist also contains the name, so a word in the name counts for both, and every subject
        // ranked 0 would also qualify for 1.
        String gist = name + " " + gist(subject).getString().toLowerCase(java.util.Locale.ROOT);
        boolean inName = true;
        boolean inGist = true;
        // Words are split on runs of whitespace after trimming and tested as substrings, so ki
        // also matches kick.
        for (String word : query.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+")) {
            inName &= name.contains(word);
            inGist &= gist.contains(word);
        }
        return inName ? 0 : inGist ? 1 : 2;
    }

    public static boolean matches(String haystack, String query) {
        // A null or blank query matches every subject; only the query is lowercased here, so the
        // haystack must already be lowercase, as haystack produces it.
        if (query == null || query.isBlank()) {
            return true;
        }
        for (String word : query.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
