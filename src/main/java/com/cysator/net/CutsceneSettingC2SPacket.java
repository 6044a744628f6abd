/*
 * Carries a player's three-int cutscene setting change from the client to the server. handle looks
 * up the sending player and passes action, scene and value to CutsceneSettings.handle.
 */
package com.cysator.net;

import com.cysator.cutscenes.CutsceneSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player's change to a cutscene setting. */
public record CutsceneSettingC2SPacket(int action, int scene, int value) {
    public CutsceneSettingC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(action).m_130130_(scene).m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        // A packet with no sending player is ignored.
        if (player != null) CutsceneSettings.handle(player, action, scene, value);
    }
}
