/*
 * Builds reusable cutscene moments by writing into a Scene. Each public method records a named
 * mark, then schedules track swells or keyframes, camera moves and callbacks at absolute times on
 * the scene timeline, derived from the from and to it is given. Spans are often floored, so a
 * short or reversed window still spreads its events, which can then land after to. The lambdas
 * passed to s.at run only when the scene invokes them, so values read inside them, such as look
 * colours, are read at that point and not when the beat is built. mix and luma are colour helpers
 * on packed RGB ints.
 */
package com.cysator.client.cutscene;

import com.cysator.sound.UltraSounds;

public final class Beats {
    /**
     * Build-up style; each constant selects one branch of charge.
     */
    public enum Charge {PILLARS, LIGHTNING, EMBERS, STEAM, RINGS, DEBRIS}

    /**
     * Wash style; each constant selects one branch of wash.
     */
    public enum Wash {SILHOUETTE, GLOW, WHITE}

    private Beats() {
    }

    /**
     * Clamps t to 0..1 and interpolates each RGB channel separately, dropping alpha: mix(0xff0000,
     * 0x0000ff, 0.5) gives 128 red and 128 blue, 0x800080.
     */
    public static int mix(final int a, final int b, final float t) {
        final float k = Math.max(0.0f, Math.min(1.0f, t));
        final int r = Math.round(((a >> 16) & 0xff) * (1.0f - k) + ((b >> 16) & 0xff) * k);
        final int g = Math.round(((a >> 8) & 0xff) * (1.0f - k) + ((b >> 8) & 0xff) * k);
        final int bl = Math.round((a & 0xff) * (1.0f - k) + (b & 0xff) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Perceived brightness with the Rec. 601 weights, scaled to 0..1: white gives 1 and pure blue
     * about 0.114; alpha is ignored.
     */
    public static float luma(final int rgb) {
        return (0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff)
                + 0.114f * (rgb & 0xff)) / 255.0f;
    }

    public static void charge(final Scene s, final Charge style, final int from, final int to,
                              final float power) {
        // Floored at 600, so offsets scaled by span can fall past to when the window is shorter;
        // the charge mark sits a third of the way in.
        final int span = Math.max(600, to - from);
        s.mark("charge", from + span / 3);
        switch (style) {
            case PILLARS -> {
                s.swell(Scene.Track.COLUMNS, from, to - 100, to + 700, power);
                s.swell(Scene.Track.GLOW, from, to - 100, to + 500, 0.55f * power);
                s.swell(Scene.Track.ARCS, from + span / 4, to - 100, to + 600, 0.55f * power);
                // Three bursts at 4%, 34% and 64% of span, each followed span/8 later by crawl;
                // lift grows 3.0, 4.2, 5.4 while the count drops 12, 10, 8. Span 1200 puts them at
                // from + 48, 408 and 768.
                for (int i = 0; i < 3; i++) {
                    final int at = from + (int) (span * (0.04 + 0.30 * i));
                    final float lift = 3.0f + i * 1.2f;
                    final int count = 12 - i * 2;
                    s.at(at, c -> c.debris(count, 4.5f, lift));
                    s.at(at + span / 8, c -> c.crawl(3, 5.5f));
                }
                s.at(from + span / 5, c -> c.sound(UltraSounds.SCENE_RISE, 1.1f, 0.7f));
            }
            case LIGHTNING -> {
                s.swell(Scene.Track.ARCS, from, to - 100, to + 900, 0.95f * power);
                s.swell(Scene.Track.QUAKE, from, to - 150, to + 100, 0.55f * power);
                s.swell(Scene.Track.GLOW, from, to - 100, to + 500, 0.50f * power);
                final float[] angles = {30, -50, 100, -110, 150, -20, 70};
                // More power means faster bolts: power 1.0 gives a gap of 280 and 0.5 gives 390.
                final int gap = Math.round(500.0f - 220.0f * power);
                // Angles cycle through the seven entries, the radius steps 6.0, 7.6, 9.2 and
                // repeats, and every other bolt adds thunder; bolts stop before to - 200.
                for (int at = from + span / 8, i = 0; at < to - 200; at += gap, i++) {
                    final float angle = angles[i % angles.length];
                    final float radius = 6.0f + (i % 3) * 1.6f;
                    final boolean thunder = i % 2 == 0;
                    // The per-iteration finals are captured, so each callback keeps its own angle,
                    // radius and thunder flag.
                    s.at(at, c -> {
                        c.boltAt(angle, radius);
                        if (thunder) c.sound(UltraSounds.SCENE_THUNDER, 1.0f, 0.8f);
                    });
                }
                for (int k = 1; k <= 3; k++)
                    s.at(from + span * k / 4, c -> c.crawl(3, 5.0f));
                // The crack duration is half the span but never below 800.
                s.at(from + span / 5, c -> c.cracks(6, 6.0f, Math.max(800, span / 2)));
            }
            case EMBERS -> {
                s.swell(Scene.Track.EMBERS, from, to - 300, to + 900, power);
                s.swell(Scene.Track.MOTES, from, to - 200, to, 0.6f * power);
                s.swell(Scene.Track.GLOW, from, to - 100, to + 500, 0.5f * power);
                s.swell(Scene.Track.HAZE, from, to - 200, to + 300, 0.6f * power);
                s.at(from + span / 3, c -> c.sound(UltraSounds.SCENE_RISE, 0.9f, 0.5f));
            }
            case STEAM -> {
                s.swell(Scene.Track.STEAM, from, to - 200, to + 800, power);
                s.swell(Scene.Track.GLOW, from, to - 100, to + 400, 0.4f * power);
                // One dust puff with wind every 700 from from + 300, ending before to - 300, so a
                // window of 600 or less gets none.
                for (int at = from + 300; at < to - 300; at += 700)
                    s.at(at, c -> {
                        c.dust(12, 0.2f);
                        c.sound(UltraSounds.SCENE_WIND, 1.7f, 0.6f);
                    });
            }
            case RINGS -> {
                s.swell(Scene.Track.GLOW, from, to - 100, to + 500, 0.65f * power);
                s.swell(Scene.Track.MOTES, from, to - 200, to, 0.8f * power);
                // Ripples every 520 while before to - 100; reach is 5 at power 0 and 9 at power 1.
                for (int at = from + 150; at < to - 100; at += 520) {
                    final float reach = 5.0f + 4.0f * power;
                    s.at(at, c -> c.ripple(reach, 1800));
                }
                s.at(from, c -> c.sound(UltraSounds.SCENE_DIVINE, 1.2f, 0.7f));
            }
            case DEBRIS -> {
                // the ground quakes, debris is thrown up in rising stomps,
                // and the air cracks around the figure
                s.swell(Scene.Track.QUAKE, from, to - 150, to + 100, 0.85f * power);
                s.swell(Scene.Track.WIND, from, to - 120, to, 0.80f * power);
                s.swell(Scene.Track.GLOW, from, to - 100, to + 500, 0.40f * power);
                // Stomps at 2%, 30% and 58% of span grow in strength 0.35, 0.60, 0.85, which also
                // raises the stomp pitch to 0.92, 0.97, 1.02.
                for (int i = 0; i < 3; i++) {
                    final int at = from + (int) (span * (0.02 + 0.28 * i));
                    final float strength = 0.35f + 0.25f * i;
                    s.at(at, c -> {
                        c.debris(14, 5.0f, 4.0f);
                        c.pulse(strength);
                        c.sound(UltraSounds.SCENE_STOMP, 0.85f + strength * 0.2f, 0.7f);
                    });
                }
                s.at(from + span / 6, c -> {
                    c.cracks(8, 8.0f, Math.max(900, span / 2));
                    c.sound(UltraSounds.SCENE_CRACK, 0.9f, 0.9f);
                });
            }
        }
    }

    public static void wash(final Scene s, final Wash style, final int from, final int to) {
        s.mark("wash", from);
        // Floored at 200 and used only as the silhouette duration.
        final int length = Math.max(200, to - from);
        switch (style) {
            case SILHOUETTE -> {
                // Glow, flash and inhale lead the wash by up to 600, with their start times
                // clamped at 0 for a wash near the scene start.
                s.swell(Scene.Track.GLOW, Math.max(0, from - 500), from, to + 300, 1.0f);
                s.swell(Scene.Track.FLASH, Math.max(0, from - 450), from - 40, from + 40, 0.28f);
                s.at(Math.max(0, from - 600),
                        c -> c.sound(UltraSounds.SCENE_INHALE, 1.15f, 0.8f));
                s.at(from, c -> {
                    c.silhouette(length);
                    c.jolt(0.2f);
                    c.sound(UltraSounds.SCENE_RISE, 1.25f, 0.7f);
                });
            }
            case GLOW -> {
                s.swell(Scene.Track.GLOW, from, to - 100, to + 400, 1.0f);
                s.swell(Scene.Track.FLASH, from, to - 80, to + 300, 0.55f);
                s.at(from, c -> c.sound(UltraSounds.SCENE_DIVINE, 1.4f, 0.6f));
            }
            case WHITE -> {
                s.swell(Scene.Track.FLASH, from, to - 40, to + 200, 0.9f);
                s.at(from, c -> c.sound(UltraSounds.SCENE_INHALE, 1.3f, 0.7f));
            }
        }
    }

    public static void shatter(final Scene s, final int at, final int count) {
        s.mark("shatter", at);
        s.at(at, c -> {
            // Plate colours are read when the callback runs, so a look changed between building
            // and playing is picked up.
            c.shatter(count, s.look.plateA(), s.look.plateB());
            c.sparks(36, 0.5f);
            c.jolt(0.8f);
            c.sound(UltraSounds.SCENE_SHATTER, 1.0f, 1.0f);
        });
    }

    public static void hair(final Scene s, final int from, final int to, final int side) {
        s.mark("hair", from);
        // side scales the first camera coordinate, so -1 mirrors the move, turning 172 into -172.
        s.shot(from, to,
                Scene.Cam.at(172.0 * side, 2.9, 2.7, 1.62).fov(0.88),
                Scene.Cam.at(188.0 * side, 2.4, 2.9, 1.72).fov(0.78));
        s.swell(Scene.Track.MOTES, from, from + 250, to, 0.8f);
        // A glint and fall every 150, starting at from + 60 and stopping before to - 80.
        for (int at = from + 60; at < to - 80; at += 150)
            s.at(at, c -> {
                // A negative hair colour falls back to the pale value of the callback argument.
                c.glints(5, s.look.hair() >= 0 ? s.look.hair() : c.pale, 1.45f, 2.05f, 0.55f);
                c.fall(2, true);
            });
        s.at(from + 200, c -> c.sound(UltraSounds.STAFF_CHIME, 1.35f, 0.45f));
    }

    public static void eyes(final Scene s, final int from, final int to) {
        s.mark("eyes", from);
        // The snap ends at most 380 after from, and the shot starts on the same camera, so the
        // hand-off does not jump: from 1000 and to 2000 give a snap over 1000 to 1380 and a shot
        // over 1380 to 2000.
        final int settle = Math.min(to, from + 380);
        s.snap(from, settle,
                Scene.Cam.at(-5.0, 2.1, 1.45, 1.60).fov(0.80),
                Scene.Cam.at(0.0, 1.08, 1.56, 1.63).fov(0.50));
        s.shot(settle, to,
                Scene.Cam.at(0.0, 1.08, 1.56, 1.63).fov(0.50),
                Scene.Cam.at(0.0, 0.92, 1.57, 1.63).fov(0.45));
        s.swell(Scene.Track.EYES, from, from + 320, to + 500, 1.0f);
        s.swell(Scene.Track.GLOW, from, from + 320, to, 0.25f);
        s.at(from, c -> c.sound(UltraSounds.SCENE_HUSH, 1.25f, 0.6f));
        s.at(from + 300, c -> c.glints(6, s.look.eye() >= 0 ? s.look.eye() : c.pale,
                1.5f, 1.8f, 0.40f));
    }

    public static void scream(final Scene s, final int from, final int to, final float power) {
        s.mark("scream", from);
        s.swell(Scene.Track.QUAKE, from, from + 400, to, 0.7f + 0.3f * power);
        s.swell(Scene.Track.STORM, from, from + 600, to + 600, 1.0f);
        s.swell(Scene.Track.AURA, from, from + 500, to + 400, 0.85f + 0.15f * power);
        s.swell(Scene.Track.ARCS, from, from + 500, to + 300, 0.7f * power);
        s.at(from, c -> {
            c.sound(UltraSounds.SCENE_ROAR, 0.8f, 0.9f);
            c.debris(16, 6.0f, 4.0f);
        });
        final float[] angles = {40, -70, 120, -140, 10};
        // Shockwaves every 560 from from + 300 while before to, cycling the five angles; reach is
        // 9 plus 4 per unit of power.
        for (int at = from + 300, i = 0; at < to; at += 560, i++) {
            final float angle = angles[i % angles.length];
            final float reach = 9.0f + 4.0f * power;
            s.at(at, c -> {
                c.ring(reach, 900);
                c.jolt(0.35f);
                c.dust(18, 0.3f);
                c.boltAt(angle, 8.5f);
                c.sound(UltraSounds.SCENE_SHOCKWAVE, 0.9f, 0.6f);
            });
        }
    }

    public static void ritual(final Scene s, final int from, final int b) {
        s.mark("ritual", from);
        s.columns = 1;
        final int span = Math.max(1200, b - from);
        // the pillars fade in, hold across the rite, and fade out slowly
        s.key(Scene.Track.COLUMNS, 0, 0.0f);
        s.key(Scene.Track.COLUMNS, from + span / 10, 0.0f);
        s.key(Scene.Track.COLUMNS, b - span / 8, 1.0f);
        s.key(Scene.Track.COLUMNS, b + 500, 1.0f);
        s.key(Scene.Track.COLUMNS, b + 2000, 0.0f);
        // the circle fades in, holds, and dissolves slowly afterwards
        s.key(Scene.Track.CIRCLE, from, 0.0f);
        s.key(Scene.Track.CIRCLE, from + span / 3, 0.85f);
        s.key(Scene.Track.CIRCLE, b + 1500, 0.85f);
        s.key(Scene.Track.CIRCLE, b + 2800, 0.0f);
        s.swell(Scene.Track.MOTES, from + span / 4, b - 200, b + 100, 1.0f);
        s.at(from, c -> c.sound(UltraSounds.SCENE_DIVINE, 0.9f, 0.9f));
        // six chimes, each higher in pitch, each sending out a ripple
        for (int i = 0; i < 6; i++) {
            // Chimes spread evenly from 10% to 75% of span: span 2000 puts them at from + 200,
            // 460, 720, 980, 1240 and 1500, with pitch rising from 0.70 to 1.10.
            final int at = from + span / 10 + (int) ((span * 0.75f - span / 10.0f) * i / 5.0f);
            final float pitch = 0.70f + 0.08f * i;
            s.at(at, c -> {
                c.ripple(9.0f, 2200);
                c.sound(UltraSounds.STAFF_CHIME, pitch, 0.5f);
            });
        }
    }

    public static void pulses(final Scene s, final int from, final int to, final int count) {
        s.mark("pulses", from);
        final int span = Math.max(600, to - from);
        // ease-out spacing so the pulses bunch up toward `to`
        for (int i = 0; i < count; i++) {
            // The last pulse, u = 1, always lands at from + span. With count 4 and span 1000 the
            // pulses fall near 387, 692, 905 and 1000, with gaps shrinking 387, 305, 213, 95;
            // count 0 schedules nothing.
            final float u = (i + 1) / (float) count;
            final int at = from + Math.round(span * (1.0f - (float) Math.pow(1.0f - u, 1.7f)));
            // heat runs from just above 0.5 up to 1 and scales every effect; the aura swell starts
            // 160 early, clamped at 0.
            final float heat = 0.5f + 0.5f * u;
            s.swell(Scene.Track.AURA, Math.max(0, at - 160), at, at + 260, 0.7f + 0.3f * heat);
            s.at(at, c -> {
                c.ring(5.0f + 5.0f * heat, 620);
                c.flash(0.18f + 0.25f * heat, 190);
                c.jolt(0.20f + 0.30f * heat);
                c.sparks(8 + Math.round(10.0f * heat), 0.3f);
                c.sound(UltraSounds.SCENE_HEARTBEAT, 0.7f + 0.3f * heat, 0.8f);
            });
        }
    }

    public static void settle(final Scene s, final int from, final int side) {
        s.mark("hero", from);
        // The closing shot runs to the scene's full length and is mirrored by side, as in hair.
        s.shot(from, s.length,
                Scene.Cam.at(-34.0 * side, 4.3, 0.55, 1.30).fov(0.92).roll(3.0),
                Scene.Cam.at(-62.0 * side, 3.9, 0.80, 1.30).fov(0.90).roll(2.0));
        // The title comes 50 after the settle sound.
        s.at(from + 250, Stage::title);
        s.at(from + 200, c -> c.sound(UltraSounds.SCENE_SETTLE, 1.0f, 0.9f));
    }
}
