/*
 * Supplies realistic-mode form multipliers and skill prices from a bundled JSON resource. It is
 * loaded once, on first use, into maps keyed by names lower-cased and stripped of separators.
 * multiplier() and prices() return their inputs untouched unless the server config turns realistic
 * forms on. The realistic progression command flips RealisticModeService and the noeabosses
 * RealisticProgression together and reports their combined state; active() is true only when both
 * are on.
 */
package com.cysator.progression;

import com.butterjaffa.noeabosses.RealisticModeService;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Story-scale form multipliers and form prices for realistic mode, read from
 * {@code cysator/realistic.json}.
 */
public final class RealisticProgression {
    /**
     * Keys look like race/group/form after plain(); values are raw multipliers, before the
     * configured scale is applied.
     */
    private static final Map<String, Double> MULTIPLIERS = new HashMap<>();
    /**
     * Keys whose scale multiplier wins even over a finite incoming multiplier.
     */
    private static final Set<String> FORCED = new HashSet<>();
    /**
     * Keyed race/skill; each array holds the minimum price for each slot.
     */
    private static final Map<String, int[]> PRICES = new HashMap<>();
    private static boolean loaded;

    private RealisticProgression() {}

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a missing or unreadable file is never retried, and the maps keep
        // whatever was parsed before a failure.
        loaded = true;
        try (InputStream in = RealisticProgression.class.getResourceAsStream("/cysator/realistic.json")) {
            if (in == null) {
                CysaTor.LOGGER.warn("[Realistic] cysator/realistic.json is missing: DMZ Ultra's forms keep their normal multipliers in realistic mode.");
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing multipliers, forced or prices section yields null, and the resulting
            // exception reaches the catch below with the earlier sections already stored.
            for (var e : root.getAsJsonObject("multipliers").entrySet()) {
                MULTIPLIERS.put(e.getKey(), e.getValue().getAsDouble());
            }
            for (JsonElement e : root.getAsJsonArray("forced")) FORCED.add(e.getAsString());
            for (var e : root.getAsJsonObject("prices").entrySet()) {
                JsonArray row = e.getValue().getAsJsonArray();
                int[] prices = new int[row.size()];
                for (int i = 0; i < prices.length; i++) prices[i] = row.get(i).getAsInt();
                PRICES.put(e.getKey(), prices);
            }
        } catch (Exception broken) {
            CysaTor.LOGGER.error("[Realistic] cysator/realistic.json could not be read: {}", broken.toString());
        }
    }

    private static String plain(String value) {
        // For example "Super_Form-2" becomes "superform2" and null becomes an empty string, so
        // spellings that differ only in case and separators share a key.
        return value == null ? ""
                : value.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "");
    }

    /**
     * The scale's multiplier for the form, times the configured scale, when the given
     * multiplier is not finite or the form is forced; otherwise the given multiplier.
     */
    public static double multiplier(String race, String group, String form, double noea) {
        if (!SparkingServerConfig.realisticForms()) return noea;
        load();
        String key = plain(race) + "/" + plain(group) + "/" + plain(form);
        Double ours = MULTIPLIERS.get(key);
        // Example: with an entry of 40 and a scale of 0.5, a finite incoming 12 is kept unless the
        // key is forced, while NaN or infinity becomes 20.
        if (ours == null || (Double.isFinite(noea) && !FORCED.contains(key))) return noea;
        return ours * SparkingServerConfig.realisticFormScale();
    }

    /**
     * Raises each positive price to at least the scale's price for the same slot.
     * Without a scale entry, or outside realistic forms, the prices come back unchanged.
     */
    public static Integer[] prices(String race, String skill, Integer[] normal) {
        if (normal == null || race == null || skill == null || !SparkingServerConfig.realisticForms()) {
            return normal;
        }
        load();
        int[] ours = PRICES.get(plain(race) + "/" + plain(skill));
        if (ours == null) return normal;
        // The clone leaves the caller's array unchanged.
        Integer[] out = normal.clone();
        for (int i = 0; i < out.length && i < ours.length; i++) {
            // Null, zero and negative slots stay as they are, and slots past the shorter array are
            // untouched; normal [0, 100, 500] with ours [50, 300] gives [0, 300, 500].
            if (out[i] != null && out[i] > 0) out[i] = Math.max(out[i], ours[i]);
        }
        return out;
    }

    public static int knownForms() {
        load();
        // Zero when the file was missing or failed before any multiplier was read.
        return MULTIPLIERS.size();
    }

    public static boolean active(MinecraftServer server) {
        // A null server is inactive; otherwise both switches must be on.
        return server != null && RealisticModeService.isEnabled(server)
                && com.butterjaffa.noeabosses.RealisticProgression.enabled(server);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // With no further argument the command reports; on and off switch both parts.
        return Commands.m_82127_("realistic")
                .then(Commands.m_82127_("progression")
                        .executes(context -> report(context.getSource()))
                        .then(Commands.m_82127_("on").executes(context -> set(context.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(context -> set(context.getSource(), false))));
    }

    private static int set(CommandSourceStack source, boolean on) {
        MinecraftServer server = source.m_81377_();
        // Switches the form multipliers and NoeA's realistic progression together.
        int forms = RealisticModeService.setEnabled(server, on);
        com.butterjaffa.noeabosses.RealisticProgression.set(server, on);
        if (on) {
            // The true argument lets this feedback reach beyond the caller, unlike report(), which
            // passes false.
            source.m_288197_(() -> Component.m_237113_("Realistic progression is ON. "
                    + forms + " forms now use story-scale multipliers ("
                    + knownForms() + " of them DMZ Ultra's), TP gain is x"
                    + trim(com.butterjaffa.noeabosses.RealisticProgression.tpMultiplier())
                    + ", forms are priced in tiers and enemies hit harder and last longer.")
                    .m_130940_(ChatFormatting.AQUA), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("Realistic progression is OFF. "
                    + "Every form, price and TP gain is back to normal.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
        // Always reports success, whatever the two services did.
        return 1;
    }

    // Reports each part; the status is ON only when both parts are on.
    private static int report(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        boolean forms = RealisticModeService.isEnabled(server);
        boolean progression = com.butterjaffa.noeabosses.RealisticProgression.enabled(server);
        // One part on and one off reads PARTLY ON, in grey.
        source.m_288197_(() -> Component.m_237113_("Realistic progression: "
                + (forms && progression ? "ON" : (!forms && !progression ? "OFF" : "PARTLY ON")))
                .m_130940_(forms && progression ? ChatFormatting.AQUA : ChatFormatting.GRAY), false);
        source.m_288197_(() -> Component.m_237113_("  story-scale form multipliers: "
                + (forms ? "on" : "off") + " (" + knownForms() + " DMZ Ultra forms on the scale"
                + (SparkingServerConfig.realisticForms() ? "" : ", turned off in the server config") + ")")
                .m_130940_(ChatFormatting.GRAY), false);
        source.m_288197_(() -> Component.m_237113_("  TP gain, form prices and enemies: "
                + (progression ? "on, TP gain x"
                        + trim(com.butterjaffa.noeabosses.RealisticProgression.tpMultiplier())
                        + ", form prices x" + trim(com.butterjaffa.noeabosses.RealisticProgression.formPrice())
                    : "off"))
                .m_130940_(ChatFormatting.GRAY), false);
        source.m_288197_(() -> Component.m_237113_("  /cysator realistic progression on|off switches both.")
                .m_130940_(ChatFormatting.DARK_GRAY), false);
        // Returns 0 for OFF and PARTLY ON alike.
        return forms && progression ? 1 : 0;
    }

    private static String trim(double value) {
        // Whole values print without a decimal: 2.0 gives "2", while 1.5 stays "1.5".
        return value == Math.rint(value)
                ? String.valueOf((long) value) : String.valueOf(value);
    }
}
