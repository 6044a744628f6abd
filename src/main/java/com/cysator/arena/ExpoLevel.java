/*
 * Fills the zeno_expo dimension from one schematic, with the plan's corner at world x 0, z 0 and
 * its lowest layer at height 40. A chunk is filled when it loads, and also every 40 ticks for
 * loaded, unfilled chunks around players, which are then relit and resent. Fill state is the saved
 * bit set kept by CityPlan; chunks where nothing was placed stay unmarked and are tried again.
 * Once the chunk holding ZENO_SPOT is filled and its entities are loaded, entities of the types in
 * EARLIER are swept away. A lineup tag saved alongside keeps the sweep from repeating until that
 * tag changes.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.EntitySweep;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Zeno Expo dimension.
 *
 * <p>The plan is filled in section by section, when a chunk loads or when a
 * player is near; figures of earlier lineups are removed from the hall once.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ExpoLevel {

    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("cysator", "zeno_expo"));

    private static final String PATH =
            "/data/cysator/structures/dbc_zeno_expo.schem";

    /**
     * World height of the plan's lowest layer.
     */
    private static final int CORNER_Y = 40;

    /**
     * The arrival point of the dimension.
     */
    public static final BlockPos ARRIVAL =
            new BlockPos(87, 86, 87);

    /**
     * Entity types of earlier lineups, removed from the hall.
     */
    private static final String[] EARLIER = {
            "cysator:saga_u9_basil",
            "cysator:saga_u9_lavender",
            "cysator:saga_u9_bergamo",
            "dragonminez:saga_buufat",
            "dragonminez:saga_gohan_end_base",
            "dragonminez:saga_goku_end_base",
            "cysator:saga_god_sidra",
            "cysator:saga_angel_mohito",
            "dragonminez:master_beerus",
            "dragonminez:master_whis",
            "dragonminez:saga_shin"};

    /**
     * The current lineup (coordinates of the plan).
     */
    private static final Spot[] LINEUP = {};

    /** Tag of the lineup, derived from its content, so any change to it
     *  gets applied again. */
    private static final int STATE_TAG =
            java.util.Arrays.hashCode(EARLIER) * 31
                    + java.util.Arrays.hashCode(LINEUP);

    /**
     * Spots in the hall; the lineup waits until the chunk of the first one
     * is filled.
     */
    public static final BlockPos ZENO_SPOT =
            new BlockPos(128, 103, 88);

    public static final BlockPos ZENO_SPOT2 =
            new BlockPos(130, 103, 88);

    private ExpoLevel() {
    }

    /**
     * A section of the dimension gets filled as soon as it loads.
     */
    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != DIMENSION)
            return;
        // Only fill here; sending to players is left to the regular load.
        // Throwable, not Exception: a failing section must not take the
        // server down.
        try {
            fill(level, event.getChunk());
        } catch (Throwable error) {
            CysaTor.LOGGER.error("[Expo] Section {} failed.", event.getChunk().m_7697_(), error);
        }
    }

    /**
     * Every 40 ticks fills loaded sections near players that are still
     * unfilled, resends them, and applies the lineup.
     */
    @SubscribeEvent
    public static void lookAt(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != DIMENSION
                || level.m_46467_() % 40 != 0
                || level.m_6907_().isEmpty()) return;
        // Walks the full square of side 2 * radius + 1 around each player with no per-pass limit.
        // A list value of 10 gives radius 11 and 529 chunks per player, most of them skipped as
        // filled or not loaded.
        int radius = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                    // Checked before the loaded-chunk lookup, so a filled chunk costs only a bit
                    // test.
                    if (CityPlan.isFilled(level, pos)) continue;
                    net.minecraft.world.level.chunk.LevelChunk section = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                    if (section == null) continue;
                    try {
                        // Only chunks that actually got blocks are resent. A chunk the plan misses
                        // places nothing, stays unmarked and is checked again on the next pass.
                        if (fill(level, section) > 0)
                            supply(level, section);
                    } catch (Throwable error) {
                        CysaTor.LOGGER.error("[Expo] Amendment {} failed.", pos, error);
                    }
                }
        }
        try {
            // Needed for a changed lineup tag once every chunk is already filled, since fill then
            // never reaches occupy.
            occupy(level);
        } catch (Throwable error) {
            CysaTor.LOGGER.error("[Expo] Lineup failed.", error);
        }
    }

    /**
     * Fills a single chunk from the schematic, once. Returns the number of
     * blocks set.
     */
    private static int fill(ServerLevel level, net.minecraft.world.level.chunk.ChunkAccess section) {
        // Chunks that are already marked return 0 at once, so a chunk is never filled twice.
        if (CityPlan.isFilled(level, section.m_7697_())) return 0;
        // Corner offsets of 0 put plan x 0, z 0 at world x 0, z 0. WHOLE fills each column's gaps
        // up to its highest layer.
        int placed = BuildHelper.set(section, PATH, 0, CORNER_Y, 0, BuildHelper.WHOLE);
        if (placed > 0) {
            CityPlan.markFilled(level, section.m_7697_());
            section.m_8092_(true);
            // Calling occupy right after marking lets the sweep run as soon as the chunk just
            // filled is the ZENO_SPOT chunk, if its entities are loaded by then.
            occupy(level);
        }
        return placed;
    }

    /**
     * Removes figures of earlier lineups once per lineup tag, as soon as the
     * chunk of {@link #ZENO_SPOT} is filled and its entities are loaded.
     */
    private static void occupy(ServerLevel level) {
        CityPlan.Progress progress = CityPlan.marker(level);
        // With LINEUP empty its array hash is 1, so STATE_TAG is hashCode(EARLIER) * 31 + 1. It is
        // compared with the saved value, which starts at 0 on a new record.
        if (progress.lineup == STATE_TAG) return;
        // Shifting by 4 gives chunk coordinates: 128 >> 4 = 8 and 88 >> 4 = 5, so the gating chunk
        // is (8, 5). Its entities load apart from its blocks, and the sweep sees only loaded ones,
        // so it also waits for them.
        if (!CityPlan.isFilled(level, new ChunkPos(
                ZENO_SPOT.m_123341_() >> 4,
                ZENO_SPOT.m_123343_() >> 4))
                || !level.m_143319_(ChunkPos.m_151388_(ZENO_SPOT))) return;
        int removed = 0;
        java.util.Set<String> previous = java.util.Set.of(EARLIER);
        // The predicate matches entities whose registered type id, as text, is one of EARLIER. The
        // count that sweep returns feeds the log line below.
        removed += EntitySweep.sweep(level.m_142646_().m_142273_(),
                character -> {
                    ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(character.m_6095_());
                    return id != null && previous.contains(id.toString());
                });
        // The tag is stored even when nothing was removed, so the sweep runs once per tag value,
        // not repeatedly until something is found.
        progress.lineup = STATE_TAG;
        progress.m_77762_();
        if (removed > 0)
            CysaTor.LOGGER.info("[Expo] {} figures removed from the hall.", removed);
    }

    /**
     * Relights a freshly filled section and sends it to nearby players,
     * as a regular chunk load would.
     */
    private static void supply(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk section) {
        net.minecraft.server.level.ThreadedLevelLightEngine lightEngine = level.m_7726_().m_7827_();
        // Mark the light as not correct while the section is relit, and only
        // mark it correct again and send it once relighting is done.
        section.m_8094_(false);
        // The follow-up runs on the server's executor, and only players whose chunk is within 32
        // of this one by that distance measure get the packet.
        lightEngine.m_9353_(section, false).thenAccept(done -> level.m_7654_().execute(() -> {
            try {
                section.m_8094_(true);
                net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet =
                        new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                                section, lightEngine, null, null);
                for (ServerPlayer player : level.m_6907_())
                    if (player.m_146902_().m_45594_(section.m_7697_()) <= 32)
                        player.f_8906_.m_9829_(packet);
            } catch (Throwable error) {
                CysaTor.LOGGER.error("[Expo] Supplying failed.", error);
            }
        }));
    }

    private record Spot(String figureData, int x, int y, int z) {
    }
}
