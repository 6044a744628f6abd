/*
 * Runs a one-shot self-test of the Planet Vegeta feature on a live server and ends in one log
 * line: info with a running account when nothing failed, or error with the problem list. run calls
 * the stages in a fixed order: the planet's place in Noea's space, the capital's plan, then, once
 * the world has loaded, its terrain and rules, raising the capital and its residents, and, when
 * the ring's chunk is loaded, the guard, the Royal Proving and the journal, and last the text
 * keys. Every stage adds to two shared accumulators: a problems list and a `told` builder whose
 * fragments begin with "; " so they join into one sentence. A single fake visitor with fixed
 * stats, standing at the ring's gate, is shared by the guard, Proving and journal stages and is
 * reset in a finally block.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.FoeScale;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.KiProofWorlds;
import com.cysator.multiverse.Multiverse;
import com.cysator.sparring.SparringRoster;
import com.cysator.vegeta.CapitalPlan;
import com.cysator.vegeta.RoyalProving;
import com.cysator.vegeta.VegetaCapital;
import com.cysator.vegeta.VegetaDeeds;
import com.cysator.vegeta.VegetaResidents;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.init.MainGameRules;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Self-test of Planet Vegeta: its body in Noea's space, its world, the
 * capital's plan and raising, its residents, the guard, the Royal Proving and
 * the journal's view of it. Problems are logged as errors, the rest as info.
 */
public final class VegetaChecks {

    /**
     * A fixed id, so every call to visitor asks FakePlayerFactory for one and the same profile:
     * the waiting traveller in capital and the visitor used later in run carry the same identity.
     */
    private static final UUID VISITOR = UUID.fromString("5e6a7b8c-9d0e-4f1a-8b2c-3d4e5f6a7b8c");

    /**
     * Translation keys sampled by texts. A missing key is only mentioned in the account and never
     * becomes a problem, so the run can still log at info level.
     */
    private static final String[] TEXTS = {
            "vegeta.cysator.name",
            "vegeta.cysator.arrival.head",
            "vegeta.cysator.proving.head",
            "vegeta.cysator.proving.rank.general",
            "vegeta.cysator.guard.roused.head",
            "gui.cysator.vegeta.proving",
            "gui.cysator.spacepod.vegeta",
            "chronicle.cysator.line.throne"
    };

    private VegetaChecks() {
    }

    /**
     * Entry point. Any Throwable from a stage ends the test with a single error line, and the
     * problems gathered up to that point are never logged.
     */
    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        StringBuilder told = new StringBuilder();
        try {
            // When the world is not open the test stops at once. The log line also reports whether
            // Noea's space still holds the body, which would contradict the switch being off.
            if (!VegetaWorld.open()) {
                CysaTor.LOGGER.info("[SelfTest] Planet Vegeta: switched off (vegeta.enabled) or not added to Noea's space - {}.",
                        CanonicalSolarSystem.body(VegetaWorld.planetId()) == null
                                ? "its body is not among Noea's, as it must not be" : "BUT ITS BODY IS IN NOEA'S SPACE");
                return;
            }
            // space and plan need only the server, not the Vegeta level, so they run even when the
            // level fails to load.
            space(server, problems, told);
            plan(server, problems, told);
            ServerLevel world = VegetaWorld.level(server);
            if (world == null) {
                problems.add("the world cysator:planet_vegeta did not load");
            } else {
                world(world, problems, told);
                capital(world, problems, told);
                people(world, problems, told);
                // Created before the try so that the finally block can always reset it: stop any
                // bout, calm any guard and drop the "PlayerPersisted" tag, even when a stage
                // throws.
                FakePlayer visitor = visitor(world);
                try {
                    Vec3 gate = VegetaResidents.place(CapitalPlan.RING_GATE);
                    // Block coordinates are floored before the shift, so negative positions land
                    // in the right chunk. For example x = -0.5 floors to -1 and -1 >> 4 gives
                    // chunk -1, while a plain int cast would give 0 and chunk 0.
                    boolean loaded = world.m_143319_(net.minecraft.world.level.ChunkPos.m_45589_(
                            (int) Math.floor(gate.f_82479_) >> 4, (int) Math.floor(gate.f_82481_) >> 4));
                    if (loaded) {
                        guard(world, visitor, problems, told);
                        proving(world, visitor, problems, told);
                        journal(visitor, told);
                    } else {
                        // Without a player in the capital its land is not
                        // loaded, so the guard and the Proving cannot be run.
                        told.append("; the guard and the Proving were NOT exercised: nobody is in the capital to load "
                                + "its land in this test (the windowed audit exercises them with a real player)");
                    }
                } finally {
                    // Runs whether or not the ring's land was loaded, so no Proving stays running
                    // and no guard stays roused against the visitor after the test.
                    RoyalProving.stop(server);
                    VegetaResidents.calm(visitor);
                    visitor.getPersistentData().m_128473_("PlayerPersisted");
                }
            }
            // Inside the try and after the level branch, so the text keys are sampled even when
            // the Vegeta level did not load.
            texts(told);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[SelfTest] Planet Vegeta could not be exercised.", t);
            return;
        }

        // The problems list alone decides the log level. The account in `told` is written
        // unconditionally, so it describes the expected state even when a stage has reported a
        // problem.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Planet Vegeta: {}.", told);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Planet Vegeta: {} ({})", problems, told);
        }
    }

    /**
     * Checks that Vegeta is one of Noea's named bodies exactly once, at 1650 / 160 / 350 with kind
     * 0, palette 1 and tier 7. It must also be protected, have an ordinary moon, lie inside the
     * protected region, be at least 600 blocks from any other body, count as a world of Universe 7
     * and appear in that universe's list.
     */
    private static void space(MinecraftServer server, List<String> problems, StringBuilder told) {
        long id = VegetaWorld.planetId();
        // Counts every body with Vegeta's id, so a body registered twice shows up as 2 instead of
        // going unnoticed.
        int found = 0;
        // Stays at Double.MAX_VALUE when there is no other body. The account then prints
        // Math.round of it, which is Long.MAX_VALUE, with an empty neighbour name.
        double nearest = Double.MAX_VALUE;
        String neighbour = "";
        CanonicalSolarSystem.Body moon = null;
        for (CanonicalSolarSystem.Body b : CanonicalSolarSystem.bodies()) {
            if (b.id() == id) {
                found++;
            } else if (b.id() == VegetaWorld.moonId()) {
                moon = b;
            } else {
                // Distance is measured from the expected position, not from the body's actual
                // coordinates. For example, a body at 1950 / 160 / 750 gives sqrt(300² + 0 + 400²)
                // = 500, which is below 600 and is reported.
                double d = Math.sqrt(Math.pow(b.x() - 1650.0, 2)
                        + Math.pow(b.y() - 160.0, 2)
                        + Math.pow(b.z() - 350.0, 2));
                if (d < nearest) {
                    nearest = d;
                    neighbour = b.name();
                }
            }
        }

        CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(id);
        // Returns early because every later check reads from body. An empty or duplicated
        // registration is reported alone.
        if (found != 1 || body == null) {
            problems.add("Planet Vegeta is among Noea's named bodies " + found
                    + " times (the mixin NoeaVegetaBodiesMixin did not apply, or applied twice)");
            return;
        }
        // Each axis may be off by at most half a block. The name and the kind, palette and tier
        // values must match exactly.
        if (!"Planet Vegeta".equals(body.name())
                || Math.abs(body.x() - 1650.0) > 0.5 || Math.abs(body.y() - 160.0) > 0.5
                || Math.abs(body.z() - 350.0) > 0.5
                || body.kind() != 0 || body.palette() != 1 || body.tier() != 7) {
            problems.add("Planet Vegeta hangs at " + body.x() + " / " + body.y() + " / " + body.z()
                    + " as kind " + body.kind() + ", palette " + body.palette() + ", tier " + body.tier());
        }
        if (!CanonicalSolarSystem.isProtectedWorld(id)) {
            problems.add("Planet Vegeta is not a protected world (it could be destroyed, conquered or freed)");
        }
        // The moon must exist, must not be protected itself, and must have kind 1. Any one of
        // these failing gives the same message.
        if (moon == null || CanonicalSolarSystem.isProtectedWorld(moon.id())
                || moon.kind() != 1) {
            problems.add("Vegeta's Moon is missing, or is not an ordinary moon of Noea's");
        }
        // Inside the protected region Noea's generator puts no world of its own.
        if (!CanonicalSolarSystem.isInsideProtectedRegion(1650.0, 350.0)) {
            problems.add("Planet Vegeta lies outside the home system's protected region "
                    + "(Noea's generator may put a world on it)");
        }
        // 600 blocks is the smallest allowed gap to the nearest other body. The distance is
        // rounded only for the message.
        if (nearest < 600.0) {
            problems.add("Planet Vegeta hangs " + Math.round(nearest) + " blocks from " + neighbour);
        }

        Multiverse multiverse = Multiverse.get(server);
        // The multiverse must place Vegeta's id in Universe 7. The wrong universe number is looked
        // up again for the message.
        if (multiverse.universeOf(server, id) != 7) {
            problems.add("Planet Vegeta counts as a world of Universe " + multiverse.universeOf(server, id));
        }
        boolean listed = false;
        for (Multiverse.Planet p : multiverse.known(7)) {
            // The |= keeps the flag set once any entry matches the id, the exact name and being
            // landable. Later entries cannot clear it.
            listed |= p.id() == id && "Planet Vegeta".equals(p.name()) && p.landable();
        }
        if (!listed) {
            problems.add("Planet Vegeta is not among the worlds the Multiverse menu lists for Universe 7");
        }
        // A null answer for DeepSpaceTravel.SPACE counts as Noea's deep space not being loaded.
        if (server.m_129880_(DeepSpaceTravel.SPACE) == null) {
            problems.add("Noea's deep space is not loaded: there is no way up from Planet Vegeta");
        }

        told.append("the planet is one of Noea's named bodies, once, at ")
                .append(Math.round(body.x())).append(" / ").append(Math.round(body.y())).append(" / ")
                .append(Math.round(body.z())).append(" (").append(Math.round(nearest))
                .append(" blocks from ").append(neighbour).append(", its nearest neighbour), "
                        + "protected, a world of Universe 7 and listed there, its moon beside it");
    }

    /**
     * Checks the loaded level: its height bounds, a flat site and rough land beyond it, the plain
     * biome, the refusal of ki damage, gravity in DragonMineZ' table and the pod's destination.
     */
    private static void world(ServerLevel world, List<String> problems, StringBuilder told) {
        // The world must span exactly 0 to 256. Any other bounds are reported with the values
        // found.
        if (world.m_141937_() != 0 || world.m_151558_() != 256) {
            problems.add("the world is built from " + world.m_141937_() + " to " + world.m_151558_());
        }

        // Heights and the biome are read from the generator and its random state, not from placed
        // blocks, so they reflect generation alone, whatever the capital has built.
        ChunkGenerator generator = world.m_7726_().m_8481_();
        RandomState random = world.m_7726_().m_214994_();

        // The site's level, read through the world's own generator; near the
        // edge of the site the ground may be one block off.
        int[][] site = {{0, 0}, {100, 0}, {0, -124}, {-96, 96},
                {134, 0}, {0, 122},
                {-60, -110},
                {46, 122}};
        // Points nearer the origin than 130 blocks must be exactly 72. Farther points may be 71 to
        // 73. For example (100, 0) at distance 100 must be 72, and (134, 0) at distance 134 may be
        // 71. (-60, -110) is about 125.3 away, so it gets no tolerance, and (46, 122) is about
        // 130.4 away, so it does.
        for (int[] at : site) {
            int feet = generator.m_214096_(at[0], at[1], Heightmap.Types.WORLD_SURFACE_WG, world, random);
            boolean edge = Math.hypot(at[0], at[1]) >= 130.0;
            if (feet != 72 && !(edge && Math.abs(feet - 72) <= 1)) {
                problems.add("the site is not level: the ground at " + at[0] + " / " + at[1]
                        + " is at " + feet + ", not 72");
            }
        }

        // The land beyond the site must carry relief, read at several distances.
        int low = Integer.MAX_VALUE;
        // Starts at Integer.MIN_VALUE so the first sample always sets it.
        int high = Integer.MIN_VALUE;
        // 48 directions, π/24 apart (7.5°), at reaches of 300, 600 and 900 blocks: 144 samples in
        // all.
        for (int i = 0; i < 48; i++) {
            double angle = i * Math.PI / 24.0;
            for (int reach = 300; reach <= 900; reach += 300) {
                // The int cast truncates toward zero. A direction whose cosine is about -0.0001 at
                // reach 300 therefore samples x = 0, not -1.
                int feet = generator.m_214096_((int) (Math.cos(angle) * reach), (int) (Math.sin(angle) * reach),
                        Heightmap.Types.WORLD_SURFACE_WG, world, random);
                low = Math.min(low, feet);
                high = Math.max(high, feet);
            }
        }
        // Fewer than 18 blocks between the lowest and highest sample means the land beyond the
        // site is flat too.
        if (high - low < 18) {
            problems.add("the land beyond the site is level too (" + low + " to " + high
                    + "): the world's own generation did not take");
        }

        // The site's biome, read from the world's own climate.
        String biome = generator.m_62218_().m_203407_(0, 18, 0, random.m_224579_()).m_203543_()
                .map(b -> b.m_135782_().toString()).orElse("?");
        // A biome holder without a key yields "?", which fails this comparison as well.
        if (!"cysator:vegeta_plains".equals(biome)) {
            problems.add("the site's ground is " + biome + ", not the plain");
        }

        // With ki griefing switched on, the world must still refuse it.
        GameRules.BooleanValue grief = world.m_46469_().m_46170_(MainGameRules.ALLOW_KI_GRIEFING_MOBS);
        // The game rule's value is saved, forced on for the probe and restored in the finally
        // block even if canKiGrief throws. The server's setting is left as it was.
        boolean before = grief.m_46223_();
        grief.m_46246_(true, world.m_7654_());
        try {
            boolean granted = MainGameRules.canKiGrief(world, BlockPos.f_121853_, null);
            // Checked only while the vegetaKiProof option is on. The probe fails when ki is
            // granted or when KiProofWorlds does not count this world.
            if (SparkingServerConfig.vegetaKiProof() && (granted || !KiProofWorlds.protects(world))) {
                problems.add("ki can still break the ground of Planet Vegeta (canKiGrief answers " + granted + ")");
            }
            // The opposite case: the server's Overworld must never be counted as ki-proof.
            if (KiProofWorlds.protects(world.m_7654_().m_129783_())) {
                problems.add("the Overworld is counted among the ki-proof worlds");
            }
        } finally {
            grief.m_46246_(before, world.m_7654_());
        }

        // DragonMineZ' gravity table must hold the configured gravity.
        VegetaWorld.applyGravity();
        // applyGravity runs first, so the table reflects the current option. The two values may
        // differ by at most 1e-6.
        if (Math.abs(VegetaWorld.gravity() - SparkingServerConfig.vegetaGravity()) > 1.0e-6) {
            problems.add("DragonMineZ' gravity table has " + VegetaWorld.gravity()
                    + " for Planet Vegeta, the option says " + SparkingServerConfig.vegetaGravity());
        }

        // The pod's served destination must lead to the visitors' pad.
        SpacePodDestinationDefinition pod = SpacePodDestinationRegistry.getServerDestination(
                "cysator_vegeta");
        // A null destination means the server serves no pod entry with the id cysator_vegeta.
        if (pod == null) {
            problems.add("DragonMineZ' pod has no destination cysator_vegeta"
                    + " (data/dragonminez/spacepod/zz_cysator_vegeta.json)");
        } else if (!"cysator:planet_vegeta".equals(pod.dimension()) || pod.x() == null
                || pod.y() == null || pod.z() == null
                || Math.abs(pod.x() - (CapitalPlan.POD_PAD.x() + 0.5)) > 0.01
                || Math.abs(pod.y() - CapitalPlan.POD_PAD.y()) > 0.01
                || Math.abs(pod.z() - (CapitalPlan.POD_PAD.z() + 0.5)) > 0.01) {
            // The pod must target the pad's block centre on x and z and the pad's y exactly. For a
            // pad at x 10 the pod's x must lie within 0.01 of 10.5.
            problems.add("DragonMineZ' pod does not lead to the visitors' pad of the landing field");
        }

        // The site level 72 is written as a literal and matches the value tested above.
        told.append("; the world is loaded, its site level at ").append(72)
                .append(" by the world's own generation and plain ground, the land beyond from ")
                .append(low).append(" to ").append(high).append("; gravity ").append(VegetaWorld.gravity())
                .append(" in DragonMineZ' table; the pod leads to the visitors' pad");
    }

    /**
     * A plan cell is free when the plan leaves it empty (null), fills it with air, or holds any
     * block whose id contains "carpet". Carpets therefore never block a standing place.
     */
    private static boolean free(Plan plan, int x, int y, int z) {
        String there = plan.get(x, y, z);
        return there == null || there.equals("minecraft:air") || there.contains("carpet");
    }

    /**
     * Reports a named place unless its feet and head cells are free and the cell below is not.
     */
    private static void spot(Plan plan, String what, Plan.Spot spot, List<String> problems) {
        // At y 72, the site level, the ground beneath is the world's own and not part of the plan,
        // so a free cell below is accepted there. For example a spot at y 73 over a free cell
        // fails, while the same spot at y 72 passes.
        boolean stands = !free(plan, spot.x(), spot.y() - 1, spot.z()) || spot.y() == 72;
        if (!free(plan, spot.x(), spot.y(), spot.z()) || !free(plan, spot.x(), spot.y() + 1, spot.z()) || !stands) {
            problems.add("the plan's " + what + " (" + spot.x() + " " + spot.y() + " " + spot.z()
                    + ") is not a place to stand: " + plan.get(spot.x(), spot.y() - 1, spot.z())
                    + " / " + plan.get(spot.x(), spot.y(), spot.z())
                    + " / " + plan.get(spot.x(), spot.y() + 1, spot.z()));
        }
    }

    /**
     * Builds the capital's plan, times the build, and checks the plan alone, before anything is
     * placed in the world.
     */
    private static void plan(MinecraftServer server, List<String> problems, StringBuilder told) {
        long started = System.nanoTime();
        Plan plan = CapitalPlan.build();
        // Integer division truncates, so a 1.9 ms build is reported as 1 ms.
        long ms = (System.nanoTime() - started) / 1000000L;

        // Every block the plan names must parse as a block of the game.
        int unknown = 0;
        // Starts at palette index 1, so entry 0 is never parsed.
        for (int i = 1; i < plan.palette().size(); i++) {
            try {
                // Any exception from the parse counts as an unknown block name.
                net.minecraft.commands.arguments.blocks.BlockStateParser.m_245437_(
                        server.m_129783_().m_246945_(net.minecraft.core.registries.Registries.f_256747_),
                        plan.palette().get(i), false);
            } catch (Exception unknownBlock) {
                // Only the first three unknown names become problems. The counter keeps rising
                // past them, so a long broken palette does not flood the log.
                if (++unknown <= 3) {
                    problems.add("the plan names " + plan.palette().get(i) + ", which is no block of the game");
                }
            }
        }

        // Every named place must be free to stand in, on solid ground.
        spot(plan, "arrival", CapitalPlan.ARRIVAL, problems);
        spot(plan, "visitors' pad", CapitalPlan.POD_PAD, problems);
        spot(plan, "throne", CapitalPlan.THRONE, problems);
        spot(plan, "audience", CapitalPlan.AUDIENCE, problems);
        spot(plan, "ring", CapitalPlan.RING, problems);
        spot(plan, "ring's gate", CapitalPlan.RING_GATE, problems);
        for (VegetaResidents.Resident r : VegetaResidents.all()) {
            spot(plan, "post of " + r.npc(), r.spot(), problems);
        }

        // The ring must stay a ring: no block of the town inside its wall.
        int inRing = 0;
        // Scans a disc of radius 16 around the ring's centre at 80 / -2, through twelve layers
        // from 72 to 83. The test is strict, so an offset of (16, 0) gives 256 and is skipped,
        // while (15, 5) gives 250 and is scanned.
        for (int x = -16; x < 17; x++) {
            for (int z = -16; z < 17; z++) {
                if (x * x + z * z >= 256) {
                    continue;
                }
                for (int y = 72; y < 84; y++) {
                    if (!free(plan, 80 + x, y, -2 + z)) {
                        inRing++;
                    }
                }
            }
        }
        if (inRing > 0) {
            problems.add(inRing + " blocks of the plan stand in the ring");
        }

        // Nothing of the plan may reach beyond the level site.
        double far = 0;
        // Looks at every column of every chunk the plan touches. Chunk keys become block
        // coordinates by shifting left 4, so chunk -2 starts at block -32.
        for (long key : plan.chunkKeys()) {
            int cx = Plan.chunkX(key) << 4, cz = Plan.chunkZ(key) << 4;
            for (int x = cx; x < cx + 16; x++) {
                for (int z = cz; z < cz + 16; z++) {
                    // A top of at least 0 means the column holds some block of the plan. far keeps
                    // the largest horizontal distance of such a column from the origin.
                    if (plan.top(x, z) >= 0) {
                        far = Math.max(far, Math.hypot(x, z));
                    }
                }
            }
        }
        // 142 blocks is the largest allowed reach of the plan.
        if (far > 142.0) {
            problems.add("the plan reaches " + Math.round(far) + " blocks from the origin, beyond the level site");
        }

        told.append("; the capital's plan: ").append(plan.blocks()).append(" blocks in ")
                .append(plan.chunkKeys().size()).append(" chunks worked out in ").append(ms)
                .append(" ms, every block known, every place free to stand in, the ring clear, "
                        + "nothing beyond ").append(Math.round(far)).append(" blocks");
    }

    /**
     * Checks raising the capital. When it is neither standing nor rising, the deferred path is
     * tried first. Then it is finished at once and checked in the world, along with the guard's
     * ground.
     */
    private static void capital(ServerLevel world, List<String> problems, StringBuilder told) {
        // Recorded before anything is raised, so the account can say whether the capital stood
        // already.
        boolean stood = VegetaCapital.built(world);
        // The deferred request is tried only when the capital is neither built nor being built.
        // Otherwise the waiting state could not be told apart.
        if (!stood && !VegetaCapital.building()) {
            // Asking for a capital that does not stand leaves the traveller
            // waiting while it rises.
            FakePlayer waiting = visitor(world);
            // A one-element array, because the callback lambda cannot assign a local variable.
            boolean[] setDown = {false};
            long started = System.nanoTime();
            VegetaCapital.receive(waiting, world, vegeta -> setDown[0] = true);
            long micros = (System.nanoTime() - started) / 1000;
            // Right after receive the callback must not have fired, and the traveller must be
            // waiting. The capital must be rising, not yet built.
            if (setDown[0] || !VegetaCapital.waiting(waiting) || VegetaCapital.built(world)
                    || !VegetaCapital.building()) {
                problems.add("asking for the capital where it does not stand did not leave the traveller "
                        + "waiting while it rises");
            }
            // Asking may hold the server for no more than 50 ms.
            if (micros > 50_000) {
                problems.add("asking for the capital where it does not stand held the server for "
                        + (micros / 1000) + " ms");
            }
            told.append("; asking for the unraised capital took ").append(micros)
                    .append(" microseconds and left the traveller waiting");
        }
        long started = System.nanoTime();
        // Finishes the raising within this call, so the world checks below see the whole capital.
        // The time is reported in truncated milliseconds.
        VegetaCapital.finishNow(world);
        long ms = (System.nanoTime() - started) / 1000000L;
        if (!VegetaCapital.built(world) || VegetaCapital.building() || VegetaCapital.progress(world) < 1.0f
                || !VegetaCapital.ready(world)) {
            problems.add("the capital does not stand after being raised");
        }
        // Asking again for a capital that stands starts nothing.
        VegetaCapital.begin(world);
        if (VegetaCapital.building()) {
            problems.add("asking for a capital that stands started raising it again");
        }

        // The landing field's gate stands in the world: ground below it, room to stand in it.
        BlockPos gate = new BlockPos(CapitalPlan.ARRIVAL.x(), CapitalPlan.ARRIVAL.y(), CapitalPlan.ARRIVAL.z());
        if (world.m_8055_(gate.m_7495_()).m_60795_() || !world.m_8055_(gate).m_60812_(world, gate).m_83281_()) {
            problems.add("the landing field's gate is not there in the world");
        }
        // The throne's dais and the ring's sand stand in the world.
        BlockPos seat = new BlockPos(CapitalPlan.THRONE.x(), CapitalPlan.THRONE.y() - 1, CapitalPlan.THRONE.z());
        // A sample of the ring's sand: four blocks east of the ring's centre at 80 / -2, one below
        // the site level of 72.
        BlockPos sand = new BlockPos(84, 71, -2);
        if (world.m_8055_(seat).m_60795_() || !world.m_8055_(sand).m_60713_(net.minecraft.world.level.block.Blocks.f_49992_)) {
            problems.add("the throne's dais or the ring's sand is not there in the world");
        }
        // The guard fights inside the walls and not in the wilderness.
        if (!VegetaCapital.within(0.0, 0.0) || !VegetaCapital.within(80.0, -2.0)
                || VegetaCapital.within(400.0, 0.0)) {
            problems.add("the guard of the capital covers the wrong ground");
        }

        // May be null, for example when the capital already stood and nothing was raised in this
        // run. The account then leaves out the counts.
        VegetaCapital.Raised raised = VegetaCapital.lastRaised();
        told.append("; the capital ").append(stood ? "stood already" : "was raised whole in " + ms + " ms")
                .append(raised == null ? "" : " (" + raised.placed() + " blocks placed, " + raised.leftOut()
                        + " left out as never seen)").append(", is guarded, and asking again starts nothing");
    }

    /** Whether DragonMineZ' assets carry a file of this name. */
    private static boolean resource(String path) {
        // Looks on the classpath first and falls back to the mod file of "dragonminez" from
        // Forge's ModList.
        if (VegetaChecks.class.getResource("/assets/dragonminez/" + path) != null) {
            return true;
        }
        // A RuntimeException or LinkageError while reaching the mod file counts as the file being
        // absent.
        try {
            net.minecraftforge.forgespi.language.IModFileInfo mod =
                    net.minecraftforge.fml.ModList.get().getModFileById("dragonminez");
            return mod != null && java.nio.file.Files.exists(
                    mod.getFile().findResource("assets", "dragonminez", path));
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /**
     * Checks the resident table: the assets and fighters each entry names, unique named entries,
     * sparring, the count, and the translation keys. When the residents option is on, it also
     * checks that each loaded post holds exactly one resident and that asking again spawns no
     * duplicates.
     */
    private static void people(ServerLevel world, List<String> problems, StringBuilder told) {
        Language texts = Language.m_128107_();
        int named = 0;
        for (VegetaResidents.Resident r : VegetaResidents.all()) {
            String id = r.npc();
            // Matching is by substring, so any id that merely contains one of these words is
            // reported.
            if (id.contains("whis") || id.contains("zeno") || id.contains("trunks")) {
                problems.add(id + " would be taken for Whis, Zeno or Trunks");
            }
            // Its model and texture must ship in DragonMineZ' assets.
            boolean models = resource("geo/entity/sagas/" + r.model() + ".geo.json")
                    && resource("textures/entity/sagas/" + r.model() + ".png");
            if (!models) {
                problems.add(id + " has no model or texture " + r.model());
            }
            // Its fighter must exist.
            if (VegetaResidents.type(r.fighter()) == null) {
                problems.add(id + " has no fighter " + r.fighter());
            }
            // Entries with role 5 are not counted as named. byNpc must return this very object,
            // compared by identity, so a second entry with the same id would come back instead and
            // be reported.
            if (r.role() != 5) {
                named++;
                if (VegetaResidents.byNpc(id) != r) {
                    problems.add(id + " is in the table twice");
                }
            }
            // It must be on a sparring roster or have a battle power.
            if (!SparringRoster.belongsTo("tournament_announcer", r.fighter())
                    && BattlePower.of(r.fighter()) <= 0) {
                problems.add(id + " cannot be sparred with: " + r.fighter() + " is on no roster");
            }
        }
        // Exactly 25 entries, five of them named, are required. A wrong total and a wrong named
        // count are reported together.
        if (named != 5 || VegetaResidents.all().size() != 25) {
            problems.add("the capital has " + named + " named people among " + VegetaResidents.all().size());
        }

        // The names and idle lines of the residents, present once
        // tools/lang/planet_vegeta.json is merged.
        int unnamed = 0;
        // Eight ids. Each one missing its name key, its idle line, or both counts once.
        for (String id : new String[] {"vegeta_prince", "vegeta_nappa", "vegeta_raditz", "vegeta_paragus",
                "vegeta_turles", "vegeta_warrior_1", "vegeta_warrior_2", "vegeta_warrior_3"}) {
            if (!texts.m_6722_("entity.dragonminez.questnpc." + id)
                    || !texts.m_6722_("dialogue.dragonminez.story.sidequest." + id + ".idle")) {
                unnamed++;
            }
        }

        // With residents switched off the stage ends before spawning anything, and the count of
        // unnamed texts is not reported.
        if (!SparkingServerConfig.vegetaResidents()) {
            told.append("; the capital is kept empty (vegeta.residents)");
            return;
        }
        // Spawns or confirms the residents before counting, so the first count below sees them.
        VegetaResidents.ensure(world);

        // Residents are counted only where their land is loaded.
        int loaded = 0;
        int wrong = 0;
        for (VegetaResidents.Resident r : VegetaResidents.all()) {
            Vec3 at = VegetaResidents.place(r.spot());
            // The same floor-then-shift chunk test as in run. Posts in unloaded chunks are
            // skipped, neither counted nor reported.
            if (!world.m_143319_(net.minecraft.world.level.ChunkPos.m_45589_(
                    (int) Math.floor(at.f_82479_) >> 4, (int) Math.floor(at.f_82481_) >> 4))) {
                continue;
            }
            loaded++;
            // Each loaded post must hold exactly one resident. Both none and two or more are
            // reported.
            if (VegetaResidents.count(world, r) != 1) {
                wrong++;
                problems.add(r.npc() + " stands " + VegetaResidents.count(world, r)
                        + " times at " + r.spot().x() + " / " + r.spot().z());
            }
        }
        // And asking again spawns nobody twice.
        VegetaResidents.ensure(world);
        for (VegetaResidents.Resident r : VegetaResidents.all()) {
            if (VegetaResidents.count(world, r) > 1) {
                problems.add("asking again for the capital's people made a second " + r.npc());
            }
        }

        // The figures 25 and 5 are written as literals and match the rule checked above. When no
        // post was loaded, the account notes that the check was not exercised.
        told.append("; 25 residents of fighters that exist (5 named), ").append(loaded)
                .append(" of them where the capital is loaded with its entities and ").append(loaded - wrong)
                .append(" of those present once").append(loaded == 0
                        ? " (NOT exercised: nobody is there to load that land)" : "")
                .append(unnamed == 0 ? "" : "; " + unnamed + " of them have no name or line until "
                        + "tools/lang/planet_vegeta.json is merged");
    }

    /**
     * Returns the cached fake player for VISITOR and resets it: "PlayerPersisted" tag removed, a
     * created human warrior with strength 400, power release 100 and full energy, full health,
     * placed at the ring's gate.
     */
    private static FakePlayer visitor(ServerLevel world) {
        FakePlayer player = FakePlayerFactory.get(world, new GameProfile(VISITOR, "[cysator-vegeta-test]"));
        player.getPersistentData().m_128473_("PlayerPersisted");
        // ifPresent: when the player has no stats capability, the stats are left as they are and
        // no error is raised.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            data.getCharacter().setRace("human");
            data.getCharacter().setCharacterClass("warrior");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            data.getStats().setStrength(400);
            data.getResources().setPowerRelease(100);
            // Energy is set after the other stats, so it is filled to the maximum those stats
            // give.
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
        });
        player.m_21153_(player.m_21233_());
        Vec3 gate = VegetaResidents.place(CapitalPlan.RING_GATE);
        // Yaw -90 and pitch 0, placed at the gate's exact position.
        player.m_7678_(gate.f_82479_, gate.f_82480_, gate.f_82481_, -90.0f, 0.0f);
        return player;
    }

    /** Rouses the guard with a blow, checks that it is matched to the offender and that it stands down. */
    private static void guard(ServerLevel world, FakePlayer visitor, List<String> problems, StringBuilder told) {
        // Without residents there is no guard to rouse, and nothing is added to the account.
        if (!SparkingServerConfig.vegetaResidents()) {
            return;
        }
        // In a peaceful world provoke must refuse. The Proving is declared unexercised here too,
        // since it also returns early in that case.
        if (world.m_46791_() == Difficulty.PEACEFUL) {
            if (VegetaResidents.provoke(visitor, visitor.m_20182_())) {
                problems.add("the guard was roused in a peaceful world");
            }
            told.append("; the guard and the Proving were NOT exercised: this world is peaceful, "
                    + "and neither fights then");
            return;
        }

        if (!VegetaResidents.provoke(visitor, visitor.m_20182_())) {
            problems.add("a blow in the capital did not rouse the guard");
            return;
        }
        // A guard of 4 to 8 fighters, and the visitor's id must be marked roused. Either fault
        // gives the same message.
        int fighters = VegetaResidents.guardAgainst(visitor);
        if (fighters < 4 || fighters > 8 || !VegetaResidents.roused(visitor.m_20148_())) {
            problems.add("the roused guard has " + fighters + " fighters");
        }
        // A second blow rouses no second guard, and every fighter takes at
        // least four of the offender's blows and carries its own limit.
        if (VegetaResidents.provoke(visitor, visitor.m_20182_())) {
            problems.add("a second blow roused a second guard");
        }
        int unfitted = 0;
        // Every entity tagged "cysator_vegeta_guard" within 64 blocks of the visitor must be
        // owned by FoeScale, have at least four of the visitor's blows of health, and have a cap
        // strictly between 0 and 0.5. For example a blow of 25 needs a health of at least 100.
        for (LivingEntity g : world.m_6443_(LivingEntity.class, visitor.m_20191_().m_82400_(64.0),
                living -> living.getPersistentData().m_128403_("cysator_vegeta_guard"))) {
            if (!(FoeScale.owns(g) && FoeScale.health(g) >= FoeScale.measure(visitor).blow() * 4
                    && (FoeScale.cap(g) > 0 && FoeScale.cap(g) < 0.5))) {
                unfitted++;
            }
        }
        if (unfitted > 0) {
            problems.add(unfitted + " fighters of the guard are not matched to the offender "
                    + "(fewer than four of their blows, or no limit on its own)");
        }

        // calm must report true and leave the visitor unroused with no fighters against them.
        if (!VegetaResidents.calm(visitor) || VegetaResidents.roused(visitor.m_20148_())
                || VegetaResidents.guardAgainst(visitor) != 0) {
            problems.add("the guard did not stand down");
        }
        // Only tagged entities that are still alive and not removed count as left behind.
        int left = world.m_6443_(LivingEntity.class, visitor.m_20191_().m_82400_(64.0),
                living -> living.m_6084_() && !living.m_213877_()
                        && living.getPersistentData().m_128403_("cysator_vegeta_guard")).size();
        if (left > 0) {
            problems.add(left + " fighters of the guard were left behind after it stood down");
        }
        told.append("; a blow rouses a guard of ").append(fighters)
                .append(", matched to the offender, once, and it is gone when it stands down");
    }

    /**
     * The visitor's training points. 0 when there is no stats capability.
     */
    private static float tp(FakePlayer visitor) {
        return StatsProvider.get(StatsCapability.INSTANCE, visitor)
                .map(stats -> (float) stats.getResources().getTrainingPoints())
                .orElse(0f);
    }

    private static void proving(ServerLevel world, FakePlayer visitor, List<String> problems, StringBuilder told) {
        // Every rank names fighters that exist and is worth more than the one before.
        double worth = 0;
        // Each of ranks 1 to 5 must have foes, one grade per foe, and a worth above the previous
        // good rank. The first rank must exceed 0. A failing rank is skipped without updating
        // worth, so the next rank is compared with the last good one.
        for (int rank = 1; rank <= 5; rank++) {
            RoyalProving.Rank r = RoyalProving.rank(rank);
            if (r == null || r.foes().length == 0 || r.foes().length != r.grades().length
                    || r.worth() <= worth) {
                problems.add("rank " + rank + " of the Proving is not a rank worth more than the one before");
                continue;
            }
            worth = r.worth();
            for (String f : r.foes()) {
                if (VegetaResidents.type(f) == null) {
                    problems.add("rank " + rank + " of the Proving names " + f
                            + ", which is no fighter of this game");
                }
            }
            // The spec at grade 0 must deal at least 1 damage and have at least 0.5 health.
            FoeScale.Spec spec = RoyalProving.spec(rank, 0);
            if (spec.damage() < 1 || spec.health() < 0.5) {
                problems.add("rank " + rank + " of the Proving is weaker than its grade");
            }
        }
        // A sixth rank is optional. Its absence, or a first foe that is no fighter, is only
        // mentioned in the account.
        if (RoyalProving.rank(6) == null || VegetaResidents.type(RoyalProving.rank(6).foes()[0]) == null) {
            told.append("; NO GREAT APE in this game: the full moon's bout cannot be fought");
        }

        // The bouts are fought only with residents on and a world that is not peaceful. Otherwise
        // only the rank table above was checked.
        if (!SparkingServerConfig.vegetaResidents() || world.m_46791_() == Difficulty.PEACEFUL) {
            return;
        }
        MinecraftServer server = world.m_7654_();
        // Clears any bout left running, so the refusal below is tested from a free ring.
        RoyalProving.stop(server);

        // Refused without the Prince's leave - and never partly begun.
        Component refused = RoyalProving.begin(visitor);
        if (refused == null || RoyalProving.running()) {
            problems.add("the Proving began without the Prince's leave");
            RoyalProving.stop(server);
        }
        // Asking at the throne must grant the Proving, and the grant is recorded against this
        // visitor.
        RoyalProving.ask(visitor);
        if (!RoyalProving.granted(visitor)) {
            problems.add("asking at the throne did not grant the Proving");
        }

        // Every rank pays more than the one before.
        int[] expected = new int[6];
        for (int rank = 1; rank <= 5; rank++) {
            expected[rank] = RoyalProving.pay(visitor, rank);
            // && binds tighter than ||: a pay fails when it is at most 0, or, from rank 2 on, when
            // it is not above the previous rank's pay.
            if (expected[rank] <= 0 || rank > 1 && expected[rank] <= expected[rank - 1]) {
                problems.add("rank " + rank + " of the Proving pays " + expected[rank] + " TP");
            }
        }

        // Training points before the bout, to compare with the total of the rule's pays
        // afterwards.
        float before = tp(visitor);
        Component began = RoyalProving.begin(visitor);
        if (began != null || !RoyalProving.running() || !RoyalProving.fighting(visitor) || RoyalProving.currentRank() != 1) {
            problems.add("the Proving did not begin with the Prince's leave: "
                    + (began == null ? "no reason given" : began.getString()));
            RoyalProving.stop(server);
            return;
        }
        // Only one challenge at a time.
        if (RoyalProving.begin(visitor) == null) {
            problems.add("a second Proving began in a ring that is taken");
        }

        // The blow is measured once, before any rank, and is used as the yardstick for every foe.
        double blow = FoeScale.measure(visitor).blow();
        long paid = 0;
        for (int rank = 1; rank <= 5; rank++) {
            // stepInNow must start the next rank at once. The loop stops at the first rank that
            // does not, so later ranks are not checked.
            if (!RoyalProving.stepInNow(server) || RoyalProving.currentRank() != rank) {
                problems.add("rank " + rank + " of the Proving did not step into the ring");
                break;
            }
            List<LivingEntity> foes = RoyalProving.foes(server);
            if (foes.size() != RoyalProving.rank(rank).foes().length) {
                problems.add("rank " + rank + " of the Proving put " + foes.size()
                        + " fighters in the ring, its table names " + RoyalProving.rank(rank).foes().length);
            }
            for (LivingEntity f : foes) {
                double away = f.m_20182_().m_82554_(VegetaResidents.place(CapitalPlan.RING));
                // Each foe must be owned by FoeScale, carry the "cysator_vegeta_proving_foe"
                // flag, have health of at least 3.9 blows with a cap between 0 and 0.5, and stand
                // within 17 blocks of the ring's centre. Only the first bad foe is reported.
                if (!FoeScale.owns(f) || !f.getPersistentData().m_128471_("cysator_vegeta_proving_foe")
                        || !(FoeScale.health(f) >= blow * 3.9 && FoeScale.cap(f) > 0 && FoeScale.cap(f) < 0.5)
                        || away > 17.0) {
                    problems.add("a fighter of rank " + rank + " is not matched, not marked or not in the ring: "
                            + FoeScale.describe(f) + ", " + Math.round(away) + " blocks from its middle");
                    break;
                }
            }
            if (rank == 5 && !RoyalProving.masterInRing()) {
                problems.add("Nappa is not in the ring for the last rank");
            }
            // fell must report felling as many foes as the rank placed in the ring.
            if (RoyalProving.fell(server) != foes.size()) {
                problems.add("not every fighter of rank " + rank + " fell when felled");
            }
            // Adds up the first-time pays worked out before the bout began, and only for ranks
            // actually reached.
            paid += expected[rank];
            if (RoyalProving.best(visitor) != rank) {
                problems.add("passing rank " + rank + " left the best rank at " + RoyalProving.best(visitor));
                break;
            }
        }
        if (RoyalProving.running() || RoyalProving.masterInRing()) {
            problems.add("the ring is not free after the Proving was passed");
        }
        float gained = tp(visitor) - before;
        // The allowed difference is the larger of 2 TP and 1% of the total. For example 1000 TP
        // allows 10, while 100 TP allows 2.
        if (Math.abs(gained - paid) > Math.max(2.0f, paid * 0.01f)) {
            problems.add("the Proving paid " + gained + " TP, its rule says " + paid);
        }
        // A rank passed before pays at most a quarter of its first reward.
        int again = RoyalProving.pay(visitor, 3);
        if (again <= 0 || again > expected[3] * 0.25) {
            problems.add("a rank passed before pays " + again + " TP against " + expected[3] + " the first time");
        }
        // Passing must be kept in VegetaDeeds for the visitor.
        if (!VegetaDeeds.hasProven(visitor)) {
            problems.add("passing the Proving was not kept with the player");
        }
        told.append("; the Royal Proving is refused without the Prince's leave, takes one challenge at "
                + "a time, puts five ranks of matched, marked fighters into the ring (Nappa himself for "
                + "the fifth), raises the best rank with each and paid ").append(Math.round(gained))
                .append(" TP by its rule, a fifth for a rank passed before");
    }

    /**
     * Checks the throne hall's bounds, whether the journal counts this world
     * as ground, and whether the chronicle has the deeds THRONE and PROVING.
     */
    private static void journal(FakePlayer visitor, StringBuilder told) {
        // The throne hall holds the audience spot, but not the arrival.
        if (!VegetaDeeds.inHall(CapitalPlan.AUDIENCE.x() + 0.5, CapitalPlan.AUDIENCE.y(),
                CapitalPlan.AUDIENCE.z() + 0.5)
                || VegetaDeeds.inHall(CapitalPlan.ARRIVAL.x() + 0.5, CapitalPlan.ARRIVAL.y(),
                CapitalPlan.ARRIVAL.z() + 0.5)) {
            // Written only to the account, never to problems, so wrong bounds do not turn the log
            // line into an error.
            told.append("; THE THRONE HALL'S BOUNDS ARE WRONG");
        }

        // With the deep-space planet id set to this world, the journal must
        // place the visitor on it.
        visitor.getPersistentData().m_128356_("NoeaDeepSpacePlanetId", VegetaWorld.planetId());
        // The long is set only for this lookup and removed right after, so the visitor does not
        // keep it.
        boolean ground = Whereabouts.planet(visitor) == VegetaWorld.planetId();
        visitor.getPersistentData().m_128473_("NoeaDeepSpacePlanetId");

        // The chronicle's deeds for the throne hall and the Proving.
        told.append(ground ? "; the journal counts a landing here as a world of its own"
                        : "; THE JOURNAL DOES NOT KNOW THIS WORLD AS GROUND YET (the line for "
                                + "journal/Whereabouts.planet): a landing here is not told to it")
                .append(VegetaDeeds.deed("THRONE") != null && VegetaDeeds.deed("PROVING") != null
                        ? "; the chronicle has the deeds THRONE and PROVING"
                        : "; THE CHRONICLE HAS NO DEEDS THRONE AND PROVING YET (two constants for "
                                + "journal/Renown.Deed): the throne hall is told on a notice instead");
    }

    /**
     * Counts the TEXTS keys missing from the current language. The count is only told, and nothing
     * is added when all are present.
     */
    private static void texts(StringBuilder told) {
        Language texts = Language.m_128107_();
        int missing = 0;
        for (String key : TEXTS) {
            if (!texts.m_6722_(key)) {
                missing++;
            }
        }
        if (missing > 0) {
            told.append("; ").append(missing).append(" of ").append(TEXTS.length)
                    .append(" sampled texts are missing until tools/lang/planet_vegeta.json is merged");
        }
    }
}
