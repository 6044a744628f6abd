/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   a master (teacher) NPC with its name; a right-click opens DragonMineZ' dialogue with the NPC id its type names. */
package com.dragonminez.common.init.entities;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.QuestRegistry;
import java.util.List;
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

    /** A right-click on the server opens the master's dialogue on the player's client, with the saga quests it gives, under
     *  the NPC id its type names, less "master_" for DragonMineZ' own (dragonminez:master_popo: "popo"), as a quest NPC's does. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ResourceLocation type = EntityType.m_20613_(m_6095_());
        if (player instanceof ServerPlayer sp && type != null) {
            String npcId = type.m_135827_().equals("dragonminez") && type.m_135815_().startsWith("master_") ? type.m_135815_().substring(7) : type.m_135815_();
            NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(npcId, QuestRegistry.offeredBy(sp, npcId), List.of(), List.of(), true, m_19879_()), sp);
        }
        return m_9236_().f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
