/* Stand-in for Minecraft (net.minecraft.server.players), which cannot be had here: the players logged in to the
   server, found by UUID or name, and the operator list. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }


    /** The host's login: the player joins the list and its level (the overworld when it has none). */
    public ServerPlayer placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return player;
        ServerLevel level = player.m_9236_() instanceof ServerLevel l ? l : server.m_129783_();
        players.add(player);
        level.addNewPlayer(player);
        return player;
    }

    /** The player leaves: out of the list and its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        if (player.m_9236_() != null) player.m_9236_().standInForget(player);
    }

    public List<ServerPlayer> m_11314_() { return players; }
    public int m_11309_() { return players.size(); }
    public int m_11312_() { return 10; }
    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void m_5749_(GameProfile profile) { ops.put(profile.getName().toLowerCase(java.util.Locale.ROOT), 4); }
    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getName().toLowerCase(java.util.Locale.ROOT)); }

}
