/*
 * Runs a one-shot self-test and logs a single summary line. run hands one shared problem list to
 * check, which goes through the client config's on/off switches, the Interface page's section
 * lists, the English language file, a round trip of the page's two packets, the mixin config and
 * Noea's class files. Each step adds a readable problem string and carries on instead of throwing,
 * so one broken area does not hide the others. The counts check returns make up the success line.
 * Noea's classes are parsed from their bytes with ASM and only names and descriptors are compared,
 * so nothing of Noea is loaded or initialized.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.InterfaceOptions;
import com.cysator.net.InterfaceSwitchC2SPacket;
import com.cysator.net.InterfaceSwitchesS2CPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Self-test of the Interface page, its texts and packets, and the mixins that restyle
 * Dragon Block Noea's menus.
 *
 * <p>Noea's classes are read as class files, without loading them, so that a menu whose
 * drawing method or fields changed shows up on the log.
 */
public final class MenusChecks {

    /**
     * Holds only static checks and is never instantiated.
     */
    private MenusChecks() {}

    /** The only package we go looking in inside Noea. */
    private static final String NOEA = "com/butterjaffa/noeabosses/client/";

    /** The mixins the mode adds, as named in cysator.mixins.json. */
    private static final String[] MIXINS = {
            "client.FontSetAccessor",
            "client.NoeaScreenPaneMixin",
            "client.NoeaVanillaButtonMixin",
            "client.NoeaEditBoxMixin",
            "client.NoeaDmzTextButtonMixin",
            "client.NoeaOwnButtonMixin",
            "client.NoeaSelectorSpriteMixin"
    };

    /** Noea's menus that are expected to draw themselves in render or renderPanel. */
    private static final String[] PANE_MENUS = {
            "AlienFeaturesScreen", "ArmBandFusionRequestScreen", "BodyWishScreen",
            "CommunityLinksScreen", "FormAnatomyScreen", "FormColorPickerScreen",
            "FormCreatorScreen", "FusionDanceScreen", "FusionRenameScreen",
            "NoeaBossConfigScreen", "SparringSelectionScreen", "SuperShenronWishScreen",
            "TournamentBracketScreen", "UniverseEffectsScreen", "UniverseSenseScreen"
    };

    /** Names under which a menu may draw itself, deobfuscated and SRG. */
    private static final String[] DRAW_METHODS = {"render", "m_88315_", "renderPanel"};

    /** Noea's buttons that draw themselves. */
    private static final String[] BUTTONS = {
            "DmzTextButton", "AlienFeaturesScreen$Option", "TournamentBracketScreen$StyledButton"
    };

    /**
     * Names under which a button's widget drawing method is looked for. They are matched against
     * the same drawing descriptor as the menus.
     */
    private static final String[] WIDGET_METHODS = {"renderWidget", "m_87963_"};

    /** Texts of the arena screens. */
    private static final String[] ARENA_KEYS = {
            "gui.cysator.arena.w.fight_the_roster",
            "gui.cysator.arena.w.choose_your_opponent_caps",
            "gui.cysator.arena.w.in_line_xs",
            "gui.cysator.arena.w.xs_s_lobby_caps",
            "gui.cysator.arena.w.xs_s_lobby",
            "gui.cysator.arena.w.out",
            "gui.cysator.arena.w.out_caps",
            "gui.cysator.arena.w.no_opponent_yet_caps",
            "gui.cysator.arena.w.nobody_is_waiting_caps",
            "gui.cysator.arena.w.press_xs",
            "gui.cysator.arena.w.xs_of_xs_places_taken",
            "gui.cysator.arena.w.your_strength_setting_xs",
            "gui.cysator.arena.w.free_pick_a_name",
            "gui.cysator.arena.w.fills_the_field_to_eight_with_fighters_near_the_strongest_one_entered"
    };

    /**
     * Entry point that never throws. A RuntimeException or LinkageError out of check, such as a
     * mode class that fails to link, becomes one more problem with the summary "could not run".
     * Problems already gathered before the throw are still logged with it.
     */
    public static void run() {
        List<String> problems = new ArrayList<>();
        String counted;
        try {
            counted = check(problems);
        } catch (RuntimeException | LinkageError e) {
            counted = "could not run";
            problems.add(String.valueOf(e));
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Menus: {}.", counted);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Menus ({}): {}", counted, String.join("; ", problems));
        }
    }

    /**
     * Every step appends to problems and keeps going, so the order only shapes the log. Returns
     * the summary text. texts stays 0 when the language file cannot be read, and places comes from
     * mixins.
     */
    private static String check(List<String> problems) {
        List<String> switches = UltraClientConfig.switches();
        if (switches.isEmpty()) {
            problems.add("the client config names no on/off option at all");
        }

        // Adds up the paths each section names, for the summary only. Duplicates are reported
        // separately by doubled().
        int listed = 0;
        for (String section : InterfaceOptions.SECTIONS.keySet()) {
            listed += InterfaceOptions.paths(section).size();
        }

        // Every option must sit on a section of the page or on the 'not listed' list;
        // the page must name nothing the config lacks, and nothing twice.
        for (String path : InterfaceOptions.unlisted()) {
            problems.add("option " + path + " is on no section of the Interface page and not on "
                    + "its 'not listed' list (it shows under More, by its path)");
        }
        for (String path : InterfaceOptions.stale()) {
            problems.add("the Interface page names " + path + ", which the client config does not have");
        }
        for (String path : InterfaceOptions.doubled()) {
            problems.add("the Interface page names " + path + " twice");
        }
        for (String path : switches) {
            if (UltraClientConfig.switchComment(path).isEmpty()) {
                problems.add("option " + path + " has no comment in the config file");
            }
        }
        // Pins the label given to an option that is on no section. For "hud.kitHud" the expected
        // text is "Kit hud (hud)", and any other result is reported with the actual text.
        if (!InterfaceOptions.fallbackName("hud.kitHud").equals("Kit hud (hud)")) {
            problems.add("an unlisted option would be named '" + InterfaceOptions.fallbackName("hud.kitHud") + "'");
        }

        // lang is null when the file is missing or unreadable. language has already recorded why,
        // so the text checks are skipped rather than reporting every key as missing.
        JsonObject lang = language(problems);
        int texts = 0;
        if (lang != null) {
            List<String> missing = new ArrayList<>();
            // Each section needs its title key, and each option path under it in SECTIONS needs a
            // name key and a description key. A section with no entry in SECTIONS only needs its
            // title, through getOrDefault with an empty list.
            for (String section : InterfaceOptions.sections()) {
                texts += need(lang, InterfaceOptions.sectionKey(section), missing);
                for (String path : InterfaceOptions.SECTIONS.getOrDefault(section, List.of())) {
                    texts += need(lang, InterfaceOptions.nameKey(path), missing);
                    texts += need(lang, InterfaceOptions.descKey(path), missing);
                }
            }
            // Fixed keys used by the page, the utilities menu, the travel screen and the Noea
            // game-mode texts.
            for (String key : new String[] {
                    "gui.cysator.interface.title", "gui.cysator.interface.subtitle",
                    "gui.cysator.interface.done", "gui.cysator.interface.hint",
                    "gui.cysator.interface.needs", "gui.cysator.interface.section.more",
                    "gui.cysator.interface.scenes.no_world", "gui.cysator.interface.scenes.asking",
                    "gui.cysator.interface.scene.1", "gui.cysator.interface.scene.1.desc",
                    "gui.cysator.interface.scene.2", "gui.cysator.interface.scene.2.desc",
                    "gui.cysator.interface.scene.3", "gui.cysator.interface.scene.3.desc",
                    "gui.cysator.interface.fall.first", "gui.cysator.interface.fall.full",
                    "gui.cysator.interface.fall.brief",
                    "key.cysator.interface", "gui.cysator.utilities.interface", "gui.cysator.utilities.interface.note",
                    "gui.cysator.utilities.test_console", "gui.cysator.utilities.test_console.note",
                    "gui.cysator.utilities.forms.note", "gui.cysator.utilities.races.note",
                    "gui.cysator.travel.title", "gui.cysator.travel.subtitle", "gui.cysator.travel.pick",
                    "gui.cysator.travel.note", "gui.cysator.travel.go", "gui.cysator.travel.close",
                    "gui.cysator.noea.gamemode", "gui.cysator.noea.gamemode.ffa", "gui.cysator.noea.gamemode.team"
            }) {
                texts += need(lang, key, missing);
            }
            for (String key : ARENA_KEYS) {
                texts += need(lang, key, missing);
            }
            // Only the first eight missing keys are named, to keep the log line short. For
            // example, 11 missing keys give a count of 11, eight names, and " and more".
            if (!missing.isEmpty()) {
                problems.add(missing.size() + " texts are not in the language file (merge tools/lang/ui_menus.json): "
                        + String.join(", ", missing.subList(0, Math.min(8, missing.size())))
                        + (missing.size() > 8 ? " and more" : ""));
            }
        }

        packets(problems);
        // Counts the Noea hook points still found, for the summary.
        int places = mixins(problems);

        return switches.size() + " on/off options of the client config, " + listed + " on the Interface page in "
                + InterfaceOptions.SECTIONS.size() + " sections and "
                + InterfaceOptions.NOT_LISTED.size() + " left out on purpose; "
                + texts + " texts; " + MIXINS.length + " mixins with " + places + " places found in Dragon Block Noea";
    }

    /** Counts 1 for a text the language file has; otherwise notes it as missing and counts 0. */
    private static int need(JsonObject lang, String key, List<String> missing) {
        if (lang.has(key)) {
            return 1;
        }
        missing.add(key);
        return 0;
    }

    /**
     * Tries this class's loader first, then the thread's context loader, which may see resources
     * the first does not. Returns null when neither has the path or there is no context loader.
     * The caller must close the stream.
     */
    private static InputStream resource(String path) {
        ClassLoader loader = MenusChecks.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            in = context == null ? null : context.getResourceAsStream(path);
        }
        return in;
    }

    private static JsonObject language(List<String> problems) {
        // Parses en_us.json as a single JSON object. A missing file, an IO failure, or JSON whose
        // top level is not an object (getAsJsonObject throws) each add one problem and yield null.
        try (InputStream in = resource("assets/cysator/lang/en_us.json")) {
            if (in == null) {
                problems.add("assets/cysator/lang/en_us.json is missing");
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            problems.add("the language file could not be read: " + e);
            return null;
        }
    }

    /** The page's two packets, written and read back the way they travel. */
    private static void packets(List<String> problems) {
        try {
            // Each pair is (which, value) for the request. After decoding, both fields must match
            // and the buffer must be empty, so an encoder writing extra bytes or a decoder reading
            // too few is caught.
            for (int[] sent : new int[][] {{ 0, 0 }, { 1, 1 }, { 3, 2 }}) {
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                new InterfaceSwitchC2SPacket(sent[0], sent[1]).encode(buffer);
                InterfaceSwitchC2SPacket read = new InterfaceSwitchC2SPacket(buffer);
                if (read.which() != sent[0] || read.value() != sent[1] || buffer.readableBytes() != 0) {
                    problems.add("the Interface page's request reads back " + read);
                }
                // Drops the buffer's reference count so Netty can free it before the next round.
                buffer.release();
            }
            InterfaceSwitchesS2CPacket answer = new InterfaceSwitchesS2CPacket(true, false, 1);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            answer.encode(buffer);
            InterfaceSwitchesS2CPacket read = new InterfaceSwitchesS2CPacket(buffer);
            // Compared with equals, so this passes only if the answer type defines equality by its
            // fields.
            if (!read.equals(answer) || buffer.readableBytes() != 0) {
                problems.add("the Interface page's answer reads back " + read);
            }
            buffer.release();
        } catch (RuntimeException e) {
            problems.add("the Interface page's packets could not be written and read: " + e);
        }
    }

    /** A class read as a class file, without loading it; null when it is not there. */
    private static ClassNode read(String internalName) {
        // SKIP_CODE leaves out method bodies but keeps names, descriptors and fields, which is all
        // the callers compare. Any read or parse failure is treated like an absent class.
        try (InputStream in = resource(internalName + ".class")) {
            if (in == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
            return node;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** Whether a method of any of the given names carries the given signature (any, when null). */
    private static boolean hasMethod(ClassNode node, String[] names, String descriptor) {
        // A match needs one of the names and the exact descriptor. So a drawing method counts
        // under either its readable name or its SRG name.
        for (MethodNode method : node.methods) {
            for (String name : names) {
                if (method.name.equals(name) && (descriptor == null || method.desc.equals(descriptor))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The mode's mixins: each one listed under "client" and present, and Noea still
     * having the classes, methods and fields they hook. Returns the places found.
     */
    private static int mixins(List<String> problems) {
        // First half: the config must list each of MIXINS under "client" only, and the mixin's
        // class file must exist. The Noea checks after the try block still run when the config is
        // missing or unreadable.
        try (InputStream in = resource("cysator.mixins.json")) {
            if (in == null) {
                problems.add("cysator.mixins.json is missing");
            } else {
                JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> client = new ArrayList<>();
                List<String> elsewhere = new ArrayList<>();
                // Entries from "mixins" and "server" both go to elsewhere. A name found there is
                // reported even when it is also under "client", because elsewhere is tested first.
                for (String side : new String[] { "mixins", "client", "server" }) {
                    if (config.has(side)) {
                        for (JsonElement entry : config.getAsJsonArray(side)) {
                            (side.equals("client") ? client : elsewhere).add(entry.getAsString());
                        }
                    }
                }
                for (String name : MIXINS) {
                    if (elsewhere.contains(name)) {
                        problems.add(name + " must be listed under \"client\" only");
                    } else if (!client.contains(name)) {
                        problems.add(name + " is not listed in cysator.mixins.json");
                    }
                    // Mixin names are relative to com/cysator/mixin. For example,
                    // "client.NoeaEditBoxMixin" is looked up as
                    // com/cysator/mixin/client/NoeaEditBoxMixin.class.
                    if (read("com/cysator/mixin/" + name.replace('.', '/')) == null) {
                        problems.add("mixin class " + name + " is missing");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            problems.add("cysator.mixins.json could not be read: " + e);
        }

        // At most 19 places: 15 menus, 3 buttons and the sprite method.
        int places = 0;
        // Descriptor of a method taking GuiGraphics, two ints and a float, and returning void.
        // Menu and button drawing must both match it exactly.
        String draw = "(Lnet/minecraft/client/gui/GuiGraphics;IIF)V";
        for (String menu : PANE_MENUS) {
            ClassNode node = read(NOEA + menu);
            if (node == null) {
                problems.add("Noea's " + menu + " is gone: it is drawn as Noea draws it");
            } else if (!hasMethod(node, DRAW_METHODS, draw)) {
                problems.add("Noea's " + menu + " no longer draws itself in render or renderPanel: "
                        + "the glass finds nothing to take hold of");
            } else {
                places++;
            }
        }
        for (String button : BUTTONS) {
            ClassNode node = read(NOEA + button);
            if (node == null) {
                problems.add("Noea's button class " + button + " is gone");
            } else if (!hasMethod(node, WIDGET_METHODS, draw)) {
                problems.add("Noea's " + button + " no longer draws itself: its restyle finds nothing");
            } else {
                places++;
            }
        }
        // DmzTextButton is read again here for its fields. If it is absent, the button loop has
        // already reported it and this check is skipped.
        ClassNode textButton = read(NOEA + "DmzTextButton");
        if (textButton != null) {
            boolean chosen = false;
            for (FieldNode field : textButton.fields) {
                // Only a field named "selected" whose type is BooleanSupplier counts. The same
                // name with another type leaves chosen false.
                chosen |= field.name.equals("selected") && field.desc.equals("Ljava/util/function/BooleanSupplier;");
            }
            if (!chosen) {
                problems.add("Noea's DmzTextButton has no 'selected' any more: "
                        + "NoeaDmzTextButtonMixin cannot be applied");
            }
        }
        ClassNode sprites = read(NOEA + "TournamentSelectorSprites");
        if (sprites == null) {
            problems.add("Noea's TournamentSelectorSprites is gone: the fusion and roster screens keep their green panels");
        } else if (!hasMethod(sprites, new String[] { "blitScaled" },
                "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/resources/ResourceLocation;IIIIII)V")) {
            problems.add("Noea's TournamentSelectorSprites.blitScaled changed: "
                    + "the fusion and roster screens keep their green panels");
        } else {
            places++;
        }
        // Only the presence of FittedScreen is checked, and it adds no place.
        if (read(NOEA + "FittedScreen") == null) {
            problems.add("Noea's FittedScreen is gone (client/NoeaLook names it)");
        }
        return places;
    }
}
