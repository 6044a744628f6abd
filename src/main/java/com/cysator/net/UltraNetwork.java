/*
 * Builds the mod's single SimpleChannel and, during common setup, registers every packet class on
 * it under a fixed numeric id with a direction, an encode method, a buffer-reading constructor and
 * a handler that runs on the game thread. Client and server both run the same registration, so the
 * id alone identifies a packet on the wire, and the two sides must agree on every id. The area
 * classes add their own packets to the same channel after the inline ones. The static send helpers
 * then choose who receives a message through a PacketDistributor target: the server, one player,
 * or an entity together with everyone tracking it.
 */
package com.cysator.net;

import com.cysator.net.area.AngelPackets;
import com.cysator.net.area.AscensionPackets;
import com.cysator.net.area.ChroniclePackets;
import com.cysator.net.area.ConquestPackets;
import com.cysator.net.area.CutscenePackets;
import com.cysator.net.area.DestroyerPackets;
import com.cysator.net.area.DivinePackets;
import com.cysator.net.area.DomainPackets;
import com.cysator.net.area.FallPackets;
import com.cysator.net.area.GuidePackets;
import com.cysator.net.area.InterfacePackets;
import com.cysator.net.area.KaiPackets;
import com.cysator.net.area.SagaPackets;
import com.cysator.net.area.SpacePackets;
import com.cysator.net.area.TestPackets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The one network channel. Every packet is registered here.
 *  Clientcode is touched only through DistExecutor inside the handlers —
 *  the server dist never loads client classes. */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltraNetwork {

    /**
     * Protocol string exchanged when a connection opens; both acceptance predicates below require
     * an exact match, so a client and a server holding different values cannot connect. Any change
     * to an id, a direction or a packet's byte layout on this channel calls for a new value;
     * otherwise each side would decode the other's bytes as the wrong packet.
     */
    private static final String VERSION = "23";

    /**
     * The supplier reports this side's version, and the two method references accept the remote
     * client's and the remote server's version only when it equals VERSION, so a peer that lacks
     * this channel is refused as well.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("cysator", "ultra"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * Only static members live here; the private constructor keeps the class from being
     * instantiated.
     */
    private UltraNetwork() {}

    /**
     * Listens on the mod event bus, as the class annotation sets, where common setup fires once on
     * both the physical client and the dedicated server.
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the body to the main thread after the parallel setup phase, so every
        // registration runs in one sequence rather than on a setup worker thread alongside other
        // mods.
        event.enqueueWork(() -> {
            // Each chain binds a class to an id and a direction and registers nothing until add()
            // is called. The decoder is the class's buffer constructor, which must read fields in
            // the same order that encode writes them. consumerMainThread moves the handler onto
            // the game thread and marks the packet handled.
            CHANNEL.messageBuilder(NpcLocateC2SPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(NpcLocateC2SPacket::encode).decoder(NpcLocateC2SPacket::new)
                    .consumerMainThread(NpcLocateC2SPacket::handle).add();
            CHANNEL.messageBuilder(NpcLocationS2CPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(NpcLocationS2CPacket::encode).decoder(NpcLocationS2CPacket::new)
                    .consumerMainThread(NpcLocationS2CPacket::handle).add();
            CHANNEL.messageBuilder(RacialAbilityC2SPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(RacialAbilityC2SPacket::encode).decoder(RacialAbilityC2SPacket::new)
                    .consumerMainThread(RacialAbilityC2SPacket::handle).add();
            // Ids are explicit, so the order of registration does not matter: id 4 is registered
            // here before id 3 on the next call, and each side still maps the same id to the same
            // class.
            CHANNEL.messageBuilder(SpiritFissionC2SPacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(SpiritFissionC2SPacket::encode).decoder(SpiritFissionC2SPacket::new)
                    .consumerMainThread(SpiritFissionC2SPacket::handle).add();
            // For client-bound registrations like this one, the receiving client decodes the bytes
            // and then runs handle on its own game thread; the server never runs it.
            CHANNEL.messageBuilder(TimeSkipS2CPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(TimeSkipS2CPacket::encode).decoder(TimeSkipS2CPacket::new)
                    .consumerMainThread(TimeSkipS2CPacket::handle).add();
            CHANNEL.messageBuilder(AngelStaffViewS2CPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AngelStaffViewS2CPacket::encode).decoder(AngelStaffViewS2CPacket::new)
                    .consumerMainThread(AngelStaffViewS2CPacket::handle).add();
            CHANNEL.messageBuilder(AngelStaffActionC2SPacket.class, 6, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(AngelStaffActionC2SPacket::encode).decoder(AngelStaffActionC2SPacket::new)
                    .consumerMainThread(AngelStaffActionC2SPacket::handle).add();
            // Id 7 is skipped here and filled further down by GodChamberRequestC2SPacket; by the
            // end of the inline block every id from 0 to 43 is taken.
            CHANNEL.messageBuilder(AngelPotaraBuyC2SPacket.class, 8, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(AngelPotaraBuyC2SPacket::encode).decoder(AngelPotaraBuyC2SPacket::new)
                    .consumerMainThread(AngelPotaraBuyC2SPacket::handle).add();
            CHANNEL.messageBuilder(AngelFusionS2CPacket.class, 9, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AngelFusionS2CPacket::encode).decoder(AngelFusionS2CPacket::new)
                    .consumerMainThread(AngelFusionS2CPacket::handle).add();
            CHANNEL.messageBuilder(AngelDefuseC2SPacket.class, 10, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(AngelDefuseC2SPacket::encode).decoder(AngelDefuseC2SPacket::new)
                    .consumerMainThread(AngelDefuseC2SPacket::handle).add();
            CHANNEL.messageBuilder(GodChamberActionC2SPacket.class, 11, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(GodChamberActionC2SPacket::encode).decoder(GodChamberActionC2SPacket::new)
                    .consumerMainThread(GodChamberActionC2SPacket::handle).add();
            CHANNEL.messageBuilder(AngelGraceS2CPacket.class, 12, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AngelGraceS2CPacket::encode).decoder(AngelGraceS2CPacket::new)
                    .consumerMainThread(AngelGraceS2CPacket::handle).add();
            CHANNEL.messageBuilder(ZenkaiMeterS2CPacket.class, 13, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(ZenkaiMeterS2CPacket::encode).decoder(ZenkaiMeterS2CPacket::new)
                    .consumerMainThread(ZenkaiMeterS2CPacket::handle).add();
            CHANNEL.messageBuilder(MultiverseViewS2CPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(MultiverseViewS2CPacket::encode).decoder(MultiverseViewS2CPacket::new)
                    .consumerMainThread(MultiverseViewS2CPacket::handle).add();
            CHANNEL.messageBuilder(MultiverseActionC2SPacket.class, 15, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(MultiverseActionC2SPacket::encode).decoder(MultiverseActionC2SPacket::new)
                    .consumerMainThread(MultiverseActionC2SPacket::handle).add();
            CHANNEL.messageBuilder(AngelPathActionC2SPacket.class, 16, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(AngelPathActionC2SPacket::encode).decoder(AngelPathActionC2SPacket::new)
                    .consumerMainThread(AngelPathActionC2SPacket::handle).add();
            CHANNEL.messageBuilder(AngelPathStateS2CPacket.class, 17, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AngelPathStateS2CPacket::encode).decoder(AngelPathStateS2CPacket::new)
                    .consumerMainThread(AngelPathStateS2CPacket::handle).add();
            CHANNEL.messageBuilder(GodChamberStateS2CPacket.class, 18, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(GodChamberStateS2CPacket::encode).decoder(GodChamberStateS2CPacket::new)
                    .consumerMainThread(GodChamberStateS2CPacket::handle).add();
            CHANNEL.messageBuilder(GodChamberHudS2CPacket.class, 19, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(GodChamberHudS2CPacket::encode).decoder(GodChamberHudS2CPacket::new)
                    .consumerMainThread(GodChamberHudS2CPacket::handle).add();
            // Ids 20 and 21 pair a server-bound class with a client-bound one;
            // UtilitiesDataS2CPacket reads its JSON, error list and message in exactly the order
            // its encode writes them.
            CHANNEL.messageBuilder(UtilitiesRequestC2SPacket.class, 20, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(UtilitiesRequestC2SPacket::encode).decoder(UtilitiesRequestC2SPacket::new)
                    .consumerMainThread(UtilitiesRequestC2SPacket::handle).add();
            CHANNEL.messageBuilder(UtilitiesDataS2CPacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(UtilitiesDataS2CPacket::encode).decoder(UtilitiesDataS2CPacket::new)
                    .consumerMainThread(UtilitiesDataS2CPacket::handle).add();
            // ── The Waive ─────────────────────────────────────────────
            CHANNEL.messageBuilder(WaiveMasteryS2CPacket.class, 251, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(WaiveMasteryS2CPacket::encode).decoder(WaiveMasteryS2CPacket::new)
                    .consumerMainThread(WaiveMasteryS2CPacket::handle).add();
            // Id 251, registered just above, and this id 250 sit far outside the contiguous 0–43
            // run, so a new id, whether added here or in an area class, has to avoid both.
            CHANNEL.messageBuilder(FormLineGoneS2CPacket.class, 250, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(FormLineGoneS2CPacket::encode).decoder(FormLineGoneS2CPacket::new)
                    .consumerMainThread(FormLineGoneS2CPacket::handle).add();
            // Numbering resumes at 22 after the 250s and continues the low range.
            CHANNEL.messageBuilder(FormTextSyncS2CPacket.class, 22, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(FormTextSyncS2CPacket::encode).decoder(FormTextSyncS2CPacket::new)
                    .consumerMainThread(FormTextSyncS2CPacket::handle).add();
            CHANNEL.messageBuilder(PlanetArrivalS2CPacket.class, 23, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(PlanetArrivalS2CPacket::encode).decoder(PlanetArrivalS2CPacket::new)
                    .consumerMainThread(PlanetArrivalS2CPacket::handle).add();
            // Id 25 is registered before 24 on the next call; as with 3 and 4, only the id value
            // travels on the wire, not the position in this list.
            CHANNEL.messageBuilder(AngelAttireS2CPacket.class, 25, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AngelAttireS2CPacket::encode).decoder(AngelAttireS2CPacket::new)
                    .consumerMainThread(AngelAttireS2CPacket::handle).add();
            CHANNEL.messageBuilder(WhisDepartureS2CPacket.class, 24, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(WhisDepartureS2CPacket::encode).decoder(WhisDepartureS2CPacket::new)
                    .consumerMainThread(WhisDepartureS2CPacket::handle).add();
            CHANNEL.messageBuilder(BlackHoleRiftS2CPacket.class, 26, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(BlackHoleRiftS2CPacket::encode).decoder(BlackHoleRiftS2CPacket::new)
                    .consumerMainThread(BlackHoleRiftS2CPacket::handle).add();
            CHANNEL.messageBuilder(PodVoyageS2CPacket.class, 27, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(PodVoyageS2CPacket::encode).decoder(PodVoyageS2CPacket::new)
                    .consumerMainThread(PodVoyageS2CPacket::handle).add();
            // This is the id 7 left open earlier: a class numbered among the first packets but
            // registered late in the block.
            CHANNEL.messageBuilder(GodChamberRequestC2SPacket.class, 7, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(GodChamberRequestC2SPacket::encode).decoder(GodChamberRequestC2SPacket::new)
                    .consumerMainThread(GodChamberRequestC2SPacket::handle).add();
            CHANNEL.messageBuilder(TimeChamberRequestC2SPacket.class, 28, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(TimeChamberRequestC2SPacket::encode).decoder(TimeChamberRequestC2SPacket::new)
                    .consumerMainThread(TimeChamberRequestC2SPacket::handle).add();
            CHANNEL.messageBuilder(PartySettingsC2SPacket.class, 29, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(PartySettingsC2SPacket::encode).decoder(PartySettingsC2SPacket::new)
                    .consumerMainThread(PartySettingsC2SPacket::handle).add();
            CHANNEL.messageBuilder(PartySettingsS2CPacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(PartySettingsS2CPacket::encode).decoder(PartySettingsS2CPacket::new)
                    .consumerMainThread(PartySettingsS2CPacket::handle).add();
            CHANNEL.messageBuilder(AtlasUniverseC2SPacket.class, 31, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(AtlasUniverseC2SPacket::encode).decoder(AtlasUniverseC2SPacket::new)
                    .consumerMainThread(AtlasUniverseC2SPacket::handle).add();
            CHANNEL.messageBuilder(AtlasUniversesS2CPacket.class, 32, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(AtlasUniversesS2CPacket::encode).decoder(AtlasUniversesS2CPacket::new)
                    .consumerMainThread(AtlasUniversesS2CPacket::handle).add();
            CHANNEL.messageBuilder(PodJumpS2CPacket.class, 33, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(PodJumpS2CPacket::encode).decoder(PodJumpS2CPacket::new)
                    .consumerMainThread(PodJumpS2CPacket::handle).add();
            CHANNEL.messageBuilder(SuperBallScanS2CPacket.class, 34, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(SuperBallScanS2CPacket::encode).decoder(SuperBallScanS2CPacket::new)
                    .consumerMainThread(SuperBallScanS2CPacket::handle).add();
            CHANNEL.messageBuilder(TransformCutsceneS2CPacket.class, 35, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(TransformCutsceneS2CPacket::encode).decoder(TransformCutsceneS2CPacket::new)
                    .consumerMainThread(TransformCutsceneS2CPacket::handle).add();
            CHANNEL.messageBuilder(TechniqueFxS2CPacket.class, 36, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(TechniqueFxS2CPacket::encode).decoder(TechniqueFxS2CPacket::new)
                    .consumerMainThread(TechniqueFxS2CPacket::handle).add();
            CHANNEL.messageBuilder(WorldEventS2CPacket.class, 37, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(WorldEventS2CPacket::encode).decoder(WorldEventS2CPacket::new)
                    .consumerMainThread(WorldEventS2CPacket::handle).add();
            CHANNEL.messageBuilder(WorldEventFxS2CPacket.class, 38, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(WorldEventFxS2CPacket::encode).decoder(WorldEventFxS2CPacket::new)
                    .consumerMainThread(WorldEventFxS2CPacket::handle).add();
            CHANNEL.messageBuilder(StatsResyncC2SPacket.class, 39, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(StatsResyncC2SPacket::encode).decoder(StatsResyncC2SPacket::new)
                    .consumerMainThread(StatsResyncC2SPacket::handle).add();
            CHANNEL.messageBuilder(JournalActionC2SPacket.class, 40, NetworkDirection.PLAY_TO_SERVER)
                    .encoder(JournalActionC2SPacket::encode).decoder(JournalActionC2SPacket::new)
                    .consumerMainThread(JournalActionC2SPacket::handle).add();
            CHANNEL.messageBuilder(JournalViewS2CPacket.class, 41, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(JournalViewS2CPacket::encode).decoder(JournalViewS2CPacket::new)
                    .consumerMainThread(JournalViewS2CPacket::handle).add();
            CHANNEL.messageBuilder(JournalToastS2CPacket.class, 42, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(JournalToastS2CPacket::encode).decoder(JournalToastS2CPacket::new)
                    .consumerMainThread(JournalToastS2CPacket::handle).add();
            // ── The Bounty ─────────────────────────────────────────
            CHANNEL.messageBuilder(BountyTrackS2CPacket.class, 43, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(BountyTrackS2CPacket::encode).decoder(BountyTrackS2CPacket::new)
                    .consumerMainThread(BountyTrackS2CPacket::handle).add();
            // ── The Fall ───────────
            FallPackets.register(CHANNEL);
            // ── The Conquest ──────────────────────────────────────
            ConquestPackets.register(CHANNEL);
            // Each area class registers its own packets on this same channel, after all the inline
            // ones. Their ids must not repeat any id used above (0–43, 250, 251) or in another
            // area class, because one channel keeps a single id table.
            ChroniclePackets.register(CHANNEL);
            SpacePackets.register(CHANNEL);
            InterfacePackets.register(CHANNEL);
            DomainPackets.register(CHANNEL);
            TestPackets.register(CHANNEL);
            SagaPackets.register(CHANNEL);
            GuidePackets.register(CHANNEL);
            KaiPackets.register(CHANNEL);
            AngelPackets.register(CHANNEL);
            DestroyerPackets.register(CHANNEL);
            DivinePackets.register(CHANNEL);
            AscensionPackets.register(CHANNEL);
            // The cutscene packets are the last to be registered; because the whole body runs
            // inside enqueueWork, none of these packets exists on the channel until setup's
            // main-thread work has run.
            CutscenePackets.register(CHANNEL);
        });
    }

    /**
     * Sends over the client's connection to its server, so only client-side code can call it; it
     * has no target argument.
     */
    public static void toServer(Object msg) { CHANNEL.sendToServer(msg); }

    /** To the player and everyone tracking them (auras, surges, poses). */
    public static void aroundPlayer(ServerPlayer player, Object msg) {
        // TRACKING_ENTITY_AND_SELF with a player target reaches every client tracking that player
        // and the player's own client; the target is supplied lazily through the lambda.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), msg);
    }

    /** To everyone tracking an entity (combat FX, quakes). */
    public static void aroundEntity(Entity entity, Object msg) {
        // Uses the same target as aroundPlayer. When the entity is a player, that player's client
        // receives the message too; for any other entity, only the clients tracking it do.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), msg);
    }

    public static void toPlayer(ServerPlayer player, Object msg) {
        // PLAYER targets a single connection, so no tracking client receives the message.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}
