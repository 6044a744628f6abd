/*
 * Decides where the Kai will not act and whether a player may set particular blocks. refusal()
 * checks the player's dimension and position against the realms, the capital and any conquest
 * campaign, returning a notice key or null. may() gates each block position, natural() serves its
 * ground-work mode, and Plan gathers gated positions first and writes them in one pass afterwards.
 * standing() searches a column for a spot where a body fits.
 */
package com.cysator.kai;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.conquest.Conquest;
import com.cysator.divine.BeerusPlanet;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.TimeChamber;
import com.cysator.vegeta.VegetaCapital;
import com.cysator.vegeta.VegetaWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Where the Kai's blessings will not work — Sanctuaries, deep space, the god
 * chamber, the time chamber, Beerus' Planet, the Vegeta capital and any planet
 * under a conquest campaign — and the build-safety rules every conjuration
 * honours. The refusal is returned as a notice key.
 *
 * <p>{@link Plan} collects block writes, each at a distinct position that has
 * passed {@link #may}, and writes them together.</p>
 */
public final class KaiGround {

    /**
     * Static helpers only, never instantiated.
     */
    private KaiGround() {}

    /**
     * The refusal notice a player receives where the Kai will not come to bless,
     * or {@code null} where the sacraments work.
     */
    public static String refusal(ServerPlayer player) {
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        // These realms are checked before the capital and conquest, so a player in both kinds of
        // place gets "no_life_here".
        if (Sanctuaries.isIn(player)
                || dim.equals(DeepSpaceTravel.SPACE)
                || GodChamberRealm.isIn(player)
                || TimeChamber.isIn(player)
                || dim.equals(BeerusPlanet.dimension())) return "no_life_here";
        // The capital counts only inside the Vegeta dimension, tested on the player's x and z.
        if (dim.equals(VegetaWorld.DIMENSION)
                && VegetaCapital.within(player.m_20185_(), player.m_20189_()))
            return "guarded_ground";
        try {
            // Long.MIN_VALUE marks that the player is on no planet, so only a real planet can have
            // a campaign.
            long planet = Conquest.planetOf(player);
            if (planet != Long.MIN_VALUE && Conquest.campaign(player.f_8924_, planet) != null)
                return "guarded_ground";
        } catch (RuntimeException notConquest) {
            // Conquest could not answer: no campaign stands in the way.
        }
        return null;
    }

    // --- Build safety (the rules every conjuration honours) -----------------

    /**
     * A block may be REPLACED only when it is natural terrain: air, replaceable
     * blocks, leaves, flowers, grass, ferns or saplings — never anything holding
     * a fluid.
     */
    public static boolean natural(BlockState state) {
        // The first test returns true before the fluid check, so that case passes whatever
        // follows.
        if (state.m_60795_()) return true;
        // Any state with a fluid is refused here, before any of the tag or block tests can accept
        // it.
        if (!state.m_60819_().m_76178_()) return false;
        return state.m_247087_() || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50127_) || state.m_204336_(BlockTags.f_13041_);
    }

    /**
     * The player may set this block: it is loaded and inside the world, it is
     * natural terrain when {@code groundWork} replaces it (otherwise air or a
     * replaceable block without fluid), the level lets the player build there,
     * and no listener cancels the Forge place event.
     */
    public static boolean may(ServerLevel level, ServerPlayer player, BlockPos pos, boolean groundWork) {
        // The two world checks come first so the block read and the event below only see positions
        // inside the loaded world.
        if (!level.m_46739_(pos) || !level.m_46805_(pos)) return false;
        BlockState current = level.m_8055_(pos);
        // With groundWork false only the two narrower cases are accepted and natural() is not
        // consulted.
        if (groundWork ? !natural(current) : !current.m_60795_() && !(current.m_247087_() && current.m_60819_().m_76178_()))
            return false;
        if (!level.m_7966_(player, pos)) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // The event is given the state of the block beneath the position together with the player,
        // so Forge listeners can cancel the placement.
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(snapshot, level.m_8055_(pos.m_7495_()), player);
        // post returns true when a listener cancelled, so a cancelled event refuses the block.
        return !MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Block writes checked up front, one position per block, written with
     * {@code flags 3} in the order they were added.
     */
    public static final class Plan {

        /**
         * at and state are parallel lists: entry i of state is written at entry i of at.
         */
        private final ServerLevel level;
        private final ServerPlayer player;
        private final List<BlockPos> at = new ArrayList<>();
        private final List<BlockState> state = new ArrayList<>();
        /**
         * Holds every accepted position so a second add at the same spot is refused and the first
         * one stays.
         */
        private final List<BlockPos> taken = new ArrayList<>();

        public Plan(ServerLevel level, ServerPlayer player) {
            this.level = level;
            this.player = player;
        }

        /** Places only into air or a replaceable block. */
        public boolean put(BlockPos pos, BlockState block) {
            return add(pos, block, false);
        }

        /** Places over natural terrain as well. */
        public boolean replace(BlockPos pos, BlockState block) {
            return add(pos, block, true);
        }

        private boolean add(BlockPos pos, BlockState block, boolean terrain) {
            // The value from pos.m_7949_() is the one stored and compared, so all three lists use
            // the same position object.
            BlockPos where = pos.m_7949_();
            // A duplicate is rejected before may() runs, so the earlier check for that spot
            // stands.
            if (taken.contains(where) || !may(level, player, where, terrain)) return false;
            taken.add(where);
            at.add(where);
            state.add(block);
            return true;
        }

        public int size() {
            return at.size();
        }

        public boolean holds(BlockPos pos) {
            // Compared by equality against the stored positions, so any position with the same
            // coordinates matches.
            return taken.contains(pos);
        }

        /** Writes everything — {@link #may} has already passed each position. */
        public int apply() {
            int placed = 0;
            for (int i = 0; i < at.size(); i++) {
                BlockState block = state.get(i);
                // Writes run in insertion order and only successful writes are counted.
                if (level.m_7731_(at.get(i), block, 3)) placed++;
            }
            return placed;
        }
    }

    /**
     * The first spot in the column, scanning from {@code around + up} down to
     * {@code around - down}, with solid ground below, room for feet and head and
     * no fluid; {@code null} if none is found or the scan leaves the world.
     */
    public static BlockPos standing(ServerLevel level, int x, int around, int z, int up, int down) {
        // Scans downward, so the highest fitting spot wins. With around 64, up 5 and down 10 the
        // feet go from y 69 to y 54.
        for (int d = up; d >= -down; d--) {
            BlockPos feet = new BlockPos(x, around + d, z);
            // The scan stops outright at the first position that fails this check instead of
            // skipping it.
            if (!level.m_46805_(feet)) return null;
            // The floor block must pass both tests, not just one.
            boolean floor = !level.m_8055_(feet.m_7495_()).m_60795_()
                    && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
            boolean bodyRoom = level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
            // A spot needs an empty shape at both feet and head, a solid floor and no fluid at the
            // feet.
            if (floor && bodyRoom && level.m_6425_(feet).m_76178_()) return feet;
        }
        return null;
    }
}
