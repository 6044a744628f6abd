/*
 * Reshapes the Instant Transmission screen's destination list in place, after the screen builds it
 * and before it handles a selection. Grouping builds a map from each entry's name to its distinct
 * entries and, when some name has several, replaces the list with one row per name. Selecting such
 * a row swaps the list for that group, with names rewritten to readable level labels and an
 * optional back-row copy on top; selecting the back row restores the names and the grouped list.
 * The entry fields are found once by reflection and kept in static fields shared by all screens.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Groups the Instant Transmission list by name. A person found in several
 * dimensions is shown as one row; selecting that row expands it into one row per
 * dimension, labelled with the dimension's readable name, plus a back row on top
 * that returns to the list of people.
 */
@Mixin(targets = "com.dragonminez.client.gui.InstantTransmissionScreen", remap = false)
public abstract class TransmissionGroupsMixin {

    /**
     * Changed in place with clear and addAll, never reassigned, so the screen keeps drawing and
     * selecting from the same list object.
     */
    @Shadow private List<?> destinations;
    /**
     * Reset to -1 whenever the rows are swapped, since an old index would point at a different
     * row.
     */
    @Shadow private int selectedIndex;

    /** Rows per person, by the name DragonMineZ gave them. */
    private final Map<String, List<Object>> cysator$groups = new LinkedHashMap<>();
    /** The person whose levels are currently listed, or null at top level. */
    private String cysator$open;

    // MasterEntry's fields, read reflectively.
    private static Field cysator$name;
    /**
     * Set together with cysator$name on the first lookup; both come from the class of the first
     * listed entry and are reused for every entry after.
     */
    private static Field cysator$dimension;
    /**
     * Stays true after a failed lookup, so a missing field is reported once and never searched for
     * again.
     */
    private static boolean cysator$looked;
    /**
     * Shared by the copy and relabel failures, so only the first of either is logged.
     */
    private static boolean cysator$reported;

    /**
     * Returns whether the name field is available; callers skip all grouping when it is not.
     */
    private static boolean cysator$fields(Object entry) {
        if (!cysator$looked) {
            cysator$looked = true;
            try {
                Class<?> k = entry.getClass();
                cysator$name = k.getDeclaredField("name");
                cysator$dimension = k.getDeclaredField("dimension");
                cysator$name.setAccessible(true);
                cysator$dimension.setAccessible(true);
            } catch (Throwable t) {
                CysaTor.LOGGER.error("[Transmission] MasterEntry could not be read - "
                        + "the list stays as DragonMineZ builds it.", t);
            }
        }
        return cysator$name != null;
    }

    private static String cysator$read(Field f, Object entry) {
        try {
            Object v = f.get(entry);
            // A null field value reads as an empty string, as does any failure, so grouping never
            // works with null keys.
            return v == null ? "" : v.toString();
        } catch (Throwable t) {
            com.cysator.CysaTor.LOGGER.debug("[TransmissionGroupsMixin] recovering from {}", t.toString());
            return "";
        }
    }

    /** "celestial_city" -> "Celestial City", whatever namespace came with it. */
    private static String cysator$readable(String dimension) {
        // Example: "mymod:worlds/otherworld-hub" loses the namespace, then the path up to the last
        // slash, leaving "otherworld-hub", which becomes "Otherworld Hub". Only the first letter
        // of each word is changed; the rest keep their case, and an empty id yields an empty
        // string.
        String s = dimension;
        int i = s.indexOf(':');
        if (i >= 0) s = s.substring(i + 1);
        i = s.lastIndexOf('/');
        if (i >= 0) s = s.substring(i + 1);
        StringBuilder out = new StringBuilder();
        boolean big = true;
        for (char c : s.toCharArray()) {
            if (c == '_' || c == '-') { out.append(' '); big = true; continue; }
            out.append(big ? Character.toUpperCase(c) : c);
            big = false;
        }
        return out.toString();
    }

    /**
     * Groups the entries after DragonMineZ has built the list. Only if some person
     * appears in more than one dimension is the list replaced by one row per person.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "loadDestinations", at = @At("TAIL"))
    private void cysator$groupBy(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Each reload starts from scratch at top level, since the old groups hold entries of the
        // previous list.
        cysator$groups.clear();
        cysator$open = null;

        List<Object> everyEntry = (List<Object>) this.destinations;
        // Without a readable name field the list stays exactly as built.
        if (everyEntry.isEmpty() || !cysator$fields(everyEntry.get(0))) return;

        // One row per person and level; exact duplicates fall away.
        Set<String> seen = new HashSet<>();
        for (Object e : everyEntry) {
            String name = cysator$read(cysator$name, e);
            String level = cysator$read(cysator$dimension, e);
            // The NUL separator keeps name and level apart in the key. Example: rows A@overworld,
            // A@nether, B@overworld, A@overworld give group A with two rows and group B with one,
            // and the last row is dropped; the LinkedHashMap keeps names in order of first
            // appearance.
            if (seen.add(name + "\0" + level)) {
                cysator$groups.computeIfAbsent(name, k -> new ArrayList<>()).add(e);
            }
        }

        // One line per person at top level: the first entry of each group.
        List<Object> firstOfGroup = new ArrayList<>();
        int duplicates = 0;
        for (List<Object> group : cysator$groups.values()) {
            firstOfGroup.add(group.get(0));
            // duplicates counts people with more than one level, not extra rows; in the example
            // above it is 1.
            if (group.size() > 1) duplicates++;
        }
        // When nobody has two levels the list is left alone, but the groups stay filled; a later
        // selection then finds only one-row groups and passes every click through.
        if (duplicates == 0) return;

        // Continuing the example, the list becomes A@overworld, B@overworld.
        everyEntry.clear();
        everyEntry.addAll(firstOfGroup);
        CysaTor.LOGGER.info("[Transmission] {} targets bundled into {} people, {} of them in more than one level.",
                firstOfGroup.size() + duplicates, firstOfGroup.size(), duplicates);
    }

    /**
     * Expand the person, or go back from the expanded list.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "selectDestination", at = @At("HEAD"), cancellable = true)
    private void cysator$expand(int nr, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        List<Object> entries = (List<Object>) this.destinations;
        // Nothing is grouped, or the index is outside the list: the screen handles the click as
        // usual.
        if (cysator$groups.isEmpty() || nr < 0 || nr >= entries.size()) return;

        Object chosen = entries.get(nr);

        if (cysator$open != null) {
            // Row 0 leads back to the people.
            if (nr == 0 && !cysator$groups.get(cysator$open).contains(chosen)) {
                cysator$back(entries);
                // Cancelling keeps DragonMineZ from treating the back row as a destination.
                ci.cancel();
            }
            // Any other row is a level and goes through to DragonMineZ.
            return;
        }

        // Top level: a person with several levels expands, one level goes
        // through untouched.
        String name = cysator$read(cysator$name, chosen);
        // Top-level rows carry their original names, restored by cysator$back, so the name finds
        // its group.
        List<Object> group = cysator$groups.get(name);
        if (group == null || group.size() < 2) return;

        // The back row is a copy of the chosen entry, relabelled.
        Object back = cysator$returnLine(chosen, name);
        entries.clear();
        // The chosen row is also the group's first entry, so without a separate copy, relabelling
        // the back row would rename the level row listed under it.
        if (back != null) entries.add(back);
        entries.addAll(group);
        cysator$open = name;
        // Labels are set only after the rows are in place, because cysator$label works by
        // position: row 0 is the back row only when a copy was made.
        cysator$label(entries, name, back != null);
        selectedIndex = -1;
        // Cancelling keeps DragonMineZ's own selection from running on this click.
        ci.cancel();
    }

    /**
     * A copy of the entry, built through its first declared constructor from its
     * field values; null if that is not possible.
     */
    private Object cysator$returnLine(Object reference, String name) {
        try {
            // The copy assumes the first declared constructor takes the fields in their
            // declaration order; values pair up by position, and parameters beyond the field count
            // stay null.
            java.lang.reflect.Constructor<?> ore = reference.getClass().getDeclaredConstructors()[0];
            ore.setAccessible(true);
            Object[] values = new Object[ore.getParameterCount()];
            java.lang.reflect.Field[] fields = reference.getClass().getDeclaredFields();
            for (int i = 0; i < values.length && i < fields.length; i++) {
                fields[i].setAccessible(true);
                values[i] = fields[i].get(reference);
            }
            return ore.newInstance(values);
        } catch (Throwable t) {
            // Any failure here, including the constructor rejecting these values, only means the
            // expanded list has no back row.
            if (!cysator$reported) {
                cysator$reported = true;
                CysaTor.LOGGER.warn("[Transmission] No back row possible - "
                        + "reopen the screen to collapse it.", t);
            }
            return null;
        }
    }

    /**
     * Back to the people list: restores each entry's name, then lists the first
     * entry of every group again.
     */
    private void cysator$back(List<Object> entries) {
        // Names are restored before the list is cleared, while the renamed entries are still in
        // it; the back-row copy belongs to no group, keeps its label and is dropped by the clear.
        cysator$label(entries, null, false);
        entries.clear();
        // Rebuilds the same top-level list that cysator$groupBy made: the first entry of each
        // group, in map order.
        for (List<Object> group : cysator$groups.values()) entries.add(group.get(0));
        cysator$open = null;
        selectedIndex = -1;
    }

    /**
     * Relabels the rows: with no name, every entry gets its group's name back;
     * otherwise the back row shows the person and every other row its level.
     */
    private void cysator$label(List<Object> entries, String name, boolean withReturn) {
        // Nothing can be relabelled without the name field.
        if (cysator$name == null) return;
        try {
            for (int i = 0; i < entries.size(); i++) {
                Object e = entries.get(i);
                if (name == null) {
                    // Finds the owning group by containment and writes its key back as the name;
                    // an entry in no group, such as the back row, is left unchanged.
                    for (Map.Entry<String, List<Object>> g : cysator$groups.entrySet()) {
                        if (g.getValue().contains(e)) { cysator$name.set(e, g.getKey()); break; }
                    }
                } else if (withReturn && i == 0) {
                    cysator$name.set(e, "\u2039 " + name);
                } else {
                    // The level is read from the dimension field, which relabelling never changes,
                    // so the same label comes out each time.
                    cysator$name.set(e, cysator$readable(cysator$read(cysator$dimension, e)));
                }
            }
        } catch (Throwable t) {
            if (!cysator$reported) {
                cysator$reported = true;
                CysaTor.LOGGER.error("[Transmission] Labelling failed.", t);
            }
        }
    }
}
