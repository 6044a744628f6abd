/*
 * Builds the "raid" test command tree, with a "noea" branch that creates, starts, leaves and opens
 * arena raids through RaidService, and a "dmz" branch that starts, stops and inspects RaidManager
 * raids around the player. Every executor takes the acting player from TestArgs.self and replies
 * through TestSay. A static block registers a TestKit stop hook. The hook leaves an arena raid
 * when the player stands in the arena dimension. It cancels a nearby DMZ raid only when
 * DMZ_STARTED shows this class started one for that player; dmzStart adds to that set, and dmzStop
 * and the hook remove from it.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.raid.RaidArena;
import com.butterjaffa.noeabosses.raid.RaidBoss;
import com.butterjaffa.noeabosses.raid.RaidDifficulty;
import com.butterjaffa.noeabosses.raid.RaidNetwork;
import com.butterjaffa.noeabosses.raid.RaidService;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidManager;
import com.dragonminez.server.world.raid.RaidTypes;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class RaidBranch {

    /**
     * Block radius for finding or cancelling a raid around the player's position; the stop hook,
     * dmzStop and dmzInfo all use it, so they look at the same area.
     */
    private static final double DMZ_RANGE = 128;
    /**
     * Looked up at command time, so a missing item gives a failure reply instead of an exception.
     */
    private static final ResourceLocation CORE = ResourceLocation.fromNamespaceAndPath("noeabosses", "legendary_core");
    /**
     * Lets the stop hook cancel only raids this class started; nothing in this class removes an
     * entry on logout, only dmzStop and the hook do.
     */
    private static final Set<UUID> DMZ_STARTED = new HashSet<>();

    static {
        // Each action the hook undoes appends one message to the undone list, and TestKit reports
        // that list.
        TestKit.onStop((player, undone) -> {
            if (inNoeaRaid(player)) {
                // LEAVE uses no boss choice here, so it gets the same STANDARD/BROLY pair as
                // noeaLeave.
                request(player, RaidNetwork.Action.LEAVE, RaidDifficulty.STANDARD, RaidBoss.BROLY);
                undone.add(TestSay.text("stopped.noea_raid"));
            }
            // remove runs first in the &&, so the flag is cleared even when no raid is in range,
            // and players who never started a raid never trigger cancelNearbyRaid.
            if (DMZ_STARTED.remove(player.m_20148_())
                    && RaidManager.cancelNearbyRaid(player.m_284548_(), player.m_20183_(), DMZ_RANGE)) {
                undone.add(TestSay.text("stopped.dmz_raid"));
            }
        });
    }

    private RaidBranch() {
    }

    /**
     * Adds one node per RaidBoss constant with its lowercase name, each with one child per
     * RaidDifficulty. For example, BROLY with STANDARD gives "raid noea broly standard", and a
     * bare "raid noea broly" also means STANDARD.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> noea = Commands.m_82127_("noea");
        for (RaidBoss boss : RaidBoss.values()) {
            LiteralArgumentBuilder<CommandSourceStack> branch = (LiteralArgumentBuilder<CommandSourceStack>) Commands.m_82127_(boss.name().toLowerCase(Locale.ROOT))
                    .executes(context -> create(context.getSource(), TestArgs.self(context), boss, RaidDifficulty.STANDARD));
            for (RaidDifficulty difficulty : RaidDifficulty.values()) {
                branch.then(Commands.m_82127_(difficulty.name().toLowerCase(Locale.ROOT))
                        .executes(context -> create(context.getSource(), TestArgs.self(context), boss, difficulty)));
            }
            noea.then(branch);
        }
        noea.then(Commands.m_82127_("start").executes(context -> noeaStart(context.getSource(), TestArgs.self(context))));
        noea.then(Commands.m_82127_("leave").executes(context -> noeaLeave(context.getSource(), TestArgs.self(context))));
        noea.then(Commands.m_82127_("menu").executes(context -> {
            RaidService.open(TestArgs.self(context));
            return TestSay.ok(context.getSource(), "raid.noea.menu");
        }));
        noea.then(Commands.m_82127_("core").executes(context -> core(context.getSource(), TestArgs.self(context))));

        LiteralArgumentBuilder<CommandSourceStack> dmz = Commands.m_82127_("dmz");
        // With no type word, start defaults to "saiyan_assault"; the typed word is suggested from
        // RaidTypes.ids and validated again in dmzStart.
        dmz.then(Commands.m_82127_("start")
                .executes(context -> dmzStart(context.getSource(), TestArgs.self(context), "saiyan_assault"))
                .then(TestArgs.word("type", RaidTypes::ids)
                        .executes(context -> dmzStart(context.getSource(), TestArgs.self(context), TestArgs.word(context, "type")))));
        dmz.then(Commands.m_82127_("stop").executes(context -> dmzStop(context.getSource(), TestArgs.self(context))));
        dmz.then(Commands.m_82127_("info").executes(context -> dmzInfo(context.getSource(), TestArgs.self(context))));

        root.then(Commands.m_82127_("raid").then(noea).then(dmz));
    }

    /**
     * Arena membership is judged only by dimension: any player in RaidArena.KEY counts as in a
     * noea raid.
     */
    private static boolean inNoeaRaid(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(RaidArena.KEY);
    }

    private static void request(ServerPlayer player, RaidNetwork.Action action, RaidDifficulty difficulty,
                                RaidBoss boss) {
        // The NoeaRaidRequestTick entry is cleared before every request, whatever the action.
        player.getPersistentData().m_128473_("NoeaRaidRequestTick");
        RaidService.request(player, new RaidNetwork.Request(action, difficulty, null, boss));
    }

    /**
     * Checks run in this order: already in the arena, creative or spectator mode, then busy with
     * another test. Only after all three pass is CREATE sent. Each branch returns TestSay's result
     * as the command result.
     */
    private static int create(CommandSourceStack source, ServerPlayer player, RaidBoss boss, RaidDifficulty difficulty) {
        if (inNoeaRaid(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "raid.noea.already")
                    .line(TestSay.text("raid.noea.already.how", TestSay.test("raid noea start"),
                            TestSay.test("raid noea leave")))
                    .send();
        }
        if (player.m_7500_() || player.m_5833_()) {
            return TestSay.fail(source, "raid.noea.mode");
        }
        if (TestKit.busy(player) != null) {
            // busy is queried a second time here for the message; any non-null value means the
            // player is occupied.
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "busy.title").line(TestKit.busy(player)).send();
        }
        request(player, RaidNetwork.Action.CREATE, difficulty, boss);
        // Success is judged after the fact by whether the request has already put the player in
        // the arena; if the move happens later, this reports refusal.
        if (!inNoeaRaid(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "raid.noea.refused", boss.title)
                    .line("raid.noea.refused.why").send();
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "raid.noea.created", boss.title, difficulty.title)
                .line(TestSay.text("raid.noea.created.how", TestSay.test("raid noea start"),
                        TestSay.test("raid noea leave")))
                .send();
    }

    /**
     * START is sent only from inside the arena; its boss and difficulty are the same fixed pair
     * used for LEAVE.
     */
    private static int noeaStart(CommandSourceStack source, ServerPlayer player) {
        if (!inNoeaRaid(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "raid.noea.none")
                    .line(TestSay.text("raid.noea.none.how", TestSay.test("raid noea broly")))
                    .send();
        }
        request(player, RaidNetwork.Action.START, RaidDifficulty.STANDARD, RaidBoss.BROLY);
        return TestSay.reply(source).title(TestSay.Tone.OK, "raid.noea.started").line("raid.noea.started.leader").send();
    }

    private static int noeaLeave(CommandSourceStack source, ServerPlayer player) {
        // Captured before the request, because a successful LEAVE takes the player out of the
        // arena. LEAVE is sent either way; only the reply differs.
        boolean was = inNoeaRaid(player);
        request(player, RaidNetwork.Action.LEAVE, RaidDifficulty.STANDARD, RaidBoss.BROLY);
        return was ? TestSay.ok(source, "raid.noea.left") : TestSay.info(source, "raid.noea.left.none");
    }

    private static int core(CommandSourceStack source, ServerPlayer player) {
        // containsKey guards the lookup, so an unregistered id becomes null and yields the
        // "missing" reply.
        Item item = ForgeRegistries.ITEMS.containsKey(CORE)
                ? (Item) ForgeRegistries.ITEMS.getValue(CORE) : null;
        if (item == null) {
            return TestSay.fail(source, "raid.noea.core.missing");
        }
        // A player who already holds one gets an info reply and no second copy.
        if (player.m_150109_().m_36063_(new ItemStack(item))) {
            return TestSay.info(source, "raid.noea.core.have");
        }
        // A false result from the inventory add is reported as a full inventory.
        if (!player.m_150109_().m_36054_(new ItemStack(item))) {
            return TestSay.fail(source, "inventory.full");
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "raid.noea.core.given").line("raid.noea.core.how").send();
    }

    private static int dmzStart(CommandSourceStack source, ServerPlayer player, String type) {
        // Unknown types are rejected with the full list of valid ids joined by ", ".
        if (!RaidTypes.contains(type)) {
            return TestSay.fail(source, "raid.dmz.unknown", type, String.join(", ", RaidTypes.ids()));
        }
        Raid raid = RaidManager.startRaid(player.m_284548_(), player.m_20183_(), player, type);
        // A null raid means RaidManager refused to start one, and nothing is recorded.
        if (raid == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "raid.dmz.refused", type)
                    .line("raid.dmz.refused.why").send();
        }
        // Recorded only after a successful start, so the stop hook never cancels a raid this
        // player did not start here.
        DMZ_STARTED.add(player.m_20148_());
        return TestSay.reply(source).title(TestSay.Tone.OK, "raid.dmz.started", type)
                .line(TestSay.text("raid.dmz.started.how", TestSay.test("raid dmz stop"))).send();
    }

    private static int dmzStop(CommandSourceStack source, ServerPlayer player) {
        // The flag is cleared first. The cancel still covers any raid within DMZ_RANGE, including
        // one this player did not start.
        DMZ_STARTED.remove(player.m_20148_());
        return RaidManager.cancelNearbyRaid(player.m_284548_(), player.m_20183_(), DMZ_RANGE)
                ? TestSay.ok(source, "raid.dmz.stopped") : TestSay.info(source, "raid.dmz.none");
    }

    private static int dmzInfo(CommandSourceStack source, ServerPlayer player) {
        Raid raid = RaidManager.findNearbyRaid(player.m_284548_(), player.m_20183_(), DMZ_RANGE);
        if (raid == null) {
            return TestSay.info(source, "raid.dmz.none");
        }
        // Reports status lowercased, current wave, participant count and the raid centre's x, y
        // and z.
        return TestSay.reply(source).title(TestSay.Tone.INFO, "raid.dmz.info",
                String.valueOf(raid.getStatus()).toLowerCase(Locale.ROOT), raid.getCurrentWave(),
                raid.getParticipants().size(), raid.getCenter().m_123341_(), raid.getCenter().m_123342_(),
                raid.getCenter().m_123343_()).send();
    }
}
