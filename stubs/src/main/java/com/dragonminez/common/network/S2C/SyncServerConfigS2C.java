/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: sends a server config file's JSON to the client, which loads it. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.config.ConfigManager;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncServerConfigS2C {
    private final String path, json;
    private final boolean fullReload;

    public SyncServerConfigS2C(String path, String json, boolean fullReload) {
        this.path = path; this.json = json; this.fullReload = fullReload;
    }

    public SyncServerConfigS2C(FriendlyByteBuf buf) {
        this.path = buf.m_130277_();
        this.json = buf.m_130136_(Integer.MAX_VALUE / 4);
        this.fullReload = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(path);
        buf.m_130072_(json, Integer.MAX_VALUE / 4);
        buf.writeBoolean(fullReload);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ConfigManager.applyJson(path, json));
        context.get().setPacketHandled(true);
    }
}
