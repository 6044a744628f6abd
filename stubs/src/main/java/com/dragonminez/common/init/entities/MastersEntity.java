/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   a master (teacher) NPC with its name; a right-click opens DragonMineZ' dialogue with the NPC id its type names. */
package com.dragonminez.common.init.entities;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.server.events.players.QuestEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class MastersEntity extends PathfinderMob {
    protected String masterName = "";

    public MastersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() { return Mob.m_21552_(); }

    public String getMasterName() { return masterName; }
    public void setMasterName(String v) { masterName = v == null ? "" : v; }

    /** The NPC id its type names, less "master_" for DragonMineZ' own (dragonminez:master_popo: "popo"); "" without a type. */
    public String getNpcId() {
        ResourceLocation type = EntityType.m_20613_(m_6095_());
        return type == null ? "" : type.m_135827_().equals("dragonminez") && type.m_135815_().startsWith("master_") ? type.m_135815_().substring(7) : type.m_135815_();
    }

    /** Its instant transmission target id: the NPC id and its level's dimension ("popo@minecraft:overworld"), as a master
     *  (Popo) may stand in several levels. */
    public String getTransmissionId() { return getNpcId() + "@" + m_9236_().m_46472_().m_135782_(); }

    /** The masters (quest NPCs aside) in the server's levels, as instant transmission finds them. */
    public static List<MastersEntity> inLevels(MinecraftServer server) {
        List<MastersEntity> out = new ArrayList<>();
        for (ServerLevel level : server.m_129785_())
            for (Entity e : level.m_8583_()) if (e instanceof MastersEntity m && !(e instanceof QuestNPCEntity)) out.add(m);
        return out;
    }

    /** A right-click on the server meets the TALK_TO objectives naming it (QuestEvent.talkedTo), then opens the master's
     *  dialogue on the player's client, with the saga quests it gives, under the NPC id its type names (getNpcId), as a
     *  quest NPC's does. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        String npcId = getNpcId();
        if (player instanceof ServerPlayer sp && !npcId.isEmpty()) {
            QuestEvent.talkedTo(sp, npcId);
            NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(npcId, QuestRegistry.offeredBy(sp, npcId), List.of(), List.of(), true, m_19879_()), sp);
        }
        return m_9236_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
