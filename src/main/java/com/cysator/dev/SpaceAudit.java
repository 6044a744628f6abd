/*
 * Builds the space audit as a fixed list of steps handed to a Sink. Each step carries a delay, an
 * optional shot name, an action on the server player and a client action. Server actions place the
 * watcher through AuditServer helpers, and client actions change camera settings and log map and
 * sky state beside each shot. The order carries state from step to step: view settings persist
 * until a later step changes them, and the sky-background option is switched off for one shot and
 * back on right after it.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.client.CelestialLighting;
import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.divine.DomainClient;
import com.cysator.client.space.SpaceMaps;
import com.cysator.client.space.SpaceSky;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.quest.TimeMachine;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * The space audit: every kind and palette of body up close, the deep sky from chosen directions
 * (with and without the upgraded sky background), the Grand Map, and the sky of the fourth world
 * of Universe 3 at noon and at night.
 */
public final class SpaceAudit {

    private SpaceAudit() {}

    /** Schedules one audit step: a delay, an optional shot name, an optional server action and a client action. */
    @FunctionalInterface
    public interface Sink {
        void step(int delay, String shot, Consumer<ServerPlayer> server, Runnable client);
    }

    /** Puts the watcher before one body, then takes the shot and logs the state of the world maps. */
    private static void look(Sink shots, String name, int kind, int palette, double radii, float aside) {
        shots.step(30, null, p -> AuditServer.watchBody(p, kind, palette, radii, aside), () -> { });
        shots.step(80, name, null,
                () -> CysaTor.LOGGER.info("[Audit] {}: world maps {}", name, SpaceMaps.state()));
    }

    /**
     * Turns the player toward the largest star (or non-star body) that stands more than a little
     * above the horizon, or straight up if there is none, and logs every body of the sky.
     */
    private static void aimAtSky(boolean star) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        CelestialLighting.State sky = CelestialLighting.state(1f);
        Vec3 want = null;
        float best = 0f;
        StringBuilder seen = new StringBuilder();
        for (CelestialLighting.Body b : sky.bodies()) {
            // Every body is logged before the filter, so the log lists them all even when none
            // qualifies. The elevation is asin of y, clamped to [-1, 1] so asin never receives a
            // value just outside its domain.
            Vec3 look = b.disc().direction();
            seen.append(String.format(Locale.ROOT, " [kind %d palette %d, radius %.1f, %.0f degrees up]",
                    b.entry().bodyKind(), b.entry().palette(), b.radius(),
                    Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, look.f_82480_))))));
            // Only bodies whose star flag matches the argument and whose y exceeds 0.12 (about 6.9
            // degrees up) count. The strict comparison below keeps the first of equal radii, and
            // because best starts at 0, a radius of 0 never wins.
            if (b.disc().star() != star || look.f_82480_ <= 0.12) continue;
            if (b.radius() > best) { best = b.radius(); want = look; }
        }
        if (want == null) {
            // The small z keeps the direction off the exact vertical. It normalises to about (0,
            // 0.9998, 0.02), which gives yaw atan2(0, 0.02) = 0 and a pitch near -89 degrees.
            want = new Vec3(0, 1, 0.02).m_82541_();
            CysaTor.LOGGER.warn("[Audit] bodies: no {} above the horizon of this sky - looking straight up",
                    star ? "star" : "neighbour");
        }
        // Yaw 0 is south, pitch 0 is level.
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-want.f_82479_, want.f_82481_)));
        mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, want.f_82480_)))));
        mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
        mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
        CysaTor.LOGGER.info("[Audit] bodies: the sky has {} bodies, daylight {}:{}",
                sky.bodies().size(), sky.daylight(), seen);
    }

    /** One shot of the deep sky from a fixed watcher position, looking along the given yaw and pitch. */
    private static void sky(Sink shots, String name, float yaw, float pitch) {
        shots.step(40, name, p -> AuditServer.spaceWatcher(p, 1200.5, 150.0, 1800.5, yaw, pitch),
                () -> CysaTor.LOGGER.info("[Audit] {}: the sky is {} (Universe {})", name,
                        SpaceSky.on() ? "DMZ Ultra's" : "Noea's own",
                        DomainClient.here()));
    }

    public static void script(Sink shots) {
        // First person, GUI hidden, field of view 70.
        shots.step(40, null, p -> AuditServer.watchBody(p, 4, 0, 2.6, 0f), () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        });
        // Stars of every palette, at two distances.
        for (int pal = 0; pal < 6; pal++) {
            look(shots, "bodies_star_" + pal, 4, pal, 2.6, 0f);
            look(shots, "bodies_star_" + pal + "_near", 4, pal, 1.5, 0f);
        }
        look(shots, "bodies_star_offaxis", 4, 0, 4.0, 38.0f);
        look(shots, "bodies_star_far", 4, 0, 30.0, 0f);

        // Field of view is narrowed to 30 for the distant bodies_points shot and put back to 70 in
        // a separate step right after that shot.
        shots.step(30, null, p -> AuditServer.watchBody(p, 0, -1, 40.0, 0f), () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.m_231837_().m_231514_(30);
        });

        shots.step(60, "bodies_points", null, () -> { });
        shots.step(10, null, null, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.m_231837_().m_231514_(70);
        });

        // Worlds of every palette, at two distances.
        for (int pal = 0; pal < 6; pal++) {
            look(shots, "bodies_world_" + pal, 0, pal, 3.0, 0f);
            look(shots, "bodies_world_" + pal + "_near", 0, pal, 1.7, 0f);
        }

        // The night side, a moon, gas giants of every palette and a ringed body.
        shots.step(30, null, p -> AuditServer.watchBody(p, 0, 0, -3.0, 0f), () -> { });
        shots.step(80, "bodies_night", null, () -> { });
        look(shots, "bodies_moon", 1, 0, 3.0, 0f);
        for (int pal = 0; pal < 6; pal++) look(shots, "bodies_gas_" + pal, 2, pal, 3.0, 0f);
        look(shots, "bodies_ringed", 3, 2, 3.6, 0f);

        // The deep sky in three directions.
        sky(shots, "bodies_deepsky_heart", -137.4f,  21.5f);
        sky(shots, "bodies_deepsky_band",   131.5f,   2.8f);
        sky(shots, "bodies_deepsky_pole",  -145.6f, -68.3f);
        // The same direction again with the upgraded sky background switched off, then back on.
        shots.step(4, null, null, () -> UltraClientConfig.setUpgradeSkyBackground(false));
        sky(shots, "bodies_deepsky_heart_noea", -137.4f,  21.5f);
        shots.step(4, null, null, () -> UltraClientConfig.setUpgradeSkyBackground(true));

        // Into a pod, with the GUI shown again.
        shots.step(60, null, p -> AuditServer.podPilot(p, true), () -> Minecraft.m_91087_().f_91066_.f_92062_ = false);
        shots.step(20, null, AuditServer::boardPod, () -> { });

        // The Grand Map.
        shots.step(60, "bodies_atlas", null, () -> {
            ScreenAudit.open(new GalaxyMapScreen());
        });

        shots.step(10, null, AuditServer::removePods, () -> { Minecraft.m_91087_().m_91152_(null); });

        // A staff holder in survival, invulnerable for the trip.
        shots.step(20, null, p -> {
            AuditServer.staffHolder(p, 6);
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
        }, () -> { });
        // Travel to the fourth world of Universe 3.
        shots.step(440, null, p -> {
            // The planet at index 3 of Universe 3 is the target. With three or fewer planets the
            // step only logs an error, and the later sky shots run wherever the player already is.
            List<Multiverse.Planet> own = Multiverse.get(p.f_8924_).planets(p.f_8924_, 3);
            if (own.size() > 3) MultiverseService.handle(p, 1, MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 3, own.get(3).id());
            else CysaTor.LOGGER.error("[Audit] bodies: Universe 3 has no fourth world to stand on");
        }, () -> { });
        // Noon, with clear weather.
        shots.step(60, null, p -> {
            CysaTor.LOGGER.info("[Audit] bodies: under the sky of {}", AuditServer.whereabouts(p));
            // 6000 and 18000 are the game's noon and midnight day-time values.
            p.m_284548_().m_8615_(6000);
            p.m_284548_().m_8606_(6000, 0, false, false);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
        });
        // The noon shot aims at the largest star and the night shot at the largest non-star body;
        // each falls back to looking up when nothing qualifies.
        shots.step(30, "bodies_sky_noon", null, () -> aimAtSky(true));
        shots.step(60, null, p -> p.m_284548_().m_8615_(18000), () -> { });
        shots.step(30, "bodies_sky_night", null, () -> aimAtSky(false));

        shots.step(20, null, p -> {
            // Back to noon, vulnerable again, and home to Earth.
            p.m_284548_().m_8615_(6000);
            p.m_20331_(false);
            TimeMachine.ride(p, "erde");
            AuditServer.stage(p);
        }, () -> {
            // Ends on a front third-person camera at field of view 30 and logs the final map
            // state.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
            CysaTor.LOGGER.info(String.format(Locale.ROOT, "[Audit] bodies: done (world maps %s)",
                    SpaceMaps.state()));
        });
    }
}
