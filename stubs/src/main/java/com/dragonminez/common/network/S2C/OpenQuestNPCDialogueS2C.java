/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network.S2C), which cannot be had here: opens a quest NPC's dialogue screen on the client. */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenQuestNPCDialogueS2C {
    private final String npcId;
    private final List<String> sagaQuests, sideQuests, dialogue;
    private final boolean master;
    private final int entityId;

    public OpenQuestNPCDialogueS2C(String npcId, List<String> sagaQuests, List<String> sideQuests, List<String> dialogue, boolean master, int entityId) {
        this.npcId = npcId; this.sagaQuests = sagaQuests; this.sideQuests = sideQuests; this.dialogue = dialogue;
        this.master = master; this.entityId = entityId;
    }

    public OpenQuestNPCDialogueS2C(FriendlyByteBuf buf) {
        this(buf.m_130277_(), list(buf), list(buf), list(buf), buf.readBoolean(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(npcId);
        for (List<String> l : List.of(sagaQuests, sideQuests, dialogue)) { buf.m_130130_(l.size()); l.forEach(buf::m_130070_); }
        buf.writeBoolean(master);
        buf.m_130130_(entityId);
    }

    private static List<String> list(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130277_());
        return out;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) mc.m_91152_(new QuestNPCDialogueScreen(npcId, sagaQuests, sideQuests, dialogue, master, entityId));
        });
        context.get().setPacketHandled(true);
    }
}
