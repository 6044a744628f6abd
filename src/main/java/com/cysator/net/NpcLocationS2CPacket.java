/*
 * The server's answer to an NpcLocateC2SPacket: whether the NPC was found, and if so the dimension
 * id and block position where it stands. NpcLocations.receive keeps it by NPC id.
 */
package com.cysator.net;

import com.cysator.client.hud.NpcLocations;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record NpcLocationS2CPacket(String npcId, boolean found, String dimension, int x, int y, int z) {

    public NpcLocationS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(128), buf.readBoolean(), buf.m_130136_(256), buf.readInt(), buf.readInt(),
                buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(npcId, 128);
        buf.writeBoolean(found);
        buf.m_130072_(dimension, 256);
        buf.writeInt(x);
        buf.writeInt(y);
        buf.writeInt(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NpcLocations.receive(this));
    }
}
