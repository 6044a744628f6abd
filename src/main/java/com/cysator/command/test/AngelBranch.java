/*
 * Builds the "angel" branch of the test command, whose leaves act on the calling player and drive
 * the Angel career, teaching, arts, post and report code directly. Handlers that change state call
 * keep first; it saves the career and the persisted "cysator_angel_path" compound into KEPT and
 * KEPT_PATH once per player UUID. The reset hook registered in the static block writes those
 * snapshots back, clears teaching, arts and guard state, and sends the player a refresh. Most
 * changing handlers end with AngelService.send(player, null, -1, false) so the player's view picks
 * up the change.
 */
package com.cysator.command.test;

import com.cysator.angelpath.AngelArts;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelCareer;
import com.cysator.angelpath.AngelGuard;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.AngelService;
import com.cysator.angelpath.AngelTable;
import com.cysator.angelpath.AngelTeaching;
import com.cysator.divine.staff.StaffRules;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code angel} test branch: rank, dishes, teaching, arts, post and reports of an Angel career
 * set by hand, with the career and angel path put back when the test resets.
 */
public final class AngelBranch {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private AngelBranch() {
    }

    /** Career and angel path as they were before a test first changed them, restored on reset. */
    private static final Map<UUID, CompoundTag> KEPT = new HashMap<>();
    /**
     * Holds the path compound only for players who had one when first kept; a missing entry tells
     * the reset hook to leave the key removed rather than write one back.
     */
    private static final Map<UUID, CompoundTag> KEPT_PATH = new HashMap<>();

    static {
        // The hook runs on every test reset but does nothing unless the character flag is set and
        // a snapshot exists for this player, so players this branch never touched are left alone.
        TestKit.onReset((player, record, character, done) -> {
            if (!character || !KEPT.containsKey(player.m_20148_())) return;
            // The snapshot is removed, not just read, so the first change in the next test takes a
            // fresh one; a snapshot without a "career" entry restores with null.
            CompoundTag tag = KEPT.remove(player.m_20148_());
            AngelCareer.restore(player, tag.m_128441_("career") ? tag.m_128469_("career") : null);

            // The current path key is always dropped before the kept one is put back, so a path
            // created during the test does not survive when none was kept; the edited compound is
            // then stored back under "PlayerPersisted".
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            CompoundTag path = KEPT_PATH.remove(player.m_20148_());
            persisted.m_128473_("cysator_angel_path");
            if (path != null) persisted.m_128365_("cysator_angel_path", path.m_6426_());
            player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // These clear calls take no player argument, so nothing here limits what they drop to
            // this player.
            AngelArts.clear();
            AngelTeaching.clear();
            AngelGuard.clear();

            // Same refresh call the handlers use after a change; the reset line is then added to
            // the hook's done list.
            AngelService.send(player, null, -1, false);
            done.add(TestSay.text("angel.reset"));
        });
    }

    /**
     * The bare "angel" literal shows the status; every leaf acts on the player from TestArgs.self,
     * and the finished branch is added to the given test builder.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        LiteralArgumentBuilder<CommandSourceStack> angel = Commands.<CommandSourceStack>m_82127_("angel")
                .executes(c -> status(c.getSource(), TestArgs.self(c)));

        // Brigadier rejects ranks outside 0 to 3 before rank runs.
        angel.then(Commands.<CommandSourceStack>m_82127_("rank")
                .then(Commands.m_82129_("rank", IntegerArgumentType.integer(0, 3))
                        .executes(c -> rank(c.getSource(), TestArgs.self(c), IntegerArgumentType.getInteger(c, "rank")))));

        // Adds test dishes to the career by hand.
        angel.then(Commands.<CommandSourceStack>m_82127_("dishes")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(0, 60))
                        .executes(c -> dishes(c.getSource(), TestArgs.self(c), IntegerArgumentType.getInteger(c, "count")))));

        // Starts a lesson between the caller and the given student directly.
        angel.then(Commands.<CommandSourceStack>m_82127_("teach")
                .then(Commands.m_82129_("student", EntityArgument.m_91466_())
                        .executes(c -> teach(c.getSource(), TestArgs.self(c), EntityArgument.m_91474_(c, "student")))));

        // Advances the running lesson by one step.
        angel.then(Commands.<CommandSourceStack>m_82127_("step")
                .executes(c -> step(c.getSource(), TestArgs.self(c))));

        // One child per AngelArts.Art value, using its id() as the literal; each lambda captures
        // its own loop value, so every leaf is bound to a single art.
        LiteralArgumentBuilder<CommandSourceStack> art = Commands.m_82127_("art");
        for (AngelArts.Art one : AngelArts.Art.values()) {
            art.then(Commands.m_82127_(one.id()).executes(c -> art(c.getSource(), TestArgs.self(c), one)));
        }
        angel.then(art);

        // The universe number comes from the shared TestArgs.universe argument.
        angel.then(Commands.<CommandSourceStack>m_82127_("post")
                .then(TestArgs.universe().executes(c -> post(c.getSource(), TestArgs.self(c), TestArgs.universe(c)))));

        angel.then(Commands.<CommandSourceStack>m_82127_("report")
                .executes(c -> report(c.getSource(), TestArgs.self(c))));

        // Without a page the menu opens page 1; an explicit page may be 0 to 5.
        angel.then(Commands.<CommandSourceStack>m_82127_("menu")
                .executes(c -> menu(c.getSource(), TestArgs.self(c), 1))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(0, 5))
                        .executes(c -> menu(c.getSource(), TestArgs.self(c), IntegerArgumentType.getInteger(c, "page")))));

        // keep runs before erase so the erased career is still in the snapshot; this leaf only
        // erases, and the old career returns through the test reset hook.
        angel.then(Commands.<CommandSourceStack>m_82127_("reset").executes(c -> {
            ServerPlayer player = TestArgs.self(c);
            keep(player);
            AngelCareer.erase(player);
            AngelService.send(player, null, -1, false);
            return TestSay.reply(c.getSource()).title(TestSay.Tone.OK, "angel.reset").line("angel.rank.kept").send();
        }));

        test.then(angel);
    }

    /**
     * Saves the character, the career and the angel path once, before the test first changes them.
     */
    private static void keep(ServerPlayer player) {
        // keepCharacter and changed run on every call, but the snapshot is taken only the first
        // time, so several changes in one test all roll back to the state before the first.
        TestKit.keepCharacter(player);
        TestKit.changed(player, "angel");
        if (!KEPT.containsKey(player.m_20148_())) {
            CompoundTag keep = new CompoundTag();
            // When snapshot returns null the saved tag has no "career" key, and the reset hook
            // passes null to AngelCareer.restore.
            CompoundTag career = AngelCareer.snapshot(player);
            if (career != null) keep.m_128365_("career", career);
            KEPT.put(player.m_20148_(), keep);
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            // The path is saved only if the key exists; otherwise KEPT_PATH has no entry and reset
            // leaves the key removed.
            if (persisted.m_128441_("cysator_angel_path")) KEPT_PATH.put(player.m_20148_(), persisted.m_128469_("cysator_angel_path").m_6426_());
        }
    }

    /**
     * Reads only, so it calls no keep; a post of 0 shows "none", any other value n shows "Universe
     * n", e.g. post 7 gives "Universe 7".
     */
    private static int status(CommandSourceStack source, ServerPlayer player) {
        return TestSay.reply(source)
                .title(TestSay.Tone.INFO, "angel.status",
                        AngelPath.stage(player),
                        AngelCareer.rankName(AngelCareer.rank(player)),
                        AngelCareer.dishCount(player),
                        AngelTable.stepName(AngelTable.step(player)),
                        AngelCareer.post(player) == 0 ? "none" : "Universe " + AngelCareer.post(player))
                .line("angel.status.service",
                        AngelCareer.taught(player), AngelCareer.students(player),
                        AngelCareer.reports(player), AngelCareer.visits(player))
                .chatOnly()
                .send();
    }

    private static int rank(CommandSourceStack source, ServerPlayer player, int rank) {
        keep(player);
        // The path is finished whenever its stage is below 7, whatever the rank: rank 0 with stage
        // 3 still runs finish, while stage 7 or higher is never changed here.
        if (rank > 0 || AngelPath.stage(player) < 7) {
            if (AngelPath.stage(player) < 7) AngelPath.finish(player);
        }
        // The refresh and attire sync run after setRank so both see the new rank.
        AngelCareer.setRank(player, rank);
        AngelService.send(player, null, -1, false);
        AngelAttire.sync(player);
        return TestSay.reply(source).title(TestSay.Tone.OK, "angel.rank", rank, AngelCareer.rankName(rank)).line("angel.rank.kept").send();
    }

    private static int dishes(CommandSourceStack source, ServerPlayer player, int count) {
        keep(player);
        // Ids run from "cysator:test_dish_0" up, so count 3 adds test_dish_0 to test_dish_2, and
        // a second call reuses the same ids; the reply shows the resulting dish count and table
        // step.
        for (int i = 0; i < count; i++) {
            AngelCareer.addDish(player, "cysator:test_dish_" + i);
        }
        AngelService.send(player, null, -1, false);
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "angel.dishes", AngelCareer.dishCount(player), AngelTable.step(player))
                .line("angel.rank.kept")
                .send();
    }

    /**
     * keep runs before the checks, so a refused attempt still marks the teacher as changed for
     * reset.
     */
    private static int teach(CommandSourceStack source, ServerPlayer teacher, ServerPlayer student) {
        keep(teacher);
        // A teacher below rank 1 is refused, and so is a player naming themselves as student.
        if (AngelCareer.rank(teacher) < 1) return TestSay.fail(source, "angel.none");
        if (teacher == student) return TestSay.reply(source).title(TestSay.Tone.FAIL, "angel.teach.refused",
                Component.m_237115_("angelpath.cysator.teach.refuse.nobody")).send();

        // Any running lesson is cleared first so only the new pair's lesson is active.
        AngelTeaching.clear();
        AngelTeaching.startForTest(teacher, student);
        return TestSay.reply(source).title(TestSay.Tone.OK, "angel.teach", teacher.m_5446_(), student.m_5446_()).send();
    }

    /**
     * Advances the running lesson by one step and reports its lesson and progress.
     */
    private static int step(CommandSourceStack source, ServerPlayer player) {
        // Calls no keep; the reported progress is a fraction scaled to a percent and rounded, e.g.
        // 0.375 becomes Math.round(37.5F) = 38.
        AngelTeaching.stepForTest(player.f_8924_);
        AngelTeaching.Status status = AngelTeaching.status(player);
        return TestSay.ok(source, "angel.teach.step", status.lesson(), Math.round(status.progress() * 100.0F));
    }

    private static int art(CommandSourceStack source, ServerPlayer player, AngelArts.Art art) {
        keep(player);
        // Cooldowns are cleared so arts can be used back to back.
        StaffRules.clearCooldowns(player);
        // The Component returned by use is shown as the art's result in the reply.
        Component said = AngelArts.use(player, art);
        return TestSay.reply(source).title(TestSay.Tone.INFO, "angel.art", art.title(), said).chatOnly().send();
    }

    private static int post(CommandSourceStack source, ServerPlayer player, int universe) {
        keep(player);
        // The post is set with the current wall-clock time in milliseconds.
        AngelCareer.setPost(player, universe, System.currentTimeMillis());
        AngelService.send(player, null, -1, false);
        return TestSay.reply(source).title(TestSay.Tone.OK, "angel.post", universe).line("angel.rank.kept").send();
    }

    private static int report(CommandSourceStack source, ServerPlayer player) {
        keep(player);
        // Before filing, the report time is set to 0 and the post is touched at the current time,
        // so the filing runs against these values instead of the player's own.
        AngelCareer.setReportAt(player, 0L);
        AngelCareer.touchPost(player, System.currentTimeMillis());
        // file returns null when the report goes through and a Component otherwise; that value is
        // passed to the refresh and picks an OK or FAIL title.
        Component said = AngelGuard.file(player);
        AngelService.send(player, said, -1, false);
        return TestSay.reply(source)
                .title(said == null ? TestSay.Tone.OK : TestSay.Tone.FAIL, "angel.report", said == null ? Component.m_237115_("angelpath.cysator.report.filed") : said)
                .send();
    }

    /**
     * Changes nothing, so no keep; it sends the requested page with the flag set, then the path
     * state, and echoes the page number in the chat reply.
     */
    private static int menu(CommandSourceStack source, ServerPlayer player, int page) {
        AngelService.send(player, null, page, true);
        AngelPath.sendState(player, true, null);
        return TestSay.reply(source).title(TestSay.Tone.OK, "angel.menu", String.valueOf(page).toLowerCase(Locale.ROOT)).chatOnly().send();
    }
}
