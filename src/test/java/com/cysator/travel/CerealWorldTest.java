/*
 * Builds a planet entity in the deep-space level, configures it with Planet Cereal's id, tier and
 * palette, and passes it with the player to the normal planet-entry call. The player's level must
 * then be CEREAL, and after one tick the landed message must have been sent. All of this runs
 * inside Play.away.
 */
package com.cysator.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.Play;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Flying into Planet Cereal from deep space (NoeaVampaLandingMixin) lands on its own world. */
class CerealWorldTest {

    @Test
    void aLandingOnCerealReachesItsWorld() {
        Play.character("human");
        Play.away(() -> {
            ServerLevel space = Play.host().server().m_129880_(DeepSpaceTravel.SPACE);
            Play.player().m_8999_(space, 0.5, 100, 0.5, 0, 0);
            DeepSpacePlanetEntity planet = DeepSpaceEntities.PLANET.get().m_20615_(space);
            planet.configure(CerealWorld.planetId(), 1L, CerealWorld.TIER, 0, 0.0, CerealWorld.PALETTE);
            // The entry-cooldown key in the player's persistent data is handled before the entry
            // call and again at the end, so no cooldown left by another test can carry into this
            // one.
            Play.player().getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");

            // noeabosses' completePlanetEntry, which the mixin takes over at its head for Cereal's id.
            DeepSpaceTravel.completePlanetEntry(Play.player(), planet);
            assertEquals(CerealWorld.CEREAL, Play.player().m_9236_().m_46472_());
            Play.run("tick");
            // The tick runs before this check, so a message sent on the next tick still counts.
            assertTrue(Play.told("message.cysator.cereal.landed"));

            Play.player().getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
        });
    }
}
