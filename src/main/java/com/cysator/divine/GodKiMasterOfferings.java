/*
 * Keeps five masters' skill-offering lists in the live skills config topped up with this mod's
 * skill ids. It merges them in once when the server starts and again every 20 client ticks.
 * patchOfferings fetches the offerings map and calls merge once per master. merge rebuilds that
 * master's list as the existing strings first, then any missing ids from the fixed lists, with
 * duplicates dropped. clientTicks is the only mutable state, and only the tick handler changes it.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.form.FormSkillRegistry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds this mod's skills to the masters' offering lists in the live skills config.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GodKiMasterOfferings {

    private GodKiMasterOfferings() {}

    /**
     * Counts END-phase client ticks since the last patch and is reset to 0 each time it reaches
     * 20.
     */
    private static int clientTicks;

    /**
     * Fixed id lists appended to the matching master's offerings; their order sets the order of
     * new entries after those already present.
     */
    private static final List<String> BEERUS_BASE = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
            "godforms", "ultraego", "ultimate", "defense_penetration", "healing_reduction",
            "super_god_fist", "big_bang", "death_beam", "supernova", "final_explosion",
            "ki_barrage", "deadly_dance");

    private static final List<String> WHIS_SKILLS = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "ki_infusion",
            "potentialunlock", "godforms", "ultrainstinct", "ultimate", "instant_transmission",
            "defense_penetration", "healing_reduction",
            "super_god_fist", "soul_punisher", "kamehameha", "ki_barrage", "meteor",
            "deadly_dance_vegetto");

    private static final List<String> BUU_SKILLS = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
            "vanishing_ball", "kamehameha_majin");

    private static final List<String> TIEN_SKILLS = Arrays.asList(
            "fly", "jump", "sprint", "meditation",
            "kisense", "kicontrol", "kimanipulation", "kiboost", "kiprotection", "potentialunlock",
            "dodonpa");

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the counter once rather than
        // once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        // Re-apply once every 20 client ticks.
        if (++clientTicks < 20) return;
        // Ticks 1 to 19 return early; on the 20th, ++clientTicks reaches 20, the counter resets
        // and both patches run.
        clientTicks = 0;
        patchOfferings();
        // Runs right after patchOfferings on every cycle, so both config updates land in the same
        // tick.
        FormSkillRegistry.applyToLiveConfig();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The server side patches once at start; unlike the client path it does not repeat and
        // does not call FormSkillRegistry.
        patchOfferings();
    }

    /**
     * Merges our skills into the offerings already in the live config rather than replacing
     * them, so existing entries survive and each master's list is the union.
     */
    public static void patchOfferings() {
        try {
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            // With no config or no offerings map there is nothing to merge yet; the method returns
            // unchanged and the tick handler tries again later.
            if (skills == null || skills.getSkillOfferings() == null) return;
            // Used as a raw Map so merge can read and write entries without depending on the map's
            // value type.
            Map table = skills.getSkillOfferings();
            merge(table, "beerus", BEERUS_BASE);
            merge(table, "whis", WHIS_SKILLS);
            // gohan gets a single id added, and the rest of its list stays as it was.
            merge(table, "gohan", List.of("beastforms"));
            merge(table, "buu", BUU_SKILLS);
            merge(table, "tien", TIEN_SKILLS);
        } catch (Throwable t) {
            // Any failure, errors included, is logged at debug level and swallowed, so the caller
            // and the tick loop carry on.
            CysaTor.LOGGER.debug("[GodKi] Master offerings not ready yet: {}", t.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map table, String master, List<String> ours) {
        // Builds a fresh list: existing String entries keep their order, and non-String entries
        // and duplicates are dropped. Missing ids are then appended. For example, existing [fly,
        // dodonpa, fly] merged with TIEN_SKILLS gives [fly, dodonpa, jump, sprint, meditation, …].
        // A missing or non-list entry starts empty.
        ArrayList<String> kept = new ArrayList<>();
        Object existing = table.get(master);
        if (existing instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String s && !kept.contains(s)) kept.add(s);
            }
        }
        for (String id : ours) {
            if (!kept.contains(id)) kept.add(id);
        }
        // Replaces the master's entry, so a repeated merge with the same ids yields an equal list.
        table.put(master, kept);
    }
}
