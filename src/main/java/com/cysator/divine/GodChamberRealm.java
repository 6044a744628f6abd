/*
 * Gives each player a private round room in the god_chamber dimension and brings him back
 * afterwards. enter saves the player's dimension, position and facing in persisted data, but only
 * when he comes from outside. It then builds the room if needed, makes sure a tagged Whis stands
 * at the centre, and moves the player in. leave stops any trial and restores the saved place, or
 * the overworld spawn when none is usable. A player tick handler rebuilds the room every 40 ticks
 * and brings back anyone who has fallen far below the floor.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.conquest.ConquestRoster;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whis's God Chamber: a per-player walled room in the {@code cysator:god_chamber} dimension, with
 * Whis stood at its centre.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GodChamberRealm {

    /**
     * Level key that isIn compares an entity's level key against with ==.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("cysator", "god_chamber"));

    /** Persistent-data flag marking the chamber's Whis. */
    public static final String WHIS_TAG = "cysator_chamber_whis";

    /**
     * Name of the compound, inside the persisted tag, that holds the return place.
     */
    private static final String RETURN = "cysator_chamber_return";
    /**
     * Floor layer; arrivals are placed one block above it.
     */
    private static final int FLOOR_Y = 99;
    /**
     * Room radius in blocks; the wall is the ring of columns whose squared distance lies between
     * 625 and 676.
     */
    private static final int RADIUS = 26;
    /**
     * Wall blocks run from y 100 to 190, and the roof sits at 191.
     */
    private static final int WALL_TOP = 190;
    /**
     * 64 by 64 gives 4096 cells in all.
     */
    private static final int CELLS_PER_ROW = 64;
    /**
     * Cell centres are 192 blocks apart, far more than the 53-block room width, so rooms never
     * overlap.
     */
    private static final int SPACING = 192;

    private GodChamberRealm() {}

    public static boolean isIn(Entity entity) {
        return entity != null && entity.m_9236_().m_46472_() == DIMENSION;
    }

    /** Each player gets a cell on a 64 by 64 grid, chosen by hashing his UUID. */
    public static BlockPos centre(Player player) {
        // floorMod keeps the cell in 0 to 4095 even for a negative hash. Cell 130 gives x = 2 *
        // 192 - 6000 = -5616 and z = 2 * 192 = 384. Two players whose hashes land in one cell
        // share a room.
        int cell = Math.floorMod(player.m_20148_().hashCode(), CELLS_PER_ROW * CELLS_PER_ROW);
        int x = (cell % CELLS_PER_ROW) * SPACING - 6000;
        int z = (cell / CELLS_PER_ROW) * SPACING;
        return new BlockPos(x, FLOOR_Y + 1, z);
    }

    public static boolean enter(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        ServerLevel chamber = server == null ? null : server.m_129880_(DIMENSION);
        if (chamber == null) {
            CysaTor.LOGGER.error("[GodChamber] The dimension is not loaded.");
            return false;
        }
        // Saving only from outside stops a second enter from overwriting the real return place
        // with a chamber position.
        if (!isIn(player)) remember(player);

        BlockPos centre = centre(player);
        // The room is built before the move so the player does not arrive on empty space.
        ensureArena(chamber, centre);
        // Arrival is 0.1 above the floor and 6.5 blocks toward negative z from the centre, so the
        // player does not land on Whis.
        player.m_8999_(chamber, centre.m_123341_() + 0.5, centre.m_123342_() + 0.1,
                centre.m_123343_() - 6.5, 0, 0);
        // Motion and fall distance are cleared so that movement or falling before the move does
        // not carry over.
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
        return true;
    }

    public static void leave(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Leaving the chamber ends any running trial.
        GodChamberWaves.stop(player, false);
        // A missing compound reads as empty, so a player with no record has no dim key and drops
        // to the spawn fallback.
        CompoundTag set = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag back = set.m_128469_(RETURN);

        ServerLevel level = null;
        if (back.m_128441_("dim")) {
            // An id that cannot be parsed gives null, and the player then goes to the spawn.
            ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dim"));
            level = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        // No usable saved place: fall back to the overworld spawn.
        if (level == null || level.m_46472_() == DIMENSION) {
            level = server.m_129783_();
            BlockPos spawn = level.m_220360_();
            // The fresh tag has no yaw or pitch, so both read as 0 in the move below.
            back = new CompoundTag();
            back.m_128347_("x", spawn.m_123341_() + 0.5);
            back.m_128347_("y", spawn.m_123342_());
            back.m_128347_("z", spawn.m_123343_() + 0.5);
        }
        player.m_8999_(level, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"),
                back.m_128457_("yaw"), back.m_128457_("pitch"));
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
        player.m_5661_(Component.m_237115_("message.cysator.god_chamber.left")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    private static void remember(ServerPlayer player) {
        CompoundTag back = new CompoundTag();
        // The dimension is stored as text; coordinates are stored as doubles and facing as floats.
        back.m_128359_("dim", player.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("x", player.m_20185_());
        back.m_128347_("y", player.m_20186_());
        back.m_128347_("z", player.m_20189_());
        back.m_128350_("yaw", player.m_146908_());
        back.m_128350_("pitch", player.m_146909_());
        CompoundTag set = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        set.m_128365_(RETURN, back);
        // Writing the set back keeps the record attached when the persisted compound had to be
        // newly created.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, set);
    }

    // ---- Building --------------------------------------------------------------

    /**
     * Builds the round room (floor, wall and roof) unless it is already standing, then makes sure
     * Whis is present.
     */
    public static void ensureArena(ServerLevel level, BlockPos centre) {
        // Loads the centre chunk first so the built check reads real blocks.
        level.m_6325_(centre.m_123341_() >> 4, centre.m_123343_() >> 4);
        // Treated as built when both the floor centre and a wall block are in place.
        boolean built = level.m_8055_(new BlockPos(centre.m_123341_(), FLOOR_Y, centre.m_123343_()))
                .m_60713_(Blocks.f_50375_)
                && level.m_8055_(new BlockPos(centre.m_123341_() + RADIUS, FLOOR_Y + 3, centre.m_123343_()))
                .m_60713_(Blocks.f_50375_);
        // If either check block is missing, for example because it was mined, the whole room is
        // placed again over whatever stands there.
        if (!built) {
            int r2 = RADIUS * RADIUS;
            int inner2 = (RADIUS - 1) * (RADIUS - 1);
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int dx = -RADIUS; dx <= RADIUS; dx++)
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    // For dx 26 and dz 0, d2 is 676, which is a wall column; for dx 25 and dz 0,
                    // d2 is 625, which gets floor only.
                    int d2 = dx * dx + dz * dz;
                    if (d2 > r2) continue;
                    int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                    // Load each chunk before placing blocks in it.
                    level.m_6325_(x >> 4, z >> 4);
                    level.m_7731_(at.m_122178_(x, FLOOR_Y, z), Blocks.f_50375_.m_49966_(), 2);
                    if (d2 > inner2)
                        for (int y = FLOOR_Y + 1; y <= WALL_TOP; y++)
                            level.m_7731_(at.m_122178_(x, y, z), Blocks.f_50375_.m_49966_(), 2);
                }
            // The roof covers the same disc as the floor, one layer above the wall top.
            for (int dx = -RADIUS; dx <= RADIUS; dx++)
                for (int dz = -RADIUS; dz <= RADIUS; dz++)
                    if (dx * dx + dz * dz <= r2)
                        level.m_7731_(at.m_122178_(centre.m_123341_() + dx, WALL_TOP + 1,
                                        centre.m_123343_() + dz), Blocks.f_50375_.m_49966_(), 2);
        }
        // Whis is checked on every call, even when the room was already standing.
        ensureWhis(level, centre);
    }

    /** Spawns the chamber's Whis at the centre if none is there. */
    private static void ensureWhis(ServerLevel level, BlockPos centre) {
        // Looks for an entity with the tag within 4 blocks horizontally and 6 vertically of the
        // centre; a tagged Whis outside that box is not found, and another one is spawned.
        AABB r = new AABB(centre).m_82377_(4, 6, 4);
        if (!level.m_6443_(LivingEntity.class, r,
                e -> e.getPersistentData().m_128471_(WHIS_TAG)).isEmpty()) return;

        EntityType<?> type = ConquestRoster.find("master_whis");
        // An unregistered type and a created entity that is not a Mob both end here with a
        // warning.
        if (type == null || !(type.m_20615_(level) instanceof Mob whis)) {
            CysaTor.LOGGER.warn("[GodChamber] Whis could not be placed: {} is missing.",
                    "dragonminez:master_whis");
            return;
        }
        // Placed at the centre of the block at floor-plus-one height, facing 0, 0.
        whis.m_7678_(centre.m_123341_() + 0.5, centre.m_123342_(), centre.m_123343_() + 0.5, 0, 0);
        whis.m_21557_(true);
        whis.m_20331_(true);
        whis.m_21530_();
        // The search above looks for this tag; without it, every check would spawn another Whis.
        whis.getPersistentData().m_128379_(WHIS_TAG, true);
        level.m_7967_(whis);
    }

    /**
     * Every 40 ticks, keeps the room of each player inside it standing and puts back anyone who has
     * fallen below it.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the end phase, and only for server players inside the chamber.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || !isIn(player)) return;
        // Uses the player's own tick count, so each player runs on his own 40-tick cycle.
        if (player.f_19797_ % 40 != 0) return;
        ServerLevel level = player.m_284548_();
        ensureArena(level, centre(player));
        // Below y 79 the player is moved back to 4.5 blocks toward negative z from the centre,
        // slightly nearer than the 6.5 used on entry.
        if (player.m_20186_() < FLOOR_Y - 20) {
            BlockPos centre = centre(player);
            player.m_8999_(level, centre.m_123341_() + 0.5, centre.m_123342_() + 0.1,
                    centre.m_123343_() - 4.5, 0, 0);
            player.m_20334_(0, 0, 0);
            player.f_19789_ = 0;
        }
    }
}
