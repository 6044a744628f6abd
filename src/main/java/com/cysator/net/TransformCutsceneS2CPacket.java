/*
 * Asks the client to play a transformation cutscene for one entity, passing the full record to
 * TransformCutsceneClient.receive on the client dist only. Read and write walk the fields in the
 * same order: an id, three strings, a colour, two flags, two more strings and a final flag. Adding
 * a field means changing both sides at the same position.
 */
package com.cysator.net;

import com.cysator.client.TransformCutsceneClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent: server -> client. Runs the transformation cutscene for an entity.
 *
 * <p>{@code group}/{@code form} name what is being entered; {@code oldGroup}/{@code oldForm} name
 * what is being left. {@code rgb} is the colour, and {@code first}, {@code stack} and
 * {@code pending} are flags for the client. All strings are written with a 64-character limit.
 */
public record TransformCutsceneS2CPacket(int entity, String race, String group, String form, int rgb,
                                         boolean first, boolean stack,
                                         String oldGroup, String oldForm,
                                         boolean pending) {

    /** A packet that is not pending. */
    public TransformCutsceneS2CPacket(int entity, String race, String group, String form, int rgb,
                                      boolean first, boolean stack,
                                      String oldGroup, String oldForm) {
        // Callers that give no pending state get false, which is still written as the last flag on
        // the wire.
        this(entity, race, group, form, rgb, first, stack, oldGroup, oldForm, false);
    }

    public TransformCutsceneS2CPacket(FriendlyByteBuf buf) {
        // Each string is read with the same 64 bound that encode writes it with, in the same
        // order.
        this(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(64), buf.readInt(),
                buf.readBoolean(), buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(64),
                buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.m_130072_(race, 64);
        buf.m_130072_(group, 64);
        buf.m_130072_(form, 64);
        buf.writeInt(rgb);
        buf.writeBoolean(first);
        buf.writeBoolean(stack);
        buf.m_130072_(oldGroup, 64);
        buf.m_130072_(oldForm, 64);
        // pending comes last, so the reader takes it only after both old names.
        buf.writeBoolean(pending);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TransformCutsceneClient.receive(this));
    }
}
