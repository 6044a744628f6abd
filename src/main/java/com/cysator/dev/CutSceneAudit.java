/*
 * Takes stills of every transformation scene, in full and brief, so each can be checked by eye
 * against a written description. For each audited form the script resets a character and starts
 * the scene on the server. On the client it picks the same scene, works out the scene clocks where
 * stills belong, and opens a Watch. A render-tick handler then waits for a new stage on the local
 * player. It screenshots each time the stage's clock passes the next wanted moment and logs the
 * clock reached with what the still must show. A drop step afterwards closes the watch and logs
 * how many stills were taken.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.cutscene.Scene;
import com.cysator.client.cutscene.Scenes;
import com.cysator.client.cutscene.Stage;
import com.cysator.command.PlayerSwitches;
import com.cysator.form.SceneTiming;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stills of every transformation scene, in full and brief: the form is put on
 *  in first person and screenshots are taken when the scene clock passes each
 *  chosen moment; the log prints the clock actually reached and what the still
 *  must show. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class CutSceneAudit {
    /** One audited form: its id, where it lives, its colour, whether it is a
     *  made-up form, and what each still of the full scene must show. */
    private record Item(String id, String race, String group, String form,
            int rgb, boolean made, String[] shows) {}

    /**
     * Scripted in array order; rgb is only read for made-up forms, where it goes to the client
     * audition, and shows holds the four full-scene descriptions, the eyes text being added by
     * script when a scene has an eyes mark.
     */
    private static final Item[] ITEMS = {
        new Item("ssj", "saiyan", "ssgrades", "supersaiyan", 0xFFEDB3,
                false, shows(
                "the hush and the first signs: rocks lifting, the ground cracking, lightning walking round, black hair",
                "the strain: the picture cut to ink and light just before the blow (frame of the blow), the fighter braced",
                "the burst: white fading, golden hair, the ground broken and lit, the wave running out",
                "the hero shot: the settled stance, 'Super Saiyan' on its plate")),
        new Item("ssj2", "saiyan", "supersaiyan", "supersaiyan2", 0xFFE89E,
                false, shows(
                "lightning in the aura and over the ground before the burst, bolts out of the sky, black hair",
                "the frame of the blow, arcs of lightning still running over the body",
                "the burst: white fading, the lightning let loose all round the fighter, golden hair",
                "the hero shot: lightning still dancing in the aura, the name on its plate")),
        new Item("ssj3", "saiyan", "supersaiyan", "supersaiyan3", 0xFFE89E,
                false, shows(
                "the shout begun: rings of force running out every half second, the ground trembling, rubble climbing",
                "the frame of the blow in the middle of the shout, the sky answering with lightning",
                "the burst: camera on the head, the hair long and golden, sparks climbing it, the shout still going on",
                "the hero shot: the heavy stance, the name on its plate")),
        new Item("ssj4", "saiyan", "supersaiyan", "supersaiyan4", 0xE0301E,
                false, shows(
                "night: the full moon over the fighter, the drum of the stamps beginning, dark red light",
                "the eyes close: red, lit, the heartbeat",
                "the burst: red and black plates flung off the body, red flash, the new fur",
                "the golden eyes close, then the hero shot with the name on its plate")),
        new Item("ssg", "saiyan", "godforms", "supersaiyangod", 0xFFD24A,
                false, shows(
                "from above: the ring of light on the ground and the columns standing in it one after another, the fighter small in the middle",
                "low: the six columns tall round the fighter, light streaming in to them, the circle bright",
                "the burst: the red rise, the ring beginning to go out, a calm white-red flash, no hard edges",
                "the face: the eyes alight in their colour, then the hero shot")),
        new Item("ssb", "saiyan", "godforms", "supersaiyanblue", 0x24D9FF,
                false, shows(
                "f00 of the clip: a low three-quarter close-up of the stance, columns of white-blue light streaming up, rubble drifting up, an arc of blue light across the lower frame",
                "f03: the silhouette - the picture drowned in white-blue glow, the fighter's outline dark against it",
                "f06: the old self broken into orange and gold plates flying apart, blue light behind them",
                "f11: the face close, the eyes blue and alight, held, the form's name on its plate under it")),
        new Item("ssbrose", "saiyan", "divinerose", "supersaiyanrose", 0xFFB5F0,
                false, shows(
                "as the Blue scene, but rose-pink: columns of light, rubble drifting up",
                "the silhouette against a rose-pink glow",
                "the plates flying apart in rose light",
                "the face, the eyes rose-pink, held")),
        new Item("ui", "stack", "ultrainstinct", "sign",
                0xE8F0FF, false, shows(
                "silence: a dark world with stars, a silver haze, the fighter sunk in their own stillness",
                "the stillest moment before the burst, silver sparks drifting",
                "the burst: a quiet silver ripple, no hard edges, no shout",
                "the face: the eyes silver and alight, held")),
        new Item("kaioken", "stack", "kaioken", "x10", 0xDB182C,
                false, shows(
                "the red dusk: the aura beating, a ring of force on the ground at each beat, the beats coming faster",
                "the face as the last beats land, the aura at its highest",
                "the flare: red-white, the ground blown out in a ring, the arms flung wide",
                "the red aura still beating after the flare, the name on its plate")),
        new Item("frieza", "frostdemon", "evolutionforms", "final",
                0xC8A0FF, false, shows(
                "the ground giving way: wide cracks, steam off the body, rubble climbing, a low angle",
                "the shell cracking: chips flying off, the camera close on the body",
                "the burst: white and violet plates flung off, the body larger, the wave out over the ground",
                "the stillness: every effect gone, the camera close on the face, the red eyes alight")),
        new Item("golden", "stack", "frostgodforms", "golden", 0xFFD85A,
                false, shows(
                "a dim world, embers of gold rising off the ground, the gold beginning to rise in the picture",
                "the picture flooded with gold, the fighter bright in it",
                "the flare: gold flash, a column of gold, sparks falling",
                "the held face: close, quite still, the eyes alight")),
        new Item("giant", "namekian", "superforms", "giant", 0x9BE04A,
                false, shows(
                "the ground heaving under a stamp, cracks running wide, rubble climbing, the camera drawing back",
                "a stronger stamp, the cracks lit, the camera high and far",
                "the burst: the giant larger than the fighter was, dust and chips thrown, a huge ring",
                "from low: the giant looming, the sky behind it, the name on its plate")),
        new Item("cell", "bioandroid", "bioevolution", "perfect",
                0xF6A6FF, false, shows(
                "the cocoon of light closing, motes drawn in, a heartbeat of the ground",
                "the cracks of light in the ground, the cocoon at its brightest",
                "the burst: plates of the husk breaking off, steam pouring off the new body",
                "the hero shot with the steam thinning, the name on its plate")),
        new Item("majin", "majin", "pureforms", "super",
                0xFF6FD0, false, shows(
                "steam pouring off the body in pink and white, the camera rocking round it",
                "thicker steam, the camera close and tilting",
                "the burst: a great cloud of steam thrown out, the new shape inside it",
                "the hero shot through the thinning steam, the name on its plate")),
        new Item("oozaru", "saiyan", "oozaru", "oozaru", 0xFF3B2F,
                false, shows(
                "from behind: the fighter small under the full moon, the camera looking up at it",
                "the eyes going red in the close-up, the heartbeat",
                "the burst and the roar: the giant, rings of force running out over the ground",
                "from low under the giant, the moon behind it, the name on its plate")),
        // made-up forms, played through an audition on the client
        new Item("made_ember", "human", "createdforms", "audit_ember",
                16734746, true, shows(
                "an orange-red made-up form of a martial temper: its own opening shot and its own charge",
                "its turn (wash, shatter or the temper's own blow)",
                "the burst, with its own flourish",
                "its own tail (hair, eyes, or the hero shot)")),
        new Item("made_glacier", "alien", "createdforms", "audit_glacier",
                8378623, true, shows(
                "a pale blue made-up form of an icy temper: a different opening and charge from the first",
                "its turn",
                "the burst, with its own flourish",
                "its own tail")),
        new Item("made_verdant", "demon", "createdforms", "audit_verdant",
                7143258, true, shows(
                "a green made-up form of a dark temper: a different opening and charge again",
                "its turn",
                "the burst, with its own flourish",
                "its own tail")),
    };

    /**
     * Varargs helper so each Item's descriptions read as a plain list; it returns the array it was
     * given.
     */
    private static String[] shows(String... text) {
        return text;
    }

    /**
     * Per-scene capture state: next indexes at, names and shows together; stage is the first new
     * stage seen and before is the one already running when the watch opened, which is never
     * captured.
     */
    private static final class Watch {
        String prefix;
        int[] at;      // scene clocks of the stills, in ms
        String[] shows;
        String[] names; // file name parts, one per still
        int next;
        Stage stage;
        Stage before;
    }
    /**
     * The one open watch, shared by the script's client actions and onRender; begin replaces it
     * and close clears it, so stills of one scene never land under another's name.
     */
    private static Watch watch;

    private CutSceneAudit() {}

    /** The first of the named marks the scene has, else the fallback. */
    private static int firstMark(Scene s, int dflt, String... names) {
        // Names are tried in the order given, so "charge" wins over "ritual", which wins over
        // "pulses"; a negative mark means the scene lacks it.
        for (String n : names) {
            int m = s.mark(n);
            if (m >= 0) return m;
        }
        return dflt;
    }

    /** Still clocks of a full scene, taken from its marks where it has them:
     *  charge, wash, burst, optionally eyes, and hero. */
    private static int[] fullMoments(Scene s) {
        // Example with reveal 4000, length 8000, a charge mark at 1000 and no other marks: charge
        // min(3300, 1600) = 1600, wash 3870, burst 4110, hero 7100.
        int reveal = s.reveal;
        // Without any of the three marks the fallback is reveal / 2, so reveal 4000 gives
        // min(3300, 2600) = 2600; the cap keeps the charge still at least 700 ms before the burst.
        int charge = Math.min(reveal - 700,
                firstMark(s, reveal / 2, "charge", "ritual", "pulses") + 600);
        // With a wash mark at 1000 and reveal 4000 this gives min(3940, 1420) = 1420, later raised
        // to charge + 200 = 1800 if charge is 1600.
        int wash = s.mark("wash") >= 0
                ? Math.min(reveal - 60, s.mark("wash") + 420)
                : Math.max(0, reveal - 130);
        int burst = reveal + 110;
        int hero = s.mark("hero") >= 0
                ? s.mark("hero") + 600
                : s.length - 900;
        // Keeps the wash still at least 200 ms after the unfloored charge clock; the floor of 300
        // is applied to charge only when the array is built.
        wash = Math.max(wash, charge + 200);
        hero = Math.min(hero, s.length - 100); // hero never runs off the end
        int eyes = s.mark("eyes");
        if (eyes >= 0) {
            // an extra still for the eyes, between the burst and the hero shot
            return new int[]{Math.max(300, charge), wash, burst,
                    Math.min(hero - 60, Math.max(burst + 100, eyes + 700)), hero};
        }
        return new int[]{Math.max(300, charge), wash, burst, hero};
    }

    /** Still clocks of a brief scene: just after the burst and near the end. */
    private static int[] briefMoments(Scene s) {
        int reveal = s.reveal;
        // Example with reveal 1500 and length 3000: stills at 1610 and 2700.
        return new int[]{reveal + 110, s.length - 300};
    }

    private static void begin(String prefix, int[] at, String[] names,
            String[] shows) {
        var mc = Minecraft.m_91087_();
        var w = new Watch();
        w.prefix = prefix;
        w.at = at;
        w.names = names;
        w.shows = shows;
        // Records the stage already on the player, if any, so onRender waits for a stage started
        // after this watch opened.
        w.before = mc.f_91074_ == null ? null
                : TransformCutsceneClient.stageOf(mc.f_91074_.m_19879_());
        // next starts at 0 and stage at null; a watch still open is replaced without its close
        // log.
        watch = w;
    }

    /** Ends the open watch and logs how many of its stills were taken. */
    private static void close(String label) {
        var w = watch;
        watch = null;
        if (w == null) return;
        // No stage means onRender never saw a new scene, for example when take found no form
        // config or the scene never started.
        if (w.stage == null) {
            CysaTor.LOGGER.error("[CutAnime] {}: NO SCENE BEGAN - none of the {} stills was taken", label, w.at.length);
        } else if (w.next < w.at.length) {
            // Fewer stills than clocks means the stage was replaced or the watch closed before the
            // later clocks were reached.
            CysaTor.LOGGER.error("[CutAnime] {}: the scene ended after {} of {} stills (cut: {})", label, w.next, w.at.length, w.stage.wasCut());
        } else {
            CysaTor.LOGGER.info("[CutAnime] {}: all {} stills taken ({})", label, w.at.length, w.stage.scene.name);
        }
    }

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent event) {
        Watch w = watch;
        // Only the end phase of a render tick is used, and only while ScreenAudit.active() holds,
        // so a watch left open outside an audit takes nothing.
        if (w == null || event.phase != TickEvent.Phase.END || !ScreenAudit.active())
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null)
            return;
        var s = TransformCutsceneClient.stageOf(mc.f_91074_.m_19879_());
        // The stage is looked up by the player's id each frame; null or the pre-existing stage
        // means the wanted scene has not begun.
        if (s == null || s == w.before) {
            return;
        }
        // The first new stage is latched and its timing and marks logged once, so later frames
        // compare against it.
        if (w.stage == null) {
            w.stage = s;
            CysaTor.LOGGER.info("[CutAnime] {} begins: {} ({} ms, burst at {} ms, performance '{}', marks {})",
                    w.prefix, s.scene.name, s.scene.length, s.scene.reveal, s.scene.animation(), s.scene.marks());
        }
        if (s != w.stage) {
            return; // a different scene started under the same watch
        }
        // At most one still per frame: if a frame jumps past two clocks, the second is taken on
        // the next frame.
        if (w.next >= w.at.length || s.ms() < w.at[w.next]) {
            return;
        }
        String name = w.prefix + w.names[w.next];
        // The clock is read before the capture so the log shows the moment the picture belongs to.
        float clock = s.ms();
        try {
            // The capture happens here on the render thread; encoding and writing go to Util's
            // executor, which closes the image in finally whether or not the write succeeds.
            NativeImage image = Screenshot.m_92279_(mc.m_91385_());
            File dir = new File(mc.f_91069_, "audit");
            // Stills go to an audit folder under mc.f_91069_, named prefix plus still name, e.g.
            // anime_ssj_charge.png.
            dir.mkdirs();
            File out = new File(dir, name + ".png");
            Util.m_183992_().execute(() -> {
                try {
                    image.m_85056_(out);
                } catch (Exception e) {
                    CysaTor.LOGGER.error("[Audit] screenshot {} failed: {}", name, e.toString());
                } finally {
                    image.close();
                }
            });
            CysaTor.LOGGER.info("[Audit] shot {}.png", name);
        } catch (RuntimeException e) {
            // If the capture throws, the error is logged and next still advances, so the scene
            // keeps moving on to its later stills.
            CysaTor.LOGGER.error("[Audit] screenshot {} failed: {}", name, e.toString());
        }
        CysaTor.LOGGER.info("[CutAnime] {} taken at {} ms of {} (wanted {}) - must show: {}",
                name, Math.round(clock), s.scene.name, w.at[w.next], w.shows[w.next]);
        w.next++;
    }

    /**
     * Leaves the player in first person with f_92062_ cleared and writes fov into the m_231837_
     * option; the final script step restores 30 and third person front.
     */
    private static void firstPerson(int fov) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92062_ = false;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91066_.m_231837_().m_231514_(fov);
    }

    private static void take(ServerPlayer p, Item it) {
        // Nothing is applied on the server for made-up forms; their scene is started on the client
        // by audition.
        if (it.made()) return; // made-up forms are played through an audition instead
        if (it.race().equals("stack")) {
            AuditServer.stackForm(p, it.group(), it.form());
            return;
        }
        FormConfig group = ConfigManager.getFormGroup(it.race(), it.group());
        FormConfig.FormData def = ConfigManager.getForm(it.race(), it.group(), it.form());
        // A missing group or form is logged and nothing is applied, so no scene starts and close
        // reports that no scene began.
        if (group == null || def == null) {
            CysaTor.LOGGER.error("[CutAnime] {}: the form {}/{}/{} is not in this game",
                    it.id(), it.race(), it.group(), it.form());
            return;
        }
        // A null unlock level becomes 1 and anything below 1 is raised to 1, e.g. 0 gives 1 and 5
        // stays 5.
        Integer need = def.getUnlockOnSkillLevel();
        AuditServer.form(p, it.group(), it.form(), group.getFormType(), Math.max(1, need == null ? 1 : need));
    }

    private static void drop(ServerPlayer p, Item it) {
        // Stack forms are cleared by setting an empty group and form; race forms through
        // clearForm.
        if (it.race().equals("stack")) {
            AuditServer.stackForm(p, "", "");
        } else {
            AuditServer.clearForm(p);
        }
    }

    public static void script(SceneAudit.Sink sink) {
        // Setup turns transform cutscenes on, clears remembered scenes through forgetScenes, sets
        // the tutorial to NONE and turns on scene tracing.
        sink.step(50, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.field(p);
            PlayerSwitches.setTransformCutscenes(p, true);
            PlayerSwitches.forgetScenes(p);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            firstPerson(70);
            mc.m_91301_().m_120588_(TutorialSteps.NONE);
            TransformCutsceneClient.trace = true;
        });
        // cysator.auditScenes: comma-separated item ids; empty runs every item
        Set<String> only = new HashSet<>(Arrays.asList(
                System.getProperty("cysator.auditScenes", "").split(",")));
        // An unset or empty property splits to a single empty string, which is removed here,
        // leaving an empty set that runs every item; "ssj,ui" runs only those two.
        only.remove("");
        for (Item it : ITEMS) {
            if (!only.isEmpty() && !only.contains(it.id())) continue;
            // Stack forms are worn on a saiyan base; every other item uses its own race.
            String baseRace = it.race().equals("stack") ? "saiyan" : it.race();
            SceneTiming.Kind sk = SceneTiming.kindOf(it.race(), it.group(), it.form());
            // Run before each item's full scene, giving each item a fresh character and field and
            // clearing remembered scenes.
            Consumer<ServerPlayer> dress = p -> {
                AuditServer.character(p, baseRace, "male", 0);
                AuditServer.field(p);
                PlayerSwitches.forgetScenes(p);
            };

            sink.step(60, null, dress, () -> firstPerson(70));
            // the full scene
            sink.step(SceneTiming.ticks(SceneTiming.length(sk, true)) + 50, null, p -> take(p, it), () -> {
                var probe = Scenes.pick(it.race(), it.group(), it.form(), true);
                CysaTor.LOGGER.info("[CutAnime] {}: {}/{}/{} in full - composition {}, kind {}, canon '{}'",
                        it.id(), it.race(), it.group(), it.form(), probe.name, sk,
                        SceneTiming.canon(it.race(), it.group(), it.form()));
                int[] at = fullMoments(probe);
                String[] sh = it.shows();
                // The eyes still is only inserted when fullMoments returned five clocks and the
                // item has four descriptions, keeping names, clocks and descriptions the same
                // length.
                boolean eyes = at.length == 5 && sh.length == 4;
                begin("anime_" + it.id() + "_", at,
                        eyes ? new String[]{"charge", "wash", "burst", "eyes", "hero"}
                             : new String[]{"charge", "wash", "burst", "hero"},
                        eyes ? new String[]{sh[0], sh[1], sh[2],
                                "the eyes close: the glow sits on the eyes of the face and follows the head", sh[3]}
                             : sh);
                if (it.made()) {
                    TransformCutsceneClient.audition(it.race(), it.group(), it.form(), it.rgb(), true);
                }
            });
            // Dropping the form and closing the watch share one step, which logs the still count
            // for the full scene before the brief one starts.
            sink.step(40, null, p -> drop(p, it), () -> close(it.id() + " in full"));
            // the brief scene
            sink.step(SceneTiming.ticks(SceneTiming.length(sk, false)) + 50, null, p -> take(p, it), () -> {
                var probe = Scenes.pick(it.race(), it.group(), it.form(), false);
                // Brief stills get a _b_ prefix so they do not overwrite the full scene's files.
                begin("anime_" + it.id() + "_b_", briefMoments(probe),
                        new String[]{"burst", "end"},
                        new String[]{"the burst of the brief scene: the two beats the form is known by (" + it.id() + ")",
                                "the last held picture of the brief scene with the form's name on its plate"});
                if (it.made()) {
                    TransformCutsceneClient.audition(it.race(), it.group(), it.form(), it.rgb(), false);
                }
            });
            sink.step(30, null, p -> drop(p, it), () -> close(it.id() + " brief"));
        }

        sink.step(10, null, p -> {
            PlayerSwitches.setTransformCutscenes(p, false);
            AuditServer.clearForm(p);
            AuditServer.stackForm(p, "", "");
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            // Logs the total of ITEMS even when the property filtered some out.
            CysaTor.LOGGER.info("[CutAnime] done: {} items", ITEMS.length);
            TransformCutsceneClient.trace = false;
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }
}
