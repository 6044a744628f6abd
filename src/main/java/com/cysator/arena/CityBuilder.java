/*
 * Builds the future_earth dimension from per-chunk structure templates while players are in it. At
 * the end of each level tick it walks the chunks around every player in rings of growing distance.
 * For each unbuilt, loaded chunk it places the template for every height in LEVELS, then relights
 * the chunk and resends it to nearby players. Progress lives in a saved bit set with one slot per
 * chunk, so a chunk is handled once whether or not any template existed. The template presence
 * check runs once per server run and is reset when the server stops.
 */
package com.cysator.arena;

import com.cysator.CysaTor;

import java.util.BitSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds West City as it goes.
 *
 * <p>Structure templates fill the dimension chunk by chunk - their names carry
 * the chunk coordinate and the height level, and they are stacked at the fixed
 * {@link #LEVELS}. Only loaded chunks near players get built, at most
 * {@link #PER_PASS} per pass. Each handled chunk gets noted in the level's
 * saved data and is never built again.
 *
 * <p>Without templates in the archive, nothing gets built (the dimension just stays
 * empty).</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class CityBuilder {

    private static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("cysator", "future_earth"));

    /**
     * Height levels of the templates.
     */
    private static final int[] LEVELS = {32, 64, 96, 128};

    /**
     * Chunks per pass.
     */
    private static final int PER_PASS = 24;

    /**
     * Ticks between two passes.
     */
    private static final int INTERVAL = 1;

    /**
     * Cached answer of hasTemplates: null until the first check, then kept for the rest of the
     * server run. serverStopped sets it back to null.
     */
    private static Boolean present;

    private CityBuilder() {
    }

    @SubscribeEvent
    public static void interval(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // INTERVAL is 1, so the modulo check passes on every tick and a pass runs each tick.
        if (level.m_46472_() != DIMENSION
                || level.m_6907_().isEmpty()
                || level.m_46467_() % INTERVAL != 0
                || !hasTemplates(level)) return;
        // The budget is shared by all players in the pass, so players earlier in the list can use
        // it up. Only chunks where some template was placed consume it.
        int left = PER_PASS;
        // One more than the value read from the player list; a value of 10 gives rings 0 to 11.
        int radius = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            // Ring by ring outward, so the closest chunks get built first.
            for (int r = 0; r <= radius && left > 0; r++)
                for (int dx = -r; dx <= r && left > 0; dx++)
                    for (int dz = -r; dz <= r && left > 0; dz++) {
                        // Keeps only cells whose larger offset equals r, so each sweep of dx and
                        // dz visits just ring r. That is one chunk at r = 0 and 8r chunks beyond;
                        // at r = 1 it is the 8 neighbours.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        ChunkPos pos = new ChunkPos(
                                center.f_45578_ + dx,
                                center.f_45579_ + dz);
                        // Chunks outside the 128 by 128 slot range count as built and are never
                        // touched.
                        if (isBuilt(level, pos)) continue;
                        // Only chunks that are already loaded get built.
                        if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null)
                            continue;
                        // The chunk is noted even when no template existed or every placement
                        // failed, so it is never retried.
                        left -= build(level, pos) ? 1 : 0;
                        noteDown(level, pos);
                    }
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        present = null;
    }

    /**
     * Places up to one template per height in LEVELS, each at the chunk's corner at that height. A
     * missing template is skipped, and a failing one is logged without stopping the others.
     * Returns true if at least one was placed.
     */
    private static boolean build(ServerLevel level, ChunkPos pos) {
        boolean anyPlaced = false;
        for (int y : LEVELS) {
            // Example: chunk (-3, 12) at height 64 looks up west_city/c_m3_p12_y_64.
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath("cysator",
                    "west_city/c_" + coord(pos.f_45578_) + "_"
                            + coord(pos.f_45579_) + "_y_" + y);
            Optional<StructureTemplate> template =
                    level.m_215082_().m_230407_(name);
            if (template.isEmpty()) continue;
            try {
                BlockPos at = new BlockPos(pos.m_45604_(), y,
                        pos.m_45605_());
                template.get().m_230328_(level, at, at,
                        new StructurePlaceSettings().m_74379_(Rotation.NONE)
                                .m_74392_(true), level.m_213780_(), 2);
                anyPlaced = true;
            } catch (Throwable error) {
                CysaTor.LOGGER.error("[City] {} failed.", name, error);
            }
        }
        // Resend each finished chunk right away, so nearby players see it
        // without having to reload it.
        if (anyPlaced) {
            net.minecraft.world.level.chunk.LevelChunk section = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (section != null) supply(level, section);
        }
        return anyPlaced;
    }

    /**
     * Relights a freshly built section and sends it to all nearby players,
     * as a regular chunk load would.
     */
    private static void supply(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk section) {
        net.minecraft.server.level.ThreadedLevelLightEngine lightEngine =
                level.m_7726_().m_7827_();
        // Mark the light as not correct while the section is relit, and only
        // mark it correct again and send it once relighting is done.
        section.m_8094_(false);
        // The follow-up is handed to the server's executor, so packet creation and sending run
        // there rather than wherever the relight completes. Only players whose chunk is within 32
        // of this one by that distance measure receive it.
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
                CysaTor.LOGGER.error("[City] Supplying {} failed.", section.m_7697_(), error);
            }
        }));
    }

    /**
     * Name part of the chunk coordinate (m3 = chunk -3).
     */
    private static String coord(int value) {
        // For example, 12 gives p12 and 0 gives p0.
        return value < 0 ? "m" + (-value) : "p" + value;
    }

    private static boolean hasTemplates(ServerLevel level) {
        if (present == null) {
            // Only the template for chunk (0, 0) at height 64 is probed; if it is absent, there
            // are taken to be no templates at all.
            present = level.m_215082_().m_230407_(ResourceLocation.fromNamespaceAndPath(
                    "cysator", "west_city/c_p0_p0_y_64")).isPresent();
            CysaTor.LOGGER.info(present
                    ? "[City] Templates found - building West City."
                    : "[City] No templates in this jar - nothing to build.");
        }
        return present;
    }

    /**
     * Slot of a chunk from -64 to 63 in both axes, -1 outside.
     */
    private static int key(ChunkPos pos) {
        if (pos.f_45578_ < -64 || pos.f_45578_ >= 64
                || pos.f_45579_ < -64 || pos.f_45579_ >= 64) return -1;
        // Example: chunk (-3, 5) gives 61 * 128 + 69 = 7877. Slots run from 0 to 16383, which is
        // the range isBuilt and noteDown accept.
        return (pos.f_45578_ + 64) * 128 + (pos.f_45579_ + 64);
    }

    private static boolean isBuilt(ServerLevel level, ChunkPos pos) {
        int slot = key(pos);
        if (slot < 0 || slot >= 16384) return true;
        Progress progress = level.m_8895_()
                .m_164861_(Progress::load, Progress::new,
                        Progress.NAME);
        return progress.done.get(slot);
    }

    private static void noteDown(ServerLevel level, ChunkPos pos) {
        int slot = key(pos);
        if (slot < 0 || slot >= 16384) return;
        Progress progress = level.m_8895_()
                .m_164861_(Progress::load, Progress::new,
                        Progress.NAME);
        progress.done.set(slot);
        // Flags the saved data as changed, so the new bit gets written out.
        progress.m_77762_();
    }

    /**
     * Per-level record of handled chunks: one bit per slot from key, stored as a long array under
     * fertig.
     */
    public static final class Progress extends SavedData {
        private static final String NAME =
                "cysator_west_city";

        final BitSet done = new BitSet();

        static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            // A missing tag gives an empty bit set, so every chunk starts out unbuilt.
            progress.done.or(BitSet.valueOf(tag.m_128467_("fertig")));
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("fertig", done.toLongArray());
            return tag;
        }
    }
}
