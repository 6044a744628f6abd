/* Stand-in for Minecraft (net.minecraft.world.scores), which cannot be had here: objectives and each holder's scores
   (the stand-in server makes no objectives, so there are none to find). */
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective m_83477_(String name) { return objectives.get(name); }
    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(holder, k -> new LinkedHashMap<>()).computeIfAbsent(objective, o -> new Score());
    }
}
