/*
 * Holds the Destroyer settings as static fields, filled from destroyer.json in the mod's config
 * folder the first time any getter runs and again on every reload call. Each key is read on its
 * own: a missing, mistyped or out-of-range value falls back to its default or is clamped, so a bad
 * file never stops loading. The feature getters are chained, with decrees, nap, tournament, table
 * and orders all requiring ledger, and prophecy and bed requiring nap as well. decreeRequired can
 * also be overridden at runtime without touching the file.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class DestroyerOptions {

    private static final String FILE = "destroyer.json";

    /**
     * Set by the first reload; until then every getter calls reload through ensure.
     */
    private static boolean loaded;

    private static boolean ledger = true;

    private static boolean decrees = true;

    private static int decreeMinutes = 20;

    private static int decreeGraceMinutes = 10;

    private static int decreesOpen = 1;

    private static boolean decreeRequired;

    private static boolean nap = true;

    private static int napSeconds = 10;

    private static int napMinutes = 15;

    private static int napEnergyPercent = 50;

    private static boolean prophecy = true;

    private static int prophecyMinutes = 60;

    private static boolean tournament = true;

    private static int tournamentMinutes = 30;

    private static boolean table = true;

    private static int dishesNeeded = 3;

    private static int favourPerDish = 10;

    private static int favourWeeklyCap = 60;

    private static boolean orders = true;

    private static boolean balance = true;

    private static int absenceDays = 3;

    private static boolean bed = true;

    /**
     * Runtime override for decreeRequired; null means the file's value is used, and reload leaves
     * it untouched.
     */
    private static Boolean forcedRequired;

    private DestroyerOptions() {
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("cysator").resolve(FILE);
    }

    /**
     * Absent key or a value getAsInt rejects gives the fallback; otherwise the value is pinned
     * into low..high. Example: napSeconds 100 with range 3..60 gives 60, and "abc" gives 10.
     */
    private static int clamp(final JsonObject json, final String key, final int fallback,
                             final int low, final int high) {
        try {
            if (!json.has(key)) {
                return fallback;
            }
            final int value = json.get(key).getAsInt();
            return Math.max(low, Math.min(high, value));
        } catch (final RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Any value that getAsBoolean rejects yields the fallback instead of throwing.
     */
    private static boolean flag(final JsonObject json, final String key, final boolean fallback) {
        try {
            if (!json.has(key)) {
                return fallback;
            }
            return json.get(key).getAsBoolean();
        } catch (final RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Sets loaded first, so a file that fails to read is not retried on each getter call and only
     * reloads when reload is called again.
     */
    public static synchronized void reload() {
        loaded = true;
        final Path path = file();
        JsonObject json = new JsonObject();
        try {
            // When the file is missing, the defaults text is written and json stays empty, so
            // every field takes its fallback, which matches the written values.
            if (Files.isRegularFile(path)) {
                json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } else {
                Files.createDirectories(path.getParent());
                Files.writeString(path, defaults(), StandardCharsets.UTF_8);
            }
        } catch (final IOException | RuntimeException unreadable) {
            CysaTor.LOGGER.warn("[Destroyer] {} could not be read; the defaults stand: {}",
                    path, unreadable.toString());
            json = new JsonObject();
        }
        ledger = flag(json, "ledger", true);
        decrees = flag(json, "decrees", true);
        decreeMinutes = clamp(json, "decreeMinutes", 20, 1, 1440);
        decreeGraceMinutes = clamp(json, "decreeGraceMinutes", 10, 0, 240);
        decreesOpen = clamp(json, "decreesOpen", 1, 1, 5);
        decreeRequired = flag(json, "decreeRequired", false);
        nap = flag(json, "nap", true);
        napSeconds = clamp(json, "napSeconds", 10, 3, 60);
        napMinutes = clamp(json, "napMinutes", 15, 0, 1440);
        napEnergyPercent = clamp(json, "napEnergyPercent", 50, 0, 100);
        prophecy = flag(json, "prophecy", true);
        prophecyMinutes = clamp(json, "prophecyMinutes", 60, 1, 10080);
        tournament = flag(json, "tournament", true);
        tournamentMinutes = clamp(json, "tournamentMinutes", 30, 0, 1440);
        table = flag(json, "table", true);
        dishesNeeded = clamp(json, "dishesNeeded", 3, 1, 16);
        favourPerDish = clamp(json, "favourPerDish", 10, 1, 50);
        favourWeeklyCap = clamp(json, "favourWeeklyCap", 60, 10, 500);
        orders = flag(json, "orders", true);
        balance = flag(json, "balance", true);
        absenceDays = clamp(json, "absenceDays", 3, 1, 365);
        bed = flag(json, "bed", true);
    }

    /**
     * Must list the same values as the fallbacks passed to flag and clamp in reload, or a newly
     * written file will disagree with the values in use before it is edited.
     */
    private static String defaults() {
        return "{\n"
                + "  \"ledger\": true,\n"
                + "  \"decrees\": true,\n"
                + "  \"decreeMinutes\": 20,\n"
                + "  \"decreeGraceMinutes\": 10,\n"
                + "  \"decreesOpen\": 1,\n"
                + "  \"decreeRequired\": false,\n"
                + "  \"nap\": true,\n"
                + "  \"napSeconds\": 10,\n"
                + "  \"napMinutes\": 15,\n"
                + "  \"napEnergyPercent\": 50,\n"
                + "  \"prophecy\": true,\n"
                + "  \"prophecyMinutes\": 60,\n"
                + "  \"tournament\": true,\n"
                + "  \"tournamentMinutes\": 30,\n"
                + "  \"table\": true,\n"
                + "  \"dishesNeeded\": 3,\n"
                + "  \"favourPerDish\": 10,\n"
                + "  \"favourWeeklyCap\": 60,\n"
                + "  \"orders\": true,\n"
                + "  \"balance\": true,\n"
                + "  \"absenceDays\": 3,\n"
                + "  \"bed\": true\n"
                + "}\n";
    }

    private static void ensure() {
        if (!loaded) {
            reload();
        }
    }

    public static boolean ledger() {
        ensure();
        return ledger;
    }

    /**
     * Decrees are off whenever the ledger is off, whatever the decrees key says.
     */
    public static boolean decrees() {
        ensure();
        return decrees && ledger();
    }

    public static int decreeMinutes() {
        ensure();
        return decreeMinutes;
    }

    public static int decreeGraceMinutes() {
        ensure();
        return decreeGraceMinutes;
    }

    public static int decreesOpen() {
        ensure();
        return decreesOpen;
    }

    public static boolean decreeRequired() {
        ensure();
        // The override, when set, replaces only the file value; the result is still false unless
        // decrees() is true. Example: forced true with ledger false gives false.
        return (forcedRequired != null ? forcedRequired : decreeRequired) && decrees();
    }

    public static void forceDecreeRequired(final Boolean value) {
        forcedRequired = value;
    }

    public static boolean nap() {
        ensure();
        return nap && ledger();
    }

    public static int napSeconds() {
        ensure();
        return napSeconds;
    }

    public static int napMinutes() {
        ensure();
        return napMinutes;
    }

    public static int napEnergyPercent() {
        ensure();
        return napEnergyPercent;
    }

    /**
     * Off unless prophecy, nap and ledger are all true.
     */
    public static boolean prophecy() {
        ensure();
        return prophecy && nap();
    }

    public static int prophecyMinutes() {
        ensure();
        return prophecyMinutes;
    }

    public static boolean tournament() {
        ensure();
        return tournament && ledger();
    }

    public static int tournamentMinutes() {
        ensure();
        return tournamentMinutes;
    }

    public static boolean table() {
        ensure();
        return table && ledger();
    }

    public static int dishesNeeded() {
        ensure();
        return dishesNeeded;
    }

    public static int favourPerDish() {
        ensure();
        return favourPerDish;
    }

    public static int favourWeeklyCap() {
        ensure();
        return favourWeeklyCap;
    }

    public static boolean orders() {
        ensure();
        return orders && ledger();
    }

    /**
     * Unlike most flags, balance is not tied to ledger.
     */
    public static boolean balance() {
        ensure();
        return balance;
    }

    public static int absenceDays() {
        ensure();
        return absenceDays;
    }

    /**
     * Off unless bed, nap and ledger are all true, like prophecy.
     */
    public static boolean bed() {
        ensure();
        return bed && nap();
    }
}
