/*
 * Registers and runs test subcommands that start the mod's cinematic sequences for the calling
 * player. `attach` builds the command tree, and each branch ends in a private handler. Most
 * handlers follow the same pattern. They refuse when `TestKit.busy` reports a running sequence,
 * remember the player's place through `TestKit.keepPlace`, start the sequence through the
 * multiverse services and check that it really began. Then they answer through a `TestSay` reply.
 * Sequences that need a pod lend one with `board` and remove it again with `unboard` when the
 * start is refused. Picture and cutscene handlers also register shield or picture end ticks with
 * `TestKit`, measured in server ticks from now.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.AtmosphereTravelService;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.cysator.command.PlayerSwitches;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.PlanetArrival;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.multiverse.UniverseTravel;
import com.cysator.multiverse.WhisDeparture;
import com.cysator.net.PlanetArrivalS2CPacket;
import com.cysator.net.PodJumpS2CPacket;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Test command subtrees for the mod's cinematic sequences: black holes, pod voyages, universe jumps,
 * the Whis departure, planet travel and arrival cards, and transformation cutscenes.
 */
public final class CinemaBranch {

    /**
     * Key of the landed-planet record inside the player's persisted tag; `arrivalForget` removes
     * it.
     */
    private static final String LANDED = "cysator_landed_planets";
    /**
     * Last fallback colour in `sceneOfForm`, used when neither the form nor the player's character
     * gives a parseable one.
     */
    private static final int DEFAULT_AURA = 0xFFE27A;
    /**
     * {@code name, race, group, form, colour} for each preset cutscene temper.
     */
    private static final String[][] TEMPERS = {
            {"rage", "saiyan", "ssgrades", "supersaiyan", "FFE27A"},
            {"divine", "human", "fistforms", "divinemartialist", "FFD86B"},
            {"instinct", "human", "sageforms", "ultrainstinct", "DCE6F5"},
            {"dark", "demon", "abyssforms", "demonsovereign", "C7336C"},
            {"frost", "frostdemon", "glacierforms", "emperorfrost", "BFF3FF"},
            {"bio", "bioandroid", "coreforms", "evolutionarycore", "5EEBFF"},
            {"time", "taimujin", "eonforms", "chronowarrior", "5FD3FF"},
            {"cosmic", "alien", "cosmosforms", "eventhorizon", "7A4DFF"},
            {"primal", "namekian", "elderforms", "dragonnamekian", "39E27A"},
            {"martial", "human", "fistforms", "limitbreaker", "7FE0FF"},
    };

    /** Shield ticks granted while a full cutscene plays. */
    private static final int FULL_SCENE = 150;

    /**
     * Static holder only; no instances are made.
     */
    private CinemaBranch() {
    }

    /** The preset temper table. */
    public static String[][] tempers() {
        // Returns the shared array itself, so any change a caller makes to it also changes what
        // `attach` registers afterwards.
        return TEMPERS;
    }

    /**
     * Attaches the cinema subtrees to the test command.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        // The blackhole modes are -1 for the rift's own length, 1 for full and 2 for brief. The
        // bare literal passes -1. `ahead` places a hole 150 blocks away by default, or at a
        // distance of 8 to 400 blocks when one is given.
        test.then(Commands.m_82127_("blackhole")
                .then(Commands.m_82127_("picture")
                        .executes(c -> holePicture(c.getSource(), TestArgs.self(c), -1))
                        .then(Commands.m_82127_("full").executes(c ->
                                holePicture(c.getSource(), TestArgs.self(c), 1)))
                        .then(Commands.m_82127_("brief").executes(c ->
                                holePicture(c.getSource(), TestArgs.self(c), 2))))
                .then(Commands.m_82127_("fall")
                        .executes(c -> holeFall(c.getSource(), TestArgs.self(c), -1))
                        .then(Commands.m_82127_("full").executes(c ->
                                holeFall(c.getSource(), TestArgs.self(c), 1)))
                        .then(Commands.m_82127_("brief").executes(c ->
                                holeFall(c.getSource(), TestArgs.self(c), 2))))
                .then(Commands.m_82127_("ahead")
                        .executes(c -> holeAhead(c.getSource(), TestArgs.self(c), 150))
                        .then(Commands.m_82129_("distance", IntegerArgumentType.integer(8, 400))
                                .executes(c -> holeAhead(c.getSource(), TestArgs.self(c),
                                        IntegerArgumentType.getInteger(c, "distance"))))));

        // Destination names are suggested from the server's pod destination registry, but any word
        // is accepted, and `voyage` rejects unknown ones itself.
        test.then(Commands.m_82127_("voyage")
                .then(TestArgs.word("destination", CinemaBranch::destinations)
                        .executes(c -> voyage(c.getSource(), TestArgs.self(c),
                                TestArgs.word(c, "destination")))));

        // `jump picture <universe>` only plays the visuals. `jump <universe>` starts a real jump,
        // and the `force` variant skips the refusal check.
        test.then(Commands.m_82127_("jump")
                .then(Commands.m_82127_("picture")
                        .then(TestArgs.universe().executes(c -> jumpPicture(
                                c.getSource(), TestArgs.self(c), TestArgs.universe(c)))))
                .then(TestArgs.universe()
                        .executes(c -> jump(c.getSource(), TestArgs.self(c),
                                TestArgs.universe(c), false))
                        .then(Commands.m_82127_("force")
                                .executes(c -> jump(c.getSource(), TestArgs.self(c),
                                        TestArgs.universe(c), true)))));

        test.then(Commands.m_82127_("departure")
                .executes(c -> departure(c.getSource(), TestArgs.self(c))));

        // Without a world number the first landable planet is used. The suggestions give each
        // landable known planet of the chosen universe as its 1-based number, with the planet's
        // name as the tooltip, matching the index that `travel` uses.
        test.then(Commands.m_82127_("travel")
                .then(TestArgs.universe()
                        .executes(c -> travel(c.getSource(), TestArgs.self(c),
                                TestArgs.universe(c), 1))
                        .then(Commands.m_82129_("world", IntegerArgumentType.integer(1, 999))
                                .suggests((c, b) -> {
                                    List<Multiverse.Planet> worlds = landable(Multiverse.get(
                                                    c.getSource().m_81377_()).known(TestArgs.universe(c)));
                                    for (int i = 0; i < worlds.size(); i++) {
                                        b.suggest(i + 1, Component.m_237113_(worlds.get(i).name()));
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> travel(c.getSource(), TestArgs.self(c),
                                        TestArgs.universe(c),
                                        IntegerArgumentType.getInteger(c, "world"))))));

        // Passing 0 tells `arrival` to use the player's current universe. `forget` clears the
        // landing record instead of showing a card.
        test.then(Commands.m_82127_("arrival")
                .executes(c -> arrival(c.getSource(), TestArgs.self(c), 0))
                .then(Commands.m_82127_("forget")
                        .executes(c -> arrivalForget(c.getSource(), TestArgs.self(c))))
                .then(TestArgs.universe()
                        .executes(c -> arrival(c.getSource(), TestArgs.self(c),
                                TestArgs.universe(c)))));

        // cutscene: one literal per preset temper, plus any configured form, a surge on a target, and a reset.
        LiteralArgumentBuilder<CommandSourceStack> cutscene = Commands.m_82127_("cutscene");
        // Each preset adds one literal whose bare form and `full` form both play the full scene,
        // while `brief` plays the short one. Presets never use stack forms.
        for (String[] t : TEMPERS) {
            // Parsed once per preset while the tree is built, so a colour string that is not hex
            // would make `attach` throw a `NumberFormatException`.
            int bias = Integer.parseInt(t[4], 16);
            cutscene.then(Commands.m_82127_(t[0])
                    .executes(c -> scene(c.getSource(), TestArgs.self(c),
                            t[1], t[2], t[3], bias, true, false))
                    .then(Commands.m_82127_("full")
                            .executes(c -> scene(c.getSource(), TestArgs.self(c),
                                    t[1], t[2], t[3], bias, true, false)))
                    .then(Commands.m_82127_("brief")
                            .executes(c -> scene(c.getSource(), TestArgs.self(c),
                                    t[1], t[2], t[3], bias, false, false))));
        }
        // `form <race> <group> <form>` plays any configured form. Group and form suggestions are
        // read from the config each time, based on the words typed before them.
        cutscene.then(Commands.m_82127_("form")
                .then(TestArgs.word("race", CinemaBranch::races)
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        groups(TestArgs.word(c, "race")), b))
                                .then(Commands.m_82129_("form", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                forms(TestArgs.word(c, "race"),
                                                        TestArgs.word(c, "group")), b))
                                        .executes(c -> sceneOfForm(c, true))
                                        .then(Commands.m_82127_("full")
                                                .executes(c -> sceneOfForm(c, true)))
                                        .then(Commands.m_82127_("brief")
                                                .executes(c -> sceneOfForm(c, false)))))));
        // Plays a fixed surge scene on whatever the player looks at, or on the player.
        cutscene.then(Commands.m_82127_("surge")
                .executes(c -> surge(c.getSource(), TestArgs.self(c))));
        // Clears the player's remembered scenes through `PlayerSwitches`, then confirms.
        cutscene.then(Commands.m_82127_("again")
                .executes(c -> {
                    PlayerSwitches.forgetScenes(TestArgs.self(c));
                    return TestSay.ok(c.getSource(), "cutscene.again");
                }));
        // Added last, after all cutscene children are attached to the builder.
        test.then(cutscene);
    }

    /** Refusal shown when the player is already inside a running cinema or trip. */
    private static int refuseBusy(CommandSourceStack source, ServerPlayer player) {
        // `TestKit.busy` returns a non-null description of the running sequence, which becomes the
        // first line of the reply, followed by a hint to use the `stop` subcommand.
        return TestSay.reply(source).title(TestSay.Tone.FAIL, "busy.title")
                .line(TestKit.busy(player))
                .line(TestSay.text("busy.how", TestSay.test("stop")))
                .send();
    }

    /** An explicit mode picks a fixed length (full 250, brief 100); otherwise the rift's own length. */
    private static int holeTicks(ServerPlayer player, int mode) {
        // For example, mode 1 gives 250 ticks and mode 2 gives 100. Mode -1, or any other value,
        // asks `BlackHoleRift` for the length it would use for this player.
        return mode == 1 ? 250 : mode == 2 ? 100 : BlackHoleRift.length(player);
    }

    /**
     * Plays only the black hole picture, without moving the player.
     */
    private static int holePicture(CommandSourceStack source, ServerPlayer player, int mode) {
        // Computed before the preview starts so the same length drives the end tick, the shield
        // and the reported seconds.
        int ticks = holeTicks(player, mode);
        // A false result means the preview could not start, and it is reported with the busy-fall
        // message.
        if (!BlackHoleRift.preview(player, mode)) {
            return TestSay.fail(source, "busy.fall");
        }
        // The picture is recorded as ending at the current server tick plus the length.
        TestKit.of(player).fallPicture(player.f_8924_.m_129921_() + ticks);
        // The shield lasts 20 ticks longer than the picture. With mode 1 that is 270 ticks, and
        // the title reports 250 / 20 = 12 seconds, because integer division drops the remainder.
        TestKit.shield(player, ticks + 20);
        return TestSay.reply(source).title(TestSay.Tone.OK, "blackhole.picture",
                        Integer.valueOf(ticks / 20))
                .line("blackhole.picture.what")
                .line(TestSay.text("picture.how", TestSay.test("stop")))
                .send();
    }

    /**
     * Drops the player into a real black hole fall toward a point ahead of them.
     */
    private static int holeFall(CommandSourceStack source, ServerPlayer player, int mode) {
        if (TestKit.busy(player) != null) {
            return refuseBusy(source, player);
        }
        // Taken before anything else changes, so the remembered place is where the player stood
        // when the command ran.
        boolean kept = TestKit.keepPlace(player);
        // An explicit mode overrides the player's fall setting for this fall only.
        int own = PlayerSwitches.blackHoleFall(player);
        // With mode -1 the player's own setting is used as it is, and nothing is written.
        if (mode >= 0) {
            PlayerSwitches.setBlackHoleFall(player, mode);
        }
        boolean falling;
        try {
            // The target is 227 blocks along the look direction, measured from the eye position.
            falling = BlackHoleRift.fall(player, player.m_146892_()
                    .m_82549_(player.m_20154_().m_82490_(227.0)));
        } finally {
            // Runs in `finally`, so the player's own setting is restored even when `fall` throws.
            if (mode >= 0) {
                PlayerSwitches.setBlackHoleFall(player, own);
            }
        }
        if (!falling) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "blackhole.nowhere")
                    .line("blackhole.nowhere.why")
                    .send();
        }
        // May be null. In that case the reply has no destination line.
        BlackHoleRift.Pick to = BlackHoleRift.leadsTo(player);
        // Seconds are read back from the started fall instead of from `mode`, so an unset mode
        // still reports the real length.
        TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.OK, "blackhole.fall",
                Integer.valueOf(BlackHoleRift.ticksOf(player) / 20));
        if (to != null) {
            reply.line("blackhole.fall.to", to.planet().name(), Integer.valueOf(to.universe()));
        }
        reply.line("blackhole.fall.what");
        reply.lineIf(kept, "place.kept");
        return reply.send();
    }

    private static int holeAhead(CommandSourceStack source, ServerPlayer player, int distance) {
        // The space dimension is checked first, then the server option, and only then is a hole
        // made.
        if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "blackhole.ahead.space")
                    .line(TestSay.text("blackhole.ahead.space.how",
                            TestSay.test("blackhole fall")))
                    .send();
        }
        if (!SparkingServerConfig.blackHolesLeadElsewhere()) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "blackhole.ahead.option")
                    .line("blackhole.ahead.option.why")
                    .send();
        }
        // The conjured hole is registered with `TestKit.own`. A null result means no hole entity
        // was made.
        Entity hole = TestKit.own(player, BlackHoleRift.conjure(player, distance));
        if (hole == null) {
            return TestSay.fail(source, "blackhole.ahead.failed");
        }
        // The place is only kept when the hole is near enough to fall into; the hole is removed after a minute.
        boolean kept = distance <= 227 && TestKit.keepPlace(player);
        // Only the id and the dimension key are captured for the delayed removal, not the entity,
        // so the task looks the hole up again when it runs.
        UUID id = hole.m_20148_();
        ResourceKey<Level> in = hole.m_9236_().m_46472_();
        // Runs 20 * 60 = 1200 ticks later.
        TestKit.later(player, 20 * 60, later -> {
            ServerLevel level = later.f_8924_.m_129880_(in);
            // If the dimension is gone, or the hole no longer exists, the task does nothing.
            Entity left = level == null ? null : level.m_8791_(id);
            if (left != null) {
                left.m_146870_();
            }
        });
        return TestSay.reply(source).title(TestSay.Tone.OK, "blackhole.ahead",
                        Integer.valueOf(distance))
                .line(distance <= 227 ? "blackhole.ahead.near" : "blackhole.ahead.far")
                .line(TestSay.text("blackhole.ahead.how", TestSay.test("stop")))
                .lineIf(kept, "place.kept")
                .send();
    }

    /**
     * Collects registry ids in registry order. These are used both for suggestions and for the
     * list of valid names in the unknown-destination reply.
     */
    private static Collection<String> destinations() {
        List<String> ids = new ArrayList<>();
        for (SpacePodDestinationDefinition destination : SpacePodDestinationRegistry.getServerDestinations()) {
            ids.add(destination.id());
        }
        return ids;
    }

    /**
     * Spawns a pod owned by the player at their position and mounts them on it; {@code null} when the pod could
     * not be added to the world.
     */
    private static SpacePodEntity board(ServerPlayer player) {
        // The pod is registered with `TestKit.own` before it is positioned or added.
        SpacePodEntity pod = TestKit.own(player, new SpacePodEntity(
                MainEntities.SPACE_POD.get(), player.m_284548_()));
        // Uses the player's position and yaw, with pitch 0.
        pod.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        // If the world rejects the pod, null is returned before the player is mounted.
        if (!player.m_284548_().m_7967_(pod)) {
            return null;
        }
        player.m_7998_(pod, true);
        return pod;
    }

    /**
     * A null `lent` means the player rode their own pod, which is left untouched.
     */
    private static void unboard(ServerPlayer player, SpacePodEntity lent) {
        if (lent != null) {
            // Dismounts only if the player is still on the lent pod. The pod is then removed
            // either way.
            if (player.m_20202_() == lent) {
                player.m_8127_();
            }
            lent.m_146870_();
        }
    }

    /**
     * Sends the player on a pod voyage to a registered destination.
     */
    private static int voyage(CommandSourceStack source, ServerPlayer player, String id) {
        // The checks run from cheapest to most specific. They are, in order: unknown id, busy
        // player, locked destination, missing dimension, same dimension, and destinations that are
        // not pod voyages.
        SpacePodDestinationDefinition destination = SpacePodDestinationRegistry.getServerDestination(id);
        if (destination == null) {
            return TestSay.fail(source, "voyage.unknown", id, String.join(", ", destinations()));
        }
        if (TestKit.busy(player) != null) {
            return refuseBusy(source, player);
        }
        // The destination's own unlock rules still apply.
        if (!destination.unlockRules().test(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "voyage.locked", id)
                    .line("voyage.locked.why")
                    .send();
        }
        // A null `world` covers a dimension string that does not parse. Otherwise the server is
        // asked for that level, which is null when it is not loaded.
        ResourceLocation world = ResourceLocation.m_135820_(destination.dimension());
        ServerLevel target = world == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, world));
        if (target == null) {
            return TestSay.fail(source, "voyage.no_world", id, destination.dimension());
        }
        // Compares level instances, so a voyage to the dimension the player is already in is
        // refused.
        if (target == player.m_284548_()) {
            return TestSay.fail(source, "voyage.here", id);
        }
        if (destination.y() != null || target.m_6042_().f_63856_() || "beerus".equals(id)) {
            // Fixed-height, natural-dimension and Beerus destinations are not pod voyages.
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "voyage.dmz_trip", id)
                    .line("voyage.dmz_trip.why")
                    .send();
        }
        // The place is recorded before a pod is lent, so it reflects the spot the player stood on.
        boolean kept = TestKit.keepPlace(player);
        // A player not already in a pod is dismounted and lent one.
        SpacePodEntity lent = null;
        // A player already riding a pod keeps it, and `lent` stays null.
        if (!(player.m_20202_() instanceof SpacePodEntity)) {
            player.m_8127_();
            lent = board(player);
            if (lent == null) {
                return TestSay.fail(source, "pod.failed");
            }
        }
        boolean provided = lent != null;
        // The callback is empty. Success is judged afterwards from `PodVoyage.voyaging`.
        PodVoyage.request(player, id, () -> {
        });
        if (!PodVoyage.voyaging(player)) {
            // A refused voyage takes back only a lent pod.
            unboard(player, lent);
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "voyage.refused", id)
                    .line("voyage.refused.why")
                    .send();
        }
        // Only a lent pod is handed to `TestKit.podProvided`.
        if (provided) {
            TestKit.podProvided(player);
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "voyage.launched", id)
                .line(provided ? "voyage.launched.pod" : "voyage.launched.own")
                .lineIf(kept, "place.kept")
                .send();
    }

    /**
     * Plays only the universe jump visuals for 200 ticks, without moving the player.
     */
    private static int jumpPicture(CommandSourceStack source, ServerPlayer player, int universe) {
        if (PodUniverseJump.jumping(player)) {
            return TestSay.fail(source, "busy.jump");
        }
        // Phase 0 starts the jump picture for 200 ticks, phase 1 ends it.
        UltraNetwork.toPlayer(player, new PodJumpS2CPacket(0, universe, 200));
        // The picture end tick matches the 200-tick length in the start packet.
        TestKit.of(player).jumpPicture(player.f_8924_.m_129921_() + 200);
        // After 200 ticks, the end packet is sent and the recorded picture tick is reset to 0.
        TestKit.later(player, 200, later -> {
            UltraNetwork.toPlayer(later, new PodJumpS2CPacket(1, universe, 0));
            TestKit.of(later).jumpPicture(0L);
        });
        return TestSay.reply(source).title(TestSay.Tone.OK, "jump.picture", Integer.valueOf(universe))
                .line("jump.picture.what")
                .line(TestSay.text("picture.how", TestSay.test("stop")))
                .send();
    }

    /**
     * Starts a real pod jump to another universe, optionally forcing it past the usual refusal.
     */
    private static int jump(CommandSourceStack source, ServerPlayer player, int universe, boolean force) {
        if (TestKit.busy(player) != null) {
            return refuseBusy(source, player);
        }
        // The jump starts only from a map dimension; a failing lookup counts as not one.
        boolean mapWorld;
        try {
            // Any runtime or linkage failure from the navigation lookup is treated as "not a map
            // dimension" instead of failing the command.
            mapWorld = GalaxyNavigationService.mapDimension(player.m_9236_().m_46472_());
        } catch (RuntimeException | LinkageError other) {
            mapWorld = false;
        }
        if (!mapWorld) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "jump.not_here")
                    .line("jump.not_here.why")
                    .send();
        }
        // Jumping to the current universe is refused before any pod is lent.
        if (universe == MultiverseService.here(player)) {
            return TestSay.fail(source, "jump.here", universe);
        }
        // A player not already in a pod is dismounted and lent one.
        SpacePodEntity lent = null;
        if (!(player.m_20202_() instanceof SpacePodEntity)) {
            player.m_8127_();
            lent = board(player);
            if (lent == null) {
                return TestSay.fail(source, "pod.failed");
            }
        }
        boolean provided = lent != null;
        // With `force`, the refusal check is skipped and `refusal` stays null.
        Component refusal = force ? null : PodUniverseJump.refusal(player);
        if (refusal != null) {
            // The lent pod is removed before answering, so a refused jump leaves no stray pod.
            unboard(player, lent);
            // Suggest the forced variant, which skips this check.
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "jump.refused", Integer.valueOf(universe))
                    .line(refusal)
                    .line(TestSay.text("jump.refused.force",
                            TestSay.test("jump " + universe + " force")))
                    .send();
        }
        // Recorded only after the refusal check has passed.
        boolean kept = TestKit.keepPlace(player);
        // Read before the jump starts, so it describes the dimension the player started in. It
        // picks the "begun" or "launching" title.
        boolean space = player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE);
        if (force) {
            // A non-null reason means the forced jump failed, and it is shown as given.
            Component why = PodUniverseJump.force(player, universe);
            if (why != null) {
                unboard(player, lent);
                return TestSay.reply(source).title(TestSay.Tone.FAIL, "jump.refused", Integer.valueOf(universe))
                        .line(why)
                        .send();
            }
        } else {
            // The outcome of this request is not returned. It is read back through `jumping`
            // below.
            PodUniverseJump.request(player, universe);
        }
        // Outside space the jump may begin with an atmosphere launch instead.
        boolean begun = PodUniverseJump.jumping(player);
        if (!begun && !space) {
            try {
                // Failures of the atmosphere service count as "not begun".
                begun = AtmosphereTravelService.active(player);
            } catch (RuntimeException | LinkageError other) {
                begun = false;
            }
        }
        // If neither a jump nor a launch is running, the lent pod is taken back and the jump is
        // refused.
        if (!begun) {
            unboard(player, lent);
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "jump.refused", Integer.valueOf(universe))
                    .line("jump.refused.why")
                    .send();
        }
        if (provided) {
            TestKit.podProvided(player);
        }
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, space ? "jump.begun" : "jump.launching",
                        Integer.valueOf(universe))
                .lineIf(force, "jump.forced")
                .line(provided ? "jump.pod" : "jump.own")
                .line(TestSay.text("jump.how", TestSay.test("stop")))
                .lineIf(kept, "place.kept")
                .send();
    }

    /**
     * Plays the Whis departure sequence. The callback is empty.
     */
    private static int departure(CommandSourceStack source, ServerPlayer player) {
        if (TestKit.busy(player) != null) {
            return refuseBusy(source, player);
        }
        WhisDeparture.begin(player, () -> {
        });
        // The picture lasts 16 * 7 = 112 ticks, and the shield adds 20 more, for 132. The fixed 5
        // in the title equals 112 / 20 rounded down, as the other pictures report ticks / 20.
        TestKit.of(player).departurePicture(player.f_8924_.m_129921_() + 16 * 7);
        TestKit.shield(player, 16 * 7 + 20);
        return TestSay.reply(source).title(TestSay.Tone.OK, "departure.picture", Integer.valueOf(5))
                .line("departure.picture.what")
                .line(TestSay.text("picture.how", TestSay.test("stop")))
                .send();
    }

    // --- arrival ------------------------------------------------------

    /** Only the planets that can be landed on. */
    private static List<Multiverse.Planet> landable(List<Multiverse.Planet> all) {
        // Keeps the input order, so 1-based numbers in suggestions and in `travel` refer to
        // positions in this filtered list.
        List<Multiverse.Planet> out = new ArrayList<>();
        for (Multiverse.Planet planet : all) {
            if (planet.landable()) {
                out.add(planet);
            }
        }
        return out;
    }

    /**
     * Sends the player to the index-th landable planet of a universe.
     */
    private static int travel(CommandSourceStack source, ServerPlayer player, int universe, int index) {
        if (TestKit.busy(player) != null) {
            return refuseBusy(source, player);
        }
        // The index is 1-based into the landable planets of the universe.
        MinecraftServer server = player.f_8924_;
        // Reads `planets(server, universe)`, while suggestions and `arrival` read
        // `known(universe)`.
        List<Multiverse.Planet> worlds = landable(Multiverse.get(server).planets(server, universe));
        if (worlds.isEmpty()) {
            return TestSay.fail(source, "travel.no_worlds", universe);
        }
        // The command already limits the index to 1..999, so only the upper end is checked here.
        // For example, index 3 with 2 landable planets is refused and reports 2.
        if (index > worlds.size()) {
            return TestSay.fail(source, "travel.no_such_world", index, universe, worlds.size());
        }
        // Converts the 1-based index to a list position.
        Multiverse.Planet planet = worlds.get(index - 1);
        // The refusal check runs before the place is recorded, so a refused trip records nothing.
        Component refusal = UniverseTravel.refusal(player, planet);
        if (refusal != null) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "travel.refused", planet.name(), Integer.valueOf(universe))
                    .line(refusal)
                    .send();
        }
        boolean kept = TestKit.keepPlace(player);
        // A false result means travel could not start even though no refusal was given.
        if (!UniverseTravel.travel(player, universe, planet)) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "travel.refused", planet.name(), Integer.valueOf(universe))
                    .line("travel.refused.why")
                    .send();
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "travel.begun", planet.name(),
                        Integer.valueOf(universe))
                .line("travel.begun.what")
                .lineIf(kept, "place.kept")
                .send();
    }

    /** Shows a planet arrival card for the asked universe, or the player's own when none is asked. */
    private static int arrival(CommandSourceStack source, ServerPlayer player, int asked) {
        MinecraftServer server = player.f_8924_;
        // An asked value of 0 or less means the player's own universe, clamped to at least 1. For
        // example, if `here` returns 0, universe 1 is used.
        int universe = asked > 0 ? asked : Math.max(1, MultiverseService.here(player));
        // Refuses early when no landable planet of that universe is known yet, and suggests a
        // travel command to chart one.
        List<Multiverse.Planet> worlds = landable(Multiverse.get(server).known(universe));
        if (worlds.isEmpty()) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "arrival.uncharted",
                            Integer.valueOf(universe))
                    .line(TestSay.text("arrival.uncharted.how", TestSay.test("travel " + universe)))
                    .send();
        }
        // Null is treated the same as an uncharted universe.
        PlanetArrivalS2CPacket card = PlanetArrival.sample(player, universe);
        if (card == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "arrival.uncharted",
                            Integer.valueOf(universe))
                    .line(TestSay.text("arrival.uncharted.how", TestSay.test("travel " + universe)))
                    .send();
        }
        // Only the player who ran the command receives the card.
        UltraNetwork.toPlayer(player, card);
        return TestSay.reply(source).title(TestSay.Tone.OK, "arrival.shown", card.name(),
                        Integer.valueOf(universe))
                .line("arrival.shown.what")
                .line("arrival.shown.option")
                .send();
    }

    /**
     * Clears the landing record stored in the player's persistent data.
     */
    private static int arrivalForget(CommandSourceStack source, ServerPlayer player) {
        // Clears the record of planets landed on, so their arrival cards show again.
        boolean kept = TestKit.keepCharacter(player);
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        // The length of the stored array is the count reported back. It is read before the key is
        // removed.
        int known = persisted.m_128467_(LANDED).length;
        persisted.m_128473_(LANDED);
        // Writes the nested tag back under its key so the removal ends up in the player's
        // persistent data.
        root.m_128365_("PlayerPersisted", persisted);
        // Reports the change to `TestKit` under the name "landings".
        TestKit.changed(player, "landings");
        return TestSay.reply(source).title(TestSay.Tone.OK, "arrival.forgot", Integer.valueOf(known))
                .lineIf(kept, "character.kept")
                .send();
    }

    // --- cutscene -----------------------------------------------------

    /** Pseudo-race name that selects the stack forms. */
    private static final String STACK = "stack";

    /**
     * Copies the loaded races into a new list before adding the pseudo-race, so the config's own
     * collection is not changed.
     */
    private static Collection<String> races() {
        List<String> races = new ArrayList<>(ConfigManager.getLoadedRaces());
        races.add(STACK);
        return races;
    }

    /** The form groups of a race, or the stack forms; empty when there are none. */
    private static Map<String, FormConfig> groupsOf(String race) {
        // The pseudo-race selects the stack forms, and any other word is looked up as a race.
        Map<String, FormConfig> groups = STACK.equals(race)
                ? ConfigManager.getAllStackForms()
                : ConfigManager.getAllFormsForRace(race);
        // A null map becomes an empty one, so `groups`, `forms` and `sceneOfForm` can call
        // `keySet` or `get` without null checks.
        return groups == null ? Map.of() : groups;
    }

    private static Collection<String> groups(String race) {
        return groupsOf(race).keySet();
    }

    private static Collection<String> forms(String race, String group) {
        FormConfig config = groupsOf(race).get(group);
        // Empty when the group is unknown or has no form map.
        return config != null && config.getForms() != null ? config.getForms().keySet() : List.of();
    }

    /** Parses an RRGGBB colour, optionally prefixed with '#', or returns the fallback. */
    private static int hex(String colour, int otherwise) {
        // For example, "#12ab34" is parsed as 12ab34. A null colour or the wrong length, such as
        // "abc", returns the fallback without parsing. Six non-hex characters reach the catch and
        // also fall back.
        if (colour != null) {
            String digits = colour.startsWith("#") ? colour.substring(1) : colour;
            if (digits.length() == 6) {
                try {
                    return Integer.parseInt(digits, 16);
                } catch (NumberFormatException e) {
                    // not hex; use the fallback
                }
            }
        }
        return otherwise;
    }

    /**
     * Plays the cutscene for a configured form named by the race, group and form arguments.
     */
    private static int sceneOfForm(CommandContext<CommandSourceStack> c, boolean full)
            throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        ServerPlayer player = TestArgs.self(c);
        String race = TestArgs.word(c, "race");
        String group = TestArgs.word(c, "group");
        String form = TestArgs.word(c, "form");
        boolean stack = STACK.equals(race);
        FormConfig config = groupsOf(race).get(group);
        // If either the group or its form map is missing, `data` becomes null and an unknown form
        // is reported.
        FormConfig.FormData data = config != null && config.getForms() != null
                ? config.getForms().get(form) : null;
        if (data == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "cutscene.no_form", race, group, form)
                    .line("cutscene.no_form.how")
                    .send();
        }
        // Colour: the form's aura, then its hair, then the player's own aura, then the default.
        String own = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getCharacter().getAuraColor())
                .orElse(null);
        // All four `hex` calls run, innermost first, and the first parseable colour wins. For
        // example, if the aura colour is null and the hair is "#AABBCC", the hair colour is used.
        int rgb = hex(data.getAuraColor(), hex(data.getHairColor(), hex(own, DEFAULT_AURA)));
        // `stack` is passed so the client can tell stack forms from race forms.
        return scene(source, player, race, group, form, rgb, full, stack);
    }

    private static int scene(CommandSourceStack source, ServerPlayer player, String race, String group,
                             String form, int rgb, boolean full, boolean stack) {
        // Sent to players around the caller, keyed by the caller's entity id. The two trailing
        // strings are always empty here.
        UltraNetwork.aroundPlayer(player, new TransformCutsceneS2CPacket(player.m_19879_(),
                race, group, form, rgb, full, stack, "", ""));
        // The player stays shielded while a full scene plays.
        if (full) {
            // Brief scenes grant no shield. Full scenes grant 150 ticks.
            TestKit.shield(player, FULL_SCENE);
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, full ? "cutscene.full" : "cutscene.brief",
                        race, form)
                .line("cutscene.what")
                .send();
    }

    /** Plays the surge cutscene on the entity looked at within 24 blocks, or on the player when there is none. */
    private static int surge(CommandSourceStack source, ServerPlayer player) {
        // Defaults to the player, and is replaced only when the ray hits an entity.
        Entity on = player;
        Vec3 eye = player.m_146892_();
        // The ray runs 24 blocks from the eye along the look direction.
        Vec3 reach = eye.m_82549_(player.m_20154_().m_82490_(24.0));
        // The search box is the player's box stretched 24 blocks along the look direction and
        // grown by 1 on every side. It keeps only entities that pass both predicates and never
        // returns the player, who is passed as the shooter.
        EntityHitResult looked = ProjectileUtil.m_37304_(player.m_9236_(), player, eye, reach,
                player.m_20191_().m_82369_(player.m_20154_().m_82490_(24.0))
                        .m_82400_(1.0), entity -> entity.m_6084_() && entity.m_6087_());
        if (looked != null) {
            on = looked.m_82443_();
        }
        // The surge always uses an empty race, a fixed colour and brief mode, so no shield is
        // granted.
        UltraNetwork.aroundEntity(on, new TransformCutsceneS2CPacket(on.m_19879_(),
                "", "rival", "surge", 0xFF5A3D, false, false, "", ""));
        // The title names the target's display name, and uses a self variant when no entity was
        // hit.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, on == player ? "cutscene.surge.self" : "cutscene.surge",
                        on.m_5446_())
                .line("cutscene.what")
                .send();
    }
}
