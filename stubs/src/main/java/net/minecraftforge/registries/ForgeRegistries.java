/* Stand-in for Minecraft Forge (net.minecraftforge.registries), which cannot be had here: the Forge registries, each over
 * the game's registry of the same key. For the host: forKey(key) gives (or makes) the registry of any key, keys() lists
 * every registry key known so far in registration order (blocks, items, ...), for posting RegisterEvent. */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = new LinkedHashMap<>();

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = Registries.f_256747_;
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = Registries.f_256939_;
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = key("particle_type");
        public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = key("menu");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(new ResourceLocation("minecraft", name));
        }
    }

    public static final IForgeRegistry<Block> BLOCKS = forKey(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = forKey(Keys.ITEMS);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = forKey(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = forKey(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = forKey(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = forKey(Keys.PARTICLE_TYPES);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = forKey(Keys.MENU_TYPES);

    /** The Forge registry of the key, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> forKey(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }

    /** Every registry key known so far, in the order first used. */
    public static synchronized List<ResourceKey<? extends Registry<?>>> keys() {
        List<ResourceKey<? extends Registry<?>>> out = new ArrayList<>();
        for (ForgeRegistry<?> r : ALL.values()) out.add(r.getRegistryKey());
        return out;
    }
}
