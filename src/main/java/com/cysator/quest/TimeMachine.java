/*
 * Moves players between dimensions on request and keeps quest NPCs standing in certain dimensions.
 * ride maps a destination key either to travel, which toggles between FUTURE and the Overworld, or
 * to set, which teleports to a fixed arrival or to a remembered or ground-level spot. Both
 * remember where the player left from in persistent player data. When a player logs in or changes
 * dimension, upkeep is queued on the server thread and calls put for each NPC that belongs in that
 * level. put records each placed NPC as id@x,y,z in per-level Progress saved data, so repeat
 * arrivals place nothing new.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.cysator.EntitySweep;
import com.cysator.arena.ExpoLevel;
import com.cysator.arena.NullRealm;
import com.cysator.arena.PalaceLevel;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus so arrived and loggedIn receive player events; every member is
 * static and the private constructor prevents instances.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TimeMachine {

    /**
     * Dimension that travel toggles into; ride's case for it lands at ARRIVAL, and upkeep stands
     * two NPCs there.
     */
    public static final ResourceKey<Level> FUTURE = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "future_earth"));

    private static final ResourceLocation QUEST_NPC = ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");
    private static final ResourceKey<Level> SACRED_LEVEL = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));
    private static final ResourceLocation OLD_KAIOSHIN = ResourceLocation.fromNamespaceAndPath("dragonminez", "master_oldkai");
    /**
     * Block positions in FUTURE where upkeep stands two NPCs; put centres each NPC on its block by
     * adding 0.5 to x and z.
     */
    private static final BlockPos MAI_SPOT = new BlockPos(198, 66, 47);
    private static final BlockPos TRUNKS_SPOT = new BlockPos(200, 66, 47);
    /**
     * Fixed landing block in FUTURE, used both by travel on an outbound trip and by ride's case
     * for FUTURE.
     */
    private static final BlockPos ARRIVAL = new BlockPos(199, 66, 51);

    /**
     * Entity tag put on every NPC spawned by put, so a later put can sweep its earlier copies.
     */
    public static final String MARKER = "cysator.zeitmaschine";
    private static final ResourceKey<Level> ARENA = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "universal_arena"));

    private static final BlockPos ARENA_ARRIVAL = new BlockPos(0, 0, 24);
    /**
     * Y used by ground when no position in the column qualifies.
     */
    private static final int FALLBACK_HEIGHT = 47;

    /**
     * Keys for the spot that travel remembers on an outbound trip; set never reads them.
     */
    private static final String BACK_X = "cysator_rueck_x";
    private static final String BACK_Y = "cysator_rueck_y";
    private static final String BACK_Z = "cysator_rueck_z";

    /**
     * Keys for the return spot that storeReturnPath writes on every cross-dimension set.
     * ARENA_BACK_D holds the source dimension id as text, and set reuses the spot only when that
     * id matches the destination.
     */
    private static final String ARENA_BACK_X = "cysator_arena_x";
    private static final String ARENA_BACK_Y = "cysator_arena_y";
    private static final String ARENA_BACK_Z = "cysator_arena_z";
    private static final String ARENA_BACK_D = "cysator_arena_dim";

    private static final String[] TARGETS = {"maschine", "erde", "zukunft", "palast", "jenseits", "turnier", "nullreich", "expo"};
    private static final ResourceKey<Level> OTHERWORLD = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld"));

    private TimeMachine() {}

    /**
     * True for a non-null entity that TravelDestinations.isTrunks accepts; the null check guards
     * that call.
     */
    public static boolean isTimeTraveller(Entity e) {
        return e != null && TravelDestinations.isTrunks(e);
    }

    /**
     * Dispatches a destination key: the round-trip key goes to travel, and all others go to set
     * with a dimension, an arrival that may be null, and a message. Unknown keys show a red notice
     * on the action bar and return false. A null key throws in the string switch, so callers must
     * pass non-null text.
     */
    public static boolean ride(ServerPlayer player, String place) {
        return switch (place) {
            case "maschine" -> travel(player);
            // A null arrival lets set choose the stored return spot or ground near the world
            // spawn.
            case "erde" -> set(player, Level.f_46428_, null, "Back on Earth.");
            case "zukunft" -> set(player, FUTURE, ARRIVAL, "The sky goes dark. This is what is left.");
            case "palast" -> set(player, PalaceLevel.DIMENSION, PalaceLevel.ARRIVAL, "The palace of the king of everything.");
            case "jenseits" -> set(player, OTHERWORLD, null, "Other World. Mind the road.");
            case "turnier" -> set(player, ARENA, ARENA_ARRIVAL, "Set down at the edge of the ring.");
            case "expo" -> set(player, ExpoLevel.DIMENSION, ExpoLevel.ARRIVAL,
                    "The exhibition hall. Two kings, and everyone watching.");
            case "zerstoererplanet" -> set(player, ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("cysator", "beerus_planet")), null, "The world of a god of destruction. Watch your step.");
            case "nullreich" -> set(player, NullRealm.DIMENSION, NullRealm.ARRIVAL,
                    "There is no sky here, and no ground but this.");
            default -> {
                player.m_5661_(Component.m_237113_("Unknown destination.")
                        .m_130940_(ChatFormatting.RED), true);
                yield false;
            }
        };
    }

    /**
     * Teleports to the destination level. When the server has no such level, it shows a notice,
     * logs a warning and returns false. The return spot is saved only after target is chosen, so
     * the spot read here comes from the previous trip. Example: leaving the Overworld at 10,70,-5
     * for the ring stores those numbers with the Overworld id. A later Overworld ride has no fixed
     * arrival and the ids match, so the player lands at 10.5,70,-4.5.
     */
    private static boolean set(ServerPlayer player, ResourceKey<Level> dim, BlockPos fixed, String message) {
        ServerLevel level = player.f_8924_.m_129880_(dim);
        if (level == null) {
            player.m_5661_(Component.m_237113_("That world is not there.")
                    .m_130940_(ChatFormatting.RED), true);
            CysaTor.LOGGER.warn("[Travel] Dimension {} is missing.", dim.m_135782_());
            return false;
        }

        BlockPos target = fixed;
        if (fixed == null) {
            // Without a fixed arrival, go back to the stored spot if it lies in the destination world
            CompoundTag m = player.getPersistentData();
            // Compares the stored id text with the destination's location text; a record from any
            // other dimension falls through to ground at the level's shared spawn position.
            boolean tempReturn = m.m_128441_(ARENA_BACK_D)
                    && m.m_128461_(ARENA_BACK_D).equals(dim.m_135782_().toString());
            target = tempReturn
                    ? new BlockPos(m.m_128451_(ARENA_BACK_X), m.m_128451_(ARENA_BACK_Y), m.m_128451_(ARENA_BACK_Z))
                    : ground(level, level.m_220360_());
        }
        // Skipped for a ride within the same dimension, which leaves the earlier record in place.
        if (player.m_9236_().m_46472_() != dim) storeReturnPath(player);

        // The departure sound plays in the old level at the old position before the teleport, and
        // the arrival sound plays in the new level at the landing block.
        player.m_9236_().m_5594_(null, player.m_20183_(), UltraSounds.TIME_MACHINE.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        // Adds 0.5 to x and z so the player stands in the block's centre, and keeps the player's
        // current yaw and pitch.
        player.m_8999_(level, target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        level.m_5594_(null, target, UltraSounds.TIMESKIP_END.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Writes the player's current block coordinates and dimension id into persistent data,
     * overwriting any earlier record that set would read back.
     */
    private static void storeReturnPath(ServerPlayer player) {
        CompoundTag m = player.getPersistentData();
        m.m_128405_(ARENA_BACK_X, player.m_146903_());
        m.m_128405_(ARENA_BACK_Y, player.m_146904_());
        m.m_128405_(ARENA_BACK_Z, player.m_146907_());
        m.m_128359_(ARENA_BACK_D, player.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * From any dimension other than FUTURE this goes to FUTURE, and from FUTURE it goes back to
     * the Overworld. Outbound from the Overworld, it remembers the block position under BACK_*;
     * every outbound trip lands at ARRIVAL. Inbound, it uses that record, or ground at the
     * Overworld spawn if none was ever written. The record is never removed; each outbound trip
     * from the Overworld only overwrites it.
     */
    private static boolean travel(ServerPlayer player) {
        boolean toFuture = player.m_9236_().m_46472_() != FUTURE;
        ServerLevel target = player.f_8924_.m_129880_(toFuture ? FUTURE : Level.f_46428_);
        if (target == null) {
            player.m_5661_(Component.m_237113_("The machine will not start.")
                    .m_130940_(ChatFormatting.RED), true);
            CysaTor.LOGGER.warn("[TimeMachine] Target level missing (outbound={}).", toFuture);
            return false;
        }

        CompoundTag memory = player.getPersistentData();
        BlockPos spot;
        if (toFuture) {
            if (player.m_9236_().m_46472_() == Level.f_46428_) {
                memory.m_128405_(BACK_X, player.m_146903_());
                memory.m_128405_(BACK_Y, player.m_146904_());
                memory.m_128405_(BACK_Z, player.m_146907_());
            }
            spot = ARRIVAL;
        } else if (memory.m_128441_(BACK_X)) {
            spot = new BlockPos(memory.m_128451_(BACK_X), memory.m_128451_(BACK_Y), memory.m_128451_(BACK_Z));
        } else {
            spot = ground(target, target.m_220360_());
        }

        player.m_9236_().m_5594_(null, player.m_20183_(), UltraSounds.TIME_MACHINE.get(), SoundSource.PLAYERS, 1.2f, 0.9f);

        player.m_8999_(target, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        target.m_5594_(null, spot, UltraSounds.TIMESKIP_END.get(), SoundSource.PLAYERS, 1.2f, 0.9f);

        player.m_5661_(Component.m_237113_(toFuture
                ? "The sky goes dark. This is what is left."
                : "Back. The city still stands here.").m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Both player events funnel into upkeep, so NPCs are checked whenever a player enters a level,
     * including by joining the server.
     */
    @SubscribeEvent
    public static void arrived(PlayerEvent.PlayerChangedDimensionEvent event) {
        upkeep(event.getEntity());
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        upkeep(event.getEntity());
    }

    /**
     * Acts only for server players. The work is handed to the server's executor instead of running
     * inside the event, and any Throwable from placement is logged with the dimension id instead
     * of escaping.
     */
    private static void upkeep(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        ServerLevel level = sp.m_284548_();
        level.m_7654_().execute(() -> {
            try {
                upkeep(level);
            } catch (Throwable t) {
                CysaTor.LOGGER.error("[TimeMachine] Arrival in {} failed.",
                        level.m_46472_().m_135782_(), t);
            }
        });
    }

    /**
     * Places the fixed NPCs by dimension: FUTURE gets two, the palace one, and the expo and null
     * realm two each. The sacred planet goes through placeShin, and other levels are left alone.
     * Every put does nothing once its mark exists, so repeated calls add no entities.
     */
    public static void upkeep(ServerLevel level) {
        if (level.m_46472_() == SACRED_LEVEL) {
            placeShin(level);
            return;
        }
        if (level.m_46472_() == FUTURE) {
            put(level, MAI_SPOT, "mai", "saga_future_mai", "saga_future_mai");
            put(level, TRUNKS_SPOT, "trunks", "saga_trunks", "saga_ftrunks_base");
            return;
        }
        if (level.m_46472_() == PalaceLevel.DIMENSION) {
            put(level, PalaceLevel.ZENO_SPOT, "zeno", "saga_u6_zeno", "saga_u6_zeno");
            return;
        }
        if (level.m_46472_() == ExpoLevel.DIMENSION) {
            put(level, ExpoLevel.ZENO_SPOT, "zeno", "saga_u6_zeno", "saga_u6_zeno");
            put(level, ExpoLevel.ZENO_SPOT2, "zeno_future", "saga_u6_zeno", "saga_u6_zeno");
            return;
        }
        if (level.m_46472_() == NullRealm.DIMENSION) {
            put(level, NullRealm.ZENO_SPOT, "zeno", "saga_u6_zeno", "saga_u6_zeno");
            put(level, NullRealm.ZENO_SPOT2, "zeno_future", "saga_u6_zeno", "saga_u6_zeno");
        }
    }

    /**
     * Places one NPC beside the first entity of type OLD_KAIOSHIN found within 96 blocks of any
     * player in the level. Any existing shin@ mark stops it, whatever position that mark records.
     * It returns after the first such entity even when nextTo finds no room. With no player near
     * one, nothing happens until the next upkeep.
     */
    private static void placeShin(ServerLevel level) {
        if (marker(level).placed.stream().anyMatch(id -> id.startsWith("shin@"))) return;

        for (ServerPlayer player : level.m_6907_()) {
            AABB area = player.m_20191_().m_82400_(96);
            for (Entity e : level.m_6249_((Entity) null, area,
                    ent -> OLD_KAIOSHIN.equals(ForgeRegistries.ENTITY_TYPES.getKey(ent.m_6095_())))) {
                BlockPos beside = nextTo(level, e.m_20183_());
                if (beside != null) {
                    put(level, beside, "shin", "saga_shin", "saga_shin");
                }
                return;
            }
        }
    }

    /**
     * Searches rings of radius 2 to 10 around the given position, with 12 points per ring at 30
     * degree steps, trying heights from 2 above to 2 below at each point. It returns the first
     * block that is air with air above and a non-air block below, or null after logging. Example:
     * at radius 2 the first point is 2 along +x; at i=3 the cosine rounds to 0, so the point is 2
     * along +z.
     */
    private static BlockPos nextTo(ServerLevel level, BlockPos elder) {
        for (int radius = 2; radius <= 10; radius++) {
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6;
                int x = elder.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = elder.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
                for (int y = elder.m_123342_() + 2; y >= elder.m_123342_() - 2; y--) {
                    BlockPos feet = new BlockPos(x, y - 1, z);
                    BlockPos head = new BlockPos(x, y, z);
                    if (!level.m_8055_(feet).m_60795_() && level.m_8055_(head).m_60795_()
                            && level.m_8055_(head.m_7494_()).m_60795_()) {
                        return head;
                    }
                }
            }
        }
        CysaTor.LOGGER.warn("[TimeMachine] No space found next to {}.", elder);
        return null;
    }

    /**
     * The mark has the form id@x,y,z, for example trunks@200,66,47, and an already recorded mark
     * ends the call. Otherwise stale marks for the id are dropped, and every entity of the level
     * goes to EntitySweep.sweep with a filter for MARKER-tagged NPCs of the same id; the count it
     * returns is logged as duplicates. A fresh NPC is then spawned.
     */
    private static void put(ServerLevel level, BlockPos pos, String id, String model, String texture) {
        Progress marker = marker(level);
        String mark = id + "@" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        if (marker.placed.contains(mark)) return;

        // Matches both the bare id and any id@ mark, so moving a spot makes the next put spawn at
        // the new position.
        marker.placed.removeIf(e -> e.equals(id) || e.startsWith(id + "@"));

        int cleared = EntitySweep.sweep(level.m_142646_().m_142273_(),
                e -> e.m_19880_().contains(MARKER) && e instanceof QuestNPCEntity npc && id.equals(npc.getNpcId()));

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        // Creates an instance from the registered type. A missing type, or one that does not yield
        // a QuestNPCEntity, logs a warning and places nothing.
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity npc)) {
            CysaTor.LOGGER.warn("[TimeMachine] {} is not registered.", QUEST_NPC);
            return;
        }

        npc.setNpcId(id);
        npc.setNpcModel(model);
        npc.setNpcTexture(texture);
        // Centres the NPC on the block facing yaw 180 and gives it the same centre as its home; it
        // is then tagged with MARKER and marked as not to despawn.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 180f, 0f);
        npc.setHomePosition(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        npc.m_20049_(MARKER);
        npc.m_21530_();

        // Clears the spawn block to air when it is one of three particular blocks, using flag 2 so
        // clients receive the change.
        Block block = level.m_8055_(pos).m_60734_();
        if (block == Blocks.f_50330_ || block == Blocks.f_50090_ || block == Blocks.f_50268_) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }

        // Only a successful add records the mark and flags the data dirty so it is written on
        // save. A failed add leaves no mark, so the next call retries.
        if (level.m_7967_(npc)) {
            marker.placed.add(mark);
            marker.m_77762_();
            CysaTor.LOGGER.info("[TimeMachine] {} stands in {} at {}{}.",
                    id, level.m_46472_().m_135782_(), pos,
                    cleared == 0 ? "" : " (" + cleared + " duplicates removed)");
        } else {
            CysaTor.LOGGER.warn("[TimeMachine] {} could not be placed in {}.",
                    id, level.m_46472_().m_135782_());
        }
    }

    /**
     * Fetches this level's Progress from its data storage under PROGRESS_KEY, loading it or
     * creating an empty one; each level keeps its own set.
     */
    private static Progress marker(ServerLevel level) {
        return level.m_8895_().m_164861_(
                Progress::load, Progress::new, PROGRESS_KEY);
    }

    private static final String PROGRESS_KEY = "cysator_figuren";

    /**
     * Loads the chunk first so block reads see real terrain, then scans down from two below the
     * build limit, capped at 250, to just above the minimum build height. It returns the block
     * above the first non-air block that has two air blocks over it. Example: with a build limit
     * of 320 the scan starts at 250, and ground at 63 with air at 64 and 65 gives 64. A column
     * with no such block falls back to FALLBACK_HEIGHT at the same x and z.
     */
    private static BlockPos ground(ServerLevel level, BlockPos near) {
        level.m_46865_(near);
        int top = Math.min(level.m_151558_() - 2, 250);

        for (int y = top; y > level.m_141937_(); y--) {
            BlockPos feet = new BlockPos(near.m_123341_(), y, near.m_123343_());
            if (!level.m_8055_(feet).m_60795_()
                    && level.m_8055_(feet.m_7494_()).m_60795_()
                    && level.m_8055_(feet.m_6630_(2)).m_60795_()) {
                return feet.m_7494_();
            }
        }

        CysaTor.LOGGER.warn("[TimeMachine] No ground at {} in {} - falling back to {}.",
                near, level.m_46472_().m_135782_(), FALLBACK_HEIGHT);
        return new BlockPos(near.m_123341_(), FALLBACK_HEIGHT, near.m_123343_());
    }

    /**
     * Saved data holding the marks that put has recorded for one level, stored as a list named
     * placed.
     */
    public static final class Progress extends SavedData {

        /**
         * Entries are id@x,y,z marks; the set rejects duplicates and keeps no order.
         */
        final Set<String> placed = new HashSet<>();

        /**
         * Reads the placed list as string tags (type 8); a missing list yields an empty set.
         */
        static Progress load(CompoundTag crownLand) {
            Progress data = new Progress();
            ListTag entries = crownLand.m_128437_("placed", 8);
            for (int i = 0; i < entries.size(); i++) {
                data.placed.add(entries.m_128778_(i));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag crownLand) {
            ListTag entries = new ListTag();
            for (String id : this.placed) {
                entries.add(StringTag.m_129297_(id));
            }
            crownLand.m_128365_("placed", entries);
            return crownLand;
        }
    }
}
