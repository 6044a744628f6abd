/*
 * Keeps a lower-case set of skill ids, read lazily from a JSON array file, and strips those skills
 * from each server player at log-in. note adds ids and rewrites the file only for a new one. clean
 * walks a copy of the set: an id that the skills config's form skills list again, compared
 * case-insensitively, is dropped from the record, and any other recorded skill the player holds is
 * removed, after which stats are synced to the player and those tracking them. The public methods
 * are synchronized on the class and share the one cached set, so the file is read at most once per
 * process.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Skill ids of deleted form lines, kept lower-case in {@code config/cysator/removed_form_skills.json}. On log-in
    every recorded skill a player still has is taken off again, unless the skills config lists it once more, in which
    case the entry is forgotten. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormGone {

    /**
     * Null until the first load. After that it is the single shared set, insertion-ordered, so
     * saves keep ids in the order they were first noted.
     */
    private static Set<String> skills;

    private FormGone() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("cysator").resolve("removed_form_skills.json");
    }

    /**
     * Reads only once. A missing, unreadable or non-array file leaves the set empty and is never
     * retried, and non-primitive elements are skipped.
     */
    private static synchronized Set<String> load() {
        if (skills == null) {
            skills = new LinkedHashSet<>();
            try {
                Path f = file();
                if (Files.isRegularFile(f)) {
                    JsonArray a = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonArray();
                    for (JsonElement e : a) {
                        if (e.isJsonPrimitive()) skills.add(e.getAsString().toLowerCase(Locale.ROOT));
                    }
                }
            } catch (IOException | RuntimeException e) {
                CysaTor.LOGGER.warn("[FormEditor] removed_form_skills.json could not be read: {}", e.toString());
            }
        }
        return skills;
    }

    /**
     * Called only with the class lock held, from note and clean. It writes the whole set as a
     * compact array. A failed write is only logged, and the in-memory set keeps the change.
     */
    private static void save() {
        try {
            JsonArray a = new JsonArray();
            load().forEach(a::add);
            Path f = file();
            Files.createDirectories(f.getParent());
            Files.writeString(f, a.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CysaTor.LOGGER.warn("[FormEditor] removed_form_skills.json could not be written: {}", e.toString());
        }
    }

    /** Remember a skill of a deleted form line; the file is rewritten only when the entry is new. */
    public static synchronized void note(String skill) {
        // Example: note("Kaioken") and then note("KAIOKEN") both store "kaioken". The second add
        // returns false, so there is no second write. Null or empty ids are ignored.
        if (skill != null && !skill.isEmpty() && load().add(skill.toLowerCase(Locale.ROOT))) save();
    }

    /** Whether that skill is currently recorded as belonging to a deleted form line. */
    public static synchronized boolean noted(String skill) {
        return skill != null && load().contains(skill.toLowerCase(Locale.ROOT));
    }

    /**
     * The match is case-insensitive because recorded ids are lower-case while config entries may
     * not be. A null config counts as not listed, so nothing is forgotten.
     */
    private static boolean listed(String key) {
        SkillsConfig c = ConfigManager.getSkillsConfig();
        return c != null && c.getFormSkills().stream().anyMatch(key::equalsIgnoreCase);
    }

    /** Takes recorded skills off this player: an entry the skills config lists again is forgotten, any other entry
        the player has is removed. Returns whether anything was removed. */
    public static synchronized boolean clean(ServerPlayer player) {
        Set<String> recorded = load();
        if (recorded.isEmpty()) return false;
        boolean forgotten = false, unlearned = false;
        // Without stats data the loop can still forget listed ids, but it removes nothing from the
        // player.
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Iterates over a copy because entries are removed from the live set inside the loop.
        for (String key : List.copyOf(recorded)) {
            if (listed(key)) {
                recorded.remove(key);
                forgotten = true;
            } else if (st != null && st.getSkills() != null && st.getSkills().hasSkill(key)) {
                st.getSkills().removeSkill(key);
                unlearned = true;
            }
        }
        if (forgotten) save();
        if (unlearned) {
            // Syncs only when a skill was actually removed, so logging in with nothing to take off
            // sends no packet.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            CysaTor.LOGGER.info("[FormEditor] Took the skills of deleted form lines off {}.",
                    player.m_36316_().getName());
        }
        return unlearned;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) clean(sp);
    }
}
