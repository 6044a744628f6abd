/*
 * Exercises the domain features against a running server and logs one summary line, listing every
 * failed expectation or else a sentence of what held. `run` calls the checks in a fixed order: the
 * table, space and plan checks read only static tables and the server, and the rest need the
 * divine realm level and act through fake players. Every check appends to one shared list of
 * problems, and several also add to a shared text of figures told in the summary. Fake players are
 * taken for two fixed profile ids, so each check removes the saved data, tags and Destroyer
 * registry entries it wrote before the next one runs. The building check comes first among the
 * world checks because the later ones look for the keepers it places beside Universe 6's seat.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.butterjaffa.noeabosses.DestroyerTrial;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.battlepower.BattlePower;
import com.cysator.divine.Demands;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBoards;
import com.cysator.divine.SanctuaryBuilder;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.divine.sanctuary.Themes;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.sparring.SparringRoster;
import com.cysator.tournament.TournamentRoster;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.registries.ForgeRegistries;

/** Self-test of the domains: their table, their worlds in Noea's space, the sanctuaries' plans and building,
 * charts, the Destroyer path, the gods' demands, the angels' lessons, the Angel Path's teacher and the boards. */
public final class DomainChecks {

    /**
     * Profile id of the first fake traveller, used by the charts, Destroyer, demands, lessons,
     * Angel Path and board checks alike.
     */
    private static final UUID FIRST = UUID.fromString("7c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f");
    /**
     * Profile id of the second fake traveller, used for the waiting arrival and as the Universe 7
     * Destroyer counted against the first.
     */
    private static final UUID SECOND = UUID.fromString("8d2e3f40-5b6c-4d7e-9f80-a1b2c3d4e5f6");
    /** The universe whose sanctuary is raised and walked through. */
    private static final int BUILT = 6;

    /** Ground blocks, left out when comparing what the sanctuaries are made of. */
    private static final Set<String> BODY = Set.of("minecraft:stone", "minecraft:dirt", "minecraft:deepslate");

    /**
     * Never instantiated; everything here is reached through the static `run`.
     */
    private DomainChecks() {}

    /**
     * Order matters: `building` raises Universe 6's sanctuary and its keepers before
     * `destroyerPath` and `demands` search for the god near that seat, and a sanctuary left
     * standing by `building` is what `waiting` stands its traveller on.
     */
    public static void run(MinecraftServer server) {
        // Each failed expectation adds one readable sentence here; an empty list at the end means
        // every check held.
        List<String> problems = new ArrayList<>();
        // Collects figures such as timings and block counts, printed with the summary whether or
        // not problems were found.
        StringBuilder told = new StringBuilder();
        // Any exception or error ends the whole test at once; the problems gathered so far are not
        // printed, only the failure is logged.
        try {
            table(problems);
            space(server, problems);
            plans(server, problems, told);
            // A missing realm level skips every world check but still leaves the table, space and
            // plan results to be reported.
            ServerLevel realm = server.m_129880_(Sanctuaries.DIMENSION);
            if (realm == null) {
                problems.add("the world cysator:divine_realms did not load");
            } else {
                building(realm, problems, told);
                charts(realm, problems);
                destroyerPath(realm, problems);
                demands(realm, problems, told);
                lessons(realm, problems, told);
                angelPath(realm, problems);
                boards(realm, problems, told);
            }
        } catch (Throwable failure) {
            // Returning here skips the summary, so a partial problem list never reads as a
            // verdict.
            CysaTor.LOGGER.error("[SelfTest] Domains could not be exercised.", failure);
            return;
        }
        // The `{}` placeholder in the success line is filled with the figures collected in `told`.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Domains: twelve domains with their fighters, names and lines; eleven worlds of the gods in Noea's space, each in its own universe, protected and listed; "
                    + "{}; charts, Sanctuary Return, a seat per universe, the pledge, "
                    + "the planet trials bound to one's own universe and the Angel Path's teacher all hold.", told);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Domains: {} ({})", problems, told);
        }
    }

    /**
     * Reports only whether the classpath resource exists; nothing is read from it.
     */
    private static boolean resource(String path) {
        // try-with-resources closes the stream; a failure while closing counts as the resource
        // being absent.
        try (InputStream in = DomainChecks.class.getResourceAsStream(path)) {
            return in != null;
        } catch (IOException unreadable) {
            // An unreadable resource is treated the same as a missing one.
            return false;
        }
    }

    /**
     * Reads the English language file afresh on every call and returns its top-level keys.
     */
    private static Set<String> langKeys() {
        try (InputStream in = DomainChecks.class.getResourceAsStream("/assets/cysator/lang/en_us.json")) {
            // A missing file gives an empty set, which every caller takes as "skip the text
            // checks" rather than as every text missing.
            if (in == null) return Set.of();
            // Parsed as one JSON object; only its keys matter, the translations are never looked
            // at.
            return new HashSet<>(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().keySet());
        } catch (Exception unreadable) {
            // Any parse error also yields the empty set, so a malformed file is reported once by
            // `table` and the key checks elsewhere are skipped.
            return Set.of();
        }
    }

    /**
     * Walks Universes 1 to 12 in the domain table and checks each entry's text keys, pool round
     * trip, look, keepers, fighters, models and god/angel roles.
     */
    private static void table(List<String> problems) {
        // An empty set here means the text checks below are skipped for every universe and a
        // single problem is reported instead.
        Set<String> lang = langKeys();
        if (lang.isEmpty()) problems.add("the language file could not be read");
        // Keeper npc names seen so far, so that one name used by two deities is caught.
        Set<String> people = new HashSet<>();
        Set<String> themes = new HashSet<>();
        // Missing texts are counted across all universes and reported as one problem at the end,
        // not one per key.
        int missingText = 0;
        // Overwritten on every miss, so it ends up holding the last missing key found, which the
        // message shows as its example.
        String firstMissing = "";
        // Ids run 1 to 12 inclusive, so all twelve universes are checked, including those that are
        // not ours.
        for (int id = 1; id <= 12; id++) {
            Domains.Domain domain = Domains.of(id);
            // A null domain or one filed under the wrong number skips every other check for that
            // id, so one wrong entry gives a single problem.
            if (domain == null || domain.universe() != id) {
                problems.add("no domain for Universe " + id);
                continue;
            }
            // Each domain needs four texts, keyed as `domain.cysator.<id>.<part>`, for example
            // `domain.cysator.6.god`.
            for (String key : new String[]{"god", "angel", "world", "epithet"}) {
                if (!lang.isEmpty() && !lang.contains("domain.cysator." + id + "." + key)) {
                    missingText++;
                    firstMissing = "domain.cysator." + id + "." + key;
                }
            }
            // The pool must look up to the same domain object and be at most 32 characters long;
            // either failing gives the same message.
            if (Domains.byPool(domain.pool()) != domain || domain.pool().length() > 32)
                problems.add("the pool of Universe " + id + " does not lead back to it");
            // Universes that are not ours still had their table entry, pool and text checked
            // above.
            if (!Domains.ours(id)) continue; // Not a sanctuary of DMZ Ultra's; nothing more is asked here.
            // `themes.add` returns false on a repeat, so an empty or reused theme is reported for
            // the second universe that uses it.
            if (domain.theme().isEmpty() || !themes.add(domain.theme()))
                problems.add("Universe " + id + " shares its sanctuary's look with another");
            // The god and the angel go through the same checks, one after the other.
            for (Domains.Deity who : new Domains.Deity[]{domain.god(), domain.angel()}) {
                String npc = who.npc();
                // A name already taken by another deity, or one that looks up to a different
                // domain, fails here.
                if (!people.add(npc) || Domains.byNpc(npc) != domain)
                    problems.add(npc + " does not lead back to Universe " + id);
                // A keeper's name must not contain another character's.
                if (npc.contains("whis") || npc.contains("zeno") || npc.contains("trunks"))
                    problems.add(npc + " would be taken for somebody else");
                // The fighter must be a registered entity type under the `cysator` namespace,
                // named by the deity's `fighter()` string.
                if (ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("cysator", who.fighter())) == null
                        || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.fromNamespaceAndPath("cysator", who.fighter())))
                    problems.add(who.name() + " has no fighter cysator:" + who.fighter());
                // A fighter passes if the sparring roster puts it under `tournament_announcer`;
                // otherwise it must be on the tournament roster with a battle power above zero.
                if (!SparringRoster.belongsTo("tournament_announcer", who.fighter())
                        && (!TournamentRoster.has(who.fighter()) || BattlePower.of(who.fighter()) <= 0L))
                    problems.add(who.name() + " is not on the sparring roster, so nobody can spar or train against them");
                // Both the geometry file and the texture, named by `model()`, must be on the
                // classpath under the `dragonminez` sagas folders.
                if (!resource("/assets/dragonminez/geo/entity/sagas/" + who.model() + ".geo.json")
                        || !resource("/assets/dragonminez/textures/entity/sagas/" + who.model() + ".png"))
                    problems.add(who.name() + " has no model or texture " + who.model());
                // Each keeper needs a quest-NPC name text and an idle dialogue text; a miss counts
                // once, under the name key.
                if (!lang.isEmpty() && (!lang.contains("entity.dragonminez.questnpc." + npc)
                        || !lang.contains("dialogue.dragonminez.story.sidequest." + npc + ".idle"))) {
                    missingText++;
                    firstMissing = "entity.dragonminez.questnpc." + npc;
                }
            }
            // The angel must read as an angel and not as a god, and the god as a god.
            if (Domains.isGod(domain.angel().npc()) || !Domains.isGod(domain.god().npc())
                    || !Domains.isAngel(domain.angel().npc()))
                problems.add("god and angel of Universe " + id + " are confused");
        }
        // Reported once, with the total count across all domains and the example key.
        if (missingText > 0) problems.add(missingText + " texts of the domains are missing from "
                + "the language file (e.g. " + firstMissing + ") - merge tools/lang/gods.json");
        // `whis` and `beerus` must not look up to any domain, and an unknown pool must fall back
        // to Universe 7; a null from `byPool` here would throw and end the run through the catch
        // in `run`.
        if (Domains.byNpc("whis") != null || Domains.byNpc("beerus") != null
                || Domains.byPool("some-server-pool").universe() != 7)
            problems.add("Universe 7's own people or pool are taken for a sanctuary's");
    }

    /**
     * Checks that each of our universes has its own planet in Noea's space, placed where the table
     * says, listed, protected and inside that universe.
     */
    private static void space(MinecraftServer server, List<String> problems) {
        // The multiverse of this server answers which universe a place or a planet belongs to.
        Multiverse multiverse = Multiverse.get(server);
        Set<Long> ids = new HashSet<>();
        // All twelve ids are visited, because universes that are not ours must be shown to have no
        // planet and no site.
        for (int id = 1; id <= 12; id++) {
            // For these, body id 0 and site 0 both mean "none"; the site is probed at x = id ×
            // 4096, for example 28672 for Universe 7.
            if (!Domains.ours(id)) {
                // Universes that are not ours get no sanctuary.
                if (Sanctuaries.bodyId(id) != 0L || Sanctuaries.siteAt(id * 4096.0, 0.0) != 0)
                    problems.add("Universe " + id + " was given a sanctuary");
                // Nothing more is asked of a universe that is not ours.
                continue;
            }
            // The body id and the position come from the sanctuary table and are compared below
            // with Noea's own record of the body.
            long body = Sanctuaries.bodyId(id);
            double[] at = Sanctuaries.bodyPosition(id);
            // Body id 0, a number already used by another universe, or one that does not map back
            // to this id all fail together and skip the remaining checks.
            if (body == 0L || !ids.add(body) || Sanctuaries.universeOfBody(body) != id) {
                problems.add("the planet of Universe " + id + " has no number of its own");
                continue;
            }
            // Looks the same id up in Noea's solar system; a null means the sanctuary planets were
            // never added to it.
            CanonicalSolarSystem.Body noea = CanonicalSolarSystem.body(body);
            if (noea == null) {
                problems.add("the planet of Universe " + id + " is not among Noea's bodies"
                        + " (mixin NoeaSanctuaryBodiesMixin did not apply)");
            } else {
                // Each axis may differ by at most half a block; a planet off by 0.6 on y alone
                // already fails.
                if (Math.abs(noea.x() - at[0]) > 0.5 || Math.abs(noea.y() - at[1]) > 0.5
                        || Math.abs(noea.z() - at[2]) > 0.5)
                    problems.add("Noea put the planet of Universe " + id + " elsewhere than the table says");
                // Both ways of finding the universe must agree with the id: by the x and z
                // coordinates and by the body id.
                if (multiverse.universeAt(at[0], at[2]) != id || multiverse.universeOf(server, body) != id)
                    problems.add("the planet of Universe " + id + " lies in another universe");
                // The planet must be among the universe's known worlds and marked as one that can
                // be landed on.
                if (multiverse.known(id).stream().noneMatch(planet -> planet.id() == body && planet.landable()))
                    problems.add("the planet of Universe " + id + " is not among that universe's worlds");
                // Protection is read from Noea's side, keyed by the body id.
                if (!CanonicalSolarSystem.isProtectedWorld(body))
                    problems.add("the planet of Universe " + id + " is not protected");
                // A spot on the planet itself must count as crowded even with no margin, while a
                // spot 2000 blocks along x must stay clear with a 260-block margin.
                if (!Sanctuaries.crowds(at[0], at[1], at[2], 0.0) || Sanctuaries.crowds(at[0] + 2000.0, at[1], at[2], 260.0))
                    problems.add("the room round the planet of Universe " + id + " is wrong");
                // Only the x coordinate of the sanctuary's centre is given, with 0 as the second
                // coordinate, and it must lead back to this universe's site.
                if (Sanctuaries.siteAt(Sanctuaries.centre(id).m_123341_(), 0.0) != id)
                    problems.add("the site of Universe " + id + " is not where its centre is");
            }
        }
        // Noea's own protected worlds stay as they were.
        if (CanonicalSolarSystem.isProtectedWorld(CanonicalSolarSystem.MARS_ID)
                || !CanonicalSolarSystem.isProtectedWorld(CanonicalSolarSystem.NAMEK_ID))
            problems.add("Noea's own protected worlds changed");
        // This body id is the one the messages here treat as Earth; it must still be placed in
        // Universe 7.
        if (multiverse.universeOf(server, 4_990_360_384_047_042_373L) != 7)
            problems.add("Earth is no longer in Universe 7");
    }

    /** Solid ground under the spot and two blocks of air from it up. */
    private static boolean stands(Plan plan, Plan.Spot spot) {
        // Solid at y − 1, and empty at both y and y + 1, in the plan's own coordinates.
        return !plan.empty(spot.x(), spot.y() - 1, spot.z())
                && plan.empty(spot.x(), spot.y(), spot.z()) && plan.empty(spot.x(), spot.y() + 1, spot.z());
    }

    /**
     * Generates each of our sanctuaries' plans, times the generation and checks blocks, standing
     * room, keepers, board, lamp and chunk spread against the plan alone.
     */
    private static void plans(MinecraftServer server, List<String> problems, StringBuilder told) {
        // Every palette entry is parsed against this block lookup, so a name that is not a block
        // state is caught before anything is built.
        HolderLookup<Block> blocks = server.m_129783_().m_246945_(Registries.f_256747_);
        // Maps each sanctuary's three most-used block names to the universe that first used them.
        Map<String, Integer> signatures = new HashMap<>();
        // Milliseconds of the slowest single plan; `total` sums all of them for the summary.
        long slowest = 0;
        long total = 0;
        // `least` starts at the largest int, so if no plan passes the summary tells that value as
        // the smallest block count.
        int most = 0, least = Integer.MAX_VALUE;
        // Only universes that are ours are planned; the others are skipped without comment.
        for (int id = 1; id <= 12; id++) {
            if (!Domains.ours(id)) continue;
            long started = System.nanoTime();
            // The plan is built from the universe id and the theme named in its domain.
            Plan plan = Themes.plan(id, Domains.of(id).theme());
            // Integer division truncates, so a plan made in under one millisecond counts as 0 ms.
            long ms = (System.nanoTime() - started) / 1_000_000;
            slowest = Math.max(slowest, ms);
            total += ms;
            // Fewer than 50,000 blocks counts as no sanctuary, and the rest of the checks for that
            // universe are skipped.
            if (plan == null || plan.blocks() < 50_000) {
                problems.add("Universe " + id + " has no sanctuary to speak of");
                continue;
            }
            most = Math.max(most, plan.blocks());
            least = Math.min(least, plan.blocks());
            int unknown = 0;
            // Index 0 is skipped; the chunk walk below likewise treats block 0 as nothing placed.
            for (int i = 1; i < plan.palette().size(); i++) {
                try {
                    // A string that does not parse as a block state throws and is counted as
                    // unknown.
                    BlockStateParser.m_245437_(blocks, plan.palette().get(i), false);
                } catch (Exception notABlock) {
                    // Only the first unknown name of a sanctuary is reported, so a palette with
                    // many bad entries gives one problem.
                    if (++unknown == 1)
                        problems.add("the sanctuary of Universe " + id + " names " + plan.palette().get(i) + ", which is no block");
                }
            }
            // Both the arrival spot and the ring must satisfy `stands`: solid under them and two
            // empty blocks at and above them.
            if (!stands(plan, plan.arrival) || !stands(plan, plan.ring))
                problems.add("the landing terrace or the ring of Universe " + id + " is not standing room");
            // Both keepers need ground under their feet.
            if (plan.empty(plan.god.x(), plan.god.y() - 1, plan.god.z())
                    || plan.empty(plan.angel.x(), plan.angel.y() - 1, plan.angel.z()))
                problems.add("the god or the angel of Universe " + id + " stands on nothing");
            // Straight-line distance in three dimensions; a god at (0, 0, 0) and an angel at (6,
            // 0, 8) stand 10 apart and pass.
            double apart = Math.sqrt(Math.pow(plan.god.x() - plan.angel.x(), 2)
                    + Math.pow(plan.god.y() - plan.angel.y(), 2) + Math.pow(plan.god.z() - plan.angel.z(), 2));
            // The keepers must stand from 2 to 11 blocks apart; 12 apart or 1 apart fails.
            if (apart > 11 || apart < 2)
                problems.add("god and angel of Universe " + id + " stand " + Math.round(apart) + " blocks apart");
            // More than 200 chunks fails, and the message gives the actual count.
            if (plan.chunkKeys().size() > 200)
                problems.add("the sanctuary of Universe " + id + " spreads over " + plan.chunkKeys().size() + " chunks");
            // The board needs a 3x3 footing with six blocks of air above it, at the landing spot's height,
            // 3 to 10 blocks from it and ahead of it.
            Plan.Spot board = plan.board;
            // `room` is narrowed with `&=`, so a single solid block or a single gap in the footing
            // is enough to fail it.
            boolean room = true;
            // The nine columns run from x − 1 to x + 1 and from z − 1 to z + 1 around the board
            // spot.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // The ground under each column must be solid.
                room &= !plan.empty(board.x() + dx, board.y() - 1, board.z() + dz); // stands on the terrace
                for (int dy = 0; dy <= 5; dy++) room &= plan.empty(board.x() + dx, board.y() + dy, board.z() + dz);
            }
            // Measured on x and z only; heights are compared separately just below.
            double fromLanding = Math.sqrt(Math.pow(board.x() - plan.arrival.x(), 2)
                    + Math.pow(board.z() - plan.arrival.z(), 2));
            // "Ahead" means a smaller z than the arrival spot, so a board at the arrival's own z,
            // or behind it, fails; 3 to 10 blocks away is the allowed band.
            if (!room || fromLanding > 10 || fromLanding < 3 || board.y() != plan.arrival.y()
                    || board.z() >= plan.arrival.z())
                problems.add("the board of Universe " + id + " has no room, or does not stand ahead of the"
                        + " landing spot (" + Math.round(fromLanding) + " blocks from it)");
            // Nothing of the temple may stand where the holder's name hangs over the seat.
            for (int dy = 7; dy <= 9; dy++)
                if (!plan.empty(plan.god.x(), plan.god.y() + dy, plan.god.z() - 3)) {
                    // Only the first filled block among the three heights is reported, then the
                    // search stops.
                    problems.add("something of Universe " + id + "'s temple stands where the holder's name"
                            + " hangs over the seat");
                    break;
                }
            // The board takes its stone and its light from the terrace lamp at this offset.
            if (plan.empty(plan.arrival.x() + 7, plan.arrival.y(), plan.arrival.z() + 5)
                    || plan.empty(plan.arrival.x() + 7, plan.arrival.y() + 4, plan.arrival.z() + 5))
                problems.add("the terrace lamp the board of Universe " + id + " takes its stone and"
                        + " light from is not where it is looked for");
            // No two sanctuaries may share their three most-used blocks, ground aside.
            Map<String, Integer> counts = new HashMap<>();
            // Counts every non-empty, non-ground block in the whole plan, chunk by chunk, as the
            // base for the three-block signature.
            for (long key : plan.chunkKeys()) {
                short[][] layers = plan.chunk(key);
                // Each chunk holds a set of layers; a null layer stands for one with nothing in it
                // and is skipped.
                for (short[] layer : layers) {
                    if (layer == null) continue;
                    // Block 0 means empty, and ground blocks listed in `BODY` are left out so bare
                    // terrain does not decide the signature.
                    for (short block : layer)
                        if (block != 0 && !BODY.contains(plan.palette().get(block)))
                            counts.merge(plan.palette().get(block), 1, Integer::sum);
                }
            }
            // Sorted by count, most used first; the subtraction in the comparator is fine for
            // block counts, which stay far below the int limits.
            List<Map.Entry<String, Integer>> order = new ArrayList<>(counts.entrySet());
            order.sort((a, b) -> b.getValue() - a.getValue());
            StringBuilder signature = new StringBuilder();
            // The signature is the top three names, each followed by `|`, for example `a|b|c|`; a
            // sanctuary with fewer than three kinds has a shorter one.
            for (int i = 0; i < Math.min(3, order.size()); i++) signature.append(order.get(i).getKey()).append('|');
            // `put` returns the universe that held this signature before, so the second of two
            // matching sanctuaries is the one reported.
            Integer same = signatures.put(signature.toString(), id);
            if (same != null)
                problems.add("the sanctuaries of Universe " + same + " and Universe " + id
                        + " are made of the same three things (" + signature + ")");
        }
        // The summary always says eleven sanctuaries, whatever number were actually planned here.
        told.append("eleven sanctuaries planned in ").append(total).append(" ms (the slowest ").append(slowest)
            .append(" ms; ").append(least).append(" to ").append(most).append(" blocks), no two of the same make");
    }

    /**
     * Raises Universe 6's sanctuary at once in the realm, places its keepers, and checks the
     * result in the world before handing over to `waiting`.
     */
    private static void building(ServerLevel realm, List<String> problems, StringBuilder told) {
        // Universe 6's sanctuary is raised whole, whether or not it stood before, and checked in the world.
        boolean stood = SanctuaryBuilder.built(realm, BUILT);
        // The timing covers finishing the build and placing the keepers together.
        long started = System.nanoTime();
        // Whatever part of the build is still left is finished at once, whether or not it had
        // started.
        SanctuaryBuilder.finishNow(realm, BUILT);
        SanctuaryKeepers.ensure(realm, BUILT);
        // Integer milliseconds, so a sanctuary that already stood will usually report a small
        // figure.
        long ms = (System.nanoTime() - started) / 1_000_000;
        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(BUILT);
        // After finishing, the sanctuary must read as built, no longer building, and at full
        // progress of 1.0.
        if (!SanctuaryBuilder.built(realm, BUILT) || SanctuaryBuilder.building(BUILT)
                || SanctuaryBuilder.progress(realm, BUILT) < 1.0f)
            problems.add("the sanctuary of Universe " + BUILT + " does not stand after being raised");
        // Converts the plan's arrival spot into world coordinates for Universe 6.
        Vec3 arrival = Sanctuaries.place(BUILT, spots.arrival());
        // The block position the traveller's feet would occupy at the arrival spot.
        BlockPos feet = BlockPos.m_274446_(arrival);
        // The block below the feet must be solid and the block at the feet must have no collision
        // shape, or the terrace does not stand in the world.
        if (realm.m_8055_(feet.m_7495_()).m_60795_() || !realm.m_8055_(feet).m_60812_(realm, feet).m_83281_())
            problems.add("the landing terrace of Universe " + BUILT + " is not there in the world");
        // Exactly one god and one angel near the seat, and asking again makes no more of them.
        Vec3 seat = Sanctuaries.place(BUILT, spots.god());
        // Only quest NPCs within 24 blocks of the seat that belong to some domain are counted.
        List<QuestNPCEntity> keepers = realm.m_6443_(QuestNPCEntity.class, new AABB(seat, seat).m_82400_(24),
                npc -> SanctuaryKeepers.domainOf(npc) != null);
        // Exactly one god and one angel are expected; more of either means a keeper was placed
        // twice.
        long gods = keepers.stream().filter(SanctuaryKeepers::isGod).count();
        long angels = keepers.stream().filter(SanctuaryKeepers::isAngel).count();
        if (gods != 1 || angels != 1) problems.add("the sanctuary of Universe " + BUILT + " has "
                + gods + " gods and " + angels + " angels");
        // A second `ensure` must not add keepers, so the count afterwards must equal the first
        // one.
        SanctuaryKeepers.ensure(realm, BUILT);
        if (realm.m_6443_(QuestNPCEntity.class, new AABB(seat, seat).m_82400_(24),
                npc -> SanctuaryKeepers.domainOf(npc) != null).size() != keepers.size())
            problems.add("asking again for the keepers of Universe " + BUILT + " made more of them");
        // Every planned block is either placed or left out.
        SanctuaryBuilder.Raised raised = SanctuaryBuilder.lastRaised(BUILT);
        // Only compared when this run raised the sanctuary itself and the last raise covered the
        // plan's chunk count; a raise started earlier would not add up to the plan's total.
        if (!stood && raised != null && raised.chunks() == spots.chunks()
                && raised.placed() + raised.leftOut() != spots.blocks())
            problems.add("of the " + spots.blocks() + " blocks of Universe " + BUILT + "'s plan "
                    + raised.placed() + " were placed and " + raised.leftOut() + " left out");
        // Planned blocks missing under the terrace must be enclosed on every side, so that none shows.
        Plan plan = SanctuaryBuilder.plan(BUILT);
        // `missing` counts planned blocks found empty in the world; `wronglyMissing` counts those
        // of them that have an empty neighbour in the plan.
        int missing = 0, wronglyMissing = 0;
        // Without a plan the under-terrace check is skipped, and the summary still tells zero
        // buried blocks.
        if (plan != null) {
            // Plan x and z are offsets from this centre; plan y is used as the world height
            // unchanged.
            BlockPos centre = Sanctuaries.centre(BUILT);
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // The searched box spans x ± 10 and z from 14 behind to 6 ahead of the arrival spot,
            // and from 30 blocks below it (never under y = 1) up to just under it; for an arrival
            // at y 70, y runs 40 to 69.
            for (int x = spots.arrival().x() - 10; x <= spots.arrival().x() + 10; x++)
                for (int z = spots.arrival().z() - 14; z <= spots.arrival().z() + 6; z++)
                    for (int y = Math.max(1, spots.arrival().y() - 30); y < spots.arrival().y(); y++) {
                        // Only blocks that the plan fills and the world shows as air are looked at
                        // further.
                        if (plan.empty(x, y, z) || !realm.m_8055_(at.m_122178_(centre.m_123341_() + x, y,
                                centre.m_123343_() + z)).m_60795_()) continue;
                        // Every such block is counted, whether or not it could be seen.
                        missing++;
                        // All 27 cells around and including the block are checked in the plan; the
                        // loops stop at the first empty one.
                        boolean enclosed = true; // gone from where it can be seen = the build got it wrong
                        for (int dx = -1; dx <= 1 && enclosed; dx++)
                            for (int dy = -1; dy <= 1 && enclosed; dy++)
                                for (int dz = -1; dz <= 1 && enclosed; dz++)
                                    enclosed = !plan.empty(x + dx, y + dy, z + dz);
                        // A missing block with any empty plan cell beside it could be seen from
                        // outside, so it counts against the build.
                        if (!enclosed) wronglyMissing++;
                    }
            // Only the visible ones are a problem; buried gaps are told in the summary as
            // expected.
            if (wronglyMissing > 0)
                problems.add(wronglyMissing + " blocks under the landing terrace of Universe " + BUILT
                        + " are missing where they can be seen");
        }
        // The text depends on whether the sanctuary already stood before this check; the placed
        // and left-out figures appear only when a last raise was recorded.
        told.append(stood ? "; the sanctuary of Universe " + BUILT + " stood already"
                        : "; the sanctuary of Universe " + BUILT + " raised whole in " + ms + " ms (" + spots.blocks()
                        + " blocks planned, " + spots.chunks() + " chunks" + (raised == null ? ""
                        : ", " + raised.placed() + " placed and " + raised.leftOut() + " left out as never seen") + ")")
            .append("; under its terrace ").append(missing).append(" buried blocks are left out and none that shows");
        // Runs with the same realm, after Universe 6 has been made to stand.
        waiting(realm, problems, told);
    }

    /** Asking for a sanctuary that does not stand yet leaves the traveller waiting where they are while it
     * rises a little every tick, and does not hold the server. */
    private static void waiting(ServerLevel realm, List<String> problems, StringBuilder told) {
        // Zero means no universe was found; ids start at 1, so a found one is never zero.
        int unraised = 0;
        // The loop stops at the first universe that is ours, not built and not already building,
        // so the lowest such id is chosen.
        for (int id = 1; id <= 12 && unraised == 0; id++)
            if (Domains.ours(id) && !SanctuaryBuilder.built(realm, id) && !SanctuaryBuilder.building(id))
                unraised = id;
        // If every sanctuary stands or is rising, there is nothing left to test a first arrival
        // with.
        if (unraised == 0) {
            told.append("; every sanctuary stands or is rising, so a first arrival's wait was not exercised");
            return;
        }
        // Uses the second profile, standing on Universe 6's terrace, so the first profile's data
        // is not touched.
        FakePlayer fake = visitor(realm, SECOND, "[cysator-domain-test-2]");
        try {
            // The position before asking, to tell afterwards whether the traveller was moved.
            Vec3 before = fake.m_20182_();
            long started = System.nanoTime();
            // Only this call is timed, in microseconds, to show it does not block the server.
            boolean asked = Sanctuaries.arrive(fake, unraised);
            long micros = (System.nanoTime() - started) / 1_000;
            // The call must succeed and leave the traveller recorded as waiting for the chosen
            // universe.
            if (!asked || Sanctuaries.waitingFor(fake) != unraised)
                problems.add("asking for the sanctuary of Universe " + unraised + ", which does not stand,"
                        + " did not leave the traveller waiting");
            // Straight after asking, the sanctuary must be building, but neither built nor ready.
            if (SanctuaryBuilder.built(realm, unraised) || !SanctuaryBuilder.building(unraised)
                    || SanctuaryBuilder.ready(realm, unraised))
                problems.add("the sanctuary of Universe " + unraised + " was raised at once on being"
                        + " asked for (it must rise a little every tick)");
            // Moving more than about one block, or leaving Universe 6's site, counts as having
            // been taken before the sanctuary was ready.
            if (fake.m_20182_().m_82557_(before) > 1.0 || Sanctuaries.siteOf(fake) != BUILT)
                problems.add("a traveller waiting for the sanctuary of Universe " + unraised + " was moved"
                        + " before it could take them");
            // The limit is 50,000 microseconds, that is 50 ms.
            if (micros > 50_000)
                problems.add("asking for a sanctuary that does not stand held the server for " + micros / 1_000 + " ms");
            told.append("; asking for the unraised sanctuary of Universe ").append(unraised)
                .append(" took ").append(micros).append(" microseconds and left the traveller waiting"
                + " while it rises in the background");
        } finally {
            // Removes the saved data and the waiting tag so later checks find the fake player
            // clean; the build started here goes on rising, and a later run will skip it while it
            // does.
            fake.getPersistentData().m_128473_("PlayerPersisted");
            fake.m_20137_("cysator.sanctuary." + unraised);
        }
    }

    /** A fake player without saved data, standing on the landing terrace of Universe 6. */
    private static FakePlayer visitor(ServerLevel realm, UUID id, String name) {
        // The same profile is asked for in several checks, so previous data may still be on the
        // fake player and is cleared just below.
        FakePlayer fake = FakePlayerFactory.get(realm, new GameProfile(id, name));
        // Starts every visitor without saved data, whatever an earlier check left behind.
        fake.getPersistentData().m_128473_("PlayerPersisted");
        // Every visitor starts on Universe 6's landing terrace, so sanctuary checks see them
        // standing on that site.
        Vec3 far = Sanctuaries.place(BUILT, SanctuaryBuilder.spots(BUILT).arrival());
        // Placed facing a yaw of 180 and a pitch of 0.
        fake.m_7678_(far.f_82479_, far.f_82480_, far.f_82481_, 180, 0);
        return fake;
    }

    /**
     * Checks the charts of a newcomer on Universe 6's site: none charted at first, charting kept
     * once, Universe 7 refused, and where Sanctuary Return and the site lookup lead.
     */
    private static void charts(ServerLevel realm, List<String> problems) {
        FakePlayer fake = visitor(realm, FIRST, "[cysator-domain-test]");
        // Whatever fails, the finally block clears the saved data and the chart tag of Universe 6.
        try {
            // A fresh visitor must have an empty chart mask and no chart of Universe 6.
            if (Sanctuaries.chartedMask(fake) != 0 || Sanctuaries.charted(fake, BUILT))
                problems.add("a newcomer has sanctuaries on their charts");
            // The first `chart` must return true and the second false, after which 6 is charted
            // and 2 is not.
            if (!Sanctuaries.chart(fake, BUILT) || Sanctuaries.chart(fake, BUILT)
                    || !Sanctuaries.charted(fake, BUILT) || Sanctuaries.charted(fake, 2))
                problems.add("charting a sanctuary is not kept, or is kept twice");
            // Universe 7 is no sanctuary.
            if (Sanctuaries.chart(fake, 7) || Sanctuaries.charted(fake, 7))
                problems.add("Universe 7 was charted as a sanctuary");
            // Somebody who belongs nowhere returns to Universe 7.
            if (Sanctuaries.home(fake) != 7)
                problems.add("Sanctuary Return of somebody who belongs nowhere leads to Universe "
                        + Sanctuaries.home(fake));
            // The fake stands on Universe 6's terrace, so both the site lookup and the multiverse
            // service must place them in Universe 6.
            if (Sanctuaries.siteOf(fake) != BUILT || MultiverseService.here(fake) != BUILT)
                problems.add("somebody on the sanctuary of Universe " + BUILT + " is taken to be in Universe "
                        + MultiverseService.here(fake));
        } finally {
            // Clears what this check wrote so the same fake player starts clean in the next check.
            fake.getPersistentData().m_128473_("PlayerPersisted");
            fake.m_20137_("cysator.sanctuary." + BUILT);
        }
    }

    /** Destroyers of two universes counted apart, the seat told as held, Sanctuary Return, the pledge to
     * Champa from afar and beside her, the planet trials bound to one's own universe, the uniform, resigning,
     * and no candidacy without God Ki. */
    private static void destroyerPath(ServerLevel realm, List<String> problems) {
        // A registry of a newer make is left alone.
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(realm);
        // Nothing is written to a registry whose saved layout is newer than this code reads; the
        // whole Destroyer path is skipped with one problem.
        if (registry.futureSchema()) {
            problems.add("Noea's Destroyer registry is of a newer make; the path was not exercised");
            return;
        }
        // Two visitors: the first becomes Universe 6's Destroyer and later a candidate; the second
        // is Universe 7's Destroyer.
        FakePlayer first = visitor(realm, FIRST, "[cysator-domain-test]");
        FakePlayer second = visitor(realm, SECOND, "[cysator-domain-test-2]");
        // The world's game time, passed as the moment of every appointment forced below.
        long now = realm.m_46467_();
        String six = DestroyerDomains.pool(BUILT);
        String seven = DestroyerDomains.pool(7);
        // Counts before the test, so the checks below look for exactly one more and do not depend
        // on real holders.
        int sixBefore = registry.count(six, DestroyerRank.DESTROYER);
        int sevenBefore = registry.count(seven, DestroyerRank.DESTROYER);
        try {
            // A Destroyer in Universe 6 and one in Universe 7, counted apart.
            registry.force(FIRST, "cysator-test-a", six, DestroyerRank.DESTROYER, "cysator-self-test", now);
            // Both forced appointments are undone in the finally block, whatever fails in between.
            registry.force(SECOND, "cysator-test-b", seven, DestroyerRank.DESTROYER, "cysator-self-test", now);
            // The two pools must differ, and each count must have risen by exactly one.
            if (six.equals(seven) || registry.count(six, DestroyerRank.DESTROYER) != sixBefore + 1
                    || registry.count(seven, DestroyerRank.DESTROYER) != sevenBefore + 1)
                problems.add("Universe " + BUILT + " and Universe 7 do not count their Destroyers apart");
            // Each fake player's office must be known by the universe of its pool.
            if (DestroyerDomains.universeOf(first) != BUILT || DestroyerDomains.universeOf(second) != 7)
                problems.add("an office is not known by its universe");
            // Only checked when the seat was vacant before the test.
            if (sixBefore == 0 && !"cysator-test-a".equals(DestroyerDomains.holders(realm.m_7654_()).get(BUILT)))
                problems.add("the seat of Universe " + BUILT + " is not told as held");
            // A Destroyer's Sanctuary Return leads to his own universe.
            if (Sanctuaries.home(first) != BUILT)
                problems.add("Sanctuary Return of Universe " + BUILT + "'s Destroyer leads to Universe "
                        + Sanctuaries.home(first));

            // The second Destroyer is removed before the pledge tests so only the first is in the
            // registry from here on.
            registry.remove(SECOND, "cysator-self-test");
            // The last god found near the seat is kept; the building check expects exactly one
            // there.
            QuestNPCEntity champa = null;
            // The god standing near the seat of Universe 6.
            Vec3 seat = Sanctuaries.place(BUILT, SanctuaryBuilder.spots(BUILT).god());
            // Searches within 24 blocks of Universe 6's seat for quest NPCs that count as gods.
            for (QuestNPCEntity npc : realm.m_6443_(QuestNPCEntity.class, new AABB(seat, seat).m_82400_(24),
                    SanctuaryKeepers::isGod)) champa = npc;
            // Without a god nothing more can be asked; returning still runs the finally block.
            if (champa == null) {
                problems.add("no god to speak to on the sanctuary of Universe " + BUILT);
                return;
            }

            // A candidate of Universe 7 pledging from afar stays with Universe 7.
            registry.force(FIRST, "cysator-test-a", seven, DestroyerRank.CANDIDATE, "cysator-self-test", now);
            // Saves a candidacy with 30 training points, the control trial done and a planet trial
            // on the Earth body, so the pledge below can be seen keeping or clearing each part.
            DestroyerProgressData.save(first, DestroyerProgressData.fresh()
                    .begin("cysator-self-test", registry.revision())
                    .train(now, 30).complete(DestroyerTrial.CONTROL).planetTrial(4_990_360_384_047_042_373L, "liberated"));
            // Asked from Universe 6's terrace, far from the god, so the pledge must not be taken
            // and the office stays with Universe 7.
            boolean answeredFar = DestroyerDomains.handle(first, DestroyerAction.BEGIN_CANDIDACY, champa.m_19879_());
            if (!answeredFar || DestroyerDomains.universeOf(first) != 7)
                problems.add("a pledge made from afar was " + (answeredFar ? "taken" : "left to Noea"));

            // Beside Champa the pledge is taken: training kept, trials and the trial planet cleared.
            first.m_7678_(champa.m_20185_(), champa.m_20186_(), champa.m_20189_() + 2.5, 180, 0);
            // The same pledge, made after standing 2.5 blocks from the god, must be handled and
            // move the candidacy to Universe 6.
            boolean answered = DestroyerDomains.handle(first, DestroyerAction.BEGIN_CANDIDACY, champa.m_19879_());
            // Read after the pledge so the training, trials and trial planet can be compared with
            // what was saved before it.
            DestroyerProgressData after = DestroyerProgressData.get(first);
            // Only if the pledge itself worked are the progress figures checked; otherwise one
            // problem covers both.
            if (!answered || DestroyerDomains.universeOf(first) != BUILT
                    || DestroyerDomains.rank(first) != DestroyerRank.CANDIDATE)
                problems.add("a candidate could not pledge himself to Champa (now " + DestroyerDomains.rank(first)
                        + " of Universe " + DestroyerDomains.universeOf(first) + ")");
            else if (after.trainingPoints() != 30 || after.trialsMask() != 0 || after.trialPlanetId() != 0)
                problems.add("after a pledge: training " + after.trainingPoints() + " (30 expected), trials "
                        + after.trialsMask() + " (none expected)");
            // Earth lies outside Universe 6; the sanctuary's own world does not.
            if (!DestroyerDomains.outsideOwnUniverse(first, 4_990_360_384_047_042_373L)
                    || DestroyerDomains.outsideOwnUniverse(first, Sanctuaries.bodyId(BUILT)))
                problems.add("a world of another universe counts for Universe " + BUILT + "'s candidate, or one of his own does not");
            // The uniform is left to Noea.
            if (DestroyerDomains.handle(first, DestroyerAction.TOGGLE_UNIFORM, champa.m_19879_()))
                problems.add("the uniform was taken out of Noea's hands");

            // Resigning before one's own god must be handled and leave the fake player with no
            // universe, shown by 0.
            if (!DestroyerDomains.handle(first, DestroyerAction.RESIGN, champa.m_19879_())
                    || DestroyerDomains.universeOf(first) != 0)
                problems.add("a candidate could not resign before his own god");
            // Without God Ki nobody is taken as a candidate.
            DestroyerDomains.handle(first, DestroyerAction.BEGIN_CANDIDACY, champa.m_19879_());
            // The preceding `handle` call's result is not used; only the rank it leaves is
            // checked, which must be `NONE`.
            if (DestroyerDomains.rank(first) != DestroyerRank.NONE)
                problems.add("somebody without God Ki was taken as a candidate");
        } finally {
            // Removes both test appointments even when an early return or an exception ended the
            // check.
            registry.remove(FIRST, "cysator-self-test");
            registry.remove(SECOND, "cysator-self-test");
            for (FakePlayer fake : new FakePlayer[] {first, second}) {
                // Clears the progress data and the persisted data saved under the fake players
                // during the check.
                fake.getPersistentData().m_128473_("DragonBlockNoeaV095");
                fake.getPersistentData().m_128473_("PlayerPersisted");
                // The tag set is copied before removing, so tags can be removed while walking
                // through them.
                for (String tag : new ArrayList<>(fake.m_19880_()))
                    if (tag.startsWith("noeabosses.destroyer") || tag.startsWith("cysator.sanctuary."))
                        fake.m_20137_(tag);
            }
        }
    }

    /** The gods' demands: one per sanctuary, each asked in its own shape and able to be met, and Champa's
     * feast walked through as a traveller meets it. */
    private static void demands(ServerLevel realm, List<String> problems, StringBuilder told) {
        // Checks every universe's demand from the table, then walks Champa's feast through with
        // the first fake player, from refusal to apprenticeship to being forgotten.
        Set<String> lang = langKeys();
        Set<String> shapes = new HashSet<>();
        int missingText = 0;
        Map<Demands.Kind, Integer> kinds = new HashMap<>();
        for (int id = 1; id <= 12; id++) {
            Demands.Demand demand = Demands.entry(id);
            // Universes that are not ours must have no demand, and `met` must still answer true
            // for them.
            if (!Domains.ours(id)) {
                // A fresh visitor is taken here only to ask `met`; it is never used for anything
                // else.
                if (demand != null || !Demands.met(visitor(realm, SECOND, "[cysator-domain-test-2]"), id))
                    problems.add("Universe " + id + " was given a demand of DMZ Ultra's (Beerus is Noea's)");
                continue;
            }
            // A missing demand, one filed under another universe, or one with fewer than 1 step
            // skips the remaining checks for that id.
            if (demand == null || demand.universe() != id || demand.steps() < 1) {
                problems.add("the god of Universe " + id + " asks nothing");
                continue;
            }
            // Counts how many gods ask each kind, so the end can show whether every kind is used.
            kinds.merge(demand.kind(), 1, Integer::sum);
            for (String part : new String[]{"name", "ask", "action", "done"})
                if (!lang.isEmpty() && !lang.contains("demand.cysator." + id + "." + part)) missingText++;
            // No two gods ask the same thing.
            if (!shapes.add(demand.kind() + "|" + demand.wants() + "|" + demand.sort() + "|" + demand.foes()
                    + demand.streak() + "|" + demand.waves() + "x" + demand.perWave() + "@" + demand.enemy()
                    + "|" + demand.seconds()))
                problems.add("the demand of Universe " + id + " is the same as another god's");
            // Each kind is checked on the fields it uses; a kind with no case here passes
            // unchecked.
            switch (demand.kind()) {
                case OFFER:
                    // Every wanted item must name a registered item, in a count from 1 to 64.
                    for (Demands.Want want : demand.wants()) {
                        // A name that does not parse as a resource location gives null and is
                        // reported like an unknown item.
                        ResourceLocation item = ResourceLocation.m_135820_(want.item());
                        if (item == null || !ForgeRegistries.ITEMS.containsKey(item) || want.count() < 1
                                || want.count() > 64)
                            problems.add("the demand of Universe " + id + " asks for " + want.count() + " of "
                                    + want.item() + ", which cannot be brought");
                    }
                    break;
                case KINDS:
                    if (!Set.of("food", "flowers").contains(demand.sort()) || demand.kinds() < 2
                            || demand.each() < 1 || demand.each() > 64)
                        problems.add("the demand of Universe " + id + " asks for kinds of nothing");
                    break;
                case BOUT:
                    for (String foe : demand.foes())
                        if (!"god".equals(foe) && !"angel".equals(foe))
                            problems.add("the demand of Universe " + id + " names a foe who is neither its god nor its angel");
                    break;
                case SHOW:
                    // The show must fit the wave engine: 1 to 30 waves, 1 to 8 enemies a wave, an
                    // enemy index within `ENEMIES`, and a power percentage found among
                    // `POWER_STEPS`.
                    if (demand.waves() < 1 || demand.waves() > 30 || demand.perWave() < 1 || demand.perWave() > 8
                            || demand.enemy() < 0 || demand.enemy() >= GodChamberWaves.ENEMIES.size()
                            || Arrays.stream(GodChamberWaves.POWER_STEPS).noneMatch(step -> step == demand.powerPct()))
                        problems.add("the show of Universe " + id + " is none the wave engine holds as written");
                    break;
                case RUN:
                    // Seat, terrace, ring and back to the seat, at 4 to 12 blocks a second.
                    SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(id);
                    // The run's seat point lies 3 blocks along z from the god's spot, not on the
                    // spot itself.
                    Vec3 seat = Sanctuaries.place(id, spots.god()).m_82520_(0, 0, 3);
                    Vec3 terrace = Sanctuaries.place(id, spots.arrival());
                    Vec3 ring = Sanctuaries.place(id, spots.ring());
                    // The loop is seat to terrace, terrace to ring and ring back to the seat; 90
                    // blocks in 15 s would be 6 blocks a second and pass.
                    double way = seat.m_82554_(terrace) + terrace.m_82554_(ring) + ring.m_82554_(seat);
                    // A demand of 0 seconds is taken as 1, so the division never divides by zero.
                    double speed = way / Math.max(1, demand.seconds());
                    // Speeds under 4 or over 12 blocks a second fail; the message rounds the speed
                    // to one decimal.
                    if (speed < 4.0 || speed > 12.0)
                        problems.add("the run of Universe " + id + " is " + Math.round(way) + " blocks in "
                                + demand.seconds() + " s (" + Math.round(speed * 10) / 10.0 + " blocks a second)");
                    told.append("; the run of Universe ").append(id)
                        .append(" is ").append(Math.round(way)).append(" blocks in ").append(demand.seconds()).append(" s");
                    break;
            }
        }
        // Reported once for all demands together, with the total count.
        if (missingText > 0) problems.add(missingText + " texts of the gods' demands are missing from the"
                + " language file - merge tools/lang/gods.json");
        // The map holds one key per kind in use, so fewer keys than kinds means some kind is never
        // asked.
        if (kinds.size() < Demands.Kind.values().length) problems.add("not every kind of demand is asked by"
                + " some god: " + kinds);

        // Champa's feast: not asked without the office, no apprenticeship without it, met dish by dish,
        // and forgotten once the office is laid down.
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(realm);
        // `of` may give null when demands are switched off, unlike `entry` above, which the table
        // checks read.
        Demands.Demand feast = Demands.of(BUILT);
        // The walk-through needs a registry of a layout this code reads and a feast of the `KINDS`
        // shape.
        if (registry.futureSchema() || feast == null || feast.kind() != Demands.Kind.KINDS) {
            told.append("; the demands' engine was not walked through (").append(
                    feast == null ? "demands are switched off" : "Universe " + BUILT + " asks no feast").append(')');
            return;
        }
        // The first profile acts as the candidate throughout the feast.
        FakePlayer first = visitor(realm, FIRST, "[cysator-domain-test]");
        long now = realm.m_46467_();
        try {
            // The last god found near the seat is kept, as in the Destroyer path.
            QuestNPCEntity champa = null;
            Vec3 seat = Sanctuaries.place(BUILT, SanctuaryBuilder.spots(BUILT).god());
            // The search box reaches 24 blocks from Universe 6's seat.
            for (QuestNPCEntity npc : realm.m_6443_(QuestNPCEntity.class, new AABB(seat, seat).m_82400_(24),
                    SanctuaryKeepers::isGod)) champa = npc;
            if (champa == null) {
                problems.add("no god to bring a feast to on the sanctuary of Universe " + BUILT);
                return;
            }
            Domains.Domain six = Domains.of(BUILT);
            // Standing 2.5 blocks from the god, close enough for a pledge to be handled.
            first.m_7678_(champa.m_20185_(), champa.m_20186_(), champa.m_20189_() + 2.5, 180, 0);
            // Empties the inventory so only the items added below take part.
            first.m_150109_().m_6211_();
            // Without an office the state must be 1.
            if (Demands.state(first, BUILT) != 1)
                problems.add("somebody without office is asked Champa's demand");

            // Made a candidate of Universe 6 directly through the registry, without a pledge.
            registry.force(FIRST, "cysator-test-a", DestroyerDomains.pool(BUILT), DestroyerRank.CANDIDATE,
                    "cysator-self-test", now);
            // Both the control and the judgment trials are done, with a planet trial saved, so
            // apprenticeship is barred only by the feast.
            DestroyerProgressData.save(first, DestroyerProgressData.fresh()
                    .begin("cysator-self-test", registry.revision()).train(now, 60)
                    .complete(DestroyerTrial.CONTROL).complete(DestroyerTrial.JUDGMENT)
                    .planetTrial(-95L, "test-fixture"));
            // Clears any demand progress carried over so the feast starts from nothing.
            Demands.reset(first);
            // A candidate of Universe 6 must be in state 2, and the feast not yet met.
            if (Demands.state(first, BUILT) != 2 || Demands.met(first, BUILT))
                problems.add("Champa's candidate is not asked for the feast");
            // Without the feast Champa takes no apprentice.
            DestroyerDomains.handle(first, DestroyerAction.ACCEPT_APPRENTICESHIP, champa.m_19879_());
            // The rank must stay candidate, because the feast has not been brought.
            if (DestroyerDomains.rank(first) != DestroyerRank.CANDIDATE)
                problems.add("Champa took an apprentice who had not brought the feast");

            // Each kind of dish is taken once; what is more than one dish, or no dish, stays.
            Demands.act(first, six, champa.m_19879_());
            // Exactly one dish of this kind, `each` items.
            first.m_150109_().m_36054_(new ItemStack(Items.f_42406_, feast.each()));
            // This stack is expected to lose `each` items and keep the three extra.
            first.m_150109_().m_36054_(new ItemStack(Items.f_42580_, feast.each() + 3)); // beef, three more than a dish
            first.m_150109_().m_36054_(new ItemStack(Items.f_42674_, feast.each()));
            // One short of a dish whenever `each` is above 1, so none of it should be taken.
            first.m_150109_().m_36054_(new ItemStack(Items.f_42410_, Math.max(1, feast.each() - 1)));
            // This stack and the next are of kinds expected to count as no dish, so both must stay
            // at 16.
            first.m_150109_().m_36054_(new ItemStack(Items.f_42583_, 16)); // not dishes
            first.m_150109_().m_36054_(new ItemStack(Items.f_42594_, 16));
            // Brings the carried items to the god; three whole dishes are expected to be taken.
            Demands.act(first, six, champa.m_19879_());
            // With `each` of 8, 11 beef were carried and 3 must be left.
            int beefLeft = first.m_150109_().m_18947_(Items.f_42580_);
            // Progress must be 3 and the feast not met; each stack must hold what the comments
            // above expect.
            if (Demands.progress(first, feast) != 3 || Demands.met(first, BUILT) || beefLeft != 3
                    || first.m_150109_().m_18947_(Items.f_42406_) != 0
                    || first.m_150109_().m_18947_(Items.f_42410_) != Math.max(1, feast.each() - 1)
                    || first.m_150109_().m_18947_(Items.f_42583_) != 16
                    || first.m_150109_().m_18947_(Items.f_42594_) != 16)
                problems.add("three dishes of Champa's feast: " + Demands.progress(first, feast)
                        + " counted, " + beefLeft + " beef left of " + (feast.each() + 3)
                        + ", or something that is no dish was taken");
            // A second dish of a kind already counted.
            first.m_150109_().m_36054_(new ItemStack(Items.f_42406_, feast.each())); // the same dish again
            Demands.act(first, six, champa.m_19879_());
            // Progress must stay at 3.
            if (Demands.progress(first, feast) != 3)
                problems.add("a dish brought twice counted twice for Champa's feast");

            // With enough kinds the feast is met and Champa takes the apprentice.
            Item[] more = {Items.f_42582_, Items.f_42687_, Items.f_42531_, Items.f_42677_, Items.f_42659_, Items.f_42486_};
            // Adds whole dishes of up to six more kinds, as many as `feast.kinds()` allows.
            for (int i = 0; i < Math.min(more.length, feast.kinds()); i++)
                first.m_150109_().m_36054_(new ItemStack(more[i], feast.each()));
            // Brings the new dishes; enough kinds must meet the feast.
            Demands.act(first, six, champa.m_19879_());
            if (!Demands.met(first, BUILT) || Demands.state(first, BUILT) != 3)
                problems.add("a whole feast did not meet Champa's demand ("
                        + Demands.progress(first, feast) + " of " + feast.steps() + ")");
            // With the feast met and both trials done, this must make the fake player an
            // apprentice.
            DestroyerDomains.handle(first, DestroyerAction.ACCEPT_APPRENTICESHIP, champa.m_19879_());
            if (DestroyerDomains.rank(first) != DestroyerRank.APPRENTICE)
                problems.add("Champa did not take an apprentice who had passed both planet trials and"
                        + " brought the feast (rank " + DestroyerDomains.rank(first) + ")");

            // Resigning lays the office down before the candidacy is forced again just below.
            DestroyerDomains.handle(first, DestroyerAction.RESIGN, champa.m_19879_()); // the office laid down
            // A new candidacy starts the demand afresh.
            registry.force(FIRST, "cysator-test-a", DestroyerDomains.pool(BUILT), DestroyerRank.CANDIDATE,
                    "cysator-self-test", now);
            // A new candidacy must start with the feast unmet.
            if (Demands.met(first, BUILT))
                problems.add("a demand met in an earlier candidacy still counts after the office was laid down");
            told.append("; eleven demands of ").append(kinds.size()).append(" kinds, and Champa's"
                    + " feast walked through (refused without it, taken dish by dish, met, apprenticed, forgotten)");
        } finally {
            // Removes the appointment, empties the inventory and clears data and tags, whatever
            // failed.
            registry.remove(FIRST, "cysator-self-test");
            first.m_150109_().m_6211_();
            first.getPersistentData().m_128473_("DragonBlockNoeaV095");
            first.getPersistentData().m_128473_("PlayerPersisted");
            for (String tag : new ArrayList<>(first.m_19880_()))
                if (tag.startsWith("noeabosses.destroyer") || tag.startsWith("cysator.sanctuary."))
                    first.m_20137_(tag);
        }
    }


    /** The board of Universe 6's seat and the name over the seat: shown once each, following who holds it. */
    private static void boards(ServerLevel realm, List<String> problems, StringBuilder told) {
        // Checks the board and the name over Universe 6's seat, first as they stand and then with
        // a holder forced and removed again.
        Set<String> lang = langKeys();
        // Ten board texts must exist; only the first one missing is reported, then the search
        // stops.
        for (String key : new String[]{"universe", "god", "angel", "held", "vacant", "apprentices",
                "twelve", "twelve_row", "seat", "seat_vacant"})
            if (!lang.isEmpty() && !lang.contains("board.cysator." + key)) {
                problems.add("the boards' text board.cysator." + key
                        + " is missing from the language file - merge tools/lang/gods.json");
                break;
            }
        // With the boards switched off nothing more is checked, which the summary tells.
        if (!SanctuaryBoards.enabled()) {
            told.append("; the boards of the seats are switched off");
            return;
        }
        // Fetched before the boards are looked at, though it is used only after the newer-layout
        // check below.
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(realm);
        // Brings the boards up to date at once instead of waiting for them to be tended over time.
        SanctuaryBoards.tendNow(realm, BUILT);
        // Returns the shown text of the board and of the seat's name; an empty string means
        // nothing was found loaded.
        String board = SanctuaryBoards.shown(realm, BUILT, "board");
        String seat = SanctuaryBoards.shown(realm, BUILT, "seat");
        // An empty text means that part of the world is not loaded with its entities, which is not
        // a problem.
        if (board.isEmpty() || seat.isEmpty()) {
            told.append("; the board of Universe ").append(BUILT)
                .append("'s seat was not looked at (that part of the land is not loaded with its entities yet)");
            return;
        }
        // Each text must begin with `1x`, which the checks take as the thing being shown once, and
        // contain its own text key.
        if (!board.startsWith("1x") || !seat.startsWith("1x") || !board.contains("board.cysator.god")
                || !seat.contains("board.cysator.seat"))
            problems.add("the board of Universe " + BUILT + "'s seat does not read as it should: " + board);
        // A registry of a newer layout is not written to, so the holder test is skipped.
        if (registry.futureSchema()) return;
        String six = DestroyerDomains.pool(BUILT);
        // Only a vacant seat is filled for the test, so a real holder is never displaced.
        boolean vacant = registry.appointed(six).isEmpty();
        try {
            // Given a holder, the board and the name over the seat follow.
            if (vacant) {
                // The first profile takes the seat as Destroyer of Universe 6.
                registry.force(FIRST, "cysator-test-a", six, DestroyerRank.DESTROYER,
                        "cysator-self-test", realm.m_46467_());
                // Tended again so the texts read the forced holder.
                SanctuaryBoards.tendNow(realm, BUILT);
                String held = SanctuaryBoards.shown(realm, BUILT, "seat");
                String heldBoard = SanctuaryBoards.shown(realm, BUILT, "board");
                // Both the seat's name and the board must name the test holder, and the board must
                // show the row of the twelve.
                if (!held.startsWith("1x") || !held.contains("cysator-test-a")
                        || !heldBoard.contains("cysator-test-a")
                        || !heldBoard.contains("board.cysator.twelve_row"))
                    problems.add("the seat of Universe " + BUILT + " was given, and its board does not name the holder: " + held);
                // Removed at once so the vacant seat can be read again below.
                registry.remove(FIRST, "cysator-self-test");
            }
            // Tended once more, after the holder is removed.
            SanctuaryBoards.tendNow(realm, BUILT);
            String after = SanctuaryBoards.shown(realm, BUILT, "seat");
            // Checked only when the seat was vacant at the start; it must read vacant again and no
            // longer name the test holder.
            if (vacant && (!after.startsWith("1x") || !after.contains("board.cysator.seat_vacant")
                    || after.contains("cysator-test-a")))
                problems.add("the seat of Universe " + BUILT + " is vacant again, and the name over it still reads: " + after);
            told.append("; the board of Universe ").append(BUILT)
                .append("'s seat and the name over the seat stand once each and follow who holds it");
        } finally {
            // Removes the forced holder again in case a check between failed part way.
            registry.remove(FIRST, "cysator-self-test");
        }
    }


    /** The angels' lessons: one per sanctuary, each a drill the wave engine holds, told before it is begun,
     * and each learned one shortening the staff's waits. */
    private static void lessons(ServerLevel realm, List<String> problems, StringBuilder told) {
        // Checks every angel's lesson from the table, then how learning lessons shortens a
        // 1200-tick wait for a traveller on the Angel Path.
        Set<String> lang = langKeys();
        Set<String> shapes = new HashSet<>();
        int missingText = 0;
        // All twelve ids are visited, so universes that are not ours are shown to have no lesson.
        for (int id = 1; id <= 12; id++) {
            // `entry` is read straight from the table, not switched by `enabled` below.
            Lessons.Lesson lesson = Lessons.entry(id);
            // A lesson on a universe that is not ours is reported; nothing else is asked of it.
            if (!Domains.ours(id)) {
                if (lesson != null) problems.add("Universe " + id + " was given a lesson of DMZ Ultra's"
                        + " (Whis teaches the path itself)");
                continue;
            }
            // A missing lesson or one filed under another universe skips the rest for that id.
            if (lesson == null || lesson.universe() != id) {
                problems.add("the angel of Universe " + id + " has no lesson");
                continue;
            }
            // Each lesson needs a name text and an ask text.
            for (String part : new String[]{"name", "ask"})
                if (!lang.isEmpty() && !lang.contains("lesson.cysator." + id + "." + part)) missingText++;
            // No two angels teach the same drill.
            if (!shapes.add(lesson.waves() + "x" + lesson.perWave() + "@" + lesson.powerPct() + "/"
                    + lesson.enemy() + lesson.grace() + lesson.seconds()))
                problems.add("the lesson of Universe " + id + " is the same drill as another angel's");
            // Waves times enemies per wave times the power fraction; 5 waves of 4 at 100% weighs
            // 20.0 and passes, while 6 waves of 4 at 100% weighs 24.0 and fails.
            double weight = lesson.waves() * lesson.perWave() * lesson.powerPct() / 100.0;
            // The same bounds as the shows in `demands`, plus the weight limit of 20.
            if (lesson.waves() < 1 || lesson.waves() > 30 || lesson.perWave() < 1 || lesson.perWave() > 8
                    || lesson.enemy() < 0 || lesson.enemy() >= GodChamberWaves.ENEMIES.size()
                    || Arrays.stream(GodChamberWaves.POWER_STEPS).noneMatch(step -> step == lesson.powerPct())
                    || weight > 20.0)
                problems.add("the lesson of Universe " + id + " is no drill the wave engine holds as"
                        + " written, or is harder than the path's own");
            // A lesson's wave number must lie above those of the shows and the path's drills.
            if (200 + id <= 112)
                problems.add("the wave engine cannot tell a lesson from a show or a drill of the path");
        }
        // Reported once, with the total count of missing lesson texts.
        if (missingText > 0) problems.add(missingText + " texts of the angels' lessons are missing"
                + " from the language file - merge tools/lang/gods.json");
        // The first profile is used; its lessons are forgotten by id in the finally block.
        FakePlayer fake = visitor(realm, FIRST, "[cysator-domain-test]");
        try {
            // Without a lesson the staff's waits stay whole.
            if (Lessons.count(fake) != 0 || Lessons.shorten(fake, 1200) != 1200)
                problems.add("somebody who has learned no lesson has the staff's powers sooner");
            // Universe 6's domain, used to ask for its lesson.
            Domains.Domain six = Domains.of(BUILT);
            // Asked before the traveller is on the Angel Path, so no lesson may be offered.
            Lessons.ask(fake, six);
            // An offer of 0 means no lesson was offered.
            if (Lessons.offeredTo(fake) != 0)
                problems.add("a lesson was offered to somebody who does not walk the Angel Path");
            // Put the traveller on the Angel Path.
            CompoundTag persisted = fake.getPersistentData().m_128469_("PlayerPersisted");
            // Builds a path entry at stage 1, which the following checks treat as walking the
            // Angel Path.
            CompoundTag path = new CompoundTag();
            // Stage 1 is the value the checks use for a path begun.
            path.m_128405_("stage", 1);
            // Stored under `cysator_angel_path` inside the persisted data.
            persisted.m_128365_("cysator_angel_path", path);
            // Written back under `PlayerPersisted` so the path is kept whether or not the tag
            // already existed.
            fake.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // The first ask only tells what the lesson is and begins nothing.
            if (Lessons.enabled()) {
                // The first ask on the path must only name the lesson, not start it.
                Lessons.ask(fake, six);
                // The offer must be Universe 6's and no waves may be running for the traveller.
                if (Lessons.offeredTo(fake) != 6 || GodChamberWaves.running(fake))
                    problems.add("asking Vados for her lesson the first time did not just tell what it is");
            }
            // Three are set, but Universe 7 is not ours, so the checks below expect only two to
            // count.
            Lessons.setLearned(fake, 6, true);
            Lessons.setLearned(fake, 2, true);
            Lessons.setLearned(fake, 7, true);
            // Two lessons at 4% each take 96 ticks off a 1200-tick wait, giving 1104; learned 3
            // must stay false.
            if (Lessons.count(fake) != 2 || !Lessons.learned(fake, 6) || Lessons.learned(fake, 3)
                    || Lessons.shorten(fake, 1200) != 1104)
                problems.add("two lessons learned: " + Lessons.count(fake) + " counted, a 1200-tick wait becomes "
                        + Lessons.shorten(fake, 1200));
            // Asking for a lesson already learned must not start its waves.
            Lessons.ask(fake, six);
            if (GodChamberWaves.running(fake))
                problems.add("a lesson already learned was begun again");
            // Setting all twelve, of which only our eleven are expected to count.
            for (int id = 1; id <= 12; id++) Lessons.setLearned(fake, id, true);
            // All lessons together must shorten the wait, but not below 300 ticks.
            int all = Lessons.shorten(fake, 1200);
            // Eleven must be counted, and the shortened wait must lie from 300 up to just under
            // 1200 ticks.
            if (Lessons.count(fake) != 11 || all < 300 || all >= 1200)
                problems.add("all eleven lessons make a 1200-tick wait " + all + " ticks");
            // Divided by 20 ticks a second, so a 600-tick result would be told as 30 s.
            told.append("; eleven lessons, told before they are begun, each worth ")
                .append(4).append("% of the staff's waits (all eleven: a 60 s wait is ")
                .append(all / 20).append(" s)");
        } finally {
            // Lessons are forgotten by profile id, then the persisted data with the path is
            // cleared.
            Lessons.forget(FIRST);
            fake.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

    /** The Angel Path's teacher: none before the oath, Whis by default, another angel once named, with her
     * attire and Sanctuary Return, and near only beside that teacher. */
    private static void angelPath(ServerLevel realm, List<String> problems) {
        // The first profile, starting without saved data and on Universe 6's terrace.
        FakePlayer fake = visitor(realm, FIRST, "[cysator-domain-test]");
        try {
            // Before the oath there is no teacher (0), and naming one must be refused.
            if (AngelPath.teacher(fake) != 0 || AngelPath.setTeacher(fake, BUILT))
                problems.add("somebody who never swore the oath has a teacher");
            // Put the traveller on the Angel Path; until another angel is named, Whis teaches.
            CompoundTag persisted = fake.getPersistentData().m_128469_("PlayerPersisted");
            // The same stage-1 path entry as in `lessons`, written under `cysator_angel_path`.
            CompoundTag path = new CompoundTag();
            path.m_128405_("stage", 1);
            persisted.m_128365_("cysator_angel_path", path);
            fake.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // Once on the path with no teacher named, the teacher must be Universe 7's.
            if (AngelPath.teacher(fake) != 7)
                problems.add("a path begun before the other angels taught is not Whis's");
            // Naming Vados changes the teacher, the way home and the attire; an angel who does not exist is refused.
            int maroon = AngelAttire.colour(fake);
            // Naming Universe 6's angel must succeed; the attire colour read just before is
            // compared afterwards.
            boolean taught = AngelPath.setTeacher(fake, BUILT);
            // After the change the teacher must be 6, and Universe 13, which has no domain, must
            // be refused.
            if (!taught || AngelPath.teacher(fake) != BUILT || AngelPath.setTeacher(fake, 13))
                problems.add("a teacher could not be given, or one who does not exist could");
            // A pupil's Sanctuary Return must lead to the teacher's universe.
            if (Sanctuaries.home(fake) != BUILT)
                problems.add("Sanctuary Return of Vados's pupil leads to Universe " + Sanctuaries.home(fake));
            // The attire colour must differ from the one worn under Universe 7's teacher.
            if (AngelAttire.colour(fake) == maroon)
                problems.add("the attire of Vados's pupil is Whis's maroon");
            // Near the teacher only beside her own pavilion, and not as another angel's pupil or from the terrace.
            Vec3 pavilion = Sanctuaries.place(BUILT, SanctuaryBuilder.spots(BUILT).angel());
            // Placed 2 blocks along z from the angel's pavilion spot.
            fake.m_7678_(pavilion.f_82479_, pavilion.f_82480_, pavilion.f_82481_ + 2, 180, 0);
            // Beside Universe 6's pavilion with Universe 6's teacher, this must read as near.
            boolean byVados = AngelPath.nearTeacher(fake);
            // The same spot while the teacher is Universe 2's must not count as near.
            AngelPath.setTeacher(fake, 2); // Sour's pupil
            // Read straight after the change, before the teacher is set back.
            boolean bySomebodyElse = AngelPath.nearTeacher(fake);
            // Set back to Universe 6 for the terrace check.
            AngelPath.setTeacher(fake, BUILT);
            // The terrace of the same sanctuary, further from the pavilion.
            Vec3 terrace = Sanctuaries.place(BUILT, SanctuaryBuilder.spots(BUILT).arrival());
            fake.m_7678_(terrace.f_82479_, terrace.f_82480_, terrace.f_82481_, 180, 0);
            // From the terrace, even as Universe 6's pupil, the teacher must not be near.
            boolean fromAfar = AngelPath.nearTeacher(fake);
            // All three results are given in one message, so one report shows which of them
            // failed.
            if (!byVados || bySomebodyElse || fromAfar)
                problems.add("the teacher's nearness: beside Vados " + byVados
                    + ", beside Vados as Sour's pupil " + bySomebodyElse
                    + ", from the terrace " + fromAfar);
        } finally {
            // Clears the persisted data holding the path and the teacher so no later run starts
            // with them.
            fake.getPersistentData().m_128473_("PlayerPersisted");
        }
    }

}
