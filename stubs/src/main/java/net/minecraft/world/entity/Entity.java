/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: a plain game entity with
   id, UUID, name, position, rotation, motion, level, tags, persistent data, riding and removal. No physics. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean m_146965_() { return destroy; }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private EntityDimensions dimensions;
    private AABB bb;
    private boolean onGround, shiftKeyDown, noGravity, invulnerable, silent, invisible, customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int remainingFireTicks;
    private RandomSource random;

    public int f_19797_;          // ticks lived
    /** Ticks lived under its readable name (some of the mod's files use readable names); follows f_19797_ each tick. */
    public int tickCount;
    public int f_19802_;          // invulnerable ticks
    protected final SynchedEntityData f_19804_;
    public boolean f_19864_;      // motion to be sent
    public float f_19789_;        // fall distance
    public double f_19854_, f_19855_, f_19856_;   // position last tick
    public double f_19790_, f_19791_, f_19792_;   // position at the start of the tick
    public float f_19859_, f_19860_;              // rotation last tick (y, x)
    public boolean f_19812_;      // had an impulse

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20398_(0.6F, 1.8F) : type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.bb = makeBox();
    }

    /** Host-facing: the entity's synced values (for the client's copy of it). */
    public SynchedEntityData hostEntityData() { return f_19804_; }

    protected void m_8097_() {}
    protected void m_7378_(CompoundTag tag) {}
    protected void m_7380_(CompoundTag tag) {}
    public void m_7350_(EntityDataAccessor<?> key) {}

    /**
     * Ticking here only advances the tick counters and records last tick's position and rotation.
     * Unlike Minecraft's base tick, nothing moves, burns or takes damage.
     */
    public void m_8119_() { tickCount = ++f_19797_; f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot; }

    // identity
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public String m_20149_() { return uuid.toString(); }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public RandomSource m_217043_() { if (random == null) random = RandomSource.m_216327_(); return random; }
    /** Whether a level has taken the entity in (Level.m_7967_ hands it its level); a made entity is not yet. */
    private boolean added;
    public void setLevel(Level level) { this.level = level; this.added = true; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public DamageSources m_269291_() { return level == null ? new DamageSources() : level.m_269111_(); }

    // names
    public Component m_7755_() {
        if (customName != null) return customName;
        return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_();
    }
    public Component m_5446_() { return m_7755_(); }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { customName = name; }
    public void m_20340_(boolean visible) { customNameVisible = visible; }
    public void m_213846_(Component message) {}

    // position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial);
    }
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; this.bb = makeBox(); }
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot); f_19859_ = yRot; f_19860_ = xRot;
    }
    /** Moves this entity to another level at the given spot; a plain server keeps the same object. */
    public boolean m_264318_(ServerLevel to, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (to != level && to != null) to.m_7967_(this);
        m_7678_(x, y, z, yRot, xRot);
        return true;
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}
    public Direction m_6350_() { return Direction.m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    /**
     * The partial-tick argument is ignored and the current rotation is used, whereas Minecraft
     * interpolates between last tick's rotation and this tick's.
     */
    public Vec3 m_20252_(float partial) {
        float pitch = xRot * ((float) Math.PI / 180F), yaw = -yRot * ((float) Math.PI / 180F);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    /**
     * Unlike Minecraft, the angles are not wrapped to -180..180 and last tick's rotation is not
     * updated. For example, a target at dx=-1, dz=-1 gives atan2 of -135°, so yRot becomes -225
     * here where Minecraft stores 135.
     */
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = new Vec3(x, anchor == EntityAnchorArgument.Anchor.EYES ? m_20188_() : y, z);
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double flat = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, flat)));
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(yRot);
    }

    // eyes and size
    public float m_20192_() { return dimensions.f_20378_ * 0.85F; }
    public double m_20188_() { return y + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 m_20299_(float partial) { Vec3 p = m_20318_(partial); return new Vec3(p.f_82479_, p.f_82480_ + m_20192_(), p.f_82481_); }
    public EntityDimensions m_6972_(Pose pose) { return dimensions; }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public void m_6210_() { dimensions = m_6972_(pose); bb = makeBox(); }
    public AABB m_20191_() { return bb; }
    private AABB makeBox() { return dimensions.m_20384_(x, y, z); }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; m_6210_(); }

    // motion
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void m_5997_(double dx, double dy, double dz) { deltaMovement = deltaMovement.m_82520_(dx, dy, dz); }
    public void m_7334_(Entity other) {}
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public boolean m_20068_() { return noGravity; }
    /** Whether the entity has been added to a level and not removed (Forge). */
    public boolean isAddedToWorld() { return added && !m_213877_(); }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20069_() { return false; }
    public boolean m_6069_() { return false; }
    public boolean m_6094_() { return true; }
    public boolean m_6063_() { return true; }
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    /** A player's right-click on this entity (host-facing: the console's interact); a plain entity takes none. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    // distances
    public double m_20275_(double px, double py, double pz) { double a = x - px, b = y - py, c = z - pz; return a * a + b * b + c * c; }
    public double m_20238_(Vec3 p) { return m_20275_(p.f_82479_, p.f_82480_, p.f_82481_); }
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public boolean m_142582_(Entity other) { return other != null && other.level == level; }

    // state
    public boolean m_6084_() { return removalReason == null; }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        m_8127_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_146912_() { removalReason = null; }
    /**
     * No damage is taken. This returns true for any source the entity isn't invulnerable to, while
     * Minecraft's base Entity always returns false from hurt.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }
    /**
     * Minecraft also lets a creative-mode player hurt an invulnerable entity; this stub checks
     * only the bypass flag.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable && !source.bypassesInvulnerability(); }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    /**
     * The viewer is ignored. Minecraft lets a spectator, or a teammate allowed to see friendly
     * invisibles, see the entity, but here invisibility alone decides.
     */
    public boolean m_20177_(net.minecraft.world.entity.player.Player viewer) { return invisible; }
    public boolean m_6087_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { shiftKeyDown = down; }
    /** Crouching: the crouching pose (a player held on the sneak key takes it at its next tick). */
    public boolean m_6047_() { return pose == Pose.CROUCHING || m_6144_(); }
    public boolean m_7307_(Entity other) { return other == this; }
    public boolean m_142391_() { return removalReason == null || !removalReason.m_146965_(); }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public void m_20095_() { remainingFireTicks = 0; }
    public boolean m_20310_(int level) { return false; }
    /** A command source standing at this entity (permission 0) whose feedback goes to m_213846_. */
    public CommandSourceStack m_20203_() {
        CommandSource out = new CommandSource() {
            @Override public void m_213846_(Component message) { Entity.this.m_213846_(message); }
            @Override public boolean acceptsSuccess() { return false; }
            @Override public boolean acceptsFailure() { return false; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        return new CommandSourceStack(out, m_20182_(), level instanceof ServerLevel s ? s : null, 0,
                m_7755_().getString(), m_5446_(), m_20194_(), this);
    }
    public void m_216990_(SoundEvent sound) {}

    // tags and data
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // riding
    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }
    /**
     * The force flag is ignored. Unlike Minecraft, nothing stops the entity from re-riding its
     * current vehicle, riding a vehicle that rides this entity, or riding a vehicle that refuses
     * passengers. Riding the same vehicle again dismounts and then remounts it.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == null || vehicle == this || vehicle.m_213877_()) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    /**
     * Minecraft compares the root vehicles of the two entities; this stub compares only their
     * direct vehicles. So two passengers at different levels of one stack count as unrelated here.
     */
    public boolean m_20365_(Entity other) { return vehicle != null && other != null && vehicle == other.vehicle; }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(new DoubleTag(x)); pos.add(new DoubleTag(y)); pos.add(new DoubleTag(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(new DoubleTag(deltaMovement.f_82479_)); motion.add(new DoubleTag(deltaMovement.f_82480_)); motion.add(new DoubleTag(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot)); rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        // The name is stored as plain text from getString, where Minecraft stores the component as
        // JSON, so formatting and translation keys are lost.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(num(pos.get(0)), num(pos.get(1)), num(pos.get(2)));
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) m_20334_(num(motion.get(0)), num(motion.get(1)), num(motion.get(2)));
        ListTag rotation = tag.m_128437_("Rotation", 5);
        if (rotation.size() == 2) { m_146922_((float) num(rotation.get(0))); m_146926_((float) num(rotation.get(1))); }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        // The stored string is taken as a literal name rather than parsed as JSON, so a name saved
        // by Minecraft comes back as its raw JSON text.
        customName = tag.m_128425_("CustomName", 8) ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    private static double num(Tag t) { return t instanceof NumericTag n ? n.getAsNumber().doubleValue() : 0D; }

    // the same members under their readable names (some of the mod's files use them)
    public int getId() { return m_19879_(); }
    public UUID getUUID() { return m_20148_(); }
    public EntityType<?> getType() { return m_6095_(); }
    public Level level() { return m_9236_(); }
    public MinecraftServer getServer() { return m_20194_(); }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos blockPosition() { return m_20183_(); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public boolean isAlive() { return m_6084_(); }
    public boolean isSpectator() { return m_5833_(); }
    public void discard() { m_146870_(); }
    public Set<String> getTags() { return m_19880_(); }
    public boolean addTag(String tag) { return m_20049_(tag); }
    public boolean removeTag(String tag) { return m_20137_(tag); }
    public void setCustomName(Component name) { m_6593_(name); }
    public void setCustomNameVisible(boolean visible) { m_20340_(visible); }
    public CompoundTag saveWithoutId(CompoundTag tag) { return m_20240_(tag); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
