/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the deep-space and planet-surface dimensions and entering a planet (a descent, then the player is marked and set down on its landing zone's top block). */
package com.butterjaffa.noeabosses;

import java.util.Locale;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DeepSpaceTravel {
    public static final ResourceKey<Level> SPACE =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("noeabosses", "deep_space"));
    public static final ResourceKey<Level> PLANET_SURFACE =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("noeabosses", "planet_surface"));
    /** How far a world's landing zone lies from the middle of its surface at most, along either axis, in blocks. */
    private static final int ZONE_REACH = 64;
    private static final String STORY = "NoeaStoryCompleted";

    private DeepSpaceTravel() {}

    /** A world's landing zone: each world's surface is centred on the surface dimension's origin (as wide as
     *  PlanetTerrainShape.width), and the zone lies within ZONE_REACH of that middle. */
    public static int cellX(long planet) {
        return (int) Math.floorMod(PlanetTerrainShape.mix(planet), 2L * ZONE_REACH + 1) - ZONE_REACH;
    }

    public static int cellZ(long planet) {
        return (int) Math.floorMod(PlanetTerrainShape.mix(planet ^ 0x9E3779B97F4A7C15L), 2L * ZONE_REACH + 1) - ZONE_REACH;
    }

    /** A power for show: 1234 stays, 12 345 reads 12.3K, then M, B, T. */
    public static String formatPower(double power) {
        double abs = Math.abs(power);
        if (abs < 10_000) return String.valueOf(Math.round(power));
        String[] units = {"K", "M", "B", "T", "Q"};
        int i = -1;
        while (abs >= 1000 && i < units.length - 1) {
            abs /= 1000;
            power /= 1000;
            i++;
        }
        return String.format(Locale.ROOT, "%.1f%s", power, units[i]);
    }

    /** The story is done with DragonMineZ's last Buu Saga quest (buu_saga:35), or when marked so. */
    public static boolean hasCompletedStory(ServerPlayer player) {
        return player != null && (player.getPersistentData().m_128471_(STORY)
                || com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player)
                        .map(d -> d.getPlayerQuestData().isQuestCompleted("buu_saga:35")).orElse(false));
    }

    public static void setStoryCompleted(ServerPlayer player, boolean done) {
        player.getPersistentData().m_128379_(STORY, done);
    }

    /** Space flight opens once the story is done. */
    public static boolean hasUnlockedSpaceFlight(ServerPlayer player) {
        return hasCompletedStory(player);
    }

    /** Starts a player in deep space down to a planet, unless a landing is cooling down or they are on their way already. */
    public static void enterPlanet(ServerPlayer player, DeepSpacePlanetEntity planet) {
        if (player == null || planet == null || !planet.canLand() || AtmosphereTravelService.active(player)) return;
        if (player.getPersistentData().m_128451_("NoeaDeepSpaceEntryCooldown") > 0) return;
        AtmosphereTravelService.descend(player, planet);
    }

    /** Marks the player with the planet and its return point, then sets them down on its landing zone's top block. */
    public static void completePlanetEntry(ServerPlayer player, DeepSpacePlanetEntity planet) {
        CompoundTag data = player.getPersistentData();
        data.m_128356_("NoeaDeepSpacePlanetId", planet.getPlanetId());
        data.m_128356_("NoeaDeepSpacePlanetSeed", planet.getPlanetSeed());
        data.m_128405_("NoeaDeepSpacePlanetTier", planet.getTier());
        data.m_128405_("NoeaDeepSpacePlanetPalette", planet.getPalette());
        data.m_128405_("NoeaDeepSpacePlanetBodyKind", planet.getBodyKind());
        data.m_128347_("NoeaDeepSpaceReturnX", planet.m_20185_());
        data.m_128347_("NoeaDeepSpaceReturnY", planet.m_20186_());
        data.m_128347_("NoeaDeepSpaceReturnZ", planet.m_20189_());
        data.m_128347_("NoeaDeepSpaceReturnRadius", planet.getVisualRadius());
        data.m_128405_("NoeaDeepSpaceEntryCooldown", 60);
        ServerLevel surface = player.f_8924_.m_129880_(PLANET_SURFACE);
        if (surface == null) return;
        DeepSpaceSavedData.get(player.f_8924_.m_129783_()).markSurfaceGenerated(planet.getPlanetId());
        PlanetRegionData.get(surface).register(planet.getPlanetId(), planet.getPlanetSeed(), 0, 0, planet.isMoon(), planet.getPalette());
        int x = cellX(planet.getPlanetId()), z = cellZ(planet.getPlanetId());
        AtmosphereTravelService.carry(player, surface, x + 0.5, surface.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
    }
}
