/*
 * Moves players into and out of the dragonminez time chamber dimension and keeps a stationary Mr.
 * Popo standing at its entrance. A request near a popo entity records the player's current spot in
 * persistent data, finds the chamber entrance once per chamber level, spawns Popo beside it,
 * teleports the player there facing him, and opens the chamber screen. Actions from that screen
 * leave the chamber, or start or stop wave runs handled by GodChamberWaves. Leaving reads back and
 * deletes the stored spot. A player tick handler re-creates Popo periodically for players near the
 * entrance.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.conquest.ConquestRoster;
import com.cysator.net.GodChamberStateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Time Chamber: players are sent into the dragonminez time chamber dimension from near Mr. Popo,
 * arrive at the palace's portal, and are returned to where they left when they leave.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TimeChamber {
    /**
     * Key of the chamber dimension; isIn compares an entity's current level against it.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));
    /**
     * Substring that nearPopo looks for in an entity type's registry path.
     */
    public static final String NPC = "popo";
    /**
     * Marker written both as an entity tag and as a persistent-data boolean on the spawned Popo;
     * ensurePopo accepts either one when checking whether Popo already exists.
     */
    public static final String POPO_TAG = "cysator_time_chamber_popo";
    /**
     * Key of the return-point compound stored inside the player's PlayerPersisted data.
     */
    private static final String RETURN = "cysator_time_chamber_return";

    /** The entrance found per chamber level, so the palace is only searched once. */
    private static final Map<ServerLevel, BlockPos> ARRIVAL = new WeakHashMap<>();

    private TimeChamber() {}

    /** The spot above the palace's portal block, or the surface at the origin when no palace is found. */
    static BlockPos arrival(ServerLevel chamber) {
        // Cache hit: a position found earlier, including the origin fallback, is reused without
        // searching again.
        BlockPos known = ARRIVAL.get(chamber);
        if (known != null) {
            return known;
        }
        BlockPos found = null;
        try {
            // Looks for the palace near the origin. The configured Structure object is then looked
            // up so that only starts of that exact structure are inspected below.
            BlockPos palace = StructureLocator.locateStructure(chamber, DMZStructures.TIMECHAMBER, BlockPos.f_121853_);
            Structure structure = chamber.m_9598_().m_175515_(Registries.f_256944_)
                    .m_6246_(DMZStructures.TIMECHAMBER);
            if (palace != null && structure != null) {
                // Block coordinates shifted right by 4 become chunk coordinates, so x = -17 gives
                // chunk -2. The palace's chunk is loaded so that its structure starts can be
                // queried.
                chamber.m_6522_(palace.m_123341_() >> 4, palace.m_123343_() >> 4, ChunkStatus.f_62326_, true);
                Block portal = MainBlocks.TIME_CHAMBER_PORTAL.get();
                for (StructureStart start : chamber.m_215010_()
                        .m_220477_(new ChunkPos(palace), s -> s == structure)) {
                    // Skips missing or invalid starts, whose bounding boxes cannot be trusted to
                    // contain the portal.
                    if (start == null || !start.m_73603_()) {
                        continue;
                    }
                    BoundingBox box = start.m_73601_();
                    // Load every chunk of the structure before scanning it for the portal.
                    for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
                        for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                            chamber.m_6522_(cx, cz, ChunkStatus.f_62326_, true);
                        }
                    }
                    // Walks every block in the box. The first portal block found sets the result
                    // to the immutable position just above it, so the player stands on the portal.
                    for (BlockPos at : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                            box.m_162399_(), box.m_162400_(), box.m_162401_())) {
                        if (chamber.m_8055_(at).m_60713_(portal)) {
                            found = at.m_7494_().m_7949_();
                            break;
                        }
                    }
                    // Stops at the first start that contained a portal; the remaining starts are
                    // not scanned.
                    if (found != null) {
                        break;
                    }
                }
            }
        } catch (Throwable failure) {
            CysaTor.LOGGER.debug("[TimeChamber] the palace was not found: {}", failure.toString());
        }
        // Fallback: the chunk at the origin is loaded, and the topmost motion-blocking, non-leaf
        // surface there is used. This result is cached too, so a missed palace is not searched for
        // again for this level.
        if (found == null) {
            chamber.m_6522_(0, 0, ChunkStatus.f_62326_, true);
            found = chamber.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.f_121853_);
        }
        ARRIVAL.put(chamber, found);
        CysaTor.LOGGER.info("[TimeChamber] the chamber's entrance is at {}.", found.m_123344_());
        return found;
    }

    public static boolean isIn(Entity entity) {
        return entity.m_9236_().m_46472_().equals(DIMENSION);
    }

    /** Whether any non-player popo entity (other than saga ones) is within 12 blocks. */
    public static boolean nearPopo(ServerPlayer player) {
        // Searches a 12-block inflation of the player's bounding box. Players are excluded, and so
        // are types whose path starts with "saga_".
        return !player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(12.0), e -> {
            if (e instanceof Player) {
                return false;
            }
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            return key != null && key.m_135815_().contains(NPC) && !key.m_135815_().startsWith("saga_");
        }).isEmpty();
    }

    public static void request(ServerPlayer player) {
        // A player already inside with a wave run going just gets the screen reopened. The busy
        // check below would otherwise reject them.
        if (isIn(player) && GodChamberWaves.running(player)) {
            sendState(player, true, null);
            return;
        }
        // Sparring, or a wave run while outside the chamber, blocks entry.
        if (SparringService.isSparring(player.m_20148_()) || GodChamberWaves.running(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.god_chamber.busy"), true);
            return;
        }
        if (!isIn(player)) {
            if (!nearPopo(player)) {
                player.m_5661_(Component.m_237115_("message.cysator.time_chamber.far"), true);
                return;
            }
            ServerLevel chamber = player.f_8924_.m_129880_(DIMENSION);
            if (chamber == null) {
                player.m_5661_(Component.m_237115_("message.cysator.time_chamber.missing"), true);
                return;
            }
            // The return point must be recorded before the teleport, or it would store the chamber
            // position instead of the outside one.
            remember(player);
            BlockPos entrance = arrival(chamber);
            ensurePopo(chamber, entrance);
            // Centres the player on the entrance block and sets their yaw toward the same spot
            // ensurePopo picks, so they arrive facing Popo.
            player.m_8999_(chamber, entrance.m_123341_() + 0.5, entrance.m_123342_(), entrance.m_123343_() + 0.5,
                    faceToward(entrance, popoSpot(chamber, entrance)), 0.0F);
            // Clears accumulated fall distance so the teleport cannot cause fall damage.
            player.f_19789_ = 0.0F;
            player.m_5661_(Component.m_237115_("message.cysator.time_chamber.entered")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        // Also reached when the player is already inside with no run going, which simply reopens
        // the screen.
        sendState(player, true, null);
    }

    /** 1 leaves the chamber, 2 starts the waves, 3 stops them, 4 reopens the screen. */
    public static void action(ServerPlayer player, int action, GodChamberWaves.Config config) {
        if (!isIn(player)) {
            return;
        }
        switch (action) {
            case 1:
                GodChamberWaves.stop(player, false);
                leave(player);
                break;
            case 2:
                // Starting waves needs Popo within 12 blocks, just as entering does.
                if (!nearPopo(player)) {
                    player.m_5661_(Component.m_237115_("message.cysator.time_chamber.far"), true);
                    break;
                }
                // Rebuilds the config with its first field forced to false, copying the remaining
                // fields from the client's config.
                GodChamberWaves.start(player,
                        new GodChamberWaves.Config(false, config.perWave(), config.waves(), config.enemy(),
                                config.powerPct()));
                break;
            case 3:
                GodChamberWaves.stop(player, false);
                // Sends the state with the screen closed after stopping the run.
                sendState(player, false, null);
                break;
            case 4:
                sendState(player, true, null);
                break;
            default:
                break;
        }
    }

    public static void sendState(ServerPlayer player, boolean open, Component message) {
        // With no active run (null status), every wave field in the packet is sent as 0 and the
        // running flag is false.
        GodChamberWaves.Status status = GodChamberWaves.status(player);
        UltraNetwork.toPlayer(player,
                new GodChamberStateS2CPacket(GodChamber.hasGodKi(player), true, List.of(), 0, 0, status != null,
                        status == null ? 0 : status.mode(), status == null ? 0 : status.wave(),
                        status == null ? 0 : status.waves(), status == null ? 0 : status.alive(),
                        status == null ? 0 : status.perWave(), status == null ? 0 : status.cleared(), 0, 0, 0, 0,
                        GodChamberWaves.tpPerFoe(player), open, message, 1));
    }

    /** Stores where the player came from, so leaving brings them back. */
    private static void remember(ServerPlayer player) {
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("level", player.m_9236_().m_46472_().m_135782_().toString());
        mark.m_128347_("x", player.m_20185_());
        mark.m_128347_("y", player.m_20186_());
        mark.m_128347_("z", player.m_20189_());
        mark.m_128350_("yaw", player.m_146908_());
        // getCompound yields an empty compound when the key is absent, so the result is written
        // back to make sure a new compound is stored.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(RETURN, mark);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** Returns the player to the remembered spot, or to the overworld spawn when there is none. */
    public static void leave(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // The mark is removed before teleporting, so a second leave without re-entering finds it
        // empty and falls back to the overworld spawn.
        CompoundTag mark = persisted.m_128469_(RETURN);
        persisted.m_128473_(RETURN);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        ServerLevel home = null;
        ResourceLocation where = ResourceLocation.m_135820_(mark.m_128461_("level"));
        if (where != null) {
            home = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, where));
        }
        // The stored spot is used only if its level still exists and the mark has content.
        // Otherwise the player goes to the overworld shared spawn, keeping their current yaw.
        if (home != null && !mark.m_128456_()) {
            player.m_8999_(home, mark.m_128459_("x"), mark.m_128459_("y"), mark.m_128459_("z"), mark.m_128457_("yaw"),
                    0.0F);
        } else {
            ServerLevel overworld = player.f_8924_.m_129783_();
            BlockPos spawn = overworld.m_220360_();
            player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
                    player.m_146908_(), 0.0F);
        }
        player.f_19789_ = 0.0F;
        player.m_5661_(Component.m_237115_("message.cysator.time_chamber.left").m_130940_(ChatFormatting.GOLD), false);
    }

    /** The yaw that looks from one position toward another. */
    private static float faceToward(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        // Uses Minecraft's yaw convention, where 0 faces +z. For a target 3 blocks along +x (dx =
        // 3, dz = 0), atan2(-3, 0) gives -90 degrees. When both positions are in the same column,
        // 0 is returned.
        return dx == 0.0 && dz == 0.0 ? 0.0F : (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** A standing spot 2.5 to 5.5 blocks from the entrance, preferring about 3.5 blocks away and level. */
    private static BlockPos popoSpot(ServerLevel level, BlockPos entrance) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Scans an 11 by 11 square but keeps only columns whose horizontal distance lies in the
        // 2.5 to 5.5 ring.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double flat = Math.sqrt(dx * dx + dz * dz);
                if (flat < 2.5 || flat > 5.5) {
                    continue;
                }
                // Searches each column from 2 above the entrance down to 3 below. It takes the
                // highest spot with a non-empty collision shape underfoot and empty shapes at feet
                // and head, then moves on to the next column.
                for (int dy = 2; dy >= -3; dy--) {
                    BlockPos feet = entrance.m_7918_(dx, dy, dz);
                    BlockPos below = feet.m_7495_();
                    // Solid ground with two free blocks above it.
                    if (!level.m_8055_(below).m_60812_(level, below).m_83281_()
                            && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                        // Penalises distance from 3.5 and height change, with height weighted 1.5.
                        // For example, dx = 3, dz = 1, dy = 0 scores |3.16 - 3.5| = 0.34, while
                        // the same column at dy = 1 scores 1.84.
                        double score = Math.abs(flat - 3.5) + Math.abs(dy) * 1.5;
                        if (score < bestScore) {
                            bestScore = score;
                            best = feet.m_7949_();
                        }
                        break;
                    }
                }
            }
        }
        // With no valid spot, Popo is placed 3 blocks along +x at the entrance's height, without
        // any ground check.
        return best == null ? entrance.m_7918_(3, 0, 0) : best;
    }

    /** Spawns a tagged, immobile Mr. Popo by the entrance unless one is already there. */
    static void ensurePopo(ServerLevel level, BlockPos entrance) {
        // The existence check covers 24 blocks around the entrance, much wider than the placement
        // ring, so a Popo that was pushed aside is not duplicated.
        AABB around = new AABB(entrance).m_82400_(24.0);
        if (!level.m_6443_(LivingEntity.class, around,
                e -> e.m_19880_().contains(POPO_TAG)
                        || e.getPersistentData().m_128471_(POPO_TAG)).isEmpty()) {
            return;
        }
        EntityType<?> type = ConquestRoster.find("master_popo");
        // Only a Mob instance can be configured here. If the type is missing or creates a non-Mob,
        // nothing spawns and the warning below is logged.
        if (type != null && type.m_20615_(level) instanceof Mob popo) {
            BlockPos spot = popoSpot(level, entrance);
            // Popo faces the entrance, the reverse of the player's arrival yaw.
            float yaw = faceToward(spot, entrance);
            popo.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0.0F);
            popo.m_5616_(yaw);
            popo.m_5618_(yaw);
            // Turns off AI, makes Popo invulnerable and requires persistence, so he stays in place
            // and is not despawned. Both markers are then set before adding him to the level.
            popo.m_21557_(true);
            popo.m_20331_(true);
            popo.m_21530_();
            popo.m_20049_(POPO_TAG);
            popo.getPersistentData().m_128379_(POPO_TAG, true);
            level.m_7967_(popo);
            CysaTor.LOGGER.info("[TimeChamber] Mr. Popo stands by the entrance at {}.",
                    spot.m_123344_().toLowerCase(Locale.ROOT));
            return;
        }
        CysaTor.LOGGER.warn("[TimeChamber] Mr. Popo could not be placed: dragonminez:master_popo is missing.");
    }

    /** Every 200 ticks, puts Mr. Popo back for players within 96 blocks of the entrance. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at the END phase, for server players only, every 200 of the player's
        // ticks, and only inside the chamber.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 200 == 0 && isIn(player)) {
            BlockPos entrance = arrival(player.m_284548_());
            // Players farther than 96 blocks from the entrance trigger no check. ensurePopo itself
            // does nothing while a tagged Popo is within 24 blocks.
            if (player.m_20183_().m_123314_(entrance, 96.0)) {
                ensurePopo(player.m_284548_(), entrance);
            }
        }
    }
}
