/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.network), which cannot be had here: the mod's network channel (a Forge SimpleChannel) and how its messages are sent. */
package com.dragonminez.common.network;

import com.dragonminez.common.network.C2S.AcceptQuestC2S;
import com.dragonminez.common.network.C2S.ActionKeyC2S;
import com.dragonminez.common.network.C2S.BlockC2S;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTargetsC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S;
import com.dragonminez.common.network.C2S.KiChargeC2S;
import com.dragonminez.common.network.C2S.SetStoryDifficultyC2S;
import com.dragonminez.common.network.C2S.SwitchActionC2S;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.C2S.UseTechniqueC2S;
import com.dragonminez.common.network.S2C.OpenInstantTransmissionS2C;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.network.S2C.OpenSpacePodScreenS2C;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(new ResourceLocation("dragonminez", "main"),
            () -> "1", v -> true, v -> true);

    static {
        int id = 0;
        INSTANCE.messageBuilder(StatsSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StatsSyncS2C::encode).decoder(StatsSyncS2C::new).consumerMainThread(StatsSyncS2C::handle).add();
        INSTANCE.messageBuilder(ProgressionSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProgressionSyncS2C::encode).decoder(ProgressionSyncS2C::new).consumerMainThread(ProgressionSyncS2C::handle).add();
        INSTANCE.messageBuilder(SyncServerConfigS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncServerConfigS2C::encode).decoder(SyncServerConfigS2C::new).consumerMainThread(SyncServerConfigS2C::handle).add();
        INSTANCE.messageBuilder(SyncQuestRegistryS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncQuestRegistryS2C::encode).decoder(SyncQuestRegistryS2C::new).consumerMainThread(SyncQuestRegistryS2C::handle).add();
        INSTANCE.messageBuilder(OpenQuestNPCDialogueS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenQuestNPCDialogueS2C::encode).decoder(OpenQuestNPCDialogueS2C::new).consumerMainThread(OpenQuestNPCDialogueS2C::handle).add();
        INSTANCE.messageBuilder(SetStoryDifficultyC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SetStoryDifficultyC2S::encode).decoder(SetStoryDifficultyC2S::new).consumerMainThread(SetStoryDifficultyC2S::handle).add();
        INSTANCE.messageBuilder(TravelToPlanetC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelToPlanetC2S::encode).decoder(TravelToPlanetC2S::new).consumerMainThread(TravelToPlanetC2S::handle).add();
        INSTANCE.messageBuilder(UpdateSkillC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UpdateSkillC2S::encode).decoder(UpdateSkillC2S::new).consumerMainThread(UpdateSkillC2S::handle).add();
        INSTANCE.messageBuilder(InstantTransmissionTravelC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InstantTransmissionTravelC2S::encode).decoder(InstantTransmissionTravelC2S::new).consumerMainThread(InstantTransmissionTravelC2S::handle).add();
        INSTANCE.messageBuilder(InstantTransmissionTravelToPlayerC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InstantTransmissionTravelToPlayerC2S::encode).decoder(InstantTransmissionTravelToPlayerC2S::new).consumerMainThread(InstantTransmissionTravelToPlayerC2S::handle).add();
        INSTANCE.messageBuilder(CreateCharacterC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CreateCharacterC2S::encode).decoder(CreateCharacterC2S::new).consumerMainThread(CreateCharacterC2S::handle).add();
        INSTANCE.messageBuilder(ActionKeyC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ActionKeyC2S::encode).decoder(ActionKeyC2S::new).consumerMainThread(ActionKeyC2S::handle).add();
        INSTANCE.messageBuilder(UseTechniqueC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UseTechniqueC2S::encode).decoder(UseTechniqueC2S::new).consumerMainThread(UseTechniqueC2S::handle).add();
        INSTANCE.messageBuilder(DashC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DashC2S::encode).decoder(DashC2S::new).consumerMainThread(DashC2S::handle).add();
        INSTANCE.messageBuilder(BlockC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BlockC2S::encode).decoder(BlockC2S::new).consumerMainThread(BlockC2S::handle).add();
        INSTANCE.messageBuilder(SwitchActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SwitchActionC2S::encode).decoder(SwitchActionC2S::new).consumerMainThread(SwitchActionC2S::handle).add();
        INSTANCE.messageBuilder(AcceptQuestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AcceptQuestC2S::encode).decoder(AcceptQuestC2S::new).consumerMainThread(AcceptQuestC2S::handle).add();
        INSTANCE.messageBuilder(OpenSpacePodScreenS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenSpacePodScreenS2C::encode).decoder(OpenSpacePodScreenS2C::new).consumerMainThread(OpenSpacePodScreenS2C::handle).add();
        INSTANCE.messageBuilder(EquipTechniqueC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EquipTechniqueC2S::encode).decoder(EquipTechniqueC2S::new).consumerMainThread(EquipTechniqueC2S::handle).add();
        INSTANCE.messageBuilder(InstantTransmissionTargetsC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InstantTransmissionTargetsC2S::encode).decoder(InstantTransmissionTargetsC2S::new).consumerMainThread(InstantTransmissionTargetsC2S::handle).add();
        INSTANCE.messageBuilder(OpenInstantTransmissionS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenInstantTransmissionS2C::encode).decoder(OpenInstantTransmissionS2C::new).consumerMainThread(OpenInstantTransmissionS2C::handle).add();
        INSTANCE.messageBuilder(KiChargeC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KiChargeC2S::encode).decoder(KiChargeC2S::new).consumerMainThread(KiChargeC2S::handle).add();
    }

    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static <MSG> void sendToTrackingEntityAndSelf(MSG message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }
}
