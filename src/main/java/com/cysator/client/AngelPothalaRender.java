/*
 * begin records the UUID of the entity about to be drawn, or null for a non-player. end clears it,
 * and isCurrentAngel reads it back in between. Calls must be bracketed in that order on the same
 * thread. isYellowPotara tests a texture by the suffix of its path.
 */
package com.cysator.client;

import com.cysator.item.AngelPothala;
import com.cysator.potara.AngelFusionState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks the player currently being rendered, per thread, so texture selection can tell whether
 * that player is an Angel.
 */
@OnlyIn(Dist.CLIENT)
public final class AngelPothalaRender {

    /** The DragonMineZ black potara texture. */
    public static final ResourceLocation BLACK =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/blackpothala.png");

    /**
     * A ThreadLocal keeps each thread's entity separate. Removing it in end stops a stale UUID
     * from answering for a later draw on that thread.
     */
    private static final ThreadLocal<UUID> CURRENT = new ThreadLocal<>();

    private AngelPothalaRender() {}

    public static void begin(Entity entity) {
        CURRENT.set(entity instanceof Player player ? player.m_20148_() : null);
    }

    public static void end() {
        CURRENT.remove();
    }

    /**
     * Whether the player being rendered right now wears the Angel pothala or is in an Angel fusion
     * on the client.
     */
    public static boolean isCurrentAngel() {
        UUID id = CURRENT.get();
        // Without a UUID or without f_91073_ there is nothing to look up, so the answer is false.
        if (id == null || Minecraft.m_91087_().f_91073_ == null) return false;
        Player player = Minecraft.m_91087_().f_91073_.m_46003_(id);
        // The UUID is resolved back to a Player through f_91073_, and a player who is no longer
        // found gives false.
        return player != null && (AngelPothala.isWornAngel(player) || AngelFusionState.fusedClient(player.m_20148_()));
    }

    /** Whether {@code texture} is the DMZ yellow potara. */
    public static boolean isYellowPotara(ResourceLocation texture) {
        return texture != null && texture.m_135815_().endsWith("yellowpothala.png");
    }
}
