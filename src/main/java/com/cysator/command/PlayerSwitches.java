/*
 * Stores per-player cinematic preferences as ints and booleans in a ROOT compound nested under
 * PlayerPersisted in the player's persistent data. It exposes them both as static getters and
 * setters and as the Brigadier tree built by animations. Every mode getter reads through kept and
 * maps any unknown stored value to that mode's default, so callers only see a listed constant;
 * every setter clamps first and then writes back through keep, keepInt or keepRoot. Command
 * handlers resolve the calling player, apply an optional change, read the value back and answer
 * with a translatable chat line. The transform, report, page, length and skip handlers hand off to
 * CutsceneSettings and CutsceneSkips, and the conquest colour goes to ConquestMarks.
 */
package com.cysator.command;

import com.cysator.conquest.ConquestMarks;
import com.cysator.cutscenes.CutsceneSettings;
import com.cysator.cutscenes.CutsceneSkips;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player presentation switches, kept under PlayerPersisted in the player's persistent data.
 *
 * Transform introductions have a mode in TRANSFORM_MODE, mirrored as a plain on/off in TRANSFORM_CUTSCENES. Which
 * forms have already had their cinematic is kept in SCENES_SEEN; forgetScenes clears that record.
 */
public final class PlayerSwitches {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private PlayerSwitches() {}

    /**
     * Name of the compound under PlayerPersisted that holds every key below; kept, keep, keepInt
     * and keepRoot all go through it.
     */
    private static final String ROOT = "CysaTorSwitches";

    /**
     * Boolean mirror of TRANSFORM_MODE: setTransformMode writes it true for any mode but
     * SCENES_OFF, and transformMode reads it only when no usable TRANSFORM_MODE is stored.
     */
    private static final String TRANSFORM_CUTSCENES = "TransformCutscenes";
    // Transform cinematic mode: SCENES_OFF, SCENES_FIRST, SCENES_QUICK or SCENES_FULL.
    private static final String TRANSFORM_MODE = "TransformMode";
    /**
     * Each form name maps to a boolean inside this child compound; sceneSeen adds entries and
     * forgetScenes removes the whole compound.
     */
    private static final String SCENES_SEEN = "TransformScenesSeen";  // forms whose cinematic was already shown, key = form

    /**
     * The four transform modes are consecutive, so a mode is valid exactly when it lies between
     * SCENES_OFF and SCENES_FULL inclusive, which both transformMode and setTransformMode test.
     */
    public static final int SCENES_OFF = 0;
    public static final int SCENES_FIRST = 1;
    public static final int SCENES_QUICK = 2;
    public static final int SCENES_FULL = 3;

    /**
     * True for every mode except SCENES_OFF, so a quick player still counts as having cutscenes
     * on.
     */
    public static boolean transformCutscenes(Player player) {
        return transformMode(player) != SCENES_OFF;
    }

    /**
     * A null player reads as SCENES_OFF. A stored TRANSFORM_MODE wins only when it passes the
     * m_128425_ check and lies in 0 to 3; a stored 5, for example, is ignored and the answer comes
     * from TRANSFORM_CUTSCENES.
     */
    public static int transformMode(Player player) {
        if (player == null) {
            return SCENES_OFF;
        }
        CompoundTag r = kept(player);
        // Without a valid stored mode, fall back to the plain on/off switch.
        if (r.m_128425_(TRANSFORM_MODE, 3)) {
            int m = r.m_128451_(TRANSFORM_MODE);
            if (m >= SCENES_OFF && m <= SCENES_FULL) {
                return m;
            }
        }
        // The boolean cannot express quick or full, so a true switch means SCENES_FIRST.
        return r.m_128471_(TRANSFORM_CUTSCENES) ? SCENES_FIRST : SCENES_OFF;
    }

    /**
     * Out-of-range modes such as 4 or -1 are stored as SCENES_OFF. Both keys are rewritten
     * together so code reading only TRANSFORM_CUTSCENES agrees with the mode. Unlike
     * transformMode, this needs a non-null player, since keepInt and keep dereference it.
     */
    public static void setTransformMode(Player player, int mode) {
        int clamped = mode >= SCENES_OFF && mode <= SCENES_FULL ? mode : SCENES_OFF;
        keepInt(player, TRANSFORM_MODE, clamped);
        keep(player, TRANSFORM_CUTSCENES, clamped != SCENES_OFF);
    }

    public static void setTransformCutscenes(Player player, boolean on) {
        // Turning them off means none at all. Turning back on keeps the mode you had rather than resetting it.
        if (!on) {
            setTransformMode(player, SCENES_OFF);
        } else if (transformMode(player) == SCENES_OFF) {
            setTransformMode(player, SCENES_FIRST);
        } else {
            // Rewriting the current mode is not always a no-op: when the mode came only from the
            // TRANSFORM_CUTSCENES fallback, this stores SCENES_FIRST as an explicit
            // TRANSFORM_MODE.
            setTransformMode(player, transformMode(player));
        }
    }

    /** Full or quick; a full player goes to quick, anyone else goes to full. Returns the new mode. */
    public static int toggleSceneLength(Player player) {
        // Worked through: OFF, FIRST and QUICK all become FULL, and only FULL becomes QUICK, so
        // toggling from OFF also switches cutscenes on.
        int next = transformMode(player) == SCENES_FULL ? SCENES_QUICK : SCENES_FULL;
        setTransformMode(player, next);
        return next;
    }

    /** Play the full scene this time? Always for full, never for quick, otherwise only while the form is unseen. */
    public static boolean sceneFull(Player player, String form) {
        // Only reads and never marks the form as seen, so calling it before sceneSeen answers for
        // this becoming, while calling it after would already find the mark sceneSeen just wrote.
        int mode = transformMode(player);
        if (mode == SCENES_FULL) {
            return true;
        }
        // Quick never gets the full scene.
        if (mode == SCENES_QUICK) {
            return false;
        }
        // Reached for SCENES_OFF and SCENES_FIRST alike; a form with no entry in SCENES_SEEN reads
        // as unseen, so after forgetScenes every form gets the full scene again.
        return !kept(player).m_128469_(SCENES_SEEN).m_128471_(form);
    }

    /**
     * Has the form's cinematic already been seen? Always yes for quick, always no for full; otherwise the form is
     * recorded as seen and the answer is whether it had been before.
     */
    public static boolean sceneSeen(Player player, String form) {
        int mode = transformMode(player);
        // Quick counts every form as seen; full counts none.
        if (mode == SCENES_QUICK) {
            return true;
        }
        if (mode == SCENES_FULL) {
            return false;
        }
        // Reached for SCENES_OFF and SCENES_FIRST, so even with cutscenes off the form is still
        // recorded.
        CompoundTag r = kept(player);
        CompoundTag seen = r.m_128469_(SCENES_SEEN);
        boolean alreadySeen = seen.m_128471_(form);
        // Only the first call for a form writes; later calls find the mark and leave the data
        // alone. Example: the first call for a form returns false and stores true, and the second
        // returns true.
        if (!alreadySeen) {
            seen.m_128379_(form, true);
            // The changed child is put back into the root and the root is handed to keepRoot, so
            // the mark is stored whether or not the compounds read through kept were already
            // attached to the persistent data.
            r.m_128365_(SCENES_SEEN, seen);
            keepRoot(player, r);
        }
        boolean fullMode = mode == SCENES_FULL;
        return fullMode ? false : alreadySeen;
    }

    /** Forget what has been seen, so the next becoming earns the full cinematic again. */
    public static void forgetScenes(Player player) {
        // Drops the whole SCENES_SEEN compound with m_128473_ rather than clearing entries one by
        // one, then stores the root back; the transform mode itself is untouched.
        CompoundTag r = kept(player);
        r.m_128473_(SCENES_SEEN);
        keepRoot(player, r);
    }

    /**
     * Each leaf hands the command source to one handler below. In the transforms branch, on and
     * first both map to SCENES_FIRST, so they are the same command.
     */
    static LiteralArgumentBuilder<CommandSourceStack> animations() {
        return Commands.m_82127_("animations")
                // animations — open the in-game settings page, or report when it cannot be opened.
                .executes(ctx -> page(ctx.getSource()))
                // animations report — what each cinematic is currently set to, on one line apiece.
                .then(Commands.m_82127_("report").executes(ctx -> report(ctx.getSource())))
                // animations skip — ask for the running cinematic to be cut short.
                .then(Commands.m_82127_("skip").executes(ctx -> skip(ctx.getSource())))
                // animations length — toggle the cinematic length.
                .then(Commands.m_82127_("length").executes(ctx -> length(ctx.getSource())))
                // animations transforms — the transform cinematic mode
                .then(Commands.m_82127_("transforms")
                        // bare — what it currently is
                        .executes(ctx -> transformsIs(ctx.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> transforms(ctx.getSource(), SCENES_FIRST)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> transforms(ctx.getSource(), SCENES_OFF)))
                        .then(Commands.m_82127_("quick")
                                .executes(ctx -> transforms(ctx.getSource(), SCENES_QUICK)))
                        .then(Commands.m_82127_("full")
                                .executes(ctx -> transforms(ctx.getSource(), SCENES_FULL)))
                        .then(Commands.m_82127_("first")
                                .executes(ctx -> transforms(ctx.getSource(), SCENES_FIRST)))
                        .then(Commands.m_82127_("again")
                                .executes(ctx -> again(ctx.getSource()))))
                .then(conquestBranch())
                // animations blackhole [full|brief|first|off] — the black hole fall; bare reports the current mode.
                .then(blackHoleBranch())
                .then(wormholeBranch())
                // animations voyage [full|brief|off] — the same, for pod voyages; brief by default.
                .then(voyageBranch());
    }

    // --- Black Hole fall depth -----------------------------------------------------------------------------------

    private static final String BLACK_HOLE_FALL = "BlackHoleFall";
    /**
     * A boolean kept apart from BLACK_HOLE_FALL, so changing the depth mode leaves it alone unless
     * FIRST is chosen through the command.
     */
    private static final String BLACK_HOLE_SEEN = "BlackHoleFallSeen";

    /**
     * FIRST is numbered 0 while the others are 1 to 3, so any stored value other than 1, 2 or 3,
     * for example 7 or -1, means FIRST.
     */
    public static final int FALL_FULL = 1;
    public static final int FALL_BRIEF = 2;
    public static final int FALL_FIRST = 0;
    public static final int FALL_OFF = 3;

    /** The fall's depth mode. Default FIRST. */
    public static int blackHoleFall(Player player) {
        // A null player gets the default without touching persistent data.
        int m = player == null ? FALL_FIRST : kept(player).m_128451_(BLACK_HOLE_FALL);
        return m == FALL_FULL || m == FALL_BRIEF || m == FALL_OFF ? m : FALL_FIRST;
    }

    /**
     * Clamps the same way blackHoleFall reads, so mode 5 is stored as FALL_FIRST. It does not
     * touch BLACK_HOLE_SEEN; the blackHole handler is what clears that.
     */
    public static void setBlackHoleFall(Player player, int mode) {
        CompoundTag r = kept(player);
        r.m_128405_(BLACK_HOLE_FALL, mode == FALL_FULL || mode == FALL_BRIEF || mode == FALL_OFF ? mode : FALL_FIRST);
        keepRoot(player, r);
    }

    /** Whether the black hole fall has been seen. */
    public static boolean blackHoleSeen(Player player) {
        // Short-circuits on a null player, answering false without reading.
        return player != null && kept(player).m_128471_(BLACK_HOLE_SEEN);
    }

    public static void setBlackHoleSeen(Player player, boolean seen) {
        keep(player, BLACK_HOLE_SEEN, seen);
    }

    // `animations blackhole` (+ full | brief | first | off)
    private static LiteralArgumentBuilder<CommandSourceStack> blackHoleBranch() {
        // Bare passes -1, which blackHole treats as report only, since every real mode is 0 or
        // above.
        return Commands.m_82127_("blackhole")
                // bare — what it currently is.
                .executes(ctx -> blackHole(ctx.getSource(), -1))
                .then(Commands.m_82127_("full")
                        .executes(ctx -> blackHole(ctx.getSource(), FALL_FULL)))
                .then(Commands.m_82127_("brief")
                        .executes(ctx -> blackHole(ctx.getSource(), FALL_BRIEF)))
                // first: also clears the seen flag.
                .then(Commands.m_82127_("first")
                        .executes(ctx -> blackHole(ctx.getSource(), FALL_FIRST)))
                .then(Commands.m_82127_("off")
                        .executes(ctx -> blackHole(ctx.getSource(), FALL_OFF)));
    }

    /**
     * Applies set when it is not negative, then reads the mode back rather than echoing set, so
     * the reply shows what was actually stored after clamping.
     */
    private static int blackHole(CommandSourceStack source, int set) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (set >= 0) {
            setBlackHoleFall(p, set);
            if (set == FALL_FIRST) {
                setBlackHoleSeen(p, false);
            }
        }
        int m = blackHoleFall(p);
        // The stored mode picks the key's last word and set picks set_ or is_; blackhole brief
        // sends message.cysator.switch.blackhole.set_brief in aqua, while a bare query under
        // FIRST sends blackhole.is_first in gray.
        String key = m == FALL_FULL ? "full" : m == FALL_BRIEF ? "brief" : m == FALL_OFF ? "off" : "first";
        p.m_213846_(Component.m_237115_("message.cysator.switch.blackhole."
                + (set >= 0 ? "set_" : "is_") + key)
                .m_130940_(set >= 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // Returns mode plus one, so FIRST gives 1 and OFF gives 4, and the result is never 0.
        return m + 1;
    }

    // --- Wormhole depth and pod voyage ---------------------------------------------------------------------------

    private static final String WORMHOLE = "PodWormhole";

    // The pod's voyage scene, a switch of its own. Brief by default.
    private static final String POD_VOYAGE = "PodVoyageScenes";
    /**
     * Unlike the fall and the wormhole, BRIEF is the 0 value here; anything other than 1 or 2
     * reads as brief, and there is no FIRST mode and no seen flag.
     */
    public static final int VOYAGE_BRIEF = 0;
    public static final int VOYAGE_FULL = 1;
    public static final int VOYAGE_OFF = 2;

    private static final String WORMHOLE_SEEN = "PodWormholeSeen";
    /**
     * Same numbering as the FALL_ constants. These are private, so outside code reaches the
     * wormhole mode only as the int returned by wormhole and passed to setWormhole.
     */
    private static final int WORMHOLE_FULL = 1;
    private static final int WORMHOLE_BRIEF = 2;
    private static final int WORMHOLE_FIRST = 0;
    private static final int WORMHOLE_OFF = 3;

    /** The Wormhole's depth mode. Default FIRST. */
    public static int wormhole(Player player) {
        // Same fallback as blackHoleFall: anything other than 1, 2 or 3 reads as WORMHOLE_FIRST.
        int m = player == null ? WORMHOLE_FIRST : kept(player).m_128451_(WORMHOLE);
        return m == WORMHOLE_FULL || m == WORMHOLE_BRIEF || m == WORMHOLE_OFF ? m : WORMHOLE_FIRST;
    }

    /**
     * Writes only the int key through keepInt; WORMHOLE_SEEN is cleared separately by journey when
     * FIRST is chosen.
     */
    public static void setWormhole(Player player, int mode) {
        keepInt(player, WORMHOLE, mode == WORMHOLE_FULL || mode == WORMHOLE_BRIEF || mode == WORMHOLE_OFF
                ? mode : WORMHOLE_FIRST);
    }

    /** Whether the wormhole has been seen. */
    public static boolean wormholeSeen(Player player) {
        // False for a null player without reading.
        return player != null && kept(player).m_128471_(WORMHOLE_SEEN);
    }

    public static void setWormholeSeen(Player player, boolean seen) {
        keep(player, WORMHOLE_SEEN, seen);
    }

    public static int podVoyage(Player player) {
        // A null player reads as brief; a stored 1 or 2 passes through, and everything else, 3 for
        // example, becomes VOYAGE_BRIEF.
        int m = player == null ? VOYAGE_BRIEF : kept(player).m_128451_(POD_VOYAGE);
        return m == VOYAGE_FULL || m == VOYAGE_OFF ? m : VOYAGE_BRIEF;
    }

    /**
     * Clamps the same way, so setPodVoyage(player, 3) stores VOYAGE_BRIEF.
     */
    public static void setPodVoyage(Player player, int mode) {
        keepInt(player, POD_VOYAGE, mode == VOYAGE_FULL || mode == VOYAGE_OFF ? mode : VOYAGE_BRIEF);
    }

    /**
     * Int counterpart of keep: reads down through PlayerPersisted and ROOT, sets one key, then
     * writes both levels back so the value reaches getPersistentData whether or not those
     * compounds were stored there before.
     */
    private static void keepInt(Player player, String key, int value) {
        CompoundTag persisted = player.getPersistentData();
        CompoundTag kept = persisted.m_128469_("PlayerPersisted");
        CompoundTag root = kept.m_128469_(ROOT);
        root.m_128405_(key, value);
        kept.m_128365_(ROOT, root);
        persisted.m_128365_("PlayerPersisted", kept);
    }

    // `animations wormhole` (+ full | brief | first | off)
    private static LiteralArgumentBuilder<CommandSourceStack> wormholeBranch() {
        // Every leaf passes wormhole true; bare uses -1 as report only.
        return Commands.m_82127_("wormhole")
                // bare — what it currently is.
                .executes(ctx -> journey(ctx.getSource(), true, -1))
                .then(Commands.m_82127_("full")
                        .executes(ctx -> journey(ctx.getSource(), true, WORMHOLE_FULL)))
                .then(Commands.m_82127_("brief")
                        .executes(ctx -> journey(ctx.getSource(), true, WORMHOLE_BRIEF)))
                // first: the default; also clears the seen flag.
                .then(Commands.m_82127_("first")
                        .executes(ctx -> journey(ctx.getSource(), true, WORMHOLE_FIRST)))
                .then(Commands.m_82127_("off")
                        .executes(ctx -> journey(ctx.getSource(), true, WORMHOLE_OFF)));
    }

    // `animations voyage` (+ full | brief | off) — the pod's voyage switch (see POD_VOYAGE).
    private static LiteralArgumentBuilder<CommandSourceStack> voyageBranch() {
        // Same handler with wormhole false, and no first leaf because the voyage has no first
        // mode.
        return Commands.m_82127_("voyage")
                .executes(ctx -> journey(ctx.getSource(), false, -1))
                .then(Commands.m_82127_("full")
                        .executes(ctx -> journey(ctx.getSource(), false, VOYAGE_FULL)))
                .then(Commands.m_82127_("brief")
                        .executes(ctx -> journey(ctx.getSource(), false, VOYAGE_BRIEF)))
                .then(Commands.m_82127_("off")
                        .executes(ctx -> journey(ctx.getSource(), false, VOYAGE_OFF)));
    }

    // Shared handler for the wormhole and voyage branches; a negative set only reports the current mode.
    private static int journey(CommandSourceStack source, boolean wormhole, int set) throws CommandSyntaxException {
        // Example: voyage off calls setPodVoyage with 2, reads back 2, sends
        // message.cysator.switch.voyage.set_off in aqua and returns 3.
        ServerPlayer p = source.m_81375_();
        if (set >= 0) {
            if (wormhole) {
                setWormhole(p, set);
                if (set == WORMHOLE_FIRST) {
                    setWormholeSeen(p, false);  // clear the seen flag so the next one counts as the first
                }
            } else {
                setPodVoyage(p, set);
            }
        }
        // Read back from storage so the reply reflects clamping; for the voyage, 0 maps to brief,
        // while for the wormhole 0 is first.
        int m = wormhole ? wormhole(p) : podVoyage(p);
        String key = wormhole
                ? (m == WORMHOLE_FULL ? "full" : m == WORMHOLE_BRIEF ? "brief" : m == WORMHOLE_OFF ? "off" : "first")
                : (m == VOYAGE_FULL ? "full" : m == VOYAGE_OFF ? "off" : "brief");
        p.m_213846_(Component.m_237115_(
                        "message.cysator.switch." + (wormhole ? "wormhole." : "voyage.")
                                + (set >= 0 ? "set_" : "is_") + key)
                .m_130940_(set >= 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // Returns mode plus one, so results run from 1 to 4 and are never 0.
        return m + 1;
    }

    // The Conquest invasion scene: one on/off switch.
    private static final String CONQUEST_SCENE = "ConquestScene";

    /**
     * A null player reads as off without touching data.
     */
    public static boolean conquestScene(Player player) {
        return player != null && kept(player).m_128471_(CONQUEST_SCENE);
    }

    public static void setConquestScene(Player player, boolean on) {
        keep(player, CONQUEST_SCENE, on);
    }

    // `animations conquest` (+ on | off | colour aura | colour <hex>). `aura` clears the custom colour.
    private static LiteralArgumentBuilder<CommandSourceStack> conquestBranch() {
        // Bare passes null to conquest for a report only; colour aura passes a null hex, which
        // conquestColour treats as a reset; any other single word goes to conquestColour as the
        // hex.
        return Commands.m_82127_("conquest")
                .executes(ctx -> conquest(ctx.getSource(), null))
                .then(Commands.m_82127_("on")
                        .executes(ctx -> conquest(ctx.getSource(), true)))
                .then(Commands.m_82127_("off")
                        .executes(ctx -> conquest(ctx.getSource(), false)))
                .then(Commands.m_82127_("colour")
                        .then(Commands.m_82127_("aura")
                                .executes(ctx -> conquestColour(ctx.getSource(), null)))
                        .then(Commands.m_82129_("hex", StringArgumentType.word())
                                .executes(ctx -> conquestColour(ctx.getSource(), StringArgumentType.getString(ctx, "hex")))));
    }

    /**
     * A null hex resets: ConquestMarks gets -1 and the reply confirms the aura colour.
     */
    private static int conquestColour(CommandSourceStack source, String hex) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (hex == null) {
            ConquestMarks.setColour(p, -1);
            p.m_213846_(Component.m_237115_("message.cysator.switch.conquest.colour.aura")
                    .m_130940_(ChatFormatting.AQUA));
            return 1;
        }
        // One leading # is dropped, so #1A2B3C and 1A2B3C are the same; exactly six characters are
        // then parsed in base 16, so 1A2B3C gives 1715004.
        String body = hex.startsWith("#") ? hex.substring(1) : hex;
        int rgb;
        try {
            // Any other length skips parsing and yields -1; six characters that are not hex throw,
            // and also end as -1.
            rgb = body.length() == 6 ? Integer.parseInt(body, 16) : -1;
        } catch (NumberFormatException bad) {
            rgb = -1;
        }
        // Six hex digits never exceed 0xFFFFFF, so a negative value marks rejected input; -12345
        // is six characters and parses negative, so it is rejected too, with the bad message and a
        // result of 0.
        if (rgb < 0) {
            p.m_213846_(Component.m_237115_("message.cysator.switch.conquest.colour.bad")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        ConquestMarks.setColour(p, rgb);
        // rgb is assigned in several branches, so the style lambda needs this final copy; the
        // reply shows the digits upper-cased with Locale.ROOT and passes chosen into the style.
        final int chosen = rgb;
        p.m_213846_(Component.m_237110_("message.cysator.switch.conquest.colour",
                        body.toUpperCase(Locale.ROOT)).m_130938_(s -> s.m_178520_(chosen)));
        return 1;
    }

    /**
     * A null Boolean means report only; true or false writes the switch first. The reply is read
     * back from storage and uses is_on or is_off for a query, on or off after a change, aqua when
     * on and gray when off either way.
     */
    private static int conquest(CommandSourceStack source, Boolean set) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (set != null) {
            setConquestScene(p, set);
        }
        boolean state = conquestScene(p);
        p.m_213846_(Component.m_237115_(set == null
                        ? (state ? "message.cysator.switch.conquest.is_on" : "message.cysator.switch.conquest.is_off")
                        : (state ? "message.cysator.switch.conquest.on" : "message.cysator.switch.conquest.off"))
                .m_130940_(state ? ChatFormatting.AQUA : ChatFormatting.GRAY));
        // The result is 1 when the scene is on and 0 when off, for queries as well as changes.
        return state ? 1 : 0;
    }

    /** Open the client settings page for the caller; answer with the report when it cannot be opened. */
    private static int page(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // When CutsceneSettings.open returns false the caller still gets an answer, the chat
        // report, with its result of 1.
        if (!CutsceneSettings.open(player)) {
            return report(source);
        }
        return 1;
    }

    /** What every cinematic is set to, one chat line per scene. */
    private static int report(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        player.m_213846_(Component.m_237115_("message.cysator.switch.report")
                .m_130940_(ChatFormatting.AQUA));
        // Exactly five scenes, indices 0 to 4; each line pairs the gui.cysator.cutscenes.scene.N
        // name with the key CutsceneSettings.modeKey gives for that scene's current value.
        for (int index = 0; index < 5; index++) {
            player.m_213846_(Component.m_237110_("message.cysator.switch.report.line",
                            Component.m_237115_("gui.cysator.cutscenes.scene." + index),
                            Component.m_237115_(CutsceneSettings.modeKey(index, CutsceneSettings.get(player, index))))
                    .m_130940_(ChatFormatting.GRAY));
        }
        return 1;
    }

    /** Bare: report the current transform mode. */
    private static int transformsIs(CommandSourceStack source) throws CommandSyntaxException {
        // Reads through transformMode, so a player with no stored mode is reported from the
        // TRANSFORM_CUTSCENES fallback.
        ServerPlayer p = source.m_81375_();
        int m = transformMode(p);
        p.m_213846_(Component.m_237115_(
                        "message.cysator.switch.transforms.is_" + modeWord(m))
                .m_130940_(ChatFormatting.GRAY));
        // Returns the mode itself, so off gives a result of 0 and full gives 3.
        return m;
    }

    /**
     * Any value outside 1 to 3 becomes off, so the message key always ends in one of four words.
     */
    private static String modeWord(int m) {
        return m == SCENES_QUICK ? "quick" : m == SCENES_FULL ? "full" : m == SCENES_FIRST ? "first" : "off";
    }

    /** `animations transforms again` — forget the recording, so the next becoming earns the cinematic. */
    private static int again(CommandSourceStack source) throws CommandSyntaxException {
        // Only the seen record is cleared and the mode stays, so under quick the next becoming
        // still gets no full scene, since sceneFull answers false for quick without looking at the
        // record.
        ServerPlayer p = source.m_81375_();
        forgetScenes(p);
        p.m_213846_(Component.m_237115_("message.cysator.switch.transforms.again")
                .m_130940_(ChatFormatting.AQUA));
        return 1;
    }

    /** `animations transforms on|off|quick|full|first`: stores the mode for scene 0. */
    private static int transforms(CommandSourceStack source, int mode) throws CommandSyntaxException {
        // Writes through CutsceneSettings.set with scene index 0 and does not call
        // setTransformMode here. Off gets its own key, transforms.off in gray; other modes get
        // set_ plus modeWord, so quick gives transforms.set_quick in aqua.
        ServerPlayer p = source.m_81375_();
        CutsceneSettings.set(p, 0, mode);
        p.m_213846_(Component.m_237115_(mode == SCENES_OFF
                        ? "message.cysator.switch.transforms.off"
                        : "message.cysator.switch.transforms.set_" + modeWord(mode))
                .m_130940_(mode == SCENES_OFF ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        return 1;
    }

    private static int length(CommandSourceStack source) throws CommandSyntaxException {
        // No chat reply is sent here, and the result is 1 whatever toggleLength does.
        ServerPlayer p = source.m_81375_();
        CutsceneSettings.toggleLength(p);
        return 1;
    }

    /**
     * Ask for the caller's running cinematic to stop, and say so when there was nothing to skip, because a skip that
     * says nothing looks broken.
     */
    private static int skip(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        // The result mirrors whether the request was sent: 1 when it was, 0 plus a gray
        // skip.nothing line when not.
        boolean sent = CutsceneSkips.request(p);
        if (!sent) {
            p.m_213846_(Component.m_237115_("message.cysator.switch.skip.nothing").m_130940_(ChatFormatting.GRAY));
        }
        return sent ? 1 : 0;
    }

    /**
     * Read-only path: nothing returned here is written back, so callers that change it must pass
     * it to keepRoot, as sceneSeen and forgetScenes do.
     */
    private static CompoundTag kept(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
    }

    /** Set one boolean key without disturbing the others: read-modify-write the whole kept root. */
    private static void keep(Player player, String key, boolean value) {
        CompoundTag persisted = player.getPersistentData();
        CompoundTag kept = persisted.m_128469_("PlayerPersisted");
        CompoundTag root = kept.m_128469_(ROOT);
        // Only the named key changes; the other keys in ROOT carry over because the same compound
        // is written back.
        root.m_128379_(key, value);
        kept.m_128365_(ROOT, root);
        persisted.m_128365_("PlayerPersisted", kept);
    }

    /**
     * Stores a root the caller has already changed, such as one taken from kept, writing both
     * levels back as keep and keepInt do.
     */
    private static void keepRoot(Player player, CompoundTag root) {
        CompoundTag persisted = player.getPersistentData();
        CompoundTag kept = persisted.m_128469_("PlayerPersisted");
        kept.m_128365_(ROOT, root);
        persisted.m_128365_("PlayerPersisted", kept);
    }
}
