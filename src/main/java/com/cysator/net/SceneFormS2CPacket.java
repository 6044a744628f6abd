/*
 * Tells the client to give an entity, named by its int id, a race, group, form and RGB colour for
 * the transformation cutscene. handle forwards these fields to TransformCutsceneClient.reform, and
 * only on the client side.
 */
package com.cysator.net;

import com.cysator.client.TransformCutsceneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: apply a race, group and form to an entity for the
 * transformation cutscene.
 */
public record SceneFormS2CPacket(int entity, String race, String group, String form, int rgb) {
    public SceneFormS2CPacket(FriendlyByteBuf in) {
        // Each string is bounded at 64 in both directions. rgb travels as a full int, so all of
        // its bits arrive unchanged.
        this(in.m_130242_(), in.m_130136_(64), in.m_130136_(64), in.m_130136_(64), in.readInt());
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130130_(entity);
        out.m_130072_(race, 64);
        out.m_130072_(group, 64);
        out.m_130072_(form, 64);
        out.writeInt(rgb);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TransformCutsceneClient.reform(entity, race, group, form, rgb));
    }
}
