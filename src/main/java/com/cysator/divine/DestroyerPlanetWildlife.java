/*
 * Changes wildlife in the dimension cysator:beerus_planet on the server side as entities join it.
 * Each newly spawned sheep joining has a one in fifteen chance to be cancelled and replaced at its position by a
 * fox set to the SNOW type; every other sheep is dyed CYAN or LIGHT_BLUE with equal odds. The enum
 * values are looked up by class name, and the setter is found by reflection as the first public
 * one-argument method taking that enum. Every step catches Throwable and logs only at debug level,
 * so a failure leaves the entity unchanged and never interrupts the join.
 */
package com.cysator.divine;

import com.cysator.CysaTor;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wildlife of the Beerus planet: sheep newly spawned in the dimension are dyed cyan or
 * light blue, and one in fifteen is replaced by a snow fox.
 *
 * <p>The colour and fox type setters are found by reflection on their parameter
 * type, so no method name is needed; if none is found, nothing changes.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerPlanetWildlife {

    /**
     * Compared against the dimension id as a string, so no ResourceKey is needed here.
     */
    private static final String BEERUS_PLANET = "cysator:beerus_planet";

    private DestroyerPlanetWildlife() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Server side only; colour and fox type reach the clients through entity data.
        if (event.getLevel().f_46443_) return;

        // Any error in the rules is logged at debug level and the entity joins unchanged.
        try {
            applyBeerusPlanetPassiveRules(event);
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    private static void applyBeerusPlanetPassiveRules(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        ResourceLocation dimension = level.m_46472_().m_135782_();
        // Entities in other dimensions are left alone.
        if (!BEERUS_PLANET.equals(String.valueOf(dimension))) return;
        // Entities loaded back from saved chunks keep what they already have.
        if (event.loadedFromDisk()) return;

        Entity entity = event.getEntity();
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only vanilla sheep are matched, by registry id.
        if (type != null && "minecraft:sheep".equals(type.toString())) {
            // nextInt(15) returns 0 to 14, so 0 comes up about one time in fifteen.
            if (ThreadLocalRandom.current().nextInt(15) == 0) {
                EntityType<?> fox = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "fox"));
                // Without a fox type or entity, the sheep joins and keeps its default colour.
                if (fox == null) return;
                Entity spawned = fox.m_20615_(level);
                if (spawned == null) return;
                // The fox takes the sheep's exact position.
                spawned.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                makeSnowFox(spawned);
                // Cancelling keeps the sheep from joining, so the fox replaces it instead of
                // spawning next to it.
                event.setCanceled(true);
                level.m_7967_(spawned);
                return;
            }
            // nextBoolean gives even odds between the two colours.
            setSheepColour(entity, ThreadLocalRandom.current().nextBoolean() ? "CYAN" : "LIGHT_BLUE");
        }
    }

    /** Calls the sheep's setter that takes a single {@code DyeColor}. */
    private static void setSheepColour(Entity sheep, String name) {
        try {
            Class<?> dye = Class.forName("net.minecraft.world.item.DyeColor");
            // The raw cast lets Enum.valueOf run on a class that is only known at runtime.
            Object value = Enum.valueOf((Class) dye, name);
            invokeSingleArg(sheep, dye, value);
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    /** Calls the fox's setter that takes a single {@code Fox.Type}, with {@code SNOW}. */
    private static void makeSnowFox(Entity fox) {
        try {
            // The dollar sign is the binary name of the nested Type class, which Class.forName
            // needs.
            Class<?> type = Class.forName("net.minecraft.world.entity.animal.Fox$Type");
            Object snow = Enum.valueOf((Class) type, "SNOW");
            invokeSingleArg(fox, type, snow);
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    /** Invokes the first public method that takes exactly one argument of this type. */
    private static void invokeSingleArg(Object entity, Class<?> argType, Object value)
            throws Exception {
        // getMethods returns public methods, inherited ones included, in no set order, so with
        // several matches any one of them may be called.
        for (Method method : entity.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            // The parameter must be exactly this class; a method taking a supertype does not
            // match.
            if (params.length == 1 && params[0] == argType) {
                method.invoke(entity, value);
                return;
            }
        }
        // No matching method: nothing changes.
    }
}
