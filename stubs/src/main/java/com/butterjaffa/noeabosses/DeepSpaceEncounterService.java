/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: who lives on a world (its faction) and the outcome of a planet mission, kept in the deep-space record. */
package com.butterjaffa.noeabosses;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DeepSpaceEncounterService {
    /** Factions: 0 Frieza Force, 1 Saiyans, 2 natives, 3 none (an empty world). */
    private static final String[] POPULATIONS = {"Frieza Force outpost", "Saiyan raiders", "Native people", "Uninhabited"};

    private DeepSpaceEncounterService() {}

    public static int factionForBody(long seed, int bodyKind, long planet, int palette) {
        if (bodyKind == 4 || CanonicalSolarSystem.isProtectedWorld(planet)) return 3;
        return (int) Math.floorMod(PlanetTerrainShape.mix(seed ^ planet) + palette, 4L);
    }

    public static String populationLabel(int faction) {
        return faction >= 0 && faction < POPULATIONS.length ? POPULATIONS[faction] : POPULATIONS[3];
    }

    /** Marks a spawned foe as a world's defender: its planet, role, faction and battle power. */
    public static void configureEncounter(LivingEntity foe, long planet, int faction, String role, int tier,
                                          Random random, double strength, String title) {
        if (foe == null) return;
        double power = strength * (0.9 + 0.2 * (random == null ? 0.5 : random.nextDouble()));
        CompoundTag data = foe.getPersistentData();
        data.m_128356_("NoeaPlanetId", planet);
        data.m_128359_("NoeaPlanetRole", role == null ? "" : role);
        data.m_128405_("NoeaPlanetFaction", faction);
        data.m_128405_("NoeaDeepSpacePlanetTier", tier);
        data.m_128347_("NoeaDeepSpacePowerExact", power);
        data.m_128405_("NoeaDeepSpacePower", (int) Math.min(Integer.MAX_VALUE, power));
        if (title != null && !title.isEmpty()) data.m_128359_("NoeaPlanetTitle", title);
    }

    /** Ready to claim: the leader's mission moves to its guardian stage. */
    public static void prepareMissionClaim(ServerPlayer leader, long planet) {
        PlanetMissionData.Mission m = PlanetMissionData.get(surface(leader)).mission(planet);
        if (m != null && !m.complete) m.stage = 1;
    }

    /** Closes the mission: the world is freed (1) or claimed (2) in the player's name. */
    public static void completeMission(ServerPlayer player, long planet, int outcome, boolean heroic) {
        if (player == null) return;
        PlanetMissionData.get(surface(player)).finish(planet, 0.0F, heroic ? 1 : -1, heroic);
        DeepSpaceSavedData.get(player.f_8924_.m_129783_()).setPlanetStatus(planet, outcome,
                player.m_36316_().getName(), player.m_20148_().toString());
    }

    /** Clears the mission and the record of the world the player stands on; false off a world. */
    public static boolean resetCurrentPlanetForTest(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId")) return false;
        long planet = player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        PlanetMissionData.get(surface(player)).abandon(planet);
        DeepSpaceSavedData.get(player.f_8924_.m_129783_()).setPlanetStatus(planet, 0, "", "");
        return true;
    }

    private static ServerLevel surface(ServerPlayer player) {
        ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        return surface != null ? surface : player.m_284548_();
    }

    /** A foe died by a player's hand; true when it was one of a world's encounter foes: a minion is counted, a champion completes the world. */
    public static boolean handleDeath(ServerLevel level, LivingEntity victim, ServerPlayer player) {
        CompoundTag data = victim.getPersistentData();
        if (player == null || !data.m_128441_("NoeaPlanetId")) return false;
        long planet = data.m_128454_("NoeaPlanetId");
        if ("minion".equals(data.m_128461_("NoeaPlanetRole"))) DeepSpaceSavedData.get(player.f_8924_.m_129783_()).recordPlanetMinionKill(planet, 0);
        else completePlanet(level, player, planet, 2, false);
        return true;
    }

    /** A world's champion fell: the mission closes with the outcome. */
    private static void completePlanet(ServerLevel level, ServerPlayer player, long planet, int outcome, boolean heroic) {
        completeMission(player, planet, outcome, heroic);
    }

    /** Sends a world's champion at the player (no champion comes here). */
    private static void beginFinalEncounter(ServerLevel level, ServerPlayer player, long planet, int tier, double x, double y, double z) { }

    /** Puts a player whose encounter was cut off back on track (nothing to recover here). */
    public static void recoverStrandedEncounter(ServerPlayer player, long planet, int tier, int strip, long since) { }

    /** Gives an encounter foe its battle power: exact power kept on the foe. */
    private static void applyEncounterCombatStats(LivingEntity foe, double exactPower, boolean boss) {
        foe.getPersistentData().m_128347_("NoeaDeepSpacePowerExact", exactPower);
    }
}
