/*
 * Builds the transformation cutscenes as timed scripts on a Scene, using camera shots and snaps,
 * keyframed effect tracks, and one-off events scheduled with at(). pick chooses between a composed
 * scene from Canon or SceneRecipe and the hand-written family scenes. Those come in one full form
 * per SceneTiming.Kind and one brief form parameterised by kind. Every full scene starts from
 * open(), which sets the weather, the letterbox and the closing hero dolly, and then layers its
 * own cut, tracks and events, reusing blow, burst and brokenGround around the reveal. Times are
 * either absolute or offsets from s.reveal and s.length, which are read from the new Scene and
 * never set in this code.
 */
package com.cysator.client.cutscene;

import com.cysator.CysaTor;
import com.cysator.form.SceneTiming;
import com.cysator.sound.UltraSounds;

import java.util.Arrays;

/**
 * The catalogue of transformation scenes: one choreography per
 * {@link SceneTiming.Kind}, a full one and a brief one.
 */
public final class Scenes {

    /**
     * Holds only static members, so the private constructor keeps the catalogue from being
     * instantiated.
     */
    private Scenes() {}

    /** Resolves the scene family of a form. */
    public static SceneTiming.Kind kindOf(String race, String group, String form) {
        // Delegates straight to SceneTiming, so callers resolve a family exactly the way pick
        // does.
        return SceneTiming.kindOf(race, group, form);
    }

    /** Whether composed scenes (canon or recipe) are played. */
    private static volatile boolean anime = true;

    /**
     * Read on every pick call, so a toggle changes which scene the next transformation gets.
     */
    public static boolean anime() { return anime; }

    /**
     * Scenes already returned by pick are separate objects and are not affected by later toggles;
     * volatile makes a write from one thread visible to the next pick on another thread without
     * locking.
     */
    public static void setAnime(boolean on) { anime = on; }

    /**
     * Picks the scene for a transformation.  With the anime visuals on, a
     * composed scene is built: a {@link Canon} one where the form has a
     * canon name, otherwise a procedural {@link SceneRecipe}.  When that is
     * off or fails to build, the family's own scene plays: the full one on
     * the first transformation, the brief one otherwise.
     */
    public static Scene pick(String race, String group, String form, boolean first) {
        // Stays null unless a composition is built, and the final choice tests only for null. A
        // builder that returns null therefore falls back exactly like one that throws.
        Scene composition = null;
        // Resolved before the try, so the fallback below still has a family when building the
        // composition fails; it is also passed into SceneRecipe.build.
        SceneTiming.Kind kind = kindOf(race, group, form);
        // When anime is off, the whole try is skipped and the family scene plays. The catch also
        // takes LinkageError, so a builder class that fails to load or link falls back instead of
        // breaking the transformation.
        if (anime) try {
            String canon = SceneTiming.canon(race, group, form);
            // Facts are computed even for canon forms, because Canon.build still takes their
            // look().
            SceneRecipe.Facts facts = SceneRecipe.facts(race, group, form);
            // An empty canon name selects the procedural recipe; any other name goes to
            // Canon.build along with the first flag and the form.
            composition = canon.isEmpty()
                ? SceneRecipe.build(race, group, form, kind, first, facts)
                : Canon.build(canon, first, facts.look(), form);
        } catch (RuntimeException | LinkageError broken) {
            // A composition that fails to build falls back to the
            // family's own scene below.
            CysaTor.LOGGER.warn("[Scenes] the composition of {}/{}/{} could not be made ({}): the temper's own scene plays",
                    race, group, form, broken.toString());
            composition = null;
        }
        // The order is: a built composition, otherwise the full family scene on the first
        // transformation, otherwise the brief one. For example, a first RAGE transformation with
        // anime off returns full(RAGE), which is rage().
        return composition != null ? composition
            : first ? full(kind) : brief(kind);
    }

    /**
     * Each call builds a fresh Scene through the family method. The default branch sends RAGE, and
     * any Kind without its own case, to rage().
     */
    public static Scene full(SceneTiming.Kind kind) {
        return switch (kind) {
            case DARK -> dark();
            case FROST -> frost();
            case BIO -> bio();
            case TIME -> time();
            case COSMIC -> cosmic();
            case DIVINE -> divine();
            case INSTINCT -> instinct();
            case PRIMAL -> primal();
            case MARTIAL -> martial();
            default -> rage();
        };
    }

    // ---- the weather ---------------------------------------------------

    /** Each family's sky colours and weather settings. */
    static Scene.Weather weather(SceneTiming.Kind kind) {
        // An exhaustive switch expression with no default, so every Kind constant needs a case
        // here and a new family will not compile until its weather is added. Each Weather gets
        // three hex colour values followed by three floats, passed through unchanged.
        return switch (kind) {
            case RAGE -> new Scene.Weather(0x05070f, 0x4a3b30, 0x10121a, 1.0f, 0.0f, 0.0f);
            case DARK -> new Scene.Weather(0x0a0204, 0x4a0f14, 0x140608, -1.3f, 0.0f, 0.0f);
            case FROST -> new Scene.Weather(0x0a1630, 0x7c93ae, 0x2a3850, 0.3f, 0.3f, 0.0f);
            case BIO -> new Scene.Weather(0x040c08, 0x1f3a2a, 0x0a1810, 0.7f, 0.0f, 0.0f);
            case TIME -> new Scene.Weather(0x0b0620, 0x3a2a5c, 0x1a1232, 0.0f, 0.8f, 0.35f);
            case COSMIC -> new Scene.Weather(0x030210, 0x1c0e3c, 0x120828, 0.45f, 1.0f, 1.0f);
            case DIVINE -> new Scene.Weather(0x0b1438, 0x8a6a4c, 0x4c4860, 0.25f, 0.6f, 0.0f);
            case INSTINCT -> new Scene.Weather(0x03050c, 0x1a2338, 0x0c1018, 0.12f, 0.9f, 0.0f);
            case PRIMAL -> new Scene.Weather(0x0c0503, 0x6a2e12, 0x1a0c06, 0.9f, 0.2f, 0.0f);
            case MARTIAL -> new Scene.Weather(0x0a1020, 0x9a6a40, 0x2a2a34, 0.6f, 0.2f, 0.0f);
        };
    }

    /** The shared frame of a full scene: letterbox bars, the closing dolly
     *  on the hero from {@code hero} to the end, and the title over it. */
    static Scene open(SceneTiming.Kind kind, int hero) {
        // true builds the full variant; brief() passes false. The reveal and length used by every
        // caller come from this constructor.
        Scene s = new Scene(kind, true);
        s.weather = weather(kind);
        // The bars rise to full over the first 260, hold, then clear between length − 600 and
        // length − 100, so they are gone 100 before the scene ends.
        s.track(Scene.Track.BARS, 0f, 0f, 260f, 1f, s.length - 600, 1f, s.length - 100, 0f);
        // The closing dolly runs from hero to the very end. Each full scene passes as hero the end
        // time of its own reveal snap (rage() opens with 5200 and snaps from r to 5200), so the
        // shots join without a gap.
        s.shot(hero, s.length,
            Scene.Cam.at(-34, 4.3, 0.55, 1.3).fov(0.92).roll(3f),
            Scene.Cam.at(-62, 3.9, 0.8, 1.3).fov(0.90).roll(2f));
        // The title comes 250 into the hero shot, 50 after the settle sound scheduled at hero +
        // 200.
        s.at(hero + 250, Stage::title);
        s.at(hero + 200, c -> c.sound(UltraSounds.SCENE_SETTLE, 1f, 0.9f));
        // brief() sets the same "hero" mark at r + 850, so both variants mark where the final hero
        // shot starts.
        s.mark("hero", hero);
        return s;
    }

    /** The blow before the reveal: a snap in to a close, low shot, the
     *  inhale ahead of it and the impact as it lands.  {@code pitch} tunes
     *  the inhale and the impact sound. */
    static void blow(Scene s, int flash, float pitch) {
        // The strike falls 120 before the reveal. Callers end their last cut shot at r − 120, so
        // this snap continues straight from it.
        int strike = s.reveal - 120;
        s.snap(strike, s.reveal,
            Scene.Cam.at(-6, 2.5, 1.3, 1.5).fov(0.92),
            Scene.Cam.at(-2, 1.3, 1.5, 1.6).fov(0.62));
        // The inhale leads the reveal by 900, long before the strike, and uses the same pitch as
        // the impact so one family's blow keeps one voice.
        s.at(s.reveal - 900, c -> c.sound(UltraSounds.SCENE_INHALE, pitch, 1f));
        s.at(strike, c -> {
            // The impact length of 120 equals the strike-to-reveal gap. flash is passed through
            // from the caller: rage, frost and martial use 1, dark and bio use 0, and cosmic uses
            // 2.
            c.impact(120, flash);
            c.jolt(0.35f);
            c.sound(UltraSounds.SCENE_IMPACT, pitch, 1f);
        });
    }

    /** The reveal: the shockwave rolls out, the temper appears. */
    static void burst(Scene s, float pitch) {
        // Adds nothing before the reveal, so it can be called after or before a scene's other
        // reveal-time events.
        int r = s.reveal;
        // reveal() and all its effects and sounds go into one event, so they share exactly the
        // reveal time; pitch tunes both the awaken and the shockwave sound.
        s.at(r, c -> {
            c.reveal();
            c.flash(1f, 520);
            c.shock(950);
            c.ring(12f, 900);
            c.fling();
            c.dust(40, 0.5f);
            c.chips(30);
            c.sparks(64, 0.6f);
            c.jolt(1f);
            c.sound(UltraSounds.SCENE_AWAKEN, pitch, 1f);
            c.sound(UltraSounds.SCENE_SHOCKWAVE, pitch, 0.9f);
        });
        // A second, softer ring.
        s.at(r + 110, c -> c.ring(7f, 700));
        // The column of force holds for a beat, then fades.
        s.track(Scene.Track.PILLAR, r, 0f, r + 60, 1f, r + 800, 0.5f, r + 1500, 0f);
    }

    /** The ground scorching and cracking from {@code from} up to the
     *  reveal, with light shafts breaking through. */
    static void brokenGround(Scene s, int from) {
        // from sets only where each track starts; the later keys are tied to the reveal or, for
        // SCORCH, to from + 1000.
        int r = s.reveal;
        // Scorch climbs to 0.5 over the first 1000 after from, then to 0.8 at the reveal.
        s.track(Scene.Track.SCORCH, from, 0f, from + 1000, 0.5f, r, 0.8f);
        // The crack keys after the start are anchored to the reveal: half at r − 700, two thirds
        // just before it, and full 160 after.
        s.track(Scene.Track.CRACK, from, 0f, r - 700, 0.5f, r - 30, 0.66f, r + 160, 1f);
        // The shafts begin only 900 after from, reach full 150 after the reveal, and ease down to
        // 0.3 by 400 before the end.
        s.track(Scene.Track.SHAFTS, from + 900, 0f, r - 120, 0.7f, r + 150, 1f, r + 1500, 0.5f, s.length - 400, 0.3f);
    }

    // ---- the full scenes -----------------------------------------------

    // RAGE — the storm, the lightning, the ground tearing apart, the burst.

    /** The RAGE scene, also the default for {@link #full}. */
    static Scene rage() {
        // The hero time 5200 equals the end of the reveal snap below, where open()'s closing dolly
        // takes over.
        Scene s = open(SceneTiming.Kind.RAGE, 5200);
        int r = s.reveal;
        // wild is set per family; 0.85 lies between the calm families and the 1.0 used by dark and
        // primal.
        s.wild = 0.85f;

        // ---- the cut ----
        s.shot(0, 950,
            Scene.Cam.at(14, 2.4, 1.45, 1.55).fov(0.80),
            Scene.Cam.at(8, 1.6, 1.50, 1.60).fov(0.70));
        s.shot(950, 2300,
            Scene.Cam.at(200, 6.5, 4.4, 0.9).fov(1.05),
            Scene.Cam.at(222, 7.4, 5.0, 0.9).fov(1.05));
        s.shot(2300, 3000,
            Scene.Cam.at(-28, 3.0, 0.25, 1.5),
            Scene.Cam.at(-18, 2.6, 0.22, 1.6));
        // The last cut shot ends at r − 120, where blow's snap begins.
        s.shot(3000, r - 120,
            Scene.Cam.at(40, 3.4, 1.1, 1.2).fov(0.90),
            Scene.Cam.at(-10, 2.6, 1.0, 1.3).fov(0.84).roll(-5f));
        // Flash 1 and neutral pitch 1. burst below uses the same pitch, so the strike and the
        // reveal sound alike.
        blow(s, 1, 1f);
        // After the reveal, a snap pulls back wide until 5200, the hero time given to open().
        s.snap(r, 5200, Scene.Cam.at(6, 2.2, 0.8, 1.2).fov(1.2), Scene.Cam.at(-30, 7.0, 2.6, 1f));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 900f, 0.85f, 2300f, 1f, s.length - 1000, 1f, s.length - 100, 0f);
        // The storm never clears fully here: it starts at 0.35, peaks at the reveal and eases only
        // to 0.6 by the end.
        s.track(Scene.Track.STORM, 0f, 0.35f, 2300f, 0.9f, r, 1f, r + 600, 0.85f, s.length, 0.6f);
        // The sky opens only from the reveal onward, widening to 0.9 by the end.
        s.track(Scene.Track.OPEN, r, 0f, r + 700, 0.55f, r + 1800, 0.8f, s.length, 0.9f);
        s.track(Scene.Track.RAYS, r, 0f, r + 800, 0.5f, s.length - 400, 0.3f);
        // Darkness deepens in steps to 0.62 just before the reveal, then lifts back to nothing by
        // the end.
        s.track(Scene.Track.DARK, 0f, 0f, 900f, 0.30f, 2300f, 0.45f, r - 60, 0.62f, r + 200, 0.38f, 5600f, 0.25f, 6900f, 0.15f, s.length, 0f);
        // Given one key only, so the tint level is 0.45 from the start.
        s.track(Scene.Track.TINT, 0f, 0.45f);
        // The ground shakes under the gathering, ahead of the burst.
        s.track(Scene.Track.QUAKE, 1000f, 0f, 1500f, 0.6f, r - 160, 1f, r + 140, 0f);
        // Wind builds through the gathering and drops to zero at the reveal, leaving the burst
        // silent of it.
        s.track(Scene.Track.WIND, 950f, 0f, 2300f, 0.7f, r - 120, 1f, r, 0f);
        s.track(Scene.Track.LINES, 2300f, 0f, 3000f, 0.5f, r - 120, 0.9f, r + 40, 0.9f, 4600f, 0.2f, 5200f, 0f);
        s.track(Scene.Track.HAZE, 1800f, 0f, 3000f, 0.8f, 6900f, 0.5f, s.length, 0f);
        s.track(Scene.Track.GLOW, 2300f, 0f, 3600f, 0.45f, r + 40, 0.9f, 5200f, 0.35f, 6900f, 0.25f, s.length, 0f);
        // The aura flickers on and off before it holds.
        s.track(Scene.Track.AURA, 2400, 0f,
            2460, 0.7f, 2580, 0f, 2760, 0f, 2820, 0.8f, 2960, 0f, 3080, 0f,
            3140, 0.9f, 3270, 0.1f, 3420, 0.95f, r - 120, 0.6f, r, 1f, 6900f, 0.9f, s.length, 0.6f);
        s.track(Scene.Track.ARCS, 2300f, 0f, 3600f, 0.6f, r + 40, 1f, 5200f, 0.5f, 6900f, 0.3f, s.length, 0f);
        // The zoom pulse runs from 3500, peaks at the reveal and is gone 240 after.
        s.track(Scene.Track.ZOOM, 3500f, 0f, r - 120, 0.5f, r, 0.9f, r + 240, 0f);
        // Motes fill the gathering and vanish 60 before the reveal.
        s.track(Scene.Track.MOTES, 2300f, 0.4f, 3600f, 1f, r - 60, 0f);
        // The ground starts breaking at 1300, the same time as the crack event scheduled below.
        brokenGround(s, 1300);

        // ---- the events ----
        s.at(0,    c -> c.sound(UltraSounds.SCENE_HEARTBEAT, 1f, 1f));
        s.at(300,  c -> c.sound(UltraSounds.SCENE_RUMBLE, 1f, 0.9f));
        s.at(520,  c -> c.sound(UltraSounds.SCENE_HEARTBEAT, 1f, 1f));
        s.at(1020, c -> { c.boltAt(30f, 9f);   c.sound(UltraSounds.SCENE_THUNDER, 1f, 1f); });
        // Cracks and their sound start together with the CRACK track begun by brokenGround(s,
        // 1300).
        s.at(1300, c -> { c.cracks(5, 5.5f, 1900); c.sound(UltraSounds.SCENE_CRACK, 1f, 1f); });
        s.at(1480, c -> { c.boltAt(-50f, 7f);  c.rocks(14, 4.5f); });
        // Only the bolts at 1020 and 1900 carry thunder; the ones at 1480, 2200 and 3300 are
        // silent.
        s.at(1900, c -> { c.boltAt(100f, 10f); c.sound(UltraSounds.SCENE_THUNDER, 0.9f, 0.9f); });
        s.at(2200, c -> c.boltAt(-110f, 6f));
        s.at(2300, c -> { c.sound(UltraSounds.SCENE_RISE, 1f, 1f); c.rocks(10, 3f); });
        // Bursts of sparks on the aura's flickers.
        for (int t : new int[]{2460, 2820, 3140}) {
            // The three times sit on the AURA track's flicker peaks at 2460, 2820 and 3140, so
            // each burst of sparks lands as the aura flashes on.
            s.at(t, c -> { c.sparks(12, 0.25f); c.dust(10, 0.22f); c.crawl(3, 4f); c.jolt(0.2f); });
        }
        s.at(3300, c -> c.boltAt(150f, 5f));

        // ---- the reveal ----
        burst(s, 1f);
        // Fires 20 after burst's reveal event, so the strike and its short-lived cracks land on
        // top of the shockwave.
        s.at(r + 20, c -> {
            c.strike();
            c.cracks(6, 8f, 260);
            c.sound(UltraSounds.SCENE_THUNDER, 1.15f, 0.8f);
        });
        // An after-shock bolt nearly half a beat after the reveal, while the snap pulls back.
        s.at(r + 490, c -> c.boltAt(60f, 9f));
        return s;
    }

    // DIVINE — light rising from the hero, the shockwave soft and wide.

    static Scene divine() {
        // Divine has no blow. Its shots run straight to r with no impact, and the reveal is
        // written out below with a softer flash, a longer shock and a ripple instead of burst().
        Scene s = open(SceneTiming.Kind.DIVINE, 5600);
        int r = s.reveal;
        // The lowest wild of any family.
        s.wild = 0.12f;
        // The same ink value brief() uses for DIVINE.
        s.ink = 0x1c2440;

        // ---- the cut ----
        s.shot(0, 1300,
            Scene.Cam.at(30, 3.2, 0.25, 0.6).fov(0.90),
            Scene.Cam.at(22, 3.0, 1.5, 1.5).fov(0.88));
        s.shot(1300, 2900,
            Scene.Cam.at(180, 6.5, 7.5, 0.6),
            Scene.Cam.at(196, 6.0, 8.0, 0.6));
        s.shot(2900, 3700,
            Scene.Cam.at(-24, 3.4, 0.2, 1.7),
            Scene.Cam.at(-12, 3.0, 0.2, 1.9));
        // This shot runs right up to r with no snap, so the close-in before the reveal stays slow.
        s.shot(3700, r,
            Scene.Cam.at(0, 4.2, 1.4, 1.5).fov(0.90),
            Scene.Cam.at(0, 2.6, 1.6, 1.7).fov(0.80));
        // The camera pulls back from the reveal to 5600, the hero time given to open().
        s.snap(r, 5600, Scene.Cam.at(0, 2.6, 1.5, 1.6).fov(0.90), Scene.Cam.at(0, 6.4, 2.2, 1.6));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1300f, 0.9f, 2400f, 1f, s.length - 1000, 1f, s.length - 100, 0f);
        // The storm thins from 0.45 to 0.3 instead of building, unlike the shaken families.
        s.track(Scene.Track.STORM, 0f, 0.45f, 2900f, 0.35f, r, 0.3f);
        s.track(Scene.Track.OPEN, 1300f, 0f, 2900f, 0.3f, r, 0.5f, r + 500, 0.85f);
        s.track(Scene.Track.RAYS, 1300f, 0f, 2900f, 0.7f, r, 1f, s.length - 600, 0.7f);
        s.track(Scene.Track.DARK, 0f, 0f, 1200f, 0.30f, r, 0.42f, r + 400, 0.20f, 7100f, 0.10f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 0.3f);
        s.track(Scene.Track.GLOW, 800f, 0f, 2900f, 0.4f, r, 0.9f, r + 300, 1f, 5600f, 0.5f, 7100f, 0.35f, s.length, 0f);
        // A column of light around the hero, peaking just after the reveal.
        s.track(Scene.Track.PILLAR, 1300f, 0f, 2400f, 0.35f, r, 0.7f, r + 200, 1f, 5400f, 0.3f, 6200f, 0f);
        // The aura rises from the last cut shot and reaches full 100 after the reveal.
        s.track(Scene.Track.AURA, 2900f, 0f, r, 0.55f, r + 100, 1f, 7100f, 0.85f, s.length, 0.5f);
        // Rise climbs from 0.05 to full over the span from 2900 to the reveal.
        s.track(Scene.Track.RISE, 2900f, 0.05f, r, 1f);
        s.track(Scene.Track.MOTES, 400f, 0.5f, r, 1f, r + 100, 0f);
        s.track(Scene.Track.STARS, 1300f, 0f, 2900f, 0.35f, r, 0.5f, r + 400, 0f);
        // A single zero key, so this family keeps unscorched ground and never calls brokenGround.
        s.track(Scene.Track.SCORCH, 0f, 0f);
        s.at(0, c -> c.sound(UltraSounds.SCENE_DIVINE, 1f, 1f));
        // Five ripples of light before the reveal.
        for (int t : new int[]{1400, 1900, 2400, 2900, 3500}) {
            // Five ripples 500 to 600 apart, each lasting 1700, so they overlap as they spread.
            s.at(t, c -> c.ripple(7f, 1700));
        }
        // Falling light every 320 from 1500 while below 6800, which is 17 falls (1500, 1820, …
        // 6620). Only t is passed to at(), so the loop variable needs no copy.
        for (int t = 1500; t < 6800; t += 320) {
            s.at(t, c -> c.fall(4, false));
        }
        // Same 900 lead as blow's inhale, but at higher pitch and lower volume.
        s.at(r - 900, c -> c.sound(UltraSounds.SCENE_INHALE, 1.3f, 0.6f));
        // No fling, dust or chips at this reveal; a wider ripple and a ring carry it, together
        // with the chime.
        s.at(r, c -> {
            c.reveal();
            c.flash(0.85f, 900);
            c.shock(1300);
            c.ripple(15f, 1500);
            c.ring(10f, 1200);
            c.sparks(48, 0.28f);
            c.jolt(0.35f);
            c.sound(UltraSounds.STAFF_CHIME, 1f, 1f);
            c.sound(UltraSounds.SCENE_AWAKEN, 1.2f, 0.55f);
        });
        return s;
    }

    // INSTINCT — a hushed, misty scene; time freezes before a calm reveal.

    static Scene instinct() {
        // Instinct also has no blow and no impact; a freeze well before the reveal takes that
        // place.
        Scene s = open(SceneTiming.Kind.INSTINCT, 5200);
        int r = s.reveal;
        s.wild = 0.20f;
        // Only instinct sets spark, here and in brief().
        s.spark = 1f;
        s.ink = 0x070a16;

        // ---- the cut ----
        s.shot(0, 1500,
            Scene.Cam.at(160, 3.4, 1.2, 1.2).fov(0.90),
            Scene.Cam.at(140, 3.2, 1.2, 1.25).fov(0.88));
        s.shot(1500, 2900,
            Scene.Cam.at(12, 1.7, 1.5, 1.58).fov(0.70),
            Scene.Cam.at(6, 1.5, 1.52, 1.6).fov(0.66));
        // This shot ends at r, and a plain shot rather than a snap carries the calm reveal.
        s.shot(2900, r,
            Scene.Cam.at(60, 5.0, 0.4, 1.1).fov(0.95),
            Scene.Cam.at(48, 4.6, 0.4, 1.15).fov(0.95));
        // Ends at 5200, the hero time given to open().
        s.shot(r, 5200,
            Scene.Cam.at(40, 4.4, 0.5, 1.2),
            Scene.Cam.at(10, 3.6, 0.9, 1.3).fov(0.92));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1400f, 1f, s.length - 1000, 1f, s.length - 100, 0f);
        // A single key keeps the storm faint from the start.
        s.track(Scene.Track.STORM, 0f, 0.15f);
        s.track(Scene.Track.DARK, 0f, 0f, 1400f, 0.55f, r, 0.72f, 5200f, 0.5f, 6800f, 0.3f, s.length, 0f);
        // Full tint, as for dark, cosmic and time.
        s.track(Scene.Track.TINT, 0f, 1f);
        // Haze peaks at 1 by 2900 and lingers at 0.8 until 6800.
        s.track(Scene.Track.HAZE, 800f, 0f, 2900f, 1f, 6800f, 0.8f, s.length, 0f);
        s.track(Scene.Track.AURA, 2900f, 0f, r, 0.5f, r + 200f, 1f, 6800f, 0.9f, s.length, 0.5f);
        s.track(Scene.Track.GLOW, 2900f, 0f, r, 0.3f, r + 100f, 0.7f, 5200f, 0.3f, s.length, 0f);
        s.track(Scene.Track.STARS, 1500f, 0f, r, 0.4f, 5200f, 0.2f, s.length, 0f);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_HUSH, 1f, 1f));
        s.at(1500, c -> c.sound(UltraSounds.SCENE_HEARTBEAT, 0.8f, 0.9f));
        s.at(2500, c -> c.sound(UltraSounds.SCENE_HEARTBEAT, 0.7f, 0.9f));
        s.at(2900, c -> c.rocks(9, 3.5f));
        // Time freezes 3300 into the scene, well before the reveal.
        s.at(3300, c -> c.freeze());
        // The reveal has no ring, fling or dust; a long shock of 1500 and a wide ripple keep it
        // quiet.
        s.at(r,    c -> {
            c.reveal();
            c.flash(0.55f, 800);
            c.shock(1500);
            c.ripple(16f, 1900);
            c.sparks(40, 0.2f);
            c.sound(UltraSounds.GRACE_DODGE, 0.8f, 1f);
            c.sound(UltraSounds.SCENE_AWAKEN, 1.3f, 0.4f);
        });
        // Falls start 200 after the reveal and repeat every 380 while below 6800, so their count
        // depends on the reveal time.
        for (int t = r + 200; t < 6800; t += 380) {
            s.at(t, c -> c.fall(3, true));
        }
        return s;
    }

    // DARK — tilted shots, a black storm and a dark aura.

    static Scene dark() {
        // Hero time 5000 equals the end of the reveal snap below.
        Scene s = open(SceneTiming.Kind.DARK, 5000);
        int r = s.reveal;
        // Full wild, matched only by primal.
        s.wild = 1f;
        // Only dark turns on darkAura, here and in brief().
        s.darkAura = true;

        // ---- the cut ----
        s.shot(0, 800,
            Scene.Cam.at(-24, 2.2, 0.2, 1.5).fov(0.80).roll(10f),
            Scene.Cam.at(-16, 2.0, 0.25, 1.55).fov(0.78).roll(12f));
        s.shot(800, 1500,
            Scene.Cam.at(150, 5.5, 0.6, 1.2).roll(-8f),
            Scene.Cam.at(158, 5.2, 0.6, 1.2).roll(-8f));
        s.shot(1500, 2200,
            Scene.Cam.at(70, 3.0, 3.4, 0.6).fov(0.95).roll(6f),
            Scene.Cam.at(64, 2.8, 3.6, 0.6).fov(0.95).roll(6f));
        s.shot(2200, r - 120,
            Scene.Cam.at(4, 4.4, 0.35, 1.2).fov(0.95).roll(-4f),
            Scene.Cam.at(-4, 2.6, 0.5, 1.3).fov(0.84).roll(-9f));
        // Flash 0 and a lowered pitch of 0.85, the same pitch burst gets below.
        blow(s, 0, 0.85f);
        // A second, shorter impact 60 before the reveal, after blow's strike at r − 120.
        s.at(r - 60, c -> c.impact(60, 2));
        s.snap(r, 5000,
            Scene.Cam.at(-6, 2.4, 0.8, 1.1).fov(1.2).roll(-6f),
            Scene.Cam.at(30, 6.6, 2.4, 1f).roll(4f));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0.3f, 700f, 1f, s.length - 1000, 1f, s.length - 100, 0f);
        // The storm starts heavy at 0.7, so dark opens already overcast.
        s.track(Scene.Track.STORM, 0f, 0.7f, r, 1f, r + 600, 0.9f);
        s.track(Scene.Track.OPEN, r, 0f, r + 600, 0.4f, s.length, 0.55f);
        s.track(Scene.Track.DARK, 0f, 0.2f, 800f, 0.55f, r - 100, 0.72f, r + 200, 0.55f, 6800f, 0.4f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 1f);
        s.track(Scene.Track.QUAKE, 300f, 0f, 900f, 0.7f, r - 100, 1f, r + 200, 0f);
        s.track(Scene.Track.WIND, 800f, 0.3f, r - 120, 1f, r, 0f);
        s.track(Scene.Track.LINES, 2200f, 0f, r - 120, 0.8f, r + 100, 0.9f, 4500f, 0.2f, 5000f, 0f);
        s.track(Scene.Track.GLOW, 2200f, 0f, r - 120, 0.4f, r + 40, 0.8f, 5000f, 0.3f, s.length, 0f);
        s.track(Scene.Track.AURA, 1500f, 0f, 2200f, 0.4f, 3000f, 0.55f, r - 120, 0.8f, r, 1f, 6800f, 0.95f, s.length, 0.6f);
        // Arcs are already faintly present from 800, earlier than in rage.
        s.track(Scene.Track.ARCS, 800f, 0.15f, r - 120, 0.7f, r + 40, 1f, 5000f, 0.5f, 6800f, 0.3f, s.length, 0f);
        s.track(Scene.Track.ZOOM, 3450f, 0f, r - 120, 0.5f, r, 0.9f, r + 250, 0f);
        // The ground breaks from 300, together with the first crack event.
        brokenGround(s, 300);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_DARK, 1f, 1f));
        s.at(300,  c -> { c.cracks(7, 6.5f, 2700); c.sound(UltraSounds.SCENE_CRACK, 0.8f, 1f); });
        s.at(900,  c -> { c.boltAt(20f, 8f);   c.sound(UltraSounds.SCENE_THUNDER, 0.8f, 1f); });
        s.at(1300, c -> c.rocks(18, 5f));
        s.at(1700, c -> c.boltAt(-80f, 5f));
        s.at(2200, c -> c.sound(UltraSounds.SCENE_RISE, 0.85f, 1f));
        s.at(2600, c -> { c.boltAt(40f, 9f); c.crawl(4, 5f); c.sound(UltraSounds.SCENE_THUNDER, 0.75f, 0.8f); });
        // A single pulse at 3000, as the aura track reaches 0.55.
        s.at(3000, c -> c.pulse(0.8f));
        burst(s, 0.85f);
        s.at(r + 20, c -> {
            c.strike();
            c.cracks(6, 8f, 260);
            c.sound(UltraSounds.SCENE_THUNDER, 0.7f, 0.9f);
        });
        // An after-shock bolt 600 after the reveal.
        s.at(r + 600, c -> c.boltAt(-40f, 7f));
        return s;
    }

    // FROST — falling ice, the ground freezing, the reveal shattering it.

    static Scene frost() {
        // Hero time 5200 equals the end of the reveal snap.
        Scene s = open(SceneTiming.Kind.FROST, 5200);
        int r = s.reveal;
        s.wild = 0.3f;
        // The same ink value brief() uses for FROST.
        s.ink = 0x12305c;

        // ---- the cut ----
        s.shot(0, 1400,
            Scene.Cam.at(20, 3.0, 0.3, 0.5).fov(0.90),
            Scene.Cam.at(26, 3.2, 0.9, 1.0).fov(0.90));
        s.shot(1400, 2700,
            Scene.Cam.at(190, 6.0, 4.0, 1.0),
            Scene.Cam.at(180, 5.5, 4.4, 1.0));
        s.shot(2700, 3300,
            Scene.Cam.at(-30, 3.2, 0.25, 1.5),
            Scene.Cam.at(-22, 2.9, 0.25, 1.6));
        s.shot(3300, r - 120,
            Scene.Cam.at(-10, 3.4, 1.0, 1.3).fov(0.90),
            Scene.Cam.at(2, 2.4, 1.2, 1.4).fov(0.82));
        // Flash 1 with the highest blow pitch, 1.2.
        blow(s, 1, 1.2f);
        s.snap(r, 5200, Scene.Cam.at(0, 2.4, 1f, 1.2).fov(1.15), Scene.Cam.at(-26, 6.4, 2.2, 1.1));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1400f, 0.90f, s.length - 1000, 1f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.6f, r, 0.75f, r + 600, 0.5f);
        s.track(Scene.Track.OPEN, r, 0f, r + 600, 0.5f, s.length, 0.7f);
        s.track(Scene.Track.RAYS, r, 0f, r + 900, 0.4f);
        // The frost builds up to the reveal and thaws after it.
        s.track(Scene.Track.FROST, 0f, 0f, 2700f, 0.7f, r - 120, 1f, r, 1f, r + 250, 0.2f, 5200f, 0.1f, s.length, 0f);
        s.track(Scene.Track.DARK, 0f, 0f, 1400f, 0.35f, r - 120, 0.5f, r + 200, 0.28f, 6600f, 0.15f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 0.9f);
        s.track(Scene.Track.GLOW, 2700f, 0f, r - 120, 0.5f, r + 50, 0.9f, 5200f, 0.3f, s.length, 0f);
        s.track(Scene.Track.AURA, r - 120, 0f, r, 1f, 6600f, 0.85f, s.length, 0.5f);
        s.track(Scene.Track.MOTES, 600f, 0.3f, r - 120, 0.8f, r, 0f);
        s.track(Scene.Track.LINES, 2700f, 0f, r - 120, 0.6f, r + 100, 0.7f, 4600f, 0f);
        // Frost does not call brokenGround. Its own scorch and crack tracks start at 200, with the
        // crack event, and have no SHAFTS until just before the reveal.
        s.track(Scene.Track.SCORCH, 200f, 0f, 2700f, 0.45f, r, 0.6f);
        s.track(Scene.Track.CRACK, 200f, 0f, 2700f, 0.6f, r - 30, 0.7f, r + 160, 1f);
        // The shafts begin only 400 before the reveal and peak 150 after it.
        s.track(Scene.Track.SHAFTS, r - 400, 0f, r + 150, 0.8f, s.length - 400, 0.3f);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_FROST, 1f, 1f));
        s.at(200,  c -> c.cracks(8, 6f, 2500));
        // Ice falls every 260 from 800 while below 6600, which is 23 falls; the false flag matches
        // brief() for FROST.
        for (int t = 800; t < 6600; t += 260) {
            s.at(t, c -> c.fall(5, false));
        }
        s.at(1500, c -> c.sound(UltraSounds.SCENE_FROST, 1.2f, 0.8f));
        s.at(2700, c -> c.sound(UltraSounds.SCENE_RISE, 1.25f, 0.6f));
        // The reveal does not use burst: shards, a shatter sound and a higher-pitched shockwave
        // replace the pillar and the fling.
        s.at(r,    c -> {
            c.reveal();
            c.flash(1f, 420);
            c.shock(850);
            c.ring(12f, 900);
            c.shards(80, false);
            c.sparks(40, 0.5f);
            c.jolt(0.9f);
            c.sound(UltraSounds.SCENE_SHATTER, 1f, 1f);
            c.sound(UltraSounds.SCENE_AWAKEN, 1.1f, 0.7f);
            c.sound(UltraSounds.SCENE_SHOCKWAVE, 1.25f, 0.7f);
        });
        return s;
    }

    // BIO — a cocoon pulsing ever harder until it bursts.

    static Scene bio() {
        // Hero time 5300 equals the end of the reveal snap.
        Scene s = open(SceneTiming.Kind.BIO, 5300);
        int r = s.reveal;
        s.wild = 0.6f;

        // ---- the cut ----
        s.shot(0, 1500,
            Scene.Cam.at(25, 3.4, 1.0, 1.1).fov(0.90),
            Scene.Cam.at(15, 3.0, 1.1, 1.2).fov(0.88));
        s.shot(1500, 2900,
            Scene.Cam.at(120, 4.6, 1.8, 1.2).fov(0.95),
            Scene.Cam.at(60, 4.4, 1.6, 1.2).fov(0.95));
        s.shot(2900, r - 120,
            Scene.Cam.at(-26, 3.6, 0.3, 1.3).fov(0.95),
            Scene.Cam.at(-8, 2.8, 0.5, 1.3).fov(0.86));
        // Flash 0 and pitch 0.95, the same pitch burst gets below.
        blow(s, 0, 0.95f);
        s.snap(r, 5300, Scene.Cam.at(4, 2.6, 0.9, 1.1).fov(1.15), Scene.Cam.at(-28, 6.6, 2.3, 1.1));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1500f, 0.9f, s.length - 1000, 1f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.6f, r, 0.9f, r + 600, 0.7f);
        s.track(Scene.Track.OPEN, r, 0f, r + 700, 0.5f, s.length, 0.7f);
        s.track(Scene.Track.GLOW, 300f, 0f, 1500f, 0.5f, 2900f, 0.95f, r - 120, 1f, r, 0.9f, r + 400, 0.4f, 6800f, 0.25f, s.length, 0f);
        s.track(Scene.Track.DARK, 0f, 0f, 1500f, 0.42f, r - 120, 0.66f, r + 200, 0.4f, 6800f, 0.2f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 1f);
        s.track(Scene.Track.ARCS, 1500f, 0.2f, r - 120, 1f, r + 400, 0.4f, 6800f, 0.2f, s.length, 0f);
        // Motes stay dense until r − 120, then drop out within 20.
        s.track(Scene.Track.MOTES, 0f, 0.8f, r - 120, 1f, r - 100, 0f);
        // The aura only comes on at the burst.
        s.track(Scene.Track.AURA, r - 20, 0f, r + 40, 1f, 6800f, 0.9f, s.length, 0.5f);
        // The quake runs only through the last cut shot and stops at the reveal.
        s.track(Scene.Track.QUAKE, 2900f, 0f, r - 120, 0.7f, r, 0f);
        s.track(Scene.Track.WIND, 1500f, 0.4f, r - 120, 0.9f, r, 0f);
        // The ground breaks late, from 2600, as the cocoon pulses build.
        brokenGround(s, 2600);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_COCOON, 1f, 1f));
        s.at(1500, c -> c.rocks(10, 3f));
        // The three pulses grow 0.3, 0.5, 0.7 at 2100, 2700 and 3300, leading up to the burst.
        s.at(2100, c -> c.pulse(0.3f));
        s.at(2700, c -> c.pulse(0.5f));
        s.at(2900, c -> c.sound(UltraSounds.SCENE_RISE, 0.9f, 0.8f));
        s.at(3300, c -> { c.cracks(6, 4.5f, 600); c.pulse(0.7f); c.sound(UltraSounds.SCENE_CRACK, 1.1f, 0.8f); });
        // Same pitch as this scene's blow.
        burst(s, 0.95f);
        return s;
    }

    // TIME — a clock ticking ever faster until the gong stops it.

    /** The tick times of the time scene: each gap a tenth shorter than the
     *  last, never below 90, up to 4000. */
    private static int[] ticks() {
        // 32 slots are ample: the gaps shrink from 500 toward 90, giving about sixteen ticks (0,
        // 500, 950, 1355, 1720, …) before 4000.
        int[] t = new int[32];
        int n = 0, x = 0, interval = 500;
        // Each tick is stored before x advances, so 0 is always the first entry and no entry
        // reaches 4000. The next gap is the last one times 0.9, rounded, with a floor of 90.
        while (x < 4000) { t[n++] = x; x += interval; interval = Math.max(90, Math.round(interval * 0.9f)); }
        // Trims the buffer to the n ticks actually written.
        return Arrays.copyOf(t, n);
    }

    /**
     * Time uses no blow. Its own snap at r − 120 and a gong event with a freeze replace the
     * strike, and its reveal is written out below.
     */
    static Scene time() {
        Scene s = open(SceneTiming.Kind.TIME, 5500);
        int r = s.reveal;
        s.wild = 0.35f;
        s.ink = 0x1a1038;

        // ---- the cut ----
        s.shot(0, 1200,
            Scene.Cam.at(0, 3.0, 1.3, 1.4).fov(0.90),
            Scene.Cam.at(0, 2.6, 1.3, 1.45).fov(0.88));
        s.shot(1200, 2600,
            Scene.Cam.at(180, 1.2, 9.0, 0.2),
            Scene.Cam.at(300, 1.2, 9.0, 0.2));
        s.shot(2600, r - 120,
            Scene.Cam.at(140, 3.6, 0.6, 1.2).fov(0.92),
            Scene.Cam.at(-40, 2.8, 0.9, 1.3).fov(0.86));
        // This snap plays the part of blow's snap for this family, running from the end of the
        // last cut shot into the reveal.
        s.snap(r - 120, r,
            Scene.Cam.at(-40, 2.6, 1.2, 1.5).fov(0.90),
            Scene.Cam.at(-40, 1.5, 1.5, 1.6).fov(0.64));
        // Ends at 5500, the hero time given to open().
        s.snap(r, 5500, Scene.Cam.at(-40, 2.6, 0.9, 1.2).fov(1.15), Scene.Cam.at(-10, 6.2, 2.2, 1.1));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1200f, 0.9f, s.length - 1000, 1f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.3f);
        s.track(Scene.Track.RAYS, 2600f, 0f, r - 120, 0.6f, r + 600, 0.2f);
        s.track(Scene.Track.DARK, 0f, 0f, 1200f, 0.30f, 2600f, 0.36f, r - 120, 0.66f, r + 200, 0.4f, 7000f, 0.2f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 1f);
        s.track(Scene.Track.STARS, 2600f, 0f, r, 0.6f, r + 400, 0.2f, s.length, 0f);
        s.track(Scene.Track.GLOW, 2600f, 0f, r - 120, 0.5f, r + 50, 0.9f, 5500f, 0.3f, s.length, 0f);
        s.track(Scene.Track.AURA, r - 20, 0f, r + 40, 1f, 7000f, 0.85f, s.length, 0.5f);
        s.track(Scene.Track.MOTES, 2600f, 0f, r - 120, 1f, r - 100, 0f);
        s.track(Scene.Track.ZOOM, 3600f, 0f, r - 120, 0.7f, r, 0.9f, r + 200, 0f);
        // Scorch only shows during the middle shot and is not carried to the reveal.
        s.track(Scene.Track.SCORCH, 1200f, 0f, 2600f, 0.35f);
        // The clock: each tick a little higher; every second tick after
        // the first second also sends out a ripple.
        int[] ticks = ticks();
        for (int i = 0; i < ticks.length; i++) {
            // Pitch rises by 0.03 per tick, from 0.9 on the first tick to about 1.35 on the
            // sixteenth.
            float pitch = 0.9f + i * 0.03f;
            // Even-indexed ticks past 1000 ripple. With ticks 0, 500, 950, 1355 and 1720, the
            // first ripple falls on index 4 at 1720.
            boolean late = (i % 2 == 0) && ticks[i] > 1000;
            // pitch and late are new locals on every pass, so each lambda captures its own tick's
            // values; i changes and could not be captured.
            s.at(ticks[i], c -> {
                c.sound(UltraSounds.SCENE_TICK, pitch, 1f);
                if (late) c.ripple(4f, 600);
            });
        }
        // Three growing ripples (5, 8, 11), each a little shorter, spaced 350 apart.
        s.at(1200, c -> c.ripple(5f, 2700));
        s.at(1550, c -> c.ripple(8f, 2400));
        s.at(1900, c -> { c.ripple(11f, 2100); c.rocks(12, 4f); });
        // The gong: time stops just before the reveal.
        s.at(r - 120, c -> {
            // Impact flash 1, the same value brief() gives TIME.
            c.impact(120, 1);
            // The freeze and the gong come together, 120 before the reveal.
            c.freeze();
            c.jolt(0.3f);
            c.sound(UltraSounds.SCENE_GONG, 1f, 1f);
        });
        // Time's shards pass true, which brief() also does for TIME; frost passes false.
        s.at(r,    c -> {
            c.reveal();
            c.flash(0.9f, 600);
            c.shock(1000);
            c.ring(12f, 1000);
            c.fling();
            c.shards(60, true);
            c.sparks(40, 0.4f);
            c.jolt(0.8f);
            c.sound(UltraSounds.SCENE_AWAKEN, 1.1f, 0.6f);
            c.sound(UltraSounds.SCENE_SHOCKWAVE, 1.1f, 0.7f);
        });
        return s;
    }

    // COSMIC — stars and falling light from space before the burst.

    static Scene cosmic() {
        // Hero time 5400 equals the end of the reveal snap.
        Scene s = open(SceneTiming.Kind.COSMIC, 5400);
        int r = s.reveal;
        s.wild = 0.4f;
        s.ink = 0x120a30;

        // ---- the cut ----
        s.shot(0, 1500,
            Scene.Cam.at(200, 4.0, 1.6, 2.6),
            Scene.Cam.at(190, 3.6, 1.2, 3.4));
        s.shot(1500, 3000,
            Scene.Cam.at(20, 6.5, 0.3, 2.0).fov(1.05),
            Scene.Cam.at(10, 5.5, 0.3, 2.2).fov(1.05));
        s.shot(3000, r - 120,
            Scene.Cam.at(-30, 3.2, 0.3, 1.7).fov(0.92),
            Scene.Cam.at(-14, 2.6, 0.4, 1.8).fov(0.84));
        // Flash 2, used only by cosmic, here and in brief().
        blow(s, 2, 1.1f);
        s.snap(r, 5400, Scene.Cam.at(0, 2.4, 1f, 1.2).fov(1.15), Scene.Cam.at(26, 6.6, 2.2, 1.2));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1200f, 1f, s.length - 1000, 1f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.3f, r, 0.5f, r + 500, 0.3f);
        s.track(Scene.Track.RAYS, 3000f, 0f, r - 120, 0.8f, r + 800, 0.3f);
        // Stars are already present from the start, peaking just before the reveal.
        s.track(Scene.Track.STARS, 0f, 0f, 1500f, 0.8f, r - 100, 1f, r + 300, 0.5f, 7000f, 0.3f, s.length, 0f);
        s.track(Scene.Track.DARK, 0f, 0f, 1500f, 0.55f, r - 120, 0.7f, r + 300, 0.45f, 7000f, 0.25f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 1f);
        s.track(Scene.Track.MOTES, 600f, 0.6f, r - 120, 1f, r - 100, 0f);
        s.track(Scene.Track.GLOW, 1500f, 0f, r - 120, 0.6f, r + 50, 1f, 5400f, 0.35f, s.length, 0f);
        s.track(Scene.Track.ZOOM, 3000f, 0f, r - 120, 0.45f, r, 0.9f, r + 250, 0f);
        s.track(Scene.Track.AURA, r - 20, 0f, r + 40, 1f, 7000f, 0.85f, s.length, 0.5f);
        brokenGround(s, 3200);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_COSMOS, 1f, 1f));
        // Light falls every 240 from 900 while below 3900, which is 13 falls, all before the last
        // cut shot ends.
        for (int t = 900; t < 3900; t += 240) {
            s.at(t, c -> c.fall(4, true));
        }
        s.at(2000, c -> {
            c.ripple(9f, 2000);
            c.rocks(12, 4.5f);
        });
        s.at(3000, c -> c.sound(UltraSounds.SCENE_RISE, 1.1f, 0.5f));
        // burst gets pitch 1.15, a little above the 1.1 of this scene's blow.
        burst(s, 1.15f);
        // Short cracks 40 after the reveal, over the shockwave.
        s.at(r + 40, c -> c.cracks(6, 7f, 240));
        return s;
    }

    // PRIMAL — a drumming of stomps, ever faster, up to the roar.

    private static final int[] DRUM = {1000, 1450, 1850, 2200, 2500, 2760, 2980, 3160, 3320, 3460, 3580, 3680};

    /**
     * The gaps between DRUM times shrink from 450 to 100, so the stomps quicken up to 3680, ahead
     * of the roar at r − 120.
     */
    static Scene primal() {
        Scene s = open(SceneTiming.Kind.PRIMAL, 5200);
        int r = s.reveal;
        s.wild = 1f;

        // ---- the cut ----
        s.shot(0, 900,
            Scene.Cam.at(10, 1.9, 1.45, 1.55).fov(0.76),
            Scene.Cam.at(6, 1.7, 1.50, 1.58).fov(0.74));
        s.shot(900, 2300,
            Scene.Cam.at(-90, 5.0, 0.3, 1.0),
            Scene.Cam.at(-80, 4.6, 0.3, 1.0));
        s.shot(2300, 3100,
            Scene.Cam.at(24, 3.0, 0.22, 1.5),
            Scene.Cam.at(14, 2.7, 0.22, 1.55));
        s.shot(3100, r - 120,
            Scene.Cam.at(0, 5.0, 2.2, 1.0).fov(0.95),
            Scene.Cam.at(0, 2.8, 1.0, 1.3).fov(0.84));
        // Primal has no blow; this snap and the impact event below take its place.
        s.snap(r - 120, r,
            Scene.Cam.at(-6, 2.5, 1.2, 1.4).fov(0.92),
            Scene.Cam.at(-2, 1.3, 1.3, 1.5).fov(0.62));
        // Ends at 5200, the hero time given to open().
        s.snap(r, 5200, Scene.Cam.at(6, 2.5, 0.8, 1.1).fov(1.18), Scene.Cam.at(-30, 6.6, 2.3, 1.1));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0.2f, 900f, 0.9f, s.length - 1000, 1f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.5f, r, 0.9f, r + 600, 0.7f);
        s.track(Scene.Track.OPEN, r, 0f, r + 700, 0.5f, s.length, 0.75f);
        s.track(Scene.Track.DARK, 0f, 0.15f, 900f, 0.42f, r - 120, 0.62f, r + 200, 0.4f, 6800f, 0.2f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 0.7f);
        // The quake starts at 0.3 with the second shot, earlier than in rage.
        s.track(Scene.Track.QUAKE, 900f, 0.3f, r - 120, 1f, r + 100, 0f);
        s.track(Scene.Track.WIND, 2300f, 0f, r - 120, 0.8f, r, 0f);
        s.track(Scene.Track.GLOW, 900f, 0.2f, r - 120, 0.5f, r + 50, 0.9f, 5200f, 0.3f, s.length, 0f);
        // The aura swells and ebbs with the drum before it holds.
        s.track(Scene.Track.AURA, 2300f, 0f, 2400f, 0.5f, 2600f, 0.2f, 2800f, 0.7f, 3000f, 0.35f, 3200f, 0.85f, r - 120, 0.7f, r, 1f, 6800f, 0.95f, s.length, 0.6f);
        s.track(Scene.Track.ARCS, 2300f, 0f, r - 120, 0.4f, r + 50, 0.8f, 5200f, 0.3f, s.length, 0f);
        s.track(Scene.Track.LINES, 2300f, 0f, r - 120, 0.7f, r + 100, 0.8f, 4600f, 0f);
        // The ground breaks from 1000, with the first stomp and the crack event.
        brokenGround(s, 1000);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_ROAR, 0.9f, 0.8f));
        s.at(1000, c -> { c.rocks(16, 5f); c.cracks(6, 6f, 2300); c.sound(UltraSounds.SCENE_CRACK, 0.9f, 0.9f); });
        // The drum: each stomp stronger and higher than the last.
        for (int i = 0; i < DRUM.length; i++) {
            // The 0.6f factor makes this float arithmetic: i = 0 gives 0.4, i = 11 gives 1.0, in
            // steps of 0.6 / 11 ≈ 0.055.
            float strength = 0.4f + 0.6f * i / (DRUM.length - 1);
            // Pitch climbs from 0.85 on the first stomp to 1.235 on the twelfth.
            float pitch = 0.85f + 0.035f * i;
            // Copied into a local so the lambda does not depend on i.
            int t = DRUM[i];
            s.at(t, c -> {
                c.pulse(strength);
                // Volume follows the strength, from 0.76 on the first stomp to 1.0 on the last.
                c.sound(UltraSounds.SCENE_STOMP, pitch, 0.6f + 0.4f * strength);
            });
        }
        s.at(r - 900, c -> c.sound(UltraSounds.SCENE_INHALE, 0.85f, 0.9f));
        // Primal's own strike at r − 120: flash 0, as in brief() for PRIMAL, and a roar instead of
        // the impact sound.
        s.at(r - 120, c -> {
            c.impact(120, 0);
            c.sound(UltraSounds.SCENE_ROAR, 1.1f, 1f);
        });
        // Pitch 0.9, slightly above the 0.85 of the inhale.
        burst(s, 0.9f);
        // Short cracks 30 after the reveal.
        s.at(r + 30, c -> c.cracks(6, 8f, 260));
        return s;
    }

    // MARTIAL — wind and a rising light while the ground gives way.

    static Scene martial() {
        // Hero time 5200 equals the end of the reveal snap.
        Scene s = open(SceneTiming.Kind.MARTIAL, 5200);
        int r = s.reveal;
        s.wild = 0.5f;

        // ---- the cut ----
        s.shot(0, 1300,
            Scene.Cam.at(-90, 4.2, 1.0, 1.1).fov(0.92),
            Scene.Cam.at(-84, 3.8, 1.0, 1.15).fov(0.90));
        s.shot(1300, 2000,
            Scene.Cam.at(8, 3.4, 1.2, 1.3).fov(0.90),
            Scene.Cam.at(4, 2.6, 1.25, 1.35).fov(0.84));
        s.shot(2000, 3200,
            Scene.Cam.at(24, 3.0, 0.3, 1.3).fov(0.95),
            Scene.Cam.at(14, 2.8, 0.5, 1.5).fov(0.90));
        s.shot(3200, r - 120,
            Scene.Cam.at(-50, 3.6, 1.6, 1.3).fov(0.90),
            Scene.Cam.at(-20, 2.6, 1.3, 1.4).fov(0.84));
        // Flash 1 and pitch 1.05, the same pitch burst gets below.
        blow(s, 1, 1.05f);
        s.snap(r, 5200, Scene.Cam.at(4, 2.4, 0.9, 1.1).fov(1.15), Scene.Cam.at(-28, 6.4, 2.2, 1.1));

        // ---- the sky ----
        s.track(Scene.Track.SKY, 0f, 0f, 1300f, 0.8f, s.length - 1000, 0.9f, s.length - 100, 0f);
        s.track(Scene.Track.STORM, 0f, 0.4f, r, 0.6f, r + 500, 0.4f);
        s.track(Scene.Track.OPEN, r, 0f, r + 600, 0.5f, s.length, 0.7f);
        s.track(Scene.Track.RAYS, r, 0f, r + 700, 0.6f, s.length - 400, 0.4f);
        s.track(Scene.Track.DARK, 0f, 0f, 1300f, 0.28f, r - 120, 0.46f, r + 200, 0.25f, 6600f, 0.15f, s.length, 0f);
        s.track(Scene.Track.TINT, 0f, 0.4f);
        // Rise starts almost at zero with the second shot and is full by the reveal.
        s.track(Scene.Track.RISE, 1300f, 0.02f, 2600f, 0.7f, r - 120, 0.9f, r, 1f);
        s.track(Scene.Track.AURA, 1300f, 0.5f, r - 120, 0.8f, r, 1f, 6600f, 0.9f, s.length, 0.5f);
        s.track(Scene.Track.LINES, 600f, 0f, 1300f, 0.4f, r - 120, 0.8f, r + 400, 0.2f, 5200f, 0f);
        s.track(Scene.Track.MOTES, 0f, 0.3f, r - 120, 0.8f, r, 0f);
        // The wind blows from the very start, matching the opening wind sound, and stops at the
        // reveal.
        s.track(Scene.Track.WIND, 0f, 0.5f, r - 120, 1f, r, 0f);
        s.track(Scene.Track.GLOW, 1300f, 0f, r - 120, 0.4f, r + 50, 0.8f, 5200f, 0.3f, s.length, 0f);
        s.track(Scene.Track.ZOOM, 3600f, 0f, r - 120, 0.5f, r, 0.8f, r + 200, 0f);
        // The ground breaks from 2600, with the crack event there.
        brokenGround(s, 2600);
        s.at(0,    c -> c.sound(UltraSounds.SCENE_WIND, 1f, 1f));
        s.at(700,  c -> c.dust(14, 0.2f));
        // Each ring event adds rocks or dust and a small jolt, marking one stage of the rising
        // power.
        s.at(1300, c -> { c.ring(5f, 900); c.rocks(8, 3f); c.jolt(0.2f); c.sound(UltraSounds.SCENE_RISE, 1.05f, 0.9f); });
        s.at(2600, c -> { c.ring(7f, 900); c.dust(18, 0.25f); c.cracks(5, 4.5f, 900); c.jolt(0.25f); c.sound(UltraSounds.SCENE_CRACK, 1.15f, 0.7f); });
        // Same pitch as this scene's blow.
        burst(s, 1.05f);
        return s;
    }

    // ---- the brief scenes ----------------------------------------------

    /**
     * The short scene: one push-in on the hero, the impact (or, for the
     * calm families, a slow close-in), the reveal and the title, tuned per
     * family.
     */
    public static Scene brief(SceneTiming.Kind kind) {
        // false builds the brief variant; its reveal and length are read from this constructor.
        Scene s = new Scene(kind, false);
        int r = s.reveal;
        int n = s.length;
        // The soft families (DIVINE and INSTINCT) get no impact, a slow close-in, a ripple instead
        // of a ring, and no wind, arcs or rocks.
        boolean soft = kind == SceneTiming.Kind.DIVINE || kind == SceneTiming.Kind.INSTINCT;
        // Shaken families get the scorch, crack, shafts and quake tracks and extra cracks and
        // chips. FROST gets its own ground tracks below, and TIME, DIVINE and INSTINCT get none.
        boolean shaken = kind == SceneTiming.Kind.RAGE || kind == SceneTiming.Kind.DARK
            || kind == SceneTiming.Kind.PRIMAL || kind == SceneTiming.Kind.BIO
            || kind == SceneTiming.Kind.MARTIAL || kind == SceneTiming.Kind.COSMIC;
        s.weather = weather(kind);
        // The same wild as the full scene for DIVINE, INSTINCT, FROST, TIME, DARK and PRIMAL.
        // RAGE, BIO, MARTIAL and COSMIC share 0.7 instead of their full-scene values.
        s.wild = switch (kind) {
            case DIVINE -> 0.12f;
            case INSTINCT -> 0.20f;
            case FROST, TIME -> 0.3f;
            case DARK, PRIMAL -> 1f;
            default -> 0.7f;
        };
        // As in the full scenes, only INSTINCT sets spark and only DARK sets darkAura.
        s.spark = kind == SceneTiming.Kind.INSTINCT ? 1f : 0f;
        s.darkAura = kind == SceneTiming.Kind.DARK;
        // Copies each family's full-scene ink. Families that set no ink in their full scene get 0
        // here.
        s.ink = switch (kind) {
            case DIVINE -> 0x1c2440;
            case INSTINCT -> 0x070a16;
            case FROST -> 0x12305c;
            case TIME -> 0x1a1038;
            case COSMIC -> 0x120a30;
            default -> 0x000000;
        };

        // The push-in before the reveal.
        Scene.Cam from, close;
        // Every branch, including default, must assign both from and close, or the two shot calls
        // below would not compile.
        switch (kind) {
            case INSTINCT -> {
                from = Scene.Cam.at(150, 3.2, 1.3, 1.3).fov(0.90);
                close = Scene.Cam.at(110, 2.6, 1.3, 1.4).fov(0.86);
            }
            case TIME, FROST -> {
                from = Scene.Cam.at(-80, 3.8, 1.0, 1.2);
                close = Scene.Cam.at(-50, 2.6, 1.1, 1.35).fov(0.86);
            }
            case DIVINE -> {
                from = Scene.Cam.at(20, 4.2, 3.4, 1.2);
                close = Scene.Cam.at(8, 2.9, 2.0, 1.5).fov(0.88);
            }
            case COSMIC -> {
                from = Scene.Cam.at(30, 4.6, 0.3, 1.9).fov(1.02);
                close = Scene.Cam.at(16, 3.0, 0.4, 1.8).fov(0.90);
            }
            case DARK -> {
                from = Scene.Cam.at(-30, 3.4, 0.2, 1.4).roll(9f);
                close = Scene.Cam.at(-14, 2.3, 0.3, 1.5).fov(0.86).roll(5f);
            }
            case PRIMAL -> {
                from = Scene.Cam.at(-70, 3.8, 0.3, 1.0);
                close = Scene.Cam.at(-36, 2.5, 0.4, 1.2).fov(0.88);
            }
            case MARTIAL -> {
                from = Scene.Cam.at(40, 3.6, 1.1, 1.2);
                close = Scene.Cam.at(10, 2.4, 1.2, 1.35).fov(0.86);
            }
            default -> { // RAGE
                from = Scene.Cam.at(26, 3.6, 0.3, 1.4);
                close = Scene.Cam.at(10, 2.3, 0.4, 1.5).fov(0.86);
            }
        }
        // The push-in covers everything up to 90 before the reveal.
        s.shot(0, r - 90, from, close);
        if (soft) {
            // For the soft families, a slow close-in that only narrows the field of view to 94% of
            // close's.
            s.shot(r - 90, r, close, close.fov(close.fov() * 0.94f));
        } else {
            // Everyone else snaps to a close, low shot, its angle scaled from close.angle() by
            // 0.4.
            s.snap(r - 90, r, close,
                Scene.Cam.at(close.angle() * 0.4f, 1.35, 1.45, 1.58).fov(0.64));
        }
        // The reveal and the held beat after it.
        s.snap(r, r + 850,
            Scene.Cam.at(8, 2.3, 0.85, 1.15).fov(1.15),
            Scene.Cam.at(-42, 5.4, 1.8, 1.15));
        // The held beat after the reveal lasts to the end, with the same slight roll as open()'s
        // closing dolly.
        s.shot(r + 850, n,
            Scene.Cam.at(-44, 4.4, 0.7, 1.3).fov(0.94).roll(2f),
            Scene.Cam.at(-58, 4.1, 0.8, 1.3).fov(0.93).roll(2f));
        // The same mark name open() uses, placed where the held shot begins.
        s.mark("hero", r + 850);

        // ---- tracks ----------------------------------------------------
        s.track(Scene.Track.BARS, 0f, 0f, 200f, 1f, n - 350, 1f, n, 0f);
        // The sky clears 60 before the end, just after the bars start closing at n − 350.
        s.track(Scene.Track.SKY, 0f, 0f, 500f, 0.9f, n - 600, 0.9f, n - 60, 0f);
        // A single level per family; INSTINCT falls to the default 0.15.
        s.track(Scene.Track.STORM, 0f, switch (kind) {
            case RAGE, DARK, BIO, PRIMAL -> 0.9f;
            case FROST, MARTIAL -> 0.55f;
            case DIVINE, TIME, COSMIC -> 0.3f;
            default -> 0.15f;
        });
        // The sky opens after the reveal for every family except INSTINCT and TIME, matching their
        // full scenes, which have no OPEN track.
        if (kind != SceneTiming.Kind.INSTINCT && kind != SceneTiming.Kind.TIME)
            s.track(Scene.Track.OPEN, r, 0f, r + 500, 0.5f, n, 0.75f);
        if (kind == SceneTiming.Kind.DIVINE || kind == SceneTiming.Kind.COSMIC
            || kind == SceneTiming.Kind.MARTIAL || kind == SceneTiming.Kind.TIME)
            s.track(Scene.Track.RAYS, 0f, 0f, r, 0.7f, n, 0.4f);
        // Soft families start 0.08 lighter; all reach 0.56 at the reveal.
        s.track(Scene.Track.DARK, 0f, 0f, 600f, soft ? 0.4f : 0.48f, r, 0.56f, r + 300, 0.30f, n, 0f);
        s.track(Scene.Track.TINT, 0f, kind == SceneTiming.Kind.DARK || kind == SceneTiming.Kind.INSTINCT
            || kind == SceneTiming.Kind.COSMIC || kind == SceneTiming.Kind.TIME ? 1f : 0.5f);
        // For soft families the speed lines stay flat at 0.2 instead of building to 0.9 at the
        // reveal.
        s.track(Scene.Track.LINES, 0f, 0f, r - 100, soft ? 0.2f : 0.8f, r, soft ? 0.2f : 0.9f, r + 500, 0.2f, r + 900, 0f);
        s.track(Scene.Track.GLOW, 0f, 0f, r - 100, 0.5f, r + 50, 0.9f, r + 900, 0.3f, n, 0f);
        s.track(Scene.Track.AURA, 0f, 0f, 300f, soft ? 0.3f : 0.5f, r - 100, 0.8f, r, 1f, n, 0.7f);
        // For soft families every arc key is zero, so the track is present but flat.
        s.track(Scene.Track.ARCS, 300f, soft ? 0f : 0.3f, r, soft ? 0f : 1f, r + 900, soft ? 0f : 0.3f, n, 0f);
        s.track(Scene.Track.MOTES, 0f, 0.6f, r - 100, 1f, r - 50, 0f);
        s.track(Scene.Track.ZOOM, r - 300, 0f, r - 100, 0.6f, r, 0.8f, r + 200, 0f);
        // INSTINCT starts fully hazed, like its full scene; the others start at 0.4. The haze
        // fades out by the end.
        s.track(Scene.Track.HAZE, 0f, kind == SceneTiming.Kind.INSTINCT ? 1f : 0.4f, n, 0f);
        // Soft families have no wind at all; the others blow hard until the reveal.
        s.track(Scene.Track.WIND, 0f, soft ? 0f : 0.9f, r - 60, soft ? 0f : 1f, r, 0f);
        // Quake, cracks and shafts all peak within about 100 to 140 of the reveal.
        if (shaken) {
            s.track(Scene.Track.SCORCH, 0f, 0f, r - 100, 0.5f, r, 0.8f);
            s.track(Scene.Track.CRACK, 0f, 0f, r - 60, 0.5f, r + 140, 1f);
            s.track(Scene.Track.SHAFTS, 200f, 0f, r - 80, 0.6f, r + 120, 1f, n - 200, 0.3f);
            s.track(Scene.Track.QUAKE, 100f, 0.4f, r - 60, 1f, r + 100, 0f);
        } else if (kind == SceneTiming.Kind.FROST) {
            // FROST scorches lightly and frosts over until the reveal, then thaws by r + 250, as
            // in frost().
            s.track(Scene.Track.SCORCH, 0f, 0f, r, 0.5f);
            s.track(Scene.Track.CRACK, 0f, 0f, r - 60, 0.7f, r + 140, 1f);
            s.track(Scene.Track.FROST, 0f, 0f, r - 100, 0.8f, r, 0.9f, r + 250, 0.1f, n, 0f);
        }
        // Stars for the three families whose full scenes use a STARS track.
        if (kind == SceneTiming.Kind.COSMIC || kind == SceneTiming.Kind.TIME || kind == SceneTiming.Kind.INSTINCT)
            s.track(Scene.Track.STARS, 0f, 0f, r - 100, 0.7f, r + 400, 0.3f, n, 0f);
        // Rise for the two families whose full scenes use a RISE track.
        if (kind == SceneTiming.Kind.MARTIAL || kind == SceneTiming.Kind.DIVINE)
            s.track(Scene.Track.RISE, 0f, 0.05f, r, 1f);

        // ---- the events ------------------------------------------------
        // The family's opening sound, the charge, and the first rubble.
        s.at(0, c -> {
            // The switch runs when the event fires; kind is an effectively final parameter, so the
            // lambda can capture it.
            switch (kind) {
                case DIVINE -> c.sound(UltraSounds.SCENE_DIVINE, 1.5f, 0.8f);
                case INSTINCT -> c.sound(UltraSounds.SCENE_HUSH, 1.4f, 0.9f);
                case DARK -> c.sound(UltraSounds.SCENE_DARK, 1.6f, 0.9f);
                case FROST -> c.sound(UltraSounds.SCENE_FROST, 1.4f, 0.9f);
                case BIO -> c.sound(UltraSounds.SCENE_COCOON, 1.7f, 0.9f);
                // TIME opens with a tick; more ticks follow below.
                case TIME -> c.sound(UltraSounds.SCENE_TICK, 0.9f, 1f);
                case COSMIC -> c.sound(UltraSounds.SCENE_COSMOS, 1.6f, 0.8f);
                case PRIMAL -> c.sound(UltraSounds.SCENE_ROAR, 1.2f, 0.7f);
                case MARTIAL -> c.sound(UltraSounds.SCENE_WIND, 1.5f, 0.9f);
                default -> c.sound(UltraSounds.SCENE_RUMBLE, 1.5f, 0.8f);
            }
            // The charge sound plays for every family, pitched up for the soft ones.
            c.sound(UltraSounds.TRANSFORM_CHARGE, soft ? 1.2f : 1f, 0.7f);
            if (!soft) c.rocks(8, 3f);
            // These cracks last until r − 100, close to the reveal.
            if (shaken) c.cracks(4, 4f, r - 100);
        });
        if (kind == SceneTiming.Kind.TIME) // the clock ticks up to the reveal
            for (int t = 240; t < r - 100; t += 240) {
                // A tick every 240 from 240 while below r − 100, each higher: 1.02, 1.14, 1.26 and
                // so on. pitch is a new local on each pass, so each lambda keeps its own value.
                float pitch = 0.90f + t / 2000f;
                int at = t;
                s.at(at, c -> { c.sound(UltraSounds.SCENE_TICK, pitch, 1f); c.ripple(4f, 500); });
            }
        if (kind == SceneTiming.Kind.PRIMAL) {
            // Two stomps, at a third and two thirds of the way to the reveal. r * 2 / 3 multiplies
            // before the integer division, so for a reveal of 1000 the stomps fall at 333 and 666.
            s.at(r / 3, c -> { c.pulse(0.5f); c.sound(UltraSounds.SCENE_STOMP, 0.9f, 0.8f); });
            s.at(r * 2 / 3, c -> { c.pulse(0.8f); c.sound(UltraSounds.SCENE_STOMP, 1f, 1f); });
        }
        if (kind == SceneTiming.Kind.RAGE || kind == SceneTiming.Kind.DARK) {
            // One bolt halfway to the reveal, with thunder pitched down for DARK.
            s.at(r / 2, c -> {
                c.boltAt(140f, 6f);
                c.crawl(3, 4f);
                c.sound(UltraSounds.SCENE_THUNDER, kind == SceneTiming.Kind.DARK ? 0.8f : 1.1f, 0.8f);
            });
        }
        // Falls every 220 from 100 while below n − 300 for DIVINE, INSTINCT, FROST and COSMIC. The
        // flag is false only for FROST and DIVINE, as in their full scenes.
        if (soft || kind == SceneTiming.Kind.FROST || kind == SceneTiming.Kind.COSMIC) {
            for (int t = 100; t < n - 300; t += 220)
                s.at(t, c -> c.fall(4, kind != SceneTiming.Kind.FROST && kind != SceneTiming.Kind.DIVINE));
        }
        // The clamp keeps the inhale at 0 rather than a negative time when the reveal comes before
        // 700.
        s.at(Math.max(0, r - 700), c -> c.sound(UltraSounds.SCENE_INHALE, 1.25f, soft ? 0.5f : 0.9f));

        // ---- the reveal ------------------------------------------------
        if (!soft) s.at(r - 90, c -> {
            // Matches the flash codes of the full scenes: 0 for dark, bio and primal, 2 for
            // cosmic, 1 for the rest.
            int flash = kind == SceneTiming.Kind.DARK || kind == SceneTiming.Kind.BIO
                || kind == SceneTiming.Kind.PRIMAL ? 0 : kind == SceneTiming.Kind.COSMIC ? 2 : 1;
            // An impact length of 90 equals the gap from this event to the reveal, as 120 does in
            // blow.
            c.impact(90, flash);
            c.jolt(0.3f);
            // TIME replaces the impact sound with a freeze and a gong, like time() does before its
            // reveal.
            if (kind == SceneTiming.Kind.TIME) {
                c.freeze();
                c.sound(UltraSounds.SCENE_GONG, 1.3f, 0.9f);
            } else c.sound(UltraSounds.SCENE_IMPACT, 1f, 0.9f);
        });
        // The shared reveal, softened for DIVINE and INSTINCT with a dimmer, longer flash, a
        // longer shock and smaller jolts.
        s.at(r, c -> {
            c.reveal();
            c.flash(soft ? 0.7f : 0.95f, soft ? 700 : 420);
            c.shock(soft ? 1100 : 750);
            if (soft) c.ripple(12f, 1300); else c.ring(11f, 800);
            c.fling();
            c.dust(24, 0.45f);
            c.sparks(40, soft ? 0.25f : 0.5f);
            c.jolt(soft ? 0.3f : 0.9f);
            // Only the shaken families add chips and short cracks on top of the shockwave.
            if (shaken) { c.chips(18); c.cracks(5, 6.5f, 220); }
            // Shards for FROST and TIME; the flag is true only for TIME, as in their full scenes.
            if (kind == SceneTiming.Kind.FROST || kind == SceneTiming.Kind.TIME) c.shards(40, kind == SceneTiming.Kind.TIME);
            // Lightning strikes on the reveal only for RAGE and DARK, the two families with bolts
            // earlier.
            if (kind == SceneTiming.Kind.RAGE || kind == SceneTiming.Kind.DARK) c.strike();
            // Pitched up for the soft families and down to 0.85 for DARK, which also lowers its
            // thunder.
            c.sound(UltraSounds.TRANSFORM_BURST, soft ? 1.2f : kind == SceneTiming.Kind.DARK ? 0.85f : 1f, 1f);
            c.sound(UltraSounds.SCENE_SHOCKWAVE, soft ? 1.4f : 1.1f, soft ? 0.5f : 0.8f);
            // Each family's own note on the reveal.
            switch (kind) {
                // Each note here repeats the one its family's full scene plays at the reveal.
                case DIVINE -> c.sound(UltraSounds.STAFF_CHIME, 1f, 0.9f);
                case INSTINCT -> c.sound(UltraSounds.GRACE_DODGE, 0.8f, 0.9f);
                case RAGE, DARK -> c.sound(UltraSounds.SCENE_THUNDER, kind == SceneTiming.Kind.DARK ? 0.75f : 1.15f, 0.7f);
                case FROST -> c.sound(UltraSounds.SCENE_SHATTER, 1.1f, 0.9f);
                case PRIMAL -> c.sound(UltraSounds.SCENE_ROAR, 1.15f, 0.9f);
                // BIO, TIME, COSMIC and MARTIAL add no extra note.
                default -> {}
            }
        });

        // ---- the name --------------------------------------------------
        s.at(r + 120, Stage::title);
        // The title comes 120 after the reveal, during the pull-back snap, well before the held
        // shot begins at r + 850.
        return s;
    }

}
