/*
 * Adds a "cutscenes" branch under the test command for the command user. It can show each of the
 * five scenes' settings, set a scene's mode, toggle length, skip the running scene, open the
 * settings page, preview fold or hole, write the legacy transform switch and reset everything. A
 * scene is identified everywhere by its index in SCENES: sceneOf maps the typed word to that
 * index, and CutsceneSettings takes the same index. After each change the handlers call
 * CutsceneSettings.send, then report through TestSay and return its result as the command result.
 */
package com.cysator.command.test;

import com.cysator.command.PlayerSwitches;
import com.cysator.cutscenes.CutsceneSettings;
import com.cysator.cutscenes.CutsceneSkips;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Test commands to see, change, skip and preview the cutscene settings. */
public final class CutBranch {

    /**
     * The index of each word is the scene number, so the order must match the 0 to 4 used by
     * CutsceneSettings, the state loop and preview.
     */
    private static final String[] SCENES = {"transforms", "voyage", "fold", "hole", "conquest"};
    /** Every word any scene answers to; each scene accepts only its own. */
    private static final String[] MODES = {"off", "first", "quick", "full",
            "brief", "plain", "on"};

    /**
     * Never instantiated; every member is static.
     */
    private CutBranch() {}

    public static void attach(final LiteralArgumentBuilder<CommandSourceStack> test) {
        // A bare "cutscenes" prints the state screen. Every subcommand acts on TestArgs.self,
        // never on another player.
        final var root = Commands.m_82127_("cutscenes")
                .executes(c -> state(c.getSource(), TestArgs.self(c)));

        root.then(Commands.m_82127_("set")
                .then(TestArgs.word("scene", SCENES)
                        .then(TestArgs.word("mode", MODES)
                                .executes(c -> set(c.getSource(), TestArgs.self(c),
                                        TestArgs.word(c, "scene"), TestArgs.word(c, "mode"))))));

        root.then(Commands.m_82127_("length")
                .executes(c -> length(c.getSource(), TestArgs.self(c))));

        root.then(Commands.m_82127_("skip")
                .executes(c -> skip(c.getSource(), TestArgs.self(c))));

        root.then(Commands.m_82127_("page")
                .executes(c -> page(c.getSource(), TestArgs.self(c))));

        // Previews of the fold (scene 2) and the hole (scene 3).
        root.then(Commands.m_82127_("preview")
                .then(Commands.m_82127_("fold")
                        .executes(c -> preview(c.getSource(), TestArgs.self(c),
                                2)))
                .then(Commands.m_82127_("hole")
                        .executes(c -> preview(c.getSource(), TestArgs.self(c),
                                3))));

        // The legacy on/off switch for transformation scenes.
        root.then(Commands.m_82127_("legacy")
                .then(Commands.m_82127_("on")
                        .executes(c -> legacy(c.getSource(), TestArgs.self(c), true)))
                .then(Commands.m_82127_("off")
                        .executes(c -> legacy(c.getSource(), TestArgs.self(c), false))));

        root.then(Commands.m_82127_("reset")
                .executes(c -> reset(c.getSource(), TestArgs.self(c))));

        test.then(root);
    }

    /** The index of a scene word in {@link #SCENES}, or -1. */
    private static int sceneOf(final String word) {
        // Exact, case-sensitive match; for example "voyage" gives 1 and "Voyage" gives -1.
        for (int i = 0; i < SCENES.length; i++) {
            if (SCENES[i].equals(word)) return i;
        }
        return -1;
    }

    /**
     * Finds the option value for a scene whose word equals the typed word; -1 when none matches,
     * for example a mode word the scene does not offer.
     */
    private static int valueOf(final int scene, final String word) {
        for (final int v : CutsceneSettings.options(scene)) {
            if (CutsceneSettings.word(scene, v).equals(word)) return v;
        }
        return -1;
    }

    private static int state(final CommandSourceStack source, final ServerPlayer sp) {
        final var box = TestSay.reply(source).title(TestSay.Tone.INFO, "cutscenes.state",
                running(sp));
        // Runs for scenes 0 to 4, matching SCENES; each line shows the scene name, its mode word
        // and the raw value.
        for (int scene = 0; scene < 5; scene++) {
            final int v = CutsceneSettings.get(sp, scene);
            box.line("cutscenes.state.line", SCENES[scene],
                    CutsceneSettings.word(scene, v), v);
        }
        // The legacy transform switches as they are stored.
        final var who = sp.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("CysaTorSwitches");
        // A missing TransformMode key shows "-" rather than a number.
        box.line("cutscenes.state.kept",
                who.m_128441_("TransformMode") ? who.m_128451_("TransformMode") : "-",
                who.m_128471_("TransformCutscenes"));
        return box.chatOnly().send();
    }

    /**
     * Turns the CutsceneSkips.running code into a phrase; any code other than 1 to 5 reads "no
     * scene".
     */
    private static String running(final ServerPlayer sp) {
        return switch (CutsceneSkips.running(sp)) {
            case 1 -> "a fall through a black hole";
            case 2 -> "a jump through folded space";
            case 3 -> "a fold of the autopilot";
            case 4 -> "a pod voyage";
            case 5 -> "a transformation scene";
            default -> "no scene";
        };
    }

    private static int set(final CommandSourceStack source, final ServerPlayer sp,
            final String sceneWord, final String word) {
        final int scene = sceneOf(sceneWord);
        // A bad scene word short-circuits to -1 without calling valueOf, so CutsceneSettings never
        // sees index -1.
        final int value = scene < 0 ? -1 : valueOf(scene, word);
        if (value < 0) return TestSay.fail(source, "cutscenes.set.bad", sceneWord, word);
        CutsceneSettings.set(sp, scene, value);
        CutsceneSettings.send(sp, false);
        return TestSay.ok(source, "cutscenes.set", sceneWord, word);
    }

    private static int length(final CommandSourceStack source, final ServerPlayer sp) {
        // The new length is reported through scene 0's word table.
        final int now = CutsceneSettings.toggleLength(sp);
        return TestSay.ok(source, "cutscenes.length",
                CutsceneSettings.word(0, now));
    }

    private static int skip(final CommandSourceStack source, final ServerPlayer sp) {
        // The name is read before the skip request, so both messages name the scene that was
        // running when the command ran.
        final String scene = running(sp);
        if (!CutsceneSkips.request(sp)) {
            return TestSay.fail(source, "cutscenes.skip.none", scene);
        }
        return TestSay.ok(source, "cutscenes.skip", scene);
    }

    private static int page(final CommandSourceStack source, final ServerPlayer sp) {
        if (!CutsceneSettings.open(sp)) {
            return TestSay.fail(source, "cutscenes.page.none");
        }
        return TestSay.ok(source, "cutscenes.page");
    }

    private static int preview(final CommandSourceStack source, final ServerPlayer sp,
            final int effect) {
        // A non-null result is the refusal reason and is passed into the failure message.
        final var refused = CutsceneSettings.preview(sp, effect);
        if (refused != null) return TestSay.fail(source, "cutscenes.preview.refused", refused);
        return TestSay.ok(source, "cutscenes.preview", SCENES[effect]);
    }

    private static int legacy(final CommandSourceStack source, final ServerPlayer sp,
            final boolean on) {
        // Write the legacy switch straight into the persisted data and drop the newer mode key.
        final var root = sp.getPersistentData();
        final var persisted = root.m_128469_("PlayerPersisted");
        final var tag = persisted.m_128469_("CysaTorSwitches");
        // Dropping TransformMode leaves TransformCutscenes as the only stored transform switch.
        tag.m_128473_("TransformMode");
        tag.m_128379_("TransformCutscenes", on);
        // Both compounds are stored back under their keys in order, so the edit reaches the root
        // data whichever objects the reads returned.
        persisted.m_128365_("CysaTorSwitches", tag);
        root.m_128365_("PlayerPersisted", persisted);
        CutsceneSettings.send(sp, false);
        // The reply also shows the mode PlayerSwitches.transformMode reads back after the write,
        // as a word from scene 0's table.
        return TestSay.reply(source).title(TestSay.Tone.OK, "cutscenes.legacy",
                on ? "on" : "off")
                .line("cutscenes.legacy.read",
                        CutsceneSettings.word(0,
                                PlayerSwitches.transformMode(sp)))
                .chatOnly().send();
    }

    private static int reset(final CommandSourceStack source, final ServerPlayer sp) {
        // Every scene back to mode 0, and the seen marks cleared.
        for (int scene = 0; scene < 5; scene++) {
            CutsceneSettings.set(sp, scene,
                    scene == 1 ? 0
                            : scene == 0 ? 0
                            : scene == 4 ? 0
                            : 0);
        }
        // Clearing the seen marks and forgotten scenes comes after the mode reset and before send,
        // so the single send covers all of it.
        PlayerSwitches.setWormholeSeen(sp, false);
        PlayerSwitches.setBlackHoleSeen(sp, false);
        PlayerSwitches.forgetScenes(sp);
        CutsceneSettings.send(sp, false);
        return TestSay.ok(source, "cutscenes.reset");
    }

    /** A scene's name for the screen. */
    public static Component label(final int scene) {
        // Builds a translation key from the scene number itself, for example scene 3 gives
        // "gui.cysator.cutscenes.scene.3"; it does not use SCENES.
        return Component.m_237115_("gui.cysator.cutscenes.scene." + scene);
    }
}
