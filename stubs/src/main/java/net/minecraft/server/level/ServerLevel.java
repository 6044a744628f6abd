/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a server level with the block
   map, entities and players of Level, a tick that moves time on and ticks entities, and its SavedData storage; the
   blocks placed in it are saved with the world (blocks.dat beside its data folder) and read back, and so are its
   entities, players aside (entities.dat: each one's type id and its own saved NBT). */
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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
    private boolean entitiesLoaded;

    /** The host's constructor: a level of the server under the given dimension key, its data in dataFolder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        loadBlocks();
    }

    private File blocksFile() { return new File(dataStorage.folder().getParentFile(), "blocks.dat"); }

    /** Reads back the blocks placed before: a palette of states, and each block's position and palette index. */
    private void loadBlocks() {
        File file = blocksFile();
        if (!file.isFile()) return;
        try {
            CompoundTag tag = NbtIo.m_128937_(file);
            ListTag palette = tag.m_128437_("palette", Tag.TAG_STRING);
            BlockState[] states = new BlockState[palette.size()];
            for (int i = 0; i < states.length; i++) states[i] = BlockStateParser.m_245437_(null, palette.m_128778_(i), false).f_234748_();
            long[] at = tag.m_128467_("positions");
            int[] which = tag.m_128465_("states");
            for (int i = 0; i < at.length; i++) m_7731_(BlockPos.m_122022_(at[i]), states[which[i]], 2);
        } catch (java.io.IOException | com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalStateException("could not read " + file, e);
        }
        blocksChanged = false;
    }

    /** Writes the placed blocks when they changed since the last save. */
    private void saveBlocks() {
        if (!blocksChanged) return;
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        long[] at = new long[blocks.size()];
        int[] which = new int[blocks.size()];
        int n = 0;
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            String text = index.containsKey(e.getValue()) ? null : stateText(e.getValue());
            if (text != null) { index.put(e.getValue(), palette.size()); palette.add(StringTag.m_129297_(text)); }
            at[n] = e.getKey();
            which[n++] = index.get(e.getValue());
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("palette", palette);
        tag.m_128388_("positions", at);
        tag.m_128385_("states", which);
        try {
            blocksFile().getParentFile().mkdirs();
            NbtIo.m_128944_(tag, blocksFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("could not save " + blocksFile(), e);
        }
        blocksChanged = false;
    }

    private File entitiesFile() { return new File(dataStorage.folder().getParentFile(), "entities.dat"); }

    /** Reads back the entities saved with the level, as the game does when their chunks load (the host calls it once
     *  the server's levels are loaded). */
    public void loadEntities() {
        entitiesLoaded = true;
        File file = entitiesFile();
        if (!file.isFile()) return;
        try {
            ListTag list = NbtIo.m_128937_(file).m_128437_("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.m_128728_(i);
                Entity entity = EntityType.m_20632_(tag.m_128461_("id")).map(type -> (Entity) type.m_20615_(this)).orElse(null);
                if (entity == null) continue;
                entity.m_20258_(tag);
                m_7967_(entity);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("could not read " + file, e);
        }
    }

    /** Writes the level's entities but its players: each one's type id with the entity's own saved NBT. */
    private void saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : m_8583_()) {
            ResourceLocation id = e instanceof Player ? null : EntityType.m_20613_(e.m_6095_());
            if (id == null) continue;
            CompoundTag tag = e.m_20240_(new CompoundTag());
            tag.m_128359_("id", id.toString());
            list.add(tag);
        }
        if (list.isEmpty() && !entitiesFile().isFile()) return;
        CompoundTag all = new CompoundTag();
        all.m_128365_("Entities", list);
        try {
            entitiesFile().getParentFile().mkdirs();
            NbtIo.m_128944_(all, entitiesFile());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("could not save " + entitiesFile(), e);
        }
    }

    /** A state as a block state argument reads it: namespace:path[property=value,...]. */
    private static String stateText(BlockState state) {
        StringBuilder text = new StringBuilder(String.valueOf(Blocks.idOf(state.m_60734_())));
        String sep = "[";
        for (Property<?> p : state.m_61147_()) { text.append(sep).append(p.getName()).append('=').append(p.name(state.m_61143_(p))); sep = ","; }
        return sep.equals(",") ? text.append(']').toString() : text.toString();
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

    /** Whether the entities of a chunk are loaded: all of the level's at once, by loadEntities. */
    public boolean m_143319_(long chunkPos) { return entitiesLoaded; }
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

    /** Writes this level's dirty SavedData, its placed blocks and its entities under the run folder. */
    public void saveData() {
        dataStorage.save();
        saveBlocks();
        saveEntities();
    }
}
