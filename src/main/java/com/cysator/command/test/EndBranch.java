package com.cysator.command.test;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.civilization.PlanetCivilization;
import com.cysator.command.TestCommands;
import com.cysator.multiverse.CelestialEnd;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Test commands for the END: picture a celestial body, destroy it, restore it, list the remains,
 * and run the self-test of the civilizations that regrow on restored planets.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class EndBranch {

    private static final Vec3 HOME = new Vec3(-175.0D, 150.0D, 700.0D);
    /**
     * Used as the viewpoint when the player is not in the space level, and as the fallback sun
     * position when no other star is found.
     */
    private static final String[] KINDS = {"world", "moon", "ringed", "star"};
    /**
     * Parallel to KINDS: the name at index i selects body kind NOEA_KINDS[i], so "star" maps to
     * kind 4, the kind the sun search in picture treats as a star.
     */
    private static final int[] NOEA_KINDS = {0, 1, 3, 4};

    /** The body each player was last shown, so DESTROY knows its target. */
    private static final Map<UUID, DeepSpaceLandmarksPacket.Entry> SHOWN = new HashMap<>();
    /** The body each player last darkened, so RESTORE has something to bring back. */
    private static final Map<UUID, Long> DESTROYED = new HashMap<>();

    private EndBranch() {}

    /**
     * Every picture kind gets two forms: without an argument it runs for 45 seconds for a star and
     * 40 for the rest, and with an argument it takes seconds in the range 12 to 600.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("end");
        var picture = Commands.m_82127_("picture");
        for (int i = 0; i < KINDS.length; i++) {
            // A final copy of the loop index, so each lambda keeps its own kind instead of the
            // loop's final value.
            final int which = i;
            var kind = Commands.m_82127_(KINDS[i])
                    .executes(c -> picture(c.getSource(), TestArgs.self(c), which,
                            NOEA_KINDS[which] == 4 ? 45 : 40));
            kind.then(Commands.m_82129_("seconds", IntegerArgumentType.integer(12, 600))
                    .executes(c -> picture(c.getSource(), TestArgs.self(c), which,
                            IntegerArgumentType.getInteger(c, "seconds"))));
            picture.then(kind);
        }
        root.then(picture);

        // The confirm is the point: "destroy" on its own does nothing, so a typo cannot blank a world.
        root.then(Commands.m_82127_("destroy")
                .then(Commands.m_82127_("confirm")
                        .executes(c -> destroy(c.getSource(), TestArgs.self(c)))));
        root.then(Commands.m_82127_("restore")
                .executes(c -> restore(c.getSource(), TestArgs.self(c))));
        root.then(Commands.m_82127_("remains")
                .executes(c -> remains(c.getSource())));
        root.then(Commands.m_82127_("civilization")
                .executes(c -> civilization(c.getSource())));

        // The whole end branch sits under "cysator test" and is only offered to sources that pass
        // TestCommands.TESTERS.
        event.getDispatcher().register(Commands.m_82127_("cysator")
                .then(Commands.m_82127_("test").requires(TestCommands.TESTERS)
                        .then(root)));
    }

    /**
     * Clears both per-player maps so they do not grow without bound and a returning player cannot
     * destroy or restore a stale target.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOWN.remove(event.getEntity().m_20148_());
        DESTROYED.remove(event.getEntity().m_20148_());
    }

    /**
     * Finds the nearest matching body, puts the player in spectator at a computed camera point
     * facing it, and remembers the body in SHOWN for destroy. CelestialEnd.picture then runs
     * through TestKit.later with a delay of 50.
     */
    private static int picture(CommandSourceStack source, ServerPlayer player, int which, int seconds) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) return TestSay.fail(source, "lookat.no_space");
        if (TestKit.busy(player) != null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "busy.title")
                    .line(TestKit.busy(player)).line(TestSay.text("busy.how", TestSay.test("stop"))).send();
        }
        int kind = NOEA_KINDS[which];
        // From where the player is in space, or from home.
        Vec3 from = player.m_9236_() == space ? player.m_20182_() : HOME;
        // Only bodies within 9000 of the starting point are considered.
        var galaxy = DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, from, 9000.0D);

        DeepSpaceLandmarksPacket.Entry target = null;
        double best = Double.MAX_VALUE;
        for (var body : galaxy) {
            // Only entries of type 0 whose kind matches are candidates; the smallest distance
            // wins, and on a tie the first one found is kept.
            if (body.type() != 0 || body.bodyKind() != kind) continue;
            double d = GalaxyNavigationService.visualCenter(body).m_82557_(from);
            if (d < best) {
                best = d;
                target = body;
            }
        }
        if (target == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "lookat.none", KINDS[which])
                    .line("lookat.none.why").send();
        }

        Vec3 c = GalaxyNavigationService.visualCenter(target);
        double radius = GalaxyNavigationService.radius(target);
        // Put yourself on the sunlit side: between the body and the nearest star, so the day
        // hemisphere faces the camera and the shot actually reads.
        Vec3 sun = HOME;
        double sunD = Double.MAX_VALUE;
        // Finds the star nearest the target, skipping the target itself so a star never lights
        // itself; if there is none, sun stays at HOME.
        for (var body : galaxy) {
            if (body.type() != 0
                    || body.bodyKind() != 4 || body.id() == target.id()) continue;
            Vec3 o = GalaxyNavigationService.visualCenter(body);
            double d = o.m_82557_(c);
            if (d < sunD) {
                sunD = d;
                sun = o;
            }
        }
        // A star, or a body with no other star to light it, is viewed from a fixed side.
        Vec3 light = kind != 4 && !(sun.m_82557_(c) < 1.0D)
                ? sun.m_82546_(c).m_82541_().m_82520_(0.75D, 0.25D, 0.35D) : new Vec3(0.55D, 0.2D, -0.8D);
        // Camera distance scales with the body's radius: a body of radius 20 gives 88 for a moon
        // or world and 120 for a star.
        Vec3 dir = light.m_82541_().m_82490_(radius * (kind == 4 ? 6.0D : 4.4D));
        // Camera height is kept between 8 and 300.
        double y = Math.max(8.0D, Math.min(300.0D, c.f_82480_ + dir.f_82480_));
        Vec3 eye = new Vec3(c.f_82479_ + dir.f_82479_, y, c.f_82481_ + dir.f_82481_);
        // Called before the player is moved; its result only decides whether the place.kept line
        // is added to the reply.
        boolean keptPlace = TestKit.keepPlace(player);
        // Aim the head at the body's centre.
        Vec3 look = c.m_82546_(eye.m_82520_(0.0D, player.m_20192_(), 0.0D));
        // Example: look (0, 0, 10) gives yaw 0, and look (-10, 0, 0) gives yaw 90. Pitch is
        // negated, so for look (0, 10, 10) the pitch is -45 and the player faces upward.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        // Off any seat first, then spectator, then across.
        player.m_8127_();
        player.m_143403_(GameType.SPECTATOR);
        player.m_8999_(space, eye.f_82479_, eye.f_82480_, eye.f_82481_, yaw, pitch);
        // Zeroes motion so the player holds still at the camera point.
        player.m_20256_(Vec3.f_82478_);

        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        SHOWN.put(player.m_20148_(), target);
        // An effectively final copy is needed for the delayed lambda.
        DeepSpaceLandmarksPacket.Entry shown = target;
        TestKit.later(player, 50, p -> CelestialEnd.picture(p, shown, seconds));
        return TestSay.reply(source).title(TestSay.Tone.OK, "end.picture", KINDS[which], seconds)
                .line("end.picture.what")
                .line(TestSay.text("end.picture.how", TestSay.test("end destroy confirm"),
                        TestSay.test("look-at back")))
                .lineIf(keptPlace, "place.kept")
                .send();
    }

    /** The body entity actually in the world - what DESTROY has to reach. */
    private static DeepSpacePlanetEntity entityOf(ServerLevel space, DeepSpaceLandmarksPacket.Entry body) {
        // Searches a box that reaches 96 in every direction from the centre and returns the first
        // live entity with the body's id, or null if none is found.
        Vec3 c = GalaxyNavigationService.visualCenter(body);
        // Searched within 96 blocks of the body's centre.
        for (DeepSpacePlanetEntity e : space.m_45976_(DeepSpacePlanetEntity.class,
                new AABB(c, c).m_82400_(96.0D))) {
            if (e.getPlanetId() == body.id() && !e.m_213877_()) return e;
        }
        return null;
    }

    /**
     * Works only after a picture and only while the player is still in the space level. A null
     * from CelestialEnd.destroy means success; any other string becomes the suffix of the failure
     * message keys.
     */
    private static int destroy(CommandSourceStack source, ServerPlayer player) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        var body = SHOWN.get(player.m_20148_());
        if (space == null || body == null || player.m_9236_() != space) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "end.destroy.none")
                    .line(TestSay.text("end.destroy.none.how", TestSay.test("end picture moon"))).send();
        }
        // Protected worlds are never destroyed.
        if (CanonicalSolarSystem.isProtectedWorld(body.id())) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "end.destroy.protected")
                    .line("end.destroy.protected.why").send();
        }
        var e = entityOf(space, body);
        // A missing entity is reported with the same message path as a refusal, under the key
        // "unreachable".
        String refused = e == null ? "unreachable" : CelestialEnd.destroy(player, e);
        if (refused != null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "end.destroy." + refused)
                    .line("end.destroy." + refused + ".why").send();
        }
        // Overwrites any earlier entry, so restore can only bring back the body this player
        // destroyed most recently.
        DESTROYED.put(player.m_20148_(), body.id());
        TestKit.changed(player, "end");
        return TestSay.reply(source).title(TestSay.Tone.OK, "end.destroyed",
                        CelestialEnd.nameOf(player.f_8924_, body.id(), body.bodyKind()))
                .line("end.destroyed.what")
                .line(TestSay.text("end.destroyed.how", TestSay.test("end restore"))).send();
    }

    /**
     * Needs a recorded id that the saved data still marks as destroyed, so a body restored by
     * other means is reported as nothing to restore.
     */
    private static int restore(CommandSourceStack source, ServerPlayer player) {
        Long id = DESTROYED.get(player.m_20148_());
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.f_8924_.m_129783_());
        if (id == null || !saved.isPlanetDestroyed(id)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "end.restore.none")
                    .line(TestSay.text("end.restore.none.how", TestSay.test("end destroy confirm"))).send();
        }
        boolean restored = saved.restorePlanet(id);
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // Canonical bodies also re-run ensureHomeSystem on the space level, and only when the
        // restore succeeded.
        if (restored && space != null && CanonicalSolarSystem.isCanonical(id)) DeepSpaceEvents.ensureHomeSystem(space);
        // This broadcast runs whether or not the restore succeeded, sending the destroyed state of
        // that one fixed id.
        DeepSpaceNetwork.broadcastMoonState(player.f_8924_, saved.isPlanetDestroyed(5570758461820454209L));
        // On failure the DESTROYED entry is kept, so the command can be tried again.
        if (!restored) return TestSay.fail(source, "end.restore.failed");
        DESTROYED.remove(player.m_20148_());
        return TestSay.reply(source).title(TestSay.Tone.OK, "end.restored").line("end.restored.what").send();
    }

    /**
     * Runs the civilizations' self-test (buildings raised and taken down on a scratch platform of
     * the planet surface, a record saved and read back, an inhabitant made) and shows its verdict.
     */
    private static int civilization(CommandSourceStack source) {
        String found = PlanetCivilization.selfTest(source.m_81377_());
        return TestSay.reply(source).title(found.startsWith("ok") ? TestSay.Tone.OK : TestSay.Tone.FAIL,
                "end.civilization").line(Component.m_237113_(found)).send();
    }

    /**
     * Lists at most eight remains. With 11 remains, the ninth pass finds shown already at 8, adds
     * a "more" line with 3, and stops.
     */
    private static int remains(CommandSourceStack source) {
        var all = CelestialEnd.remains(source.m_81377_());
        if (all.isEmpty()) return TestSay.info(source, "end.remains.none");
        var reply = TestSay.reply(source).title(TestSay.Tone.INFO, "end.remains", all.size());
        int shown = 0;
        for (var r : all) {
            if (shown++ >= 8) {
                reply.line("end.remains.more", all.size() - 8);
                break;
            }
            // An empty destroyer is shown as "?", and coordinates are rounded to whole numbers.
            reply.line("end.remains.line", r.name(),
                    r.destroyer().isEmpty() ? "?" : r.destroyer(),
                    Math.round(r.x()), Math.round(r.y()), Math.round(r.z()));
        }
        return reply.send();
    }
}
