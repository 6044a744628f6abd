/*
 * Copies the part of a CityPlan that falls inside one chunk into that chunk, then fills air gaps
 * in the columns it wrote. Each plan row (layer iy, row bz) is read through a CityPlan.Line that
 * starts at the row's stored offset. Per-column bookkeeping gathered in the first pass drives the
 * second, gap-filling pass.
 */
package com.cysator.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Places the part of a plan that falls into one chunk.
 */
public final class BuildHelper {

    /**
     * No height limit - the piece is kept up to its own top.
     */
    public static final int WHOLE = Integer.MAX_VALUE;

    private BuildHelper() {
    }

    /**
     * Fills in a piece.
     *
     * @param section the section to be processed
     * @param path    of the piece file
     * @param dx      world x of the plan's corner
     * @param base    the height of the lowest layer in the world
     * @param dz      world z of the plan's corner
     * @param top     the plan layer up to which columns are filled up;
     *                use {@link #WHOLE} for the full height
     * @return how many blocks have been set
     */
    public static int set(ChunkAccess section, String path, int dx, int base,
                          int dz, int top) {
        // Plans are cached per path by CityPlan. A missing or unreadable plan places nothing and
        // returns 0.
        CityPlan plan = CityPlan.fetchOne(path);
        if (plan == null) return 0;
        ChunkPos pos = section.m_7697_();
        BlockPos.MutableBlockPos at =
                new BlockPos.MutableBlockPos();
        // Indexed by col * 16 + dz within the chunk: the lowest and highest layer that got a block
        // (-1 for none), the block at the lowest one, and whether layer top got one.
        int[] fromLayer = new int[256];
        int[] toLayer = new int[256];
        BlockState[] blockNearby = new BlockState[256];
        boolean[] keptYet = new boolean[256];
        java.util.Arrays.fill(fromLayer, -1);
        java.util.Arrays.fill(toLayer, -1);
        int total = 0;
        for (int iy = 0; iy < plan.height(); iy++)
            for (int dz0 = 0; dz0 < 16; dz0++) {
                int bz = pos.m_45605_() + dz0 - dz;
                if (bz < 0 || bz >= plan.length()) continue;
                int bx0 = pos.m_45604_() - dx;
                // Example: a bx0 of -9 means the chunk starts 9 blocks before the plan, so from is
                // 9 and reading starts at plan x 0 in column 9; at -16 or less the row misses the
                // chunk.
                int from = Math.max(0, -bx0);
                if (from >= 16) continue;
                CityPlan.Line line =
                        plan.line(iy, bz, bx0 + from);
                for (int col = from; col < 16
                        && bx0 + col < plan.width(); col++) {
                    // The reader advances once per column, null and air included, so it stays
                    // aligned with x; a skipped block leaves the column's records untouched.
                    BlockState block = line.nextOne();
                    if (block == null || block.m_60795_())
                        continue;
                    at.m_122178_(pos.m_45604_() + col,
                            base + iy, pos.m_45605_() + dz0);
                    section.m_6978_(at, block, false);
                    total++;
                    int spalte = col * 16 + dz0;
                    if (fromLayer[spalte] < 0) {
                        // Layers run upward from 0, so the first record for a column is always its
                        // lowest layer and the last one is its highest.
                        fromLayer[spalte] = iy;
                        blockNearby[spalte] = block;
                    }
                    toLayer[spalte] = iy;
                    if (iy == top) keptYet[spalte] = true;
                }
            }
        if (total == 0) return 0;
        // Fill the air gaps of each column above its lowest block with that
        // block, up to the limit or to the column's own top.
        for (int col = 0; col < 16; col++)
            for (int nz = 0; nz < 16; nz++) {
                int spalte = col * 16 + nz;
                if (fromLayer[spalte] < 0
                        || blockNearby[spalte] == null) continue;
                int bis;
                // Example: a column with blocks at layers 2 and 7 and top WHOLE gets its air at
                // layers 3 to 6 filled with its layer-2 block.
                if (top == WHOLE || keptYet[spalte])
                    bis = top == WHOLE ? toLayer[spalte]
                            : top;
                else if (toLayer[spalte] >= top
                        && fromLayer[spalte] <= top)
                    continue; // the column has no block at the limit layer
                else
                    bis = toLayer[spalte]; // up to the top of the column
                if (bis <= fromLayer[spalte]) continue;
                for (int iy = fromLayer[spalte] + 1; iy < bis; iy++) {
                    at.m_122178_(pos.m_45604_() + col,
                            base + iy, pos.m_45605_() + nz);
                    // Only positions that still read as air are filled, so blocks from the plan or
                    // already present are kept, and only actual fills add to the total.
                    if (section.m_8055_(at).m_60795_()) {
                        section.m_6978_(at,
                        blockNearby[spalte], false);
                        total++;
                    }
                }
            }
        return total;
    }
}
