/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.questnpc), which cannot be had here:
   a quest NPC: its npc id, model, texture and home position, saved with the entity; a right-click opens its dialogue. */
package com.dragonminez.common.init.entities.questnpc;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.server.events.players.QuestEvent;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.EntityType;
import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class QuestNPCEntity extends MastersEntity {
    private String npcId = "", npcModel = "", npcTexture = "";
    private double homeX, homeZ;
    private boolean hasHome;

    public QuestNPCEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public String getNpcId() { return npcId; }
    public void setNpcId(String v) { npcId = v == null ? "" : v; }
    public String getNpcModel() { return npcModel; }
    public void setNpcModel(String v) { npcModel = v == null ? "" : v; }
    public String getNpcTexture() { return npcTexture; }
    public void setNpcTexture(String v) { npcTexture = v == null ? "" : v; }
    public void setHomePosition(double x, double z) { homeX = x; homeZ = z; hasHome = true; }
    public boolean hasHomePosition() { return hasHome; }
    public double getHomeX() { return homeX; }
    public double getHomeZ() { return homeZ; }

    /** A right-click on the server meets the TALK_TO objectives naming the NPC (QuestEvent.talkedTo), then opens the NPC's
        dialogue on the player's client, with the saga quests it gives. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            QuestEvent.talkedTo(sp, npcId);
            NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(npcId, QuestRegistry.offeredBy(sp, npcId), List.of(), List.of(), false, m_19879_()), sp);
        }
        return m_9236_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        npcId = tag.m_128461_("NpcId"); npcModel = tag.m_128461_("NpcModel"); npcTexture = tag.m_128461_("NpcTexture");
        hasHome = tag.m_128441_("HomeX");
        homeX = tag.m_128459_("HomeX"); homeZ = tag.m_128459_("HomeZ");
    }
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("NpcId", npcId); tag.m_128359_("NpcModel", npcModel); tag.m_128359_("NpcTexture", npcTexture);
        if (hasHome) { tag.m_128347_("HomeX", homeX); tag.m_128347_("HomeZ", homeZ); }
    }
}
