/*
 * Maps each client switch path to one tab of the Interface page and derives display data from that
 * map. A static block fills the ordered SECTIONS table and the NOT_LISTED exclusions once, when
 * the class loads. Every query then compares those tables with the live list from
 * UltraClientConfig.switches(), so a switch that appears in the config with no entry here falls
 * into the catch-all tab on its own. stale() and doubled() report map entries that are missing
 * from the config or claimed twice. The key and fallback helpers give each row its translation
 * keys, plus a name and description to use when no translation exists.
 */
package com.cysator.client;

import com.cysator.UltraClientConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Interface page's map. Each client switch is shown in one place on that page: a named section, or the
 * catch-all "more" tab for real switches that no section lists. The "scenes" tab holds the server's scene
 * switches instead of client switches.
 */
public final class InterfaceOptions {
    /**
     * Holds only static data and functions, so no instance is ever made.
     */
    private InterfaceOptions() {}

    /** Tabs whose rows are switch paths, in display order. */
    public static final Map<String, List<String>> SECTIONS = new LinkedHashMap<>();

    /** Tabs which are not switch lists: the scenes, and the catch-all. */
    public static final String SCENES = "scenes";
    /**
     * Neither name should be a SECTIONS key. paths() checks MORE before the map, so such an entry
     * would be hidden, and a "scenes" key would appear twice in sections().
     */
    public static final String MORE = "more";

    /** Switches that are deliberately not shown on the page, with the reason. */
    public static final Map<String, String> NOT_LISTED = new LinkedHashMap<>();

    static {
        // A path may come from a different namespace than its tab, as divine.destroyerPathScreen
        // does here. paths() still drops any entry the config no longer has.
        SECTIONS.put("menus", List.of(
                "menus.restyleDmzMenus",
                "menus.restyleNoeaMenus",
                "menus.raceChooserV2",
                "divine.destroyerPathScreen"));

        SECTIONS.put("hud", List.of(
                "hud.kitHud",
                "hud.hideUnderMenus",
                "hud.notices",
                "hud.chatAsNotices",
                "hud.momentBanners",
                "hud.restyleActionBar",
                "hud.planetArrivalCard",
                "guide.offerTour",
                "divine.domainPlates"));

        SECTIONS.put("planets", List.of(
                "conquest.arrangeRightHud",
                "conquest.worldCard",
                "conquest.shrinkExpeditionPanel",
                "conquest.claimedSky",
                "conquest.cameraShake",
                "conquest.slowMotion"));

        SECTIONS.put("space", List.of(
                "space.upgradeSpaceVisuals",
                "space.upgradeSkyBackground",
                "space.upgradeDestruction",
                "space.destructionImpact",
                "divine.sanctuarySkies"));

        SECTIONS.put("fighters", List.of(
                "cutscenes.skipHint",
                "forms.modelParts",
                "regalia.titlesOverHead",
                "regalia.auraSeams",
                "regalia.trails",
                "scenes.onePress",
                "scenes.performances",
                "staff.newModel"));

        SECTIONS.put("effects", List.of(
                "vfx.kiCharge",
                "vfx.auras",
                "vfx.blasts",
                "vfx.impacts",
                "vfx.movement"));

        NOT_LISTED.put("cast.remadeCastModels", "reserved: no remade cast models are shipped, the switch changes nothing");
    }

    /**
     * The result is the SECTIONS keys, then scenes always, then more only while unlisted() finds a
     * switch. Because unlisted() reads the live config, two calls can give different lists.
     */
    public static List<String> sections() {
        List<String> out = new ArrayList<>(SECTIONS.keySet());
        out.add(SCENES);
        if (!unlisted().isEmpty()) out.add(MORE);
        return out;
    }

    /** The listed paths of one section that still exist among the switches (display shows only those). */
    public static List<String> paths(String section) {
        // The catch-all has no fixed list, so it is computed from the config on every call.
        if (MORE.equals(section)) return unlisted();
        List<String> listed = SECTIONS.get(section);
        // Unknown names, including scenes, give an empty list rather than null.
        if (listed == null) return List.of();
        // The set makes each membership test cheap. The output keeps the section's own order, not
        // the config's.
        Set<String> real = new LinkedHashSet<>(UltraClientConfig.switches());
        List<String> out = new ArrayList<>();
        for (String path : listed) if (real.contains(path)) out.add(path);
        return out;
    }

    /** Real switches that no tab claims. The "more" tab appears exactly when this is non-empty. */
    public static List<String> unlisted() {
        // Starts from the exclusions and adds every section's paths. The output follows the order
        // of UltraClientConfig.switches().
        Set<String> known = new LinkedHashSet<>(NOT_LISTED.keySet());
        for (List<String> listed : SECTIONS.values()) known.addAll(listed);
        List<String> out = new ArrayList<>();
        for (String path : UltraClientConfig.switches()) if (!known.contains(path)) out.add(path);
        return out;
    }

    /** Map entries that no longer exist among the switches. */
    public static List<String> stale() {
        // Section entries come first in tab order, then exclusions. A missing path listed in two
        // sections appears twice.
        Set<String> real = new LinkedHashSet<>(UltraClientConfig.switches());
        List<String> out = new ArrayList<>();
        for (List<String> listed : SECTIONS.values()) for (String path : listed) if (!real.contains(path)) out.add(path);
        for (String path : NOT_LISTED.keySet()) if (!real.contains(path)) out.add(path);
        return out;
    }

    /** Paths claimed by more than one tab. */
    public static List<String> doubled() {
        Set<String> seen = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        for (List<String> listed : SECTIONS.values()) {
            // Set.add returns false for a path already seen, so a path listed in three sections is
            // reported twice.
            for (String path : listed) if (!seen.add(path)) out.add(path);
        }
        // An exclusion is reported once when any section also lists it.
        for (String path : NOT_LISTED.keySet()) if (seen.contains(path)) out.add(path);
        return out;
    }

    /** The translation key a section tab reads. */
    public static String sectionKey(String section) {
        return "gui.cysator.interface.section." + section;
    }

    /** The translation keys for a switch's row. */
    public static String nameKey(String path) {
        return "gui.cysator.interface.opt." + path;
    }

    /**
     * Uses the same prefix as nameKey plus a .desc suffix, so hud.notices gives
     * gui.cysator.interface.opt.hud.notices.desc.
     */
    public static String descKey(String path) {
        return "gui.cysator.interface.opt." + path + ".desc";
    }

    /**
     * A plain-English name derived from the path, for a language that lacks the translation: the last part
     * split into words, followed by the rest of the path in brackets.
     */
    public static String fallbackName(String path) {
        // For conquest.worldCard the last dot is at index 8 and last is worldCard. The loop gives
        // World card, so the result is World card (conquest). A path with no dot gives only the
        // spaced name.
        int dot = path.lastIndexOf('.');
        String last = dot < 0 ? path : path.substring(dot + 1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < last.length(); i++) {
            char c = last.charAt(i);
            if (i == 0) { out.append(Character.toUpperCase(c)); continue; }
            // Each capital starts a new lower-case word, so hud.kitHud becomes Kit hud (hud). A
            // run of capitals splits into single letters.
            if (Character.isUpperCase(c)) out.append(' ').append(Character.toLowerCase(c));
            else out.append(c);
        }
        return dot < 0 ? out.toString() : out + " (" + path.substring(0, dot) + ")";
    }

    /** The description fallback: the switch's own config comment. */
    public static String fallbackDescription(String path) {
        // Newlines become spaces so the comment reads as one paragraph that the row wraps itself.
        // trim removes leading and trailing space.
        return UltraClientConfig.switchComment(path).replace('\n', ' ').replace("  ", " ").trim();
    }
}
