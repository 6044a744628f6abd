/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the Capsule Corp builder; the building itself (world generation) is not rebuilt, so a scheduled build completes at once. */
package com.butterjaffa.noeabosses;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class CapsuleCorpSchematicBuilder {
    private static boolean building;
    private static boolean removing;

    private CapsuleCorpSchematicBuilder() {}

    public static boolean isBuilding() { return building; }

    public static boolean isRemoving() { return removing; }

    /** Starts a build at a site; false while another build or removal runs. */
    public static boolean schedule(ServerLevel level, BlockPos site, Consumer<BlockPos> done) {
        if (building || removing || level == null || site == null) return false;
        building = true;
        try {
            if (done != null) done.accept(site);
        } finally {
            building = false;
        }
        return true;
    }
}
