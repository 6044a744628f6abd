/*
 * Moves players between deep-space orbit and the Cereal level. land records the approached
 * planet's id, position and visual radius in the player's persistent data, sets an entry cooldown
 * and drops the player above column 0,0. leaveBySky watches player ticks and, once a player in
 * Cereal climbs high enough, puts them in space above the planet's body, reusing the recorded
 * radius only when the recorded id matches.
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

/** The Cereal player world, with the sky exit back to the canonical orbit. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class CerealWorld {
    public static final ResourceKey<Level> CEREAL = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "cereal"));
    public static final String NAME = "Planet Cereal";
    public static final double X = 2300;
    public static final double Y = 110;
    public static final double Z = -1500;
    public static final int TIER = 6;
    public static final int PALETTE = 2;
    private static final int LEAVE_HEIGHT = 300;

    private CerealWorld() {
    }

    public static long planetId() {
        return CanonicalSolarSystem.stableId(NAME);
    }

    /** Lands the player on the planet's real surface. */
    public static void land(ServerPlayer player, DeepSpacePlanetEntity planet) {
        ServerLevel cereal = player.f_8924_.m_129880_(CEREAL);
        if (cereal == null) return;
        CompoundTag p = player.getPersistentData();
        // The cooldown is checked before any data is written, so a refused landing keeps the
        // return data from the earlier trip intact.
        if (p.m_128451_("NoeaDeepSpaceEntryCooldown") > 0) return;
        p.m_128356_("NoeaDeepSpacePlanetId", planet.getPlanetId());
        p.m_128347_("NoeaDeepSpaceReturnX", planet.m_20185_());
        p.m_128347_("NoeaDeepSpaceReturnY", planet.m_20186_());
        p.m_128347_("NoeaDeepSpaceReturnZ", planet.m_20189_());
        p.m_128347_("NoeaDeepSpaceReturnRadius", planet.getVisualRadius());
        p.m_128405_("NoeaDeepSpaceEntryCooldown", 60);
        BlockPos ground = surface(cereal, 0, 0);
        player.m_8999_(cereal, ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                player.m_146908_(), 0f);
        player.f_19789_ = 0f;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        player.m_5661_(Component.m_237115_("message.cysator.cereal.landed"), false);
        PlanetArrival.landed(player, planet);
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Loads the chunk that holds the column before reading its heightmap; x >> 4 maps block 17
        // to chunk 1 and block 0 to chunk 0.
        level.m_6325_(x >> 4, z >> 4);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Clamped to one above the level floor, then raised one block to stand on: a reading of 70
        // gives 71, and a reading of -64 with floor -64 gives -62.
        return new BlockPos(x, Math.max(y, level.m_141937_() + 1) + 1, z);
    }

    /** Climbing to LEAVE_HEIGHT lifts the player out of Cereal and into orbit above the planet. */
    @SubscribeEvent
    public static void leaveBySky(TickEvent.PlayerTickEvent event) {
        // Cheap checks come first: only the end phase of a server player's tick, on every fifth
        // tick, in Cereal, at or above LEAVE_HEIGHT and not spectating, gets past here.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 5 != 0 || !player.m_9236_().m_46472_().equals(CEREAL)
                || player.m_20186_() < LEAVE_HEIGHT || player.m_5833_()) {
            return;
        }
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(planetId());
        if (space == null || body == null) return;
        CompoundTag p = player.getPersistentData();
        double radius = p.m_128441_("NoeaDeepSpaceReturnRadius")
                && p.m_128454_("NoeaDeepSpacePlanetId") == body.id()
                ? p.m_128459_("NoeaDeepSpaceReturnRadius") : 12.0;
        // Set before the teleport so that land, which returns early while this key is above zero,
        // cannot pull the player straight back in.
        p.m_128405_("NoeaDeepSpaceEntryCooldown", 80);
        // The player appears two radii plus 12 above the body: the 12.0 fallback gives 36 above
        // body.y, and a saved radius of 20 gives 52.
        player.m_8999_(space, body.x(), body.y() + radius * 2.0 + 12.0, body.z(),
                player.m_146908_(), 0f);
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
    }
}
