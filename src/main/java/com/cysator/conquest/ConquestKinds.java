/*
 * Derives each planet's enemy kind (none, saiyan or elite) and swaps the roster picks a campaign
 * of that kind fields. The per-planet kind comes from `of`, which checks protected and canonical
 * worlds first, then a stored admin override, then the config gate. Only when all three allow it
 * does it fall back to `natural`, a hashed roll on (seed, planet). Campaign-level helpers read
 * `c.kind`, `c.tier` and `c.universe` to choose troopers, leaders, champions and transformations.
 * Each helper tries a kind-specific candidate list through `ConquestRoster.first` and falls back
 * to the faction roster when nothing resolves.
 */
package com.cysator.conquest;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.cysator.form.SparkingServerConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;

/**
 * Per-planet enemy kinds.
 * <p>A kind is a property of the planet, recomputed from (seed, planet) on every call
 * rather than persisted. Kinds are 1-2 only: saiyan squads and the elite gauntlet; the
 * generic falls stay {@link #NONE}. An admin override is the only per-planet state.
 */
public final class ConquestKinds
{
    private ConquestKinds() {}

    /**
     * Kind codes double as indices into KEYS and COLOURS, so their order must match those arrays.
     */
    public static final int NONE    = 0;
    public static final int SAIYAN  = 1;
    public static final int ELITE   = 2;

    private static final String[] KEYS   = { "none", "saiyan", "elite" };
    /** Colour per kind (index == kind); NONE falls back to the faction colour. */
    private static final int[]    COLOURS = { 0x000000, 0xFF7043, 0xFF5FB0 };
    /** The elite gauntlet, weakest to strongest. */
    private static final String[] SQUAD  = {
            "saga_guldo", "saga_recoome", "saga_burter", "saga_jeice" };
    /** Honour tints, index-matched to {@link #SQUAD}. */
    private static final int[]    SQUAD_COLOURS = {
            0x8BE34F, 0xFF9A3D, 0x4AA8FF, 0xFF4B4B };

    /** How many kinds exist. */
    public static int count() { return KEYS.length; }

    /**
     * Out-of-range kinds clamp instead of throwing: key(-1) gives "none" and key(9) gives "elite".
     */
    public static String key(int kind) { return KEYS[Math.max(0, Math.min(KEYS.length - 1, kind))]; }

    /** Inverse of {@link #key}, or -1 for an unknown name. */
    public static int byKey(String key)
    {
        // Matching is case-insensitive, so "Saiyan" returns 1; a null name matches nothing and
        // returns -1.
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i].equalsIgnoreCase(key)) return i;
        return -1;
    }

    /** The faction code the client should show: kinded zones read back as code 4 + kind. */
    public static int shown(int faction, int kind) { return kind <= 0 ? faction : 4 + kind; }

    /** The zone's tint: the kind colour for a known kind, else the faction colour. */
    public static int colour(int faction, int kind)
    {
        // Negative or unknown kinds fall back to the faction colour: colour(f, 5) uses
        // Conquest.colour(f), while colour(f, 1) uses COLOURS[1].
        if (kind <= 0 || kind >= COLOURS.length) return Conquest.colour(faction);
        return COLOURS[kind];
    }

    /** Whether a kind can replace an event of that faction: SAIYAN on factions 0 and 2,
     *  ELITE on faction 2 only. */
    public static boolean fits(int kind, int faction)
    {
        // Unknown kind codes never fit, so an override holding such a code resolves to NONE in
        // `of`.
        return switch (kind) {
        case NONE   -> true;
        case SAIYAN -> faction == 2 || faction == 0;
        case ELITE  -> faction == 2;
        default     -> false;
        };
    }

    /**
     * The natural kind a planet would carry with no override (never persisted), only in
     * universes 6 and 7: faction 2 planets roll SAIYAN 30% of the time and, in universe 7,
     * ELITE a further 15%; faction 0 planets roll SAIYAN 25% of the time.
     * Deterministic in (seed, planet).
     */
    public static int natural(long seed, long planet, int faction, int universe)
    {
        // Every universe other than 6 and 7 short-circuits to NONE before any hashing.
        if (universe != 7 && universe != 6) return NONE;
        // The seed is multiplied before the XOR so that seed and planet bits mix before the
        // finalizer; the result is stable for a given (seed, planet).
        long h = mix(seed * 0x9E3779B97F4A7C15L ^ planet ^ 0x5A17A9L);
        // floorMod keeps the roll in 0..99 even for a negative hash: a hash of -7 rolls 93.
        long roll = Math.floorMod(h, 100L);
        return switch (faction) {
        // Rolls 0-29 give SAIYAN, and rolls 30-44 give ELITE only in universe 7; for example, roll
        // 37 is ELITE in universe 7 but NONE in universe 6.
        case 2  -> roll < 30 ? SAIYAN : (roll < 45 && universe == 7
                ? ELITE : NONE);
        case 0  -> roll < 25 ? SAIYAN : NONE;
        default -> NONE;
        };
    }

    /**
     * The kind a planet carries: an admin override (if one exists) wins regardless of
     * the config gate; otherwise the natural roll when conquest kinds are enabled in the
     * server config, else NONE.
     */
    public static int of(MinecraftServer server, long seed, long planet, int faction, int universe)
    {
        // Namek, protected worlds and canonical bodies never carry a kind
        if (planet == CanonicalSolarSystem.NAMEK_ID || CanonicalSolarSystem.isProtectedWorld(planet)
                || CanonicalSolarSystem.body(planet) != null) return NONE;
        // A null server skips the override lookup; -1 stands for no override.
        int forced = server == null ? -1 : ConquestData.get(server).forcedKind(planet);
        // An override that does not fit the faction yields NONE rather than falling back to the
        // natural roll.
        if (forced >= 0) return fits(forced, faction) ? forced : NONE;
        // With the config gate off, planets without an override carry no kind at all.
        return SparkingServerConfig.conquestKinds() ? natural(seed, planet, faction, universe) : NONE;
    }

    /** 64-bit bit-mixing finalizer. */
    private static long mix(long v)
    {
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }

    /* ── saiyan detachments ─── */

    private static boolean sadala(Campaign c) { return c.universe == 6; }

    /** One rank-and-file pick, swapping the generic grunt for the saiyan detachment
     *  on saiyan planets. */
    public static ConquestRoster.Pick trooper(Campaign c, int index)
    {
        // Only saiyan campaigns change rank-and-file picks; universe 6 draws from the defender
        // list, other universes from the warrior list.
        if (c.kind == SAIYAN)
        {
            ConquestRoster.Pick p = ConquestRoster.first(sadala(c) ? "saiyan.defender" : "saiyan.warrior",
                    index, "cysator:saga_cl_saiyan1", "cysator:saga_cl_saiyan2");
            if (p != null) return p;
        }
        // Also reached when the saiyan lookup returns null, so a saiyan campaign still fields
        // faction troopers.
        return ConquestRoster.trooper(c.faction, c.band, index);
    }

    /* ── the elite gauntlet ──────── */

    /** How many gauntlet members a campaign fields by tier: 2 up to tier 3, 3 up to tier 6, else 4. */
    public static int gauntlet(int tier)
    {
        // Tier 5 fields 3 members; tier 10 fields 4.
        return tier <= 3 ? 2 : tier <= 6 ? 3 : 4;
    }

    /** The honour tint of a gauntlet member (or its boss), from its roster id:
     *  matches a {@link #SQUAD} suffix, else the elite kind colour. */
    public static int squadColour(String id)
    {
        // `endsWith` lets namespaced ids such as "cysator:saga_guldo" match; a null id skips the
        // loop and gets the elite colour.
        for (int i = 0; i < SQUAD.length; i++) if (id != null && id.endsWith(SQUAD[i])) return SQUAD_COLOURS[i];
        return COLOURS[ELITE];
    }

    /**
     * Chooses a campaign's leader: elite campaigns walk the gauntlet, saiyan campaigns use tiered
     * saiyan lists, and other campaigns go to the faction roster.
     */
    public static ConquestRoster.Pick leader(Campaign c, int index)
    {
        if (c.kind == ELITE)
        {
            // members are the last gauntlet(tier) entries of SQUAD; fall back to any member
            int m = gauntlet(c.tier);
            // With tier 5 (3 members), index 0 picks SQUAD[1] and index 2 picks SQUAD[3]; index 3
            // clamps to SQUAD[3], so higher indices repeat the strongest member.
            String id = SQUAD[Math.max(0, Math.min(SQUAD.length - 1, SQUAD.length - m + index))];
            ConquestRoster.Pick hit = ConquestRoster.first("elite.member", 0, id);
            // The fallback passes the whole SQUAD with the real index, so any resolvable member is
            // used.
            return hit != null ? hit : ConquestRoster.first("elite.member", index, SQUAD);
        }
        if (c.kind == SAIYAN)
        {
            // Sadala fields the universe-6 fighters; elsewhere the Saga saiyans scale with tier
            ConquestRoster.Pick hit = sadala(c)
                    ? ConquestRoster.first("saiyan.elite", index, "cysator:saga_u6_cabba",
                                           "cysator:saga_tk_caulifla", "cysator:saga_tk_kale")
                    : c.tier <= 3 ? ConquestRoster.first("saiyan.elite", index, "saga_raditz", "cysator:saga_cl_saiyan2")
                    : c.tier <= 6 ? ConquestRoster.first("saiyan.elite", index, "saga_raditz", "saga_nappa")
                    : ConquestRoster.first("saiyan.elite", index, "saga_nappa", "saga_turles", "saga_raditz");
            if (hit != null) return hit;
            // fall back through this campaign's saiyan detachment
            ConquestRoster.Pick t = trooper(c, index);
            // The trooper may come from the faction roster; either way it is re-tagged with the
            // "saiyan.elite" role.
            return t == null ? null : new ConquestRoster.Pick(t.type(), t.id(), "saiyan.elite");
        }
        return ConquestRoster.leader(c.faction, c.band, c.tier, index);
    }

    /**
     * Chooses the campaign's boss and its title key; elite and saiyan campaigns try their own
     * candidates and fall through to the faction champion when none resolves.
     */
    public static ConquestRoster.Champion champion(Campaign c)
    {
        if (c.kind == ELITE)
        {
            ConquestRoster.Pick p = ConquestRoster.first("champion", 0, "saga_ginyu", "saga_jeice");
            // Ginyu gets the "captain" title; if only Jeice resolves, the title is "ginyu".
            if (p != null) return new ConquestRoster.Champion(p, "boss",
                    p.id().endsWith("ginyu") ? "captain" : "ginyu");
        }
        if (c.kind == SAIYAN)
        {
            ConquestRoster.Pick s; String title;
            if (sadala(c))
            {
                // highest rung the tier allows, stepping down until one resolves
                String[] ladder = { "cysator:saga_u6_cabba", "cysator:saga_tk_caulifla",
                        "cysator:saga_tk_kale", "cysator:saga_tk_kefla" };
                // Tier 8 starts at index 2 (kale); tiers 10 and up reach kefla.
                int ti = c.tier <= 3 ? 0 : c.tier <= 6 ? 1 : c.tier <= 9 ? 2 : 3;
                s = null;
                // Steps down the ladder until a pick resolves; if even cabba fails, s stays null
                // and the faction champion is used.
                for (int i = ti; i >= 0 && s == null; i--) s = ConquestRoster.first("champion", 0, ladder[i]);
                title = "saiyan_sadala";
            }
            else
            {
            // tier 8 and up: a 15% roll fields Broly (or Vegeta) instead of the ordinary ladder
            long h = mix(c.seed ^ (c.planet * 0x1F) ^ 0xB7011L);
            // Uses its own hash constants on seed and planet, so a planet's legend outcome is
            // fixed. Tiers below 8 never roll it.
            boolean legend = c.tier >= 8 && Math.floorMod(h, 100) < 15;
            if (legend)
            {
                s = ConquestRoster.first("champion", 0, "saga_broly_base",
                        "cysator:saga_mv_broly_base", "saga_vegeta");
                // If only Vegeta resolves, the title becomes "saiyan_prince".
                title = s != null && s.id().contains("broly") ? "saiyan_legend" : "saiyan_prince";
            }
            else if (c.tier <= 2)
            {
                s = ConquestRoster.first("champion", 0, "saga_raditz", "saga_nappa");
                title = "saiyan_raider";
            }
            else if (c.tier <= 4)
            {
                s = ConquestRoster.first("champion", 0, "saga_nappa", "saga_raditz");
                title = "saiyan_general";
            }
            else if (c.tier <= 6)
            {
                s = ConquestRoster.first("champion", 0, "saga_turles", "saga_nappa");
                title = s != null && s.id().endsWith("turles") ? "saiyan_crusher" : "saiyan_general";
            }
            else if (c.tier == 7)
            {
                s = ConquestRoster.first("champion", 0, "saga_paragus", "cysator:saga_mv_paragus",
                        "saga_turles");
                title = s != null && s.id().contains("paragus") ? "saiyan_exile" : "saiyan_crusher";
            }
            else
            {
                s = ConquestRoster.first("champion", 0, "saga_vegeta", "saga_vegeta_namek", "saga_turles");
                title = s != null && s.id().contains("vegeta") ? "saiyan_prince" : "saiyan_crusher";
            }
            } // saga arm
            // A null pick from any branch falls through to the faction champion below; a resolved
            // pick is re-tagged with the "champion" role.
            if (s != null) return new ConquestRoster.Champion(
                    new ConquestRoster.Pick(s.type(), s.id(), "champion"), "boss", title);
        }
        return ConquestRoster.champion(c.faction, c.band, c.universe, c.tier, c.seed, c.planet);
    }

    /** Saiyan and elite campaigns have no arrival value; other campaigns take the
     *  roster's value for their faction and universe. */
    public static int arrival(Campaign c)
    {
        // Only NONE campaigns consult the roster's arrival value.
        if (c.kind == SAIYAN || c.kind == ELITE) return 0;
        return ConquestRoster.arrival(c.faction, c.universe);
    }

    /* ── saiyan planets: champion transformations ──────── */

    /** The transformed form for a saiyan campaign's champion (null = none): the
     *  universe-6 fighters go super saiyan, Broly goes legendary, the Saga saiyans
     *  turn ozaru. */
    public static EntityType<?> turned(Campaign c, String championType)
    {
        // Kinds other than SAIYAN never transform.
        if (c.kind != SAIYAN || championType == null) return null;
        final String p = "cysator:";
        // Strips any namespace: "cysator:saga_tk_kale" becomes "saga_tk_kale".
        String hid = championType.indexOf(':') >= 0 ? championType.substring(championType.indexOf(':') + 1) : championType;
        if (hid.startsWith("saga_u6_") || hid.startsWith("saga_tk_"))
            return hid.endsWith("_ssj") ? null : ConquestRoster.find(p + hid + "_ssj");
        if (hid.contains("broly"))
        {
            // The namespaced Broly maps to the namespaced legendary form, and the bare id to the
            // bare one; either falls back to "saga_broly_ssj".
            String want = hid.startsWith("saga_mv_") ? p + "saga_mv_broly_lssj" : "saga_broly_lssj";
            EntityType<?> lssj = ConquestRoster.find(want);
            return lssj != null ? lssj : ConquestRoster.find("saga_broly_ssj");
        }
        boolean mighty = hid.contains("raditz") || hid.contains("nappa") || hid.contains("turles")
                || hid.contains("paragus") || hid.contains("vegeta");
        // Unlisted fighters, and those already ozaru or _ssj, do not transform.
        if (!mighty || hid.contains("ozaru") || hid.endsWith("_ssj")) return null;
        EntityType<?> oz = ConquestRoster.find(hid.contains("vegeta") ? "saga_ozaruvegeta" : "saga_ozaru");
        // If the Vegeta-specific ape is missing, the generic ozaru is tried.
        return oz != null ? oz : ConquestRoster.find("saga_ozaru");
    }

    /** Short name of the turn for a champion type: "ssj", "legend" or "ape". */
    public static String turnName(String championType)
    {
        // A null type becomes "" and so reads as "ape".
        String id = championType == null ? "" : championType;
        if (id.contains("saga_u6_") || id.contains("saga_tk_")) return "ssj";
        if (id.contains("broly")) return "legend";
        return "ape";
    }
}
