/*
 * Keeps the latest glow for each entity id in one static map. set stamps each Glow with the time
 * from Util.m_137550_(), and of hands it back only while no more than STALE_MS (250) has passed
 * since then, so a glow goes away unless set is called again.
 */
package com.cysator.client.cutscene;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class EyeGlow {

    public record Glow(float strength, int core, int edge, long at) {
    }

    private static final Map<Integer, Glow> GLOWS = new HashMap<>();
    private static final long STALE_MS = 250L;

    private EyeGlow() {
    }

    public static void set(int entity, float strength, int core, int edge) {
        GLOWS.put(entity, new Glow(strength, core, edge, Util.m_137550_()));
    }

    public static Glow of(int entity) {
        if (GLOWS.isEmpty()) return null;

        Glow glow = GLOWS.get(entity);
        if (glow == null) return null;

        // Expired entries are removed here, when they are looked up, not by any timer.
        if (Util.m_137550_() - glow.at() > STALE_MS) {
            GLOWS.remove(entity);
            return null;
        }
        return glow;
    }

    public static void clear() {
        GLOWS.clear();
    }
}
