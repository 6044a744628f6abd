/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a server level with the block
   map, entities and players of Level, a tick that moves time on and ticks entities, and its SavedData storage. */
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    private final Set<Long> forced = new LinkedHashSet<>();
    private BlockPos spawn = new BlockPos(0, 64, 0);
    private int clearTime;
    private boolean raining;

    /** The host's constructor: a level of the server under the given dimension key, its data in dataFolder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public StructureManager m_215010_() { return structureManager; }
    public StructureTemplateManager m_215082_() { return templateManager; }
    public BlockPos m_220360_() { return spawn; }

    public Entity m_8791_(UUID id) {
        Entity e = id == null ? null : byUuid.get(id);
        return e == null || e.m_213877_() ? null : e;
    }
    public Entity getEntity(UUID id) { return m_8791_(id); }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (test.test(p)) out.add(p);
        return out;
    }

    public List<ServerPlayer> players() { return m_6907_(); }

    /** Weather: the times are kept; it never rains here. */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearTime = clearTime;
        this.raining = raining;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }


    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return true;
    }

    public boolean m_143319_(long chunkPos) { return true; }
    public boolean m_143340_(BlockPos pos) { return true; }
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return m_6325_(chunkX, chunkZ); }

    public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            T t = e.m_213877_() ? null : test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public LevelEntityGetter<Entity> m_142646_() { return () -> new ArrayList<>(entities.values()); }

    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        return add ? forced.add(key) : forced.remove(key);
    }

    public ForcedChunks m_8902_() { return new ForcedChunks(forced); }

    /** The set of forced chunks as the mod reads it (toLongArray). */
    public static final class ForcedChunks {
        private final long[] values;
        ForcedChunks(Set<Long> keys) { values = keys.stream().mapToLong(Long::longValue).toArray(); }
        public long[] toLongArray() { return values.clone(); }
        public int size() { return values.length; }
    }

    /** Adds a player who logs in or arrives from another level. */
    public void addNewPlayer(ServerPlayer player) { m_7967_(player); }
    public void addDuringTeleport(ServerPlayer player) { m_7967_(player); }

    /** One tick: time moves on, every entity ticks, removed entities leave the lists. */
    public void tick() {
        advanceTime();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_() && e.m_9236_() == this) e.m_8119_();
            if (e.m_213877_() || e.m_9236_() != this) standInForget(e);
        }
    }

    /** Writes this level's dirty SavedData under the run folder. */
    public void saveData() { dataStorage.save(); }
}
