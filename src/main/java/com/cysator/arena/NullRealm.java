/*
 * Builds a fixed set of schematic structures into chunks of the DIMENSION level and then seats a
 * lineup of figures in them. Chunk loads and a periodic tick scan both lead into fill, which
 * pastes every STRUCTURE_LIST entry into a chunk that touched accepts and that CityPlan has not
 * yet marked filled. Once the chunk holding the first TIERS spot is filled and the chunks of all
 * spots have their entities loaded, occupy spawns each listed entity at its spot. It then stores
 * STATE_TAG in the CityPlan marker, so the lineup runs once per version of the table. Chunks
 * amended during the tick scan are relit and resent to nearby players through supply.
 */
package com.cysator.arena;

import com.cysator.CysaTor;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "cysator")
public final class NullRealm {

    /**
     * Key for the cysator:null_realm level; both event handlers return early for any level whose
     * key differs from it.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("cysator", "null_realm"));

    /**
     * Each entry pairs a schematic path with x, y, z and lid values. x and z also start the span
     * that touched tests, alongside the plan's width and length. For example, the second entry
     * puts its origin at x 160, y 135, z 52 and passes 22 as lid.
     */
    private static final BuildEntry[] STRUCTURE_LIST = {
            new BuildEntry("/data/cysator/structures/dbc_top_arena.schem",   0, 37,   0,  92),
            new BuildEntry("/data/cysator/structures/dbc_top_zeno.schem",  160,  135, 52, 22),
    };

    public static final BlockPos ARRIVAL = new BlockPos(57, 130, 71);
    public static final BlockPos ZENO_SPOT = new BlockPos(167, 158, 71);
    public static final BlockPos ZENO_SPOT2 = new BlockPos(167, 158, 73);

    // Figures seated in the arena: entity id, block position and yaw.
    private record Spot(String figureData, int x, int y, int z, float look) {}
    /**
     * The first spot is special: occupy waits until the chunk containing it is filled, so
     * reordering the table changes when seating can begin. Editing any field of any spot changes
     * STATE_TAG and triggers a fresh lineup.
     */
    private static final Spot[] TIERS = {

            new Spot("cysator:saga_gp_daishinkan", 163, 158, 72, 90.5f),

            new Spot("cysator:saga_god_iwan",       51, 136, 133, -160.5f),
            new Spot("cysator:saga_angel_awamo",    49, 136, 133, -158.8f),
            new Spot("cysator:saga_god_heles",      43, 136, 130, -153.0f),
            new Spot("cysator:saga_angel_sour",     45, 135, 130, -154.6f),
            new Spot("cysator:saga_u2_ribrianne",   43, 135, 128, -152.2f),
            new Spot("cysator:saga_u2_kakunsa",     43, 136, 132, -153.8f),
            new Spot("cysator:saga_u2_rozie",       41, 136, 130, -151.5f),
            new Spot("cysator:saga_god_mosco",      30, 135, 121, -139.3f),
            new Spot("cysator:saga_angel_camparri", 28, 136, 121, -138.0f),
            new Spot("cysator:saga_u3_narirama",    30, 136, 123, -140.4f),
            new Spot("cysator:saga_u3_paparoni",    30, 135, 119, -138.1f),
            new Spot("cysator:saga_u3_borareta",    32, 135, 121, -140.6f),

            new Spot("cysator:saga_u3_koitsukai",   28, 137, 123, -139.1f),
            new Spot("cysator:saga_u3_panchia",     28, 135, 119, -136.8f),
            new Spot("cysator:saga_u3_biarra",      32, 136, 123, -141.7f),
            new Spot("cysator:saga_tk_katopesla",   32, 135, 119, -139.5f),
            new Spot("cysator:saga_god_quitela",    19, 135, 108, -124.4f),
            new Spot("cysator:saga_angel_cognac",   17, 136, 108, -123.5f),
            new Spot("cysator:saga_u4_majora",      19, 136, 110, -125.8f),
            new Spot("cysator:saga_u4_dercori",     17, 136, 110, -124.9f),
            new Spot("cysator:saga_u4_ganos",       19, 135, 106, -122.9f),
            new Spot("cysator:saga_u4_shosa",       21, 135, 108, -125.4f),
            new Spot("cysator:saga_god_arak",       14, 135, 100, -116.2f),
            new Spot("cysator:saga_angel_cukatail", 14, 136, 102, -117.7f),
            new Spot("cysator:saga_u6_champa",       9, 136,  89, -105.7f),
            new Spot("cysator:saga_u6_vados",       11, 135,  89, -106.2f),
            new Spot("cysator:saga_hit",             9, 135,  87, -104.0f),
            new Spot("cysator:saga_u6_botamo",       9, 136,  91, -107.4f),
            new Spot("cysator:saga_u6_cabba",       11, 135,  87, -104.5f),
            new Spot("cysator:saga_u6_frost",        7, 137,  89, -105.3f),
            new Spot("cysator:saga_u6_magetta",     11, 135,  91, -107.9f),
            new Spot("cysator:saga_tk_caulifla",     7, 136,  87, -103.6f),
            new Spot("cysator:saga_tk_kale",         7, 137,  91, -106.9f),

            new Spot("dragonminez:master_beerus",    8, 135,  60,  -80.4f),
            new Spot("dragonminez:master_whis",      8, 135,  62,  -82.1f),
            new Spot("dragonminez:saga_shin",        6, 136,  60,  -80.7f),
            new Spot("dragonminez:saga_goku_end_base",         10, 135,  60,  -80.1f),
            new Spot("dragonminez:saga_vegeta_end_base",        6, 136,  62,  -82.3f),
            new Spot("dragonminez:saga_gohan_end_base",         8, 135,  58,  -78.7f),
            new Spot("dragonminez:saga_piccolo",     10, 135,  62,  -81.9f),
            new Spot("dragonminez:saga_krillin",      6, 136,  58,  -79.0f),
            new Spot("dragonminez:saga_a17",         10, 135,  58,  -78.3f),
            new Spot("dragonminez:saga_a18",          8, 135,  64,  -83.9f),
            new Spot("dragonminez:saga_tien_early",   4, 137,  60,  -80.9f),
            new Spot("dragonminez:master_roshi",      6, 136,  64,  -84.0f),
            new Spot("dragonminez:saga_frieza_fp",    10, 135,  64,  -83.7f),
            new Spot("dragonminez:saga_bulma",        4, 137,  62,  -82.6f),
            new Spot("dragonminez:saga_videl",        8, 136,  56,  -77.0f),
            new Spot("dragonminez:master_dende",      4, 137,  58,  -79.3f),

            new Spot("cysator:saga_god_liquiir",    14, 135,  41,  -63.0f),
            new Spot("cysator:saga_angel_korn",     16, 135,  41,  -62.2f),
            new Spot("cysator:saga_god_sidra",      20, 135,  32,  -53.7f),
            new Spot("cysator:saga_angel_mohito",   18, 136,  32,  -54.7f),
            new Spot("cysator:saga_u9_bergamo",     20, 135,  34,  -55.1f),
            new Spot("cysator:saga_u9_basil",       18, 135,  34,  -56.1f),
            new Spot("cysator:saga_u9_lavender",    20, 135,  30,  -52.3f),
            new Spot("cysator:saga_u9_sorrel",      22, 135,  32,  -52.6f),
            new Spot("cysator:saga_u9_hop",         18, 136,  30,  -53.3f),
            new Spot("cysator:saga_god_rumsshi",    29, 135,  22,  -41.9f),
            new Spot("cysator:saga_angel_kusu",     27, 135,  22,  -43.2f),
            new Spot("cysator:saga_u10_obni",       29, 135,  24,  -43.1f),
            new Spot("cysator:saga_u10_murichim",   29, 135,  20,  -40.8f),
            new Spot("cysator:saga_u10_napapa",     31, 135,  22,  -40.6f),
            new Spot("cysator:saga_god_belmod",     41, 135,  13,  -28.9f),
            new Spot("cysator:saga_angel_marcarita",41, 135,  15,  -29.7f),
            new Spot("cysator:saga_jiren",          39, 135,  13,  -30.4f),
            new Spot("cysator:saga_tk_toppo",       39, 135,  15,  -31.3f),
            new Spot("cysator:saga_tk_dyspo",       43, 135,  13,  -27.3f),
            new Spot("cysator:saga_u11_kahseral",   41, 136,  11,  -28.1f),
            new Spot("cysator:saga_u11_cocotte",    39, 136,  11,  -29.5f),
            new Spot("cysator:saga_u11_kunshi",     43, 135,  11,  -26.6f),
            new Spot("cysator:saga_god_giin",       51, 135,   9,  -19.5f),
            new Spot("cysator:saga_angel_martinu",  51, 136,   7,  -19.0f),
    };

    /**
     * Raising this changes STATE_TAG without touching TIERS, forcing occupy to run again on worlds
     * that already stored the old tag.
     */
    private static final int VERSION   = 3;
    /**
     * Record hash codes come from their components, so the tag depends only on the table contents
     * and VERSION. For a table hash h, the tag is h times 31 plus 3, and int overflow simply
     * wraps.
     */
    private static final int STATE_TAG = Arrays.hashCode(TIERS) * 31 + VERSION;

    private NullRealm() {}

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load incoming) {
        // Only levels that are a ServerLevel with the DIMENSION key are handled; other levels
        // return at once.
        if (!(incoming.getLevel() instanceof ServerLevel level) || level.m_46472_() != DIMENSION) return;
        try {
            // fill makes its own touched and isFilled checks, so loads of unrelated or already
            // built chunks return 0 without placing anything.
            fill(level, incoming.getChunk());
        } catch (Throwable t) {
            // Any failure is logged with the chunk position and swallowed, so a broken schematic
            // never propagates out of the chunk load event.
            CysaTor.LOGGER.error("[Null Realm] Section {} failed.", incoming.getChunk().m_7697_(), t);
        }
    }

    @SubscribeEvent
    public static void lookAt(TickEvent.LevelTickEvent incoming) {
        // Work is done only in the END phase, on ticks where m_46467_ is a multiple of 40, and
        // only while m_6907_ lists at least one player.
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != DIMENSION
                || level.m_46467_() % 40L != 0L || level.m_6907_().isEmpty()) {
            return;
        }

        // Every 40 ticks, fill structure chunks near players that are still unfilled,
        // resend them to nearby players, then seat the figures.
        int range = level.m_7654_().m_6846_().m_11312_() + 1;
        // With a range of 11, from a value of 10, each player scans chunk offsets from -11 to 11,
        // a 23 by 23 square. Chunks shared by several players are filled by the first scan and
        // skipped later because isFilled is then true.
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos center = player.m_146902_();
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                    if (!touched(pos) || CityPlan.isFilled(level, pos)) continue;
                    // A null result from m_7131_ means no chunk was returned for that position, so
                    // it is retried on a later 40-tick pass.
                    LevelChunk section = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                    if (section == null) continue;
                    try {
                        // Only chunks that actually received blocks are logged and resent. A fill
                        // returning 0 leaves clients with what they already have.
                        if (fill(level, section) > 0) {
                            CysaTor.LOGGER.info("[Null Realm] Section {} amended.", pos);
                            supply(level, section);
                        }
                    } catch (Throwable t) {
                        // Each chunk has its own try, so one failing position does not stop the
                        // scan of the rest.
                        CysaTor.LOGGER.error("[Null Realm] Amendment {} failed.", pos, t);
                    }
                }
            }
        }
        try {
            // Called on every qualifying tick; occupy's own STATE_TAG and isFilled checks keep it
            // from seating twice.
            occupy(level);
        } catch (Throwable t) {
            CysaTor.LOGGER.error("[Null Realm] Lineup failed.", t);
        }
    }

    /**
     * True when some entry's plan exists and the four ChunkPos values compared lie within x to x
     * plus width and z to z plus length. Entries whose plan fetchOne returns as null are ignored.
     */
    private static boolean touched(ChunkPos pos) {
        for (BuildEntry b : STRUCTURE_LIST) {
            CityPlan plan = CityPlan.fetchOne(b.path());
            if (plan != null
                    && pos.m_45608_() >= b.x() && pos.m_45604_() < b.x() + plan.width()
                    && pos.m_45609_() >= b.z() && pos.m_45605_() < b.z() + plan.length()) {
                return true;
            }
        }
        return false;
    }

    private static int fill(ServerLevel level, ChunkAccess section) {
        ChunkPos pos = section.m_7697_();
        // Repeated calls for the same chunk return 0 once CityPlan has marked it.
        if (!touched(pos) || CityPlan.isFilled(level, pos)) return 0;

        int placed = 0;
        for (BuildEntry construction : STRUCTURE_LIST) {
            // Every entry is offered to every qualifying chunk. The count is the sum of what
            // BuildHelper.set reports for each entry.
            placed += BuildHelper.set(section, construction.path(), construction.x(), construction.y(), construction.z(), construction.lid());
        }
        if (placed > 0) {
            // Marking happens before occupy so that when this chunk is the one holding the first
            // spot, occupy's isFilled check already passes.
            CityPlan.markFilled(level, pos);
            section.m_8092_(true);
            occupy(level);
        }
        return placed;
    }


    /**
     * Returns the number of figures added to the level, or 0 when the stored lineup already equals
     * STATE_TAG, the first spot's chunk is unfilled or a spot's entities are not loaded.
     */
    private static int occupy(ServerLevel level) {
        CityPlan.Progress progress = CityPlan.marker(level);
        if (progress.lineup == STATE_TAG) return 0;
        // Block to chunk coordinates by shifting right 4. The first spot at x 163, z 72 gives
        // chunk 10, 4.
        // m_143280_ below sees only loaded entities, so seating also waits for every spot's chunk.
        if (!CityPlan.isFilled(level, new ChunkPos(TIERS[0].x() >> 4, TIERS[0].z() >> 4))
                || Arrays.stream(TIERS).anyMatch(p -> !level.m_143319_(ChunkPos.m_45589_(p.x() >> 4, p.z() >> 4)))) return 0;

        int placed = 0;
        for (Spot p : TIERS) {
            EntityType<?> kindOf = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(p.figureData()));
            // An unregistered id is logged and skipped. Because the tag is still stored afterward,
            // it is not retried until STATE_TAG changes.
            if (kindOf == null) { CysaTor.LOGGER.warn("[Null Realm] {} is not registered.", p.figureData()); continue; }

            // Every entity of this type returned by m_143280_ with an always-true filter gets
            // m_146870_ before the new one is created.
            level.m_143280_(kindOf, e -> true).forEach(Entity::m_146870_);
            Entity subject = kindOf.m_20615_(level);
            if (subject == null) continue;
            // Adding 0.5 to x and z centres the figure on its block. The spot's look value is
            // reused for every rotation field set below.
            subject.m_7678_(p.x() + 0.5, p.y(), p.z() + 0.5, p.look(), 0.0f);
            subject.m_146922_(p.look());
            subject.m_5616_(p.look());
            if (subject instanceof LivingEntity le) {
                le.f_20883_ = p.look();
                le.f_20884_ = p.look();
                le.f_20886_ = p.look();
            }
            if (subject instanceof Mob mob) {
                mob.m_21530_();
                mob.m_21557_(true);
            }
            // Each figure goes through SpectatorGuard.protect before it is added to the level.
            SpectatorGuard.protect(subject);
            // Only figures accepted by m_7967_ are counted, so the log line can report fewer
            // seated than TIERS.length.
            if (level.m_7967_(subject)) placed++;
        }

        // The tag is written even when some figures failed, and m_77762_ is then called on the
        // marker.
        progress.lineup = STATE_TAG;
        progress.m_77762_();
        CysaTor.LOGGER.info("[Null Realm] {} of {} figures seated.", placed, TIERS.length);
        return placed;
    }

    private static void supply(ServerLevel level, LevelChunk section) {
        ThreadedLevelLightEngine lightEngine = level.m_7726_().m_7827_();
        // The flag set to false here is set back to true only in the completion, after relighting
        // finishes.
        section.m_8094_(false);
        lightEngine.m_9353_(section, false).thenAccept(done ->
                level.m_7654_().execute(() -> {
                    try {
                        section.m_8094_(true);
                        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(section, lightEngine, null, null);
                        for (ServerPlayer player : level.m_6907_()) {
                            // The packet goes only to players for whom m_45594_ between their
                            // chunk and this section is at most 32.
                            if (player.m_146902_().m_45594_(section.m_7697_()) <= 32) {
                                player.f_8906_.m_9829_(packet);
                            }
                        }
                    } catch (Throwable t) {
                        CysaTor.LOGGER.error("[Null Realm] Supplying failed.", t);
                    }
                }));
    }

    /**
     * Build record for one schematic; see STRUCTURE_LIST for how its fields are used.
     */
    record BuildEntry(String path, int x, int y, int z, int lid) {}
}
