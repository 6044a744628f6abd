/*
 * Runs the client half of a transformation cutscene. A server packet or an audition call opens a
 * Stage for the fighter. The client tick advances every stage's clock and cuts or drops stages.
 * Render and input handlers read the local stage to steer the camera, hide the HUD, hand and
 * movement, and draw the sky, fog tint and fullscreen overlay. All state is static and shared by
 * these handlers: own is the single local stage, and others holds at most six more. While the
 * local scene plays, a Hold keeps the character in its old form on every render frame, then
 * restores the new one and asks the server for a stats resync.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.cutscene.Scene;
import com.cysator.client.cutscene.SceneActing;
import com.cysator.client.cutscene.SceneShaders;
import com.cysator.client.cutscene.Scenes;
import com.cysator.client.cutscene.Stage;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.StatsResyncC2SPacket;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the transformation cutscene.
 *
 * Keeps the local player's stage and those of other fighters nearby, runs their
 * clocks, places the camera, draws the sky and the fullscreen overlay, and holds
 * the new form back until the scene reaches its reveal.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TransformCutsceneClient {

    /** Id of the cutscene overlay; every other overlay is hidden while filming. */
    private static final ResourceLocation OVERLAY = ResourceLocation.fromNamespaceAndPath(
            "cysator", "transform_cutscene");

    /** How long the title plate stays after the scene has ended, in ms. */
    private static final int TITLE_STAYS = 900;

    /** The local player's stage, or null. */
    private static Stage own;

    /** Stages of other fighters in view. */
    private static final List<Stage> others = new ArrayList<>();

    /** The plate's names, and the time the plate first showed. */
    private static Component title = Component.m_237119_();
    /**
     * The group name drawn above the title. It stays empty when the title already contains it,
     * which also leaves out the plate's upper row and its rules.
     */
    private static Component line = Component.m_237119_();
    /**
     * Zero means the plate has not been drawn yet for this scene. receive resets it and plate()
     * stamps it on the first frame it runs, so the fade-in starts when the plate first shows, not
     * when the packet came.
     */
    private static long titleFrom;

    /** Whether the aura loop has been started for the current scene. */
    private static boolean auraHeard;

    /** Field of view factor and roll of the current shot. */
    private static float shotFov = 1f;
    /**
     * Both are written by camera() and read by the FOV and camera-angle handlers, which use
     * whatever the last camera() call left. shotFov multiplies the FOV, and shotRoll is added to
     * the roll in degrees.
     */
    private static float shotRoll;

    /**
     * A camera placement: the eye position plus yaw and pitch in degrees. Yaw 0 looks along +z,
     * and a positive pitch looks down, as camera() computes them.
     */
    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    /** Where the camera stands this frame and what it looks at. */
    private static Vec3 lens;
    /**
     * camera() sets lens to null at its start and fills both fields only when it returns a pose,
     * so inTheWay sees nothing on frames without a shot.
     */
    private static Vec3 lensTarget;

    /** The old and new form, held while the scene plays up to its reveal. */
    private record Hold(boolean stack, String oldGroup, String oldForm, String newGroup, String newForm) {}

    /**
     * Non-null only while a local scene holds a form back. receive sets it; release, cancel,
     * audition, holdForm and the reset paths clear it.
     */
    private static Hold hold;

    /**
     * Set once the new form has arrived on the character and was swapped back to
     * the old one.
     *
     * @see #holdForm
     */
    private static boolean heldArrived;

    /** How strongly the cutscene sky is drawn this frame, and its horizon colour for the fog. */
    private static float skyAmount;
    /**
     * Packed as 0xRRGGBB and split into channels by fogColour. It only matters while skyAmount is
     * above zero.
     */
    private static int skyHorizon;

    /** Logs the course of each scene when set. */
    public static volatile boolean trace;

    private TransformCutsceneClient() {}

    /**
     * Reads a form's build off the form config.
     *
     * @return height relative to a normal player, or negative when unknown
     */
    private static float buildOf(String race, boolean stack, String group, String form) {
        // Without both a group and a form there is nothing to look up, so the build counts as
        // unknown.
        if (form == null || form.isEmpty() || group == null || group.isEmpty()) return -1f;
        try {
            FormConfig.FormData data = stack
                    ? ConfigManager.getStackForm(group, form)
                    : ConfigManager.getForm(race, group, form);
            // Only the second scaling entry is read, as the height factor. A missing array, a
            // short one or a null entry leaves the build unknown.
            Float[] sc = data == null ? null : data.getModelScaling();
            if (sc == null || sc.length < 2 || sc[1] == null) return -1f;
            // A normal player is taken as 1.9 tall here. With a factor of 1.2 this gives 2.28, and
            // the division by 1.8 below turns that into about 1.27.
            float height = 1.9f * sc[1];
            // Oozaru forms are scaled differently from the rest.
            if (form.toLowerCase(java.util.Locale.ROOT).contains("oozaru"))
                height = 1.9f * Math.max(0.1f, sc[1] - 2.8f) * 3.8f;
            // For an oozaru form with factor 4.0, the line above gives 1.9 * 1.2 * 3.8 = 8.664, so
            // the result is about 4.81. The 0.1 floor keeps small factors from reaching zero or
            // going below it.
            return height / 1.8f;
        } catch (RuntimeException | LinkageError err) {
            // Any failure while reading the config counts as a missing build, including a class
            // that cannot be loaded, so the packet handler keeps running.
            return -1f;
        }
    }

    /** Tells the stage how the fighter's size changes, when the change is large enough to see. */
    private static void size(Stage stage, Entity fighter, TransformCutsceneS2CPacket p) {
        // The current hitbox height in player heights, never below 0.6. A hitbox 1.8 tall gives
        // 1.0, and one 0.9 tall is raised from 0.5 to 0.6.
        float before = Math.max(0.6f, fighter.m_20206_() / 1.8f);
        float after = buildOf(p.race(), p.stack(), p.group(), p.form());
        // Without a known build for the new form, the stage keeps its default size.
        if (after <= 0f) return;
        float war = buildOf(p.race(), p.stack(), p.oldGroup(), p.oldForm());
        // When the old form has no build, a hitbox already within 15% of the new build is not
        // trusted as the old size, so it is capped at 1.06. Example: hitbox 1.0 and new build 1.5
        // differ by 0.5, which is not under 0.225, so the old size is taken as 1.0.
        if (war <= 0f) {
            // No build for the old form: guess it from the current hitbox.
            war = Math.abs(before - after) < 0.15f * after ? Math.min(before, 1.06f) : before;
        }
        // Sizes are only set when the builds differ by more than 15% of the smaller one. From 1.0
        // to 1.5 the gap of 0.5 exceeds 0.15, so the stage scales; from 1.0 to 1.1 it does not.
        if (Math.abs(after - war) > 0.15f * Math.min(after, war))
            stage.sizes(war, after);
    }

    /** Opens a stage for the fighter the packet names. */
    public static void receive(TransformCutsceneS2CPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets that arrive before a player and a level exist are dropped.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // The fighter is looked up by entity id in the client level. A fighter the client does not
        // know of gets no scene.
        Entity fighter = mc.f_91073_.m_6815_(p.entity());
        if (fighter == null) return;
        // The scene is picked once, before the branch, and serves the local player and other
        // fighters alike.
        Scene scene = Scenes.pick(p.race(), p.group(), p.form(), p.first());
        if (fighter != mc.f_91074_) {
            // One stage per fighter, at most six others at once.
            others.removeIf(s -> s.entityId == fighter.m_19879_());
            // With six other stages already playing, the new stage is skipped. The fighter's
            // earlier stage was already removed above, so that fighter then shows none.
            if (others.size() < 6) {
                Stage other = new Stage(scene, fighter, p.rgb(), false);
                size(other, fighter, p);
                others.add(other);
                // Other fighters get the stage and the animation, but no title, hold or camera;
                // those belong to the local stage only.
                perform(fighter, scene);
            }
            return;
        }

        // This has to run before hold is overwritten below, because release reads the current hold
        // to restore the form it kept back.
        release();   // a previous hold is settled before the new scene starts
        // The new local stage replaces any earlier one outright, whatever point that one had
        // reached.
        own = new Stage(scene, fighter, p.rgb(), true);
        size(own, fighter, p);
        // The title and group line are resolved here from the translations; reform replaces them
        // if the form turns out different.
        title = name(p.race(), p.group(), p.form());
        line = groupName(p.race(), p.group(), title);
        titleFrom = 0;
        auraHeard = false;

        // The hold records both forms, so holdForm can recognise either one on the character. The
        // old names come straight from the packet and may be empty.
        hold = new Hold(p.stack(), p.oldGroup(), p.oldForm(), p.group(), p.form());
        heldArrived = false;

        perform(fighter, scene);

        if (trace) CysaTor.LOGGER.info("[Scenes] scene began: {} ({} ms, burst at {} ms{})",
                scene.name, scene.length, scene.reveal,
                p.pending() ? ", the form still to be taken" : "");
    }

    /** Starts the fighter's animation for the scene, if performances are switched on. */
    private static void perform(Entity fighter, Scene scene) {
        // The stage plays either way; only the fighter's animation depends on this switch.
        if (UltraClientConfig.switchOn("scenes.performances"))
            SceneActing.begin(fighter, scene.animation(), scene.length, scene.still);
    }

    public static boolean playing() { return filming(); }

    public static Stage ownStage() { return own; }

    /** The stage of this fighter, or null. */
    public static Stage stageOf(int entityId) {
        // The local stage is checked first, so an id that matches both returns own.
        if (own != null && own.entityId == entityId) return own;
        for (Stage s : others) if (s.entityId == entityId) return s;
        return null;
    }

    /** Cuts the scene of this fighter short. */
    public static void cancel(int entityId) {
        // Only the first cut of the local stage acts. The hold is dropped without calling release,
        // so a new form that was swapped out is not put back here, and the resync below sets the
        // stats.
        if (own != null && own.entityId == entityId && !own.wasCut()) {
            own.cut();
            hold = null;
            SceneActing.end(entityId);
            // Ask the server for the real stats, since the hold may have changed them locally.
            UltraNetwork.CHANNEL.sendToServer(new StatsResyncC2SPacket());
            if (trace) CysaTor.LOGGER.info("[Scenes] scene called off at {} ms", Math.round(own.ms()));
        }
        // Other stages with this id are cut too. Stages already cut are skipped, so
        // SceneActing.end runs once per cut.
        for (Stage s : others)
            if (s.entityId == entityId && !s.wasCut()) { s.cut(); SceneActing.end(entityId); }
    }

    /** The form turned out to be another one: its name and colour follow. */
    public static void reform(int entityId, String race, String group, String form, int rgb) {
        // A fighter without a stage is ignored.
        Stage stage = stageOf(entityId);
        if (stage == null) return;
        // The colour changes for any stage; the title and the hold change only for the local one.
        stage.recolour(rgb);
        if (stage == own) {
            title = name(race, group, form);
            line = groupName(race, group, title);
            // Only the new side of the hold moves to the real form, so holdForm keeps swapping
            // that form out until the reveal. The old side stays as received.
            if (hold != null) hold = new Hold(hold.stack(), hold.oldGroup(), hold.oldForm(), group, form);
            if (trace) CysaTor.LOGGER.info("[Scenes] the scene's form is in truth {}/{}: its name and colour follow", group, form);
        }
    }

    /** Plays a scene on the local player without holding any form back. */
    public static void audition(String race, String group, String form, int rgb, boolean first) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The packet names the player, has no old form and passes pending as false, and
            // receive handles it like one from the server.
            receive(new TransformCutsceneS2CPacket(mc.f_91074_.m_19879_(),
                    race, group, form, rgb, first, false, "", ""));
            // receive has just made a hold from the packet. Clearing it means the character's form
            // is never swapped during an audition. Without a player nothing happens.
            hold = null;
        }
    }

    /** Plays a scene on the given fighter. */
    public static void auditionOn(Entity fighter, String race, String group, String form, int rgb, boolean first) {
        if (fighter == null) return;
        // This goes through receive like a server packet, so for any fighter but the player it
        // opens another stage, within the limit of six.
        receive(new TransformCutsceneS2CPacket(fighter.m_19879_(),
                race, group, form, rgb, first, false, "", ""));
    }

    /** Abbreviations in form names and what they are written out as. */
    private static final String[][] WRITTEN_OUT = {
        {"LSSJ", "Legendary Super Saiyan"},
        {"SSGSS", "Super Saiyan Blue"}, {"SSJ", "Super Saiyan"},
        {"SSG", "Super Saiyan God"}, {"SSB", "Super Saiyan Blue"},
        {"U. Inst.", "Ultra Instinct"}, {"U.Inst.", "Ultra Instinct"},
        {"U. Ego", "Ultra Ego"}, {"U.Ego", "Ultra Ego"},
        {"MUI", "Mastered Ultra Instinct"}
    };

    /** Words a form id is split into when it has no translation. */
    private static final String[] WORDS = {
        "legendary", "mastered", "instinct", "perfect", "saiyan", "golden",
        "kaioken", "oozaru", "primal", "divine", "second", "third", "fourth",
        "super", "ultra", "final", "first", "grade", "power", "giant",
        "black", "white", "blue", "rose", "full", "form", "true", "god", "ego"
    };

    /**
     * Cleans a translated name by dropping bracketed notes, with the spaces before them, and then
     * writing out the abbreviations. Example: "SSJ2 [Alt]" loses " [Alt]" and becomes "Super
     * Saiyan2", because a digit after SSJ still counts as a word end.
     */
    private static String written(String name) {
        // Drop bracketed notes, then write out the abbreviations.
        name = name.replaceAll(" *[\\[][^\\]]*[\\]]", "");
        // The letter guards stop an abbreviation from matching inside a longer one, so SSJ is not
        // replaced inside LSSJ. The replacements contain no dollar signs or backslashes, so they
        // are inserted as written.
        for (String[] row : WRITTEN_OUT)
            name = name.replaceAll("(?<![A-Za-z])" + java.util.regex.Pattern.quote(row[0]) + "(?![A-Za-z])", row[1]);
        return name.trim();
    }

    /** Turns an id such as "supersaiyan2" into "Super Saiyan 2". */
    private static String words(String id) {
        StringBuilder out = new StringBuilder();
        // Lower-cased, with underscores read as spaces, so "Super_Saiyan_2" splits the same way as
        // "supersaiyan2".
        String rest = id.toLowerCase(java.util.Locale.ROOT).replace('_', ' ').trim();
        while (!rest.isEmpty()) {
            String word = null;
            // The first listed word that prefixes the rest wins, so the order of WORDS decides
            // between overlapping choices.
            for (String w : WORDS) if (rest.startsWith(w)) { word = w; break; }
            if (word == null) {
                // No known word: take a run of letters or of digits, up to the next known word.
                int end = 1;
                // A run is all digits or all letters; its first character decides which.
                boolean digit = Character.isDigit(rest.charAt(0));
                // The run ends at a space, at a switch between digits and letters, or where a
                // known word starts. Example: "x10" gives "x" and then "10", so "kaiokenx10"
                // becomes "Kaioken X 10".
                while (end < rest.length() && rest.charAt(end) != ' '
                        && Character.isDigit(rest.charAt(end)) == digit
                        && !startsWord(rest, end)) end++;
                word = rest.substring(0, end);
            }
            // Each pass removes at least one character and trims the spaces between words, so the
            // loop always ends.
            rest = rest.substring(word.length()).trim();
            if (out.length() > 0) out.append(' ');
            // Each word gets a capital first letter. An empty id gives an empty string, and an
            // empty title keeps the plate hidden.
            out.append(word.substring(0, 1).toUpperCase(java.util.Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * True when a known word begins at that index. It ends a run of unknown letters.
     */
    private static boolean startsWord(String s, int at) {
        for (String w : WORDS) if (s.startsWith(w, at)) return true;
        return false;
    }

    /** The translated group name, or empty. */
    private static String groupText(String race, String group) {
        // Keys are tried in order: the race's own group, then the stack groups, then a bare group
        // key.
        for (String key : new String[]{
                "race.dragonminez." + race + ".group." + group,
                "race.dragonminez.stack.group." + group,
                "group." + group}) {
            // Only existing keys are read. The first one wins and gets the same clean-up as form
            // names.
            if (I18n.m_118936_(key)) return written(I18n.m_118938_(key));
        }
        return "";
    }

    /**
     * Finds the form's display name. It tries four translation keys in order, then the group's
     * name if the form shares the group's id, then the id split into words.
     */
    private static Component name(String race, String group, String form) {
        for (String key : new String[]{
                "race.dragonminez." + race + ".form." + group + "." + form,
                "form." + group + "." + form,
                "race.dragonminez.stack.form." + group + "." + form,
                "race.dragonminez.form." + group + "." + form}) {
            if (I18n.m_118936_(key)) return Component.m_237113_(written(I18n.m_118938_(key)));
        }
        // A form named like its group takes the group's name.
        String groupText = groupText(race, group);
        // The comparison ignores case, so a form "Kaioken" in the group "kaioken" takes the
        // group's text.
        if (!groupText.isEmpty() && form.equalsIgnoreCase(group)) {
            return Component.m_237113_(groupText);
        }
        // As a last resort, "supersaiyan2" shows as "Super Saiyan 2".
        return Component.m_237113_(words(form));
    }

    /** The group name for above the title, empty when the title already contains it. */
    private static Component groupName(String race, String group, Component title) {
        String text = groupText(race, group);
        // The containment test ignores case. The group "Super Saiyan" with the title "Super Saiyan
        // 2" gives an empty line; otherwise the group shows in capitals.
        if (text.isEmpty() || title.getString().toLowerCase(java.util.Locale.ROOT)
                .contains(text.toLowerCase(java.util.Locale.ROOT))) return Component.m_237119_();
        return Component.m_237113_(text.toUpperCase(java.util.Locale.ROOT));
    }

    /* =========================== the clock =========================== */

    /** The local scene is playing and visible. */
    private static boolean filming() {
        // All of these must hold: a local stage exists, its clock is before the scene's length,
        // and its standing factor is above zero. The title plate and the end flash still draw
        // after this turns false.
        return own != null && Minecraft.m_91087_().f_91074_ != null
                && own.ms() < own.scene.length && own.standing() > 0f;
    }

    /** The player is held still: the scene is playing, not cut, and before its still point. */
    public static boolean standing() {
        // Drives standStill and restHands. After scene.still the player may move again, while the
        // scene keeps filming.
        return own != null && filming() && !own.wasCut() && own.ms() < own.scene.still;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Smoothstep. */
    private static float ease(float t) {
        // Smoothstep of the clamped input. An input of 0.25 gives 0.15625, 0.5 gives 0.5, and
        // inputs outside 0..1 give 0 or 1.
        t = clamp(t);
        return t * t * (3f - 2f * t);
    }

    /** Cubic ease-out. */
    private static float easeOut(float t) {
        // Fast at the start and flat at the end: an input of 0.5 gives 1 - 0.125 = 0.875.
        t = 1f - clamp(t);
        return 1f - t * t * t;
    }

    /**
     * A linear blend with t not clamped: t of 0 returns a, and t of 1 returns b.
     */
    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /* =========================== the hold =========================== */

    private static com.dragonminez.common.stats.character.Character character() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // With no stats data there is no character. holdForm then releases the hold, and release
        // restores nothing.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve().orElse(null);
        return data == null ? null : data.getCharacter();
    }

    private static boolean wears(com.dragonminez.common.stats.character.Character ch,
                                 boolean stack, String group, String form) {
        // The stack flag picks which pair of active form fields is read.
        String g = stack ? ch.getActiveStackFormGroup() : ch.getActiveFormGroup();
        String f = stack ? ch.getActiveStackForm() : ch.getActiveForm();
        // Null counts as empty, so a hold whose old form is empty matches a character with no
        // active form.
        return (g == null ? "" : g).equals(group) && (f == null ? "" : f).equals(form);
    }

    private static void wear(com.dragonminez.common.stats.character.Character ch,
                             boolean stack, String group, String form) {
        // An empty form clears the active one rather than setting a form with no name.
        if (stack) {
            if (form.isEmpty()) ch.clearActiveStackForm();
            else ch.setActiveStackForm(group, form);
        } else {
            if (form.isEmpty()) ch.clearActiveForm();
            else ch.setActiveForm(group, form);
        }
    }

    /**
     * Ends the hold: puts the new form back on if it had arrived and was swapped
     * out, then asks the server for the real stats.
     */
    private static void release() {
        // hold is read and nulled before anything else, so a second call does nothing and sends no
        // second resync.
        Hold held = hold;
        hold = null;
        if (held == null) return;
        com.dragonminez.common.stats.character.Character ch = character();
        // The new form goes back on only if it had arrived and the character still wears the old
        // form that holdForm put on. If something else changed the form in the meantime, it is
        // left as it is.
        boolean dropPending = heldArrived && ch != null
                && wears(ch, held.stack(), held.oldGroup(), held.oldForm());
        if (dropPending) wear(ch, held.stack(), held.newGroup(), held.newForm());
        heldArrived = false;
        // Sent whenever a hold existed, because the local swaps may have left stats that differ
        // from the server's.
        UltraNetwork.CHANNEL.sendToServer(new StatsResyncC2SPacket());
    }

    /**
     * Keeps the old form on the character until the scene reveals the new one;
     * releases the hold once the scene has revealed, been cut or ended.
     */
    @SubscribeEvent
    public static void holdForm(TickEvent.RenderTickEvent event) {
        // Runs at the start of every render frame, so a swap takes place before that frame is
        // drawn.
        if (event.phase != TickEvent.Phase.START || hold == null) return;
        Stage stage = own;
        com.dragonminez.common.stats.character.Character ch = character();
        // The hold ends and the new form comes back once the stage has revealed, been cut or
        // reached its length. It also ends when the stage or the character is gone.
        if (stage == null || ch == null || stage.revealed() || stage.wasCut()
                || stage.ms() >= stage.scene.length) {
            release();
            return;
        }
        // A new form that arrives before the reveal is swapped back to the old one on every frame
        // it shows up.
        if (wears(ch, hold.stack(), hold.newGroup(), hold.newForm())) {
            heldArrived = true;   // the new form came early: wear the old one until the reveal
            wear(ch, hold.stack(), hold.oldGroup(), hold.oldForm());
        } else if (!wears(ch, hold.stack(), hold.oldGroup(), hold.oldForm())) {
            hold = null;      // the character wears something else: stop holding
            // Dropping the hold this way restores nothing and sends no resync.
            heldArrived = false;
        }
    }

    /* =========================== the camera =========================== */

    /**
     * Pulls the camera in front of the nearest block between it and the target,
     * testing the centre ray and four rays around it.
     */
    private static Vec3 clear(ClientLevel level, Entity player, Vec3 target, Vec3 eye) {
        // The direction runs from the target toward the wanted eye, so hits are measured from the
        // target outward.
        Vec3 to = eye.m_82546_(target);
        double dist = to.m_82553_();
        // A camera sitting on the target is returned unchanged, which avoids dividing by a
        // near-zero length.
        if (dist < 0.001) return eye;
        Vec3 dir = to.m_82490_(1.0 / dist);

        // Right is the view direction crossed with world up. When looking straight up or down that
        // product is near zero, so the x axis is used instead.
        Vec3 right = dir.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(dir);

        double free = dist;
        // Ray 0 is the centre. Rays 1 to 4 are offset by 0.15 along right and up: ray 1 right-up,
        // ray 2 left-up, ray 3 right-down, ray 4 left-down.
        for (int i = 0; i < 5; i++) {
            Vec3 off = i == 0 ? Vec3.f_82478_
                    : right.m_82490_(i % 2 == 1 ? 0.15 : -0.15)
                           .m_82549_(up.m_82490_(i <= 2 ? 0.15 : -0.15));
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    target.m_82549_(off), eye.m_82549_(off),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            // The nearest hit over all five rays limits how far the camera may go; fluids never
            // stop a ray.
            if (hit.m_6662_() != HitResult.Type.MISS)
                free = Math.min(free, hit.m_82450_().m_82554_(target.m_82549_(off)));
        }
        // A blocked camera is moved 0.35 closer than the hit, but kept at least 0.5 from the
        // target. A hit at 3.0 gives 2.65, and one at 0.6 gives 0.5.
        if (free < dist) free = Math.max(0.5, free - 0.35);
        return target.m_82549_(dir.m_82490_(free));
    }

    /**
     * Where the camera may stand. When blocks pull it in below 60% of the wanted
     * distance, raised positions are tried and kept if they get noticeably farther.
     */
    private static Vec3 place(ClientLevel level, Entity player, Vec3 target, Vec3 intent) {
        // Example: the wanted distance is 8, but the clear spot is only 4 away, which is below
        // 4.8, so lifts of 1.2 and 2.4 are tried.
        double wanted = intent.m_82554_(target);
        Vec3 best = clear(level, player, target, intent);
        if (best.m_82554_(target) < wanted * 0.6)
            for (double up : new double[]{1.2, 2.4}) {
                Vec3 lifted = clear(level, player, target, intent.m_82520_(0.0, up, 0.0));
                // A lift wins only if it beats the current best by more than 0.3. The 2.4 lift is
                // compared against whichever position won before it.
                if (lifted.m_82554_(target) > best.m_82554_(target) + 0.3)
                    best = lifted;
            }
        return best;
    }

    /** The camera pose for this frame, or null to leave the camera alone. */
    public static Pose camera(Vec3 pos, float partial) {
        // own is read once, so the whole frame uses the same stage.
        Stage us = own;
        Minecraft mc = Minecraft.m_91087_();
        // Cleared first, so inTheWay sees no stale camera when this returns null.
        lens = null;
        if (!filming() || mc.f_91074_ == null || mc.f_91073_ == null) return null;

        float t = us.ms();
        Scene.Shot shot = us.scene.shotAt(t);
        // Stretches of the scene without a shot leave the normal camera in place.
        if (shot == null) return null;

        // Progress through the shot, from 0 to 1. The max keeps a zero-length shot from dividing
        // by zero. Example: a shot from 1000 to 3000 at t of 2000 gives 0.5.
        float u = (t - shot.from()) / Math.max(1, shot.to() - shot.from());
        // Snap shots use the cubic ease-out on 1.5 times the progress, so they settle at two
        // thirds of the shot. Other shots use smoothstep over the whole shot.
        float e = shot.snap() ? easeOut(u * 1.5f) : ease(u);

        Scene.Cam a = shot.a(), b = shot.b();
        float build = us.build();   // distances scale with the fighter's size
        // The angle is measured from the stage's baseYaw. At angle 0 the camera sits dist blocks
        // toward +z from the feet, and at 90 it sits toward -x.
        double angle = Math.toRadians(us.baseYaw + mix(a.angle(), b.angle(), e));
        // Distances, heights and look heights all scale with build: a distance of 4 with a build
        // of 2 puts the camera 8 away.
        double dist = mix(a.dist(), b.dist(), e) * build;

        // Using the feet at the partial tick keeps the camera in step with the rendered player
        // between ticks.
        Vec3 feet = mc.f_91074_.m_20318_(partial);
        Vec3 aim = feet.m_82520_(0.0, mix(a.look(), b.look(), e) * build, 0.0);
        Vec3 eye = new Vec3(
                feet.f_82479_ - Math.sin(angle) * dist,
                feet.f_82480_ + mix(a.height(), b.height(), e) * build,
                feet.f_82481_ + Math.cos(angle) * dist);

        // Blocks may pull the camera closer or raise it before the shake is added.
        eye = place(mc.f_91073_, mc.f_91074_, aim, eye);

        // Camera shake.
        float[] shake = us.shake();   // {right, up, roll}
        Vec3 along = aim.m_82546_(eye);
        // A horizontal vector at right angles to the view, so sideways shake never moves the
        // camera along its line of sight.
        Vec3 across = new Vec3(along.f_82481_, 0, -along.f_82479_);
        across = across.m_82556_() < 1e-6 ? Vec3.f_82478_ : across.m_82541_();
        // Each unit of shake moves the eye 0.09 sideways and 0.07 up; the roll part goes into
        // shotRoll below.
        eye = eye.m_82549_(across.m_82490_(shake[0] * 0.09)).m_82520_(0.0, shake[1] * 0.07, 0.0);
        // Aim again from the shaken position.
        along = aim.m_82546_(eye);

        // Yaw 0 looks along +z, so a target due +x gives atan2(-1, 0), which is -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-along.f_82479_, along.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(along.f_82480_,
                Math.sqrt(along.f_82479_ * along.f_82479_ + along.f_82481_ * along.f_82481_)));

        shotFov = mix(a.fov(), b.fov(), e);
        // Each unit of roll shake adds 1.8 degrees to the shot's roll.
        shotRoll = mix(a.roll(), b.roll(), e) + shake[2] * 1.8f;
        // Stored only when a pose is returned, together with the target, for inTheWay.
        lens = eye;
        lensTarget = aim;
        return new Pose(eye.f_82479_, eye.f_82480_, eye.f_82481_, yaw, pitch);
    }

    /**
     * Whether this entity stands between the camera and the filmed player, or
     * close to the camera while away from the target.
     */
    public static boolean inTheWay(Entity other) {
        Vec3 eye = lens, aim = lensTarget;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is in the way when no pose was made this frame, when the entity is the player,
        // or when no scene is filming.
        if (eye == null || aim == null || other == mc.f_91074_ || !filming()) return false;
        if (other.m_20365_(mc.f_91074_)) return false;

        // The entity's box, grown by 0.45 on every side, stands for its body.
        AABB puff = other.m_20191_().m_82400_(0.45);
        // The entity blocks the shot if the camera is inside that box or the straight line from
        // camera to target crosses it.
        if (puff.m_82390_(eye)
                || puff.m_82371_(eye, aim).isPresent()) return true;

        // Otherwise it counts only if its box is within 1.6 plus its width of the camera and it is
        // more than 2.5 blocks (6.25 squared) from the target. Fighters near the filmed player
        // therefore stay visible.
        double margin = 1.6 + other.m_20205_();
        return puff.m_272282_(eye) < margin * margin && other.m_20238_(aim) > 6.25;
    }

    /** An entity in the way of the shot is not drawn. */
    @SubscribeEvent
    public static void clearShot(RenderLivingEvent.Pre<?, ?> event) {
        if (inTheWay(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // The shot check keeps an earlier shot's FOV from applying between shots.
        if (filming() && own.scene.shotAt(own.ms()) != null) event.setFOV(event.getFOV() * shotFov);
    }

    @SubscribeEvent
    public static void roll(ViewportEvent.ComputeCameraAngles event) {
        // The shot roll is added on top of whatever roll is already set.
        if (filming() && own.scene.shotAt(own.ms()) != null)
            event.setRoll(event.getRoll() + shotRoll);
    }

    /* =========================== the hands =========================== */

    /** No movement input while the player is held still. */
    @SubscribeEvent
    public static void standStill(MovementInputUpdateEvent event) {
        // Until the still point, both movement axes are zeroed and both key flags are cleared.
        if (!standing()) return;
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    /** Attack and use keys do nothing while the player is held still. */
    @SubscribeEvent
    public static void restHands(InputEvent.InteractionKeyMappingTriggered event) {
        if (!standing()) return;
        // The triggered key neither swings the hand nor takes effect.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /* =========================== the stage =========================== */

    /** Draws the cutscene sky after the sky, and the stages after the particles. */
    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // With no stages at all, skyAmount is reset, so fog blending stops even on frames where
        // sky() never runs.
        if (own == null && others.isEmpty()) { skyAmount = 0f; return; }
        // The sky is drawn in its own stage; the stages themselves draw later, after the
        // particles.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            sky(event);
            return;
        }
        // The stages need the cinema shaders, so nothing is drawn here until they are ready.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !CinemaShaders.ready()) return;
        Vec3 cam = event.getCamera().m_90583_();
        // Every stage is drawn relative to the camera's position, own first and then the others.
        if (own != null) own.render(event.getPoseStack(), cam, event.getPartialTick());
        for (Stage other : others) other.render(event.getPoseStack(), cam, event.getPartialTick());
    }

    /** Draws the scene's sky, unless a shader pack is active or the camera is in a fluid. */
    private static void sky(RenderLevelStageEvent event) {
        Stage stage = own;
        ShaderInstance shader = SceneShaders.sky;
        // Reset on every call, so fogColour only blends on frames where this sky was drawn.
        skyAmount = 0f;
        // Only the local scene paints a sky; other fighters' stages never do.
        if (stage == null || shader == null || !filming() || SceneShaders.shaderPack()
                || event.getCamera().m_167685_() != FogType.NONE) return;
        Scene scene = stage.scene;
        float t = stage.ms();
        // The sky track is scaled by the stage's standing factor, so the sky fades with the scene.
        // Below 0.01 nothing is drawn.
        float amount = scene.value(Scene.Track.SKY, t) * stage.standing();
        if (amount < 0.01f) return;
        Scene.Weather w = scene.weather;
        // The strength and the horizon colour are saved for fogColour before the uniforms are set.
        skyAmount = amount;
        skyHorizon = w.horizon();
        shader.m_173356_("Time").m_5985_(CinemaShaders.time());
        shader.m_173356_("Amount").m_5985_(amount);
        CinemaShaders.rgb(shader, "Zenith", w.zenith());
        CinemaShaders.rgb(shader, "Horizon", w.horizon());
        CinemaShaders.rgb(shader, "Cloud", w.cloud());
        CinemaShaders.rgb(shader, "Lit", stage.rgb);
        shader.m_173356_("Storm").m_5985_(scene.value(Scene.Track.STORM, t));
        shader.m_173356_("Swirl").m_5985_(w.swirl());
        shader.m_173356_("Open").m_5985_(scene.value(Scene.Track.OPEN, t));
        shader.m_173356_("Stars").m_5985_(w.stars());
        shader.m_173356_("Nebula").m_5985_(w.nebula());
        shader.m_173356_("Rays").m_5985_(scene.value(Scene.Track.RAYS, t));
        shader.m_173356_("Bolt").m_5985_(stage.skyBolt());
        // The glow uniform never drops below 0.25, whatever the track says.
        shader.m_173356_("Glow").m_5985_(Math.max(scene.value(Scene.Track.GLOW, t), 0.25f));
        // Drawn as a box with the current pose matrix, alpha-blended over the normal sky.
        CinemaShaders.skyBox(event.getPoseStack().m_85850_().m_252922_(), shader, CinemaShaders.Blend.ALPHA);
    }

    /** Whether vanilla clouds should be hidden because the scene's sky is drawn. */
    public static boolean hidesClouds() {
        // Mirrors the checks sky() makes, but asks whether the scene has a sky track at all rather
        // than how strong it is now, so clouds stay hidden for the whole scene.
        return own != null && filming() && SceneShaders.sky != null
                && own.scene.has(Scene.Track.SKY) && !SceneShaders.shaderPack()
                && Minecraft.m_91087_().f_91063_.m_109153_()
                        .m_167685_() == FogType.NONE;
    }

    /** Blends the fog colour toward the scene sky's horizon. */
    @SubscribeEvent
    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        float amount = skyAmount;
        if (amount < 0.01f || !filming()) return;
        // The fog goes at most 85% of the way toward the horizon. With a full sky and a horizon of
        // 0x336699, red moves 85% of the way to 51/255, which is 0.2.
        amount *= 0.85f;
        event.setRed(mix(event.getRed(), (skyHorizon >> 16 & 0xFF) / 255f, amount));
        event.setGreen(mix(event.getGreen(), (skyHorizon >> 8 & 0xFF) / 255f, amount));
        event.setBlue(mix(event.getBlue(), (skyHorizon & 0xFF) / 255f, amount));
    }

    /* =========================== the frame =========================== */

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Does its work once per client tick, at the end.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // No world: drop everything.
            own = null;
            others.clear();
            hold = null;
            skyAmount = 0f;
            SceneActing.clear();
            return;
        }
        // While the game is paused, stages neither advance nor get cut.
        if (mc.m_91104_()) return;

        Stage us = own;
        if (us != null) {
            // A running, uncut local scene is called off when the player dies or has strayed. That
            // also drops the hold and asks for a stats resync.
            if (!us.wasCut() && us.ms() < us.scene.length
                    && (!mc.f_91074_.m_6084_() || us.strayed())) cancel(us.entityId);

            // The reveal state is taken before advancing, so the trace below logs only the tick on
            // which it changes.
            boolean burst = us.revealed();
            us.advance();
            us.tick();
            if (trace && !burst && us.revealed())
                CysaTor.LOGGER.info("[Scenes] scene burst at {} ms (written for {} ms)",
                        Math.round(us.ms()), us.scene.reveal);
            // Start the aura loop once the aura track rises, after the reveal if there is one.
            if (!auraHeard && us.scene.value(Scene.Track.AURA, us.ms()) > 0.45f
                    && (us.scene.reveal == 0 || us.revealed())) {
                // Set before the loop starts, so the loop starts only once per scene.
                auraHeard = true;
                // The second argument is 0.9 when wild is above 0.8, 1.25 when it is below 0.25,
                // and 1.0 otherwise. The loop keeps going while this stage is still the local one
                // and not over. Its level is 45% of the aura track, fading to zero over 1200 after
                // the scene's length and scaled by the standing factor.
                CinemaSound.loop(UltraSounds.SCENE_AURA,
                        us.scene.wild > 0.8f ? 0.9f
                                : us.scene.wild < 0.25f ? 1.25f : 1.0f,
                        () -> own == us && !us.over(),
                        () -> us.scene.value(Scene.Track.AURA, us.ms()) * 0.45f
                                * (1f - clamp((us.ms() - us.scene.length) / 1200f))
                                * us.standing());
            }
            // From the scene's length or a cut onward, end is called on every tick until the stage
            // is dropped.
            if (us.ms() >= us.scene.length || us.wasCut()) SceneActing.end(us.entityId);
            // Only an over stage is dropped. Between the end of its length and being over, it can
            // still draw the title and the flash.
            if (us.over()) { own = null; if (trace) CysaTor.LOGGER.info("[Scenes] scene over"); }
        }

        // The iterator lets finished stages be removed during the loop.
        for (var it = others.iterator(); it.hasNext(); ) {
            Stage us2 = it.next();
            // Cut the scene of a fighter who strayed or died.
            if (!us2.wasCut() && (us2.strayed()
                    || us2.fighter() instanceof LivingEntity l && !l.m_6084_()))
                us2.cut();
            // Other stages are cut only for straying or for the death of a living fighter. A
            // fighter that is not a living entity is never cut for dying.
            us2.advance();
            us2.tick();
            if (us2.ms() >= us2.scene.length || us2.wasCut()) SceneActing.end(us2.entityId);
            // A stage whose fighter is gone is dropped as well, with its animation ended once
            // more.
            if (us2.over() || us2.fighter() == null) {
                SceneActing.end(us2.entityId);
                it.remove();
            }
        }
        // All performances advance once per tick, after every stage has.
        SceneActing.tick();
    }

    /* =========================== the overlay =========================== */

    /** The fullscreen scene effect, the letterbox bars, the title plate and the closing flash. */
    private static void draw(GuiGraphics g, int gw, int gh) {
        // Only the local stage is drawn on the screen; other stages are drawn in the world.
        Stage us = own;
        Minecraft mc = Minecraft.m_91087_();
        if (us == null || mc.f_91074_ == null) return;
        Scene scene = us.scene;
        float t = us.ms();
        int rgb = us.rgb;
        float show = us.standing();
        // The fullscreen effect and the bars stop at the scene's length or when the stage is
        // hidden. The plate and the flash below are handled apart from them.
        if (t < scene.length && show > 0f) {
            ShaderInstance shader = CinemaShaders.scene;
            if (shader != null) {
                g.m_280262_();

                // The effect is centred on the fighter's chest.
                Vec3 bloom = mc.f_91074_.m_20318_(mc.m_91296_())
                        .m_82520_(0.0, mc.f_91074_.m_20206_() * 0.6, 0.0);
                // Without a projection, the centre falls back to the middle of the screen and the
                // size to 0.3.
                Vec3 centre = CinemaShaders.project(bloom);

                // Fades in over the first 160 and out over the last 320, then is scaled by the
                // standing factor. With a length of 4000, t of 3840 gives ease(0.5) = 0.5.
                float fade = Math.min(ease(t / 160f), 1f - ease((t - scene.length + 320f) / 320f))
                        * show;
                // The shader reads a copy of the frame drawn so far.
                shader.m_173350_("Sampler0", CinemaShaders.copyFrame());
                shader.m_173356_("Center").m_7971_(
                        centre == null ? 0.5f : (float) centre.f_82479_,
                        centre == null ? 0.5f : (float) centre.f_82480_);
                // A projected size is kept at least 0.06.
                shader.m_173356_("Size").m_5985_(centre == null ? 0.3f : Math.max(0.06f,
                        CinemaShaders.apparentRadius(bloom, mc.f_91074_.m_20206_())));
                CinemaShaders.rgb(shader, "Color", rgb);
                CinemaShaders.rgb(shader, "Ink", us.ink);
                shader.m_173356_("Dark").m_5985_(scene.value(Scene.Track.DARK, t));
                shader.m_173356_("Tint").m_5985_(scene.value(Scene.Track.TINT, t));
                shader.m_173356_("Haze").m_5985_(scene.value(Scene.Track.HAZE, t));
                shader.m_173356_("Lines").m_5985_(scene.value(Scene.Track.LINES, t));
                shader.m_173356_("Glow").m_5985_(scene.value(Scene.Track.GLOW, t) * 0.55f);
                shader.m_173356_("Zoom").m_5985_(scene.value(Scene.Track.ZOOM, t));
                shader.m_173356_("Shock").m_5985_(us.shock());
                shader.m_173356_("Stars").m_5985_(scene.value(Scene.Track.STARS, t));
                shader.m_173356_("Frost").m_5985_(scene.value(Scene.Track.FROST, t));
                shader.m_173356_("Impact").m_5985_(us.impact());
                shader.m_173356_("Mode").m_5985_(us.impactMode());
                // The flash takes the larger of the track and the stage's own flash.
                shader.m_173356_("Flash").m_5985_(Math.max(scene.value(Scene.Track.FLASH, t), us.flash()));
                shader.m_173356_("Amount").m_5985_(fade);
                CinemaShaders.fullscreen(shader, CinemaShaders.Blend.OPAQUE);
            }

            // Each bar is up to 10.5% of the screen height. At a height of 480, with the bar track
            // and standing both at 1, that is 50 pixels, top and bottom.
            int bar = Math.round(gh * 0.105f * clamp(scene.value(Scene.Track.BARS, t)) * show);
            if (bar > 0) {
                g.m_280509_(0, 0, gw, bar, 0xFF000000);
                g.m_280509_(0, gh - bar, gw, gh, 0xFF000000);
            }
        }
        // The plate does not depend on filming, so it can stay after the scene's length. A cut
        // scene or an empty title shows no plate.
        if (us.titled() && !us.wasCut() && !title.getString().isEmpty()) {
            plate(g, mc, us, gw, gh);
        }

        // A flash toward white around the end of the scene, unless it was cut.
        float white = us.wasCut() ? 0f : 1f - Math.abs(t - scene.length) / (t < scene.length ? 170f : 260f);
        // The flash peaks at the scene's length and lasts 170 before it and 260 after. At 85
        // before the end it is 0.5, which gives an alpha of 117 in the stage colour blended 75%
        // toward white.
        if (white > 0f) {
            g.m_280509_(0, 0, gw, gh, UltraUi.argb((int) (white * 235), UltraUi.mix(rgb, 0xFFFFFF, 0.75f)));
            g.m_280262_();
        }
    }

    /** The title plate with the form's name and, above it, its group. */
    private static void plate(GuiGraphics g, Minecraft mc, Stage us, int gw, int gh) {
        long now = Util.m_137550_();
        if (titleFrom == 0) titleFrom = now;
        Scene scene = us.scene;

        // age counts from the first drawn frame, while left counts down on the stage clock to 900
        // past the scene's length.
        float age = now - titleFrom;
        float left = scene.length + TITLE_STAYS - us.ms();
        // Fades in over 220 and out over the last 420 of left; at 0.02 or below nothing is drawn.
        float shown = Math.min(ease(age / 220f), ease(left / 420f));
        if (shown <= 0.02f) return;

        int rgb = us.rgb;
        int pale = UltraUi.mix(rgb, 0xFFFFFF, 0.6f);
        int with = (int) (clamp(shown) * 255f);

        // The plate may use the screen width less 16 on each side, never less than 60.
        int room = Math.max(60, gw - 32);
        int nameW = UltraUi.width(mc.f_91062_, title);
        boolean hasLine = !line.getString().isEmpty();
        int lineW = hasLine ? UltraUi.width(mc.f_91062_, line) : 0;
        // A name too wide for the plate is wrapped; otherwise it is scaled up to fit.
        List<FormattedCharSequence> rows = nameW > room - 40
                ? UltraUi.wrap(mc.f_91062_, title, room - 40) : List.of();
        // Example: a screen width of 640 gives room 608. A name 100 wide fits, so scale is (608 -
        // 56) / 100 = 5.52, capped at 2.6, and the name is round(23.4) = 23 tall.
        float scale = rows.isEmpty()
                ? Math.max(1f, Math.min(2.6f, (float) (room - 56) / Math.max(1, nameW))) : 1f;
        // Wrapped names use 10 per row at normal size.
        int nameTall = rows.isEmpty() ? Math.round(9 * scale) : rows.size() * 10;
        int plateW = Math.min(room, Math.max(rows.isEmpty() ? Math.round(nameW * scale) : room - 40,
                lineW + 60) + 56);
        // The height adds 16 of padding and 13 for the group row: 23 + 16 + 13 = 52 in the
        // example.
        int plateH = nameTall + 16 + (hasLine ? 13 : 0);

        // Above the lower letterbox bar.
        int captions = gh - Math.round(gh * 0.105f) - 6;
        // The plate sits at 70% of the height unless that would reach into the lower bar area, and
        // never closer than 4 to the top. At a height of 480, captions is 480 - 50 - 6 = 424, so y
        // is min(336, 372) = 336.
        int y = Math.max(4, Math.min(Math.round(gh * 0.7f), captions - plateH));
        int cx = gw / 2;

        // The plate opens from a quarter of its width to full width over 300.
        float bloom = 0.25f + 0.75f * easeOut(age / 300f);
        float w = plateW * bloom;
        // The palette is pushed and popped around the banner, so its colours do not carry over to
        // other UI drawing.
        UltraUi.pushPalette();
        UltraUi.colours(rgb, pale);
        UltraUi.banner(g, cx - w / 2f, y, w, plateH, with);
        UltraUi.popPalette();

        // The text fades in after the plate has opened.
        float inked = clamp((age - 110f) / 220f) * clamp(left / 420f);
        int ink = (int) (inked * 255f);
        // Text with an alpha under 8 is not drawn at all.
        if (ink < 8) return;

        int row = y + 8;
        if (hasLine) {
            // Rules on both sides of the group name, fading outward.
            int rules = Math.max(0, Math.round((plateW - lineW) / 2f) - 22);
            int haze = UltraUi.argb(ink, pale);
            int mist = UltraUi.argb(0, pale);
            UltraUi.batch(g, () -> {
                UltraUi.horizontal(g, cx - lineW / 2f - 6 - rules, y + 12, rules, 1, mist, haze);
                UltraUi.horizontal(g, cx + lineW / 2f + 6, y + 12, rules, 1, haze, mist);
            });
            UltraUi.centered(g, mc.f_91062_, line, cx, row, (ink << 24) | (pale & 0xFFFFFF));
            row += 13;
        }
        if (rows.isEmpty()) {
            // The name slides in from 10 to the right and reaches its place over 420.
            float slide = (1f - easeOut(age / 420f)) * 10f;
            // The pose is pushed so the move and the scale apply to the name only.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx + slide, row, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            UltraUi.centered(g, mc.f_91062_, title, 0, 0, (ink << 24) | 0xFFFFFF);
            g.m_280168_().m_85849_();
        } else {
            for (FormattedCharSequence part : rows) {
                // Each wrapped row is centred on its own width.
                g.m_280649_(mc.f_91062_, part, cx - mc.f_91062_.m_92724_(part) / 2, row, (ink << 24) | 0xFFFFFF, true);
                row += 10;
            }
        }
        g.m_280262_();
    }

    /* =========================== yielding the screen =========================== */

    /** Hides every other HUD overlay while filming. */
    @SubscribeEvent
    public static void restingHud(RenderGuiOverlayEvent.Pre event) {
        // While filming, every overlay except this one is cancelled.
        if (!filming() || OVERLAY.equals(event.getOverlay().id())) return;
        event.setCanceled(true);
    }

    /** Hides the first-person hand while filming. */
    @SubscribeEvent
    public static void noHand(RenderHandEvent event) {
        // The hand is hidden only while filming, not during the title that may follow.
        if (filming()) event.setCanceled(true);
    }

    /** Drops all scenes when leaving the server. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The same reset as the no-world case in tick; no stats resync is sent for a dropped hold.
        own = null;
        others.clear();
        hold = null;
        skyAmount = 0f;
        SceneActing.clear();
    }

    /**
     * Registering the overlay takes place on the mod bus, so it has its own subscriber class,
     * apart from the game-bus handlers above.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class TransformCutsceneOverlayRegistration {
        private TransformCutsceneOverlayRegistration() {}

        /** Registers the cutscene overlay below all others; it draws only when no screen is open. */
        @SubscribeEvent
        public static void registerTransformCutsceneOverlay(RegisterGuiOverlaysEvent event) {
            // Registered with only the path part of OVERLAY, below all other overlays.
            event.registerBelowAll(OVERLAY.m_135815_(), (gui, g, partial, gw, gh) -> {
                // Nothing is drawn while a screen is open.
                if (Minecraft.m_91087_().f_91080_ == null) draw(g, gw, gh);
            });
        }
    }

}
