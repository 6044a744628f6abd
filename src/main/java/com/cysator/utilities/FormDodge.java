/*
 * Keeps a dodge chance, stamina cost and cooldown per form, loaded lazily from a JSON file into a
 * concurrent map and rewritten in full after every put or rename. The Forge attack event and DMZ's
 * damage-modify event both call roll for the struck server player. roll picks the entry of the
 * player's active form, reuses a short-lived decision per player and attacker pair so both events
 * agree, and then checks a per-player game-time cooldown, a random draw and the stamina cost.
 * Logging out clears the player's cooldown.
 */
package com.cysator.utilities;

import com.butterjaffa.noeabosses.DodgeCueService;
import com.cysator.CysaTor;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A dodge chance on forms, stored in {@code config/cysator/form_dodge.json}. A successful dodge cancels the
 * {@link LivingAttackEvent}, or zeroes DMZ's damage for the hit, takes a share of the player's max stamina and
 * starts a cooldown.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormDodge {

    /** Upper bound for a stored chance. */
    public static final double MAX_CHANCE = 0.75;
    /** Upper bound for a stored stamina cost, as a fraction of max stamina. */
    public static final double MAX_STAMINA_COST = 0.5;
    /** Upper bound for a stored cooldown, in ticks. */
    public static final int MAX_COOLDOWN = 2400;

    /**
     * @param chance        0..1, the chance to dodge a hit
     * @param staminaCost   fraction of max stamina a dodge costs
     * @param cooldownTicks game ticks before the next dodge can happen
     */
    public record Entry(double chance, double staminaCost, int cooldownTicks) {
        /**
         * Writes the three values under the same names fromJson reads.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("chance", chance);
            o.addProperty("staminaCost", staminaCost);
            o.addProperty("cooldownTicks", cooldownTicks);
            return o;
        }

        /**
         * A missing field reads as 0; values from the file are not clamped here, since only put
         * clamps.
         */
        public static Entry fromJson(JsonObject o) {
            return new Entry(
                    o.has("chance") ? o.get("chance").getAsDouble() : 0.0,
                    o.has("staminaCost") ? o.get("staminaCost").getAsDouble() : 0.0,
                    o.has("cooldownTicks") ? o.get("cooldownTicks").getAsInt() : 0);
        }
    }

    /**
     * expires is a wall-clock time in milliseconds, not game ticks.
     */
    private record Decision(boolean dodged, long expires) {}

    /**
     * Keyed by the strings built in key.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * The game time at which each player may next dodge; a player with no mapping reads as 0, so
     * their first dodge is never blocked by a cooldown.
     */
    private static final Map<UUID, Long> NEXT_DODGE = new ConcurrentHashMap<>();
    /** One decision per (player, attacker) pair, reused for DECISION_MS so every event of one hit agrees. */
    private static final Map<String, Decision> DECISIONS = new ConcurrentHashMap<>();
    /**
     * Events for one hit that arrive within 140 ms of the first roll get the same answer.
     */
    private static final long DECISION_MS = 140;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Read and set only inside the synchronized entries.
     */
    private static boolean loaded;
    /**
     * Set when the file could not be read in full; save then leaves the file as it is.
     */
    private static boolean readFailed;

    private FormDodge() {}

    /** @param race race id, or null/"" for a stack form */
    public static String key(String race, String group, String form) {
        // key("Saiyan","SSJ","Grade2") gives "saiyan/ssj/grade2" and key(null,"Kaioken","x10")
        // gives "stack/kaioken/x10"; group and form must not be null.
        return (race == null || race.isEmpty() ? "stack" : race.toLowerCase())
                + "/" + group.toLowerCase() + "/" + form.toLowerCase();
    }

    private static java.nio.file.Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("cysator/form_dodge.json");
    }

    private static synchronized Map<String, Entry> entries() {
        if (!loaded) {
            // The flag is set before reading, so a failed read is logged once and not retried, and
            // the map stays as far as it was filled.
            loaded = true;
            java.nio.file.Path file = file();
            if (Files.exists(file)) {
                try {
                    JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    root.entrySet().forEach(e -> {
                        // Top-level values that are not objects are skipped.
                        if (e.getValue().isJsonObject()) ENTRIES.put(e.getKey(), Entry.fromJson(e.getValue().getAsJsonObject()));
                    });
                } catch (IOException | RuntimeException failure) {
                    readFailed = true;
                    CysaTor.LOGGER.error("[FormEditor] Could not read {}: {}", file, failure.toString());
                }
            }
        }
        return ENTRIES;
    }

    /**
     * Goes through entries, so the file is loaded on the first lookup.
     */
    public static Entry get(String key) {
        return entries().get(key);
    }

    /** null, or an entry without a positive chance, removes the mapping; otherwise the values are clamped. */
    public static synchronized void put(String key, Entry entry) {
        Map<String, Entry> map = entries();
        // A chance of 0 or below removes the mapping instead of storing it.
        if (entry == null || entry.chance() <= 0) map.remove(key);
        else map.put(key, new Entry(
                Math.min(MAX_CHANCE, entry.chance()),
                Math.max(0.0, Math.min(MAX_STAMINA_COST, entry.staminaCost())),
                Math.max(0, Math.min(MAX_COOLDOWN, entry.cooldownTicks()))));
        // The whole file is rewritten after every change.
        save();
    }

    /** The dodge follows the form to its new key. */
    public static synchronized void rename(String from, String to) {
        Map<String, Entry> map = entries();
        // When from has no mapping nothing moves, but the file is still rewritten.
        Entry value = map.remove(from);
        if (value != null) map.put(to, value);
        save();
    }

    /**
     * Called only from the synchronized put and rename, so writes do not interleave.
     */
    private static void save() {
        java.nio.file.Path file = file();
        if (readFailed) {
            CysaTor.LOGGER.error("[FormEditor] Not writing {} because it could not be read", file);
            return;
        }
        JsonObject root = new JsonObject();
        // Copying into a TreeMap writes the keys in sorted order.
        new TreeMap<>(ENTRIES).forEach((k, v) -> root.add(k, v.toJson()));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            CysaTor.LOGGER.error("[FormEditor] Could not write {}: {}", file, failure.toString());
        }
    }

    /**
     * The dodge of the form the player is in: the base form, the stack form or both. When both have an entry,
     * the larger chance wins.
     */
    private static Entry active(StatsData data) {
        // The base form is keyed by the race name and the stack form by "stack", matching how put
        // stores them.
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        Entry best = null;
        if (character.hasActiveForm()) {
            best = get(key(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm()));
        }
        if (character.hasActiveStackForm()) {
            Entry stack = get(key(null, character.getActiveStackFormGroup(), character.getActiveStackForm()));
            // On equal chances the base form's entry is kept.
            if (stack != null && (best == null || stack.chance() > best.chance())) best = stack;
        }
        return best;
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only server players roll; other victims are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The result of m_7639_ on the damage source is passed to roll as the attacker.
        if (roll(player, event.getSource().m_7639_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDamage(DMZEvent.DamageModifyEvent event) {
        if (!(event.getVictim() instanceof ServerPlayer player)) return;
        // DMZ's damage event is zeroed instead of cancelled, using the same roll, which reuses the
        // attack event's decision.
        if (roll(player, event.getAttacker())) event.setAmount(0.0);
    }

    /**
     * Rolls a dodge for the player against the attacker. A recent decision for the same pair is reused, so
     * the attack and damage events of one hit give the same answer.
     */
    private static boolean roll(ServerPlayer player, Entity attacker) {
        // Returns false at once for no attacker, self-damage or an empty table, before any
        // capability lookup.
        if (attacker == null || attacker == player || entries().isEmpty()) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Entry entry = data == null ? null : active(data);
        if (entry == null) return false;

        long nowMs = System.currentTimeMillis();
        // The pair key joins the m_20148_ values of player and attacker, so each attacker gets its
        // own decision window.
        String decisionKey = player.m_20148_() + ":" + attacker.m_20148_();
        Decision known = DECISIONS.get(decisionKey);
        // A decision still inside its window is returned unchanged, with no new draw, cost or
        // cooldown.
        if (known != null && known.expires() >= nowMs) return known.dodged();
        // Expired decisions are pruned only once the map holds more than 512, so it is not scanned
        // on every hit.
        if (DECISIONS.size() > 512) DECISIONS.values().removeIf(d -> d.expires() < nowMs);

        long gameTime = player.f_8924_.m_129921_();
        // With lastDodge cooldown ending at 1100, a hit at gameTime 1050 cannot dodge. Otherwise a
        // chance of 0.3 dodges when the draw in [0,1) is below 0.3.
        boolean dodged = gameTime >= NEXT_DODGE.getOrDefault(player.m_20148_(), 0L)
                && ThreadLocalRandom.current().nextDouble() < entry.chance();
        if (dodged) {
            // A dodge the player cannot pay for in full does not happen; the hit lands and nothing is taken.
            float cost = (float) (data.getMaxStamina() * entry.staminaCost());
            // The 0.001 margin lets a player holding, for example, 49.9995 stamina still pay a
            // cost of 50.
            if (cost > 0 && data.getResources().getCurrentStamina() + 0.001F < cost) dodged = false;
            else {
                if (cost > 0) data.getResources().removeStamina(cost);
                // The cooldown starts only for a paid dodge: gameTime 1000 with 100 cooldown ticks
                // allows the next dodge at 1100.
                NEXT_DODGE.put(player.m_20148_(), gameTime + entry.cooldownTicks());
                DodgeCueService.sendApproved(player, attacker);
            }
        }
        // Failed rolls are recorded too, so a miss also holds for the whole window.
        DECISIONS.put(decisionKey, new Decision(dodged, nowMs + DECISION_MS));
        return dodged;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the cooldown is dropped here; pair decisions expire by time.
        NEXT_DODGE.remove(event.getEntity().m_20148_());
    }
}
