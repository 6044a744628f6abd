/*
 * Checks that an Instant Transmission brings nearby party members along. Two extra server players
 * are placed, and the test player and Friend form a party whose mode is set to everyone.
 * DragonMineZ's transmission packet is then sent toward Far, 200 blocks off. One tick later,
 * Friend, who stood 3 blocks from the caster, must be within 5 blocks of the caster again.
 */
package com.cysator.party;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import com.dragonminez.common.quest.PartyManager;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An Instant Transmission (InstantTransmissionGroupMixin brackets it) takes the party members near the caster along. */
class GroupTransmissionTest {

    @Test
    void aNearbyMemberIsTakenAlong() {
        Play.character("human");
        ServerLevel level = Play.player().m_284548_();
        // Each extra player gets a name-based UUID built from "OfflinePlayer:" and the name, and
        // is placed on the server's player list.
        ServerPlayer friend = new ServerPlayer(Play.host().server(), level,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Friend".getBytes()), "Friend"));
        Play.host().server().m_6846_().placeNewPlayer(friend);
        ServerPlayer far = new ServerPlayer(Play.host().server(), level,
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Far".getBytes()), "Far"));
        Play.host().server().m_6846_().placeNewPlayer(far);
        Play.away(() -> {
            Play.player().m_8999_(level, 0.5, 64, 0.5, 0, 0);
            // Friend starts 3 blocks from the caster, close enough to be taken along.
            friend.m_8999_(level, 3.5, 64, 0.5, 0, 0);
            PartyManager.getOrCreateParty(Play.player());
            PartyManager.joinParty(Play.player(), friend);
            PartySettings.handle(Play.player(), PartySettings.ACTION_MODE, PartySettings.MODE_EVERYONE);

            // DragonMineZ' transmission to someone far off, which the mixin brackets.
            far.m_8999_(level, 200.5, 64, 0.5, 0, 0);
            // The transmission targets a party entry, identified by Far's UUID string.
            NetworkHandler.sendToServer(new InstantTransmissionTravelC2S(ITTargetEntry.Type.PARTY, far.m_20148_().toString()));
            Play.run("tick");

            // A distance under 5 after the tick shows that Friend was moved with the caster. The
            // message gives where Friend ended up.
            assertTrue(friend.m_20270_(Play.player()) < 5.0F, "the friend came along, now at " + friend.m_20182_());
            // Cleanup turns the mode off, breaks up the party and removes both extra players from
            // the list and the level, so later tests see only the test player.
            PartySettings.handle(Play.player(), PartySettings.ACTION_MODE, PartySettings.MODE_OFF);
            PartyManager.leaveParty(friend);
            PartyManager.leaveParty(Play.player());
            Play.host().server().m_6846_().remove(friend);
            friend.m_146870_();
            Play.host().server().m_6846_().remove(far);
            far.m_146870_();
        });
    }
}
