/* Stand-in for Minecraft (net.minecraft.world.level), which cannot be had here: a level with a real block map over
   plain ground (its bounds and layers from the dimension's data: a flat generator's layers, else stone and grass to
   64), real entities (by id, UUID and box), game time and day time. No physics, lighting or world generation. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final ResourceKey<Level> dimension;
    protected final Map<Long, BlockState> blocks = new java.util.HashMap<>();
    /** The heights of the non-air blocks of each column (x, z packed as a chunk key). */
    private final Map<Long, java.util.TreeSet<Integer>> columns = new java.util.HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> byUuid = new LinkedHashMap<>();
    protected final GameRules gameRules = new GameRules();
    protected final WorldBorder border = new WorldBorder();
    protected final DimensionType dimensionType;
    protected final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    /** The level's bounds, and its ground: every column holds these blocks from the bottom up to below ground. */
    protected final int minY, height, ground;
    private final BlockState[] groundLayers;
    /** Whether a block was placed or taken since the block map was last saved. */
    protected boolean blocksChanged;

    /** A client-side level of the overworld (for the client's stand-in level). */
    protected Level() { this(f_46428_, true); }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.dimensionType = new DimensionType(dimension == f_46429_ || dimension.equals(key("the_end")));
        com.google.gson.JsonObject data = data("dimension", dimension.m_135782_());
        com.google.gson.JsonObject type = data == null || !data.has("type") ? null
                : data("dimension_type", new ResourceLocation(data.get("type").getAsString()));
        this.minY = type != null && type.has("min_y") ? type.get("min_y").getAsInt() : -64;
        this.height = type != null && type.has("height") ? type.get("height").getAsInt() : 384;
        com.google.gson.JsonObject generator = data == null ? null : data.getAsJsonObject("generator");
        List<BlockState> layers = new ArrayList<>();
        if (generator != null && "minecraft:flat".equals(generator.get("type").getAsString())) {
            for (var each : generator.getAsJsonObject("settings").getAsJsonArray("layers")) {
                com.google.gson.JsonObject layer = each.getAsJsonObject();
                BlockState block = Blocks.byId(new ResourceLocation(layer.get("block").getAsString())).m_49966_();
                for (int i = layer.get("height").getAsInt(); i > 0; i--) layers.add(block);
            }
        } else {
            // Where the data names no flat ground: stone, grass on top, up to 64 as in the overworld.
            while (minY + layers.size() < 63) layers.add(Blocks.f_50069_.m_49966_());
            layers.add(Blocks.f_50440_.m_49966_());
        }
        this.groundLayers = layers.toArray(new BlockState[0]);
        this.ground = minY + groundLayers.length;
    }

    /** A dimension's data file (data/<namespace>/<kind>/<path>.json) from the class path, or null. */
    private static com.google.gson.JsonObject data(String kind, ResourceLocation id) {
        try (var in = Level.class.getResourceAsStream("/data/" + id.m_135827_() + "/" + kind + "/" + id.m_135815_() + ".json")) {
            return in == null ? null : com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The height of the level's ground (the first y above it). */
    public int groundHeight() { return ground; }

    /** A key in the dimension registry, for the host and the stand-ins: {@code key("overworld")}. */
    public static ResourceKey<Level> key(String id) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id.contains(":") ? id : "minecraft:" + id));
    }

    static long pack(BlockPos pos) {
        return ((long) pos.m_123341_() & 0x3FFFFFFL) << 38 | ((long) pos.m_123343_() & 0x3FFFFFFL) << 12 | ((long) pos.m_123342_() & 0xFFFL);
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return f_46443_; }
    public long getGameTime() { return gameTime; }
    public RegistryAccess m_9598_() { return RegistryAccess.INSTANCE; }
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) { return RegistryAccess.INSTANCE.m_175515_(key); }
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_(), gameTime, 0L, 0.5F); }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return m_6436_(pos); }
    public BlockEntity m_7702_(BlockPos pos) { return null; }
    public boolean m_5776_() { return f_46443_; }
    public MinecraftServer m_7654_() { return null; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public void m_8615_(long time) { dayTime = time; }
    /** The time of day as a fraction of a whole day, 0 at sunrise. */
    public float m_46942_(float partialTick) { return ((dayTime % 24000L) + partialTick) / 24000F; }
    /** The biome at a position: no biomes are generated here, so a holder with no key. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) { return () -> null; }
    public int m_46941_() { return (int) (dayTime / 24000L % 8L + 8L) % 8; }
    public Difficulty m_46791_() { return Difficulty.NORMAL; }
    public GameRules m_46469_() { return gameRules; }
    public DamageSources m_269111_() { return damageSources; }
    public WorldBorder m_6857_() { return border; }
    public DimensionType m_6042_() { return dimensionType; }
    public RandomSource m_213780_() { return f_46441_; }
    public int m_141937_() { return minY; }
    public int m_151558_() { return minY + height; }
    /** The sea level: below the plain ground's top block, so the ground stands above the sea as the game's land does. */
    public int m_5736_() { return ground - 2; }
    public long m_7328_() { return 0L; }
    public ChunkSource m_7726_() { return null; }

    /** Moves time on by one tick (game time and day time). */
    protected void advanceTime() {
        gameTime++;
        dayTime++;
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pack(pos));
        if (state != null) return state;
        return pos.m_123342_() < ground && pos.m_123342_() >= minY ? groundLayers[pos.m_123342_() - minY] : Blocks.f_50016_.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    public FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }

    /** Whether nothing but air is above the spot, up to the top of the level. */
    public boolean m_45527_(BlockPos pos) {
        java.util.TreeSet<Integer> ys = columns.get(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));
        return pos.m_123342_() >= ground && (ys == null || ys.ceiling(pos.m_123342_()) == null);
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_46739_(pos)) return false;
        blocksChanged = true;
        long column = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        if (state == null || state.m_60795_()) {
            // Air below the ground's height is kept: it is a hole in the ground.
            if (pos.m_123342_() < ground) blocks.put(pack(pos), Blocks.f_50016_.m_49966_());
            else blocks.remove(pack(pos));
            java.util.TreeSet<Integer> ys = columns.get(column);
            if (ys != null) { ys.remove(pos.m_123342_()); if (ys.isEmpty()) columns.remove(column); }
        } else {
            blocks.put(pack(pos), state);
            columns.computeIfAbsent(column, c -> new java.util.TreeSet<>()).add(pos.m_123342_());
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }


    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /** Whether a box holds no block but air (the entity is not asked about). */
    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
        return true;
    }
    public boolean m_46739_(BlockPos pos) { return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_() && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000; }
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_46749_(BlockPos pos) { return true; }
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }
    public boolean m_7966_(Player player, BlockPos pos) { return m_46739_(pos); }
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public LevelChunk m_46865_(BlockPos pos) { return m_46745_(pos); }

    /** The highest y (one above the top block) of the column, else the ground's height. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        java.util.TreeSet<Integer> ys = columns.get(ChunkPos.m_45589_(x, z));
        if (ys != null)
            for (int y : ys.descendingSet()) if (y >= ground && type.test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        return ground;
    }

    public int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** A ray through the block map: the first non-air block on the way, else a miss at the end. */
    public BlockHitResult clip(ClipContext context) { return m_45547_(context); }

    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double length = from.m_82554_(to);
        int steps = Math.max(1, (int) Math.ceil(length * 4));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.m_165921_(to, (double) i / steps);
            BlockPos pos = BlockPos.m_274446_(at);
            if (!m_8055_(pos).m_60795_()) return new BlockHitResult(at, net.minecraft.core.Direction.UP, pos, false);
        }
        return BlockHitResult.m_82426_(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
    }

    // ---- entities ----

    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        MinecraftServer server = m_7654_();
        if (server != null) for (Level other : server.m_129785_()) if (other != this) other.standInForget(entity);
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
        return true;
    }

    /** Takes an entity out of this level's lists (when it is removed or moves to another level). */
    public void standInForget(Entity entity) {
        if (entities.remove(entity.m_19879_()) == null) return;
        byUuid.remove(entity.m_20148_());
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Every entity in the level; a removed one is gone at once, as from the game's entity lookup. */
    public Iterable<Entity> m_8583_() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values()))
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && (test == null || test.test(e))) out.add(e);
        return out;
    }


    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values()))
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && (test == null || test.test(type.cast(e)))) out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            T t = e.m_213877_() || !e.m_20191_().m_82381_(box) ? null : test.tryCast(e);
            if (t != null && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }

    public Player m_45930_(Entity near, double range) {
        Player best = null;
        double bestSq = range < 0 ? Double.MAX_VALUE : range * range;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(near);
            if (d <= bestSq && !p.m_5833_()) { best = p; bestSq = d; }
        }
        return best;
    }


    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.ceil(box.f_82291_), y1 = (int) Math.ceil(box.f_82292_), z1 = (int) Math.ceil(box.f_82293_);
        if ((long) (x1 - x0) * (y1 - y0) * (z1 - z0) > 4096) return true;
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++)
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
        return true;
    }


    // ---- effects nobody sees here ----

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { }
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }

    public void close() { }
}
