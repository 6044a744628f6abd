/*
 * The arena's menus and lobbies at the Tenkaichi ring, driven as a player drives them: the
 * announcer right-clicked, the v2 and v1 lobby buttons pressed (their packets sent from the
 * client), and a spar started from the fighter list.
 */
package com.cysator.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.arena.v2.client.ModeScreen;
import com.cysator.arena.v2.client.V2ClientState;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.client.ArenaLobbyClientState;
import com.cysator.client.ArenaLobbyScreen;
import com.cysator.client.BattleModeScreen;
import com.cysator.divine.SparkingNetwork;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentParticipant;
import com.cysator.tournament.TournamentSavedData;
import com.cysator.tournament.TournamentService;
import com.cysator.tournament.TournamentState;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.PartyManager;
import com.mojang.authlib.GameProfile;

import host.StandInHost;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test opens a menu, lobby or spar and reads the result after a tick. It reads the host's
 * current screen, the last drawn frame, the client-side states or the arena's saved tournaments.
 */
class ArenaMenusTest {

    /**
     * Set in atTheArena from StandInHost.shared, with the same arguments ArenaJobsTest passes.
     */
    private static StandInHost host;

    @BeforeAll
    static void atTheArena() {
        host = StandInHost.shared("Dev", Paths.get("run"));
        // The travel and 40 ticks come first, so the ring exists before any test.
        // theRosterEvensOutATeamFightMannedOnBothSides calls this again in its finally to bring
        // the player back.
        host.run("/cysator travel arena");
        host.run("tick 40");
    }

    /** Right-clicks a quest NPC with this id. */
    private static void rightClick(String npcId) {
        // A fresh NPC in the player's level gets the id and is posted to the Forge bus as a
        // main-hand entity-interact event. It is not added to the level here. The tick lets the
        // reply reach the client screen.
        QuestNPCEntity npc = new QuestNPCEntity(MainEntities.QUEST_NPC.get(), host.player().m_9236_());
        npc.setNpcId(npcId);
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player(), InteractionHand.MAIN_HAND, npc));
        host.run("tick 1");
    }

    @Test
    void theAnnouncerOpensTheBattleMenu() {
        rightClick("tournament_announcer");
        // The announcer opens the v2 ModeScreen, and V2ClientState must hold a state afterwards.
        assertInstanceOf(ModeScreen.class, host.minecraft().f_91080_);
        assertNotNull(V2ClientState.last());
    }

    @Test
    void theGrandPriestOffersTheSparList() {
        // Unlike the announcer, this NPC opens the older BattleModeScreen.
        rightClick("saga_gp_daishinkan");
        assertInstanceOf(BattleModeScreen.class, host.minecraft().f_91080_);
    }

    @Test
    void masterTienOffersHisFightersAndTheFieldFillsToEight() {
        // Everything goes through host text commands. The Spar reply must name Tien and must not
        // show NOBODY HERE.
        host.run("npc master_tien");
        host.run("interact master_tien");
        String spar = host.run("click Spar");
        assertTrue(spar.contains("Tien") && !spar.contains("NOBODY HERE"), spar);
        host.run("esc");
        host.run("/cysator test tournament setup tenkaichi");
        // FILL TO 8 on the setup screen must read 8 / 16 ENTERED. Each esc closes the screen so
        // later tests start without it.
        String filled = host.run("click FILL TO 8");
        assertTrue(filled.contains("8 / 16 ENTERED"), filled);
        host.run("esc");
    }

    /** A watcher with sixteen entered who asks to fight stays watching, the field at sixteen. */
    @Test
    void aFullFieldKeepsTheWatcherOut() {
        host.run("/cysator test tournament setup tenkaichi");
        host.run("click YOU FIGHT");
        // The seventeen labels, including ">", are clicked in turn after YOU FIGHT to push the
        // field to its limit.
        for (String name : List.of("Pilaf", "Pilaf Mecha", "Pilaf Mecha Combined", "Red Ribbon Soldier", "Bacterian",
                "Invisible Man", "Man Wolf", "Vampire", "Nam", "Giran", "Android8", ">", "Chiaotzu", "Chiaotzu2",
                "Commander Red", "Jackie Chun", "Jackie Chun2")) host.run("click " + name);
        host.run("click YOU WATCH");
        // The last drawn frame must still show 16 / 16 ENTERED with YOU WATCH, so the extra clicks
        // did not push the count past sixteen.
        String full = GuiGraphics.lastFrame().toString();
        assertTrue(full.contains("16 / 16 ENTERED") && full.contains("YOU WATCH"), full);
        host.run("esc");
    }

    @Test
    void aPvpLobbyOpensAndCloses() {
        // pvpOpen must put the client state in LOBBY after one tick, and leave must put it back to
        // FREE.
        V2Network.sendToServer(ActionC2SPacket.pvpOpen());
        host.run("tick 1");
        assertEquals("LOBBY", V2ClientState.last().state());
        V2Network.sendToServer(ActionC2SPacket.leave());
        host.run("tick 1");
        assertEquals("FREE", V2ClientState.last().state());
    }

    @Test
    void aPlayerSignsUpForTheTournamentAndWithdraws() {
        // In a 4-place sign-up the player's slot reads 0 after signing up and -1 after
        // withdrawing. The cancel command clears the tournament for later tests.
        host.run("/cysator test tournament open 4");
        V2Network.sendToServer(ActionC2SPacket.tournamentSignup());
        host.run("tick 1");
        assertEquals(0, V2ClientState.last().tournament().mySlot());
        V2Network.sendToServer(ActionC2SPacket.tournamentWithdraw());
        host.run("tick 1");
        assertEquals(-1, V2ClientState.last().tournament().mySlot());
        host.run("/cysator test tournament cancel");
    }

    @Test
    void theChampionIsToldOnce() {
        // In a 2-place tournament the player signs up, fill adds CPU fighters and draw starts it.
        // After 100 ticks the player leaves the fight and 200 more ticks let the bracket finish.
        host.run("/cysator test tournament open 2");
        V2Network.sendToServer(ActionC2SPacket.tournamentSignup());
        host.run("tick 1");
        host.run("/cysator test tournament fill");
        host.run("/cysator test tournament draw");
        host.run("tick 100");
        host.run("/cysator test arena leave");
        String told = host.run("tick 200");
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts the phrase.
        // One announcement gives 2 pieces, hence 1.
        assertEquals(1, told.split("wins the tournament!", -1).length - 1, told);
    }

    @Test
    void aDuelLobbyIsOpenedAndLeftAtTheRing() {
        // The duel screen is opened client side and CREATE is sent with an empty argument and
        // EVEN. After one tick the client must own a DUEL lobby.
        ArenaLobbyScreen.open(ArenaLobbyScreen.Mode.DUEL);
        SparkingNetwork.lobbyAction("CREATE", "", "EVEN");
        host.run("tick 1");
        assertTrue(ArenaLobbyClientState.mine());
        assertEquals("DUEL", ArenaLobbyClientState.myKind());
        SparkingNetwork.lobbyAction("LEAVE", "", "EVEN");
        // After LEAVE the client no longer owns a lobby. The tick's output must not contain
        // failed.
        String left = host.run("tick 1");
        assertFalse(ArenaLobbyClientState.mine());
        // the lobby screen closes itself while it draws
        assertTrue(host.minecraft().f_91080_ == null && !left.contains("failed"), left);
    }

    /** Roster fillers of a team fight with players on both sides even it out: 3 and 1 players become 4 against 4. */
    @Test
    void theRosterEvensOutATeamFightMannedOnBothSides() {
        ServerLevel arena = host.player().m_284548_();
        List<ServerPlayer> others = new ArrayList<>();
        for (String name : List.of("Krillin", "Yamcha", "Tien")) {
            // Each extra player's UUID is derived from "OfflinePlayer:" plus the name. The player
            // is put on the player list and moved to the host player's position in the arena.
            ServerPlayer one = new ServerPlayer(host.server(), arena,
                    new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
            host.server().m_6846_().placeNewPlayer(one);
            one.m_8999_(arena, host.player().m_20185_(), host.player().m_20186_(), host.player().m_20189_(), 0, 0);
            others.add(one);
        }
        // Krillin and Yamcha join the host's party and Tien gets one of his own. That puts players
        // on both sides: 3 and 1, as the doc comment counts.
        PartyManager.joinParty(host.player(), others.get(0));
        PartyManager.joinParty(host.player(), others.get(1));
        PartyManager.getOrCreateParty(others.get(2));
        try {
            // TEAMFIGHT with 8 and FILL set up the lobby through the host's client.
            SparkingNetwork.lobbyAction("TEAMFIGHT", "8", "EVEN");
            SparkingNetwork.lobbyAction("FILL", "", "EVEN");
            host.run("tick 1");
            // The lobby id is looked up by the host's m_20148_ value.
            String lobby = ArenaLobbies.of(arena).of(host.player().m_20148_()).id().toString();
            // The extra players have no client, so their JOIN and READY packets are handled
            // directly with a server-bound context for that player.
            new ArenaLobbyActionC2SPacket("JOIN", lobby, "EVEN").handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, others.get(2)));
            for (ServerPlayer one : others) {
                new ArenaLobbyActionC2SPacket("READY", "", "EVEN").handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, one));
            }
            SparkingNetwork.lobbyAction("READY", "", "EVEN");
            // LOCK comes after every READY. The first saved tournament's participants are then
            // counted by team 0, so 4 and 4 give "4 vs 4".
            SparkingNetwork.lobbyAction("LOCK", "", "EVEN");
            String shown = host.run("tick 1");
            List<TournamentParticipant> field = TournamentSavedData.of(arena).all().get(0).participants();
            long side0 = field.stream().filter(p -> p.team() == 0).count();
            assertEquals("4 vs 4", side0 + " vs " + (field.size() - side0), shown);
        } finally {
            // Loops over a copy of all(), so the loop is not disturbed if abort removes the state
            // from the stored list. Then the lobby and parties are left and the extra players
            // removed.
            for (TournamentState state : new ArrayList<>(TournamentSavedData.of(arena).all())) TournamentService.abort(state, arena);
            SparkingNetwork.lobbyAction("LEAVE", "", "EVEN");
            PartyManager.leaveParty(host.player());
            for (ServerPlayer one : others) {
                PartyManager.leaveParty(one);
                host.server().m_6846_().remove(one);
                one.m_146870_();
            }
            atTheArena();
        }
    }

    @Test
    void theHeartbeatClearsALobbyNobodyTouches() {
        SparkingNetwork.lobbyAction("CREATE", "", "EVEN");
        host.run("tick 1");
        assertTrue(ArenaLobbyClientState.mine());
        // Five idle minutes, then the next beat sweeps it.
        String told = host.run("tick 6200");
        assertFalse(ArenaLobbyClientState.mine(), told);
    }

    @Test
    void aSparTakesTheRingAndEndsWhenTheFoeFalls() {
        // The spar against saga_hit starts from the announcer at EVEN, and after 80 ticks the
        // player must be sparring.
        SparkingNetwork.startSparring("tournament_announcer", "saga_hit", "EVEN");
        host.run("tick 80");
        assertTrue(SparringService.isSparring(host.player().m_20148_()));
        // m_6074_ is called on every living entity whose persistent data has the
        // SparringService.OWNER key. Five ticks later the spar must be over.
        for (Entity one : host.player().m_284548_().m_142646_().m_142273_()) {
            if (one.getPersistentData().m_128441_(SparringService.OWNER) && one instanceof net.minecraft.world.entity.LivingEntity foe) foe.m_6074_();
        }
        String end = host.run("tick 5");
        assertFalse(SparringService.isSparring(host.player().m_20148_()), end);
    }
}
