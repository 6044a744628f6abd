/*
 * Scripts a visual audit of the one-press transformation scenes. script() hands a Sink a fixed run
 * of timed steps, each with an optional shot name, a server action and a client action: it sets up
 * characters, presses the action key, stuns, spawns a watching partner and walks every form in
 * SceneChecks.FORMS. Around each scene a client step calls watch() to arm one Watch, onRender then
 * photographs that scene at each wanted moment, and a later step calls closeWatch() to log whether
 * every still was taken. The shared static state is the single open watch and the performer's
 * entity id, so each watch must be armed before its scene starts and closed after it ends.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.cutscene.SceneActing;
import com.cysator.client.cutscene.Stage;
import com.cysator.form.OnePress;
import com.cysator.form.SceneTiming;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Audit script for the one-press transformation scenes: drives the press, photographs
 * each scene at set moments and logs what every still must show.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SceneAudit {

    /**
     * Receives one scripted step; shot, server and client may each be null. The script's sums
     * treat ticks as the wait that follows the step's actions.
     */
    @FunctionalInterface
    public interface Sink {
        void step(int ticks, String shot, Consumer<ServerPlayer> server, Runnable client);
    }

    private static final int VIEWER = -2147483648; // Integer.MIN_VALUE: watch the viewer's own entity.

    /**
     * One pending series of stills. at holds wanted moments in scene milliseconds and shows holds
     * one caption per moment at the same index. stage is the first new scene seen, and before is
     * the scene already running when the watch was armed.
     */
    private static final class Watch {
        int entity;
        String prefix;
        int[] at;
        String[] shows;
        /**
         * Index of the next still to take, which is also the count of stills taken so far.
         */
        int next;
        Stage stage;
        /**
         * A leftover scene from an earlier step is recorded here so it is never mistaken for the
         * new one.
         */
        Stage before;
    }

    /**
     * At most one watch is open; watch() replaces any open one without logging it, so every
     * watch() needs its own closeWatch().
     */
    private static Watch watch;

    private SceneAudit() {}

    /**
     * Eight moments: three fixed from the start, two before the burst, two after it and one 1300
     * ms before the end. With a burst at 5000 and a length of 9000 this gives {550, 1700, 2650,
     * 4480, 4930, 5110, 5800, 7700}. onRender takes them in array order, so they only rise if the
     * burst comes after 3170 ms.
     */
    private static int[] fullMoments(SceneTiming.Kind kind) {
        int t4 = SceneTiming.burst(kind, true);
        int len = SceneTiming.length(kind, true);
        return new int[]{550, 1700, 2650, t4 - 520, t4 - 70, t4 + 110, t4 + 800, len - 1300};
    }

    /**
     * Four moments around the brief burst, independent of the scene's length. If the scene ends
     * before burst + 1250, closeWatch reports the last still as missing.
     */
    private static int[] briefMoments(SceneTiming.Kind kind) {
        int t4 = SceneTiming.burst(kind, false);
        return new int[]{t4 - 420, t4 + 110, t4 + 600, t4 + 1250};
    }

    /**
     * The viewer sentinel is resolved to the viewer's entity id here and again in every frame. If
     * there is no local player, before stays null.
     */
    private static void watch(int entity, String prefix, int[] at, String[] shows) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        Watch w = new Watch();
        w.entity = entity; w.prefix = prefix; w.at = at; w.shows = shows;
        w.before = mc.f_91074_ == null ? null
                : TransformCutsceneClient.stageOf(entity == VIEWER ? mc.f_91074_.m_19879_() : entity);
        watch = w;
    }

    /**
     * Index-matched to fullMoments, so it must keep eight entries.
     */
    private static final String[] FULL_SHOWS = {
            "the opening shot: both bars closed, the day's sky going, the fighter beginning the wind-up of their performance",
            "the world answering: the scene's own sky is up (the temper's weather, no vanilla clouds), the first signs on the ground",
            "the strain: a low angle or an orbit, the performance well into its wind-up, the ground marked under the fighter",
            "just before the blow: the body wound up to its utmost, lines of force and light about it",
            "the frame of the blow (the picture cut to ink and light) - for the two calm tempers the last still moment instead",
            "the burst, 110 ms in: white fading, the new form seen for the first time, the body broken open, the wave starting",
            "the pull-back: the wave run out over the ground, fractures lit, the sky blown open (where the temper opens it)",
            "the hero shot: the settled stance, the form's name on its plate in the lower third, nothing else written on the picture"
    };

    /**
     * Index-matched to briefMoments, so it must keep four entries.
     */
    private static final String[] BRIEF_SHOWS = {
            "the way in: the camera closing on the fighter winding up under the scene's sky",
            "the burst, 110 ms in: white fading, the new form, the body broken open",
            "thrown back: the wave over the ground, the fighter small in the frame",
            "the hero shot of the brief scene with the form's name on its plate"
    };

    /**
     * The watch is cleared first so onRender stops at once, then one of three outcomes is logged.
     * For example, prefix scenes_again_ with 4 moments and next at 2 logs "after 2 of 4 stills
     * (scenes_again_2 and later are missing)".
     */
    private static void closeWatch(String what) {
        Watch w = watch;
        watch = null;
        if (w == null) return;
        if (w.stage == null) {
            // The doubled placeholders print the first and last still names, such as
            // scenes_press_0 .. scenes_press_9.
            CysaTor.LOGGER.error("[Scenes] audit: {}: NO SCENE BEGAN - none of {}0 .. {}{} was taken",
                    what, w.prefix, w.prefix, w.at.length - 1);
        } else if (w.next < w.at.length) {
            CysaTor.LOGGER.error("[Scenes] audit: {}: the scene ended after {} of {} stills ({}{} and later are missing) - cut: {}",
                    what, w.next, w.at.length, w.prefix, w.next, w.stage.wasCut());
        } else {
            CysaTor.LOGGER.info("[Scenes] audit: {}: all {} stills taken", what, w.at.length);
        }
    }

    /**
     * Runs at the end of every rendered frame, but only while a watch is open and ScreenAudit is
     * active.
     */
    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        Watch w = watch;
        if (w == null || event.phase != TickEvent.Phase.END || !ScreenAudit.active()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Stage stage = TransformCutsceneClient.stageOf(w.entity == VIEWER ? mc.f_91074_.m_19879_() : w.entity);
        // A null stage or the pre-existing one means the scene under audit has not begun yet.
        if (stage == null || stage == w.before) return;
        // The first new stage is latched, and any later, different stage is ignored, so one watch
        // covers one scene.
        if (w.stage == null) w.stage = stage;
        if (stage != w.stage || w.next >= w.at.length) return;
        // At most one still is taken per frame. If a frame jumps past two moments, the second is
        // taken on the next frame, and the log shows both the actual and the wanted time.
        if (stage.ms() < w.at[w.next]) return;
        String name = w.prefix + w.next;
        // Captured before the screenshot so the logged time matches the frame that was grabbed.
        float ms = stage.ms();
        net.minecraft.world.entity.Entity fighter = stage.fighter();
        try {
            com.mojang.blaze3d.platform.NativeImage image =
                    net.minecraft.client.Screenshot.m_92279_(mc.m_91385_());
            java.io.File dir = new java.io.File(mc.f_91069_, "audit");
            dir.mkdirs();
            java.io.File file = new java.io.File(dir, name + ".png");
            // Written off the render thread; the image is released afterwards.
            net.minecraft.Util.m_183992_().execute(() -> {
                try {
                    image.m_85056_(file);
                } catch (Exception e) {
                    CysaTor.LOGGER.error("[Audit] screenshot {} failed: {}", name, e.toString());
                } finally {
                    image.close();
                }
            });
            CysaTor.LOGGER.info("[Audit] shot {}.png", name);
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Audit] screenshot {} failed: {}", name, e.toString());
        }
        // Logged and advanced even when the screenshot failed, so one failed capture never stalls
        // the rest of the series.
        CysaTor.LOGGER.info("[Scenes] audit: {} taken at {} ms of {} (wanted {}) - must show: {} [{}]",
                name, Math.round(ms), stage.scene.name, w.at[w.next], w.shows[w.next],
                SceneActing.report(fighter));
        w.next++;
    }

    /**
     * Null when the player carries no stats capability; every caller returns early in that case.
     */
    private static StatsData stats(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Builds a Saiyan at superforms level 1 with the ssgrades Super Saiyan form selected and the
     * action mode on FORM, so a press of the action key aims at that form.
     */
    private static void saiyan(ServerPlayer p) {
        AuditServer.character(p, "saiyan", "male", 0);
        StatsData s = stats(p);
        if (s == null) return;
        s.getSkills().registerDefaultSkill("superforms", 1);
        s.getSkills().setSkillLevel("superforms", 1);
        s.updateTransformationSkillLimits("saiyan");
        s.getCharacter().setSelectedFormGroup("ssgrades");
        s.getCharacter().setSelectedForm("supersaiyan");
        s.getStatus().setSelectedAction(ActionMode.FORM);
        rested(p);
    }

    /**
     * Energy and stamina are filled to their maxima, then the stats are sent to the player and all
     * trackers so the client sees the change before the next press.
     */
    private static void rested(ServerPlayer p) {
        StatsData s = stats(p);
        if (s == null) return;
        s.getResources().setCurrentEnergy(s.getMaxEnergy());
        s.getResources().setCurrentStamina(s.getMaxStamina());
        p.m_21153_(p.m_21233_());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
    }

    /**
     * With energy and stamina at zero, the next press is refused for lack of ki; the sync makes
     * the client agree.
     */
    private static void spent(ServerPlayer p) {
        StatsData s = stats(p);
        if (s == null) return;
        s.getResources().setCurrentEnergy(0.0F);
        s.getResources().setCurrentStamina(0.0F);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
    }

    /**
     * Logs "?" when there are no stats, "group/form" while a form is active, and otherwise "the
     * base form", together with whether OnePress still counts a press as busy.
     */
    private static void worn(ServerPlayer p, String when) {
        StatsData s = stats(p);
        String form = s == null ? "?"
                : s.getCharacter().hasActiveForm()
                ? s.getCharacter().getActiveFormGroup() + "/" + s.getCharacter().getActiveForm() : "the base form";
        CysaTor.LOGGER.info("[Scenes] audit: {}: on the server the fighter wears {} (a press being played out: {})",
                when, form, OnePress.busy(p));
    }

    /**
     * Puts the camera in first person with the given field of view; the closing step of script()
     * restores the third-person front view.
     */
    private static void firstPerson(int fov) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        mc.f_91066_.f_92062_ = false;
        mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
        mc.f_91066_.m_231837_().m_231514_(fov);
    }

    /**
     * Logs the viewer's own scene as whole milliseconds and its name, flagged when cut, or "none".
     */
    private static void say(String what) {
        Stage mine = TransformCutsceneClient.ownStage();
        CysaTor.LOGGER.info("[Scenes] audit: {} (the viewer's scene: {})", what,
                mine == null ? "none" : Math.round(mine.ms()) + " ms into " + mine.scene.name
                        + (mine.wasCut() ? ", cut" : ""));
    }

    /**
     * Drives DragonMineZ' own action key binding; every down step is paired with a later up step
     * so the key is never left held.
     */
    private static void key(boolean down) {
        com.dragonminez.client.util.KeyBinds.ACTION_KEY.m_7249_(down);
    }

    /**
     * The client-side performer's entity id; -1 means none is present.
     */
    private static int performer = -1;

    /**
     * Sections run in a fixed order and each relies on the previous one's cleanup: the full rage
     * scene, the same scene brief, a refused press, a stunned cut, a bystander's view, and then
     * every form in full and brief.
     */
    public static void script(Sink s) {
        SceneTiming.Kind scene = SceneTiming.Kind.RAGE;
        int t4 = SceneTiming.burst(scene, true);
        int full = SceneTiming.length(scene, true);
        int brief = SceneTiming.length(scene, false);

        // forgetScenes makes the first rage scene play in full, and the trace flags turn on
        // logging on both sides for the whole run.
        s.step(50, null, p -> {
            saiyan(p);
            AuditServer.field(p);
            com.cysator.command.PlayerSwitches.setTransformCutscenes(p, true);
            com.cysator.command.PlayerSwitches.forgetScenes(p);
            com.cysator.form.OnePress.trace = true;
        }, () -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            firstPerson(70);
            mc.m_91301_().m_120588_(net.minecraft.client.tutorial.TutorialSteps.NONE);
            com.cysator.client.cutscene.SceneKey.trace = true;
            TransformCutsceneClient.trace = true;
        });

        // The one press, made through DragonMineZ' own action key.
        s.step(3, null, null, () -> {
            CysaTor.LOGGER.info("[Scenes] audit: before the press - one press armed: {} (must be true), DragonMineZ' key reading passes through us: {} (must be true)",
                    com.cysator.client.cutscene.SceneKey.armed(),
                    com.cysator.client.cutscene.SceneKey.hooked());
            // The watch is armed in the same step as the press, before the scene exists, so before
            // stays empty and the press's scene is the one latched. The moments only rise if the
            // burst is later than 3270 ms.
            watch(VIEWER, "scenes_press_", new int[]{700, 1600, 2600, 3200, t4 - 70, t4 - 20, t4 + 110, t4 + 500, t4 + 1100,
                    full - 1300},
                    new String[]{
                            "the hush: a push-in on the face, the head sinking, black hair, the bars closed",
                            "high and wide: the storm deck gathering and turning, lightning striking the ground round the fighter, the first cracks",
                            "from the ground looking up: braced low, fists out from the body, stones hanging in the air, the aura catching and going out",
                            "the orbit: the fighter trembling in the brace, wind drawn in along the ground, light standing out of the cracks",
                            "the frame of the blow: the picture cut to ink and light, the camera snapped into the face",
                            "the instant before the burst: the snap zoom at its closest, still black hair",
                            "the burst: white fading, golden hair for the first time, back arched and head thrown back",
                            "thrown back and up: the shock ring running out over the fractured, lit ground, the deck blown open overhead",
                            "the pull-back at its widest: the fighter small in the aura, the column of light fading, the opened sky",
                            "the hero shot: the new stance, 'Super Saiyan' on its plate in the lower third"
                    });
            key(true);
        });
        // Releases the key 52 ticks after the press; the press is made by holding and letting go.
        s.step(52, null, null, () -> key(false));
        // A second press while the scene plays must be refused.
        s.step(SceneTiming.ticks(full) - 55 + 50, null, p ->
                CysaTor.LOGGER.info("[Scenes] audit: a second press on the server while the scene plays answers {}" +
                                " (must be BUSY)",
                        com.cysator.form.OnePress.press(p)),
                () -> say("a second press was made in the middle of the scene"));
        // The form is cleared and resources refilled so the next press can start the same
        // transformation again.
        s.step(40, null, p -> {
            worn(p, "after the full scene by one press (must be ssgrades/supersaiyan)");
            AuditServer.clearForm(p);
            rested(p);
        }, () -> closeWatch("the full scene by one press"));

        // The rage scene again, now brief.
        s.step(3, null, null, () -> {
            // No forgetScenes was called since the full scene, so this press plays the brief
            // version and the brief moments apply.
            watch(VIEWER, "scenes_again_", briefMoments(scene), BRIEF_SHOWS);
            key(true);
        });
        s.step(SceneTiming.ticks(brief) + 50, null, null, () -> key(false));
        s.step(30, null, p -> {
            worn(p, "after the brief scene by one press (must be ssgrades/supersaiyan)");
            AuditServer.clearForm(p);
            // Leaving the fighter spent prepares the refused-press check that follows.
            spent(p);
        }, () -> closeWatch("the brief scene by one press"));

        // With no ki left the press is refused and no scene plays.
        s.step(2, null, SceneAudit::spent, () -> key(true));
        // Shot taken without a watch; the refused press must leave no scene to follow.
        s.step(12, "scenes_refused", null, () -> key(false));
        s.step(5, null, p -> worn(p, "after a refused press (must be the base form, nothing being played out)"), () -> {
            say("scenes_refused must show the plain first-person view with DragonMineZ' line that ki is missing; there must be no scene");
        });
        // Refills the fighter and forgets the seen scenes, so the stunned press below starts a
        // full scene.
        s.step(30, null, p -> {
            rested(p);
            com.cysator.command.PlayerSwitches.forgetScenes(p);
        }, () -> {
        });

        // Stunned in the wind-up: the scene must fold and hand the view back.
        s.step(2, null, null, () -> key(true));
        s.step(30, null, null, () -> key(false));
        // The stun is applied after the key has been held 30 ticks, while the scene is still in
        // its wind-up.
        s.step(3, "scenes_cut_fold", p ->
                p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        com.dragonminez.common.init.MainEffects.STUN.get(),
                        30, 0, false, false)),
                () -> say("stunned 1.5 s into the wind-up: scenes_cut_fold must show the scene folding (its light going out)"));
        // The stun is lifted, and the camera switches to third-person front at field of view 40 so
        // the next shot shows the fighter from the front.
        s.step(40, null, p -> p.m_21195_(com.dragonminez.common.init.MainEffects.STUN.get()),
                () -> {
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                    mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                    mc.f_91066_.m_231837_().m_231514_(40);
                });
        s.step(4, "scenes_cut_after", p -> worn(p, "after the cut (must be the base form, nothing being played out)"),
                () -> {
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                    CysaTor.LOGGER.info("[Scenes] audit: scenes_cut_after must show the fighter standing whole in their base form," +
                                    " from the front - still performing: {} (must be false), the viewer's scene: {} (must be none), {}",
                            SceneActing.performing(mc.f_91074_),
                            TransformCutsceneClient.ownStage() == null ? "none" : "still there",
                            SceneActing.report(mc.f_91074_));
                });

        // A fresh field and full resources, with a narrow first-person view for watching the
        // performer.
        s.step(20, null, p -> {
            AuditServer.field(p);
            rested(p);
        }, () -> firstPerson(46));
        // A second player five blocks ahead, side-on, plays the rage scene while the viewer watches.
        s.step(20, null, null, SceneAudit::performerEnters);
        // The watch follows the performer's id rather than the viewer. The step lasts the full
        // scene plus 50 ticks so the scene ends before the watch is closed.
        s.step(SceneTiming.ticks(full) + 50, null, null, () -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            net.minecraft.world.entity.Entity them = mc.f_91073_ == null ? null
                    : mc.f_91073_.m_6815_(performer);
            watch(performer, "scenes_side_", new int[]{2500, t4 + 250, full - 1000},
                    new String[]{
                            "another player five blocks ahead, side-on: braced low with the head down, cracks under them, no bars, the day's own sky",
                            "just after their burst: back arched, head thrown back, arms flung out, the ground fractured and lit, the wave running out, their aura",
                            "after: standing tall in the settled stance, the aura still burning"
                    });
            // If the performer could not be found, them is null; the log line below reports it as
            // missing.
            TransformCutsceneClient.auditionOn(them, "saiyan", "ssgrades", "supersaiyan",
                    16769658, true);
            CysaTor.LOGGER.info("[Scenes] audit: another player's scene begins: {}",
                    them == null ? "THE PERFORMER IS MISSING" : SceneActing.report(them));
        });
        // The watch is closed first so its report covers the scene, and only then are the
        // performer's acting ended and its entity removed.
        s.step(10, null, null, () -> {
            closeWatch("a bystander's view of the rage scene");
            performerLeaves();
        });

        // Every form with a scene, on its own character, full then brief; forgetScenes
        // before each lets the scene play again.
        for (String[] k : SceneChecks.FORMS) {
            // A name that does not match a Kind constant makes valueOf throw and stops the script.
            SceneTiming.Kind kind = SceneTiming.Kind.valueOf(k[0].toUpperCase(Locale.ROOT));
            boolean stack = !k[6].isEmpty();
            Consumer<ServerPlayer> take = p -> {
                if (stack) AuditServer.stackForm(p, k[2], k[3]);
                else AuditServer.form(p, k[2], k[3], k[4], Integer.parseInt(k[5]));
            };
            Consumer<ServerPlayer> drop = p -> {
                if (stack) AuditServer.stackForm(p, "", "");
                else AuditServer.clearForm(p);
            };
            // A fresh character on a fresh field, with scenes forgotten, so the take below plays
            // the full scene.
            s.step(60, null, p -> {
                AuditServer.character(p, k[1], "male", 0);
                AuditServer.field(p);
                com.cysator.command.PlayerSwitches.forgetScenes(p);
            }, () -> firstPerson(70));
            // Taking the form on the server starts the scene, and the same step arms the watch on
            // the client.
            s.step(SceneTiming.ticks(SceneTiming.length(kind, true)) + 50, null, take, () -> {
                say("the " + k[0] + " scene, in full, on " + k[1] + "/" + k[2] + "/" + k[3]);
                watch(VIEWER, "scenes_" + k[0] + "_", fullMoments(kind), FULL_SHOWS);
            });
            s.step(40, null, drop, () -> closeWatch("the " + k[0] + " scene in full"));
            // The form is taken again without forgetScenes, so the brief scene plays.
            s.step(SceneTiming.ticks(SceneTiming.length(kind, false)) + 50, null, take, () -> {
                say("the " + k[0] + " scene, brief");
                watch(VIEWER, "scenes_" + k[0] + "_b", briefMoments(kind), BRIEF_SHOWS);
            });
            s.step(30, null, drop, () -> closeWatch("the " + k[0] + " scene, brief"));
        }

        // Undoes the run: cutscenes off, both kinds of form cleared, traces off, the key released
        // and the third-person front camera restored with the flag firstPerson cleared set back to
        // true.
        s.step(10, null, p -> {
            com.cysator.command.PlayerSwitches.setTransformCutscenes(p, false);
            AuditServer.clearForm(p);
            AuditServer.stackForm(p, "", "");
            com.cysator.form.OnePress.trace = false;
        }, () -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            key(false);
            CysaTor.LOGGER.info("[Scenes] audit: done - DragonMineZ' key reading passed through us: {} (must be true); performances the model did not find: {} (must be 0)",
                    com.cysator.client.cutscene.SceneKey.hooked(), SceneActing.notFound);
            com.cysator.client.cutscene.SceneKey.trace = false;
            TransformCutsceneClient.trace = false;
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }

    /**
     * Adds a second, client-side player five blocks ahead of the viewer, side-on,
     * carrying a copy of the viewer's stats.
     */
    private static void performerEnters() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        net.minecraft.client.player.RemotePlayer them = new net.minecraft.client.player.RemotePlayer(
                mc.f_91073_,
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.nameUUIDFromBytes("cysator-scene-audit".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                        "Performer"));
        // Five blocks ahead along the view, turned side-on to the viewer.
        net.minecraft.world.phys.Vec3 ahead = mc.f_91074_.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(5);
        // A quarter turn from the viewer's yaw places the performer side-on across the line of
        // sight.
        float yaw = mc.f_91074_.m_146908_() + 90f;
        them.m_7678_(mc.f_91074_.m_20185_() + ahead.f_82479_, mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_() + ahead.f_82481_, yaw, 0f);
        // The same yaw is written to every rotation field so the model faces one way.
        them.m_5618_(yaw); them.m_5616_(yaw); them.f_20884_ = yaw; them.f_20886_ = yaw;
        them.m_6853_(true);
        StatsData mine = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        StatsData theirs = StatsProvider.get(StatsCapability.INSTANCE, them).orElse(null);
        // Copying the viewer's stats gives the performer the same character; if either side has no
        // stats, nothing is copied and the log line shows false.
        if (mine != null && theirs != null) theirs.copyFrom(mine);
        // Added under its own id, which performer keeps for later lookups, the watch and removal.
        mc.f_91073_.m_104630_(them.m_19879_(), them);
        performer = them.m_19879_();
        CysaTor.LOGGER.info("[Scenes] audit: a second player stands five blocks ahead, side-on (stats copied: {})",
                mine != null && theirs != null);
    }

    /**
     * The scene's acting is ended before the entity is removed. performer is reset to -1 even when
     * no level is loaded.
     */
    private static void performerLeaves() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ != null && performer != -1) {
            SceneActing.end(performer);
            mc.f_91073_.m_171642_(performer, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        }
        performer = -1;
    }
}
