/*
 * Turns one known planet into the PlanetView row that the universe surface and the arrival card
 * display. view merges saved world state (a name given by a player, an owner, a status, whether
 * the body was destroyed) with generated traits such as faction, kind and palette. It then chooses
 * one of three labelling paths: a sanctuary, a body that cannot be landed on, or an ordinary
 * landable world. typeLabel supplies the kind text, and ownWorld decides whether the body counts
 * as explored before its surface has ever been generated.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.ExoticWorlds;
import com.cysator.civilization.PlanetCivilization;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.travel.CerealWorld;
import com.cysator.travel.VampaWorld;
import com.cysator.vegeta.VegetaWorld;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * One planet seen the way the surface reports it — its name, its kind, its tier, and the state of
 * its sovereignty. A player-given name leads, with the generated name kept beside it.
 */
public final class NoeaPlanets {
    /**
     * Colours are ARGB with full alpha. The sanctuary colour below is forced to the same opaque
     * form.
     */
    private static final int GREEN = 0xFF71F5A0;
    private static final int GREY = 0xFFB7C4D9;
    private static final int RED = 0xFFFF6A8A;
    private static final int ORANGE = 0xFFFF8A66;

    private NoeaPlanets() {
    }

    /**
     * A readable name for what kind of body a planet is, from its body kind and palette.
     */
    public static String typeLabel(int kind, int palette) {
        // Exotic palettes name themselves first.
        String exotic = ExoticWorlds.name(palette);
        // An empty exotic name means the palette is not exotic, and the checks based on kind
        // decide instead.
        if (!exotic.isEmpty()) {
            return exotic;
        }
        // Palettes 6 and 7 only relabel kinds 0 and 3. Kind 3 with palette 7 gives "Toxic planet",
        // while kind 1 with palette 7 still gives "Moon".
        if ((kind == 0 || kind == 3) && palette == 6) {
            return "Stained-glass planet";
        }
        if ((kind == 0 || kind == 3) && palette == 7) {
            return "Toxic planet";
        }
        return switch (kind) {
            case 0 -> "Terrestrial planet";
            case 1 -> "Moon";
            case 2 -> "Gas giant";
            case 3 -> "Ringed planet";
            case 4 -> "Star sun";
            // Unknown kinds read as terrestrial instead of failing.
            default -> "Terrestrial planet";
        };
    }

    /** Bodies whose worlds are built by hand rather than generated. */
    private static boolean ownWorld(long id) {
        // Any single match is enough, and such bodies show as explored from the start.
        return id == 4990360384047042373L
                || id == CanonicalSolarSystem.NAMEK_ID
                || id == VampaWorld.planetId()
                || id == CerealWorld.planetId()
                || Sanctuaries.isSanctuaryBody(id)
                || VegetaWorld.isBody(id);
    }

    /** Build the wire view for one known body. */
    public static PlanetView view(MinecraftServer server, int universe, Multiverse.Planet planet, Component travelNote) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        long id = planet.id();

        String given = saved.getPlanetName(id);
        // An empty given name keeps the generated name. Otherwise the given name leads, and the
        // generated name goes into the view's second name field, which stays empty when no name
        // was given.
        String name = given.isEmpty() ? planet.name() : given;
        int status = saved.getPlanetStatus(id);
        String owner = saved.getPlanetOwner(id);
        int faction = DeepSpaceEncounterService.factionForBody(planet.seed(), planet.kind(), id, planet.palette());

        int sanctuary = Sanctuaries.universeOfBody(id);
        String population;
        String sovereignty;
        int colour;
        // The sanctuary check comes first, so a sanctuary body never shows ownership or faction,
        // even when it is landable.
        if (sanctuary != 0) {
            Domains.Domain domain = Domains.of(sanctuary);
            population = "The household of a god";
            sovereignty = "Sanctuary of " + domain.god().name() + ", God of Destruction, and " + domain.angel().name();
            // OR-ing in the alpha byte makes the domain's colour opaque whatever its top byte
            // held.
            colour = 0xFF000000 | domain.primary();
        } else if (!planet.landable()) {
            population = "";
            sovereignty = "Sovereignty: Not applicable";
            colour = GREY;
        } else {
            // Status 0 is untouched, 1 rescued, 2 claimed.
            population = status == 0
                    ? DeepSpaceEncounterService.populationLabel(faction)
                    : status == 1 ? "Rescued world" : "Claimed world";
            // The Namek check comes before status, so its protected label wins even over a claimed
            // or rescued status.
            if (id == CanonicalSolarSystem.NAMEK_ID) {
                sovereignty = "Sovereignty: Protected story world";
                colour = GREEN;
            } else if (status == 2) {
                sovereignty = "Owned by " + (owner.isBlank() ? "Unknown" : owner);
                colour = RED;
            } else if (status == 1) {
                sovereignty = "Rescued by " + (owner.isBlank() ? "a hero" : owner);
                colour = GREEN;
            } else if (faction == 2) {
                sovereignty = "Sovereignty: Frieza Force";
                colour = ORANGE;
            } else {
                sovereignty = "Sovereignty: Unclaimed";
                colour = GREY;
            }
        }

        // The civilization label, capitalised for display.
        String regrowth = PlanetCivilization.label(server, id);
        if (!regrowth.isEmpty()) {
            // Only the first character is upper-cased, so "abc" becomes "Abc"; an empty label is
            // skipped because substring(0, 1) would throw.
            regrowth = regrowth.substring(0, 1).toUpperCase(Locale.ROOT) + regrowth.substring(1);
        }

        // Hand-built worlds always exist; others once their surface has been generated.
        boolean explored = ownWorld(id) || saved.isSurfaceGenerated(id);

        // Coordinates are rounded to whole blocks, with halves rounding up, so 12.5 becomes 13 and
        // -12.5 becomes -12.
        return new PlanetView(id, universe, name, given.isEmpty() ? "" : planet.name(),
                typeLabel(planet.kind(), planet.palette()), planet.tier(),
                (int) Math.round(planet.x()), (int) Math.round(planet.y()), (int) Math.round(planet.z()),
                planet.canonical(), planet.landable(), saved.isPlanetDestroyed(id),
                CanonicalSolarSystem.isProtectedWorld(id), explored,
                population, sovereignty, colour, regrowth, travelNote);
    }
}
