/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: an entity kind with its factory,
   category, size and id; creates and spawns entities. */
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
    /** The entity-type registry (the same store Forge's ENTITY_TYPES registry uses); vanilla types are put in it. */
    private static final Registry<EntityType<?>> REGISTRY = BuiltInRegistries.registry(Registries.f_256939_);

    public static final EntityType<Husk> f_20458_ = vanilla("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<IronGolem> f_20460_ = vanilla("iron_golem", IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Zombie> f_20501_ = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<ArmorStand> f_20529_ = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Display.TextDisplay> f_268607_ = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Bee> f_20550_ = vanilla("bee", Bee::new, MobCategory.CREATURE, 0.7F, 0.6F);
    public static final EntityType<Parrot> f_20508_ = vanilla("parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F);
    /**
     * Tropical fish, salmon and cod are all built as one plain fish class here, not Minecraft's
     * own fish classes, so none of their own behaviour or saved fields exist.
     */
    public static final EntityType<AbstractFish> f_20556_ = vanilla("tropical_fish", PlainFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.4F);
    public static final EntityType<AbstractFish> f_20519_ = vanilla("salmon", PlainFish::new, MobCategory.WATER_AMBIENT, 0.7F, 0.4F);
    public static final EntityType<AbstractFish> f_20489_ = vanilla("cod", PlainFish::new, MobCategory.WATER_AMBIENT, 0.5F, 0.3F);
    /**
     * Cow, pig, chicken and rabbit likewise all become one plain animal class here.
     */
    public static final EntityType<Animal> f_20557_ = vanilla("cow", PlainAnimal::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Animal> f_20520_ = vanilla("pig", PlainAnimal::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<Animal> f_20510_ = vanilla("sheep", net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Animal> f_20555_ = vanilla("chicken", PlainAnimal::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Animal> f_20517_ = vanilla("rabbit", PlainAnimal::new, MobCategory.CREATURE, 0.4F, 0.5F);
    /** The fox (the mod finds it by its id, minecraft:fox). */
    static { vanilla("fox", net.minecraft.world.entity.animal.Fox::new, MobCategory.CREATURE, 0.6F, 0.7F); }
    /** Vanilla's entity-type tag minecraft:skeletons (a data pack file in the game), here with its skeleton. */
    static {
        // The skeleton is a plain monster here, not Minecraft's skeleton class.
        EntityType<PlainMonster> skeleton = vanilla("skeleton", PlainMonster::new, MobCategory.MONSTER, 0.6F, 1.99F);
        ((net.minecraftforge.registries.TagManager<EntityType<?>>) net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.tags())
                .bind(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", "skeletons")), skeleton);
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /** Collects a type's settings; m_20712_ gives the finished type under the given id. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune, save = true, summon = true;
        private int trackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; }
        public Builder<T> m_20702_(int range) { trackingRange = range; return this; }
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; }
        public Builder<T> setTrackingRange(int range) { return m_20702_(range); }
        public Builder<T> setUpdateInterval(int interval) { return m_20717_(interval); }
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        public Builder<T> m_20698_() { save = false; return this; }
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(id, factory, category, dimensions, fireImmune, save, summon, trackingRange, updateInterval);
        }
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, save, summon;
    private final int trackingRange, updateInterval;
    private String descriptionId;

    public EntityType(String id, EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      boolean fireImmune, boolean save, boolean summon, int trackingRange, int updateInterval) {
        this.id = id == null ? null : (id.contains(":") ? id : "minecraft:" + id);
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.save = save;
        this.summon = summon;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float w, float h) {
        return REGISTRY.register(new ResourceLocation("minecraft", id), Builder.m_20704_(factory, category).m_20699_(w, h).m_20712_("minecraft:" + id));
    }

    /** The registry name of the type (else the id it was built with). */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation key = REGISTRY.m_7981_(type);
        return key != null ? key : type.id == null ? null : new ResourceLocation(type.id);
    }
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return Optional.ofNullable(key == null ? null : REGISTRY.m_7745_(key));
    }

    public T m_20615_(Level level) { return factory.m_20721_(this, level); }
    public T create(Level level) { return m_20615_(level); }

    /** Creates the entity at the block spot (centred) and adds it to the level. */
    public T m_20592_(ServerLevel level, ItemStack stack, Player player, BlockPos pos, MobSpawnType reason, boolean alignPosition, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        // Minecraft gives a spawned entity a random yaw and uses alignPosition and invertY to work
        // out its height. It also applies the stack's custom name and entity data. Here yaw is
        // always 0, and the stack, the player and both flags go unused.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        if (entity instanceof Mob mob) {
            // As Forge's spawn does: FinalizeSpawn is posted first, and a spawn it cancels never enters the level.
            var finalize = new net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn(mob, level,
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), reason);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(finalize);
            if (finalize.isSpawnCancelled()) return null;
            mob.m_6518_(level, level.m_6436_(pos), reason, null, null);
        }
        level.m_7967_(entity);
        return entity;
    }

    public MobCategory m_20674_() { return category; }
    public EntityDimensions m_20680_() { return dimensions; }
    public float m_20679_() { return dimensions.f_20378_; }
    public float getHeight() { return m_20679_(); }
    public AABB m_20585_(double x, double y, double z) { return dimensions.m_20384_(x, y, z); }
    public AABB getAABB(double x, double y, double z) { return m_20585_(x, y, z); }

    public String m_20675_() {
        if (descriptionId == null) descriptionId = id == null ? "entity.unknown" : "entity." + id.replace(':', '.');
        return descriptionId;
    }
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }
    /**
     * Minecraft returns the registry key's path for every namespace. Here only the minecraft:
     * prefix is stripped, so a type id of mymod:thing stays mymod:thing.
     */
    public String m_147048_() { return id == null ? "unknown" : id.startsWith("minecraft:") ? id.substring(10) : id; }

    /** Tag membership; the stand-in has no tag data, so a type is in no tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return false; }

    @Override
    public String toString() { return "EntityType[" + id + "]"; }

    private static final class PlainFish extends AbstractFish {
        PlainFish(EntityType<? extends AbstractFish> type, Level level) { super(type, level); }
    }

    private static final class PlainAnimal extends Animal {
        PlainAnimal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    }

    private static final class PlainMonster extends net.minecraft.world.entity.monster.Monster {
        PlainMonster(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }
    }

    /** An entity of this very type, else null (a type is a test of its own kind). */
    @SuppressWarnings("unchecked")
    @Override public T tryCast(Entity entity) { return entity != null && entity.m_6095_() == this ? (T) entity : null; }
    @Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
}
