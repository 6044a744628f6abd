/*
 * Test support for the conquest, multiverse, Vegeta, quest, journal, guide and utilities packages:
 * the one stand-in host of the test JVM, its player, console lines, packets sent from
 * the client, finished quests, and the chat lines the player was given.
 */
package com.cysator.quest;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.multiverse.SpaceAccess;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/** The shared host and the player's side of it. */
public final class QuestPlay {
    private static int seen;

    private QuestPlay() {
    }

    /** The host of this JVM, started on first use. */
    public static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    public static ServerPlayer player() {
        return host().player();
    }

    /** Runs console lines and returns all they printed. */
    public static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host().run(line)).append('\n');
        return out.toString();
    }

    /** Sends a packet on the mod's main channel as the client does and lets a tick pass. */
    public static String send(Object packet) {
        host();
        UltraNetwork.toServer(packet);
        return host().run("tick");
    }

    /** The player's DragonMineZ data. */
    public static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    /** Marks quests finished, as DragonMineZ does when their last objective is met. */
    public static void finished(String... quests) {
        for (String quest : quests) stats().getPlayerQuestData().completeQuest(quest);
    }

    /** Opens deep space to the player: Noea's story done, and the Saiyan Saga (SpaceAccess, through NoeaSpaceFlightGateMixin). */
    public static void spaceOpen() {
        DeepSpaceTravel.setStoryCompleted(player(), true);
        finished(PlayerQuestData.sagaQuestKey(SpaceAccess.SAGA, SpaceAccess.lastQuest()));
    }

    /** Back on the overworld's spawn, as a fresh player stands. */
    public static void home() {
        var home = host().server().m_129783_();
        player().m_8999_(home, 0.5, 64.0, 0.5, 0.0F, 0.0F);
    }

    /** Forgets the chat so far: told looks only at lines that come after. */
    public static void fresh() {
        seen = host().minecraft().f_91065_.m_93076_().messages().size();
    }

    /** Whether the client's chat (since fresh) or action bar holds a line with this translation key or text. */
    public static boolean told(String key) {
        var gui = host().minecraft().f_91065_;
        var lines = gui.m_93076_().messages();
        for (Component line : lines.subList(Math.min(seen, lines.size()), lines.size())) {
            if (holds(line, key)) return true;
        }
        return gui.actionBar() != null && holds(gui.actionBar(), key);
    }

    private static boolean holds(Object text, String key) {
        if (!(text instanceof Component c)) return false;
        if (c.getString().contains(key)) return true;
        if (c.m_214077_() instanceof TranslatableContents t) {
            if (t.m_237508_().equals(key)) return true;
            for (Object arg : t.m_237523_()) if (holds(arg, key)) return true;
        }
        for (Component part : c.m_7360_()) if (holds(part, key)) return true;
        return false;
    }

    /** The open screen's class name, or "" when none is open. */
    public static String screen() {
        var open = host().minecraft().f_91080_;
        return open == null ? "" : open.getClass().getSimpleName();
    }
}
