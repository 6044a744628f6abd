/*
 * Describes one cutscene as timed data: a list of camera shots, keyframed float tracks, cues
 * ordered by time that act on a Stage, and named marks. The length, reveal and still values are
 * fixed from SceneTiming by kind and full. The builder methods return the scene so calls can be
 * chained, and the code that plays the scene reads it back by time through shotAt, value and cues.
 */
package com.cysator.client.cutscene;

import com.cysator.form.SceneTiming;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class Scene {

    public enum Track {

        BARS, DARK, TINT, HAZE, LINES, GLOW, ZOOM, STARS, FROST, FLASH,
        AURA, RISE, PILLAR, ARCS, QUAKE, MOTES, SKY, STORM, OPEN, RAYS,
        SCORCH, CRACK, WIND, SHAFTS, COLUMNS, CIRCLE, MOON, EYES, EMBERS, STEAM
    }

    public record Look(int hair, int eye, int plateA, int plateB) {
        public static final Look NONE = new Look(-1, -1, -1, -1);
    }

    public record Cam(float angle, float dist, float height, float look, float fov, float roll) {
        /**
         * Starts with fov 1 and roll 0; fov and roll return changed copies and leave this record
         * untouched.
         */
        public static Cam at(double angle, double dist, double height, double look) {
            return new Cam((float) angle, (float) dist, (float) height, (float) look, 1f, 0f);
        }

        public Cam fov(double fov) {
            return new Cam(angle, dist, height, look, (float) fov, roll);
        }

        public Cam roll(double roll) {
            return new Cam(angle, dist, height, look, fov, (float) roll);
        }
    }

    public record Shot(int from, int to, Cam a, Cam b, boolean snap) {
    }

    public record Cue(int at, Consumer<Stage> action) {
    }

    public record Weather(int zenith, int horizon, int cloud, float swirl,
                          float stars, float nebula) {
    }

    public float wild = 0.6f;
    public float spark = 0f;
    public boolean darkAura = false;
    public int ink = 0;
    public Weather weather = new Weather(0x070A16, 0x3A3030, 0x12141C, 1.0f, 0f, 0f);
    public int columns = 0;
    public Look look = Look.NONE;

    public int repaint = -1;

    public String performance;

    public BiConsumer<Scene, Integer> dresser;

    private final Map<String, Integer> marks = new LinkedHashMap<>();
    private final List<Shot> shots = new ArrayList<>();
    private final Map<Track, float[]> tracks = new EnumMap<>(Track.class);
    private final List<Cue> cues = new ArrayList<>();

    public final SceneTiming.Kind kind;
    public final boolean full;
    public String name;
    public final int length;
    public final int reveal;
    public final int still;

    /**
     * The name gets a _brief suffix for the short form, so kind RAGE with full false gives
     * rage_brief.
     */
    public Scene(SceneTiming.Kind kind, boolean full) {
        this.kind = kind;
        this.full = full;
        this.name = kind.name().toLowerCase(Locale.ROOT) + (full ? "" : "_brief");
        this.length = SceneTiming.length(kind, full);
        this.reveal = SceneTiming.burst(kind, full);
        this.still = SceneTiming.still(kind, full);
    }

    /**
     * A performance set on the scene is used only if the animation file lists it; otherwise the
     * kind's default from SceneTiming is used.
     */
    public String animation() {
        String own = performance;
        if (own != null && performanceKnown(own)) return own;
        return SceneTiming.animation(kind, full);
    }

    private static java.util.Set<String> known;

    /**
     * Reads the animation names from the file once and caches them for all later calls, and
     * synchronized keeps that first load to a single run. If the resource is missing, the set
     * stays empty. If reading or parsing fails, only the full RAGE default is known.
     */
    public static synchronized boolean performanceKnown(String name) {
        if (known == null) {
            java.util.Set<String> names = new java.util.HashSet<>();
            try (java.io.InputStream in = Scene.class.getResourceAsStream(
                    "/assets/cysator/animations/entity/races/ultra_scenes.animation.json")) {
                if (in != null) {
                    com.google.gson.JsonObject root = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in,
                                    java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    com.google.gson.JsonObject animations = root.getAsJsonObject("animations");
                    names.addAll(animations.keySet());
                }
            } catch (java.io.IOException | RuntimeException unreadable) {
                names.add(com.cysator.form.SceneTiming.animation(
                        com.cysator.form.SceneTiming.Kind.RAGE, true));
            }
            known = names;
        }
        return known.contains(name);
    }

    public Scene mark(String what, int ms) {
        marks.put(what, ms);
        return this;
    }

    /**
     * Returns -1 for a name that was never marked, so callers test for a negative value.
     */
    public int mark(String what) {
        return marks.getOrDefault(what, -1);
    }

    public Map<String, Integer> marks() {
        return marks;
    }

    public Scene shot(int from, int to, Cam a, Cam b) {
        shots.add(new Shot(from, to, a, b, false));
        return this;
    }

    public Scene snap(int from, int to, Cam a, Cam b) {
        shots.add(new Shot(from, to, a, b, true));
        return this;
    }

    /**
     * Marks are flat time and value pairs in rising time order, for example track(DARK, 0, 0f,
     * 400, 1f); the array is stored as given.
     */
    public Scene track(Track track, float... marks) {
        tracks.put(track, marks);
        return this;
    }

    /**
     * Inserts or replaces one pair and keeps the time order; an absent or too short track is
     * started fresh. With pairs [0,0, 100,1], key(50, 0.5f) gives [0,0, 50,0.5, 100,1]. key(100,
     * 0.7f) instead overwrites the last pair, and copyOf trims the unused slot.
     */
    public Scene key(Track track, int ms, float value) {
        float[] old = tracks.get(track);
        if (old == null || old.length < 2) return track(track, ms, value);

        int n = old.length / 2;
        float[] next = new float[old.length + 2];
        int out = 0;
        boolean put = false;
        for (int i = 0; i < n; i++) {
            float at = old[i * 2];
            if (!put && ms < at) {
                next[out++] = ms;
                next[out++] = value;
                put = true;
            }
            if (at == ms) {
                put = true;
                next[out++] = ms;
                next[out++] = value;
            } else {
                next[out++] = at;
                next[out++] = old[i * 2 + 1];
            }
        }
        if (!put) {
            next[out++] = ms;
            next[out++] = value;
        }
        tracks.put(track, java.util.Arrays.copyOf(next, out));
        return this;
    }

    /**
     * Reads the current levels at from and to first, so the track keeps them at both ends and
     * peaks at top. On a track that is 0 throughout, swell(GLOW, 0, 200, 600, 1f) gives 0, then 1,
     * then 0.
     */
    public Scene swell(Track track, int from, int top, int to, float peak) {
        float a = value(track, from);
        float b = value(track, to);
        return key(track, from, a).key(track, top, peak).key(track, to, b);
    }

    /**
     * Re-sorts after every add; the sort is stable, so cues at the same time keep the order in
     * which they were added.
     */
    public Scene at(int ms, Consumer<Stage> action) {
        cues.add(new Cue(ms, action));
        cues.sort((x, y) -> Integer.compare(x.at(), y.at()));
        return this;
    }

    public List<Cue> cues() {
        return cues;
    }

    public List<Shot> shots() {
        return shots;
    }

    public boolean has(Track track) {
        return tracks.containsKey(track);
    }

    /**
     * Each shot covers from inclusive to to exclusive. Where shots overlap, the one added last
     * wins, and null means no shot covers the time.
     */
    public Shot shotAt(float ms) {
        Shot found = null;
        for (Shot shot : shots) {
            if (ms >= shot.from() && ms < shot.to()) found = shot;
        }
        return found;
    }

    /**
     * Before the first key the first value holds, and after the last key the last value holds;
     * between keys the value eases with smoothstep. With [0,0, 100,1], 50 gives 0.5, and 25 gives
     * u 0.25, eased to 0.15625. Two keys at the same time make span zero, which jumps straight to
     * the later value.
     */
    public float value(Track track, float ms) {
        float[] marks = tracks.get(track);
        if (marks == null || marks.length < 2) return 0f;
        if (ms <= marks[0]) return marks[1];

        for (int i = 2; i < marks.length; i += 2) {
            if (ms <= marks[i]) {
                float span = marks[i] - marks[i - 2];
                float u = span <= 0f ? 1f : (ms - marks[i - 2]) / span;
                u = u * u * (3f - 2f * u);
                return marks[i - 1] + (marks[i + 1] - marks[i - 1]) * u;
            }
        }
        return marks[marks.length - 1];
    }
}
