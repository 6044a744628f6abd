/*
 * Stops explosions from breaking blocks in a fixed set of dimensions, each group gated by its own
 * config switch. onExplosion asks protects about the explosion's level and, when it answers yes,
 * empties the affected-block list so the blast goes on without terrain damage.
 */
package com.cysator.multiverse;

import com.cysator.divine.BeerusPlanet;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.TimeChamber;
import com.cysator.form.SparkingServerConfig;
import com.cysator.vegeta.VegetaWorld;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Worlds where, if the config says so, explosions break no blocks. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class KiProofWorlds {

    private KiProofWorlds() {
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only the block list is cleared; the rest of the detonation is left as it is.
        if (protects(event.getLevel())) {
            event.getAffectedBlocks().clear();
        }
    }

    public static boolean protects(Level level) {
        // A missing level is never protected.
        if (level == null) {
            return false;
        }
        // Dimension keys are compared by identity below, so each check matches the exact key
        // object the named worlds expose.
        ResourceKey<Level> world = level.m_46472_();
        if (world == VegetaWorld.DIMENSION) {
            return SparkingServerConfig.vegetaKiProof();
        }
        if (world == TimeChamber.DIMENSION) {
            return SparkingServerConfig.chamberKiProof();
        }
        // Beerus's planet under either key and the sanctuaries share one switch.
        if (world == BeerusPlanet.OURS || world == BeerusPlanet.dimension() || world == Sanctuaries.DIMENSION) {
            return SparkingServerConfig.destroyersKiProof();
        }
        // Every other dimension keeps normal explosions.
        return false;
    }
}
