/*
 * Scripts a capture run over the form screens through a MenusAudit.Sink. Each step gives the sink
 * a number, an optional capture name, an optional action on the server player, and a client
 * action. The steps build on one another: with() acts only on the screen that an earlier step left
 * open. The static shots counter numbers the capture names in the order they are written, and it
 * is reset when the script starts. cleanup runs in the first step and again in the last, so the
 * saiyan line it makes does not outlive the run.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.command.test.TestKit;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

/**
 * The form screens capture route: the browser, the four steps of making a new line, and the
 * editor over that line, at several GUI scales. The line it makes is removed before and after.
 */
public final class FormsAudit {
    private FormsAudit() {
    }

    /**
     * cleanup removes the line by RACE and LINE, and the browser steps select PATH and FIRST.
     * These constants must therefore name the line that the create steps make.
     */
    private static final String RACE = "saiyan";
    private static final String LINE = "wrathstate";
    private static final String PATH = "races/" + RACE + "/forms/" + LINE;
    private static final String FIRST = "wrathawakening";

    private static int shots;

    /**
     * name() is called while the script is being built, not when a step runs, so the numbers
     * follow the written order. The counter is raised before formatting, so the first name is
     * forms_01_browser. %02d pads to two digits.
     */
    private static String name(String what) {
        return String.format(Locale.ROOT, "forms_%02d_%s", ++shots, what);
    }

    /**
     * Captures use scales 2 and 4, and an unnamed step with 0 follows each of them.
     */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale); // 0 = the best fit for the window being sized
        mc.m_5741_();
    }

    /**
     * A null screen leaves the current one in place. If building or opening the screen throws, the
     * error is logged as a warning and null is passed to m_91152_, so the run goes on.
     */
    private static void show(Supplier<Screen> make) {
        try {
            Screen screen = make.get();
            if (screen != null) Minecraft.m_91087_().m_91152_(screen);
        } catch (RuntimeException | LinkageError e) {
            CysaTor.LOGGER.warn("[Audit] a forms screen could not be opened", e);
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * If the open screen is not of the given type, the step does nothing and does not log. A
     * screen that failed to open therefore turns the steps that depend on it into no-ops.
     */
    private static <T extends Screen> void with(Class<T> type, Consumer<T> run) {
        Screen open = Minecraft.m_91087_().f_91080_;
        if (type.isInstance(open)) run.accept(type.cast(open));
    }

    /**
     * Failures are only logged as warnings, so a failed removal never stops the audit.
     */
    private static void cleanup(ServerPlayer sv) {
        try {
            TestKit.reset(sv, true);
            com.cysator.utilities.FormLineMaker.removeMadeLine(sv.f_8924_, RACE, LINE);
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[Audit] the form line made by the audit could not be taken away", e);
        }
    }

    public static void script(MenusAudit.Sink sink) {
        // Reset here so each run's names start again at 01.
        shots = 0;

        // Set up a Saiyan character and clear the line a previous run may have left.
        sink.step(40, null, sv -> {
            AuditServer.character(sv, RACE, "male", 0);
            AuditServer.stage(sv);
            sv.f_8924_.m_6846_().m_5749_(sv.m_36316_()); // make the player an operator
            cleanup(sv); // a previous run may have left the line behind
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.m_91152_(null);
        });
        // The server opens the utilities while the client passes null to m_91152_.
        sink.step(30, null, AuditServer::openUtilities, () -> Minecraft.m_91087_().m_91152_(null));

        // The browser, then with a line chosen.
        sink.step(30, name("browser"), null, () -> show(() -> new com.cysator.client.utilities.FormBrowserScreen(Minecraft.m_91087_().f_91080_)));
        // Chooses an existing line, not the one this audit makes.
        sink.step(14, name("browser_line_chosen"), null,
                () -> with(com.cysator.client.utilities.FormBrowserScreen.class,
                        b -> b.select(RACE, "races/saiyan/forms/supersaiyan", "supersaiyan2")));
        sink.step(14, name("browser_s2"), null, () -> scale(2));
        sink.step(14, name("browser_s4"), null, () -> scale(4));
        sink.step(14, null, null, () -> scale(0));

        // Step 1: opened empty, then moved on with nothing filled in, then filled.
        sink.step(14, name("create_1_empty"), null, () -> show(() -> new com.cysator.client.utilities.FormLineScreen(Minecraft.m_91087_().f_91080_, RACE)));
        // Moves on with nothing filled in, so the capture shows how an empty step 1 is handled.
        sink.step(10, name("create_1_mistakes"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                com.cysator.client.utilities.FormLineScreen::auditNext));
        sink.step(10, name("create_1_filled"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditFill("Wrath State", "Wrath Awakening", "Wrath Surge", "Wrath Unleashed")));
        // Step 2: strength.
        sink.step(10, name("create_2_strength"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditStep("strength")));
        sink.step(10, name("create_2_strength_s2"), null, () -> scale(2));
        sink.step(10, name("create_2_strength_s4"), null, () -> scale(4));
        sink.step(10, null, null, () -> scale(0));
        // Step 3: the look, first plain, then copied from another form with colours set.
        sink.step(10, name("create_3_look_plain"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditStep("look")));
        // No capture here; the copied look is captured together with the colours in the next step.
        sink.step(24, null, null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditLook("supersaiyan", "supersaiyan2")));
        sink.step(20, name("create_3_look_copied"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditColours("#FF3B30", "#FFD84A", "#3FA9FF")));
        sink.step(10, name("create_3_look_s4"), null, () -> scale(4));
        sink.step(10, null, null, () -> scale(0));
        // Step 4: the summary.
        sink.step(10, name("create_4_summary"), null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                s -> s.auditStep("summary")));
        // Create the line, and capture the result.
        sink.step(10, null, null, () -> with(com.cysator.client.utilities.FormLineScreen.class,
                com.cysator.client.utilities.FormLineScreen::auditCreate));
        // An empty client action with a name: the step only waits and captures the result of the
        // create.
        sink.step(50, name("create_5_made"), null, () -> {});
        // Try the new line, then undo the try.
        sink.step(10, null, null, () -> with(com.cysator.client.utilities.FormLineScreen.class, s -> s.auditTry(true)));
        sink.step(40, name("create_6_tried"), null, () -> {});
        sink.step(10, null, null, () -> with(com.cysator.client.utilities.FormLineScreen.class, s -> s.auditTry(false)));
        sink.step(40, name("create_7_undone"), null, () -> {});

        // The editor: back to the browser, choose the new line's first form and edit it.
        sink.step(10, null, AuditServer::openUtilities, () -> Minecraft.m_91087_().m_91152_(null));
        sink.step(30, null, null, () -> show(() -> new com.cysator.client.utilities.FormBrowserScreen(Minecraft.m_91087_().f_91080_)));
        sink.step(14, name("browser_new_line"), null, () -> with(com.cysator.client.utilities.FormBrowserScreen.class,
                b -> b.select(RACE, PATH, FIRST)));
        // edit is called with only the form name, on the line chosen in the step before.
        sink.step(10, null, null, () -> with(com.cysator.client.utilities.FormBrowserScreen.class, b -> b.edit(FIRST)));
        sink.step(40, name("editor_simple"), null, () -> {});
        sink.step(10, name("editor_simple_s4"), null, () -> scale(4));
        sink.step(10, null, null, () -> scale(0));
        // The editor calls are static and do not go through with(), so they run whatever screen is
        // open.
        sink.step(10, name("editor_simple_changed"), null, () -> com.cysator.client.utilities.FormEditorScreen.auditTouch("Wrath Awakening", 3));
        sink.step(10, name("editor_simple_flags"), null, com.cysator.client.utilities.FormEditorScreen::auditBreak);
        sink.step(10, name("editor_all_strength"), null, () -> com.cysator.client.utilities.FormEditorScreen.showTab("strength"));
        sink.step(10, name("editor_all_costs"), null, () -> com.cysator.client.utilities.FormEditorScreen.showTab("costs"));
        sink.step(10, name("editor_all_looks"), null, () -> com.cysator.client.utilities.FormEditorScreen.showTab("looks"));
        sink.step(10, name("editor_all_search"), null, () -> com.cysator.client.utilities.FormEditorScreen.auditSearch("aura"));
        sink.step(10, name("editor_all_s4"), null, () -> scale(4));
        sink.step(10, null, null, () -> scale(0));

        // A second trip to the browser to ask for the line's deletion, then clean up.
        sink.step(10, null, AuditServer::openUtilities, () -> Minecraft.m_91087_().m_91152_(null));
        sink.step(30, null, null, () -> show(() -> new com.cysator.client.utilities.FormBrowserScreen(Minecraft.m_91087_().f_91080_)));
        sink.step(14, null, null, () -> with(com.cysator.client.utilities.FormBrowserScreen.class,
                b -> b.select(RACE, PATH, FIRST)));
        sink.step(10, name("browser_delete_ask"), null, () -> with(com.cysator.client.utilities.FormBrowserScreen.class,
                com.cysator.client.utilities.FormBrowserScreen::askDelete));
        // The last step removes the made line on the server, and on the client puts the scale back
        // to 0 and passes null to m_91152_.
        sink.step(10, null, FormsAudit::cleanup, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }
}
