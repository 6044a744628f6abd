/*
 * Builds the "look-at" test command. It moves the player as a spectator into the deep-space level,
 * framing either the nearest type-0 body of a chosen kind and optional palette class, or the
 * nearest type-1 entry through "hole". Targets come from
 * DeepSpaceEvents.galaxyBodiesWithoutTreasure. body and hole each compute a camera point and pass
 * it to watch, which saves the player's place through TestKit.keepPlace, switches them to
 * spectator and teleports them facing the target. WATCHED holds the body each player last framed
 * through body; destroy needs that entry, hole and back clear it, and logout drops it.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.CelestialDestructionPacket;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class SpaceBranch {

    /**
     * Search origin whenever the player is not already in space; body also uses it as the fallback
     * star position.
     */
    private static final Vec3 HOME = new Vec3(-175, 150, 700);
    /**
     * An entry's bodyKind is an index into this array, so order matters: index 4, "star", is the
     * kind body treats as a star when placing the camera.
     */
    private static final String[] KINDS = {"world", "moon", "gas", "ringed", "star"};
    /**
     * Filled only by body; destroy reads it, so destroy acts on the last body framed.
     */
    private static final Map<UUID, DeepSpaceLandmarksPacket.Entry> WATCHED = new HashMap<>();

    private SpaceBranch() {
    }

    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> look = Commands.m_82127_("look-at");
        for (int i = 0; i < KINDS.length; i++) {
            // Copies the loop index into an effectively final local so each lambda keeps its own
            // kind.
            int kind = i;
            look.then(Commands.m_82127_(KINDS[i])
                    .executes(context -> body(context.getSource(), TestArgs.self(context), kind, -1))
                    .then(Commands.m_82129_("class", IntegerArgumentType.integer(0, 5))
                            .suggests((context, builder) -> {
                                for (int c = 0; c <= 5; c++) builder.suggest(c);
                                return builder.buildFuture();
                            })
                            .executes(context -> body(context.getSource(), TestArgs.self(context), kind,
                                    IntegerArgumentType.getInteger(context, "class")))));
        }
        // Camera distance defaults to 600 blocks and is limited to 40–4000.
        look.then(Commands.m_82127_("hole")
                .executes(context -> hole(context.getSource(), TestArgs.self(context), 600))
                .then(Commands.m_82129_("distance", IntegerArgumentType.integer(40, 4000))
                        .executes(context -> hole(context.getSource(), TestArgs.self(context),
                                IntegerArgumentType.getInteger(context, "distance")))));
        look.then(Commands.m_82127_("destroy")
                .executes(context -> destroy(context.getSource(), TestArgs.self(context))));
        look.then(Commands.m_82127_("back").executes(context -> {
            ServerPlayer player = TestArgs.self(context);
            List<Component> undone = new ArrayList<>();
            WATCHED.remove(player.m_20148_());
            // WATCHED is cleared first, so destroy stops working even when no saved place exists
            // to restore.
            if (!TestKit.restorePlace(player, undone)) {
                return TestSay.info(context.getSource(), "lookat.back.none");
            }
            TestSay.Reply reply = TestSay.reply(context.getSource()).title(TestSay.Tone.OK, "lookat.back");
            undone.forEach(reply::line);
            return reply.send();
        }));
        root.then(look);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WATCHED.remove(event.getEntity().m_20148_());
    }

    /**
     * Returns null when the space level is not available; every caller checks for that before
     * using it.
     */
    private static ServerLevel space(ServerPlayer player) {
        return player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
    }

    /**
     * keepPlace runs before the mode change and teleport, so the saved place is the player's
     * original one. Yaw and pitch aim from eye height at the target. A target straight along +z
     * gives yaw 0, and one along -x gives atan2(1,0), which is 90°. A target directly above gives
     * pitch -90.
     */
    private static boolean watch(ServerPlayer player, ServerLevel space, Vec3 at, Vec3 look) {
        boolean kept = TestKit.keepPlace(player);
        Vec3 dir = look.m_82546_(at.m_82520_(0, player.m_20192_(), 0));
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        player.m_8127_();
        player.m_143403_(GameType.SPECTATOR);
        player.m_8999_(space, at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        return kept;
    }

    /**
     * Called when body or hole cannot proceed; a missing space level takes precedence over the
     * busy message.
     */
    private static int refuse(CommandSourceStack source, ServerPlayer player) {
        if (space(player) == null) {
            return TestSay.fail(source, "lookat.no_space");
        }
        return TestSay.reply(source).title(TestSay.Tone.FAIL, "busy.title").line(TestKit.busy(player))
                .line(TestSay.text("busy.how", TestSay.test("stop"))).send();
    }

    private static int body(CommandSourceStack source, ServerPlayer player, int kind, int palette) {
        // When a class is given the search radius grows from 9000 to 16000, because the palette
        // filter leaves fewer matches.
        ServerLevel space = space(player);
        if (space == null || TestKit.busy(player) != null) {
            return refuse(source, player);
        }
        Vec3 from = player.m_9236_() == space ? player.m_20182_() : HOME;
        List<DeepSpaceLandmarksPacket.Entry> bodies = DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, from,
                palette < 0 ? 9000.0 : 16000.0);
        DeepSpaceLandmarksPacket.Entry best = null;
        double nearest = Double.MAX_VALUE;
        for (DeepSpaceLandmarksPacket.Entry body : bodies) {
            if (body.type() != 0 || body.bodyKind() != kind || palette >= 0 && body.palette() != palette) continue;
            // Distances are squared. The 1e12 added below equals a million blocks, so the watched
            // body loses to any other match but is still picked when it is the only one.
            double distance = GalaxyNavigationService.visualCenter(body).m_82557_(from);
            DeepSpaceLandmarksPacket.Entry watched = WATCHED.get(player.m_20148_());
            // Push the body already being watched to the back so repeating the command moves on
            if (watched != null && watched.id() == body.id()) {
                distance += 1e12;
            }
            if (distance < nearest) {
                nearest = distance;
                best = body;
            }
        }
        if (best == null) {
            // palette goes into the message arguments even when it is -1; only the message key
            // switches on it.
            return TestSay.reply(source).title(TestSay.Tone.FAIL,
                            palette < 0 ? "lookat.none" : "lookat.none.class", KINDS[kind], palette)
                    .line(palette < 0 ? "lookat.none.why" : "lookat.none.class.why").send();
        }
        Vec3 center = GalaxyNavigationService.visualCenter(best);
        double radius = GalaxyNavigationService.radius(best);
        // Finds the nearest other star (kind 4) to the chosen body, falling back to HOME, so the
        // camera can sit on the star-lit side.
        Vec3 star = HOME;
        double bestStar = Double.MAX_VALUE;
        for (DeepSpaceLandmarksPacket.Entry body : bodies) {
            if (body.type() != 0 || body.bodyKind() != 4 || body.id() == best.id()) continue;
            Vec3 candidate = GalaxyNavigationService.visualCenter(body);
            double distance = candidate.m_82557_(center);
            if (distance < bestStar) {
                bestStar = distance;
                star = candidate;
            }
        }
        Vec3 outward;
        // Stars, or bodies whose nearest star is within 1 block (squared distance below 1), use a
        // fixed direction. Otherwise the unit vector toward the star is offset by (0.75, 0.25,
        // 0.35) and normalized, which tilts the view. The camera then sits at radius × 3.2, or
        // radius × 4 for stars; a planet of radius 100 gets a camera 320 blocks from its centre.
        if (kind == 4 || star.m_82557_(center) < 1) {
            outward = new Vec3(0.55, 0.20, -0.80);
        } else {
            outward = star.m_82546_(center).m_82541_().m_82520_(0.75, 0.25, 0.35);
        }
        Vec3 camera = center.m_82549_(outward.m_82541_().m_82490_(radius * (kind == 4 ? 4 : 3.2)));
        boolean kept = watch(player, space, camera, center);
        // Recorded only after the teleport, so WATCHED always names the body currently framed by
        // body.
        WATCHED.put(player.m_20148_(), best);
        return TestSay.reply(source).title(TestSay.Tone.OK, "lookat.body", KINDS[kind],
                        best.palette(), Math.round(radius))
                .line("lookat.spectator")
                .line(TestSay.text("lookat.how", TestSay.test("look-at " + KINDS[kind]),
                        TestSay.test("look-at destroy"), TestSay.test("look-at back")))
                .lineIf(kept, "place.kept").send();
    }

    private static int hole(CommandSourceStack source, ServerPlayer player, int distance) {
        ServerLevel space = space(player);
        if (space == null || TestKit.busy(player) != null) {
            return refuse(source, player);
        }
        Vec3 from = player.m_9236_() == space ? player.m_20182_() : HOME;
        DeepSpaceLandmarksPacket.Entry best = null;
        double nearest = Double.MAX_VALUE;
        // Holes are the type-1 entries within 12000 blocks, compared by squared distance to their
        // raw x, y and z instead of a visual centre.
        for (DeepSpaceLandmarksPacket.Entry body : DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, from, 12000.0)) {
            if (body.type() != 1) continue;
            double distance2 = from.m_82531_(body.x(), body.y(), body.z());
            if (distance2 < nearest) {
                nearest = distance2;
                best = body;
            }
        }
        if (best == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "lookat.no_hole")
                    .line("lookat.no_hole.why").send();
        }
        Vec3 center = new Vec3(best.x(), best.y(), best.z());
        // The camera stays on the searcher's side of the hole, raised 18° above the horizontal.
        // For distance 600 that is about 570.6 blocks out and 185.4 up.
        Vec3 around = new Vec3(from.f_82479_ - center.f_82479_, 0, from.f_82481_ - center.f_82481_);
        // A searcher within 1 block horizontally of the hole gives no usable direction, so +x is
        // used.
        around = around.m_82556_() < 1 ? new Vec3(1, 0, 0) : around.m_82541_();
        double angle = Math.toRadians(18);
        Vec3 camera = center.m_82520_(around.f_82479_ * Math.cos(angle) * distance,
                Math.sin(angle) * distance, around.f_82481_ * Math.cos(angle) * distance);
        boolean kept = watch(player, space, camera, center);
        // Cleared so destroy cannot target a body framed before this hole view.
        WATCHED.remove(player.m_20148_());
        return TestSay.reply(source).title(TestSay.Tone.OK, "lookat.hole", distance)
                .line("lookat.spectator").line(TestSay.text("lookat.back.how", TestSay.test("look-at back")))
                .lineIf(kept, "place.kept").send();
    }

    private static int destroy(CommandSourceStack source, ServerPlayer player) {
        DeepSpaceLandmarksPacket.Entry body = WATCHED.get(player.m_20148_());
        // Requires both a framed body and the player currently standing in the space level;
        // leaving space by any means disables destroy.
        if (body == null || space(player) == null || player.m_9236_() != space(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "lookat.destroy.none")
                    .line(TestSay.text("lookat.destroy.none.how", TestSay.test("look-at world"))).send();
        }
        Vec3 center = GalaxyNavigationService.visualCenter(body);
        float radius = (float) GalaxyNavigationService.radius(body);
        // The packet is built from the body's visual centre and its radius as a float, together
        // with its id, seed, kind and palette.
        DeepSpaceNetwork.destruction(player, new CelestialDestructionPacket(body.id(), body.seed(),
                center.f_82479_, center.f_82480_, center.f_82481_, radius, body.bodyKind(), body.palette(), 0));
        return TestSay.reply(source).title(TestSay.Tone.OK, "lookat.destroy",
                KINDS[Math.max(0, Math.min(KINDS.length - 1, body.bodyKind()))])
                .line("lookat.destroy.what").send();
    }
}
