/*
 * Adds findings to the caller's problems list and returns a one-line summary. run builds every
 * CANON_FORMS scene and every recipe kind, each in full and brief form, and passes each one
 * through inspect. It then checks that the recipe spreads made-up forms over many compositions and
 * gives the same result twice, and ends with two spot checks.
 */
package com.cysator.client.cutscene;

import com.cysator.dev.SceneChecks;
import com.cysator.form.SceneTiming;

import java.util.List;

public final class SceneAnimeChecks {

    private SceneAnimeChecks() {
    }

    public static String run(List<String> problems) {

        int canon = 0, present = 0, absent = 0;
        int scenes = 0;
        // Each row is id, race, group, form. A form that does not exist is only counted; its scene
        // is still built and checked.
        for (String[] row : SceneChecks.CANON_FORMS) {
            String id = row[0];
            String race = row[1], group = row[2], form = row[3];
            boolean exists = SceneChecks.formExists(race, group, form);
            if (exists) present++;
            else absent++;
            canon++;

            SceneTiming.Kind kind = SceneTiming.canonKind(id);
            for (boolean full : new boolean[]{true, false}) {
                Scene scene = Scenes.pick(race, group, form, full);
                scenes++;
                String what = id + (full ? " full" : " brief")
                        + " (" + race + "/" + group + "/" + form + ")";

                // Scenes.pick must return the composition named canon_ plus the id, with the
                // length and reveal of the id's own kind.
                if (!scene.name.startsWith("canon_" + id)) {
                    problems.add(what + ": played as '" + scene.name + "', not as its composition");
                }

                if (scene.kind != kind || scene.length != SceneTiming.length(kind, full)
                        || scene.reveal != SceneTiming.burst(kind, full)) {
                    problems.add(what + ": its numbers are not its temper's");
                }

                inspect(scene, what, problems);

                if (full && scene.mark("hero") < 0) {
                    problems.add(what + ": no hero moment is marked");
                }

                // Flagged only when the id has a performance, the scene plays a different one, and
                // the file lists the canonical one. An animation absent from the file is therefore
                // not reported.
                if (SceneTiming.hasPerformance(id)
                        && !scene.animation().equals(SceneTiming.canonAnimation(id, full))
                        && Scene.performanceKnown(SceneTiming.canonAnimation(id, full))) {
                    problems.add(what + ": its own performance is in the file but the scene asks for '"
                            + scene.animation() + "'");
                }
            }
        }

        for (SceneTiming.Kind kind : SceneTiming.Kind.values()) {
            for (boolean full : new boolean[]{true, false}) {
                // Each kind is built through SceneRecipe.build with Facts.NONE. It must carry the
                // recipe_ prefix and its kind's length and reveal.
                Scene scene = SceneRecipe.build("test", "custom", "made_" + kind.name().toLowerCase(),
                        kind, full, SceneRecipe.Facts.NONE);
                scenes++;
                String what = "recipe " + kind + (full ? " full" : " brief");
                if (!scene.name.startsWith("recipe_")) {
                    problems.add(what + ": named '" + scene.name + "'");
                }
                if (scene.length != SceneTiming.length(kind, full)
                        || scene.reveal != SceneTiming.burst(kind, full)) {
                    problems.add(what + ": its numbers are not its temper's");
                }
                inspect(scene, what, problems);
            }
        }

        java.util.List<String> ids = new java.util.ArrayList<>();
        // Forty invented ids must yield at least 30 distinct compositions from
        // SceneRecipe.distinct.
        for (int i = 0; i < 40; i++) ids.add("made_up_form_" + i);
        int distinct = SceneRecipe.distinct(ids);
        if (distinct < 30) {
            problems.add("only " + distinct + " different compositions over 40 made-up forms (at least 30 wanted)");
        }

        int same = 0;
        for (int i = 0; i < 8; i++) {
            String form = "made_up_form_" + i;
            SceneRecipe.Choice a = SceneRecipe.choose("saiyan", "createdforms", form);
            SceneRecipe.Choice b = SceneRecipe.choose("saiyan", "createdforms", form);
            Scene x = Scenes.pick("saiyan", "createdforms", form, true);
            Scene y = Scenes.pick("saiyan", "createdforms", form, true);
            // Counts as the same only with equal choices, equal names, equal cue times and equal
            // shot counts; the shots themselves are not compared.
            if (a.equals(b) && x.name.equals(y.name) && sameCues(x, y)
                    && x.shots().size() == y.shots().size()) {
                same++;
            } else {
                problems.add("the recipe of " + form + " is not the same twice");
            }
        }

        if (!Scenes.pick("saiyan", "godforms", "supersaiyanblue", true).name.startsWith("canon_ssb")) {
            problems.add("Super Saiyan Blue is not played as its composition");
        }
        if (!Scenes.pick("saiyan", "createdforms", "createdform", true).name.startsWith("recipe_")) {
            problems.add("a made-up form is not played as a recipe");
        }

        // The summary holds only counts; the findings themselves are in problems.
        return canon + " compositions of the series (" + present + " of their example forms present, "
                + absent + " absent in this game), " + scenes + " scenes read through, the recipe "
                + distinct + " different over 40 made-up forms and the same " + same + " times of 8";
    }

    /**
     * Compares cue times one by one; the cue actions are not compared.
     */
    private static boolean sameCues(Scene a, Scene b) {
        if (a.cues().size() != b.cues().size()) return false;
        for (int i = 0; i < a.cues().size(); i++) {
            if (a.cues().get(i).at() != b.cues().get(i).at()) return false;
        }
        return true;
    }

    private static void inspect(Scene scene, String what, List<String> problems) {

        // Samples every 40 from 0 to just below length. The first uncovered time is reported and
        // the scan stops, and each check below likewise reports only its first fault.
        for (int ms = 0; ms < scene.length; ms += 40) {
            if (scene.shotAt(ms) == null) {
                problems.add(what + ": no shot at " + ms + " ms");
                break;
            }
        }

        int last = -1;
        for (Scene.Cue cue : scene.cues()) {
            if (cue.at() < last) {
                problems.add(what + ": its cues are not in order");
                break;
            }
            last = cue.at();
            // A cue may fall up to 100 past the end of the scene.
            if (cue.at() < 0 || cue.at() > scene.length + 100) {
                problems.add(what + ": a cue at " + cue.at() + " ms is outside the scene ("
                        + scene.length + " ms)");
                break;
            }
        }

        for (Scene.Shot shot : scene.shots()) {
            // A shot may end up to 1 past the scene length, and it must have a positive length.
            if (shot.from() < 0 || shot.to() > scene.length + 1 || shot.to() <= shot.from()) {
                problems.add(what + ": a shot from " + shot.from() + " to " + shot.to()
                        + " ms does not fit the scene");
                break;
            }
        }

        for (Scene.Track track : Scene.Track.values()) {
            if (!scene.has(track)) continue;
            // Reads each present track every 100, up to and including length. Values must not be
            // NaN and must lie within -0.01 to 1.6, so a swell peak above 1.6 is reported.
            for (int ms = 0; ms <= scene.length; ms += 100) {
                float v = scene.value(track, ms);
                if (Float.isNaN(v) || v < -0.01f || v > 1.6f) {
                    problems.add(what + ": the dial " + track + " reads " + v + " at " + ms + " ms");
                    break;
                }
            }
        }
    }
}
