/*
 * Test support for the gameplay packages: the one stand-in host of the test JVM, the
 * player it logged in, a created DragonMineZ character for that player, and what the player was
 * told (chat, notice cards and action bar), found by the translation key or the plain text.
 */
package com.cysator;

import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.StandInHost;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/** The shared host and a few looks at what the player sees. */
public final class Play {
    /** Every system line the client received, before the mod's chat handlers (which may turn it into a card). */
    private static final List<Component> HEARD = new CopyOnWriteArrayList<>();
    private static boolean listening;

    private Play() {
    }

    /** The host of this JVM, started on first use. */
    public static synchronized StandInHost host() {
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ClientChatReceivedEvent.System.class,
                    event -> HEARD.add(event.getMessage()));
        }
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    /** Runs one console line (a command, {@code tick n}, {@code key name}, {@code click label}). */
    public static String run(String line) {
        return host().run(line);
    }

    /** Presses a key mapping in the game, with no screen open (a screen takes the key itself). */
    public static String press(String key) {
        host().minecraft().m_91152_(null);
        return run("key " + key);
    }

    /** Runs the steps somewhere else and puts the player back where they stood (level and place). */
    public static void away(Runnable steps) {
        ServerPlayer p = player();
        var level = p.m_284548_();
        var at = p.m_20182_();
        try {
            steps.run();
        } finally {
            p.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_(), p.m_146909_());
        }
    }

    public static ServerPlayer player() {
        return host().player();
    }

    /** The player's server-side DragonMineZ stats. */
    public static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    /** Gives the player a created character of this race, full ki, and tells the client. */
    public static StatsData character(String race) {
        StatsData data = stats();
        data.getStatus().setHasCreatedCharacter(true);
        data.getCharacter().setRace(race);
        data.getResources().setCurrentEnergy(data.getMaxEnergy());
        sync();
        return data;
    }

    /** Sends the player's stats to the client, as DragonMineZ does after a change. */
    public static void sync() {
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
        run("tick");
    }

    /** Sets one key of cysator-common.toml (e.g. compatibility.noea.forms), as an edit of the file would. */
    @SuppressWarnings("unchecked")
    public static <T> void config(String path, T value) {
        host();
        ((ForgeConfigSpec.ConfigValue<T>) SparkingServerConfig.SPEC.getValues().get(path)).set(value);
    }

    /** Whether the client was told a line with this translation key or text (in chat, as a notice card, or on the action bar). */
    public static boolean told(String keyOrText) {
        var gui = host().minecraft().f_91065_;
        for (Component line : HEARD) {
            if (matches(line, keyOrText)) return true;
        }
        for (Component line : gui.m_93076_().messages()) {
            if (matches(line, keyOrText)) return true;
        }
        Component bar = gui.actionBar();
        return bar != null && matches(bar, keyOrText);
    }

    private static boolean matches(Component line, String keyOrText) {
        if (line.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(keyOrText)) return true;
        return line.getString().contains(keyOrText);
    }
}
