/*
 * Holds a fixed table of twelve universes, each with a god, an angel, colours and a world
 * placement, filled once in the static block and then only read. Slot 0 of the array stays empty
 * so a universe number is its own index. The of, byNpc and byPool methods look entries up, and
 * name, rulers and title turn an entry into text coloured by its primary and secondary values.
 * Universe 7 is built directly rather than through add, so its NPC ids lack the god_ and angel_
 * prefixes, its theme is empty and its placement is zero, and byNpc and ours leave it out.
 */
package com.cysator.divine;

import com.cysator.multiverse.Multiverse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** The god and the angel ruling each universe, 1 to 12. */
public final class Domains {

    /**
     * One ruler of a universe.
     *
     * @param npc    the NPC id
     * @param model  the fighter it fights as
     * @param name   the plain name
     * @param key    the translation key behind {@link #display}
     */
    public record Deity(String npc, String model, String name, String key) {
        /**
         * Returns the model component under a second name; it is the same value as model().
         */
        public String fighter()        { return model; }
        /**
         * Builds a new component from the key on each call; nothing is cached.
         */
        public Component display()     { return Component.m_237115_(key); }
    }

    /**
     * One universe: its rulers, its colours and where its world stands.
     */
    public record Domain(
            int universe,
            Deity god,
            Deity angel,
            /** The god's colour. */
            int primary,
            /** The angel's colour. */
            int secondary,
            int sky,
            int horizon,
            /** The world's display name. */
            String world,
            String theme,
            double bearing,
            double distance,
            double height,
            int palette,
            int kind,
            int uniformHue) {

        /** The pool this universe's battles draw from. */
        public String pool()             { return "universe" + universe; }
        /**
         * The key is derived from the universe number, so universe 3 reads
         * domain.cysator.3.world; the world string component is not consulted here.
         */
        public Component worldName()     { return Component.m_237115_("domain.cysator." + universe + ".world"); }
        /**
         * Built the same way as worldName, with the epithet suffix, so every universe needs its
         * own key in the language files.
         */
        public Component epithet()       { return Component.m_237115_("domain.cysator." + universe + ".epithet"); }
    }

    /**
     * Thirteen slots let universe numbers 1 to 12 index directly; slot 0 is never filled and stays
     * null.
     */
    private static final Domain[] TABLE = new Domain[13];

    static {
        // Arguments follow add's order: god NPC suffix, model and name, then the angel's three,
        // four colour ints, world name, theme, bearing, distance, height, palette, kind and
        // uniform hue.
        add(1, "iwan", "saga_god_iwan", "Iwan", "awamo", "saga_angel_awamo", "Awamo", 15913067, 13627391, 12573170,
                16774089, "Iwan's Summit", "summit", 20.0, 600.0, 190.0, 5, 3, 48);
        add(2, "heles", "saga_god_heles", "Heles", "sour", "saga_angel_sour", "Sour", 16740264, 16765562, 16234704,
                16769712, "Heles's Garden", "garden", 75.0, 640.0, 120.0, 6, 3, 330);
        add(3, "mosco", "saga_god_mosco", "Mosco", "camparri", "saga_angel_camparri", "Camparri", 16747068, 7328704,
                5914676, 14715466, "Mosco's Foundry", "foundry", 140.0, 580.0, 150.0, 1, 0, 24);
        add(4, "quitela", "saga_god_quitela", "Quitela", "cognac", "saga_angel_cognac", "Cognac", 16110919, 10182117,
                4930168, 11897824, "Quitela's Warren", "warren", 200.0, 620.0, 100.0, 5, 0, 52);
        add(5, "arak", "saga_god_arak", "Arak", "cukatail", "saga_angel_cukatail", "Cukatail", 5231045, 15254410,
                1323855, 4165542, "Arak's Observatory", "observatory", 255.0, 660.0, 210.0, 4, 3, 174);
        add(6, "champa", "saga_u6_champa", "Champa", "vados", "saga_u6_vados", "Vados", 11888088, 15909198, 14268656,
                16769986, "Champa's World", "twin", 310.0, 600.0, 140.0, 3, 3, 282);
        // Universe 7 keeps its own NPC ids and has no world placement.
        TABLE[7] = new Domain(7, new Deity("beerus", "saga_beerus", "Beerus", "domain.cysator.7.god"),
                new Deity("whis", "saga_whis", "Whis", "domain.cysator.7.angel"), 10320856, 8377599, 16172712,
                16774074, "Beerus's Planet", "", 0.0, 0.0, 0.0, 3, 0, 220);
        add(8, "liquiir", "saga_god_liquiir", "Liquiir", "korn", "saga_angel_korn", "Korn", 16747586, 16769202,
                15902298, 16767392, "Liquiir's Grove", "grove", 35.0, 640.0, 110.0, 1, 0, 26);
        add(9, "sidra", "saga_god_sidra", "Sidra", "mohito", "saga_angel_mohito", "Mohito", 13129021, 9420650, 7224114,
                14257756, "Sidra's Hold", "hold", 95.0, 580.0, 170.0, 5, 0, 10);
        add(10, "rumsshi", "saga_god_rumsshi", "Rumsshi", "kusu", "saga_angel_kusu", "Kusu", 16744118, 6805131, 7329512,
                16765926, "Rumsshi's Coliseum", "coliseum", 160.0, 620.0, 130.0, 0, 0, 332);
        add(11, "belmod", "saga_god_belmod", "Belmod", "marcarita", "saga_angel_marcarita", "Marcarita", 15087942,
                15858414, 2366026, 8011421, "Belmod's Big Top", "bigtop", 225.0, 660.0, 200.0, 6, 0, 356);
        add(12, "giin", "saga_god_giin", "Giin", "martinu", "saga_angel_martinu", "Martinu", 3065014, 6185166, 871011,
                4178377, "Giin's Reef", "reef", 285.0, 600.0, 115.0, 2, 3, 174);
    }

    private Domains() {}

    /**
     * Builds both rulers with prefixed NPC ids and per-universe keys. For universe 4 with godNpc
     * quitela, the god's id becomes god_quitela and its key domain.cysator.4.god. Calling it
     * twice with one number would overwrite the earlier entry.
     */
    private static void add(int universe,
                            String godNpc, String godModel, String godName,
                            String angelNpc, String angelModel, String angelName,
                            int primary, int secondary, int sky, int horizon,
                            String world, String theme, double bearing, double distance, double height,
                            int palette, int kind, int uniformHue) {
        TABLE[universe] = new Domain(universe,
                new Deity("god_" + godNpc, godModel, godName, "domain.cysator." + universe + ".god"),
                new Deity("angel_" + angelNpc, angelModel, angelName, "domain." + "cysator." + universe + ".angel"),
                primary, secondary, sky, horizon, world, theme, bearing, distance, height, palette, kind,
                uniformHue);
    }

    /**
     * Gives null, not an exception, for a number that Multiverse.valid rejects, so callers must
     * check the result; the array is indexed only after that check passes.
     */
    public static Domain of(int universe) {
        return Multiverse.valid(universe) ? TABLE[universe] : null;
    }

    /**
     * Returns a new list in order 1 to 12 that includes universe 7, so a caller may change the
     * list without touching the table.
     */
    public static List<Domain> all() {
        List<Domain> out = new ArrayList<>(12);
        for (int u = 1; u <= Multiverse.COUNT; u++) out.add(TABLE[u]);
        return out;
    }

    /** Every valid universe except 7. */
    public static boolean ours(int universe) {
        return Multiverse.valid(universe) && universe != 7;
    }

    /** The domain whose god or angel has this NPC id, or null. */
    public static Domain byNpc(String npcId) {
        if (npcId == null) return null;
        // The stored ids are all lowercase, so lowering the argument makes the match
        // case-insensitive.
        String k = npcId.toLowerCase(Locale.ROOT);
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            Domain d = TABLE[u];
            // Universe 7 is skipped, so beerus or whis returns null here even though they are in
            // the table.
            if (!ours(u)) continue;
            if (d.god().npc().equals(k) || d.angel().npc().equals(k)) return d;
        }
        return null;
    }

    /** The entry whose pool this is, or universe 7's. */
    public static Domain byPool(String pool) {
        // Only text of the form universeN is parsed. For universe5 it returns entry 5, while null,
        // another prefix, a non-number such as universeX, or a number that fails Multiverse.valid
        // all end at universe 7.
        if (pool != null && pool.startsWith("universe")) {
            try {
                int u = Integer.parseInt(pool.substring("universe".length()));
                if (Multiverse.valid(u)) return TABLE[u];
            } catch (NumberFormatException ignored) {}
        }
        return TABLE[7];
    }

    public static boolean isGod(String npcId) {
        Domain d = byNpc(npcId);
        // byNpc matched a lowered copy, so this compare also ignores case; GOD_IWAN finds domain 1
        // and then equals god_iwan, so it counts as a god.
        return d != null && d.god().npc().equalsIgnoreCase(npcId);
    }

    public static boolean isAngel(String npcId) {
        Domain d = byNpc(npcId);
        // Same rule as isGod, applied to the angel's id of the matched domain.
        return d != null && d.angel().npc().equalsIgnoreCase(npcId);
    }

    private static Style colour(int rgb) {
        // Masking keeps only the low 24 bits, so any higher bits in a stored int never reach the
        // text colour.
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb & 0xffffff));
    }

    /** The universe's number, in the god's colour when the universe is known. */
    public static MutableComponent name(int universe) {
        // An unknown universe still gets the numbered label, only without colour.
        Domain d = of(universe);
        MutableComponent n = Component.m_237110_("gui.cysator.multiverse.universe", universe);
        return d == null ? n : n.m_130948_(colour(d.primary()));
    }

    /** The two rulers' names, each in its own colour. */
    public static MutableComponent rulers(int universe) {
        Domain d = of(universe);
        // Returns an empty component rather than null for an unknown universe, so callers can
        // insert the result without checking it.
        if (d == null) return Component.m_237119_();
        // A mutable copy of each display is styled, the god with primary and the angel with
        // secondary.
        MutableComponent god = d.god().display().m_6881_().m_130948_(colour(d.primary()));
        MutableComponent angel = d.angel().display().m_6881_().m_130948_(colour(d.secondary()));
        return Component.m_237110_("domain.cysator.rulers", god, angel);
    }

    /** The coloured universe number followed by its rulers. */
    public static MutableComponent title(int universe) {
        Domain d = of(universe);
        // Falls back to the bare numbered name so an unknown universe still shows a label.
        if (d == null) return name(universe);
        return Component.m_237110_("domain.cysator.title", name(universe), rulers(universe));
    }

    /** The same title without any colour. */
    public static MutableComponent plainTitle(int universe) {
        // Uses the same keys as title but rebuilds the parts itself, because name and rulers
        // always add colour.
        Domain d = of(universe);
        if (d == null) return Component.m_237110_("gui.cysator.multiverse.universe", universe);
        return Component.m_237110_("domain.cysator.title",
                Component.m_237110_("gui.cysator.multiverse.universe", universe),
                Component.m_237110_("domain.cysator.rulers", d.god().display(), d.angel().display()));
    }
}
