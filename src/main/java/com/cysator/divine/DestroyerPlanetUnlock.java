/*
 * Grants each player a permanent unlock tag for the Beerus planet when quest 5 of beerus_saga is
 * completed, both for the completing player and for every party member. Granting is skipped when
 * the server config gives the planet to Dragon Block Noea. A grant sets the entity tag, syncs it,
 * awards an advancement criterion and shows a notice. Because the client can lose the unlock
 * state, it is resent on login, dimension change and respawn to every player who carries the tag.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.UltraNoticeS2CPacket;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Unlocks the Beerus planet once quest 5 of the Beerus saga is completed, for the
 * player who completed it and for the party members, via
 * {@link DMZEvent.QuestCompletedEvent}.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerPlanetUnlock {

    private DestroyerPlanetUnlock() {}

    /**
     * The entity tag is the only record of the unlock; its presence is checked both for resending
     * and for skipping repeat grants.
     */
    public static final String TAG = "cysator.beerus_planet_unlocked";

    private static final String SAGA = "beerus_saga";
    private static final int QUEST = 5;

    /**
     * Sends the unlock to the client again whenever it may have lost it: on login,
     * dimension change and respawn.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        resend(e.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent e) {
        resend(e.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        resend(e.getEntity());
    }

    private static void resend(Player entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Players without the tag get nothing; a locked state is never sent from here.
        if (player.m_19880_().contains(TAG)) {
            SparkingNetwork.syncBeerusPlanetUnlock(player, true);
        }
    }

    @SubscribeEvent
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        // Null quest or saga events are ignored before any id is read.
        if (event.getQuest() == null || event.getSaga() == null) return;
        // The saga id is compared ignoring case; the quest id must equal 5.
        if (!SAGA.equalsIgnoreCase(event.getSaga().getId())) return;
        if (event.getQuest().getId() != QUEST) return;

        grant(event.getPlayer());
        // Party members go through the same checks, so members who already hold the tag are
        // skipped.
        for (ServerPlayer member : event.getPartyMembers()) grant(member);
    }

    public static void grant(ServerPlayer player) {
        // Skipping tagged players makes repeat grants harmless: no second sync, advancement or
        // notice.
        if (player == null || player.m_19880_().contains(TAG)) return;
        // With compatibility.noea.beerusPlanet false, Dragon Block Noea keeps its planet.
        if (!SparkingServerConfig.ownBeerusPlanet()) {
            CysaTor.LOGGER
                    .info("[DestroyerPlanet] compatibility.noea.beerusPlanet is false - Dragon Block Noea keeps the planet, not unlocking ours for {}.",
                            player.m_36316_().getName());
            return;
        }
        // The tag is added before the sync, so resend finds it on the player's next login.
        player.m_20049_(TAG);

        // Sync the tag to the client.
        SparkingNetwork.syncBeerusPlanetUnlock(player, true);

        // Award the divine_coordinates advancement's criterion.
        if (player.m_20194_() != null) {
            Advancement advancement = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("cysator", "divine_coordinates"));
            if (advancement != null) {
                player.m_8960_().m_135988_(advancement, "talked_to_divine_visitor");
            }
        }

        // Tell the player.
        UltraNoticeS2CPacket.send(player, "divine_way",
                0x58B3FF, 1,
                Component.m_237115_("notice.cysator.divine_way"),
                Component.m_237115_("notice.cysator.divine_way.line"),
                1, -1F);
    }
}
