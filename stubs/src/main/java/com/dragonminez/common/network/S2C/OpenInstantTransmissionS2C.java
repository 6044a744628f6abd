/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: opens the Instant Transmission
   screen with the targets the server listed. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.InstantTransmissionScreen;
import com.dragonminez.common.network.ITTargetEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenInstantTransmissionS2C {
    private final List<ITTargetEntry> targets;

    public OpenInstantTransmissionS2C(List<ITTargetEntry> targets) { this.targets = targets; }
    public OpenInstantTransmissionS2C(FriendlyByteBuf buf) {
        targets = new ArrayList<>();
        for (int n = buf.m_130242_(); n > 0; n--)
            targets.add(new ITTargetEntry(buf.m_130066_(ITTargetEntry.Type.class), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readBoolean()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(targets.size());
        for (ITTargetEntry t : targets) {
            buf.m_130068_(t.getType()); buf.m_130070_(t.getId()); buf.m_130070_(t.getName()); buf.m_130070_(t.getDimension()); buf.writeBoolean(t.isAvailable());
        }
    }

    /** The screen's cost is the 5 the add-on's preview passes. */
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new InstantTransmissionScreen(targets, 5)));
        context.get().setPacketHandled(true);
    }
}
