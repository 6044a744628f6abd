/*
 * Mirrors the server's lobby list for the client. take copies every field of an
 * ArenaLobbyListS2CPacket into static state, replacing the previous snapshot wholesale. forget
 * resets everything to empty values. Accessors hand out copies of the lists or plain fields, and
 * the helpers below derive readiness and lobby-kind facts by scanning MEMBERS. The lists are plain
 * ArrayLists with no locking of their own.
 */
package com.cysator.client;

import com.cysator.arena.ArenaLobbyListS2CPacket;
import com.cysator.arena.LobbyView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client cache of the latest arena lobby snapshot pushed by the server: every listed lobby, the
 * members of your own lobby, and your own standing in it.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ArenaLobbyClientState {

    private static final List<LobbyView.Row> ROWS = new ArrayList<>();
    private static final List<LobbyView.Member> MEMBERS = new ArrayList<>();
    /**
     * An empty string means not in a lobby, which is exactly what mine() tests.
     */
    private static String myLobbyId = "";
    private static String myKind = "";
    private static String myStage = "";
    private static int mySide;
    private static boolean iAmHost;
    private static int queuePosition;
    private static boolean ringBusy;
    private static int myLevel;
    private static long myPower;
    private static boolean inParty;
    /** Mirrors the server's fill-with-roster setting. */
    private static boolean fillWithRoster;
    private static boolean rosterWatch;
    private static String standing = "";

    private ArenaLobbyClientState() {}

    public static void take(ArenaLobbyListS2CPacket packet) {
        // Clearing before addAll makes each packet a full replacement rather than an append, so a
        // lobby dropped on the server disappears here too.
        ROWS.clear();
        ROWS.addAll(packet.rows());
        MEMBERS.clear();
        MEMBERS.addAll(packet.members());
        myLobbyId = packet.myLobbyId();
        myKind = packet.myKind();
        myStage = packet.myStage();
        mySide = packet.mySide();
        iAmHost = packet.iAmHost();
        queuePosition = packet.queuePosition();
        ringBusy = packet.ringBusy();
        myLevel = packet.myLevel();
        myPower = packet.myPower();
        inParty = packet.inParty();
        fillWithRoster = packet.fillWithRoster();
        rosterWatch = packet.rosterWatch();
        standing = packet.standing();
    }

    public static List<LobbyView.Row> rows() {
        // List.copyOf returns an unmodifiable copy. Callers cannot alter the cache, and a later
        // take does not change a list already handed out.
        return List.copyOf(ROWS);
    }

    public static List<LobbyView.Member> members() {
        return List.copyOf(MEMBERS);
    }

    /** The members of one team, in the order they were given. */
    public static List<LobbyView.Member> side(int team) {
        // Builds a fresh list on each call; an unknown team number gives an empty list.
        List<LobbyView.Member> out = new ArrayList<>();
        for (LobbyView.Member m : MEMBERS) if (m.team() == team) out.add(m);
        return out;
    }

    public static boolean mine() {
        return !myLobbyId.isEmpty();
    }

    public static String myLobbyId() {
        return myLobbyId;
    }

    public static String myKind() {
        return myKind;
    }

    public static String myStage() {
        return myStage;
    }

    public static int mySide() {
        return mySide;
    }

    public static boolean host() {
        return iAmHost;
    }

    public static int queuePosition() {
        return queuePosition;
    }

    public static boolean ringBusy() {
        return ringBusy;
    }

    public static boolean inParty() {
        return inParty;
    }

    public static boolean fillWithRoster() {
        return fillWithRoster;
    }

    public static int myLevel() {
        return myLevel;
    }

    public static long myPower() {
        return myPower;
    }

    public static String standing() {
        return standing;
    }

    /** Whether the member with our name is a player marked ready. */
    public static boolean weSaidReady() {
        for (LobbyView.Member m : MEMBERS) {
            // Matches the local profile by name, and the first player member with that name
            // decides the answer. With no local player the name is empty, so only a member with an
            // empty name could match.
            if (m.player() && m.name().equals(ourName())) return m.ready();
        }
        return false;
    }

    private static String ourName() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName();
    }

    /** Whether we're in a lobby that is a SPAR lobby or has roster watch on. */
    public static boolean queuedAgainstRoster() {
        // For example, kind SPAR with rosterWatch false gives true, and kind TEAM with rosterWatch
        // true also gives true. Both give false when myLobbyId is empty.
        return mine() && ("SPAR".equals(myKind) || rosterWatch);
    }

    /** Whether our lobby kind is TEAM or TOURNAMENT. */
    public static boolean inAField() {
        // Unlike queuedAgainstRoster, this does not check mine(). forget sets myKind to empty,
        // though, so the result is false outside a lobby.
        return "TEAM".equals(myKind) || "TOURNAMENT".equals(myKind);
    }

    /** How many present players have not said they are ready. */
    public static int waitingOn() {
        int n = 0;
        // Non-player members are never counted. For example, one unready player alongside unready
        // non-player members gives 1.
        for (LobbyView.Member m : MEMBERS) if (m.player() && !m.ready()) n++;
        return n;
    }

    /** The names behind {@link #waitingOn()}. */
    public static List<String> waitingFor() {
        List<String> out = new ArrayList<>();
        for (LobbyView.Member m : MEMBERS) if (m.player() && !m.ready()) out.add(m.name());
        return out;
    }

    /**
     * Resets every field to its starting value, so mine() and the derived helpers all report not
     * being in a lobby.
     */
    public static void forget() {
        ROWS.clear();
        MEMBERS.clear();
        myLobbyId = "";
        myKind = "";
        myStage = "";
        mySide = 0;
        iAmHost = false;
        queuePosition = 0;
        ringBusy = false;
        inParty = false;
        fillWithRoster = false;
        rosterWatch = false;
        myLevel = 0;
        myPower = 0;
        standing = "";
    }

    /** Nothing of the last server is kept past logging out. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        forget();
    }
}
