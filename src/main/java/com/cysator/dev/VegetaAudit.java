/*
 * Scripts the screenshot audit of Planet Vegeta as an ordered series of steps handed to a Sink,
 * each with a length in ticks, an optional picture name, a server-side staging of the audit's
 * player and a client-side view setup. Server lambdas move and prepare the player and log what the
 * picture must show through say, while client runnables reset the view with world, open screens,
 * or block in await until the server reports a state. Three static fields carry state across
 * steps: scaleBefore is read in the first step and put back in the last, clockBefore is recorded
 * by the first clock call and restored at the end, and askedAt is stamped at the approach so later
 * waits can report their elapsed time. The steps rely on their order, since each builds on the
 * player state the one before left behind.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.multiverse.MultiverseService;
import com.cysator.vegeta.CapitalPlan;
import com.cysator.vegeta.RoyalProving;
import com.cysator.vegeta.VegetaCapital;
import com.cysator.vegeta.VegetaResidents;
import com.cysator.vegeta.VegetaTesting;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The screenshot audit of Planet Vegeta: each step stages the audit's player on the server, sets up
 * the client's view, and names the picture taken of it together with what that picture must show.
 */
public final class VegetaAudit {

    /**
     * Holds only static members and the script, so it is never instantiated.
     */
    private VegetaAudit() {}

    /** One audit step: ticks it lasts, the picture's name (null for none), the server-side staging, the client-side setup. */
    @FunctionalInterface
    public interface Sink { void step(int ticks, String shot, Consumer<ServerPlayer> whenWarm, Runnable whenShown); }

    /** The GUI scale before the audit - put back after the last picture. */
    private static int scaleBefore;

    /** The overworld's day time before the audit first set the clock; -1 while it has not. */
    private static long clockBefore = -1;

    /** When the entry into the planet was asked, to time the waits that follow it. */
    private static long askedAt;

    /**
     * Brings the client to the same plain view before a picture: null is passed to m_91152_ (the
     * same call that opens the galaxy map in the atlas step), f_92062_ is set to the opposite of
     * has_hud, the camera is forced to first person, and 80 is given to an option.
     */
    private static void world(boolean has_hud) {
        var mc = Minecraft.m_91087_();
        mc.m_91152_(null);
        // With has_hud false the flag becomes true; the globe and city views pass false, while
        // steps that must show cards, banners, menus or dialogue pass true.
        mc.f_91066_.f_92062_ = !has_hud;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91066_.m_231837_().m_231514_(80);
    }

    /** Asks the server every 100 ms whether the audit's player has reached {@code what}, until it has or the time is up. */
    private static boolean await(String what, long timeoutMillis, Predicate<ServerPlayer> done) {
        // Blocks the calling client thread, sleeping 100 ms between checks, so a 120_000 ms
        // timeout allows at most about 1200 checks.
        var mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        // Without an integrated server or a local player there is nothing to ask, so the wait
        // fails at once without logging.
        if (server == null || mc.f_91074_ == null) return false;
        // Only the UUID is kept and the server player is looked up afresh inside every check, so
        // each check sees whichever player object the server holds at that moment; a player it
        // cannot find counts as not done.
        UUID id = mc.f_91074_.m_20148_();
        long started = Util.m_137550_();
        while (Util.m_137550_() - started < timeoutMillis) {
            boolean ok = false;
            try {
                // The predicate runs as a task on the server thread and this thread waits up to 60
                // s for its answer; a false or null answer and any failure (logged) count as not
                // done, and the loop simply tries again.
                ok = Boolean.TRUE.equals(server.m_18691_(() -> {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    return player != null && done.test(player);
                }).get(60, TimeUnit.SECONDS));
            } catch (Exception failure) {
                CysaTor.LOGGER.error("[Audit] vegeta: could not ask the server whether {}: {}", what, failure.toString());
            }
            if (ok) {
                long waited = Util.m_137550_() - started;
                // Quick successes stay out of the log; a wait of, say, 2300 ms is logged as
                // "waited 2300 ms".
                if (waited > 500) {
                    CysaTor.LOGGER.info("[Audit] vegeta: waited {} ms until {}.", waited, what);
                }
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                // Puts the interrupt flag back so the caller's thread still sees it, and gives up
                // at once rather than finishing the timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Reports whole seconds by integer division: 120_000 ms is logged as 120 s.
        CysaTor.LOGGER.error("[Audit] vegeta: gave up after {} s waiting until {}.", timeoutMillis / 1000, what);
        return false;
    }

    /**
     * Pairs what the coming picture must show with VegetaTesting's description of the player, so
     * each log line can be checked against its picture.
     */
    private static void say(ServerPlayer player, String what) {
        CysaTor.LOGGER.info("[Audit] vegeta: {} | {}", what, VegetaTesting.describe(player).getString());
    }

    /**
     * Records the original day time only on the first call, because clockBefore stays non-negative
     * afterward; the last step restores that value and resets the record to -1. Values used: 6000
     * for daylight views, 12300 for dusk, 18000 for night.
     */
    private static void clock(ServerPlayer player, long ticks) {
        var world = player.f_8924_.m_129783_();
        if (clockBefore < 0) clockBefore = world.m_46468_();
        world.m_8615_(ticks);
    }

    /**
     * Spectator mode is set before the move so the view can hang in the air or inside buildings; a
     * failed move is only logged and the step still takes its picture.
     */
    private static void watch(ServerPlayer player, String view) {
        player.m_143403_(GameType.SPECTATOR);
        if (!VegetaTesting.go(player, view)) {
            CysaTor.LOGGER.error("[Audit] vegeta: the capital could not be looked at from '{}'.", view);
        }
    }

    /**
     * Places the player at an exact spot and facing in the Vegeta level with zero velocity, so a
     * fixed-spot picture does not drift. When VegetaWorld has no level, nothing changes: neither
     * game mode nor position.
     */
    private static void stand(ServerPlayer player, double x, double y, double z, float yaw, float pitch, GameType mode) {
        var vegeta = VegetaWorld.level(player.f_8924_);
        if (vegeta == null) return;
        player.m_143403_(mode);
        player.m_8999_(vegeta, x, y, z, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        if (mode == GameType.CREATIVE) {
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }

    /** Opens the dialogue of the nearest resident of the given role for the player. */
    private static void talk(ServerPlayer player, int role) {
        QuestNPCEntity npc = VegetaResidents.near(player, role);
        // No resident of that role near the player means no dialogue opens; the picture is still
        // taken, and this error line marks it as wrong.
        if (npc == null) {
            CysaTor.LOGGER.error("[Audit] vegeta: nobody of role {} within reach of the audit's player to talk to.", role);
            return;
        }
        // The dialogue is opened by sending the packet straight to the player's client, without
        // any interaction with the resident; the three lists are empty, the flag is false, and the
        // entity's m_19879_ value travels with the NPC id.
        NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(
                npc.getNpcId(), List.of(), List.of(), List.of(), false, npc.m_19879_()), player);
    }

    /**
     * Hands every step to sink in order; the sink decides when each part runs, and each step
     * depends on the player state the steps before it left.
     */
    public static void script(Sink sink) {
        // Resets the player to a fresh human male character, empties what m_150109_ returns, sets
        // the m_20331_ flag, calls VegetaTesting.forget, stops any Royal Proving and calms the
        // residents, so the run starts from the same state every time.
        sink.step(30, null, p -> {
            AuditServer.character(p, "human", "male", 0);
            AuditServer.stage(p);
            p.m_150109_().m_6211_();
            p.m_20331_(true);
            VegetaTesting.forget(p);
            RoyalProving.stop(p.f_8924_);
            VegetaTesting.calm(p);
            // A closed planet does not stop the audit; every step still runs, and this line warns
            // that the pictures show nothing.
            if (!VegetaWorld.open()) {
                CysaTor.LOGGER.error("[Audit] vegeta: PLANET VEGETA IS NOT PART OF THIS GAME (vegeta.enabled, or NoeaVegetaBodiesMixin did not apply): every picture below is of nothing.");
            }
        }, () -> {
            // Read before any step changes the GUI scale; the last step compares against it.
            scaleBefore = Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();
            world(false);
        });

        // The planet seen from space.
        sink.step(140, "vegeta_globe_far", p -> {
            p.m_143403_(GameType.SPECTATOR);
            // The boolean picks the distance: false for the far globe, true for the near one in
            // the next step.
            VegetaTesting.toPlanet(p, false);
            say(p, "globe_far must show a red-ochre globe ahead, a small grey moon to its right, stars behind");
        }, () -> world(false));
        sink.step(80, "vegeta_globe_near", p -> {
            VegetaTesting.toPlanet(p, true);
            say(p, "globe_near must show the same globe filling a third of the view: red ground, relief, a thin air");
        }, () -> world(false));

        // The atlas entry and the multiverse menu.
        sink.step(50, "vegeta_atlas", p -> say(p, "atlas must show Noea's Galaxy Atlas with a contact named Planet Vegeta (and Vegeta's Moon)"), () -> {
            world(true);
            // world(true) runs first, then the atlas screen is opened; in the reverse order world
            // would clear the screen again.
            Minecraft.m_91087_().m_91152_(new GalaxyMapScreen());
        });
        sink.step(50, "vegeta_multiverse", p -> {
            // Prepares the player with staffHolder(p, 6) and path stage 7 before asking access,
            // which returns null when allowed and a refusal message otherwise.
            AuditServer.staffHolder(p, 6);
            AuditServer.pathStage(p, 7);
            Component denied = MultiverseService.access(
                    p, MultiverseService.Mode.INSIGHT,
                    MultiverseService.Source.STAFF);
            // The menu is opened even after a refusal; the refusal text is then appended to the
            // log instead of halting the audit, and 7 matches the Universe 7 the picture expects.
            MultiverseService.open(
                    p, MultiverseService.Mode.INSIGHT,
                    MultiverseService.Source.STAFF, 7, null);
            say(p, "multiverse must show the Multiverse menu on Universe 7 with Planet Vegeta among its worlds" + (denied == null ? "" : " - BUT THE MENU WAS REFUSED: " + denied.getString()));
        }, () -> Minecraft.m_91087_().m_91152_(null));

        // Back to a fresh character in space near the planet, for the arrival.
        sink.step(100, null, p -> {
            // Path stage 0, a fresh character and VegetaTesting.rebuild set things up so the
            // landing goes through the whole first arrival again, watched in creative from near
            // the planet.
            AuditServer.pathStage(p, 0);
            AuditServer.character(p, "human", "male", 0);
            p.m_150109_().m_6211_();
            VegetaTesting.forget(p);
            VegetaTesting.rebuild(p.f_8924_);
            p.m_143403_(GameType.CREATIVE);
            VegetaTesting.toPlanet(p, true);
        }, () -> world(true));
        // Searches a box grown by 600 around the player's position for planet bodies that
        // VegetaWorld.isBody accepts, and enters through the first one found.
        sink.step(40, "vegeta_approach", p -> {
            // Enter through the planet body in space when there is one; otherwise arrive directly.
            List<DeepSpacePlanetEntity> nearby = p.m_284548_().m_6443_(
                    DeepSpacePlanetEntity.class,
                    new AABB(p.m_20182_(), p.m_20182_()).m_82400_(600.0),
                    entry -> VegetaWorld.isBody(entry.getPlanetId()));
            if (nearby.isEmpty()) {
                CysaTor.LOGGER.error("[Audit] vegeta: Noea has not put Planet Vegeta into space near the audit's player: no landing from space; arriving by word instead.");
                VegetaWorld.arrive(p);
            } else {
                // The player's NoeaDeepSpaceEntryCooldown value in persistent data is zeroed
                // before entry is asked.
                p.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 0);
                DeepSpaceTravel.enterPlanet(p, nearby.get(0));
            }
            say(p, "approach must show Noea's atmosphere entry into the planet beginning");
        }, () -> { world(true); askedAt = Util.m_137550_(); });

        // The wait for the landing field and the landing itself.
        sink.step(30, "vegeta_way", null, () -> {
            // These two steps have no server staging; their client setups block in await, first up
            // to 2 minutes until the wait for the field begins (or the player is already on the
            // planet), then up to 4 minutes for the landing. Times are measured from askedAt, so a
            // landing 45000 ms after the entry was asked logs 45000 ms.
            boolean waiting = await("the traveller waits for the landing field, or stands on it", 120_000,
                    player -> VegetaCapital.waiting(player) || VegetaWorld.isIn(player));
            CysaTor.LOGGER.info("[Audit] vegeta: way must show the notice 'Planet Vegeta - The landing field is being made ready' with its bar, the traveller still in space ({}).",
                    waiting ? "the wait began " + (Util.m_137550_() - askedAt) + " ms after the entry was asked" : "NO WAIT WAS SEEN");
        });
        sink.step(30, "vegeta_landing", null, () -> {
            // Only presence in the Vegeta world counts here, whether or not a wait was seen
            // before.
            boolean down = await("the traveller is set down on Planet Vegeta", 240_000, VegetaWorld::isIn);
            CysaTor.LOGGER.info("[Audit] vegeta: first arrival (the capital taken down first, then raised as in play): {} {} ms after the entry was asked. landing must show the banner 'THE HOME OF THE SAIYANS / Planet Vegeta / Universe 7 - Gravity x10' and the landing card, nothing on anything else.",
                    down ? "set down" : "NOT set down", Util.m_137550_() - askedAt);
        });

        sink.step(100, "vegeta_arrival_view", p -> say(p, "arrival_view must show the avenue from the field's gate: lamps, the plaza, the palace on its rise at its end (land far off may still be rising)"), () -> world(false));
        sink.step(110, "vegeta_capital_air", p -> {
            // The first clock call of the run, so clockBefore records the original day time here.
            clock(p, 6000);
            watch(p, "air");
        }, () -> {
            world(false);
            // Waits up to 5 minutes until VegetaTesting.stands holds and the player is no longer
            // waiting, then asks the server thread for VegetaTesting.raised; with no server the
            // text is "?", and on failure it is the exception's text.
            boolean built = await("all of the capital stands", 300_000, who ->
                    VegetaTesting.stands(who.f_8924_) && !VegetaCapital.waiting(who));
            var game = Minecraft.m_91087_();
            var whole = game.m_91092_();
            String raised;
            try {
                raised = whole == null ? "?" : whole.m_18691_(() -> VegetaTesting.raised().getString()).get(30, TimeUnit.SECONDS);
            } catch (Exception e) { raised = e.toString(); }
            CysaTor.LOGGER.info("[Audit] vegeta: the capital {} {} ms after the entry was asked; the raising: {}. capital_air must show the whole city from the south: the palace on its three-stepped rise, the avenue and the plaza with the crest, domes, the training ground east, the field in front.", built ? "stood whole" : "DOES NOT STAND", Util.m_137550_() - askedAt, raised);
        });
        sink.step(60, "vegeta_palace_front", p -> {
            watch(p, "palace");
            say(p, "palace_front must show the stair, the colonnade, the door under its balcony, the crest on the frontispiece, the towers and the red dome");
        }, () -> world(false));

        sink.step(60, "vegeta_throne_hall", p -> {
            watch(p, "throne");
            say(p, "throne_hall must show the carpet between the columns and banners to the dais, the throne, the crest behind it");
        }, () -> world(false));

        sink.step(60, "vegeta_pod_field", p -> {
            watch(p, "fieldview");
            say(p, "pod_field must show rows of white pods in their cradles, the lane, the launch ring, the gate's pylons, the control tower");
        }, () -> world(false));

        sink.step(60, "vegeta_training_ground", p -> {
            watch(p, "ringview");
            say(p, "training_ground must show the ring of sand in its low wall, pillars and fires, the stands, the weights");
        }, () -> world(false));

        // The city by day, at dusk, at night and under the full moon.
        sink.step(60, "vegeta_street_day", p -> { watch(p, "street"); say(p, "street_day must show the avenue at eye level by day: domed houses, lamps, the plaza, an orange sky with a large soft sun"); }, () -> world(false));
        // Yaw 90 faces west toward the low sun and pitch -8 tilts the view slightly up.
        sink.step(60, "vegeta_sky_dusk", p -> { clock(p, 12300); stand(p, 0.5, 72.1, 30.5, 90f, -8f, GameType.SPECTATOR); say(p, "sky_dusk must show the sun low in the west in a burning orange haze over the domes"); }, () -> world(false));
        // The clock stays at 18000 for the full-moon and night-capital steps that follow, since
        // they do not set it.
        sink.step(60, "vegeta_street_night", p -> { clock(p, 18000); watch(p, "street"); say(p, "street_night must show the same street at night: lamps and windows lit, a dark maroon sky with stars"); }, () -> world(false));
        // Yaw 180 faces north and pitch -78 looks almost straight up, at the moon overhead.
        sink.step(40, "vegeta_sky_full_moon", p -> { stand(p, 80.5, 72.1, -1.5, 180f, -78f, GameType.SPECTATOR); say(p, "sky_full_moon must show the full moon overhead: wide, bright, ringed, its seas on it"); }, () -> world(false));

        sink.step(60, "vegeta_capital_night", p -> { watch(p, "air"); say(p, "capital_night must show the city's outline in lights: the beacons round its edge, the avenue's lamps, the palace's dome"); }, () -> world(false));

        // The residents at the field's gate and in the throne hall.
        sink.step(120, null, p -> { clock(p, 6000); stand(p, 0.5, 72.1, 68.5, 0f, 4f, GameType.CREATIVE); }, () -> world(false));
        // The step before, without a picture, set daylight and stood the player in creative at the
        // gate 120 ticks ahead of this picture.
        sink.step(30, "vegeta_residents_gate", p -> say(p, "residents_gate must show two Saiyan warriors at the field's gate and Raditz beyond them, right way up, the right size"), () -> world(false));
        // Stands 9 blocks south of CapitalPlan.AUDIENCE (z + 9.5 against z + 0.5), facing north at
        // yaw 180, so AUDIENCE lies ahead; the half-block offsets centre the player on a block.
        sink.step(120, null, p -> stand(p, CapitalPlan.AUDIENCE.x() + 0.5, CapitalPlan.AUDIENCE.y() + 0.1, CapitalPlan.AUDIENCE.z() + 9.5, 180f, 0f, GameType.SPECTATOR), () -> world(false));
        sink.step(30, "vegeta_residents_hall", p -> say(p, "residents_hall must show the Prince before the throne and two warriors either side of the carpet"), () -> world(false));

        sink.step(50, "vegeta_throne_deed", p -> {
            // Stands on the AUDIENCE point itself in creative, where the picture expects the
            // hall's first-visit card or chronicle line.
            stand(p, CapitalPlan.AUDIENCE.x() + 0.5, CapitalPlan.AUDIENCE.y() + 0.1, CapitalPlan.AUDIENCE.z() + 0.5, 180f, 0f, GameType.CREATIVE);
            say(p, "throne_deed must show the first time in the hall told: the chronicle's line, or the card 'THE THRONE HALL / You stand in the throne hall of Planet Vegeta'");
        }, () -> world(true));
        // The dialogue screens of Prince Vegeta and, at night, Nappa.
        sink.step(40, "vegeta_dialogue_prince", p -> { talk(p, 0); say(p, "dialogue_prince must show DragonMineZ' dialogue 'Prince Vegeta' with his line and, left of it, Royal Proving and Spar"); }, () -> {});
        // Night is set before going to "nappa", because the expected dialogue lists Great Ape
        // Night as lit.
        sink.step(120, null, p -> { clock(p, 18000); VegetaTesting.go(p, "nappa"); p.m_143403_(GameType.CREATIVE); }, () -> world(true));
        // Role numbers are as VegetaResidents.near takes them: 0 for the prince's picture, 1 for
        // Nappa's.
        sink.step(40, "vegeta_dialogue_nappa", p -> { talk(p, 1); say(p, "dialogue_nappa must show 'Nappa' with his line and Begin Proving, Great Ape Night (lit: the moon is full) and Spar"); }, () -> {});
        // The Royal Proving: granted in the hall, fought in the ring.
        sink.step(40, "vegeta_proving_granted", p -> {
            // Back to daylight, and VegetaTesting.grant(p, false) runs before RoyalProving.ask so
            // the prince can grant the proving.
            clock(p, 6000);
            VegetaTesting.grant(p, false);
            stand(p, CapitalPlan.AUDIENCE.x() + 0.5, CapitalPlan.AUDIENCE.y() + 0.1, CapitalPlan.AUDIENCE.z() + 0.5, 180f, 0f, GameType.CREATIVE);
            RoyalProving.ask(p);
            say(p, "proving_granted must show the banner 'THE PRINCE GRANTS IT / The Royal Proving / Fought on the training ground - ask Nappa'");
        }, () -> world(true));
        sink.step(40, "vegeta_proving_begin", p -> {
            VegetaTesting.go(p, "ring");
            // Survival mode and the m_20331_ flag are set before beginProving; a refusal is
            // appended to the log, not thrown.
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            Component refused = VegetaTesting.beginProving(p);
            say(p, "proving_begin must show the banner 'NAPPA CALLS IT / The Royal Proving / 5 ranks - Matched to you', the challenger in the ring's west"
                    + (refused == null ? "" : " - BUT IT WAS REFUSED: " + refused.getString()));
        }, () -> world(true));
        // Steps with empty staging and setup only let the fight run for their ticks before the
        // picture; the short step after each logs what that picture showed.
        sink.step(150, "vegeta_proving_rank1", p -> {}, () -> {});
        sink.step(5, null, p -> say(p, "proving_rank1 showed four Low-Class Warriors in the ring's east and the card 'ROYAL PROVING - RANK 1 OF 5 / Low-Class Warriors - 4 still stand'"), () -> {});
        sink.step(30, "vegeta_proving_rank1_passed", p -> {
            // The count from VegetaTesting.fell is logged next to the expected card.
            int fell = VegetaTesting.fell(p.f_8924_);
            say(p, "proving_rank1_passed must show the card 'Low-Class Warriors - passed' with '+N TP' and 'Next: The Guard' (" + fell + " fell)");
        }, () -> {});
        // Ranks 2 to 4 are only waited through and logged.
        for (int rank = 2; rank <= 4; rank++) {
            // The loop variable is copied into an effectively final local so the lambda can
            // capture it; each rank takes 125 + 10 ticks, 405 ticks for ranks 2 to 4.
            int number = rank;
            sink.step(125, null, p -> {}, () -> {});
            sink.step(10, null, p -> say(p, "rank " + number + " stood; " + VegetaTesting.fell(p.f_8924_) + " fell"), () -> {});
        }
        sink.step(150, "vegeta_proving_general", p -> {}, () -> {});
        sink.step(5, null, p -> say(p, "proving_general showed Nappa himself in the ring, his place at the gate empty, the card 'RANK 5 OF 5 / The General - one still stands'"), () -> {});
        sink.step(35, "vegeta_proving_result", p -> {
            int fell = VegetaTesting.fell(p.f_8924_);
            say(p, "proving_result must show the banner 'THE ROYAL PROVING / All Five Ranks Passed / +N TP - The General has fallen' (" + fell + " fell)");
        }, () -> {});
        // The guard roused in the avenue.
        sink.step(60, null, p -> {
            // Daylight is still on from the proving; the player stands in the avenue in survival,
            // facing north.
            stand(p, 3.5, 72.1, 46.5, 180f, 2f, GameType.SURVIVAL);
            p.m_20331_(true);
        }, () -> world(true));
        sink.step(50, "vegeta_guard_roused", p -> {
            // provoke reports whether a guard was roused; false only adds a warning to the log
            // line.
            boolean roused = VegetaTesting.provoke(p);
            say(p, "guard_roused must show Saiyan fighters closing on the player in the avenue and the card 'THE GUARD IS ROUSED'" + (roused ? "" : " - BUT NO GUARD WAS ROUSED"));
        }, () -> {});

        // Great Ape Night in the ring; the roused guard is calmed first.
        sink.step(40, null, p -> {
            VegetaTesting.calm(p);
            clock(p, 18000);
            VegetaTesting.go(p, "ring");
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            // Night (18000) is set before asking, and a refusal message is appended to the log
            // line.
            Component refused = VegetaTesting.beginMoon(p);
            say(p, "great ape night asked" + (refused == null ? "" : " - BUT IT WAS REFUSED: " + refused.getString()));
        }, () -> world(true));
        sink.step(150, "vegeta_great_ape", p -> {}, () -> {});
        sink.step(5, null, p -> say(p, "great_ape showed a Great Ape in the ring under the full moon and the card 'GREAT APE NIGHT / The Great Ape - one still stands'"), () -> {});

        // Back to the overworld, with the clock and the GUI scale as they were.
        sink.step(30, null, p -> {
            // Undoes the run's world changes: proving stopped, residents calmed,
            // VegetaTesting.forget called, and the day time restored only if clock ever recorded
            // it.
            RoyalProving.stop(p.f_8924_);
            VegetaTesting.calm(p);
            VegetaTesting.forget(p);
            if (clockBefore >= 0) {
                p.f_8924_.m_129783_().m_8615_(clockBefore);
                clockBefore = -1;
            }
            p.m_20331_(true);
            p.m_143403_(GameType.CREATIVE);
            // Leaves the player in creative at a fixed spot in the world returned by m_129783_,
            // the same world clock and the restore act on.
            p.m_8999_(p.f_8924_.m_129783_(), 8.5, 200, 8.5, 180f, 0f);
            AuditServer.stage(p);
        }, () -> {
            world(true);
            // the GUI scale leaves the way it arrived
            var mc = Minecraft.m_91087_();
            // Compares against scaleBefore from the first step; when they are equal nothing is
            // touched, otherwise the old scale is set and m_5741_ is called.
            if (mc.f_91066_.m_231928_().m_231551_() != scaleBefore) { mc.f_91066_.m_231928_().m_231514_(scaleBefore); mc.m_5741_(); }
        });
    }
}
