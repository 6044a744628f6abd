/*
 * Carries one player's absorption state from server to client: the entity id it belongs to and
 * the state written as a CompoundTag. On the client the state is stored for that entity, so its
 * look and menu can be drawn from it.
 */
package com.cysator.majin;

import com.cysator.client.AbsorptionClientState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the absorption state of one entity.
 */
public record AbsorptionSyncS2CPacket(int entityId, CompoundTag state) {

    public AbsorptionSyncS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130260_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130079_(state);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AbsorptionClientState.apply(entityId, state == null ? new CompoundTag() : state)));
        ctx.get().setPacketHandled(true);
    }
}
