/*
 * Builds the arena of the universal-arena dimension from a schematic read once from the jar, with
 * its Width, Height and Length, Palette and one BlockData byte per cell. On each end-phase tick of
 * that level, a running Job places blocks for a limited wall-clock budget, and its pointer into
 * the cell grid is saved in a Progress SavedData so a restart resumes there. When Progress is
 * finished, spectators are set up once per server run when players first appear, and upkeep passes
 * rescan the grid and put back differing blocks. All state lives in static fields that
 * serverStopped resets.
 */
package com.cysator.arena;

import com.cysator.CysaTor;
import com.cysator.quest.NpcInstaller;
import com.cysator.tournament.TournamentArena;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonObject;

import java.io.InputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Baut die Arena in der Universal-Arena-Dimension aus einer Schematic.
 * <p>
 * Das Gebaeude kommt aus {@code data/cysator/structures/universal_arena.schem}.
 * <p>
 * <b>Inkrementell mit Zeiger.</b> Pro Tick wird nur innerhalb eines Zeitbudgets gebaut
 * ({@link #MS_EMPTY} ohne, {@link #MS_OCCUPIED} mit Spielern in der Welt); der Zeiger
 * wird gespeichert, so dass ein Neustart dort fortsetzt. Steht die Arena, wird sie alle
 * {@link #CARE_SPACING} Ticks mit Spielern in der Welt geprueft und repariert.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaBuilder {

    private static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "universal_arena"));
    private static final String PATH = "/data/cysator/structures/universal_arena.schem";

    /** Zeitbudget pro Tick in Millisekunden: leere Welt bzw. Welt mit Spielern. */
    private static final int MS_EMPTY = 25;
    /**
     * Budget drops from 25 to 8 ms while players are in the level, so building takes less of a
     * tick they share.
     */
    private static final int MS_OCCUPIED = 8;
    /** Block-Flags beim Bauen. */
    private static final int PLACE_MODE = 18;
    /** Die Bodenflaeche liegt so viele Bloecke ueber der Weltuntergrenze. */
    private static final int GROUND_LAYERS = 9;
    /** Hoehe der Kampfflaeche ueber dem Boden. */
    private static final int AREA_IN_BLUEPRINT = 2;
    /** Block der Kampfflaeche - daran wird eine stehende Arena erkannt. */
    private static final ResourceLocation FIGHT_AREA = ResourceLocation.fromNamespaceAndPath("cysator", "colored_stone_0");

    /**
     * Cached blueprint; null when the file is missing or unreadable.
     */
    private static Blueprint plan;
    /**
     * Set before the first read attempt, so a missing or broken schematic is not retried every
     * tick until the server stops.
     */
    private static boolean hasRead;
    private static Job running;
    /**
     * Makes spectators get set at most once per server run for a finished arena, on the first tick
     * with players present.
     */
    private static boolean crowdChecked;

    private ArenaBuilder() {}

    // Blueprint lesen

    private static Blueprint read() {
        if (hasRead) {
            return plan;
        }
        hasRead = true;
        try (InputStream flow = CysaTor.class.getResourceAsStream(PATH)) {
            if (flow == null) {
                CysaTor.LOGGER.warn("[Arena] {} is missing - the dimension stays empty.", PATH);
                return null;
            }
            CompoundTag tag = NbtIo.m_128939_(flow);
            // The sizes are read as shorts and masked to unsigned, so a value such as 40000 does
            // not turn negative.
            int width = tag.m_128448_("Width") & 0xFFFF;
            int height = tag.m_128448_("Height") & 0xFFFF;
            int length = tag.m_128448_("Length") & 0xFFFF;
            CompoundTag palette = tag.m_128469_("Palette");
            // Each palette entry stores its own index; the array assumes those indices run densely
            // from 0, and any index never filled stays null and is later treated as air.
            BlockState[] states = new BlockState[palette.m_128440_()];
            for (String name : palette.m_128431_()) {
                states[palette.m_128451_(name)] = state(name);
            }
            plan = new Blueprint(width, height, length, states, tag.m_128463_("BlockData"));
            CysaTor.LOGGER.info("[Arena] Blueprint read: {} x {} x {}, {} block types.",
                    width, height, length, states.length);
        } catch (Exception e) {
            CysaTor.LOGGER.error("[Arena] Blueprint is unreadable.", e);
            plan = null;
        }
        return plan;
    }

    /**
     * Any entry that fails to parse becomes air, so one unknown block does not stop the whole
     * build.
     */
    private static BlockState state(String entry) {
        try {
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), entry, false).f_234748_();
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[Arena] Unknown block '{}' - stays air.", entry);
            return Blocks.f_50016_.m_49966_();
        }
    }

    // Bauen

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END || !(incoming.level instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != DIMENSION) {
            return;
        }
        // A running job continues before anything else; building and upkeep never share a tick.
        if (running != null) {
            continueBuild();
            return;
        }
        Blueprint blueprint = read();
        if (blueprint == null) {
            return;
        }
        Progress progress = Progress.of(level);
        // A finished arena only gets upkeep; a build is never started again while Progress says
        // finished.
        if (progress.finished) {
            if (!crowdChecked && !level.m_6907_().isEmpty()) {
                crowdChecked = true;
                Spectators.set(level, cornerPos(level, blueprint));
            }
            upkeep(level, blueprint);
            return;
        }
        // The ground height is only computed here for the log line; the corner itself comes from
        // cornerPos.
        int baseBlock = ground(level);
        // The job resumes from the saved pointer, and placing begins on the next tick because this
        // one returns.
        running = new Job(level, cornerPos(level, blueprint));
        running.pointer = progress.pointer;
        CysaTor.LOGGER.info("[Arena] Build {} at cell {} of {}. Level floor y={}, ground y={}, fighting surface at y={}.",
                progress.pointer > 0 ? "resumes" : "starts", progress.pointer, blueprint.cells(),
                level.m_141937_(), baseBlock, baseBlock + AREA_IN_BLUEPRINT);
    }

    /**
     * Prueft, ob in der Saeule bei x=0, z=0 ein Block der Kampfflaeche steht.
     */
    static boolean alreadyStands(ServerLevel level) {
        // Scans the column at x = 0, z = 0 from the level's lowest to its highest build height and
        // stops at the first fight-area block.
        for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
            Block block = level.m_8055_(new BlockPos(0, y, 0)).m_60734_();
            if (FIGHT_AREA.equals(ForgeRegistries.BLOCKS.getKey(block))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Welt-y der Bodenflaeche - fest ueber der Weltuntergrenze, nicht aus dem Gelaende gemessen.
     */
    private static int ground(ServerLevel level) {
        // e.g. with a floor of y = -64 the ground lies at -55 and the fighting surface at -53.
        return level.m_141937_() + GROUND_LAYERS;
    }

    private static BlockPos cornerPos(ServerLevel level, Blueprint blueprint) {
        // Centres the blueprint on x = 0, z = 0; a width of 101 places x from -50 to 50.
        return new BlockPos(-(blueprint.width / 2), ground(level), -(blueprint.length / 2));
    }

    /** Ticks zwischen zwei Pruefdurchgaengen. */
    private static final int CARE_SPACING = 600;
    /** Wie viele Zellen pro Tick geprueft werden. */
    private static final int UPKEEP_PER_TICK = 4000;
    private static int upkeepClock;
    private static Upkeep upkeepState;

    /**
     * Prueft die fertige Arena in Abstaenden (nur mit Spielern in der Welt) und setzt
     * abweichende Bloecke in geladenen Chunks neu.
     */
    private static void upkeep(ServerLevel level, Blueprint blueprint) {
        if (upkeepState == null) {
            // The clock only advances on ticks with players and no pass running, so a pass starts
            // after 600 such ticks; scanning begins on the following tick.
            if (level.m_6907_().isEmpty() || ++upkeepClock < CARE_SPACING) {
                return;
            }
            upkeepClock = 0;
            upkeepState = new Upkeep(level, cornerPos(level, blueprint));
            return;
        }
        int fields = blueprint.cells();
        // At 4000 cells per tick a 100 x 40 x 100 grid (400000 cells) takes 100 ticks per pass.
        for (int n = 0; n < UPKEEP_PER_TICK && upkeepState.pointer < fields; n++) {
            int i = upkeepState.pointer++;
            // Decodes the index x + z*width + y*width*length; with width 10 and length 8, i = 173
            // gives x = 3, y = 2, z = 1.
            int x = i % blueprint.width;
            int y = i / (blueprint.width * blueprint.length);
            int z = (i / blueprint.width) % blueprint.length;
            BlockState expected = blueprint.palette[blueprint.data[i] & 0xFF];
            // Air cells in the blueprint are skipped, so extra blocks placed there are left alone.
            if (expected == null || expected.m_60795_()) {
                continue;
            }
            BlockPos at = upkeepState.cornerPos.m_7918_(x, y, z);
            // Cells whose chunk lookup returns null are skipped rather than repaired.
            if (level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null) {
                continue;
            }
            if (!level.m_8055_(at).equals(expected)) {
                level.m_7731_(at, expected, 2);
                upkeepState.repaired++;
            }
        }
        if (upkeepState.pointer >= fields) {
            if (upkeepState.repaired > 0) {
                CysaTor.LOGGER.info("[Arena] Ring repaired, {} blocks placed.", upkeepState.repaired);
            }
            upkeepState = null;
        }
    }

    /**
     * Clears every static that refers to a level or to the blueprint, so the next server start
     * reads the schematic again and builds against its own levels.
     */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent incoming) {
        // Alles, was eine Welt referenziert, vergessen - die naechste kommt mit anderen
        // Koordinaten.
        TournamentArena.forgetFootprints();
        ArenaSpawnGuard.forget();
        crowdChecked = false;
        running = null;
        upkeepState = null;
        upkeepClock = 0;
        plan = null;
        hasRead = false;
    }

    private static void continueBuild() {
        // plan is non-null here because a Job is only created after read returned a blueprint, and
        // both are cleared together on server stop.
        Blueprint blueprint = plan;
        // The budget is chosen again every tick, so it follows players entering or leaving the
        // level mid-build.
        int budgetMs = running.level.m_6907_().isEmpty() ? MS_EMPTY : MS_OCCUPIED;
        long deadline = System.nanoTime() + budgetMs * 1_000_000L;
        int placed = 0;
        int checked = 0;
        while (running.pointer < blueprint.cells()) {
            // Die Uhr nur alle 1024 Zellen abfragen.
            if ((checked++ & 0x3FF) == 0 && System.nanoTime() > deadline) {
                break;
            }
            int i = running.pointer++;
            BlockState state = blueprint.palette[blueprint.data[i] & 0xFF];
            if (state == null || state.m_60795_()) {
                continue; // Luft wird nicht gesetzt
            }
            int x = i % blueprint.width;
            int y = i / (blueprint.width * blueprint.length);
            int z = (i / blueprint.width) % blueprint.length;
            placed++;
            BlockPos at = running.cornerPos.m_7918_(x, y, z);
            // Only differing blocks are set, so resuming over already built cells changes nothing
            // and running.placed counts real changes only.
            if (!running.level.m_8055_(at).equals(state)) {
                running.level.m_7731_(at, state, PLACE_MODE);
                running.placed++;
            }
        }
        // The pointer is saved and marked dirty every tick, so a restart loses at most this tick's
        // work.
        Progress progress = Progress.of(running.level);
        progress.pointer = running.pointer;
        progress.m_77762_();
        if (running.pointer < blueprint.cells()) {
            return;
        }
        // Finishing sets up spectators from the job's corner and drops the job, so the next tick
        // goes to the finished and upkeep branch.
        progress.finished = true;
        progress.m_77762_();
        CysaTor.LOGGER.info("[Arena] Build finished, {} blocks placed.", running.placed);
        Spectators.set(running.level, running.cornerPos);
        // The npcs.json entries waiting for this structure take their places, relative to its corner.
        for (JsonObject npc : NpcInstaller.forStructure("universal_arena")) {
            if (!(ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("dragonminez:quest_npc"))
                    .m_20615_(running.level) instanceof QuestNPCEntity one)) continue;
            float yaw = npc.has("yaw") ? npc.get("yaw").getAsFloat() : 0.0F;
            one.m_7678_(running.cornerPos.m_123341_() + npc.get("x").getAsDouble(), running.cornerPos.m_123342_()
                    + npc.get("y").getAsDouble(), running.cornerPos.m_123343_() + npc.get("z").getAsDouble(), yaw, 0.0F);
            one.setNpcId(npc.get("npc_id").getAsString());
            one.setNpcModel(npc.get("model").getAsString());
            one.setNpcTexture(npc.get("texture").getAsString());
            one.setHomePosition(one.m_20185_(), one.m_20189_());
            one.m_21530_();
            // The tag JoinGuard knows arena figures by, so a refused join is let through.
            one.m_20049_("cysator." + npc.get("npc_id").getAsString());
            running.level.m_7967_(one);
        }
        running = null;
    }

    // Datentraeger

    /** data[i] und palette[...] laufen entlang {@code x + z*Width + y*Width*Length} - man beachte die Reihenfolge der Achsen! */
    private record Blueprint(int width, int height, int length, BlockState[] palette, byte[] data) {
        /**
         * Product of the three sizes, e.g. 100 x 40 x 100 gives 400000.
         */
        int cells() {
            return width * height * length;
        }
    }

    /** Ein laufender Pruefdurchgang ueber die fertige Arena. */
    private static final class Upkeep {
        final ServerLevel level;
        final BlockPos cornerPos;
        int pointer;
        int repaired;

        Upkeep(ServerLevel level, BlockPos cornerPos) {
            this.level = level;
            this.cornerPos = cornerPos;
        }
    }

    /**
     * Build cursor and count of actually changed blocks for the level being built.
     */
    private static final class Job {
        final ServerLevel level;
        final BlockPos cornerPos;
        int pointer;
        int placed;

        Job(ServerLevel level, BlockPos cornerPos) {
            this.level = level;
            this.cornerPos = cornerPos;
        }
    }

    /** Gespeicherter Baufortschritt: {@code pointer} ist der Cursor ins Gitter - ein Neustart setzt da fort, nicht von vorn. */
    public static final class Progress extends SavedData {

        private static final String NAME = "cysator_universal_arena";

        int pointer;
        boolean finished;

        static Progress of(ServerLevel level) {
            // Loads the stored data under NAME or creates a fresh Progress at pointer 0,
            // unfinished.
            return level.m_8895_().m_164861_(Progress::load, Progress::new, NAME);
        }

        static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            // Keys must match those written in the save method below, or saved progress would be
            // read back as a fresh start.
            progress.pointer = tag.m_128451_("zeiger");
            progress.finished = tag.m_128471_("fertig");
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("zeiger", pointer);
            tag.m_128379_("fertig", finished);
            return tag;
        }
    }
}
