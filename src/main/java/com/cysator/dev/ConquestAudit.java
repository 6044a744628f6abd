/*
 * Runs a scripted screenshot audit of the conquest feature. `script` feeds a long, fixed series of
 * steps to a `Sink`. Each step gives a tick count, an optional capture label, work for the server
 * player and work for the client. The steps set up the player and a first-person view, travel to a
 * planet, and capture HUD plates, ribbons, cards, props and effects through `Conquest`'s test
 * hooks. They then run live campaigns of three kinds, placing the camera with `watch`, `aim`,
 * `lookAhead` and `plateau`. Static state (`SHOWN` and `moon`) carries between steps, so the steps
 * only work in the order given.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.UltraClientConfig;
import com.cysator.client.conquest.ConquestFx;
import com.cysator.command.PlayerSwitches;
import com.cysator.conquest.Campaign;
import com.cysator.conquest.Conquest;
import com.cysator.conquest.ConquestData;
import com.cysator.conquest.ConquestPropEntity;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.quest.TimeMachine;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** The planetfall screen audit: the plates, the act ribbons, the tracker, the card, the world's stones. */
public final class ConquestAudit {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private ConquestAudit() {}

    /** Set the game's GUI scale (0 = auto) and let Minecraft re-run its fit. */
    private static void scale(int guiScale) {
        // `scale` runs inside client-work lambdas of the script, where the `Minecraft` instance is
        // reachable. `0` is used at the end of each scaled section to go back to the automatic
        // fit.
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        mc.m_5741_();
    }

    /**
     * `Long.MIN_VALUE` from `planetOf` is treated as "not on a planet", and gives null without
     * asking `Conquest` for a campaign. Every caller in the script checks the result for null
     * before reading `foes`, `sites`, `champion` or `act()`.
     */
    private static Campaign campaign(ServerPlayer p) {
        long planet = Conquest.planetOf(p);
        return planet == Long.MIN_VALUE ? null : Conquest.campaign(p.f_8924_, planet);
    }

    /** Face the player onto {@code target} from {@code dist} blocks out at {@code fromAngle} around it,
     *  looking at a point {@code height} above it, standing on the ground there - so a fight can be watched from outside. */
    private static void watch(ServerPlayer p, Vec3 target, double dist, double height, double fromAngle) {
        // The camera spot is a point on a horizontal circle of radius `dist` around the target.
        // For example, `dist` 9 and `fromAngle` 0.6 give about 7.43 added to x and 5.08 added to
        // z.
        ServerLevel sl = p.m_284548_();
        double x = target.f_82479_ + Math.cos(fromAngle) * dist;
        double z = target.f_82481_ + Math.sin(fromAngle) * dist;
        // The heightmap is sampled at the block column under the computed spot, so the player is
        // set on top of whatever stands there rather than at the target's height.
        int floor = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        // If the heightmap gives nothing above `m_141937_() + 1`, the spot has no usable floor,
        // and the target's own y is used instead.
        double y = floor <= sl.m_141937_() + 1 ? target.f_82480_ : floor;
        double dx = target.f_82479_ - x;
        // The vertical gap is taken from `y` plus the offset from `m_20192_()` up to `height`
        // above the target. So a positive `height` tilts the view up from the target's feet.
        double dy = (target.f_82480_ + height) - (y + p.m_20192_());
        double dz = target.f_82481_ - z;
        // The yaw is 0 when the target lies straight along +z, and grows as it swings toward -x.
        // In the 0.6 example, dx is -7.43 and dz is -5.08, so the yaw comes out near 124.4
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The pitch is negated so a target above the viewer gives a negative pitch. The horizontal
        // distance forms the other side of the angle, so height alone never flips the yaw.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.m_8999_(sl, x, y, z, yaw, pitch);
    }

    /** Tip the head to {@code pitch} without moving. */
    private static void lookAhead(ServerPlayer p, float pitch) {
        // Position and yaw are passed back unchanged, so only the pitch moves. In the script,
        // negative values tip the head up to the sky and 4 brings it back almost level.
        p.m_8999_(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), pitch);
    }

    /** Where the power ball's moon hangs; set by the power-ball steps and looked at by the next ones. */
    private static Vec3 moon = Vec3.f_82478_;

    /** The angle round the champion that the camera watches him from in the Saiyan power-ball steps. */
    private static final double MOON_SIDE = Math.atan2(44, -34);

    /** Turn the head to look at a point in the world. */
    private static void aim(ServerPlayer p, Vec3 target) {
        // `aim` works like `watch`, except the player stays put. The vector runs from the player's
        // position (with `m_20188_()` for the vertical start) to the target, and only yaw and
        // pitch are replaced.
        double dx = target.f_82479_ - p.m_20185_();
        double dy = target.f_82480_ - p.m_20188_();
        double dz = target.f_82481_ - p.m_20189_();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.m_8999_(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), yaw, pitch);
    }

    /** The first living foe of the campaign in the duellist role (2), or null when there is none. */
    private static LivingEntity duellist(ServerPlayer p) {
        // A campaign is needed to find its foes, so with no planet or campaign this falls straight
        // through to null.
        Campaign c = campaign(p);
        if (c != null) {
            // The search keeps `c.foes`' own iteration order and returns the first entry that
            // matches. So when several role-2 foes live, which one is picked depends on the map's
            // ordering.
            for (var e : c.foes.entrySet()) {
                // A foe must have role 2, resolve through `m_8791_` to a `LivingEntity`, and pass
                // `m_6084_()`. A UUID that resolves to nothing, or to a non-living entity, is
                // skipped rather than returned.
                if (e.getValue().role == 2
                        && p.m_284548_().m_8791_(e.getKey()) instanceof LivingEntity l && l.m_6084_()) {
                    return l;
                }
            }
        }
        return null;
    }

    /** The campaign's champion, or null. */
    private static Entity champion(ServerPlayer p) {
        Campaign c = campaign(p);
        // The result is null when there is no campaign, when the campaign has no champion UUID, or
        // when the lookup by that UUID finds nothing. Every caller checks for null before using
        // it.
        return c == null || c.champion == null ? null : p.m_284548_().m_8791_(c.champion);
    }

    /** Stand on the ground at the centre of the planet's cell, facing south and almost level. */
    private static void plateau(ServerPlayer p) {
        // `plateau` does nothing off a planet, so the player keeps their current spot and facing.
        long planet = Conquest.planetOf(p);
        if (planet == Long.MIN_VALUE) return;
        // `cellX`/`cellZ` give the block coordinates of the planet's cell, and the `+ 0.5` below
        // puts the player in the middle of that block.
        int cx = DeepSpaceTravel.cellX(planet);
        int cz = DeepSpaceTravel.cellZ(planet);
        ServerLevel sl = p.m_284548_();
        int floor = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
        // Yaw 0 and pitch 4 give the fixed, near-level facing that many captures start from. As in
        // `watch`, a column with no usable floor keeps the player's own y instead of dropping
        // them.
        p.m_8999_(sl, cx + 0.5,
                floor <= sl.m_141937_() + 1 ? p.m_20186_() : floor, cz + 0.5, 0f, 4f);
    }

    /**
     * `SHOWN` holds the props spawned by `prop`, so a later step can remove them. Its entries stay
     * until `clearShown` runs, which happens before each new prop, before the first effect and in
     * the closing step.
     */
    private static final java.util.List<Entity> SHOWN = new java.util.ArrayList<>();

    private static void clearShown() {
        // `m_146870_` is called on every held entity before the list is emptied, so no prop is
        // dropped from the list while it is still in the world.
        for (Entity e : SHOWN) e.m_146870_();
        SHOWN.clear();
    }

    private static void prop(ServerPlayer p, int face) {
        // `prop` clears first, so at most one test prop is ever held. If `testProp` returns null,
        // nothing is added and the list stays empty.
        clearShown();
        ConquestPropEntity e = Conquest.testProp(p, face);
        if (e != null) SHOWN.add(e);
    }

    /** Show one HUD part and capture it, then wait {@code clear} ticks when that is positive. */
    private static void show(Sink sink, String part, int kind, int ticks, String shot, int clear) {
        // The HUD part is triggered in the same step that carries the capture label, so that
        // step's tick count is how long the part plays before that step ends.
        sink.step(ticks, shot, p -> Conquest.testHud(p, part, kind), null);
        // A zero or negative `clear` adds no pause, so the next part follows straight on.
        if (clear > 0) sink.step(clear, null, null, null);
    }

    /**
     * Each call to `sink.step` queues one step, and the steps are meant to run in order. Many of
     * them read the campaign, champion or foes that an earlier step started or changed. In this
     * script, null labels mark pure pauses, and null work means that side does nothing.
     */
    public static void script(Sink sink) {
        // ---- Set up the player and a plain first-person view for every capture -----------
        sink.step(40, null, p -> {
            // The server-side setup runs before any capture. The `m_20331_(true)` set here is set
            // back to false in the closing step.
            AuditServer.staffHolder(p, 6);
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            PlayerSwitches.setConquestScene(p, false);
        }, () -> {
            // The client settings chosen here are set back in the closing step: `f_92062_` to
            // true, the camera to third-person front and `m_231837_` to 30.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            UltraClientConfig.setArrangeRightHud(true);
            UltraClientConfig.setWorldCard(true);
            UltraClientConfig.setClaimedSky(true);
        });
        // Travel to the fourth listed planet when there is one.
        sink.step(100, null, p -> {
            // `planets` is asked with 3, and only when more than three come back is index 3 used.
            // With four or more planets, the fourth is travelled to; with three or fewer, this
            // step does nothing and the script carries on from the current place.
            java.util.List<Multiverse.Planet> world = Multiverse.get(p.f_8924_).planets(p.f_8924_, 3);
            if (world.size() > 3) MultiverseService.handle(p, 1,
                    MultiverseService.Mode.TRAVEL, MultiverseService.Source.STAFF, 3, world.get(3).id());
        }, null);
        // Wait out the travel.
        sink.step(420, null, null, null);

        // ================= 0  the world's card and the tracker =======================
        sink.step(20, null, p -> { Conquest.testReset(p); plateau(p); }, null);
        // Each of these steps changes one client setting and captures the result. So the card, the
        // panel and the unarranged layout appear in consecutive shots with the tracker still
        // shown.
        sink.step(30, "conquest_hud_1_card_and_tracker", null, null);
        sink.step(20, "conquest_hud_2_noea_panel_and_tracker", null, () -> UltraClientConfig.setWorldCard(false));
        sink.step(20, "conquest_hud_3_unarranged_the_old_overlap", null, () -> UltraClientConfig.setArrangeRightHud(false));
        // The same screens at GUI scale 4 and then 2.
        sink.step(20, "conquest_hud_4_scale4_card_and_tracker", null, () -> {
            UltraClientConfig.setArrangeRightHud(true);
            UltraClientConfig.setWorldCard(true);
            scale(4);
        });
        sink.step(20, "conquest_hud_5_scale4_noea_panel_and_tracker", null,
                () -> UltraClientConfig.setWorldCard(false));
        sink.step(20, "conquest_hud_6_scale2_noea_panel_and_tracker", null, () -> scale(2));
        sink.step(20, "conquest_hud_7_scale2_card_and_tracker", null,
                () -> UltraClientConfig.setWorldCard(true));
        sink.step(30, "conquest_hud_8_two_popups", null, () -> {
            // Scale 0 goes back to the automatic fit before two toasts are queued. The capture
            // then shows how the right-hand column sits under both pop-ups.
            scale(0);
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91300_().m_94922_(new SystemToast(SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237113_("A pop-up"), Component.m_237113_("the column starts under it")));
            mc.m_91300_().m_94922_(new SystemToast(SystemToast.SystemToastIds.TUTORIAL_HINT,
                    Component.m_237113_("And another"), Component.m_237113_("and under this one")));
        });
        // A long uncaptured pause follows the pop-ups before the plate section begins.
        sink.step(120, null, null, null);

        // ================= I    the plates =============================================================
        CysaTorLog.say("conquest_plate_begin must show four rows on the plate - PLANETFALL, the world's name, "
                + "'Conquest of a Frieza Force world - Tier 5', and under a hairline 'ITS FIGHTERS ARE MATCHED "
                + "TO <player>' - with the row of acts clear below it");
        // Each `show` call pairs a play time with a pause. For example, "begin" plays 58 ticks up
        // to its capture, then waits 44 more before the next part starts.
        show(sink, "begin", 2, 58, "conquest_plate_begin", 44);
        show(sink, "act1", 2, 30, "conquest_plate_act1_hold", 48);
        // This capture adds no HUD work, so it shows the tracker as the act-one plate left it, 6
        // ticks later.
        sink.step(6, "conquest_tracker_hold", null, null);
        show(sink, "matched", 2, 14, "conquest_ribbon_matched", 34);
        show(sink, "wave", 0, 14, "conquest_ribbon_wave", 34);
        show(sink, "act2", 2, 30, "conquest_plate_act2_defences", 48);
        sink.step(6, "conquest_tracker_defences_shielded", null, null);
        show(sink, "reinforced", 2, 14, "conquest_ribbon_reinforced", 34);
        show(sink, "champion", 2, 40, "conquest_champion_card", 54);
        show(sink, "universe", 2, 40, "conquest_champion_card_universe", 54);
        show(sink, "shield", 2, 10, "conquest_ribbon_shield_down", 38);
        show(sink, "act3", 2, 30, "conquest_plate_act3_champion", 48);
        sink.step(6, "conquest_tracker_champion_bar", null, null);
        show(sink, "surge", 2, 14, "conquest_ribbon_surge", 34);
        show(sink, "claim", 2, 30, "conquest_plate_act4_claim", 48);
        show(sink, "won", 2, 70, "conquest_plate_result_claimed", 76);
        show(sink, "freed", 0, 70, "conquest_plate_result_freed", 76);
        // The kinds passed here (2, 0 and 3) are handed unchanged to `testHud`, which picks the
        // variant. The same part name, such as "act2", yields a different capture for a different
        // kind.
        show(sink, "halted", 3, 40, "conquest_plate_halted", 50);
        show(sink, "act2", 3, 30, "conquest_plate_act2_abandoned", 48);
        show(sink, "act1", 0, 30, "conquest_plate_act1_saibamen", 48);

        // ================= II   the Saiyan campaign: the plates, the card, the ribbons =
        CysaTorLog.say("conquest_saiyan_plate_* must show the plates in scouter red with the emblem of a full moon over a curled tail: "
                + "'Liberation of a Saiyan-held world - Tier 5', 'Drive off the Saiyan raiders', 'Hunt down the Saiyan elites', "
                + "the card 'TURLES - Leader of the Crusher Corps', then the ribbons 'TURLES THROWS A POWER BALL' and 'TURLES IS A GREAT APE'");
        // Every part in this Saiyan block is shown with kind 5, which is the only thing that
        // separates these captures from the plain ones above.
        show(sink, "begin", 5, 58, "conquest_saiyan_plate_begin", 44);
        show(sink, "act1", 5, 30, "conquest_saiyan_plate_act1_waves", 48);
        show(sink, "act2", 5, 30, "conquest_saiyan_plate_act2_elites", 48);
        show(sink, "champion", 5, 40, "conquest_saiyan_champion_card", 54);
        show(sink, "turn", 5, 14, "conquest_saiyan_ribbon_power_ball", 34);
        show(sink, "turned", 5, 14, "conquest_saiyan_ribbon_great_ape", 34);

        // ================= Id   the elite campaign: beat them in order, earn the captain ========================
        CysaTorLog.say("conquest_elite_* must show: the opening plate 'Conquest of a world of the Ginyu Force - "
                + "Tier 5' with THREE acts under it (The Gauntlet, The Champion, The Claim); the tracker "
                + "'Beat the Ginyu Force, one by one' 1 / 3; the ribbon 'RECOOME STEPS FORWARD'; the card "
                + "'GINYU - Captain of the Ginyu Force'");
        // Kind 6 is used for the whole elite block, including its own part names "gauntlet" and
        // "challenger".
        show(sink, "begin", 6, 58, "conquest_elite_plate_begin", 44);
        show(sink, "gauntlet", 6, 30, "conquest_elite_plate_gauntlet", 48);
        show(sink, "challenger", 6, 14, "conquest_elite_ribbon_steps_forward", 34);
        show(sink, "champion", 6, 40, "conquest_elite_captain_card", 54);

        // ================= IIId the plates, ribbons and cards again at GUI scale 4, then 2 =============
        sink.step(10, null, p -> Conquest.testHud(p, "clear", 2), () -> scale(4));
        show(sink, "begin", 2, 58, "conquest_scale4_plate_begin", 44);
        show(sink, "act3", 2, 30, "conquest_scale4_plate_act3", 48);
        sink.step(6, "conquest_scale4_tracker_bar_and_quest_tracker", null, null);
        // The act-three plate is triggered on the server and a toast is queued on the client in
        // the same step. This puts the tracker and a pop-up on screen together.
        sink.step(16, "conquest_scale4_tracker_under_a_popup", p -> Conquest.testHud(p, "act3", 2),
                () -> Minecraft.m_91087_().m_91300_().m_94922_(new SystemToast(
                        SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                        Component.m_237113_("A pop-up"),
                        Component.m_237113_("the tracker keeps clear of it"))));
        // A long uncaptured pause follows before the scaled ribbon.
        sink.step(110, null, null, null);
        show(sink, "surge", 2, 14, "conquest_scale4_ribbon", 34);
        show(sink, "champion", 2, 40, "conquest_scale4_champion_card", 54);
        show(sink, "universe", 2, 40, "conquest_scale4_champion_card_universe", 54);
        show(sink, "won", 2, 70, "conquest_scale4_result", 76);
        sink.step(10, null, p -> Conquest.testHud(p, "clear", 2), () -> scale(2));
        show(sink, "act3", 2, 30, "conquest_scale2_plate_act3", 48);
        sink.step(6, "conquest_scale2_tracker_and_bar", null, null);
        // This step clears the HUD and goes back to the automatic scale before the prop captures.
        sink.step(10, null, p -> Conquest.testHud(p, "clear", 2), () -> scale(0));

        // ================= III  the world's stones =======================================================
        sink.step(20, "conquest_prop_pylon", p -> prop(p, 0), null);
        sink.step(20, "conquest_prop_seed_bed", p -> prop(p, 1), null);
        sink.step(20, "conquest_prop_cage", p -> prop(p, 2), null);

        // ================= IV   the effects =============================
        sink.step(4, "conquest_fx_pylon_breaks", p -> { clearShown(); Conquest.testFx(p, "pylon", false); }, null);
        // Each uncaptured pause after an effect keeps the next effect from starting while the
        // previous one still plays.
        sink.step(30, null, null, null);
        sink.step(5, "conquest_fx_seed_bed_breaks", p -> Conquest.testFx(p, "seed", false), null);
        sink.step(30, null, null, null);
        sink.step(6, "conquest_fx_cage_opens", p -> Conquest.testFx(p, "cage", false), null);
        sink.step(40, null, null, null);
        sink.step(12, "conquest_fx_shield_bursts", p -> Conquest.testFx(p, "shield", false), null);
        sink.step(30, null, null, null);
        sink.step(5, "conquest_fx_surge", p -> Conquest.testFx(p, "surge", false), null);
        sink.step(30, null, null, null);
        sink.step(6, "conquest_fx_champion_arrives", p -> Conquest.testFx(p, "arrive", false), null);
        // A second capture without new work catches the same effect 24 ticks after its first
        // frame.
        sink.step(24, "conquest_fx_champion_arrives_cracks", null, null);
        sink.step(60, null, null, null);
        sink.step(4, "conquest_fx_champion_falls_blink", p -> Conquest.testFx(p, "fall", false), null);
        sink.step(16, "conquest_fx_champion_falls_wave", null, null);
        sink.step(50, null, null, null);
        sink.step(8, "conquest_fx_rout", p -> Conquest.testFx(p, "rout", false), null);
        sink.step(40, null, null, null);
        sink.step(10, "conquest_fx_plant_strike", p -> Conquest.testFx(p, "plant", false), null);
        sink.step(14, "conquest_fx_plant_rings", null, null);
        sink.step(22, "conquest_fx_plant_great_ring", null, null);
        // The head tips to -50 so the sky is in frame for the last plant capture, and the next
        // step tips it back to 4.
        sink.step(18, "conquest_fx_plant_sky_opens", p -> lookAhead(p, -50f), null);
        sink.step(120, null, p -> lookAhead(p, 4f), null);   // head straight again
        CysaTorLog.say("conquest_fx_power_ball_*: a small white SUN with a cross of fine rays gathers at hand "
                + "height sixteen blocks ahead (_in_the_hand), climbs on a long tapering trail, straight up and then "
                + "leaning over (_climbs), and bursts: a ring of light runs out from a disc that fades in (_moon_is_born); "
                + "then a pale MOON hangs there - grey seas on it, a bright rim, a halo, long thin rays (_moon_in_the_sky) - "
                + "and its light lies bluish on the ground round the spot, with a column of light and a swelling outline "
                + "where the champion would stand (_moonlight_on_the_field). conquest_fx_great_ape_lands: one tall beat of "
                + "red light, waves and long cracks on the ground, splinters and dust thrown up - no white squares; "
                + "_great_ape_roar: the roar's waves rolling out.");
        sink.step(8, "conquest_fx_power_ball_in_the_hand", p -> {
            // The player first turns toward a point 1.2 below eye level under
            // `ConquestFx.moonOver` of their own position. The look vector read next is taken
            // after this turn.
            Vec3 eye = p.m_20182_();
            Vec3 above = ConquestFx.moonOver(eye);
            aim(p, new Vec3(above.f_82479_, p.m_20188_() - 1.2, above.f_82481_));
            // The moon goes up sixteen blocks ahead along the look direction.
            Vec3 look = p.m_20154_();
            // Only the horizontal parts of the look vector, times 16, shift the point handed to
            // `moonOver`. The result is kept in `moon` for the following steps to turn toward.
            moon = ConquestFx.moonOver(p.m_20182_().m_82520_(look.f_82479_ * 16.0, 0.0,
                    look.f_82481_ * 16.0));
            // The moon effect starts only after `moon` has been set, so the effect and the stored
            // point come from the same moment.
            Conquest.testFx(p, "moon", false);
        }, null);
        // Tipping to -42 follows the ball up. The next step then aims straight at the stored
        // `moon` point.
        sink.step(14, "conquest_fx_power_ball_climbs", p -> lookAhead(p, -42f), null);
        // This only works because the step before set `moon`. Without it, the aim would go to the
        // field's starting value.
        sink.step(18, "conquest_fx_moon_is_born", p -> aim(p, moon), null);
        sink.step(44, "conquest_fx_moon_in_the_sky", null, null);
        // Pitch -6 is nearly level, keeping the ground round the spot in frame for the moonlight
        // capture.
        sink.step(8, "conquest_fx_moonlight_on_the_field", p -> lookAhead(p, -6f), null);
        sink.step(40, null, null, null);
        sink.step(5, "conquest_fx_great_ape_lands", p -> Conquest.testFx(p, "ape", false), null);
        sink.step(24, "conquest_fx_great_ape_roar", null, null);
        // The head is brought back to 4 before the gold and entrance effects.
        sink.step(40, null, p -> lookAhead(p, 4f), null);
        sink.step(10, "conquest_fx_turn_in_gold", p -> Conquest.testFx(p, "gold", false), null);
        sink.step(60, null, null, null);
        sink.step(6, "conquest_fx_entrance", p -> Conquest.testFx(p, "entrance", false), null);
        sink.step(50, null, null, null);

        // ================= V    LIVE: a campaign on the plateau ======
        sink.step(58, "conquest_live_begin", p -> {
            // The live campaign starts from the plateau spot. The kind is set to "none" before
            // `testStart`, so this first campaign begins without a special kind.
            plateau(p);
            Conquest.testKind(p, "none");
            Conquest.testStart(p, 1);
            CysaTorLog.say(Conquest.describe(p));
            CysaTorLog.say("scaling at the start: " + Conquest.describeScaling(p));
        }, null);
        sink.step(64, "conquest_live_act1_a", null, null);
        // The scaling text is logged once at the start and again here after 164 ticks of act one,
        // so the two log lines can be compared.
        sink.step(100, "conquest_live_act1_b", p -> CysaTorLog.say("scaling in act one: " + Conquest.describeScaling(p)), null);
        // `testObjective` is called once here to move the campaign into its second act, and the
        // description is logged right after.
        sink.step(30, "conquest_live_act2_plate", p -> { Conquest.testObjective(p); CysaTorLog.say(Conquest.describe(p)); }, null);
        sink.step(56, "conquest_live_defence", p -> {
            Campaign c = campaign(p);
            // The camera is only placed when the campaign has at least one site. It looks at the
            // first one from 9 blocks out at angle 0.6, with the aim point 2 blocks above the
            // centre.
            if (c != null && !c.sites.isEmpty()) watch(p, c.sites.get(0).centre(), 9, 2.0, 0.6);
        }, null);
        sink.step(40, "conquest_live_champion_behind_his_shield", p -> {
            Campaign c = campaign(p);
            // This inlines what `champion` does. The camera stays where it was if the champion
            // UUID does not resolve.
            Entity champ = c == null || c.champion == null ? null : p.m_284548_().m_8791_(c.champion);
            if (champ != null) watch(p, champ.m_20182_(), 8, 1.4, 2.4);
        }, null);
        sink.step(16, "conquest_live_defences_fall", p -> {
            Campaign c = campaign(p);
            // The objective is pushed again only when the campaign still reports act 1, so a
            // campaign that has already moved on is not advanced twice.
            if (c != null && c.act() == 1) Conquest.testObjective(p);
            CysaTorLog.say(Conquest.describe(p));
        }, null);

        // ================= VI   the champion's single combat =======================================================
        sink.step(40, "conquest_live_act3_plate", null, null);
        sink.step(70, "conquest_live_duel", p -> {
            Campaign c = campaign(p);
            // A champion is brought in only when the campaign has none yet.
            if (c != null && c.champion == null) Conquest.testChampion(p);
        }, null);
        sink.step(30, "conquest_live_claim_plate", p -> {
            // `testChampion` is called here with no check, before the claim plate is captured.
            Conquest.testChampion(p);
            CysaTorLog.say(Conquest.describe(p));
        }, null);

        // ================= VII  the claim, its scene and the monument ================
        sink.step(70, "conquest_live_flag_marker", p -> {
            Campaign c = campaign(p);
            // The flag is only watched while the campaign reports act 3. The next step comes in
            // from 12 blocks to 3.2, at the same angle 1.1, so the prompt is readable.
            if (c != null && c.act() == 3) watch(p, c.flag(), 12, 2.0, 1.1);
        }, null);
        sink.step(24, "conquest_live_plant_prompt", p -> {
            Campaign c = campaign(p);
            if (c != null && c.act() == 3) watch(p, c.flag(), 3.2, 1.0, 1.1);
        }, null);
        // The claim scene, captured beat by beat.
        sink.step(5, "conquest_live_scene_0_streak", p -> {
            // The scene switch is turned on before `testClaim`, so the claim plays as the scene.
            // It is turned off again after the last beat, 135 ticks later.
            PlayerSwitches.setConquestScene(p, true);
            Conquest.testClaim(p);
        }, null);
        sink.step(9, "conquest_live_scene_1_standard", null, null);
        sink.step(50, "conquest_live_scene_2_plateau", null, null);
        sink.step(48, "conquest_live_scene_3_sky", null, null);
        sink.step(9, "conquest_live_scene_3_plate_opening", null, null);
        sink.step(14, "conquest_live_scene_3_sky_and_result", null, null);
        // The switch turned on at the start of the scene is turned off here, after the 60-tick
        // tail.
        sink.step(60, null, p -> PlayerSwitches.setConquestScene(p, false), null);
        sink.step(30, "conquest_live_monument", p -> {
            CysaTorLog.say(Conquest.describe(p));
            plateau(p);
            long planet = Conquest.planetOf(p);
            // The mark is looked up only when on a planet. The `+ 0.5` on x and z centres the aim
            // on the mark's block.
            ConquestData.Mark mk = planet == Long.MIN_VALUE ? null : ConquestData.get(p.f_8924_).mark(planet);
            // Watching only happens for a mark whose `standing` is set. Otherwise the player just
            // stays at the plateau spot chosen above.
            if (mk != null && mk.standing) watch(p, new Vec3(mk.x + 0.5, mk.y, mk.z + 0.5), 11, 4.5, 0.9);
        }, null);
        sink.step(30, "conquest_live_monument_plate", p -> {
            long planet = Conquest.planetOf(p);
            ConquestData.Mark mk = planet == Long.MIN_VALUE ? null : ConquestData.get(p.f_8924_).mark(planet);
            // This step reaches the same mark again from 4.6 blocks instead of 11, with a lower
            // aim point, to frame the plate on the monument.
            if (mk != null && mk.standing) watch(p, new Vec3(mk.x + 0.5, mk.y, mk.z + 0.5), 4.6, 3.0, 0.9);
        }, null);
        sink.step(20, "conquest_live_claimed_sky", p -> lookAhead(p, -48f), null);
        // Turning the claimed sky off between two captures gives the same view with and without
        // it. The next step turns it back on.
        sink.step(30, "conquest_live_sky_option_off", null, () -> UltraClientConfig.setClaimedSky(false));
        sink.step(30, "conquest_live_world_card_held", p -> lookAhead(p, 4f),
                () -> UltraClientConfig.setClaimedSky(true));
        // `testReset` brings the world back to its wild state, and the description is logged to
        // show it.
        sink.step(40, "conquest_live_reset_wild_again", p -> { Conquest.testReset(p); CysaTorLog.say(Conquest.describe(p)); }, null);

        // ================= VIII the SAIYAN campaign on the plateau, from the pods to the Great Ape =================
        sink.step(50, "conquest_saiyan_world_card", p -> {
            plateau(p);
            // The kind is set to "saiyan" before the campaign starts, and the value `testKind`
            // returns is written into the log line.
            CysaTorLog.say("kind set by hand: " + Conquest.testKind(p, "saiyan")
                    + " - the world card must read 'Saiyan Outpost' in scouter red with the moon-and-tail emblem");
        }, null);
        sink.step(58, "conquest_saiyan_live_begin", p -> {
            // `testStart` is called with 0 here, unlike the 1 used for the plain and elite
            // campaigns.
            Conquest.testStart(p, 0);
            CysaTorLog.say(Conquest.describe(p));
            CysaTorLog.say("scaling at the start: " + Conquest.describeScaling(p));
        }, null);
        sink.step(60, "conquest_saiyan_live_pods_coming_down", null, null);
        sink.step(40, "conquest_saiyan_live_warriors", null, null);
        sink.step(30, "conquest_saiyan_live_act2_plate", p -> { Conquest.testObjective(p); CysaTorLog.say(Conquest.describe(p)); }, null);
        sink.step(70, "conquest_saiyan_live_elite_and_squad", p -> {
            Campaign c = campaign(p);
            if (c != null && !c.sites.isEmpty()) watch(p, c.sites.get(0).centre(), 9, 1.6, 0.6);
        }, null);
        // The plateau spot is taken again before the act check, so the act-three plate is captured
        // from the fixed view rather than from the site.
        sink.step(40, "conquest_saiyan_live_act3_plate", p -> {
            plateau(p);
            Campaign c = campaign(p);
            // As in the plain campaign, the objective is pushed only while act 1 is still
            // reported.
            if (c != null && c.act() == 1) Conquest.testObjective(p);
            CysaTorLog.say(Conquest.describe(p));
        }, null);
        // An uncaptured wait follows before the champion is looked for.
        sink.step(70, null, null, null);
        sink.step(30, "conquest_saiyan_live_champion", p -> {
            Entity champ = champion(p);
            if (champ != null) watch(p, champ.m_20182_(), 9, 1.4, 2.4);
            CysaTorLog.say(Conquest.describe(p));
        }, null);
        CysaTorLog.say("conquest_saiyan_live_*: _power_ball_in_his_hand - the champion twenty blocks off, held still, a small white sun at his raised hand, the ribbon "
                + "'... THROWS A POWER BALL'; _power_ball_climbs - the sun on its long trail up the sky; _moon_is_born - the burst's ring running out from the new disc; _the_light_takes_him - a column of pale light on him and a flame-shaped outline "
                + "swelling over him towards a Great Ape's size, the moon's light bluish on the ground; _great_ape - THE GREAT APE WHOLE IN FRAME "
                + "from twenty blocks (brown, about fourteen blocks tall), his nameplate over him, waves and cracks on the ground, the ribbon '... IS A GREAT APE'; "
                + "_great_ape_roars - the roar's waves; _moon_over_the_field - from thirty-two blocks: the ape and THE MOON IN THE SKY over him in one picture; "
                + "_great_ape_fights - he is let go and comes on.");
        sink.step(8, "conquest_saiyan_live_power_ball_in_his_hand", p -> {
            Entity champ = champion(p);
            Campaign c = campaign(p);
            // Clear every other foe so only the champion is left on the field.
            if (c != null) for (UUID id : new java.util.ArrayList<>(c.foes.keySet())) {
                if (!id.equals(c.champion) && p.m_284548_().m_8791_(id) instanceof LivingEntity l) l.m_146870_();
            }
            if (champ != null) {
                // `moon` is placed over the champion's position, so the later aim at `moon` turns
                // toward the sky above him.
                moon = ConquestFx.moonOver(champ.m_20182_());
                // `MOON_SIDE` is `atan2(44, -34)`, about 2.23 radians, with a cosine near -0.61
                // and a sine near 0.79. At 20 blocks, the camera stands about 12.2 blocks toward
                // -x and 15.8 toward +z from the champion.
                watch(p, champ.m_20182_(), 20, 2.0, MOON_SIDE);
            }
            // The champion's turn is started after the camera is placed, and what `testTurn`
            // returns is logged.
            CysaTorLog.say("the champion's turn begun: " + Conquest.testTurn(p));
        }, null);
        sink.step(14, "conquest_saiyan_live_power_ball_climbs", p -> lookAhead(p, -40f), null);
        // This step relies on `moon` from the step before. If the champion was null there, `moon`
        // still holds whatever the earlier power-ball effect step left.
        sink.step(18, "conquest_saiyan_live_moon_is_born", p -> aim(p, moon), null);
        sink.step(14, "conquest_saiyan_live_the_light_takes_him", p -> {
            Entity champ = champion(p);
            // The same angle and distance are kept with the aim point raised to 5, so the growing
            // outline stays in frame.
            if (champ != null) watch(p, champ.m_20182_(), 20, 5.0, MOON_SIDE);
        }, null);
        sink.step(20, null, null, null);
        sink.step(6, "conquest_saiyan_live_great_ape", p -> {
            Entity champ = champion(p);
            if (champ != null) {
                // Hold him still for the shot.
                if (champ instanceof Mob m) m.m_21557_(true);
                // The aim point is raised to 6.5 above the champion for the full-size shot.
                watch(p, champ.m_20182_(), 20, 6.5, MOON_SIDE);
            }
            CysaTorLog.say(Conquest.describe(p));
            CysaTorLog.say("scaling with the Great Ape: " + Conquest.describeScaling(p));
        }, null);
        sink.step(14, "conquest_saiyan_live_great_ape_roars", null, null);
        // The ape and the moon over him in one picture.
        sink.step(20, "conquest_saiyan_live_moon_over_the_field", p -> {
            Entity champ = champion(p);
            // The camera backs out to 32 blocks with the aim point 17 above the champion, so both
            // he and the moon sit in one frame.
            if (champ != null) watch(p, champ.m_20182_(), 32, 17.0, MOON_SIDE);
        }, null);
        sink.step(40, "conquest_saiyan_live_great_ape_fights", p -> {
            Entity champ = champion(p);
            if (champ != null) {
                // The hold from the Great Ape step is released here, and the camera moves in to 24
                // blocks.
                if (champ instanceof Mob m) m.m_21557_(false);
                watch(p, champ.m_20182_(), 24, 6.0, MOON_SIDE);
            }
        }, null);
        // The champion step and then the claim each log the campaign state after they act.
        sink.step(30, "conquest_saiyan_live_claim_plate", p -> { Conquest.testChampion(p); CysaTorLog.say(Conquest.describe(p)); }, null);
        sink.step(80, "conquest_saiyan_live_freed", p -> { Conquest.testClaim(p); CysaTorLog.say(Conquest.describe(p)); }, null);

        // ================= IX   the elite campaign: the duels, then the captain ================
        sink.step(40, null, p -> { Conquest.testReset(p); Conquest.testKind(p, "seed"); plateau(p); }, null);
        sink.step(50, "conquest_elite_world_card", p -> {
            CysaTorLog.say("kind set by hand: " + Conquest.testKind(p, "elite")
                    + " - the world card must read 'Ginyu Force Garrison' in hot pink with the emblem of five");
        }, null);
        sink.step(58, "conquest_elite_live_begin", p -> { Conquest.testStart(p, 1); CysaTorLog.say(Conquest.describe(p)); }, null);
        sink.step(66, "conquest_elite_live_first_steps_forward", p -> {
            // The camera is placed only when a living role-2 foe is found. If none is found, the
            // view stays as it was.
            LivingEntity challenger = duellist(p);
            if (challenger != null) watch(p, challenger.m_20182_(), 8, 1.4, 2.2);
            CysaTorLog.say(Conquest.describe(p));
        }, null);
        sink.step(40, "conquest_elite_live_duel", p -> {
            LivingEntity challenger = duellist(p);
            if (challenger != null) watch(p, challenger.m_20182_(), 8, 1.4, 2.2);
        }, null);
        sink.step(110, "conquest_elite_live_second_steps_forward", p -> {
            LivingEntity first = duellist(p);
            // The duellist found here is killed with `m_6074_`. The camera is then sent back to
            // the plateau, so the next challenger is captured from the fixed view.
            if (first != null) first.m_6074_();
            plateau(p);
        }, null);
        // `testObjective` moves the elite campaign on to the captain, and the description is
        // logged.
        sink.step(40, "conquest_elite_live_captain_plate", p -> { Conquest.testObjective(p); CysaTorLog.say(Conquest.describe(p)); }, null);
        sink.step(70, null, null, null);
        sink.step(30, "conquest_elite_live_captain", p -> {
            Entity captain = champion(p);
            if (captain != null) watch(p, captain.m_20182_(), 9, 1.4, 2.4);
            CysaTorLog.say(Conquest.describe(p));
            CysaTorLog.say("scaling against the captain: " + Conquest.describeScaling(p));
        }, null);
        // The world is reset and set back to the "seed" kind, as before the elite campaign.
        sink.step(40, null, p -> { Conquest.testReset(p); Conquest.testKind(p, "seed"); plateau(p); }, null);

        // Restore the player and the camera.
        sink.step(30, null, p -> {
            // Any prop still held in `SHOWN` is removed. The `m_20331_(true)` from the opening
            // step is set back to false.
            clearShown();
            p.m_20331_(false);
            TimeMachine.ride(p, "erde");
            AuditServer.stage(p);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            // These settings are the ones the restore step leaves behind, not the values that were
            // in place before the script began.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }

    /**
     * `Sink` has a single method, so callers can pass a lambda. In this script, `label` is null
     * for pauses, and either work argument may be null when that side has nothing to do.
     */
    @FunctionalInterface
    public interface Sink { void step(int ticks, String label, Consumer<ServerPlayer> serverWork, Runnable clientWork); }

    /** Writes the audit's lines to the mod log. */
    private static final class CysaTorLog {
        static void say(String line) {
            // The line is passed as an argument to the `{}` placeholder and tagged with a fixed
            // prefix, so audit lines can be picked out of the mod log.
            com.cysator.CysaTor.LOGGER.info("[ScreenAudit] conquest: {}", line);
        }
    }
}
