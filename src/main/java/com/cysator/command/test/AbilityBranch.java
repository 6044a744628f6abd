/*
 * Adds test subcommands to a Brigadier builder and runs each one against the calling player. They
 * cover racial-ability triggers and fury, technique cast and fire effects and marks, husk targets
 * and dummies, entity lineups, golem bystanders, stat kits and rewind points. attach builds the
 * whole tree once. Each executes lambda resolves the caller with TestArgs.self and passes it to a
 * private helper whose TestSay reply is the command result. Spawned entities are handed to
 * TestKit.own so the clear command (TestKit.sweep) can find them, and every stats change is
 * followed by sync so clients see it.
 */
package com.cysator.command.test;

import com.cysator.battlepower.BattlePower;
import com.cysator.dev.DevTools;
import com.cysator.divine.TemporalRewind;
import com.cysator.net.TechniqueFxS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.race.AngelGrace;
import com.cysator.race.RacialAbility;
import com.cysator.race.SphinxRiddle;
import com.cysator.race.TimeSkip;
import com.cysator.race.ZenkaiSurge;
import com.cysator.technique.TechniqueCatalog;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Test commands for racial abilities, techniques, arena fixtures, kits and rewind.
 */
public final class AbilityBranch {

    /** Mark names; each one sends effect kind {@code 2 + index} with its colour. */
    private static final String[] MARKS  = { "bind", "seal", "curse", "mend" };
    /**
     * Read in parallel with MARKS at the same index by the loop in attach, so the two arrays must
     * stay the same length and order.
     */
    private static final int[]    MARK_COLOURS = { 0x7FD4FF, 0xC77DFF, 0xB03060, 0x74F5A2 };

    /**
     * Holds only static members and is never instantiated.
     */
    private AbilityBranch() {}

    /**
     * Adds every branch to the builder passed in; nothing here registers that builder.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {

        /* ---- racial ability -------------------------------------------------- */

        test.then(Commands.m_82127_("racial")
            .executes(ctx -> {
                // Calls RacialAbility.activate directly; this method makes no cooldown or stats
                // check of its own. The reply names the race through race(), which falls back to
                // "?".
                ServerPlayer actor = TestArgs.self(ctx);
                RacialAbility.activate(actor);
                return TestSay.reply(ctx.getSource())
                        .title(TestSay.Tone.OK, "racial.pressed", race(actor))
                        .line("racial.pressed.what").chatOnly()
                        .send();
            })
            .then(Commands.m_82127_("ready").executes(ctx -> {
                ServerPlayer actor = TestArgs.self(ctx);
                StatsData  stats = stats(actor);
                // Without stats the command stops here, before any restore or cooldown reset.
                if (stats == null) return TestSay.fail(ctx.getSource(), "character.missing");

                /* Restore the character and reset every racial cooldown, not only this race's. */
                DevTools.restore(actor, stats);
                // All four racial cooldowns are reset whatever the actor's race, so each ability
                // reads as ready if the race is changed later.
                SphinxRiddle.resetCooldown(actor.m_20148_());
                TimeSkip.resetCooldown(actor.m_20148_());
                AngelGrace.resetCooldown(actor.m_20148_());
                ZenkaiSurge.resetCooldown(actor.m_20148_());
                // The boolean result of setFury only decides whether the reply mentions the fury
                // bar. 100 is the top of the range the fury subcommand accepts.
                boolean willPress = ZenkaiSurge.setFury(actor, 100f);
                // Sent after the restore and fury change so clients see the restored values.
                sync(actor);

                return TestSay.reply(ctx.getSource())
                        .title(TestSay.Tone.OK, "racial.ready")
                        /* Only mention the fury bar when it could be filled. */
                        .lineIf(willPress, "racial.ready.fury")
                        .line(TestSay.text("racial.ready.how", TestSay.test("racial")))
                        .send();
            }))

            .then(Commands.m_82127_("fury")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                .executes(ctx -> {
                    ServerPlayer actor = TestArgs.self(ctx);
                    // Brigadier has already rejected values outside 0..100, so amount is always
                    // within that range here.
                    int  amount = IntegerArgumentType.getInteger(ctx, "amount");

                    // A false result from setFury is reported as a race without fury, and the
                    // reply suggests switching to saiyan. Nothing is changed in that case.
                    if (!ZenkaiSurge.setFury(actor, amount)) {
                        return TestSay.reply(ctx.getSource())
                                .title(TestSay.Tone.FAIL, "racial.fury.not_saiyan", race(actor))
                                .line(TestSay.text("racial.fury.not_saiyan.how",
                                        TestSay.test("race saiyan")))
                                .send();
                    }
                    // For example, 30 adds the low note with 50 as the threshold, while exactly 50
                    // does not add it.
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.OK, "racial.fury", amount)
                            /* Add a note when the amount is below 50. */
                            .lineIf(amount < 50, "racial.fury.low", 50)
                            .send();
                })))

        );

        /* ---- techniques ------------------------------------------------------ */

        LiteralArgumentBuilder<CommandSourceStack> technique = Commands.m_82127_("technique");

        /* Play only the cast effect for a technique. */
        technique.then(Commands.m_82127_("cast")
            .then(TestArgs.word("id", TechniqueCatalog::ids)
                .executes(ctx -> cast(ctx.getSource(), TestArgs.self(ctx), TestArgs.word(ctx, "id")))));

        /* Fire a specific technique's projectile for real. */
        technique.then(Commands.m_82127_("fire")
            .then(TestArgs.word("id", TechniqueCatalog::ids)
                .executes(ctx -> fire(ctx.getSource(), TestArgs.self(ctx), TestArgs.word(ctx, "id")))));

        /* Marks go on the nearest test husk, or on the caster with "self". */
        LiteralArgumentBuilder<CommandSourceStack> mark = Commands.m_82127_("mark");
        // Builds one literal per mark name with kind = 2 + i, so bind, seal, curse and mend send
        // kinds 2, 3, 4 and 5. Kinds 0 and 1 are used by cast and fire.
        for (int i = 0; i < MARKS.length; i++) {
            // Final copies are made so each lambda captures its own values rather than the
            // changing loop index.
            final int kind   = 2 + i;
            final int colour = MARK_COLOURS[i];
            mark.then(Commands.m_82127_(MARKS[i])
                .executes(ctx -> mark(ctx.getSource(), TestArgs.self(ctx), kind, colour, false))
                .then(Commands.m_82127_("self")
                    .executes(ctx -> mark(ctx.getSource(), TestArgs.self(ctx), kind, colour, true))));
        }
        // Brigadier's then(builder) builds the child at this call, so every mark literal must be
        // added before this line.
        technique.then(mark);

        /* A damageable husk at a chosen distance to aim at. */
        technique.then(Commands.m_82127_("target")
            .executes(ctx -> target(ctx.getSource(), TestArgs.self(ctx), 8))
            .then(Commands.m_82129_("distance", IntegerArgumentType.integer(2, 48))
                .executes(ctx -> target(ctx.getSource(),
                        TestArgs.self(ctx), IntegerArgumentType.getInteger(ctx, "distance")))));

        // Added only after cast, fire, mark and target, for the same reason: children added to
        // technique later would not appear.
        test.then(technique);

        /* ---- the dummy ------------------------------------------------------- */

        /* An invulnerable husk in front of the player; "soft" makes it damageable. */
        test.then(Commands.m_82127_("dummy")
            .executes(ctx -> dummy(ctx.getSource(), TestArgs.self(ctx), true))
            .then(Commands.m_82127_("soft")
                .executes(ctx -> dummy(ctx.getSource(), TestArgs.self(ctx), false))));

        /* Line up the named entity types; suggestions complete the last typed word. */
        test.then(Commands.m_82127_("lineup")
            .then(Commands.m_82129_("fighters", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> {
                    // Gets the raw text typed so far for the greedy fighters argument.
                    String typed = builder.getRemaining();
                    // For example, "saiyan fri" has its last space at index 6, so cut is 7 and
                    // only "fri" is matched. With no space, cut is 0 and the whole text is
                    // matched.
                    int cut = typed.lastIndexOf(' ') + 1;
                    // The offset builder makes an accepted suggestion replace only the last word
                    // and keep the earlier names.
                    SuggestionsBuilder last = builder.createOffset(builder.getStart() + cut);
                    // Suggests the keys of BattlePower.all(), matched against the last word only.
                    return SharedSuggestionProvider.m_82970_(BattlePower.all().keySet(), last);
                })
                .executes(ctx -> lineUp(ctx.getSource(), TestArgs.self(ctx),
                        StringArgumentType.getString(ctx, "fighters")))));

        /* Invulnerable iron golems standing around the player. */
        test.then(Commands.m_82127_("bystanders")
            .executes(ctx -> bystanders(ctx.getSource(), TestArgs.self(ctx))));

        /* Remove everything these tests spawned for the player. */
        test.then(Commands.m_82127_("clear").executes(ctx -> {
            // sweep returns how many entities it removed. Zero gives an info reply, not a failure.
            int gone = TestKit.sweep(TestArgs.self(ctx));
            return gone > 0
                    ? TestSay.ok(ctx.getSource(), "clear.done", gone)
                    : TestSay.info(ctx.getSource(), "clear.nothing");
        }));

        /*
         * Give skills, mastery or techniques to the current character; "restore"
         * puts the character back.
         */
        LiteralArgumentBuilder<CommandSourceStack> kit = Commands.m_82127_("kit");
        // Each literal's lambda captures its own set string. "restore" goes through the same kit
        // helper, which handles it separately.
        for (String set : new String[] { "skills", "mastery", "techniques", "restore" }) {
            kit.then(Commands.m_82127_(set).executes(ctx ->
                    kit(ctx.getSource(), TestArgs.self(ctx), set)));
        }
        // Added after all four kit literals so the built kit node contains them.
        test.then(kit);

        /*
         * `rewind` returns to the recorded point; `rewind mark` records one.
         */
        test.then(Commands.m_82127_("rewind").executes(ctx -> {
            ServerPlayer who = TestArgs.self(ctx);
            // A negative secondsBack means no point has been recorded, so the command answers with
            // how to record one instead of rewinding.
            if (TemporalRewind.secondsBack(who) < 0) {
                return TestSay.reply(ctx.getSource())
                        .title(TestSay.Tone.FAIL, "rewind.none")
                        .line(TestSay.text("rewind.none.how", TestSay.test("rewind mark")))
                        .send();
            }
            // Read before rewindForTest runs, so the reply reports the span that was recorded when
            // the command started.
            int  beats = TemporalRewind.secondsBack(who);
            boolean done = TemporalRewind.rewindForTest(who);
            return done
                    ? TestSay.ok(ctx.getSource(), "rewind.done", beats)
                    : TestSay.fail(ctx.getSource(), "rewind.failed");
        }).then(Commands.m_82127_("mark")
            .executes(ctx -> rewindMark(ctx.getSource(), TestArgs.self(ctx), 10))
            .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 60))
                .executes(ctx -> rewindMark(ctx.getSource(),
                        TestArgs.self(ctx), IntegerArgumentType.getInteger(ctx, "seconds"))))));
    }

    /* ----------------------------------------------------------------------- */
    /*  Shared plumbing                                                        */
    /* ----------------------------------------------------------------------- */

    private static StatsData stats(ServerPlayer player) {
        // Returns null when the player has no stats capability, and every caller checks for that.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static void sync(ServerPlayer player) {
        // Sends the player's stats to the player and to everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /**
     * Gives the lower-case race name for messages, or "?" when stats, the character's race name,
     * or that name's text is null or empty.
     */
    private static String race(ServerPlayer player) {
        StatsData stats = stats(player);
        String    race  = stats == null ? null : stats.getCharacter().getRaceName();
        return race == null || race.isEmpty() ? "?" : race.toLowerCase(Locale.ROOT);
    }

    /**
     * Horizontal forward direction, falling back to +Z when looking straight up or down.
     */
    private static Vec3 ahead(ServerPlayer player) {
        // The vertical part is dropped before normalising. For example, a look of (0.6, -0.8, 0)
        // becomes (0.6, 0, 0) and then (1, 0, 0). Looking straight down gives (0, 0, 0), whose
        // squared length is below 1e-6, so (0, 0, 1) is returned.
        Vec3 look = player.m_20154_().m_82542_(1.0, 0.0, 1.0);
        return look.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : look.m_82541_();
    }

    /* ---- technique ------------------------------------------------------- */

    private static int cast(CommandSourceStack source, ServerPlayer player, String id) {
        // An id missing from the registry fails the command and lists the catalog ids that the
        // argument suggests.
        KiAttackData technique = PredefinedTechniques.REGISTRY.get(id);
        if (technique == null) {
            return TestSay.fail(source, "technique.unknown", id,
                    String.join(", ", TechniqueCatalog.ids()));
        }

        /* Only the cast effect in the technique's exterior colour; nothing is spawned. */
        UltraNetwork.aroundEntity(player,
                new TechniqueFxS2CPacket(player.m_19879_(), 0, 60, technique.getColorExterior()));
        // Only the kind-0 effect lasting 60 was sent above; the reply points to the fire command
        // for the same id.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "technique.cast", id)
                .line(TestSay.text("technique.cast.how", TestSay.test("technique fire " + id)))
                .send();
    }

    /**
     * Fire {@code id} for real: plays the fire effect and spawns the matching
     * projectile, owned by the player.
     */
    private static int fire(CommandSourceStack source, ServerPlayer player, String id) {
        // The same lookup as cast: an unknown id fails before any effect is sent.
        KiAttackData technique = PredefinedTechniques.REGISTRY.get(id);
        if (technique == null) {
            return TestSay.fail(source, "technique.unknown", id,
                    String.join(", ", TechniqueCatalog.ids()));
        }

        /* The fire effect around the player. */
        UltraNetwork.aroundEntity(player,
                new TechniqueFxS2CPacket(player.m_19879_(), 1, 0, 0));

        // The three technique colours are passed to every setup call below in the same order:
        // interior, exterior, outline.
        int colourIn   = technique.getColorInterior();
        int colourMid  = technique.getColorExterior();
        int colourEdge = technique.getColorOutline();

        ServerLevel level = player.m_284548_();
        AbstractKiProjectile projectile;
        // Construction, setup and ownership all happen inside this try, so any runtime exception
        // becomes a FAIL reply showing e.toString() instead of reaching the command dispatcher.
        try {
            /* Each known technique gets its own projectile kind; the rest fire a ki blast. */
            switch (id) {
                // Only the five ids named below get their own projectile type and setup; every
                // other registry id falls to the default ki blast.
                case "hellzone_grenade" -> {
                    KiBlastEntity blast = new KiBlastEntity(level, player);
                    blast.setupKiBlast(player, 1.0f, 1.0f, colourIn, colourMid, colourEdge, 0.7f, 2);
                    projectile = blast;
                }
                case "blaster_meteor" -> {
                    KiBlastEntity blast = new KiBlastEntity(level, player);
                    blast.setupKiLargeBlast(player, 1.0f, 0.9f, colourIn, colourMid, colourEdge, 2.4f, 2);
                    projectile = blast;
                }
                case "darkness_eye_beam" -> {
                    KiLaserEntity laser = new KiLaserEntity(level, player);
                    laser.setupKiLaser(player, 1.0f, 1.6f, colourIn, colourMid, colourEdge, 2);
                    projectile = laser;
                }
                case "mafuba" -> {
                    KiWaveEntity wave = new KiWaveEntity(level, player);
                    wave.setupKiWave(player, 1.0f, 0.9f, colourIn, colourMid, colourEdge, 1.8f, 2);
                    projectile = wave;
                }
                case "galactic_donut" -> {
                    KiDiskEntity disk = new KiDiskEntity(level, player);
                    disk.setupKiDisk(player, 1.0f, 1.0f, colourIn, colourMid, colourEdge, 1.3f, 2);
                    projectile = disk;
                }
                // The default case covers every technique without its own case, whatever its
                // stored data describes.
                default -> {
                    KiBlastEntity blast = new KiBlastEntity(level, player);
                    blast.setupKiBlast(player, 1.0f, 0.9f, colourIn, colourMid, colourEdge, 0.6f, 2);
                    projectile = blast;
                }
            }
            // Tags the projectile with the id it was fired as, then registers it as owned so sweep
            // can remove it.
            projectile.setTechniqueId(id);
            TestKit.own(player, projectile);
        } catch (RuntimeException e) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "technique.fire.failed", id)
                    .line(Component.m_237113_(e.toString()))
                    .send();
        }

        // Reached only when the try block finished without an exception.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "technique.fired", id)
                .line("technique.fired.what")
                .send();
    }

    /** The nearest live husk the player owns in the same level, to aim a mark at. */
    private static LivingEntity target(ServerPlayer player) {
        // Skips anything that is not a husk, dead husks and husks in another level. It keeps the
        // one with the smallest m_20280_ value against the player; on a tie the earlier one stays.
        // Returns null when no husk qualifies.
        LivingEntity    best = null;
        for (Entity e : TestKit.owned(player)) {
            if (!(e instanceof Husk husk) || !husk.m_6084_()) continue;
            if (husk.m_9236_() != player.m_9236_()) continue;
            if (best == null
                    || husk.m_20280_(player) < best.m_20280_(player)) best = husk;
        }
        return best;
    }

    private static int mark(CommandSourceStack source, ServerPlayer player,
                            int kind, int colour, boolean onSelf) {
        // The "self" form skips the search, so target can be null only when marking a husk.
        Entity target = onSelf ? player : target(player);
        // With no husk owned by the player, the reply suggests spawning one with the technique
        // target command.
        if (target == null) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "technique.mark.none")
                    .line(TestSay.text("technique.mark.none.how",
                            TestSay.test("technique target")))
                    .send();
        }
        /* Send the mark effect around the marked entity for 80 ticks. */
        UltraNetwork.aroundEntity(target,
                new TechniqueFxS2CPacket(target.m_19879_(),
                        kind, 80, colour));
        // kind - 2 recovers the mark name, so kind must stay in the range 2..5 that attach
        // produces.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, onSelf ? "technique.marked.self" : "technique.marked",
                        MARKS[kind - 2])
                .line("technique.marked.what")
                .send();
    }

    /* ---- husk ------------------------------------------------------------ */

    /**
     * Put an AI-less husk {@code distance} blocks in front of the caller, facing them.
     *
     * <p>Owned by the tester, so {@link TestKit#sweep} takes it away.</p>
     */
    private static Husk husk(ServerPlayer player, double distance,
                             boolean invulnerable, double hp) {
        // If the husk cannot be created the method returns null, and both callers turn that into
        // the dummy.failed reply.
        Husk husk = EntityType.f_20458_.m_20615_(player.m_284548_());
        if (husk == null) return null;

        // The husk goes distance blocks along the horizontal look at the player's own height. Its
        // yaw is the player's plus 180 so it faces them; for example, a player yaw of 90 gives
        // 270.
        Vec3  look = ahead(player);
        husk.m_7678_(player.m_20185_() + look.f_82479_ * distance,
                player.m_20186_(),
                player.m_20189_() + look.f_82481_ * distance,
                player.m_146908_() + 180f, 0f);

        /* No AI, so it stays where it was put. */
        husk.m_21557_(true);
        // target passes false and dummy passes its own flag, so only the plain dummy is
        // invulnerable.
        husk.m_20331_(invulnerable);
        husk.m_21530_();

        /* Set max health only when a positive value is asked for. */
        AttributeInstance maxHp = husk.m_21051_(Attributes.f_22276_);
        // hp is 0 for dummies, which keep the default health. target passes 1024. Both max and
        // current health are set so the husk starts full.
        if (hp > 0.0 && maxHp != null) {
            maxHp.m_22100_(hp);
            husk.m_21153_((float) hp);
        }

        // Ownership is registered before the level add. A rejected add returns null, so the caller
        // reports failure.
        TestKit.own(player, husk);
        return player.m_284548_().m_7967_(husk) ? husk : null;
    }

    private static int target(CommandSourceStack source, ServerPlayer player, int distance) {
        // A damageable husk with 1024 health, so it can take many hits before dying.
        Husk husk = husk(player, distance, false, 1024.0);
        if (husk == null) return TestSay.fail(source, "dummy.failed");

        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "technique.target", distance)
                .line(TestSay.text("clear.how", TestSay.test("clear")))
                .send();
    }

    private static int dummy(CommandSourceStack source, ServerPlayer player, boolean invulnerable) {
        // Placed 2.5 blocks ahead with default health; hp 0 skips the health change.
        Husk husk = husk(player, 2.5, invulnerable, 0.0);
        if (husk == null) return TestSay.fail(source, "dummy.failed");

        return TestSay.reply(source)
                .title(TestSay.Tone.OK,
                        invulnerable ? "dummy.hard" : "dummy.soft")
                .line(TestSay.text("clear.how", TestSay.test("clear")))
                .send();
    }

    /* ---- lineup and bystanders ------------------------------------------- */

    /**
     * Resolve an entity type id; without a namespace the known namespaces are tried in order.
     */
    private static EntityType<?> type(String id) {
        // An id with a colon is tried only as written. A bare id is tried under four fixed
        // namespaces in the listed order, and the first one that is registered wins.
        String[] prefixes = id.contains(":") ? new String[] { "" }
                : new String[] { "cysator:", "dragonminez:", "noeabosses:", "minecraft:" };
        for (String prefix : prefixes) {
            // A key that fails to parse comes back null and that prefix is skipped.
            ResourceLocation key = ResourceLocation.m_135820_(prefix + id);
            if (key != null && ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /**
     * Line up whatever the tester names, side by side five blocks ahead, facing them.
     */
    private static int lineUp(CommandSourceStack source, ServerPlayer player, String names) {
        // Splits on runs of whitespace. More than 12 names is refused before anything spawns.
        String[] ids = names.trim().split("\\s+");
        if (ids.length > 12) return TestSay.fail(source, "lineup.many", ids.length);

        ServerLevel level = player.m_284548_();
        Vec3  look  = ahead(player);
        // side is look turned a quarter turn horizontally. For example, a look of (0, 0, 1) gives
        // a side of (-1, 0, 0).
        Vec3  side  = new Vec3(-look.f_82481_, 0.0, look.f_82479_);

        List<String> missing = new ArrayList<>();
        int stood = 0;
        for (int i = 0; i < ids.length; i++) {
            EntityType<?> type = type(ids[i].toLowerCase(Locale.ROOT));
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity == null) {
                missing.add(ids[i]);
                continue;
            }

            /* Side by side, centred on the look line, facing the player. */
            double across = (i - (ids.length - 1) / 2.0) * 1.7;
            // across centres the row on the look line with 1.7 blocks between places. For 3 names
            // it is -1.7, 0 and 1.7; for 4 it is -2.55, -0.85, 0.85 and 2.55. Because the index i
            // includes names that failed, a missing name leaves a gap.
            float  faceUs = player.m_146908_() + 180f;
            entity.m_7678_(
                    player.m_20185_() + look.f_82479_ * 5.0 + side.f_82479_ * across,
                    player.m_20186_(),
                    player.m_20189_() + look.f_82481_ * 5.0 + side.f_82481_ * across,
                    faceUs, 0f);
            // Only mobs get no AI, the extra call and head and body yaw; other entities only get
            // their position and facing.
            if (entity instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_();
                mob.m_5616_(faceUs);
                mob.m_5618_(faceUs);
            }

            // Every lined-up entity is made invulnerable, mob or not.
            entity.m_20331_(true);
            TestKit.own(player, entity);
            // stood counts only entities the level accepted; names that fail to resolve go to
            // missing instead.
            if (level.m_7967_(entity)) stood++;
        }

        // When nothing stood, the failure lists every name that could not be resolved.
        if (stood == 0) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "lineup.none", String.join(", ", missing))
                    .line("lineup.none.how")
                    .send();
        }
        // WARN instead of OK when some names were missing but at least one entity stood.
        return TestSay.reply(source)
                .title(missing.isEmpty() ? TestSay.Tone.OK : TestSay.Tone.WARN,
                        "lineup.done", stood)
                .lineIf(!missing.isEmpty(), "lineup.missing", String.join(", ", missing))
                .line(TestSay.text("clear.how", TestSay.test("clear")))
                .send();
    }

    /**
     * Stand four invulnerable, AI-less iron golems around the player, facing them.
     */
    private static int bystanders(CommandSourceStack source, ServerPlayer player) {
        // The four spots give offsets as {sideways, forward}. {0, 2.2} is 2.2 blocks straight
        // ahead, {3.8, -0.4} is to one side and slightly behind, and {-1.2, -4.6} is behind.
        Vec3  look  = ahead(player);
        Vec3  side  = new Vec3(-look.f_82481_, 0.0, look.f_82479_);

        /* Sideways and forward offsets from the player. */
        double[][] spots = {
                { 0.0,  2.2 }, { 1.6, 3.6 }, { 3.8, -0.4 }, { -1.2, -4.6 },
        };

        int  stood = 0;
        for (double[] spot : spots) {
            EntityType<?> type = EntityType.f_20460_;
            Entity entity = type.m_20615_(player.m_284548_());
            // A spot is skipped when creation gives null or something that is not an iron golem.
            if (!(entity instanceof IronGolem golem)) continue;

            golem.m_7678_(
                    player.m_20185_() + side.f_82479_ * spot[0] + look.f_82479_ * spot[1],
                    player.m_20186_(),
                    player.m_20189_() + side.f_82481_ * spot[0] + look.f_82481_ * spot[1],
                    player.m_146908_() + 180f, 0f);
            golem.m_21557_(true);
            golem.m_20331_(true);
            golem.m_21530_();

            TestKit.own(player, golem);
            // The count reflects only golems the level accepted, so the reply can report fewer
            // than four.
            if (player.m_284548_().m_7967_(golem)) stood++;
        }

        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "bystanders.done", stood)
                .line(TestSay.text("clear.how", TestSay.test("clear")))
                .send();
    }

    /* ---- kit ------------------------------------------------------------- */

    private static int kit(CommandSourceStack source, ServerPlayer player, String what) {
        // Fails when there are no stats or no character on them.
        StatsData stats = stats(player);
        if (stats == null || stats.getCharacter() == null) {
            return TestSay.fail(source, "character.missing");
        }

        /* "restore" puts the character back instead of giving anything. */
        if (what.equals("restore")) {
            // Restores and syncs without calling keepCharacter or changed.
            DevTools.restore(player, stats);
            sync(player);
            return TestSay.ok(source, "kit.restore");
        }

        // keepCharacter runs before any change; its result only decides whether the reply adds the
        // kept note.
        boolean kept = TestKit.keepCharacter(player);
        // Only the four kit literals reach this method, so after "restore" returns, default here
        // always means "techniques".
        int     n    = switch (what) {
            case "skills"  -> DevTools.skills(stats);
            case "mastery" -> DevTools.mastery(stats);
            default        -> DevTools.techniques(stats);
        };
        int placed = n;
        // Records the kit change, then syncs so clients see the new stats.
        TestKit.changed(player, "kit");
        sync(player);

        // The message key is built from what, e.g. "kit.mastery", with the count and race as
        // arguments.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "kit." + what, placed, race(player))
                /* Mention it when the character was saved before the change. */
                .lineIf(kept, "character.kept")
                .send();
    }

    /** Record a rewind point for {@code seconds}. */
    private static int rewindMark(CommandSourceStack source, ServerPlayer player, int seconds) {
        // seconds is 10 for the bare mark form and otherwise 1..60, as checked by the argument.
        TemporalRewind.recordForTest(player, seconds);
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "rewind.marked", seconds)
                .line(TestSay.text("rewind.marked.how", TestSay.test("rewind")))
                .send();
    }
}
