/* Stand-in for Minecraft (net.minecraft.server), which cannot be had here: a plain game server with its levels by
   dimension key, player list, tick counter, task queue (run at each tick), commands and SavedData written on save. */
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, Executor, AutoCloseable {
    /** The dimensions every stand-in server has: vanilla's three and those the mod, the game mod and noeabosses name. */
    public static final String[] STANDARD_LEVELS = {
        "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end",
        "cysator:planet_vegeta", "cysator:future_earth", "cysator:universal_arena", "cysator:beerus_planet",
        "cysator:null_realm", "cysator:zeno_expo", "cysator:zeno_palace", "cysator:god_chamber",
        "cysator:divine_realms", "cysator:vampa", "cysator:cereal",
        "dragonminez:time_chamber", "dragonminez:namek", "dragonminez:otherworld",
        "dragonminez:sacredkaiplanet", "dragonminez:master_oldkai",
        "noeabosses:deep_space", "noeabosses:planet_surface", "noeabosses:raid_arena", "noeabosses:world_of_void"
    };

    private final Path runFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> console = new ArrayList<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;
    private boolean stopped;
    private boolean pvp = true;
    private boolean singleplayer = true;
    private GameProfile owner;

    /** The host's constructor: a server whose world lives in runFolder/world. */
    public MinecraftServer(Path runFolder) {
        this.runFolder = runFolder;
        for (String id : STANDARD_LEVELS) addLevel(Level.key(id));
    }

    /** Adds (or returns) the level of a dimension key, e.g. one another stand-in mod names. */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> {
            String folder = k.equals(Level.f_46428_) ? "data"
                    : "dimensions/" + k.m_135782_().m_135827_() + "/" + k.m_135782_().m_135815_() + "/data";
            return new ServerLevel(this, k, new File(m_129843_(LevelResource.f_78182_).toFile(), folder));
        });
    }

    public Path runFolder() { return runFolder; }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return key == null ? null : levels.get(key); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return m_129880_(key); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return playerList; }
    public int m_129921_() { return tickCount; }
    public int getTickCount() { return tickCount; }
    public Path m_129843_(LevelResource resource) { return runFolder.resolve("world").resolve(resource.path()); }
    public Commands m_129892_() { return commands; }
    public ServerScoreboard m_129896_() { return scoreboard; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public boolean m_129799_() { return pvp; }
    public void m_129997_(boolean allowed) { pvp = allowed; }
    public boolean m_130010_() { return running; }
    public boolean m_129918_() { return stopped; }
    public boolean m_6982_() { return !singleplayer; }
    public void setSingleplayer(boolean singleplayer) { this.singleplayer = singleplayer; }
    /** The single-player owner (the host sets it to the player who logs in first). */
    public void setOwner(GameProfile owner) { this.owner = owner; }
    public boolean m_7779_(GameProfile profile) { return owner != null && profile != null && owner.getName().equals(profile.getName()); }
    public int m_129944_(GameProfile profile) {
        if (playerList.isOp(profile)) return 4;
        return m_7779_(profile) ? 4 : 0;
    }
    public boolean m_7386_(GameType mode, boolean cheats, int port) { return false; }
    public void m_129985_(boolean demo) { }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, overworld == null ? Vec3.f_82478_ : Vec3.m_82539_(overworld.m_220360_()),
                overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    // ---- the console: what the server itself is told ----

    @Override public void m_213846_(Component message) { console.add(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
    /** Lines sent to the server's own command source (its console), oldest first. */
    public List<String> consoleLines() { return console; }

    // ---- the task queue ----

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }
    @Override public void execute(Runnable task) { tasks.add(task); }
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        Runnable r = () -> { try { future.complete(task.get()); } catch (Throwable t) { future.completeExceptionally(t); } };
        if (m_18695_()) r.run(); else tasks.add(r);
        return future;
    }

    /** Runs the tasks queued so far (a task queued by one of them waits for the next run). */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    /** One server tick: the count moves on, queued tasks run, every level ticks (time, entities), tasks run again.
        The host posts Forge's server/level/player tick events around this itself. */
    public void tick() {
        serverThread = Thread.currentThread();
        tickCount++;
        runTasks();
        for (ServerLevel level : m_129785_()) level.tick();
        runTasks();
        if (tickCount % 6000 == 0) saveAll();
    }

    /** Writes every player's data and every level's SavedData under runFolder/world. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : m_129785_()) level.saveData();
    }

    /** Saves and stops: the players leave, the data is written. */
    public void stop() {
        if (stopped) return;
        running = false;
        runTasks();
        for (var player : new ArrayList<>(playerList.m_11314_())) playerList.remove(player);
        saveAll();
        stopped = true;
    }

    @Override public void close() { stop(); }
}
