/*
 * Carries players from deep-space orbit down to the Vampa level and back up again. Landing saves
 * the source planet's id, position and visual radius, plus an entry cooldown, in persistent data,
 * then teleports the player onto the ground at column 0,0. The tick handler later reads that data
 * to place them above the matching body in space.
 */
package com.cysator.travel;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.multiverse.PlanetArrival;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The Vampa player world, with the sky exit back to orbit. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class VampaWorld {
    public static final ResourceKey<Level> VAMPA = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "vampa"));
    public static final String NAME = "Planet Vampa";
    public static final double X = -2350;
    public static final double Y = 140;
    public static final double Z = -1650;
    public static final int TIER = 6;
    public static final int PALETTE = 3;
    private static final int LEAVE_HEIGHT = 300;

    private VampaWorld() {
    }

    public static long planetId() {
        return CanonicalSolarSystem.stableId(NAME);
    }

    /**
     * Does nothing when the Vampa level is missing or the entry cooldown is still above zero;
     * otherwise every later step runs, ending with the landed message and PlanetArrival.landed.
     */
    public static void land(ServerPlayer player, DeepSpacePlanetEntity planet) {
        ServerLevel vampa = player.f_8924_.m_129880_(VAMPA);
        if (vampa == null) return;
        CompoundTag p = player.getPersistentData();
        if (p.m_128451_("NoeaDeepSpaceEntryCooldown") > 0) return;
        // leaveBySky trusts the saved radius only when this id equals the Vampa body's id, so
        // landing through a planet entity with another id leads to the 12.0 default on exit.
        p.m_128356_("NoeaDeepSpacePlanetId", planet.getPlanetId());
        p.m_128347_("NoeaDeepSpaceReturnX", planet.m_20185_());
        p.m_128347_("NoeaDeepSpaceReturnY", planet.m_20186_());
        p.m_128347_("NoeaDeepSpaceReturnZ", planet.m_20189_());
        p.m_128347_("NoeaDeepSpaceReturnRadius", planet.getVisualRadius());
        p.m_128405_("NoeaDeepSpaceEntryCooldown", 60);
        BlockPos ground = surface(vampa, 0, 0);
        player.m_8999_(vampa, ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                player.m_146908_(), 0f);
        player.f_19789_ = 0f;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237115_("message.cysator.vampa.landed"), false);
        PlanetArrival.landed(player, planet);
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        level.m_6325_(x >> 4, z >> 4);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Lands one block above the heightmap and never lower than two above the floor: a height
        // of 80 gives 81, and a reading of 0 with floor 0 gives 2.
        return new BlockPos(x, Math.max(y, level.m_141937_() + 1) + 1, z);
    }

    /**
     * Lifts a player who reaches LEAVE_HEIGHT in Vampa back into space, checking only on every
     * fifth server tick and skipping spectators and non-server players.
     */
    @SubscribeEvent
    public static void leaveBySky(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 5 != 0 || !player.m_9236_().m_46472_().equals(VAMPA)
                || player.m_20186_() < LEAVE_HEIGHT || player.m_5833_()) {
            return;
        }
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(planetId());
        // Without the space level or a registered body for planetId, the player stays in Vampa and
        // is checked again on the next fifth tick while still that high.
        if (space == null || body == null) return;
        CompoundTag p = player.getPersistentData();
        double radius = p.m_128441_("NoeaDeepSpaceReturnRadius")
                && p.m_128454_("NoeaDeepSpacePlanetId") == body.id()
                ? p.m_128459_("NoeaDeepSpaceReturnRadius") : 12.0;
        p.m_128405_("NoeaDeepSpaceEntryCooldown", 80);
        // The height above the body is radius * 2 + 12, so the 12.0 fallback puts the player 36
        // above body.y.
        player.m_8999_(space, body.x(), body.y() + radius * 2.0 + 12.0, body.z(),
                player.m_146908_(), 0f);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
    }
}
