/*
 * Finds the closest sampled column in an already-loaded chunk whose biome id equals the requested
 * one and reports it as a HudTargets.Located. find reuses the last result, including a miss, until
 * the biome id changes, REFRESH_TICKS pass, or the player is more than 32 by m_123333_ from the
 * scan origin. search then scans square rings outward from the player at STEP spacing. All state
 * is static and shared by every caller.
 */
package com.cysator.client.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Finds the nearest column whose biome matches the objective's biome id, with a cache so we don't
 * sample biomes every frame. Cheap: a bounded coarse scan, throttled to ~2 seconds and re-centered
 * whenever the player has wandered a fair bit. Client-local — no packets.
 */
final class NearestBiome {

    /** Sample spacing in blocks, and the re-scan throttle. Coarse on purpose: biomes are big. */
    private static final int STEP = 8;
    private static final int REFRESH_TICKS = 40;

    /**
     * Inputs and result of the last search; found stays null after a miss, so the miss is cached
     * as well.
     */
    private static String biome;
    private static BlockPos origin, found;
    private static long searchedAt = Long.MIN_VALUE;

    private NearestBiome() {}

    /** Nearest matching column, or {@code null} if none was found within render distance. */
    static HudTargets.Located find(Minecraft mc, String biomeId) {
        // Level and player must be non-null here, since unlike HudTargets.locate there is no
        // check.
        long now = mc.f_91073_.m_46467_();
        BlockPos here = mc.f_91074_.m_20183_();
        // origin == null is what forces the first search, because now minus Long.MIN_VALUE
        // overflows and the time check alone would not fire.
        boolean stale = !biomeId.equals(biome) || now - searchedAt >= REFRESH_TICKS
                || origin == null || origin.m_123333_(here) > 32;
        if (stale) {
            biome = biomeId;
            origin = here;
            searchedAt = now;
            found = search(mc, biomeId, here);
        }
        if (found == null) return null;
        double dx = found.m_123341_() + 0.5D - mc.f_91074_.m_20185_();
        double dz = found.m_123343_() + 0.5D - mc.f_91074_.m_20189_();
        return new HudTargets.Located(found.m_123341_() + 0.5D, found.m_123343_() + 0.5D,
                Math.sqrt(dx * dx + dz * dz));
    }

    private static BlockPos search(Minecraft mc, String biomeId, BlockPos center) {
        // Radius is the option value times 16; e.g. 12 gives 192 blocks.
        int radius = mc.f_91066_.m_193772_() * 16;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Every sample is taken at the player's block height.
        int y = center.m_123342_();
        // Ring r=0 probes only the centre, and r=16 keeps the 16 of 25 grid points whose larger
        // offset is exactly 16, so inner rings are always tested first.
        for (int r = 0; r <= radius; r += STEP) {
            for (int dx = -r; dx <= r; dx += STEP) {
                for (int dz = -r; dz <= r; dz += STEP) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring shell only
                    int x = center.m_123341_() + dx, z = center.m_123343_() + dz;
                    if (!mc.f_91073_.m_7232_(x >> 4, z >> 4)) continue; // only chunks already loaded
                    probe.m_122178_(x, y, z);
                    boolean match = mc.f_91073_.m_204166_(probe).m_203543_()
                            .map(k -> k.m_135782_().toString().equals(biomeId)).orElse(false);
                    // The first match in ring order wins; within one ring it is the first in
                    // dx-then-dz order, not necessarily the closest point.
                    if (match) return probe.m_7949_();
                }
            }
        }
        return null; // ring widened to render distance: nothing found. Cache the miss too.
    }
}
