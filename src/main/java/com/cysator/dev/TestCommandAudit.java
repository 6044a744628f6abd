/*
 * Drives an in-game audit of the test commands as one fixed script of steps handed to a Sink. Each
 * step pairs a wait in ticks and an optional screenshot name with an optional server-side action
 * on the player and a client-side action. Most client actions type a command as the player would,
 * and some open chat so the answer shows. Server actions set up the character and log state after
 * the commands that change it. The script depends on steps running in the order written: events
 * start before they are won, the console entry is chosen before the console opens, and the kit is
 * reset last.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.TestConsoleScreen;
import com.cysator.client.cutscene.Scenes;
import com.cysator.command.test.CinemaBranch;
import com.cysator.command.test.TestKit;
import com.cysator.world.WorldEvents;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * The Test Commands pass: the {@code /dmzu test} sub-commands are run for real, and the Test Console is
 * opened and walked through its sections and GUI scales, with the server state logged after the steps
 * that change it.
 */
public final class TestCommandAudit {

    private TestCommandAudit() {
    }

    /** Sends a command line (without a leading '/') to the server as an unsigned command. */
    private static void type(String line) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the line is dropped without notice, so a step run before the player
        // exists types nothing.
        if (mc.f_91074_ != null) {
            // The line is sent as typed, without a leading slash, so a bad command reaches the
            // server and its answer shows in chat rather than failing here.
            mc.f_91074_.f_108617_.m_246623_(line);
        }
    }

    /** Sets the GUI scale and logs what the window actually gives, so the shot states it. */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        // The option is applied before the window size is read, so the log reports the scale
        // actually in force; a small window may give less than was asked.
        mc.m_5741_();
        CysaTor.LOGGER.info("[Audit] testcmds: GUI scale {} asked for, the window ({} x {}) gives {}",
                guiScale, mc.m_91268_().m_85443_(), mc.m_91268_().m_85444_(), (int) mc.m_91268_().m_85449_());
    }

    /** Opens an empty vanilla chat box, so the command output in chat is on screen. */
    private static void chat() {
        Minecraft.m_91087_().m_91152_(new ChatScreen(""));
    }

    /** Closes whatever screen is open, back to the world. */
    private static void close() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** The race the character stands on right now, read off the capability; "?" without one. */
    private static String race(ServerPlayer player) {
        // A capability with a null race name yields "null" through String.valueOf, which differs
        // from the "?" logged when the player has no capability.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map((StatsData stats) -> String.valueOf(stats.getCharacter().getRaceName())).orElse("?");
    }

    public static void script(Sink s) {
        // The set: a human character on the Stage, in survival, invulnerable and opped, with the test kit
        // reset; the camera in first person at fov 70. Every cutscene temper is also checked once against
        // the scene kind it would actually play.
        s.step(30, null, p -> {
            AuditServer.character(p, "human", "male", 0);
            AuditServer.stage(p);
            AuditServer.field(p);
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            TestKit.reset(p, true);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(null);
            // The HUD flag is cleared here and set again in the last step.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            // Each temper gives the expected kind at index 0 and the three inputs to Scenes.kindOf
            // at 1 to 3; the result is lower-cased in the root locale before the string compare.
            for (String[] temper : CinemaBranch.tempers()) {
                String made = String.valueOf(Scenes.kindOf(temper[1], temper[2], temper[3])).toLowerCase(Locale.ROOT);
                // A mismatch is only logged as an error, so the script goes on and every temper is
                // checked.
                if (!made.equals(temper[0])) {
                    CysaTor.LOGGER.error("[Audit] test cutscene {} would play the {} scene ({} / {} / {})", temper[0], made, temper[1], temper[2], temper[3]);
                }
            }
        });

        // The listing of everything there is to test.
        s.step(24, "testcmds_list", null, () -> {
            type("dmzu test list");
            chat();
        });

        // The listing of the events branch on its own.
        s.step(24, "testcmds_list_events", null, () -> {
            type("dmzu test list events");
            chat();
        });
        // Closes the chat left open by the listings, so the event shots show the world.
        s.step(8, null, null, TestCommandAudit::close);

        // An invasion event started, a wave of it, then the win.
        s.step(26, "testcmds_event_started", null, () -> type("cysator test event invasion"));
        // The empty action only waits, so this shot catches the invasion some ticks after its
        // start.
        s.step(110, "testcmds_event_wave", null, () -> {
        });
        s.step(20, "testcmds_event_win", null, () -> type("dmzu test event win"));

        // A second event while one is running, where, the event status, the stop, and a win with no
        // event left to answer it.
        s.step(20, "testcmds_event_running_twice", null, () -> type("dmzu test event raid"));
        s.step(30, "testcmds_where", null, () -> {
            type("dmzu test where");
            chat();
        });
        s.step(24, "testcmds_event_status", null, () -> {
            type("dmzu test event status");
            chat();
        });
        s.step(20, "testcmds_event_stop", null, () -> {
            close();
            type("dmzu test event stop");
        });
        // Runs on the server after the stop, logging whether an event still runs and how many
        // test-owned things the world still holds.
        s.step(10, null, p -> CysaTor.LOGGER.info("[Audit] after test event stop: an event is running {}, things of tests in the world {}",
                WorldEvents.running(p), TestKit.owned(p).size()), () -> {
        });
        // The same win command as before, now with no event left, so the shot holds the refusal.
        s.step(24, "testcmds_refused", null, () -> type("dmzu test event win"));

        // A long idle step lets the world settle before the next event.
        s.step(100, null, null, () -> {
        });

        // The landing event for Universe 6.
        s.step(24, "testcmds_event_landing", null, () -> type("dmzu test event landing 6"));

        // What the server is about to hold: the universe of the sentinels and the ticks until they close in.
        s.step(10, null, p -> CysaTor.LOGGER.info("[Audit] after test event landing 6: sentinels of Universe {} close in in {} ticks",
                WorldEvents.describe(p).ambushUniverse(), WorldEvents.describe(p).ambushIn()), () -> {
        });
        // A long wait so the shot can catch the sentinels closing in.
        s.step(130, "testcmds_event_landing_ambush", null, () -> {
        });
        // Everything stopped, the call reset, and an event started the natural way.
        s.step(20, null, null, () -> type("dmzu test stop"));
        s.step(40, "testcmds_event_natural", null, () -> {
            // The call is reset before the natural start, in that order within one client action.
            type("dmzu test event call reset");
            type("dmzu test event natural");
            chat();
        });
        // Logs the running flag and the event kind, then closes chat and stops the event in the
        // same step.
        s.step(20, null, p -> CysaTor.LOGGER.info("[Audit] after test event natural: an event is running {} ({})",
                WorldEvents.running(p), WorldEvents.describe(p).kind()), () -> {
            close();
            type("dmzu test stop");
        });

        s.step(100, null, null, () -> {
        });

        // A cutscene and a black hole, each shot twice, then one stop.
        s.step(16, "testcmds_cutscene_0", null, () -> type("dmzu test cutscene divine brief"));
        // Empty steps after a command give a second shot of the same scene later in its run.
        s.step(20, "testcmds_cutscene_1", null, () -> {
        });
        s.step(60, null, null, () -> {
        });
        s.step(24, "testcmds_blackhole_0", null, () -> type("dmzu test blackhole picture brief"));
        s.step(30, "testcmds_blackhole_1", null, () -> {
        });
        s.step(24, "testcmds_stop", null, () -> type("dmzu test stop"));

        // An arrival.
        s.step(60, null, null, () -> {
        });
        s.step(50, "testcmds_arrival", null, () -> type("dmzu test arrival 7"));

        // A journal rank.
        s.step(120, null, null, () -> {
        });
        s.step(40, "testcmds_journal_rank", null, () -> type("dmzu test journal rank 3"));

        // The quest notice under test.
        s.step(110, null, null, () -> {
        });
        s.step(40, "testcmds_notice", null, () -> type("dmzu test notice complete"));

        // The notice card under test.
        s.step(80, null, null, () -> {
        });
        s.step(30, "testcmds_notice_card", null, () -> type("dmzu test notice card success big"));

        // The HUD under test: three notices, then cleared; a HUD piece, then cleared.
        s.step(90, null, null, () -> {
        });
        s.step(30, "testcmds_hud_notices", null, () -> type("dmzu test hud notices three"));
        s.step(20, null, null, () -> type("dmzu test hud notices clear"));
        s.step(30, "testcmds_hud_piece", null, () -> type("dmzu test hud piece event_wave"));
        s.step(20, null, null, () -> type("dmzu test hud piece event_clear"));

        // The lineup under test: Vegeta, Cui and Nappa, then cleared.
        s.step(60, null, null, () -> {
        });
        s.step(30, "testcmds_lineup", null, () -> type("dmzu test lineup saga_vegeta saga_cui saga_nappa"));
        s.step(30, "testcmds_clear", null, () -> type("dmzu test clear"));

        // The racial under test: the character made a saiyan, the camera in third person facing it, then
        // back to first person; then the demand status.
        s.step(100, null, null, () -> {
        });
        // The camera turns to face the player before the race command, so the shot shows the
        // changed character.
        s.step(30, "testcmds_race", null, () -> {
            Minecraft.m_91087_().f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            type("dmzu test race saiyan");
        });
        // Reads the race on the server after the change; race yields "?" where no stats are
        // attached.
        s.step(10, null, p -> CysaTor.LOGGER.info("[Audit] after test race saiyan: the character is a {}", race(p)), () -> {
        });
        s.step(90, "testcmds_racial_ready", null, () -> type("dmzu test racial ready"));
        s.step(30, "testcmds_racial", null, () -> type("dmzu test racial"));
        // Back to first person only after a long wait, so the racial can play out first.
        s.step(100, null, null, () -> Minecraft.m_91087_().f_91066_.m_92157_(CameraType.FIRST_PERSON));
        s.step(30, "testcmds_demand_status", null, () -> {
            type("dmzu test demand status");
            chat();
        });

        // A lesson learned and the sanctuary board.
        s.step(30, "testcmds_lesson", null, () -> {
            // Closes the chat from the demand status before the lesson, so its result is not
            // hidden.
            close();
            type("dmzu test lesson learn 6");
        });
        s.step(40, "testcmds_board", null, () -> {
            type("dmzu test sanctuary board 6");
            chat();
        });
        s.step(20, null, null, TestCommandAudit::close);

        // The Test Console: the entry to pick is chosen first, then the console is opened by command and
        // walked through its sections.
        s.step(80, null, null, () -> {
        });
        s.step(30, "testcmds_console", null, () -> {
            // The entry is chosen before the command opens the console; later choose calls switch
            // the entry on the open screen.
            TestConsoleScreen.choose("events", "event.invasion");
            type("cysator test");
        });

        s.step(20, "testcmds_console_journal", null, () -> TestConsoleScreen.choose("journal", "journal.day"));
        s.step(20, "testcmds_console_confirm", null, () -> TestConsoleScreen.choose("journal", "journal.reset"));
        s.step(20, "testcmds_console_cinema", null, () -> TestConsoleScreen.choose("cinema", "cutscene.form"));
        s.step(20, "testcmds_console_jump", null, () -> TestConsoleScreen.choose("cinema", "jump.force"));
        s.step(20, "testcmds_console_paths", null, () -> TestConsoleScreen.choose("paths", "demand.status"));

        // The same screen at GUI scales 3, 2 and 1.
        s.step(20, "testcmds_console_scale3", null, () -> scale(3));
        s.step(20, "testcmds_console_scale2", null, () -> scale(2));
        s.step(20, "testcmds_console_scale1", null, () -> scale(1));

        // Back to the automatic scale, the open screen logged and closed; then a few answers at scale 3.
        s.step(10, null, null, () -> {
            // Scale 0 returns to the automatic scale before the open screen is logged, so the log
            // shows whether the command had opened the console.
            scale(0);
            Minecraft mc = Minecraft.m_91087_();
            // Logs the simple class name of the open screen, or "nothing" when none is open.
            CysaTor.LOGGER.info("[Audit] the Test Console opened: {}", mc.f_91080_ == null ? "nothing" : mc.f_91080_.getClass().getSimpleName());
            mc.m_91152_(null);
        });
        s.step(10, null, null, () -> scale(3));
        // Short steps with no shot type two answers; only the third answer, after a longer wait,
        // gets a shot at scale 3.
        s.step(6, null, null, () -> type("dmzu test dummy"));
        s.step(6, null, null, () -> type("dmzu test journal breath 1"));
        s.step(20, "testcmds_answers_scale3", null, () -> type("dmzu test event win"));

        // The character reset, checked and logged; then the test kit reset and the player handed back in
        // creative, with the HUD hidden, the camera in third person facing it and fov 30.
        s.step(30, "testcmds_reset_character_scale3", null, () -> type("dmzu test reset character"));
        // A long wait lets the reset take hold, and the scale goes back to automatic.
        s.step(120, null, null, () -> scale(0));
        s.step(10, null, p -> {
            // peek is checked for null before characterKept is read, so a missing kit logs false
            // rather than failing.
            CysaTor.LOGGER.info("[Audit] after test reset character: the character is a {} again, things of tests in the world {}, a character is still kept {}",
                    race(p), TestKit.owned(p).size(), TestKit.peek(p) != null && TestKit.peek(p).characterKept());
            // The kit is reset only after the log, so the log sees what the character reset left
            // behind.
            TestKit.reset(p, true);
            p.m_20331_(false);
            p.m_143403_(GameType.CREATIVE);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(null);
            // Sets the HUD flag cleared in the first step.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * Takes one step: settleTicks is the wait; screenshotName and onPlayer are null in steps
         * with no shot or no server action; onClient is never null in this script, though some
         * steps pass an empty action.
         */
        void step(int settleTicks, String screenshotName, Consumer<ServerPlayer> onPlayer, Runnable onClient);
    }
}
