/* Stand-in for Minecraft (net.minecraft.server.players), which cannot be had here: the players logged in to the
   server, found by UUID or name, and the operator list; each player's data is read from the world's
   playerdata/<uuid>.dat as it joins and written there as it leaves and when the server saves. */
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }


    /** The host's login: the player's saved data is read back, then it joins the list and its level (its saved one, else
     *  the one it stands in, else the overworld). */
    public ServerPlayer placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return player;
        CompoundTag saved = load(player);
        ServerLevel level = saved != null && saved.m_128441_("Dimension") ? server.m_129880_(Level.key(saved.m_128461_("Dimension"))) : null;
        if (level == null) level = player.m_9236_() instanceof ServerLevel l ? l : server.m_129783_();
        player.setLevel(level);
        players.add(player);
        level.addNewPlayer(player);
        return player;
    }

    /** The player leaves: its data is saved, and it is out of the list and its level. */
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        if (player.m_9236_() != null) player.m_9236_().standInForget(player);
    }

    /** The respawn a dead player asks for: brought back whole at the overworld's spawn, then Forge's PlayerRespawnEvent.
     *  The game makes a new player entity here (Forge's Clone between them); the stand-in brings back the one it has. */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepAllPlayerData) {
        ServerLevel overworld = server.m_129783_();
        player.hostRespawnAt(overworld, overworld.m_220360_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    /** Saves every player's data (the server's save). */
    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private File dataFile(ServerPlayer player) {
        return server.m_129843_(new LevelResource("playerdata")).resolve(player.m_20149_() + ".dat").toFile();
    }

    /** The player as the world keeps it: the entity with its persistent data (ForgeData), its dimension, and under ForgeCaps
     *  its capabilities (DragonMineZ's stats, whose stand-in keeps them beside the player; the worn curios), and Noea's V090Data. */
    private void save(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        CompoundTag caps = new CompoundTag();
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> caps.m_128365_("dragonminez:stats", data.save()));
        caps.m_128365_("curios:inventory", top.theillusivec4.curios.api.CuriosApi.save(player));
        tag.m_128365_("ForgeCaps", caps);
        tag.m_128365_("noeabosses:v090", com.butterjaffa.noeabosses.V090Data.getOrMigrate(player).save());
        File file = dataFile(player);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(tag, file);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }

    /** Reads the player's saved data into it; null when it has none (a new player). */
    private CompoundTag load(ServerPlayer player) {
        File file = dataFile(player);
        if (!file.isFile()) return null;
        try {
            CompoundTag tag = NbtIo.m_128937_(file);
            player.m_20258_(tag);
            CompoundTag caps = tag.m_128469_("ForgeCaps");
            if (caps.m_128441_("dragonminez:stats")) StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.load(caps.m_128469_("dragonminez:stats")));
            top.theillusivec4.curios.api.CuriosApi.load(player, caps.m_128469_("curios:inventory"));
            com.butterjaffa.noeabosses.V090Data.load(player, tag.m_128469_("noeabosses:v090"));
            return tag;
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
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
