/*
 * Provides the `kai` test subcommands, which let a tester drive the Kai path on the test character
 * and read its state back in chat. `attach` builds a Brigadier tree whose leaves call one private
 * handler each. Any handler that changes Kai data first calls `keep`, so a snapshot of the
 * player's profile is taken once, before that first change. The static reset hook registered with
 * `TestKit` later restores that snapshot, re-seats a restored rank-5 profile and resends state. It
 * also undoes an addon pretend set through `addon`, tracked by the shared `forced` flag.
 */
package com.cysator.command.test;

import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.UniverseBalance;
import com.cysator.kai.KaiAdmin;
import com.cysator.kai.KaiApi;
import com.cysator.kai.KaiAsk;
import com.cysator.kai.KaiAttire;
import com.cysator.kai.KaiCompat;
import com.cysator.kai.KaiCreations;
import com.cysator.kai.KaiDuties;
import com.cysator.kai.KaiKeepers;
import com.cysator.kai.KaiLessons;
import com.cysator.kai.KaiLinks;
import com.cysator.kai.KaiOptions;
import com.cysator.kai.KaiProfile;
import com.cysator.kai.KaiRank;
import com.cysator.kai.KaiSeats;
import com.cysator.kai.KaiService;
import com.cysator.net.KaiStateS2CPacket;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code kai} test subcommands — drive the Kai path on the test character, and double as the way to
 * SEE the system (every status and every act answers inline). The Kai data is snapshotted on first
 * touch; the hook below puts it back, and clears a forced addon pretend, on reset.
 */
public final class KaiBranch {

    /**
     * Holds one profile snapshot per player UUID. An entry is added only by `keep` and removed
     * only by the reset hook, so it lives from the first changing test command until the next
     * character reset.
     */
    private static final Map<UUID, CompoundTag> KEPT = new HashMap<>();
    /** Set while a test switch is pretending, so reset only undoes ours. */
    private static boolean forced;

    static {
        // Runs on every test reset. The addon pretend is cleared whether or not the character is
        // being reset, while profile restoration needs both the `character` flag and a kept
        // snapshot.
        TestKit.onReset((player, rec, character, done) -> {
            // Only a pretend set by `addon` is undone here; `KaiCompat.force(null)` goes back to
            // automatic detection.
            if (forced) {
                forced = false;
                KaiCompat.force(null);
                done.add(TestSay.text("kai.reset.addon"));
            }
            // A player who never ran a changing `kai` command has no snapshot, so the rest of the
            // hook is skipped for them.
            if (!character || !KEPT.containsKey(player.m_20148_())) return;
            // Removing the entry means the next test command takes a fresh snapshot rather than
            // reusing this one.
            CompoundTag saved = KEPT.remove(player.m_20148_());
            // Drops any seat the test profile held before restoring, so a seat taken during
            // testing does not stay attached to the player.
            KaiSeats.get(player.f_8924_).forget(player.m_20148_());
            KaiProfile.restore(player, saved);
            // a restored rank-5 profile takes its universe's seat again
            int dom = KaiProfile.universe(player);
            // Only rank 5 with a non-zero universe claims a seat. For example, a snapshot at rank
            // 5 in universe 3 retakes seat 3, while rank 4 or universe 0 takes none.
            if (KaiProfile.rank(player) == 5 && dom != 0) {
                KaiSeats.get(player.f_8924_).take(dom, player.m_20148_(), player.m_36316_().getName(),
                        System.currentTimeMillis());
            }
            // After the profile is restored, transient service state is cleared, attire is synced
            // and fresh state is sent, in that order, so the client sees the restored values.
            KaiService.clearTransient(player.m_20148_());
            KaiAttire.sync(player);
            KaiService.sendState(player, false, null);
            done.add(TestSay.text("kai.reset.record"));
        });
    }

    /**
     * Holds only static members and the static reset hook, so it is never instantiated.
     */
    private KaiBranch() {
    }

    /**
     * Adds the whole `kai` literal under `root`. The bare `kai` node runs `status`, and every
     * other branch targets the player from `TestArgs.self`.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> k = Commands.m_82127_("kai")
                .executes(ctx -> status(ctx.getSource(), TestArgs.self(ctx)));

        // The rank argument is limited to 0–6. Without the optional universe argument, `given` is
        // 0, so `rank` falls back to the player's own universe or to 7.
        k.then(Commands.m_82127_("rank")
                .then(Commands.m_82129_("rank", IntegerArgumentType.integer(0, 6))
                        .executes(ctx -> rank(ctx.getSource(), TestArgs.self(ctx),
                                IntegerArgumentType.getInteger(ctx, "rank"), 0))
                        .then(TestArgs.universe()
                                .executes(ctx -> rank(ctx.getSource(), TestArgs.self(ctx),
                                        IntegerArgumentType.getInteger(ctx, "rank"), TestArgs.universe(ctx))))));

        // Only the literals `full` and `empty` exist; there is no numeric energy amount.
        k.then(Commands.m_82127_("energy")
                .then(Commands.m_82127_("full").executes(ctx -> energy(ctx.getSource(), TestArgs.self(ctx), true)))
                .then(Commands.m_82127_("empty").executes(ctx -> energy(ctx.getSource(), TestArgs.self(ctx), false))));

        LiteralArgumentBuilder<CommandSourceStack> duty = Commands.m_82127_("duty");
        // Registers one literal per listed action, named by the lowercased enum name, such as
        // `sow` or `watch`. Each lambda captures its own `a`, so every literal runs its own
        // action.
        for (KaiService.Action a : new KaiService.Action[]{KaiService.Action.SOW, KaiService.Action.RESTOCK,
                KaiService.Action.REGROW, KaiService.Action.GATHER, KaiService.Action.WATCH}) {
            duty.then(Commands.m_82127_(a.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> duty(ctx.getSource(), TestArgs.self(ctx), a)));
        }
        k.then(duty);
        k.then(Commands.m_82127_("worlds").executes(ctx -> worlds(ctx.getSource(), TestArgs.self(ctx))));
        // Rebuild and appeal share `world`, differing only in the action passed with the long
        // world id.
        k.then(Commands.m_82127_("rebuild").then(Commands.m_82129_("world", LongArgumentType.longArg())
                .executes(ctx -> world(ctx.getSource(), TestArgs.self(ctx), KaiService.Action.REBUILD,
                        LongArgumentType.getLong(ctx, "world")))));
        k.then(Commands.m_82127_("appeal").then(Commands.m_82129_("world", LongArgumentType.longArg())
                .executes(ctx -> world(ctx.getSource(), TestArgs.self(ctx), KaiService.Action.APPEAL,
                        LongArgumentType.getLong(ctx, "world")))));

        // opens the Kai screen for the player's universe (universe 7 when none)
        k.then(Commands.m_82127_("menu").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            // `KaiProfile.universe` is read twice; a value of 0 means no universe, so the screen
            // opens for universe 7.
            KaiService.openAt(p, KaiProfile.universe(p) == 0 ? 7 : KaiProfile.universe(p));
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "kai.menu").chatOnly().send();
        }));
        k.then(Commands.m_82127_("npc").executes(ctx -> npc(ctx.getSource(), TestArgs.self(ctx))));

        // The `Boolean` argument is tri-state: true and false force a pretend, and null (`auto`)
        // clears it.
        k.then(Commands.m_82127_("addon")
                .then(Commands.m_82127_("on").executes(ctx -> addon(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> addon(ctx.getSource(), false)))
                .then(Commands.m_82127_("auto").executes(ctx -> addon(ctx.getSource(), null))));

        // `word()` accepts a single unquoted token. `create` checks it against
        // `KaiCreations.known` before anything changes.
        k.then(Commands.m_82127_("create").then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(ctx -> create(ctx.getSource(), TestArgs.self(ctx),
                        StringArgumentType.getString(ctx, "id")))));

        k.then(Commands.m_82127_("requests").executes(ctx -> requests(ctx.getSource(), TestArgs.self(ctx))));
        k.then(Commands.m_82127_("link")
                .then(Commands.m_82127_("force").executes(ctx -> link(ctx.getSource(), TestArgs.self(ctx), true)))
                .then(Commands.m_82127_("break").executes(ctx -> link(ctx.getSource(), TestArgs.self(ctx), false))));
        k.then(Commands.m_82127_("potential").then(Commands.m_82127_("now")
                .executes(ctx -> potential(ctx.getSource(), TestArgs.self(ctx)))));
        // Lessons are limited to 1–3. `lesson` treats 1 differently from 2 and 3.
        k.then(Commands.m_82127_("lesson").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                .executes(ctx -> lesson(ctx.getSource(), TestArgs.self(ctx),
                        IntegerArgumentType.getInteger(ctx, "n")))));
        // The delta is capped at ±50 per call; larger shifts need repeated calls.
        k.then(Commands.m_82127_("balance").then(Commands.m_82129_("delta", IntegerArgumentType.integer(-50, 50))
                .executes(ctx -> balance(ctx.getSource(), TestArgs.self(ctx),
                        IntegerArgumentType.getInteger(ctx, "delta")))));
        // The design and natives values are packed by `design`, not here. Attitude reaches it as
        // the `pressure` parameter.
        k.then(Commands.m_82127_("design").then(Commands.m_82129_("world", LongArgumentType.longArg())
                .then(Commands.m_82129_("design", IntegerArgumentType.integer(0, 5))
                        .then(Commands.m_82129_("natives", IntegerArgumentType.integer(0, 2))
                                .then(Commands.m_82129_("attitude", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> design(ctx.getSource(), TestArgs.self(ctx),
                                                LongArgumentType.getLong(ctx, "world"),
                                                IntegerArgumentType.getInteger(ctx, "design"),
                                                IntegerArgumentType.getInteger(ctx, "natives"),
                                                IntegerArgumentType.getInteger(ctx, "attitude"))))))));
        k.then(Commands.m_82127_("sentence").then(Commands.m_82129_("world", LongArgumentType.longArg())
                .executes(ctx -> sentence(ctx.getSource(), TestArgs.self(ctx),
                        LongArgumentType.getLong(ctx, "world")))));

        // seat acts
        k.then(Commands.m_82127_("leave").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            keep(p);
            // Uses the same `KaiAsk` entry as `create` (kind 0) and `design` (kind 2), here with
            // kind 3, zero numbers and an empty string.
            KaiAsk.perform(p, 3, 0, 0, 0, "");
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "kai.leave").line("kai.leave.how").send();
        }));
        k.then(Commands.m_82127_("retire").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            keep(p);
            // The snapshot is taken before passing on, so a later test reset can bring the rank
            // back.
            KaiService.perform(p, KaiService.Action.PASS_ON, 0);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.INFO, "kai.retire").line("kai.duty.how").send();
        }));
        k.then(Commands.m_82127_("options").executes(ctx -> options(ctx.getSource())));
        k.then(Commands.m_82127_("admin").executes(ctx -> {
            KaiAdmin.open(TestArgs.self(ctx));
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "kai.admin").chatOnly().send();
        }));

        // Unlike the test reset hook, this puts the character at rank 0 in universe 7 through the
        // normal assign path. The snapshot is still kept first, so the earlier profile can be
        // restored later.
        k.then(Commands.m_82127_("reset").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            keep(p);
            KaiService.assign(p, 7, 0);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "kai.reset").line("kai.reset.how").send();
        }));

        root.then(k);
    }

    /**
     * Order matters here: the character is marked kept and changed before the Kai snapshot.
     * `computeIfAbsent` keeps only the first snapshot, so after a rank change followed by an
     * energy change, reset restores the state from before the rank change.
     */
    private static void keep(ServerPlayer player) {
        TestKit.keepCharacter(player);
        TestKit.changed(player, "kai");
        KEPT.computeIfAbsent(player.m_20148_(), id -> KaiProfile.snapshot(player));
    }

    /**
     * Reports status without snapshotting or changing anything. With the addon present it returns
     * only the warning, and no seat or world counts are shown.
     */
    private static int status(CommandSourceStack source, ServerPlayer player) {
        TestSay.Reply r = TestSay.reply(source);
        if (KaiCompat.addonPresent())
            return r.title(TestSay.Tone.WARN, "kai.addon_present").line("kai.addon_present.what").send();

        // A rank of 0 or below means the player is off the path, so only the `kai.none` title is
        // shown. The world-wide counts line is still added.
        int rank = KaiProfile.rank(player);
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        if (rank <= 0) {
            r.title(TestSay.Tone.INFO, "kai.none");
        } else {
            // Energy is rounded for display and shown against the cap for the current rank.
            r.title(TestSay.Tone.INFO, "kai.status", KaiRank.of(rank).title(), Domains.name(KaiProfile.universe(player)),
                    Math.round(KaiService.energy(player)), KaiService.cap(rank));
            r.line("kai.status.deeds", KaiProfile.creation(player), KaiProfile.count(player, "watch"),
                    KaiProfile.count(player, "guide"), KaiProfile.count(player, "rebuild"),
                    KaiProfile.count(player, "appeal"));
        }
        r.line("kai.status.world", seats.seatCount(), seats.rebuilds().size(), seats.spared().size(), seats.appeals().size());
        return r.chatOnly().send();
    }

    private static int rank(CommandSourceStack source, ServerPlayer player, int rank, int given) {
        if (KaiCompat.addonPresent()) return TestSay.fail(source, "kai.addon_present");
        // The universe is chosen in three steps. An explicit non-zero argument wins; otherwise the
        // profile's universe is used, and otherwise 7. For example, given 0 with profile universe
        // 3 gives 3, and with profile universe 0 gives 7.
        int dom = given != 0 ? given : (KaiProfile.universe(player) != 0 ? KaiProfile.universe(player) : 7);
        keep(player);
        // When `assign` refuses, the reply names the current seat holder of that universe, or `?`
        // when `seat` returns null.
        if (!KaiService.assign(player, dom, rank)) {
            KaiSeats.Seat holder = KaiSeats.get(player.f_8924_).seat(dom);
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "kai.rank.refused", Domains.name(dom))
                    .line("kai.rank.refused.why", holder == null ? "?" : holder.name()).send();
        }
        // Rank 0 uses the `kai.rank.none` title, and only rank 5 adds the seat line.
        return TestSay.reply(source).title(TestSay.Tone.OK, rank == 0 ? "kai.rank.none" : "kai.rank",
                KaiRank.of(rank).title(), Domains.name(dom))
                .lineIf(rank == 5, "kai.rank.seat", Domains.name(dom))
                .line("kai.character.kept").send();
    }

    private static int energy(CommandSourceStack source, ServerPlayer player, boolean full) {
        // Unlike the other changing handlers, this does not check for the addon, only that the
        // player is on the path.
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        if (full) KaiService.refill(player);
        else {
            // Emptying writes 0 directly with a game-time value from the server, so state is sent
            // by hand here, while the full branch relies on `refill`.
            KaiProfile.setEnergy(player, 0f, player.f_8924_.m_129783_().m_46467_());
            KaiService.sendState(player, false, null);
        }
        return TestSay.ok(source, full ? "kai.energy.full" : "kai.energy.empty");
    }

    private static int duty(CommandSourceStack source, ServerPlayer player, KaiService.Action action) {
        if (KaiCompat.addonPresent()) return TestSay.fail(source, "kai.addon_present");
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        // Success is judged by comparing deed counts before and after `perform`.
        int before = KaiProfile.deeds(player);
        KaiService.perform(player, action, 0);
        // GATHER and WATCH count as OK even when the deed count does not rise. For example, `sow`
        // with deeds 4 before and 4 after is reported with the INFO tone, but `watch` in the same
        // case is reported as OK.
        boolean counted = KaiProfile.deeds(player) > before
                || action == KaiService.Action.GATHER || action == KaiService.Action.WATCH;
        return TestSay.reply(source).title(counted ? TestSay.Tone.OK : TestSay.Tone.INFO,
                "kai.duty", action.name().toLowerCase(Locale.ROOT)).line("kai.duty.how").send();
    }

    /**
     * Reads worlds from a state view built by `KaiService.view` and changes nothing. Each status
     * becomes a translation key under `gui.cysator.kai.world.`.
     */
    private static int worlds(CommandSourceStack source, ServerPlayer player) {
        int dom = KaiProfile.universe(player) != 0 ? KaiProfile.universe(player) : 7;
        KaiStateS2CPacket s = KaiService.view(player, false, null);
        TestSay.Reply r = TestSay.reply(source).title(TestSay.Tone.INFO, "kai.worlds", Domains.name(dom), s.worlds().size());
        for (KaiStateS2CPacket.WorldView w : s.worlds())
            r.line("kai.worlds.line", w.id(), w.name(), Component.m_237115_("gui.cysator.kai.world." + w.status()));
        return r.chatOnly().send();
    }

    /**
     * The reply is INFO whatever the outcome, since this handler does not check what `perform`
     * did.
     */
    private static int world(CommandSourceStack source, ServerPlayer player, KaiService.Action action, long worldId) {
        if (KaiCompat.addonPresent()) return TestSay.fail(source, "kai.addon_present");
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        KaiService.perform(player, action, worldId);
        return TestSay.reply(source).title(TestSay.Tone.INFO, "kai.world", action.name().toLowerCase(Locale.ROOT))
                .line("kai.duty.how").send();
    }

    private static int npc(CommandSourceStack source, ServerPlayer player) {
        if (KaiCompat.addonPresent()) return TestSay.fail(source, "kai.addon_present");
        // Refuses to spawn while the player is inside any sanctuary, meaning `siteOf` is non-zero.
        if (Sanctuaries.siteOf(player) != 0) return TestSay.fail(source, "kai.npc.sanctuary");
        int dom = KaiProfile.universe(player) != 0 ? KaiProfile.universe(player) : 7;
        // two blocks behind the player, on the horizontal plane
        Vec3 facing = player.m_20154_().m_82542_(1, 0, 1);
        facing = facing.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : facing.m_82541_();
        // Scaling the direction by -2.0 and adding it to the player's position puts the spot two
        // blocks behind.
        Vec3 spot = player.m_20182_().m_82549_(facing.m_82490_(-2.0));
        QuestNPCEntity keeper = KaiKeepers.ensure(player.m_284548_(), dom, spot);
        if (keeper == null) return TestSay.fail(source, "kai.npc.failed");
        // Handing the keeper to `TestKit.own` ties it to this player's test session.
        TestKit.own(player, keeper);
        return TestSay.reply(source).title(TestSay.Tone.OK, "kai.npc", Domains.name(dom)).line("kai.npc.how").send();
    }

    private static int create(CommandSourceStack source, ServerPlayer player, String id) {
        if (KaiCompat.addonPresent()) return TestSay.fail(source, "kai.addon_present");
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        if (!KaiCreations.known(id)) return TestSay.fail(source, "kai.create.unknown");
        keep(player);
        int before = KaiProfile.deeds(player);
        KaiAsk.perform(player, 0, 0, 0, 0, id);
        // As in `duty`, only a rise in deed count reports the creation as made.
        boolean made = KaiProfile.deeds(player) > before;
        return TestSay.reply(source).title(made ? TestSay.Tone.OK : TestSay.Tone.INFO,
                made ? "kai.create.made" : "kai.create.not_made", id).line("kai.duty.how").send();
    }

    /**
     * Read-only listing of duty progress: the streak and best streak, then one line per duty with
     * its have/target counts and `+` when done.
     */
    private static int requests(CommandSourceStack source, ServerPlayer player) {
        TestSay.Reply r = TestSay.reply(source).title(TestSay.Tone.INFO, "kai.requests",
                KaiDuties.streak(player), KaiDuties.bestStreak(player));
        for (KaiDuties.View v : KaiDuties.views(player))
            r.line("kai.requests.line", v.id(), v.have(), v.target(), v.done() ? "+" : "-");
        return r.chatOnly().send();
    }

    private static int link(CommandSourceStack source, ServerPlayer player, boolean add) {
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        KaiSeats seats = KaiSeats.get(player.f_8924_);
        if (add) {
            int dom = KaiProfile.universe(player);
            // Falls back to the literal `the God` when `Domains.of` has no entry for the universe,
            // including universe 0.
            String name = Domains.of(dom) == null ? "the God" : Domains.of(dom).god().name();
            // Builds a link from the player's universe, UUID, profile name and a current
            // timestamp, leaving its fourth field null.
            seats.putLink(new KaiSeats.Link(dom, player.m_20148_(), player.m_36316_().getName(),
                    null, name, System.currentTimeMillis()));
            KaiService.sendState(player, false, null);
            return TestSay.reply(source).title(TestSay.Tone.OK, "kai.link.forced", name).line("kai.link.how").send();
        }
        // Removal is keyed only by player UUID. State is sent on both paths so the client reflects
        // the change.
        seats.removeLink(player.m_20148_());
        KaiService.sendState(player, false, null);
        return TestSay.ok(source, "kai.link.broken");
    }

    private static int potential(CommandSourceStack source, ServerPlayer player) {
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        // Passes the same player as both arguments to awaken their own potential immediately.
        KaiLinks.awakenNow(player, player);
        return TestSay.reply(source).title(TestSay.Tone.OK, "kai.potential").line("kai.potential.how").send();
    }

    private static int lesson(CommandSourceStack source, ServerPlayer player, int n) {
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        // lesson 1 runs the calm act directly and is never refused; only lessons 2 and 3 can be refused.
        Component refusal = n == 1 ? null : KaiLessons.begin(player, n);
        if (n == 1) KaiService.perform(player, KaiService.Action.CALM, 0);
        KaiService.sendState(player, false, refusal);
        return TestSay.reply(source).title(refusal == null ? TestSay.Tone.OK : TestSay.Tone.WARN,
                refusal == null ? "kai.lesson" : "kai.lesson.refused", n).line("kai.duty.how").send();
    }

    private static int balance(CommandSourceStack source, ServerPlayer player, int delta) {
        int dom = KaiProfile.universe(player) != 0 ? KaiProfile.universe(player) : 7;
        // `add` returns the new balance, which is rounded for display. This handler does not call
        // `keep`, so this branch's reset hook does not undo a balance change.
        double now = UniverseBalance.get(player.f_8924_).add(dom, delta, "test", player.m_36316_().getName());
        return TestSay.reply(source).title(TestSay.Tone.OK, "kai.balance", Domains.name(dom), Math.round(now)).send();
    }

    private static int design(CommandSourceStack source, ServerPlayer player, long worldId, int design, int natives, int pressure) {
        if (KaiProfile.rank(player) <= 0) return TestSay.fail(source, "kai.not_on_path");
        keep(player);
        // Packs natives into the low four bits and attitude above them. For example, natives 2 and
        // attitude 1 give 2 | (1 << 4) = 18. Both arguments are capped at 2, so the fields never
        // overlap.
        KaiAsk.perform(player, 2, worldId, design, natives | (pressure << 4), "");
        return TestSay.reply(source).title(TestSay.Tone.INFO, "kai.world", "design").line("kai.duty.how").send();
    }

    private static int sentence(CommandSourceStack source, ServerPlayer player, long worldId) {
        int dom = KaiProfile.universe(player) != 0 ? KaiProfile.universe(player) : 7;
        // Announces a sentence named after the id, for example `Test World 42`, due 5 × 60,000 ms,
        // that is five minutes, from now. Neither rank nor addon is checked.
        KaiApi.sentenceAnnounced(player.f_8924_, dom, worldId, "Test World " + worldId,
                System.currentTimeMillis() + 5 * 60_000L, "the test");
        return TestSay.reply(source).title(TestSay.Tone.OK, "kai.sentence").line("kai.sentence.how").send();
    }

    /**
     * Lists every option spec with its current and default value, then the closed list joined with
     * commas, along with the options file name. Nothing is changed.
     */
    private static int options(CommandSourceStack source) {
        TestSay.Reply r = TestSay.reply(source).title(TestSay.Tone.INFO, "kai.options",
                KaiOptions.file().getFileName().toString());
        for (KaiOptions.Spec s : KaiOptions.SPECS)
            r.line("kai.options.line", s.key(), KaiOptions.get(s.key()), s.def());
        r.line("kai.options.closed", String.join(", ", KaiOptions.closedList()));
        return r.chatOnly().send();
    }

    /** Pretend the addon is loaded (or clear the pretend with {@code auto}). */
    private static int addon(CommandSourceStack source, Boolean pretend) {
        // `forced` is true after `on` or `off` and false after `auto`, so the reset hook clears
        // only a pretend set here.
        KaiCompat.force(pretend);
        forced = pretend != null;
        return TestSay.reply(source).title(pretend == null ? TestSay.Tone.OK : TestSay.Tone.WARN,
                pretend == null ? "kai.addon.auto" : (pretend ? "kai.addon.on" : "kai.addon.off"))
                .line("kai.addon.how").send();
    }

    private static final class KaiCompatForced {
        private static boolean set;
        static boolean on() { return set; }
    }
}
