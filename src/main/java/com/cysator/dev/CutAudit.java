/*
 * Drives a scripted audit of the cutscene settings page by handing ordered steps to a Sink, each
 * with a tick length, an optional screenshot name, a server action and a client action. It stages
 * a saiyan character with default switches, then opens the page with default and then non-default
 * switches, and again at GUI scales 2, 3 and 4. It then shows the page's end view and restores the
 * automatic scale. A rift preview captures the skip hint and a skip request captures the veil, and
 * a last step restores the switches and the scale. Screenshot names come from one counter that
 * script resets.
 */
package com.cysator.dev;

import com.cysator.client.cutscenes.CutsceneSettingsScreen;
import com.cysator.client.cutscenes.SkipHint;
import com.cysator.command.PlayerSwitches;
import com.cysator.cutscenes.CutsceneSettings;
import com.cysator.cutscenes.CutsceneSkips;
import com.cysator.multiverse.BlackHoleRift;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

/** Audit script for the cutscene settings page, the skip hint and the skip veil. */
public final class CutAudit {
    /**
     * Counter shared by every name call in one run; script sets it to 0 before building any step.
     */
    private static int shots;

    private CutAudit() {}

    private static String name(String what) {
        // Names are built while script builds the step list, so they number in call order;
        // pre-increment makes the first cut_01_default, and the third call, for scale 2, gives
        // cut_03_s2.
        return String.format(Locale.ROOT, "cut_%02d_%s", ++shots, what);
    }

    /**
     * Writes n into the GUI scale option, with 0 used for automatic, then calls m_5741_ on the
     * client.
     */
    private static void scale(int n) {
        var mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(n);
        mc.m_5741_();
    }

    /** Every cutscene switch back at its default. */
    private static void defaults(ServerPlayer p) {
        PlayerSwitches.setTransformMode(p, 0);
        PlayerSwitches.setPodVoyage(p, 0);
        PlayerSwitches.setWormhole(p, 0);
        PlayerSwitches.setBlackHoleFall(p, 0);
        PlayerSwitches.setConquestScene(p, false);
    }

    /** Every cutscene switch set to a non-default choice. */
    private static void chosen(ServerPlayer p) {
        PlayerSwitches.setTransformMode(p, 3);
        PlayerSwitches.setPodVoyage(p, 1);
        PlayerSwitches.setWormhole(p, 3);
        PlayerSwitches.setBlackHoleFall(p, 2);
        PlayerSwitches.setConquestScene(p, true);
    }

    private static void ask(ServerPlayer p) {
        CutsceneSettings.open(p);
    }

    /** The settings page with default and chosen switches, at several GUI
     *  scales, its end page, then the skip hint and the skip veil. */
    public static void script(Sink sink) {
        shots = 0;
        // The setup step takes no shot; its client half leaves the player in first person with
        // f_92062_ cleared and turns the skip hint on, so the later hint step can show it.
        sink.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            defaults(p);
        }, () -> {
            var mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.m_91152_(null);
            SkipHint.setEnabled(true);
        });
        // The switches are reset again here so the first shot shows the page at its defaults
        // whatever earlier steps changed.
        sink.step(30, name("default"), p -> {
            defaults(p);
            ask(p);
        }, null);
        sink.step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null));
        sink.step(30, name("chosen"), p -> {
            chosen(p);
            ask(p);
        }, null);
        // the page at GUI scales 2, 3 and 4
        for (int s : new int[]{2, 3, 4}) {
            // Each scale gets a 10-tick client step that rescales and calls m_91152_(null), then a
            // 30-tick step that reopens the page and shoots it; the lambda captures this pass's s.
            sink.step(10, null, null, () -> {
                scale(s);
                Minecraft.m_91087_().m_91152_(null);
            });
            sink.step(30, name("s" + s), CutAudit::ask, null);
        }
        sink.step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null));
        // Reopens the page at scale 4 without a shot, so the next step finds a settings screen to
        // show the end view on.
        sink.step(30, null, CutAudit::ask, null);
        // the page's end view
        sink.step(10, name("end"), null, () -> {
            Screen scr = Minecraft.m_91087_().f_91080_;
            // If some other screen is open, showEnd is skipped and the end shot shows that screen.
            if (scr instanceof CutsceneSettingsScreen page)
                page.showEnd();
        });
        sink.step(10, null, null, () -> {
            scale(0); // auto
            Minecraft.m_91087_().m_91152_(null);
        });
        // Runs at the automatic scale restored by the step before, with the hint enabled during
        // setup.
        sink.step(40, name("hint"), p -> BlackHoleRift.preview(p, 2), null);
        sink.step(4, name("veil"), CutsceneSkips::request, () -> {});
        // and put the switches and the GUI scale back
        sink.step(20, null, p -> {
            defaults(p);
            PlayerSwitches.setTransformMode(p, 0);
        }, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    public static void holdHint(long ms) {
        SkipHint.hold(ms);
    }

    /** One audit step: its length in ticks, the screenshot name (or null),
     *  the server-side action and the client-side action (either may be null). */
    @FunctionalInterface
    public interface Sink {
        /**
         * Called once per step in script order; ticks is the step length, and null shot, server or
         * client means that part is skipped.
         */
        void step(int ticks, String shot, Consumer<ServerPlayer> server, Runnable client);
    }
}
