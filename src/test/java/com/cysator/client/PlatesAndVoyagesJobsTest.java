/*
 * Client jobs, driven as the player: packets from the server through the
 * mod's channel and ticks; then what the HUD shows or what the client keeps for its renderers.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.guide.GuideClient;
import com.cysator.client.travel.TravelWitness;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.GuideViewS2CPacket;
import com.cysator.net.TravelSeenS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlatesAndVoyagesJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** Sends a packet from the server to the player and lets it arrive; what the player then sees. */
    static String fromServer(Object packet) {
        UltraNetwork.toPlayer(Play.player(), packet);
        return Play.run("tick") + Play.run("tick");
    }

    /** Runs ticks until the player has seen the text, for at most four seconds (plates fade in on the
     *  wall clock); all that was seen. */
    static String until(String seen, String text) {
        StringBuilder all = new StringBuilder(seen);
        for (long end = System.currentTimeMillis() + 4000; !all.toString().contains(text) && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                break;
            }
            all.append(Play.run("tick"));
        }
        return all.toString();
    }

    @AfterEach
    void closeScreen() {
        mc().m_91152_(null);
    }

    /** A domain plate from the server goes up over the HUD with its title. */
    @Test
    void domainPlateGoesUp() {
        String title = Component.m_237115_("plate.cysator.domain.resigned.title").getString();
        String seen = until(fromServer(new DomainPlateS2CPacket(7, 14, 0)), title);
        assertTrue(seen.contains(title), seen);
        com.cysator.client.divine.DomainPlate.clear();
    }

    /** An offered tour arms the card, which shows once the player has been calm a while. */
    @Test
    void tourOfferCardShowsWhenCalm() {
        String head = Component.m_237115_("guide.cysator.prompt.head").getString();
        Play.character("human");
        String seen = fromServer(new GuideViewS2CPacket(GuideViewS2CPacket.OFFER, "", 0, List.of(), ""));
        seen = until(seen + Play.run("tick " + GuideClient.CALM_TICKS), head);
        assertTrue(GuideClient.visible() || seen.contains(head), seen);
    }

    /** A pod seen leaving by another player is drawn for this witness. */
    @Test
    void travelWitnessSeesAPodLeave() {
        fromServer(new TravelSeenS2CPacket(TravelSeenS2CPacket.DEPART, 4242, 4243, new Vec3(0, 70, 0),
                new Vec3(0, 1, 0), 20, 0xFFFFFF));
        assertTrue(TravelWitness.showing());
    }

    /** A flag planted by a landing strikes where the player stands and starts the landing scene; the skip key ends it. */
    @Test
    void landingPlantStartsTheScene() {
        var at = Play.player().m_20182_();
        fromServer(new com.cysator.net.ConquestFxS2CPacket(com.cysator.net.ConquestFxS2CPacket.PLANT, at.f_82479_, at.f_82480_,
                at.f_82481_, 0xFF4040, 1));
        assertTrue(com.cysator.client.conquest.ConquestScene.filming());
        Play.press("key.cysator.cutscene_skip");
        Play.run("tick");
        assertTrue(!com.cysator.client.conquest.ConquestScene.filming());
    }

    /** A Kai opens the creations tab of the path screen and the server fills it with their creations. */
    @Test
    void kaiCreationsTabOpensAndIsFilled() {
        Play.run("/cysator test kai rank 2");
        Play.press("key.cysator.kai_path");
        String seen = Play.run("tick 2") + Play.run("click " + Component.m_237115_("gui.cysator.kai.tab.create").getString())
                + Play.run("tick 2");
        assertTrue(mc().f_91080_ instanceof com.cysator.client.kai.KaiCreationScreen, seen);
        assertTrue(com.cysator.client.kai.KaiDeepClient.state() != null, seen);
        Play.run("/cysator test stop");
    }

    /** A pod voyage to another world plays its lift-off scene on the client. */
    @Test
    void podVoyagePlaysTheScene() {
        Play.away(() -> {
            var p = Play.player();
            p.m_8999_(p.m_20194_().m_129880_(net.minecraft.world.level.Level.f_46429_), 0, 70, 0, 0f, 0f);
            mc().m_91152_(null);
            String seen = Play.run("tick") + Play.run("/cysator test voyage overworld") + Play.run("tick 5");
            assertTrue(com.cysator.client.travel.VoyageScene.active(), seen);
            Play.run("/cysator test stop");
        });
    }
}
