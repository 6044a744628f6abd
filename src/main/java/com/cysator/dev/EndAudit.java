/*
 * Drives a scripted audit of how celestial bodies end by feeding a Sink a fixed sequence of timed
 * steps. Each step has an optional shot name, an optional server action run with a player, and a
 * client action. Server actions pick the body of a kind nearest to HOME, move the view to it
 * through AuditServer, and start a pictured or real ending. Client actions set view options and
 * log what each shot must show. The static watched id is the state the steps share: picture and
 * the real destruction set it, and later steps describe or restore that body. Both scripts end by
 * handing the player back through home.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.space.SpaceMaps;
import com.cysator.client.space.end.EndScenes;
import com.cysator.multiverse.CelestialEnd;
import com.cysator.quest.TimeMachine;

import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A scripted visual audit of the end of celestial bodies: world, moon, ringed world and star are ended
 * as pictures, near and far, each shot logged with what it must show; then a moon is destroyed for real
 * and restored.
 */
public final class EndAudit {

    /** The point the bodies are searched around and measured from. */
    private static final Vec3 HOME = new Vec3(-175, 150, 700);

    private EndAudit() {}

    /**
     * The body of the asked kind nearest to the home point, or null when there is none or the space level
     * is missing.
     */
    static DeepSpaceLandmarksPacket.Entry body(ServerPlayer player, int kind) {
        // Returns null early when the space level cannot be found, so callers must check for null
        // before using the body.
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return null;
        DeepSpaceLandmarksPacket.Entry best = null;
        double nearest = Double.MAX_VALUE;
        // Only bodies the search returns within 9000 of HOME are considered, and only those of
        // type 0 with a matching bodyKind get past the filter.
        for (var body : DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, HOME, 9000)) {
            if (body.type() != 0 || body.bodyKind() != kind) continue;
            // Distance is taken from the body's visual centre. The strict less-than keeps the
            // first of two equally near bodies, and an empty or fully filtered list leaves best
            // null.
            double far = GalaxyNavigationService.visualCenter(body).m_82554_(HOME);
            if (far < nearest) { nearest = far; best = body; }
        }
        return best;
    }

    /** The body of the latest picture or real destruction, described in the log. */
    private static long watched;

    /**
     * Starts a pictured ending of the nearest body of the kind, lasting the given seconds. When no
     * body is found or CelestialEnd.picture reports false, only an error is logged and watched
     * keeps the previous body's id, so later still shots describe that body instead.
     */
    private static void picture(ServerPlayer player, int kind, int seconds) {
        var body = body(player, kind);
        if (body == null || !CelestialEnd.picture(player, body, seconds)) { CysaTor.LOGGER.error("[Audit] end: no body of kind {} to show the end of", kind); return; }
        watched = body.id();
        CysaTor.LOGGER.info("[Audit] end: a picture of the end of body {} (kind {}, palette {}, radius {}), {} s long",
                body.id(), kind, body.palette(), Math.round(GalaxyNavigationService.radius(body)), seconds);
    }

    /** A shot with nothing done on the server, logging what it must show and the scene's state. */
    private static void still(Sink sink, int delay, String shot, String shows) {
        // The describe and state calls sit inside the client lambda, so they read the scene when
        // the step runs, not when the script is built.
        sink.step(delay, shot, null, () -> CysaTor.LOGGER.info("[Audit] {} must show: {} | at this step's start: {} | maps {}",
                shot, shows, EndScenes.describe(watched), SpaceMaps.state()));
    }

    /**
     * Queues the whole pictured audit in order: world near and far, moon, ringed world, star near
     * and far, a command-started moon ending, then the former look. Each section first moves the
     * view with AuditServer.watchBody, and kinds 0, 1, 3 and 4 are the world, moon, ringed world
     * and star of the sections' own comments.
     */
    public static void script(Sink sink) {
        // The world's own end, near.
        sink.step(40, null, p -> AuditServer.watchBody(p, 0, 4.2),
                () -> { var o = Minecraft.m_91087_().f_91066_;
                        // gui treats this field as hidden-when-true, so these first shots are
                        // taken with the interface hidden.
                        o.f_92062_ = true;
                        o.m_92157_(CameraType.FIRST_PERSON);
                        // Near sections use 70 for this option and far sections 30; each far
                        // section's value stays until the next near section sets 70 again.
                        o.m_231837_().m_231514_(70);
                        // The upgraded destruction look must stay on for every shot until the
                        // former-look section turns it off.
                        UltraClientConfig.setUpgradeDestruction(true); });
        sink.step(90, "end_world_00", null, () -> CysaTor.LOGGER.info("[Audit] end_world_00 must show: the living world, whole (its maps ready: {})", SpaceMaps.state()));
        sink.step(4, "end_world_01", p -> picture(p, 0, 75),
                () -> CysaTor.LOGGER.info("[Audit] end_world_01 must show: the blow - a point of the lit side whitens, with a glare"));
        // From the picture step at end_world_01, the ticks of the shots up to end_world_17 add to
        // 1464, about 73 seconds at 20 ticks a second. This places the restoration shots near the
        // end of the 75-second picture.
        still(sink, 11, "end_world_02", "the shock front a third of the way round: a white-hot ragged line, scorched ground and embers behind, the living world ahead");
        still(sink, 11, "end_world_03", "the front near the limb, steam over what was sea, the wound glowing where the blow fell");
        still(sink, 14, "end_world_04", "the whole face scorched; the joints of the crust opening from the wound in bright wandering lines");
        still(sink, 14, "end_world_05", "the joints wide open all round, a fine net of cracks over the plates, fire at the limb");
        still(sink, 11, "end_world_06", "the plates lifting: real gaps, the core's light through them, glowing cut faces");
        still(sink, 7, "end_world_07", "the plates stood off the core just before the burst, a light gathering in the body");
        still(sink, 4, "end_world_08", "the flash: the view whited out, rays from the body");
        still(sink, 6, "end_world_09", "the burst: plates flying apart and turning in a ball of fire, a ring of force, the air blown off as a skin, sparks");
        still(sink, 13, "end_world_10", "one second after: dark plates with white-hot cut faces before and in the fire, shards, the ring wide");
        still(sink, 28, "end_world_11", "two and a half seconds after: the fire emptied to rags, pieces spread, dust beginning");
        // The banner shots need the interface visible; gui(false) at end_world_14 hides it again
        // for the plain debris shots.
        sink.step(30, "end_world_12", null, () -> { gui(true);
                CysaTor.LOGGER.info("[Audit] end_world_12 must show: the kit's banner across the upper screen - tag A WORLD IS GONE, the world's name large, 'destroyed by <player>' - over the pieces"); });
        sink.step(60, "end_world_13", null, () ->
                CysaTor.LOGGER.info("[Audit] end_world_13 must show: the banner closed, the same as a card in the notice lane"));
        sink.step(120, "end_world_14", null, () -> { gui(false);
                CysaTor.LOGGER.info("[Audit] end_world_14 must show: thirteen seconds after: pieces cooling (deep red in their cut faces), dust lit from the star's side | {}", EndScenes.describe(watched)); });
        still(sink, 340, "end_world_15", "half a minute after: dark rock pieces, slowly turned, a veil of dust; nothing glows");
        still(sink, 660, "end_world_16", "a minute after: the same field, drifted a little further, the dust thinner");
        // The restoration's own picture.
        still(sink, 135, "end_world_17", "the restoration: the pieces drawn together, a clear cold light growing where the world was");
        still(sink, 17, "end_world_18", "the restoration's flash");
        still(sink, 30, "end_world_19", "the world whole again, the last of the light fading");
        // The same ending seen FROM FAR.
        sink.step(40, null, p -> AuditServer.watchBody(p, 0, 30.0),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30));
        sink.step(60, "end_far_0", null, () -> CysaTor.LOGGER.info("[Audit] end_far_0 must show: the world small in the view, whole"));
        sink.step(34, "end_far_1", p -> picture(p, 0, 16), () -> CysaTor.LOGGER.info("[Audit] end_far_1 must show: the front on the small disc"));
        still(sink, 52, "end_far_2", "the burst from far: a flare with its ring, no whitening of the whole view");
        still(sink, 80, "end_far_3", "the pieces as specks in a little dust");
        // A wait with no shot. After the 16-second far picture (320 ticks) begins, the 52, 80,
        // this 170 and the next move's 40 make 342 ticks, so the next body is watched only after
        // that picture has run out.
        sink.step(170, null, null, () -> {});

        // The MOON, near.
        sink.step(40, null, p -> AuditServer.watchBody(p, 1, 4.4),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(70));
        sink.step(70, "end_moon_0", null, () -> CysaTor.LOGGER.info("[Audit] end_moon_0 must show: the moon, whole"));
        // The moon shots after this add 365 ticks, about 18 seconds, inside the 20-second picture.
        // The 80-tick wait that follows lets the picture finish before the view moves.
        sink.step(7, "end_moon_1", p -> picture(p, 1, 20), () -> CysaTor.LOGGER.info("[Audit] end_moon_1 must show: the blow and the front beginning"));
        still(sink, 13, "end_moon_2", "the front past half the face, no steam, no air at the limb");
        still(sink, 12, "end_moon_3", "joints open, plates beginning to lift (about a dozen plates)");
        still(sink, 9, "end_moon_4", "lifted, just before the burst");
        still(sink, 6, "end_moon_5", "the burst");
        still(sink, 20, "end_moon_6", "a second after: grey pieces, glowing faces, fire");
        still(sink, 120, "end_moon_7", "seven seconds after: cooling pieces in grey dust");
        still(sink, 185, "end_moon_8", "the restoration under way (the pieces coming home)");
        // The ringed world, near.
        sink.step(80, null, null, () -> {});
        sink.step(40, null, p -> AuditServer.watchBody(p, 3, 4.8), () -> {});
        sink.step(80, "end_ringed_0", null, () -> CysaTor.LOGGER.info("[Audit] end_ringed_0 must show: the ringed world, whole"));
        sink.step(20, "end_ringed_1", p -> picture(p, 3, 22), () -> CysaTor.LOGGER.info("[Audit] end_ringed_1 must show: the front running, the rings whole"));
        still(sink, 30, "end_ringed_2", "scorched, the joints opening");
        still(sink, 24, "end_ringed_3", "the plates lifting, the rings still whole round them");
        still(sink, 10, "end_ringed_4", "the burst, the rings beginning to be blown outward");
        still(sink, 50, "end_ringed_5", "pieces and fire two seconds after, the rings wide and thin");
        still(sink, 200, "end_ringed_6", "pieces cooling");
        // The ringed shots plus this wait give 474 ticks after the 22-second (440-tick) picture
        // starts, so it is over before the star is watched.
        sink.step(160, null, null, () -> {});

        // The home star, near.
        sink.step(40, null, p -> AuditServer.watchBody(p, 4, 6.0), () -> {});
        sink.step(90, "end_star_00", null, () -> CysaTor.LOGGER.info("[Audit] end_star_00 must show: the home star, whole"));
        sink.step(30, "end_star_01", p -> picture(p, 4, 48), () -> CysaTor.LOGGER.info("[Audit] end_star_01 must show: the star beginning to swell"));
        // From the picture at end_star_01, the shots up to end_star_13 add 904 ticks, about 45
        // seconds of the 48-second picture, so the restoration shots fall at its end.
        still(sink, 69, "end_star_02", "swollen by a fifth, its surface whitening and convulsing");
        still(sink, 40, "end_star_03", "at its largest, shuddering");
        still(sink, 11, "end_star_04", "falling in on itself: suddenly less than half the size, its corona fallen in with it");
        still(sink, 32, "end_star_05", "the held breath: small, white, still");
        still(sink, 17, "end_star_06", "the flash: the view whited out");
        still(sink, 11, "end_star_07", "a ball of fire, the first of the shells of gas leaving it, rays");
        still(sink, 34, "end_star_08", "two and a half seconds after: two shells of filaments, red and gold outside, blue-green inside");
        sink.step(34, "end_star_09", null, () -> { gui(true);
                CysaTor.LOGGER.info("[Audit] end_star_09 must show: the banner A STAR HAS DIED / its name / destroyed by <player>, over the shells"); });
        sink.step(44, "end_star_10", null, () -> { gui(false);
                CysaTor.LOGGER.info("[Audit] end_star_10 must show: six and a half seconds after: the shells wide, lace against the dark, the hollow hazy | {}", EndScenes.describe(watched)); });
        still(sink, 169, "end_star_11", "fifteen seconds after: the shells past the edge of the view or near it, dimmer");
        still(sink, 399, "end_star_12", "thirty-five seconds after: the faint nebula that stays");
        // The restoration's own picture.
        still(sink, 44, "end_star_13", "the restoration: the shells fallen back towards a light where the star stood");
        still(sink, 17, "end_star_14", "the restoration's flash");
        still(sink, 26, "end_star_15", "the star whole again");
        // The same ending seen FROM FAR.
        sink.step(40, null, p -> AuditServer.watchBody(p, 4, 40.0),
                () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(30));
        sink.step(60, "end_starfar_0", null, () -> CysaTor.LOGGER.info("[Audit] end_starfar_0 must show: the star from forty radii, small"));
        sink.step(204, "end_starfar_1", p -> picture(p, 4, 22), () -> CysaTor.LOGGER.info("[Audit] end_starfar_1 must show: the flash from far"));
        still(sink, 120, "end_starfar_2", "six seconds after, from far: the two shells as a small bright lace ball");
        // The option goes back to 70 here so the near command section does not inherit the far
        // value.
        sink.step(190, null, null, () -> Minecraft.m_91087_().f_91066_.m_231837_().m_231514_(70));

        // The moon's ending begun by the test command, typed by the client player.
        sink.step(40, null, p -> AuditServer.watchBody(p, 1, 4.4), () -> gui(true));
        sink.step(60, "end_command_0", null, () -> {
            var mc = Minecraft.m_91087_();
            // The command is sent only when a client player exists; otherwise the step just logs
            // what the shot must show.
            if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_("cysator test end picture moon 14");
            CysaTor.LOGGER.info("[Audit] end_command_0 must show: the moon's end begun by /cysator test end picture moon 14, the command's answer on the screen"); });
        still(sink, 52, "end_command_1", "the picture the command began, around its burst");
        sink.step(260, null, null, () -> gui(false));

        // The former look, with the client's upgrade option off, switched back on afterwards.
        sink.step(40, null, p -> AuditServer.watchBody(p, 0, 4.2), () -> UltraClientConfig.setUpgradeDestruction(false));
        sink.step(100, "end_former", p -> AuditServer.showDestruction(p, 0),
                () -> CysaTor.LOGGER.info("[Audit] end_former must show: client option space.upgradeDestruction off - the former picture (cracks of light, a flat cloud) a second after its burst"));
        sink.step(520, null, null, () -> UltraClientConfig.setUpgradeDestruction(true));

        // home must stay the last step queued, since it takes the player away from the bodies.
        home(sink);
    }

    /** The moon destroyed for real, then restored. */
    public static void real(Sink sink) {
        // Unlike script, the interface is left shown so the banner and card can appear in the real
        // shots.
        sink.step(40, null, p -> AuditServer.watchBody(p, 1, 4.4),
                () -> { var o = Minecraft.m_91087_().f_91066_;
                        o.f_92062_ = false;
                        o.m_92157_(CameraType.FIRST_PERSON);
                        o.m_231837_().m_231514_(70);
                        UltraClientConfig.setUpgradeDestruction(true); });
        sink.step(100, "endreal_0", null, () -> CysaTor.LOGGER.info("[Audit] endreal_0 must show: the moon, whole"));
        sink.step(30, "endreal_1", p -> {
            // Both the body and the space level must be found. Otherwise the step logs an error
            // and leaves watched as before, so endreal_5 restores whichever body was watched last.
            var body = body(p, 1); var space = p.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
            if (body == null || space == null) { CysaTor.LOGGER.error("[Audit] endreal: no moon"); return; }
            watched = body.id();
            Vec3 c = GalaxyNavigationService.visualCenter(body);
            // reason stays "unreachable" when no entity in the box carries the moon's id, and that
            // is logged as a refusal. The loop stops at the first matching entity.
            String reason = "unreachable";
            // The moon's entity near its visual centre; a null answer from destroy means it began.
            for (var e : space.m_45976_(DeepSpacePlanetEntity.class, new AABB(c, c).m_82400_(64)))
                if (e.getPlanetId() == body.id()) { reason = CelestialEnd.destroy(p, e); break; }
            CysaTor.LOGGER.info("[Audit] endreal: destroying body {} for real: {}", body.id(), reason == null ? "begun" : "REFUSED (" + reason + ")"); },
                () -> CysaTor.LOGGER.info("[Audit] endreal_1 must show: the front on the moon"));
        still(sink, 40, "endreal_2", "the burst (with Noea's own particles and debris about it)");
        still(sink, 80, "endreal_3", "the banner: A MOON IS GONE / its name / destroyed by the audit's player");
        still(sink, 400, "endreal_4", "the remains twenty seconds after, the card long gone");
        // Restoring the destroyed body and sending the moon's state to the players.
        sink.step(80, "endreal_5", p -> { final var level = p.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
                final var saved = DeepSpaceSavedData.get(p.f_8924_.m_129783_());
                final boolean ok = saved.restorePlanet(watched);
                if (level != null) DeepSpaceEvents.ensureHomeSystem(level);
                DeepSpaceNetwork.broadcastMoonState(p.f_8924_, saved.isPlanetDestroyed(5570758461820454209L));
                // The log reports restorePlanet's boolean and how many remains the server still
                // holds once the restore has run.
                CysaTor.LOGGER.info("[Audit] endreal: restored body {}: {}; remains kept by the server now: {}",
                        watched, ok, CelestialEnd.remains(p.f_8924_).size()); },
                () -> CysaTor.LOGGER.info("[Audit] endreal_5 must show: the restoration (pieces drawn together or the flash) - it begins when Noea offers the moon again"));
        still(sink, 60, "endreal_6", "the moon whole again");

        home(sink);
    }

    /**
     * Inverts its argument: shown true clears the field and false sets it, so the field means the
     * interface is hidden.
     */
    private static void gui(boolean shown) { Minecraft.m_91087_().f_91066_.f_92062_ = !shown; }

    /**
     * Rides the player through TimeMachine to "erde" and stages them. Meanwhile the client hides
     * the interface and turns to a third-person front view with the option at 30.
     */
    private static void home(Sink sink) {
        sink.step(40, null, p -> { TimeMachine.ride(p, "erde"); AuditServer.stage(p); },
                () -> { var o = Minecraft.m_91087_().f_91066_;
                        o.f_92062_ = true; o.m_92157_(CameraType.THIRD_PERSON_FRONT); o.m_231837_().m_231514_(30); });
    }

    /**
     * Receives each queued step. ticks is the delay the script gives it, and shot is null for
     * steps that take no shot. server may be null, and client may do nothing. The timings above
     * assume steps are carried out in the order they are queued.
     */
    @FunctionalInterface public interface Sink {
        void step(int ticks, String shot, Consumer<ServerPlayer> server, Runnable client);
    }
}
