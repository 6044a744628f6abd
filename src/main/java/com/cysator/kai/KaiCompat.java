/*
 * Decides whether the separate Kai Path mod is loaded, so the rest of Kai can stand down while it
 * is present. The first real check is cached for the life of the process. A volatile test
 * override, when set, is returned ahead of that cache without changing it.
 */
package com.cysator.kai;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

public final class KaiCompat {
    /** The mod id a loaded copy of Kai Path registers under. */
    public static final String OTHER_MOD = "kaipath";

    /** Cached presence check. {@code null} until first asked. */
    private static Boolean present;

    /** Test seam: {@code null} in production; {@code true}/{@code false} to force a state. */
    private static volatile Boolean forced;

    private KaiCompat() {}

    /**
     * Whether a loaded copy of Kai Path is present; the answer is cached after the first check.
     */
    public static boolean addonPresent() {
        // The override is read once into a local, so a concurrent force call cannot change it
        // between the null test and the return.
        Boolean f = forced;
        if (f != null) return f;
        if (present == null) {
            boolean found = false;
            try {
                // Checks the loading mod list first, then the mod list; if the loader
                // is not ready, the add-on counts as absent.
                found = FMLLoader.getLoadingModList() != null
                        && FMLLoader.getLoadingModList().getModFileById(OTHER_MOD) != null;
                if (!found && ModList.get() != null) {
                    found = ModList.get().isLoaded(OTHER_MOD);
                }
            } catch (RuntimeException | LinkageError e) {
                // A failed lookup counts as absent, and that false is cached like any other
                // result, so the check is not retried.
                found = false;
            }
            present = found;
        }
        return present;
    }

    /** True when the add-on is absent and this mod handles Kai itself. */
    public static boolean active() {
        return !addonPresent();
    }

    /** Test seam: force the coexistence state, or pass {@code null} to clear the override. */
    public static void force(Boolean addon) {
        forced = addon;
    }
}
