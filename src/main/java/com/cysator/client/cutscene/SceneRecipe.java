/*
 * Turns a race/group/form triple into a repeatable cutscene. The lowercased key is hashed into a
 * seed, a SplitMix64 stream draws a Choice of variant indices, and dress layers those choices onto
 * a base Scene from Scenes. Facts read from the form config tint the result. Because every draw
 * comes from the seed in a fixed order, the same form always gets the same scene.
 */
package com.cysator.client.cutscene;

import com.cysator.form.SceneTiming;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

public final class SceneRecipe {

    /**
     * Colour and size facts read from a form's config; -1 for hair or eye means no usable colour,
     * and NONE is returned for any missing or failed lookup.
     */
    public record Facts(int hair, int eye, boolean lightnings, float scale) {
        public static final Facts NONE = new Facts(-1, -1, false, 1.0F);

        public Scene.Look look() {
            return new Scene.Look(hair, eye, -1, -1);
        }
    }

    /**
     * Every field is drawn by choose: side is 1 or -1, plates lies in 30..64 and power in 55..90.
     */
    public record Choice(int opening, int charge, int columns, int ground, int turn,
                         int burst, int tail, int side, int plates, int power) {
        /**
         * Only the sign of side is kept, as m or p, which is enough to tell choices apart when
         * distinct counts them.
         */
        public String signature() {
            return "o" + opening + "c" + charge + "k" + columns + "g" + ground + "t" + turn
                    + "b" + burst + "e" + tail + (side < 0 ? "m" : "p") + plates + "w" + power;
        }
    }

    private SceneRecipe() { }

    /**
     * Null parts become empty and the whole key is lowercased, so "A/B/c" and "a/b/C" seed
     * identically, and a null group gives "a//c".
     */
    static long seed(String race, String group, String form) {
        return hash(((race == null ? "" : race) + "/" + (group == null ? "" : group) + "/"
                + (form == null ? "" : form)).toLowerCase(Locale.ROOT));
    }

    // 64-bit FNV-1a over the UTF-8 bytes.
    static long hash(String text) {
        long h = 0xCBF29CE484222325L;
        for (byte part : text.getBytes(StandardCharsets.UTF_8)) {
            h ^= (part & 0xFFL);
            h *= 0x100000001B3L;
        }
        return h;
    }

    // SplitMix64 sequence, so the same form always gets the same choices.
    private static final class Draw {
        private long state;

        Draw(long seed) {
            this.state = seed;
        }

        /**
         * The top 31 bits of the mixed value are kept, so it is non-negative and the remainder
         * falls in 0..bound-1.
         */
        int next(int bound) {
            state += 0x9E3779B97F4A7C15L;
            long z = state;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            z ^= (z >>> 31);
            return (int) (Long.remainderUnsigned(z >>> 33, bound));
        }
    }

    /**
     * Draw order is part of the result: adding, removing or reordering a draw, or changing a
     * bound, shifts every later field for every form.
     */
    public static Choice choose(String race, String group, String form) {
        Draw draw = new Draw(seed(race, group, form));
        int opening = draw.next(6);
        int charge = draw.next(6);
        int columns = draw.next(2) * 2;
        int ground = draw.next(4);
        int turn = draw.next(4);
        int burst = draw.next(4);
        int tail = draw.next(4);
        int side = draw.next(2) == 0 ? 1 : -1;
        int plates = 30 + draw.next(35);
        int power = 55 + draw.next(36);
        return new Choice(opening, charge, columns, ground, turn, burst, tail, side, plates, power);
    }

    /**
     * Needs exactly six hex digits after an optional #, so "#FF8800" gives 0xFF8800, while "FFF",
     * null or non-hex text gives -1.
     */
    private static int parse(String text) {
        if (text == null) {
            return -1;
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6) {
            return -1;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException odd) {
            return -1;
        }
    }

    /**
     * The race "stack" uses the stack-form table. Scale takes the second model-scaling entry, or
     * 1.0 when the array is short or that entry is null; any runtime or linkage failure yields
     * NONE.
     */
    public static Facts facts(String race, String group, String form) {
        try {
            FormConfig.FormData data = "stack".equals(race)
                    ? ConfigManager.getStackForm(group, form)
                    : ConfigManager.getForm(race, group, form);
            if (data == null) {
                return Facts.NONE;
            }
            Float[] scale = data.getModelScaling();
            float size = scale != null && scale.length >= 2 && scale[1] != null ? scale[1] : 1.0F;
            return new Facts(parse(data.getHairColor()), parse(data.getEye1Color()),
                    Boolean.TRUE.equals(data.getHasLightnings()), size);
        } catch (RuntimeException | LinkageError unknown) {
            return Facts.NONE;
        }
    }

    /**
     * Variants 0..5 pair with the same cases in openingEnd, so a new variant needs both. Side
     * mirrors the first argument, and brief changes only the default case.
     */
    private static Scene.Cam opening(int variant, int side, boolean brief) {
        float s = side;
        return switch (variant) {
            case 1 -> Scene.Cam.at(28 * s, 2.5, 0.3, 1.1).fov(0.82);
            case 2 -> Scene.Cam.at(30 * s, 3.2, 0.25, 0.6).fov(0.9);
            case 3 -> Scene.Cam.at(165 * s, 3.6, 1.1, 1.2).fov(0.9);
            case 4 -> Scene.Cam.at(-90 * s, 4.2, 1.0, 1.1).fov(0.92);
            case 0 -> Scene.Cam.at(14 * s, 2.4, 1.45, 1.55).fov(0.8);
            default -> Scene.Cam.at(180 * s, 5.5, brief ? 4.0 : 6.5, 0.5);
        };
    }

    private static Scene.Cam openingEnd(int variant, int side, boolean brief) {
        float s = side;
        return switch (variant) {
            case 1 -> Scene.Cam.at(20 * s, 2.1, 0.45, 1.25).fov(0.78);
            case 2 -> Scene.Cam.at(22 * s, 3.0, 1.5, 1.5).fov(0.88);
            case 3 -> Scene.Cam.at(145 * s, 3.2, 1.2, 1.25).fov(0.88);
            case 4 -> Scene.Cam.at(-84 * s, 3.8, 1.0, 1.15).fov(0.9);
            case 0 -> Scene.Cam.at(8 * s, 1.6, 1.5, 1.6).fov(0.7);
            default -> Scene.Cam.at(200 * s, 5.0, brief ? 4.4 : 7.0, 0.5);
        };
    }

    /**
     * Indexed by Choice.charge, which is drawn from 0..5, so this must keep exactly six entries.
     */
    private static final Beats.Charge[] CHARGES = {
            Beats.Charge.PILLARS, Beats.Charge.LIGHTNING, Beats.Charge.EMBERS,
            Beats.Charge.STEAM, Beats.Charge.RINGS, Beats.Charge.DEBRIS
    };

    public static Scene build(String race, String group, String form, SceneTiming.Kind kind,
                              boolean full, Facts facts) {
        Choice pick = choose(race, group, form);
        Scene s = full ? Scenes.full(kind) : Scenes.brief(kind);
        return dress(s, kind, full, pick, facts, race + "/" + group + "/" + form);
    }

    /**
     * Mutates and returns s; every beat is placed relative to b, the reveal, and end, the scene
     * length.
     */
    static Scene dress(Scene s, SceneTiming.Kind kind, boolean full, Choice pick, Facts facts, String named) {
        int b = s.reveal;
        int end = s.length;
        int side = pick.side();
        float power = pick.power() / 100.0F;

        // The suffix is the low 16 bits of the key's hash in unpadded uppercase hex, so a hash
        // ending in 0x00AB gives "AB".
        s.name = "recipe_" + kind.name().toLowerCase(Locale.ROOT) + (full ? "" : "_brief") + "_"
                + Long.toHexString(hash(named.toLowerCase(Locale.ROOT)) & 0xFFFFL).toUpperCase(Locale.ROOT);
        s.look = new Scene.Look(facts.hair(), facts.eye(), -1, facts.hair());
        s.columns = pick.columns();

        // Brief scenes end the opening 90 before the reveal but not before 500. Full scenes
        // default to 1000, then take the end of any base shot starting at 0, clamped to 600..1800,
        // so a 0..2500 shot gives 1800; with several such shots, the last one wins.
        int firstEnd = full ? 1000 : Math.max(500, b - 90);
        if (full) {
            for (Scene.Shot shot : s.shots()) {
                if (shot.from() == 0) {
                    firstEnd = Math.max(600, Math.min(shot.to(), 1800));
                }
            }
        }
        s.shot(0, firstEnd, opening(pick.opening(), side, !full), openingEnd(pick.opening(), side, !full));
        s.mark("opening", 0);

        // A full charge starts halfway through the opening and stops 150 before the reveal; a
        // brief one runs from 0 to 80 before it.
        int chargeFrom = full ? firstEnd / 2 : 0;
        int chargeTo = full ? b - 150 : b - 80;
        Beats.charge(s, CHARGES[pick.charge()], chargeFrom, chargeTo, power);

        int groundFrom = full ? firstEnd : 80;
        switch (pick.ground()) {
            case 1 -> {
                // The crack time is two thirds of the lead-in, but at least 700: groundFrom 1000
                // and b 3000 give 1333.
                s.at(groundFrom, c -> c.cracks(7, 7.5F, Math.max(700, (b - groundFrom) * 2 / 3)));
                s.swell(Scene.Track.CRACK, groundFrom, b - 100, b + 600, 1.0F);
                s.swell(Scene.Track.QUAKE, groundFrom, b - 100, b + 100, 0.7F);
            }
            case 2 -> {
                // With groundFrom 1000 and b 3000, ripples fire at 1000, 1600, 2200 and 2800.
                for (int at = groundFrom; at < b - 100; at += 600) {
                    s.at(at, c -> c.ripple(8.0F, 1900));
                }
                s.swell(Scene.Track.GLOW, groundFrom, b - 100, b + 500, 0.6F);
            }
            case 3 -> {
                s.swell(Scene.Track.SCORCH, groundFrom, b, b + 1500, 0.95F);
                s.swell(Scene.Track.SHAFTS, groundFrom, b, b + 1500, 0.9F);
                s.at(groundFrom, c -> c.cracks(5, 5.5F, Math.max(700, (b - groundFrom) / 2)));
            }
            default -> { }
        }

        if (facts.lightnings()) {
            s.swell(Scene.Track.ARCS, groundFrom, b, b + 1200, 0.8F);
            // Raises spark to at least 0.4 and never lowers a higher base value.
            s.spark = Math.max(s.spark, 0.4F);
        }

        // A turn of 0 adds neither effect, 1 adds only the silhouette, 2 only the shatter, and 3
        // both.
        boolean silhouette = (pick.turn() == 1 || pick.turn() == 3);
        boolean shatter = (pick.turn() == 2 || pick.turn() == 3);
        if (silhouette) {
            int from = full ? b - 1000 : b - 520;
            Beats.wash(s, Beats.Wash.SILHOUETTE, from, b - 140);
        }
        if (shatter) {
            // Brief scenes use two thirds of the plates with integer division, so 45 becomes 30.
            Beats.shatter(s, b, full ? pick.plates() : pick.plates() * 2 / 3);
        }

        int after = b + 40;
        switch (pick.burst()) {
            case 1 -> {
                s.swell(Scene.Track.PILLAR, b, b + 100, b + 2200, 1.0F);
                s.at(after, c -> c.sound(UltraSounds.SCENE_SHOCKWAVE, 1.2F, 0.6F));
            }
            case 2 -> {
                // Up to four rings, 230 apart, with reach 14, 11.5, 9 and 6.5; the loop stops at
                // the first ring that would land after end-100.
                for (int i = 0; i < 4; i++) {
                    int at = after + i * 230;
                    float reach = 14.0F - 2.5F * i;
                    if (at > end - 100) {
                        break;
                    }
                    s.at(at, c -> { c.ring(reach, 900); c.jolt(0.3F); });
                }
            }
            case 3 -> {
                for (int at = after; at < Math.min(after + 2400, end - 100); at += 150) {
                    s.at(at, c -> { c.fall(4, true); c.glints(3, c.pale, 0.2F, 2.4F, 2.0F); });
                }
            }
            default -> { }
        }

        // Tail beats run from cursor, after the reveal, toward limit, near the end; each case
        // clips its last beat to limit.
        int limit = end - (full ? 700 : 450);
        int cursor = b + (full ? 700 : 520);
        switch (pick.tail()) {
            case 1 -> {
                if (full) {
                    Beats.hair(s, cursor, cursor + 850, side);
                    cursor += 850;
                    Beats.eyes(s, cursor, Math.min(limit, cursor + 950));
                    cursor = Math.min(limit, cursor + 950);
                    Beats.settle(s, cursor, side);
                } else {
                    Beats.eyes(s, cursor, limit);
                    cursor = limit;
                }
            }
            case 2 -> {
                int to = Math.min(limit, cursor + (full ? 1100 : 900));
                Beats.eyes(s, cursor, to);
                if (full) {
                    Beats.settle(s, to, side);
                }
            }
            case 3 -> {
                int to = Math.min(limit, cursor + (full ? 1200 : 700));
                Beats.hair(s, cursor, to, side);
                if (full) {
                    Beats.settle(s, to, side);
                }
            }
            default -> { }
        }

        // These are captured now, so the dresser mixes from this base weather, colours and ink
        // rather than from what the target holds when it runs.
        Scene.Weather base = s.weather;
        int hair = facts.hair();
        int eye = facts.eye();
        int ink = s.ink;
        BiConsumer<Scene, Integer> before = s.dresser;
        // Any earlier dresser runs first, and the weather set here then replaces whatever it set.
        // A -1 hair or eye colour falls back to the incoming rgb. The horizon blend grows with
        // power: 55 gives 0.575 and 90 gives 0.75. An ink of 0 is left untinted.
        s.dresser = (target, rgb) -> {
            if (before != null) {
                before.accept(target, rgb);
            }
            int hairHue = hair >= 0 ? hair : rgb;
            int eyeHue = eye >= 0 ? eye : rgb;
            target.weather = new Scene.Weather(
                    Beats.mix(base.zenith(), eyeHue, 0.10F),
                    Beats.mix(base.horizon(), rgb, 0.30F + 0.05F * pick.power() / 10.0F),
                    Beats.mix(base.cloud(), hairHue, 0.25F),
                    base.swirl(), base.stars(), base.nebula());
            if (ink != 0) {
                target.ink = Beats.mix(ink, hairHue, 0.25F);
            }
        };
        return s;
    }

    public static int distinct(List<String> forms) {
        Set<String> seen = new HashSet<>();
        for (String form : forms) {
            // A fixed race and group mean only the form name varies, so forms whose choices match
            // count once.
            seen.add(choose("test", "custom", form).signature());
        }
        return seen.size();
    }
}
