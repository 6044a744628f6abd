/*
 * Entry and control point for Whis's God Chamber. request checks that a Whis is near, that the
 * player has god-ki or a finished story, and that no sparring match is running, before handing the
 * player to GodChamberRealm.enter. action routes the chamber buttons to GodChamberRealm and
 * GodChamberWaves, sending Time Chamber players to TimeChamber before any check. sendState gathers
 * god-ki, eligibility, the attempt record, any running wave run and any pending angel-path drill
 * into one packet. onVictory forwards won sparring bouts to two other services and logs their
 * failures instead of rethrowing them.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelPath;
import com.cysator.kai.KaiService;
import com.cysator.net.GodChamberStateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringMatch;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Whis's God Chamber: the entry point for the god-ki trial.
 *
 * <p>This class grants nothing. It opens the chamber and reports its state; the trial waves do the rest.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GodChamber {

    /** The god-ki skill id. */
    public static final String SKILL = "godkienhancement";

    /** The teacher. */
    public static final String NPC  = "whis";
    /**
     * Entity path of the saga Whis fighter, which nearWhis excludes so that a sparring Whis does
     * not count as the teacher.
     */
    public static final String FIGHTER = "saga_whis";

    private GodChamber() {}

    /** Whether the trial may be taken: the story must be completed. */
    public static boolean trialAllowed(ServerPlayer player) {
        return DeepSpaceTravel.hasCompletedStory(player);
    }

    /** The trial's requirements and whether each is met. */
    public static List<GodChamberStateS2CPacket.Requirement> requirements(ServerPlayer player) {
        // The list holds one requirement, and its met flag is the same test as trialAllowed.
        return List.of(new GodChamberStateS2CPacket.Requirement(
                Component.m_237115_("gui.cysator.god_trial.req_buu"), trialAllowed(player)));
    }

    /**
     * Pushes the whole chamber state to one player. When no run is active, the run fields are all zero.
     */
    public static void sendState(ServerPlayer player, boolean open, Component message) {
        // status returns null when no run is active, and every run field sent below then becomes
        // zero.
        var run = GodChamberWaves.status(player);
        int stage = AngelStaffAccess.pathStage(player);
        // The drill looked up is for the stage after the current one, so stage 2 asks for drill 3;
        // a stage below 1 gets no drill.
        var drill = stage >= 1 ? AngelPath.drillFor(stage + 1) : null;
        // Drill fields are filled only when a drill exists and is also pending for this player;
        // otherwise all four are zero.
        boolean drillPending = drill != null && AngelPath.drillPending(player);
        // Arguments must stay in the packet constructor's order; the last value is always 0 here.
        UltraNetwork.toPlayer(player, new GodChamberStateS2CPacket(
                hasGodKi(player), trialAllowed(player), requirements(player),
                GodChamberWaves.attempts(player), GodChamberWaves.bestWave(player),
                run != null, run == null ? 0 : run.mode(), run == null ? 0 : run.wave(),
                run == null ? 0 : run.waves(), run == null ? 0 : run.alive(),
                run == null ? 0 : run.perWave(), run == null ? 0 : run.cleared(),
                drillPending ? drill.stage() : 0, drillPending ? drill.waves() : 0,
                drillPending ? drill.perWave() : 0, drillPending ? drill.powerPct() : 0,
                GodChamberWaves.tpPerFoe(player),
                open, message, 0));
    }

    public static boolean hasGodKi(StatsData data) {
        // A null stats object counts as no god-ki, and any skill level of 1 or more counts as
        // having it.
        return data != null && data.getSkills().getSkillLevel(SKILL) >= 1;
    }

    public static boolean hasGodKi(Player player) {
        // A player without the stats capability gets false.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(GodChamber::hasGodKi).orElse(false);
    }

    /** Whether a Whis, matched by entity id or by name, is within 12 blocks; the saga fighter does not count. */
    public static boolean nearWhis(ServerPlayer player) {
        // The search box is grown by 12 in every direction, so it covers a cube rather than a
        // sphere.
        return !player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(12),
                e -> {
                    if (e instanceof Player) return false;
                    ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
                    // An entity counts if its type path contains whis or its lowered display name
                    // does; the saga fighter's type is rejected even when its name matches.
                    boolean isOurWhisFighter = id != null && id.m_135815_().equals(FIGHTER);
                    return !isOurWhisFighter && (id != null && id.m_135815_().contains(NPC)
                            || e.m_5446_().getString().toLowerCase(Locale.ROOT)
                                    .contains("whis"));
                }).isEmpty();
    }

    public static void request(ServerPlayer player) {
        // A request made from inside the chamber is ignored without a message.
        if (GodChamberRealm.isIn(player)) return;
        if (!nearWhis(player)) {
            say(player, "message.cysator.god_chamber.far");
            return;
        }
        // Either god-ki or a completed story is enough to enter.
        if (!hasGodKi(player) && !trialAllowed(player)) {
            say(player, "message.cysator.god_chamber.locked");
            return;
        }
        // Refused while the player's UUID is in a running sparring match.
        if (SparringService.isSparring(player.m_20148_())) {
            say(player, "message.cysator.god_chamber.busy");
            return;
        }
        // The gold message is sent only when enter succeeds. A false return, such as when the
        // dimension is not loaded, leaves the player with no message.
        if (GodChamberRealm.enter(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.god_chamber.entered")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /**
     * Handles a chamber action: 1 leaves, 2 starts the trial, 3 stops it, 4 reopens the picker.
     * Players in the Time Chamber are handed to it instead.
     */
    public static void action(ServerPlayer player, int action, GodChamberWaves.Config cfg) {
        // Checked first, so Time Chamber players never reach the God Chamber checks below.
        if (TimeChamber.isIn(player)) {
            TimeChamber.action(player, action, cfg);
            return;
        }
        // Any other action from outside the chamber is dropped.
        if (!GodChamberRealm.isIn(player)) return;
        switch (action) {
            case 1 -> GodChamberRealm.leave(player);
            case 2 -> {
                // Starting checks both of request's conditions again. A locked player gets a state
                // push carrying the message rather than a plain line.
                if (!nearWhis(player)) { say(player, "message.cysator.god_chamber.far"); return; }
                if (!hasGodKi(player) && !trialAllowed(player)) {
                    sendState(player, false, Component.m_237115_("message.cysator.god_chamber.locked"));
                    return;
                }
                GodChamberWaves.start(player, cfg);
            }
            case 3 -> {
                GodChamberWaves.stop(player, false);
                // Pushes state right after stopping so the client receives zeroed run fields.
                sendState(player, false, null);
            }
            case 4 -> {
                if (nearWhis(player)) sendState(player, true, null);
                else say(player, "message.cysator.god_chamber.far");
            }
            // Unknown action numbers do nothing.
            default -> {}
        }
    }

    /** Records a won bout with the Destroyer domains and the Kai service. */
    public static void onVictory(ServerPlayer player, SparringMatch match) {
        // Destroyer domains are updated before the Kai service. If the first throws, the second is
        // skipped and only the error is logged.
        try {
            DestroyerDomains.onSparVictory(player, match);
            KaiService.onSparVictory(player, match);
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[Destroyer] A training bout's result could not be recorded.", e);
        }
    }

    private static void say(ServerPlayer player, String key) {
        // All refusals go through this helper and pass true, while the entered message passes
        // false.
        player.m_5661_(Component.m_237115_(key), true);
    }
}
