/*
 * Registers test subcommands under "cysator test staff" that drive the angel staff functions on
 * the player who runs the command. Each subcommand gets that player through TestArgs.self. It then
 * calls into the staff classes (AngelStaff, StaffSight, StaffWord, StaffWard, StaffPassage) and
 * reports back through TestSay's reply builder, whose send() result becomes the command result.
 * Paths that change the player call TestKit.keepCharacter or TestKit.keepPlace first, so the
 * report can say whether something was kept. The ready and use paths also call TestKit.changed
 * with "staff" after acting.
 */
package com.cysator.command.test;

import com.cysator.command.TestCommands;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.TemporalRewind;
import com.cysator.divine.staff.Outcome;
import com.cysator.divine.staff.StaffPassage;
import com.cysator.divine.staff.StaffRules;
import com.cysator.divine.staff.StaffSight;
import com.cysator.divine.staff.StaffWard;
import com.cysator.divine.staff.StaffWord;
import com.dragonminez.common.stats.StatsData;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class StaffBranch {

    /**
     * These ids only feed tab suggestions. The word argument does not restrict input, and use
     * resolves every id through AngelStaff.Function.byId, so byId alone decides whether an id is
     * accepted.
     */
    private static final String[] FUNCTIONS = {"insight", "passage", "keeping", "healing", "ward", "stillness", "word", "universe", "restoration", "rewind"};

    private StaffBranch() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var staff = Commands.m_82127_("staff");

        // The choice argument is optional. Without it, use receives an empty string. With it,
        // greedyString takes the rest of the line, spaces included, for example "passage set:0".
        staff.then(Commands.m_82127_("use")
                .then(TestArgs.word("function", FUNCTIONS)
                        .executes(c -> use(c.getSource(), TestArgs.self(c), TestArgs.word(c, "function"), ""))
                        .then(Commands.m_82129_("choice", StringArgumentType.greedyString())
                                .executes(c -> use(c.getSource(), TestArgs.self(c), TestArgs.word(c, "function"),
                                        StringArgumentType.getString(c, "choice"))))));

        // ready clears cooldowns, fills current energy to the maximum, takes a rewind record with
        // 10, and sends the player the same AngelStaff.reply call that use sends, here with an
        // empty id, no message and done set to true.
        staff.then(Commands.m_82127_("ready")
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = TestKit.keepCharacter(p);
                    StaffRules.clearCooldowns(p);
                    StatsData st = StaffRules.stats(p);
                    // When StaffRules.stats returns null, energy is left untouched but the other
                    // steps still run.
                    if (st != null) st.getResources().setCurrentEnergy(st.getMaxEnergy());
                    TemporalRewind.recordForTest(p, 10);
                    TestKit.changed(p, "staff");
                    AngelStaff.reply(p, "", null, true);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "staff.ready").line("staff.ready.what")
                            .lineIf(kept, "character.kept").send();
                }));

        staff.then(Commands.m_82127_("sight")
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    // Sight refuses early without the staff and otherwise targets the player at
                    // themselves.
                    if (!AngelStaff.holdsStaff(p)) return noStaff(c.getSource());
                    StaffSight.beginForTest(p, p);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "staff.sight").line("staff.sight.what").send();
                }));

        staff.then(Commands.m_82127_("word")
                .then(Commands.m_82129_("words", StringArgumentType.greedyString())
                        .executes(c -> {
                            ServerPlayer p = TestArgs.self(c);
                            String words = StaffWord.clean(StringArgumentType.getString(c, "words"));
                            // The emptiness check runs on the cleaned text, so input that
                            // StaffWord.clean reduces to nothing is refused before anything is
                            // delivered; the player is both sender and receiver.
                            if (words.isEmpty()) return TestSay.fail(c.getSource(), "staff.word.empty");
                            StaffWord.deliver(p, p, words);
                            return TestSay.reply(c.getSource())
                                    .title(TestSay.Tone.OK, "staff.word").line("staff.word.what").send();
                        })));

        staff.then(Commands.m_82127_("strike")
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    // A false result means nothing could be struck, and the reply points to
                    // running "staff use ward" first.
                    if (!StaffWard.strikeForTest(p)) {
                        return TestSay.reply(c.getSource())
                                .title(TestSay.Tone.FAIL, "staff.strike.none")
                                .line(TestSay.text("staff.strike.none.how", TestSay.test("staff use ward")))
                                .send();
                    }
                    return TestSay.ok(c.getSource(), "staff.strike");
                }));

        staff.then(Commands.m_82127_("depart")
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    // Departing needs a gathering already in progress, which the hint suggests
                    // starting with "passage set:0" or "passage mark:0".
                    if (!StaffPassage.gathering(p)) {
                        return TestSay.reply(c.getSource())
                                .title(TestSay.Tone.FAIL, "staff.depart.none")
                                .line(TestSay.text("staff.depart.none.how",
                                        TestSay.test("staff use passage set:0"),
                                        TestSay.test("staff use passage mark:0")))
                                .send();
                    }
                    // keepPlace runs before departNow so the kept place is the one from before
                    // moving, and "place.kept" shows only when both the keep and the departure
                    // succeeded.
                    boolean kept = TestKit.keepPlace(p);
                    boolean went = StaffPassage.departNow(p);
                    return TestSay.reply(c.getSource())
                            .title(went ? TestSay.Tone.OK : TestSay.Tone.FAIL,
                                    went ? "staff.departed" : "staff.depart.refused")
                            .lineIf(kept && went, "place.kept").send();
                }));

        // The TESTERS requirement sits on the "test" node, so it gates every staff subcommand
        // added above.
        event.getDispatcher().register(Commands.m_82127_("cysator")
                .then(Commands.m_82127_("test").requires(TestCommands.TESTERS)
                        .then(staff)));
    }

    private static int noStaff(CommandSourceStack source) {
        return TestSay.reply(source)
                .title(TestSay.Tone.FAIL, "staff.nostaff")
                .line(TestSay.text("staff.nostaff.how", TestSay.test("staff")))
                .send();
    }

    /**
     * Checks run in order: unknown id first, then holding the staff, so an unknown id is reported
     * even without a staff. keepCharacter runs before AngelStaff.use so the kept state predates
     * the attempt. The outcome reaches the player through AngelStaff.reply and the command source
     * through TestSay.
     */
    private static int use(CommandSourceStack source, ServerPlayer player, String id, String choice) {
        AngelStaff.Function fn = AngelStaff.Function.byId(id);
        if (fn == null) return TestSay.fail(source, "staff.use.unknown", id);
        if (!AngelStaff.holdsStaff(player)) return noStaff(source);
        boolean kept = TestKit.keepCharacter(player);
        // As the staff page does, the functions that take a world or a body (Restoration,
        // Stillness) get the id given as their target.
        long target = (fn == AngelStaff.Function.RESTORATION || fn == AngelStaff.Function.STILLNESS)
                && choice.strip().matches("-?\\d+") ? Long.parseLong(choice.strip()) : 0L;
        Outcome out = AngelStaff.use(player, fn, choice, target);
        AngelStaff.reply(player, fn.id(), out.message(), out.done());
        TestKit.changed(player, "staff");
        // The function's display name is the key "gui.cysator.angel_staff.fn." plus its id, so a
        // new function needs a matching entry.
        Component name = Component.m_237115_("gui.cysator.angel_staff.fn." + fn.id());
        if (out.done()) {
            return TestSay.reply(source)
                    .title(TestSay.Tone.OK, "staff.use.done", name).line(out.message())
                    .lineIf(kept, "character.kept").send();
        }
        // The refusal hint shows the player's tier from AngelStaffAccess next to fn.tier() and
        // suggests "staff ready" and "angelpath stage 7".
        return TestSay.reply(source)
                .title(TestSay.Tone.FAIL, "staff.use.refused", name).line(out.message())
                .line(TestSay.text("staff.use.refused.how",
                        AngelStaffAccess.tier(player), fn.tier(),
                        TestSay.test("staff ready"), TestSay.test("angelpath stage 7")))
                .lineIf(kept, "character.kept").send();
    }
}
