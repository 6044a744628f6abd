/*
 * Checks that the menu restyle's mixins, sprite sheets, themed screens and packet still match the
 * classes and resources on the classpath, and collects each mismatch as a message instead of
 * throwing. run picks the side and calls check, which reads the mixin config JSON, parses each
 * mixin class with ASM and counts the methods or call instructions each hook annotation matches in
 * its target classes. It then checks sheet widths, screen class presence and a packet round trip,
 * and on the client ClientSide adds theme and translation checks. Parsed classes are cached in
 * READ across calls, failures included, and the outcome is logged as one summary or one error
 * line.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.dmzlook.DmzLook;
import com.cysator.net.DmzLookS2CPacket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Self-test of the DragonMineZ menus restyle: its mixins and where their hooks take
 * hold, its sprite sheets, the screens it themes, the look-at-it packet and, on the
 * client, the theme each screen gets and the texts it needs.
 */
public final class DmzLookChecks {

    /** The restyle's mixins. They belong in the client's list, not in the shared one. */
    private static final String[] MIXINS = {
            "DmzLookBlitMixin",
            "DmzLookListMixin",
            "DmzLookQuestTreeMixin",
            "DmzLookFormsTreeMixin",
            "DmzLookScrollTextMixin",
            "DmzLookRadialMixin",
            "DmzLookMasterTextMixin",
            "DmzLookRaceMixin",
            "DmzLookCreatorMixin",
            "DmzLookGamesMixin",
            "DmzLookSliderMixin",
            "DmzLookStatsMixin",
            "DmzLookPrecisionMixin",
            "DmzLookPlainListMixin",
            "DmzLookButtonMixin",
            "DmzLookFieldMixin",
    };

    /** How many places the hooks take hold in, counted against DragonMineZ 2.1.3. */
    private static final int KNOWN_PLACES = 144;

    /**
     * The in-game (SRG) names of the Minecraft methods the hooks name by their Mojang
     * names. A name not listed is looked up as it is.
     */
    private static final Map<String, String> GAME_NAMES = Map.of(
            "fill", "m_280509_",
            "renderOutline", "m_280637_",
            "end", "m_85914_",
            "popPose", "m_85849_",
            "renderWidget", "m_87963_",
            "drawString", "m_280614_",
            "blit", "m_280312_");

    /**
     * Every sheet the restyle draws from, with the width its sprite table was taken
     * for. A sheet of another size would be drawn stretched, so the size is checked.
     */
    private static final Object[][] SHEETS = {
            {"assets/dragonminez/textures/gui/menu/menubig.png", 256},
            {"assets/dragonminez/textures/gui/menu/menusmall.png", 256},
            {"assets/dragonminez/textures/gui/menu/menunpc.png", 512},
            {"assets/dragonminez/textures/gui/menu/questmenu.png", 512},
            {"assets/dragonminez/textures/gui/buttons/characterbuttons.png", 256},
            {"assets/dragonminez/textures/gui/buttons/menubuttons.png", 256},
            {"assets/noeabosses/textures/gui/sparring/characterbuttons.png", 256},
            {"assets/dragonminez/textures/gui/screen/kikono_station_gui.png", 256},
            {"assets/dragonminez/textures/gui/screen/fuel_generator_gui.png", 256},
            {"assets/dragonminez/textures/gui/screen/gravity_device_gui.png", 256},
    };

    /**
     * Each screen with the theme family it is expected to get. A screen class that is
     * renamed does not fail to load, its menus just fall back to the plain theme.
     */
    static final String[][] SCREENS = {
            // the character menu
            {"com.dragonminez.client.gui.character.CharacterStatsScreen", "STATS"},
            {"com.dragonminez.client.gui.character.SkillsMenuScreen", "SKILLS"},
            {"com.dragonminez.client.gui.character.QuestTreeScreen", "QUESTS"},
            {"com.dragonminez.client.gui.character.PartyMenuScreen", "PARTY"},
            {"com.dragonminez.client.gui.character.MinigamesScreen", "TRAINING"},
            {"com.dragonminez.client.gui.character.ConfigMenuScreen", "SETTINGS"},
            {"com.dragonminez.client.gui.MastersSkillsScreen", "MASTER"},
            {"com.dragonminez.client.gui.character.TechniqueCreatorScreen", "MASTER"},
            {"com.dragonminez.client.gui.MasterTextScreen", "MASTER"},
            {"com.dragonminez.client.gui.quest.QuestNPCDialogueScreen", "DIALOGUE"},
            {"com.dragonminez.client.gui.WishesScreen", "WISHES"},
            {"com.dragonminez.client.gui.SpacePodScreen", "TRAVEL"},
            {"com.dragonminez.client.gui.InstantTransmissionScreen", "TRAVEL"},
            {"com.cysator.client.TravelScreen", "TRAVEL"},
            {"com.dragonminez.client.gui.character.RaceSelectionScreen", "CREATOR"},
            {"com.dragonminez.client.gui.character.CharacterCustomizationScreen", "CREATOR"},
            {"com.dragonminez.client.gui.HairEditorScreen", "CREATOR"},
            {"com.dragonminez.client.gui.UtilityMenuScreen", "RADIAL"},
            {"com.dragonminez.client.gui.config.OverShoulderCameraScreen", "TOOLS"},
            {"com.dragonminez.client.gui.config.DMZModConfigScreen", "PLAIN"},
            {"com.dragonminez.client.gui.config.DMZConfigEditScreen", "PLAIN"},
            {"com.dragonminez.client.gui.BetaAccessVerificationScreen", "PLAIN"},
            // the machines
            {"com.dragonminez.client.init.menu.screens.KikonoStationScreen", "MACHINE"},
            {"com.dragonminez.client.init.menu.screens.FuelGeneratorScreen", "MACHINE"},
            {"com.dragonminez.client.init.menu.screens.GravityDeviceScreen", "MACHINE"},
            // the training minigames
            {"com.dragonminez.client.gui.character.minigames.ControlGameScreen", "MINIGAME"},
            {"com.dragonminez.client.gui.character.minigames.GravityGameScreen", "MINIGAME"},
            {"com.dragonminez.client.gui.character.minigames.MemoryGameScreen", "MINIGAME"},
            {"com.dragonminez.client.gui.character.minigames.PrecisionGameScreen", "MINIGAME"},
            {"com.dragonminez.client.gui.character.minigames.RythmGameScreen", "MINIGAME"},
    };

    /** The language keys the restyle needs translated. */
    static final String[] TEXTS = {
            "gui.cysator.dmzlook.preview.quest",
            "gui.cysator.dmzlook.preview.refused",
            "gui.cysator.dmzlook.preview.place1",
            "gui.cysator.dmzlook.preview.place2",
            "gui.cysator.dmzlook.preview.place3",
            "gui.cysator.dmzlook.preview.technique1",
            "gui.cysator.dmzlook.preview.technique2",
            "gui.cysator.dmzlook.preview.technique3",
            "gui.cysator.dmzlook.preview.technique4",
            "gui.cysator.dmzlook.preview.popup.title",
            "gui.cysator.dmzlook.preview.popup.body",
            "hud.cysator.dmzlook.clash.you",
            "hud.cysator.dmzlook.clash.foe",
            "message.cysator.dmzlook.on",
            "message.cysator.dmzlook.off",
            "technique.charge.charging",
            "technique.charge.overcharging",
            "hud.dragonminez.beam_clash_title",
            "hud.dragonminez.beam_clash_hint",
            "toast.dragonminez.story.quest_started.title",
            "toast.dragonminez.story.objective_complete.title",
            "toast.dragonminez.story.quest_complete.title",
            "toast.dragonminez.story.quest_failed.title",
            "toast.dragonminez.party.invite.title",
            "message.dragonminez.quest.start.failed_title",
            "gui.dragonminez.lines.roshi.name",
    };

    /**
     * JVM descriptors compared with AnnotationNode.desc. Only these three hook kinds are counted,
     * so a handler carrying any other injector annotation is skipped by hook().
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
    private static final String MODIFY_VARIABLE =
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;";

    private DmzLookChecks() {
    }

    /** Runs the checks and logs their summary, or the problems they found. */
    public static void run() {
        // Shared by every check below: each appends its messages and none of them stops the others
        // from running.
        final List<String> problems = new ArrayList<>();
        // Decides whether Minecraft's own client classes are expected to be readable and whether
        // the exact total of places is enforced.
        final boolean client = FMLEnvironment.dist == Dist.CLIENT;
        final String summary = check(problems, client);

        // the client's classes can only be asked on the client
        if (client) {
            // ClientSide is only touched in this branch, so a server never needs its client-only
            // references. LinkageError is caught with RuntimeException so a class that fails to
            // load becomes one problem instead of ending the self-test.
            try {
                ClientSide.check(problems);
            } catch (RuntimeException | LinkageError failure) {
                problems.add("the client's part could not run: " + failure);
            }
        }
        // The summary is logged in both branches, so the counts stay visible even when problems
        // are reported.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] DragonMineZ menus restyle: {}.", summary);
        } else {
            CysaTor.LOGGER.error("[SelfTest] DragonMineZ menus restyle ({}): {}",
                    summary, String.join("; ", problems));
        }
    }

    /**
     * The checks that need none of the client's classes. Problems are added to the list,
     * and a summary of what was found is returned.
     */
    public static String check(final List<String> problems, final boolean client) {
        // ---- the mixins ----
        int places = 0;
        // hooks counts every handler carrying a hook annotation, while places sums what those
        // hooks found across all targets.
        int hooks = 0;
        // This list is consumed: each known mixin found is removed, so whatever remains after the
        // loop is a stray entry.
        final List<String> listed = listedMixins(problems);
        for (String name : MIXINS) {
            // Config names are relative to the mixin package, so DmzLookBlitMixin is expected as
            // "client.DmzLookBlitMixin"; a false return means it was never listed.
            if (!listed.remove("client." + name)) {
                problems.add(name + " is not listed in cysator.mixins.json");
            }
            // The class is parsed from its bytes with ASM, not loaded, so reading it here applies
            // nothing.
            final ClassNode mixin = read("com/cysator/mixin/client/" + name);
            if (mixin == null) {
                problems.add("mixin class " + name + " is missing");
                continue;
            }
            // Taken from the @Mixin annotation's class literals and text names together.
            final List<String> targets = targets(mixin);
            if (targets.isEmpty()) {
                problems.add(name + " names no target");
            }
            // places are counted per target, so a target no hook reaches is reported
            final Map<String, Integer> perTarget = new HashMap<>();

            // Every method of the mixin is a candidate handler; those without a counted hook
            // annotation are passed over.
            for (MethodNode handler : mixin.methods) {
                final AnnotationNode hook = hook(handler);
                if (hook == null) {
                    continue;
                }
                hooks++;
                // The hook's total over all its targets; its per-target counts also land in
                // perTarget.
                final int found = places(name, handler, hook, targets, client, perTarget, problems);
                // off the client, Minecraft's own classes are not looked at, so a hook
                // aimed only at them is not expected to find anything there
                if (found == 0
                        && (client || !targets.stream()
                                .allMatch(owner -> owner.startsWith("net/minecraft/")))) {
                    // Example: on a dedicated server a hook whose only target is under
                    // net/minecraft/ and finds 0 is not reported, but one with any other target
                    // is.
                    problems.add(name + "." + handler.name
                            + " finds its place nowhere");
                }
                // Zero-place hooks still add nothing here, so the total only grows by places
                // really found.
                places += found;
            }

            for (String owner : targets) {
                // A target that cannot be read at all was already reported by places() as gone, so
                // only readable targets are reported here.
                if (perTarget.getOrDefault(owner, 0) == 0 && read(owner) != null) {
                    problems.add(name + " finds nothing to hook in "
                            + owner.substring(owner.lastIndexOf('/') + 1));
                }
            }
        }
        // what is left of the list are restyle mixins this check does not know
        for (String stray : listed) {
            // Entries found in the config but not in MIXINS, whatever side they were listed under.
            problems.add(stray + " is listed in cysator.mixins.json but is not"
                    + " one of the restyle's mixins");
        }
        // the total is only known where Minecraft's classes were looked at too
        if (client && places != KNOWN_PLACES) {
            // Enforced only on the client, where Minecraft's targets were counted too. Example: if
            // one hooked call appears twice more in a target, places becomes 146 and both numbers
            // are named.
            problems.add("the hooks take hold in " + places + " places, "
                    + KNOWN_PLACES + " are known for DragonMineZ 2.1.3"
                    + " (it changed, or a hook did)");
        }

        // ---- the art ----
        int sheets = 0;
        // Each entry pairs a path with the expected width as Objects, hence the casts below.
        for (Object[] sheet : SHEETS) {
            // -1 means missing; 0 means unreadable or not square, which lands in the width branch
            // and is reported as 0 wide.
            final int size = pngSize((String) sheet[0]);
            if (size < 0) {
                problems.add("sheet " + sheet[0] + " is missing");
            } else if (size != (int) sheet[1]) {
                problems.add("sheet " + sheet[0] + " is " + size + " wide, the sprite table was"
                        + " taken from one " + sheet[1] + " wide");
            } else {
                sheets++;
            }
        }

        // ---- the screens ----
        int screens = 0;
        for (String[] screen : SCREENS) {
            // The class name becomes a resource path, e.g. com.cysator.client.TravelScreen
            // becomes com/cysator/client/TravelScreen.class. Only presence is checked; the class
            // is not loaded.
            if (resource(screen[0].replace('.', '/') + ".class") == null) {
                problems.add("screen class " + screen[0] + " is gone: its menus fall back to"
                        + " the plain theme");
            } else {
                screens++;
            }
        }

        // ---- the look-at-it packet ----
        packet(problems);

        // The note in brackets marks that the places count leaves out Minecraft's classes off the
        // client.
        return hooks + " hooks in " + MIXINS.length + " mixins take hold in " + places + " places"
                + (client ? "" : " (Minecraft's own not looked at here)")
                + ", " + sheets + " sheets, " + screens + " screens";
    }

    /**
     * Writes a few look-at-it packets and reads them back: what is read must match what
     * was written, with the text cut to 64 characters, and nothing may be left over.
     */
    private static void packet(final List<String> problems) {
        try {
            // 90 characters, longer than the 64 the reader is expected to keep, so the expected
            // text is its first 64.
            final String longName = "x".repeat(90);
            for (DmzLookS2CPacket sent : new DmzLookS2CPacket[] {
                    new DmzLookS2CPacket(1, "transmission"),
                    new DmzLookS2CPacket(0, "pair"),
                    new DmzLookS2CPacket(3, ""),
                    // longer than the wire takes: read back cut
                    new DmzLookS2CPacket(4, longName),
            }) {
                // A fresh buffer per packet, so bytes left by one round trip cannot leak into the
                // next.
                final var buffer = new FriendlyByteBuf(Unpooled.buffer());
                sent.encode(buffer);
                final var read = new DmzLookS2CPacket(buffer);
                // Example: the 90-character name is expected back as 64 x's; the shorter texts,
                // and the empty one, are expected unchanged.
                final String expected = sent.what().length() > 64
                        ? sent.what().substring(0, 64)
                        : sent.what();
                // All three must hold: same action, expected text, and no unread bytes, which
                // shows the decoder consumed exactly what encode wrote.
                if (read.action() != sent.action() || !read.what().equals(expected)
                        || buffer.readableBytes() != 0) {
                    problems.add("the look-at-it packet reads back " + read + " for " + sent);
                }
                buffer.release();
            }
        } catch (RuntimeException failure) {
            // A failure on any packet ends the loop, so the later packets are not tried.
            problems.add("the look-at-it packet could not be written and read: " + failure);
        }
    }

    /** The checks that need the client's classes, so they run on the client only. */
    private static final class ClientSide {
        /**
         * Screens are looked up by class name string through familyOfName, so none of the screen
         * classes is loaded here.
         */
        static void check(final List<String> problems) {
            for (String[] screen : SCREENS) {
                final DmzLook.Family family = DmzLook.familyOfName(screen[0]);
                // A screen with no theme prints as null in the message, for example
                // "HairEditorScreen is themed as null, not CREATOR".
                if (family == null || !family.name().equals(screen[1])) {
                    problems.add(screen[0].substring(screen[0].lastIndexOf('.') + 1)
                            + " is themed as " + family + ", not " + screen[1]);
                }
            }
            // screens that are not DragonMineZ' must get no theme
            if (DmzLook.familyOfName("net.minecraft.client.gui.screens.PauseScreen") != null
                    || DmzLook.familyOfName("com.cysator.client.journal.JournalScreen") != null) {
                // Two controls, a game screen and one of this mod's own, must both map to no
                // family; either one getting a family is reported.
                problems.add("a screen that is not DragonMineZ' is taken for one of its menus");
            }
            final List<String> untranslated = new ArrayList<>();
            for (String key : TEXTS) {
                // A key for which this call returns false is collected, so one message lists all
                // such keys together.
                if (!I18n.m_118936_(key)) {
                    untranslated.add(key);
                }
            }
            if (!untranslated.isEmpty()) {
                problems.add("texts missing from the language files: "
                        + String.join(", ", untranslated));
            }
        }
    }

    /**
     * The restyle's mixins listed in cysator.mixins.json, by their name. One listed
     * anywhere but in the client's list is reported.
     */
    private static List<String> listedMixins(final List<String> problems) {
        final List<String> listed = new ArrayList<>();
        // The stream is closed by the try block even when the config turns out unusable.
        try (InputStream in = resource("cysator.mixins.json")) {
            if (in == null) {
                problems.add("cysator.mixins.json is missing");
                return listed;
            }
            // A top level that is not an object makes getAsJsonObject throw, which is caught below
            // as a RuntimeException.
            final JsonObject config = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each of the three arrays is read if present; an absent one is simply skipped.
            for (String side : new String[] {"mixins", "client", "server"}) {
                if (!config.has(side)) {
                    continue;
                }
                for (JsonElement entry : config.getAsJsonArray(side)) {
                    final String name = entry.getAsString();
                    // Only entries whose simple name starts with DmzLook count, e.g.
                    // "client.DmzLookBlitMixin" is kept and any other mixin is ignored.
                    if (!name.substring(name.lastIndexOf('.') + 1).startsWith("DmzLook")) {
                        continue;
                    }
                    // An entry on another side is reported but still added, so check() does not
                    // also call it unlisted.
                    if (!side.equals("client")) {
                        problems.add(name + " is listed under \"" + side + "\": it must"
                                + " load on clients only");
                    }
                    listed.add(name);
                }
            }
        } catch (IOException | RuntimeException failure) {
            // A failure partway through still returns the entries gathered up to that point.
            problems.add("cysator.mixins.json could not be read: " + failure);
        }
        return listed;
    }

    /** The classes a mixin is spliced into: {@code value} in Class form, {@code targets} in text. */
    private static List<String> targets(final ClassNode mixin) {
        final List<String> targets = new ArrayList<>();
        // The invisible annotations are checked first, then the visible ones, so the annotation is
        // found whichever list holds it. With none, value() returns null and no targets result.
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, MIXIN);
        if (annotation == null) {
            annotation = annotation(mixin.visibleAnnotations, MIXIN);
        }
        // ASM gives a class-array annotation value as a List of Type objects.
        if (value(annotation, "value") instanceof List<?> classes) {
            for (Object type : classes) {
                if (type instanceof Type named) {
                    targets.add(named.getInternalName());
                }
            }
        }
        if (value(annotation, "targets") instanceof List<?> names) {
            for (Object named : names) {
                // Dotted names are turned into internal form, e.g. a.b.C becomes a/b/C, to match
                // read() and owner comparisons.
                targets.add(String.valueOf(named).replace('.', '/'));
            }
        }
        return targets;
    }

    /** The handler's {@code @Inject}, {@code @Redirect} or {@code @ModifyVariable}, if it has one. */
    private static AnnotationNode hook(final MethodNode handler) {
        // Visible annotations are searched before invisible ones, and within each Inject before
        // Redirect before ModifyVariable. The first match wins, so a handler is counted once.
        for (List<AnnotationNode> annotations : Arrays.asList(
                handler.visibleAnnotations, handler.invisibleAnnotations)) {
            for (String kind : new String[] {INJECT, REDIRECT, MODIFY_VARIABLE}) {
                final AnnotationNode found = annotation(annotations, kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The number of places a hook takes hold in across its targets. Each target's count
     * is added to {@code perTarget}, and a handler whose staticness differs from the
     * method it hooks is reported.
     */
    private static int places(final String mixin, final MethodNode handler,
            final AnnotationNode hook, final List<String> targets,
            final boolean client, final Map<String, Integer> perTarget,
            final List<String> problems) {
        final List<String> methods = new ArrayList<>();
        // Each name may carry a descriptor after its name; the split happens per target below.
        if (value(hook, "method") instanceof List<?> named) {
            for (Object name : named) {
                methods.add(String.valueOf(name));
            }
        }
        // `@At` comes alone or as a list: the first point is used
        final Object at = value(hook, "at");
        // With no @At, where stays null and so do call and onCall's match, so the hook counts each
        // matching method once.
        final AnnotationNode where = at instanceof AnnotationNode single ? single
                : at instanceof List<?> several && !several.isEmpty()
                        && several.get(0) instanceof AnnotationNode first ? first : null;
        // Only meaningful for INVOKE points; calls() counts nothing when it is null.
        final String call = value(where, "target") instanceof String target ? target : null;
        final boolean onCall = "INVOKE".equals(value(where, "value"));

        // Compared with each matched method's staticness below.
        final boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        final String what = mixin + "." + handler.name;

        int total = 0;
        for (String owner : targets) {
            final boolean minecraft = owner.startsWith("net/minecraft/");
            final ClassNode targetNode = read(owner);
            // read() caches by name, so every target is parsed only once across all mixins.
            if (targetNode == null) {
                // off the client, Minecraft's client classes are not there to be read
                if (minecraft && !client) {
                    // A missing Minecraft class off the client is expected and reported neither
                    // here nor as gone.
                    continue;
                }
                problems.add(what + ": class " + owner.substring(owner.lastIndexOf('/') + 1)
                        + " is gone");
                continue;
            }
            int here = 0;
            for (String methodName : methods) {
                // Example: "render(I)V" gives plain "render" and descriptor "(I)V"; with no
                // bracket the descriptor is null and every overload of the name matches.
                final int bracket = methodName.indexOf('(');
                final String plain = bracket < 0 ? methodName : methodName.substring(0, bracket);
                final String descriptor = bracket < 0 ? null : methodName.substring(bracket);
                // Minecraft's methods may carry their in-game name
                final String inGame = minecraft ? GAME_NAMES.getOrDefault(plain, plain) : plain;
                for (MethodNode method : targetNode.methods) {
                    final boolean nameMatches = method.name.equals(plain)
                            || method.name.equals(inGame);
                    final boolean found = nameMatches
                            && (descriptor == null || method.desc.equals(descriptor));
                    if (!found) {
                        continue;
                    }
                    // a hook on a call counts each call; any other counts the method once
                    final int count = onCall ? calls(method, call) : 1;
                    // Reported only when the method counted, so a same-named method that never
                    // makes the call raises nothing.
                    if (count > 0 && ((method.access & Opcodes.ACC_STATIC) != 0) != handlerStatic) {
                        problems.add(what + ": " + method.name
                                + " is " + (handlerStatic ? "not " : "") + "static, the hook is"
                                + (handlerStatic ? "" : " not"));
                    }
                    here += count;
                }
            }
            // Merged rather than put, because several handlers of one mixin add to the same
            // target's count.
            perTarget.merge(owner, here, Integer::sum);
            total += here;
        }
        return total;
    }

    /** How many calls of {@code targetRef} ({@code Lowner;name(descriptor)}) there are in a body. */
    private static int calls(final MethodNode method, final String targetRef) {
        // A missing or malformed reference counts 0, so an INVOKE hook without a usable target
        // finds nothing.
        if (targetRef == null || !targetRef.startsWith("L") || targetRef.indexOf(';') < 0
                || targetRef.indexOf('(') < 0) {
            return 0;
        }
        // Example: "La/B;m(I)V" gives owner a/B, name m and descriptor (I)V.
        final String owner = targetRef.substring(1, targetRef.indexOf(';'));
        final String name = targetRef.substring(targetRef.indexOf(';') + 1, targetRef.indexOf('('));
        final String descriptor = targetRef.substring(targetRef.indexOf('('));
        // DragonMineZ' own methods keep their names; others may carry their in-game name
        final String inGame = owner.startsWith("com/dragonminez/")
                ? name : GAME_NAMES.getOrDefault(name, name);
        int count = 0;
        // Owner and descriptor must match exactly; only the name may take either form.
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode invoke
                    && invoke.owner.equals(owner) && invoke.desc.equals(descriptor)
                    && (invoke.name.equals(name) || invoke.name.equals(inGame))) {
                count++;
            }
        }
        return count;
    }

    /**
     * A linear search by descriptor; a null list, as ASM leaves when there are no annotations,
     * gives null.
     */
    private static AnnotationNode annotation(final List<AnnotationNode> annotations,
            final String descriptor) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (descriptor.equals(annotation.desc)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    private static Object value(final AnnotationNode annotation, final String key) {
        if (annotation != null && annotation.values != null) {
            // ASM stores annotation values as alternating name and value entries, so only even
            // indices are names; i + 1 keeps an odd-sized list in range.
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if (key.equals(annotation.values.get(i))) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    /** The classes already read; one that could not be read is kept as {@code null}. */
    private static final Map<String, ClassNode> READ = new HashMap<>();

    private static InputStream resource(final String path) {
        // this class's loader first, then the thread's context loader
        final ClassLoader loader = DmzLookChecks.class.getClassLoader();
        // Resources are searched by path, so classes and PNGs alike are found without being
        // loaded.
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            // Tried only when this class's loader finds nothing; a thread without a context loader
            // leaves the result null.
            final ClassLoader context = Thread.currentThread().getContextClassLoader();
            in = context == null ? null : context.getResourceAsStream(path);
        }
        return in;
    }

    private static ClassNode read(final String internalName) {
        // containsKey rather than get, so a class cached as null after a failed read is not tried
        // again.
        if (READ.containsKey(internalName)) {
            return READ.get(internalName);
        }
        ClassNode node = null;
        try (InputStream in = resource(internalName + ".class")) {
            if (in != null) {
                node = new ClassNode();
                // Frames and debug data are skipped; only names, descriptors, access flags,
                // annotations and instructions are used.
                new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            }
        } catch (IOException | RuntimeException unreadable) {
            // A parse failure is cached as null like a missing class, so callers treat both the
            // same.
            node = null;
        }
        READ.put(internalName, node);
        return node;
    }

    /**
     * The width of a square PNG, read from its signature and its IHDR: -1 if it is
     * missing, 0 if it is not a square PNG or cannot be read.
     */
    private static int pngSize(final String path) {
        try (InputStream in = resource(path)) {
            if (in == null) {
                // Only a missing resource gives -1, which check() reports as missing rather than
                // as a wrong width.
                return -1;
            }
            final DataInputStream data = new DataInputStream(in);
            // the PNG signature
            if (data.readLong() != 0x89504e470d0a1a0aL) {
                // Anything else at the start is not taken for a PNG and gives 0.
                return 0;
            }
            // The PNG standard puts IHDR first, so these two ints are skipped to reach its fields.
            data.readInt(); // the length of the IHDR chunk
            data.readInt(); // the chunk type, "IHDR"
            // DataInputStream reads big-endian ints, the byte order PNG uses for width and height.
            final int width = data.readInt();
            final int height = data.readInt();
            // Example: a 256 by 128 sheet gives 0 and is reported as 0 wide.
            return width == height ? width : 0;
        } catch (IOException unreadable) {
            // A file too short to reach the height ends in an IOException and also gives 0.
            return 0;
        }
    }
}
