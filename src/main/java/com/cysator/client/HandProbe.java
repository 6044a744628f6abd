/*
 * Records where each player's hand bones were last drawn. follow turns on world-matrix tracking
 * for a bone, handFrom reads the bone's position from that matrix, and store keeps the result with
 * the body centre, keyed by player UUID, for HandBinding to read through measurement. Each store
 * replaces the earlier one, and logging out clears all of them.
 */
package com.cysator.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

//Remembers where each player's hands were last drawn.
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class HandProbe {

    private static final Map<UUID, Measurement> MEASURED = new ConcurrentHashMap<>();

    private HandProbe() {}

    //Tells a bone to remember where it stands.
    public static void follow(GeoBone bone) {
        // Tracking must be on before a render pass, or handFrom returns null for this bone.
        if (bone != null && !bone.isTrackingMatrices()) {
            bone.setTrackingMatrices(true);
        }
    }

    //This returns the world-space position of the bone. 
    public static Vec3 handFrom(GeoBone arm) {
        if (arm != null && arm.isTrackingMatrices()) {
            Matrix4f m = arm.getWorldSpaceMatrix();
            // The translation column of the world-space matrix is the bone's position.
            return new Vec3(m.m30(), m.m31(), m.m32());
        }
        return null;
    }

    public static void store(Player player, Vec3 right, Vec3 left) {
        if (player == null) return;
        // Body centre: the player's position, raised by half of m_20206_.
        Vec3 center = new Vec3(
                player.m_20185_(),
                player.m_20186_() + player.m_20206_() / 2.0,
                player.m_20189_()
        );
        MEASURED.put(player.m_20148_(), new Measurement(right, left, center));
    }

    public static Measurement measurement(Player player) {
        return player == null ? null : MEASURED.get(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MEASURED.clear();
    }

    /**
     * right or left may be null when a hand could not be read.
     */
    public static record Measurement(Vec3 right, Vec3 left, Vec3 bodyCenter) {}

}
