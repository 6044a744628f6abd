/*
 * The arena's worlds and the rules that guard its rings: the future city built from its
 * templates when somebody arrives, the ring kept with the saved world, the ring frozen while a
 * v2 match is on, and a blow that would kill a player in a v1 ring counting him out instead.
 */
package com.cysator.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.arena.v2.Guard;
import com.cysator.divine.SparkingNetwork;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentMatch;
import com.cysator.tournament.TournamentParticipant;
import com.cysator.tournament.TournamentSavedData;
import com.cysator.tournament.TournamentState;

import com.dragonminez.common.init.MainEntities;

import host.StandInHost;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;

/**
 * Most tests start with a travel command and ticks, so each sets up the dimension it needs instead
 * of relying on where the shared host left the player.
 */
class ArenaWorldTest {

    /**
     * Created once when the class loads, from the same shared host and run folder the other arena
     * tests use.
     */
    private static final StandInHost host = StandInHost.shared("Dev", Paths.get("run"));

    @Test
    void theFutureCityIsBuiltWhenSomebodyArrives() {
        host.run("/cysator travel future_earth");
        // The city's one template stands at the world's origin; walk over there.
        host.player().m_6021_(8, 66, 8);
        host.run("tick 20");
        ServerLevel city = host.player().m_284548_();
        assertFalse(city.m_8055_(new BlockPos(0, 64, 0)).m_60795_());
    }

    /** The arena's ring is kept with the world: a server started again on the saved world has it. */
    @Test
    void theRingStandsAfterARestart() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        // saveAll runs before a new MinecraftServer opens the same run folder. ringCentre must
        // then find the Tenkaichi ring from the player's position in that server's copy of the
        // dimension.
        host.server().saveAll();
        ServerLevel again = new MinecraftServer(host.server().runFolder()).m_129880_(host.player().m_9236_().m_46472_());
        assertNotNull(TournamentArena.ringCentre(again, host.player().m_20183_(), TournamentState.Kind.TENKAICHI));
    }

    /** A figure of an earlier lineup kept in the Expo's hall is swept once the hall's entities are loaded, though a
     *  chunk there loads (and is filled) before they do, as on a server started again on the saved world. */
    @Test
    void anEarlierFigureInTheExpoHallIsSweptOnceItsEntitiesLoad() {
        ServerLevel expo = host.server().m_129880_(ExpoLevel.DIMENSION);
        // Whis is placed at 128.5, 103, 88.5 and saved before m_146870_ is called on it, so the
        // copy on disk is the one the reopened server meets.
        Entity whis = MainEntities.MASTER_WHIS.get().m_20615_(expo);
        whis.m_6034_(128.5, 103, 88.5);
        expo.m_7967_(whis);
        host.server().saveAll();
        whis.m_146870_();
        ServerLevel again = new MinecraftServer(host.server().runFolder()).m_129880_(ExpoLevel.DIMENSION);
        // The stand-in's plan is 3 x 3 at the origin; the real one reaches the hall.
        CityPlan.markFilled(again, new ChunkPos(ExpoLevel.ZENO_SPOT));
        // Clears the origin section's mark and posts a chunk load for chunk 0, 0. Running it
        // before and after loadEntities covers a chunk that loads before its entities.
        Runnable originLoads = () -> {
            CityPlan.forgetSection(again, new ChunkPos(0, 0));
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(again.m_6325_(0, 0), again, false));
        };
        originLoads.run();
        again.loadEntities();
        originLoads.run();
        // Passes only if no entity of Whis's m_6095_ with m_213877_ false remains in the reopened
        // level.
        assertTrue(StreamSupport.stream(again.m_8583_().spliterator(), false)
                .noneMatch(e -> e.m_6095_() == whis.m_6095_() && !e.m_213877_()));
    }

    @Test
    void theRingIsFrozenWhileAMatchIsOn() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        // A PvE match against saga_hit must be active after 5 ticks.
        host.run("/cysator test arena pve saga_hit");
        host.run("tick 5");
        assertNotNull(Guard.active());
        BlockPos floor = Guard.active().ring().floor();
        ServerLevel arena = host.player().m_284548_();
        BlockEvent.BreakEvent breaking = new BlockEvent.BreakEvent(arena, floor, arena.m_8055_(floor), host.player());
        // For this cancellable event, post returns true when a listener cancelled the break of the
        // ring floor.
        assertTrue(MinecraftForge.EVENT_BUS.post(breaking));
        // Leaving and ticking 100 end the match, so later tests find no active one.
        host.run("/cysator test arena leave");
        host.run("tick 100");
    }

    @Test
    void aKillingBlowInAV2FightIsADefeatNotADeath() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        host.run("/cysator test arena pve saga_hit");
        // After 100 ticks the match is expected to be in FIGHT.
        host.run("tick 100");
        com.cysator.arena.v2.Match match = Guard.active();
        assertEquals(com.cysator.arena.v2.Match.Phase.FIGHT, match.phase());
        ServerPlayer player = host.player();
        LivingEntity foe = match.b().who().body(player.m_284548_());
        // 1000 damage sourced from the foe's body must leave m_6084_ true and mark the player's
        // side as defeated. 100 more ticks must clear the match.
        player.m_6469_(player.m_269291_().m_269333_(foe), 1000F);
        assertTrue(player.m_6084_());
        assertEquals("defeated", match.a().out());
        host.run("tick 100");
        assertEquals(null, Guard.active());
    }

    @Test
    void anExplosionLeavesTheArenaStanding() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        ServerLevel arena = host.player().m_284548_();
        BlockPos ring = com.cysator.tournament.TournamentArena.ringCentre(arena, host.player().m_20183_(),
                TournamentState.Kind.TENKAICHI);
        ArenaSpawnGuard.remember(arena, ring);
        // Copied into a mutable ArrayList because the listener edits the hit list in place.
        // Afterwards only ring.m_6630_(40) may remain.
        List<BlockPos> hit = new java.util.ArrayList<>(List.of(ring.m_7495_(), ring.m_6630_(40)));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(arena,
                new net.minecraft.world.level.Explosion(arena, null, 0, ring.m_123342_(), 0, 4F), hit, new java.util.ArrayList<>()));
        assertEquals(List.of(ring.m_6630_(40)), hit);
    }

    @Test
    void aKillingBlowInTheOldRingCountsThePlayerOut() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        ServerPlayer player = host.player();
        // A Tenkaichi tournament with one roster fighter on team 0. Up to 20 beats of 20 ticks
        // wait for the FIGHTING phase.
        SparkingNetwork.startTournament("TENKAICHI", true, "EVEN", List.of(), List.of("saga_hit"), List.of(0));
        host.run("tick 1");
        ServerLevel arena = player.m_284548_();
        TournamentState state = TournamentSavedData.of(arena).all().get(0);
        for (int beat = 0; beat < 20 && state.phase() != TournamentState.Phase.FIGHTING; beat++) host.run("tick 20");
        assertEquals(TournamentState.Phase.FIGHTING, state.phase());
        // The foe is whichever side is not the player.
        LivingEntity foe = (LivingEntity) TournamentMatch.bodyOf(state.left().isPlayer() ? state.right() : state.left(), arena);
        player.m_6469_(player.m_269291_().m_269333_(foe), 1000F);
        assertTrue(player.m_6084_());
        // After 1000 damage the player must still pass m_6084_ with m_21223_ at 1F. After 400
        // ticks the tournament must be gone and participant 0 out of the running.
        assertEquals(1F, player.m_21223_());
        host.run("tick 400");
        assertTrue(TournamentSavedData.of(arena).all().isEmpty());
        assertFalse(state.participants().get(0).inTheRunning());
    }

    @Test
    void aFighterKnockedOutWatchesTheRestAndIsPutBackAfter() {
        host.run("/cysator travel arena");
        host.run("tick 40");
        ServerPlayer player = host.player();
        // Three roster fighters plus the player. Participant 0 is the one read as the player
        // below.
        SparkingNetwork.startTournament("TENKAICHI", true, "EVEN", List.of(),
                List.of("saga_hit", "saga_jiren", "saga_u6_cabba"), List.of(0, 0, 0));
        host.run("tick 1");
        ServerLevel ring = player.m_284548_();
        TournamentState state = TournamentSavedData.of(ring).all().get(0);
        TournamentParticipant me = state.participants().get(0);
        // Fights run until the player's own is on; then his foe knocks him out of it.
        for (int beat = 0; beat < 60 && me.inTheRunning(); beat++) {
            host.run("tick 20");
            // Beats outside FIGHTING only pass time. The player's foe hits him for 1000; any other
            // fight ends by calling m_6074_ on the right-hand body.
            if (state.phase() != TournamentState.Phase.FIGHTING) continue;
            if (state.left() == me || state.right() == me) {
                LivingEntity foe = (LivingEntity) TournamentMatch.bodyOf(state.left() == me ? state.right() : state.left(), ring);
                player.m_6469_(player.m_269291_().m_269333_(foe), 1000F);
            } else if (TournamentMatch.bodyOf(state.right(), ring) instanceof LivingEntity other) {
                other.m_6074_();
            }
        }
        // The Tenkaichi ring has no stands: he watches flying, where nothing can hurt him.
        assertEquals(TournamentParticipant.Status.SPECTATOR, me.status());
        // While knocked out, m_20147_ is true and the cysator_watching key is in his persistent
        // data.
        assertTrue(player.m_20147_());
        assertTrue(player.getPersistentData().m_128441_("cysator_watching"));
        // The remaining fights are hurried the same way, for at most 60 beats, until no tournament
        // is left. Then both markers must be cleared.
        for (int beat = 0; beat < 60 && !TournamentSavedData.of(ring).all().isEmpty(); beat++) {
            host.run("tick 20");
            if (state.phase() == TournamentState.Phase.FIGHTING
                    && TournamentMatch.bodyOf(state.right(), ring) instanceof LivingEntity other) other.m_6074_();
        }
        assertTrue(TournamentSavedData.of(ring).all().isEmpty());
        assertFalse(player.getPersistentData().m_128441_("cysator_watching"));
        assertFalse(player.m_20147_());
    }

    @Test
    void aFighterOutOfThePowerTournamentSitsInTheStands() {
        // The Tournament of Power runs in world_of_void, given 200 ticks after travel. The same
        // loop knocks the player out.
        host.run("/cysator travel world_of_void");
        host.run("tick 200");
        ServerPlayer player = host.player();
        SparkingNetwork.startTournament("TOURNAMENT_OF_POWER", true, "EVEN", List.of(),
                List.of("saga_hit", "saga_jiren", "saga_u6_cabba"), List.of(0, 0, 0));
        host.run("tick 1");
        ServerLevel ring = player.m_284548_();
        TournamentState state = TournamentSavedData.of(ring).all().get(0);
        TournamentParticipant me = state.participants().get(0);
        for (int beat = 0; beat < 60 && me.inTheRunning(); beat++) {
            host.run("tick 20");
            if (state.phase() != TournamentState.Phase.FIGHTING) continue;
            if (state.left() == me || state.right() == me) {
                player.m_6469_(player.m_269291_().m_269333_((LivingEntity) TournamentMatch.bodyOf(
                        state.left() == me ? state.right() : state.left(), ring)), 1000F);
            } else if (TournamentMatch.bodyOf(state.right(), ring) instanceof LivingEntity other) {
                other.m_6074_();
            }
        }
        // Out of this tournament he has status STANDS, and his block position equals his seat.
        // abort then clears the state so nothing carries into later tests.
        assertEquals(TournamentParticipant.Status.STANDS, me.status());
        assertEquals(me.seat(), player.m_20183_());
        com.cysator.tournament.TournamentService.abort(state, ring);
        assertTrue(TournamentSavedData.of(ring).all().isEmpty());
    }
}
