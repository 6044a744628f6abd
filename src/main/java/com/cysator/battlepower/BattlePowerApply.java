/*
 * Gives living entities a battle power when they join a level, keyed by the path of their
 * registered entity type. The figure is stored as a long in the entity's persistent data and
 * copied into the DragonMineZ int field when the entity exposes one. trueValue reads it back,
 * using the stats capability for players instead of the tag.
 */
package com.cysator.battlepower;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stamps a battle power onto living entities as they join a server level,
 * looked up by the path of their entity type.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class BattlePowerApply {

    /** The tag the held figure is kept in. */
    public static final String TAG = "cysator_bp";

    private BattlePowerApply() {}

    @SubscribeEvent
    public static void entityAppeared(EntityJoinLevelEvent incoming) {
        // Levels for which m_5776_ returns true are skipped entirely.
        if (incoming.getLevel().m_5776_()) return;
        apply(incoming.getEntity());
    }

    public static void apply(Entity entity) {
        // Non-living entities and types without a registry key are left untouched.
        if (!(entity instanceof LivingEntity living)) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key == null) return;

        // Entities that cannot be priced get the ceiling, which displays as "???".
        String path = key.m_135815_();
        if (BattlePower.unreadable(path)) {
            write(living, Long.MAX_VALUE);
            return;
        }

        long power = BattlePower.of(path);
        // A non-positive figure writes nothing, so any earlier tag stays as it was.
        if (power <= 0) return;
        write(living, power);
    }

    private static void write(LivingEntity living, long power) {
        // Nothing to do when the stored figure already matches.
        if (living.getPersistentData().m_128454_(TAG) == power) return;
        living.getPersistentData().m_128356_(TAG, power);

        // Mirror the figure into DragonMineZ's int field, clamped to int range.
        if (living instanceof IBattlePower carrier) {
            // Math.max keeps the int at least 1 and the min caps it, so 5_000_000_000 becomes
            // 2147483647. IBattlePower is tested first, so an entity matching both types only gets
            // that setter. Because of the early return above, the field is set only when the
            // stored figure changes.
            carrier.setBattlePower((int) Math.min(Integer.MAX_VALUE, Math.max(1, power)));
        } else if (living instanceof DBSagasEntity saga) {
            saga.setBattlePower((int) Math.min(Integer.MAX_VALUE, Math.max(1, power)));
        }
    }

    /**
     * The full figure: the exact stats value for players, the stored tag for
     * everything else.
     */
    public static long trueValue(LivingEntity living) {
        if (living == null) return 0L;
        if (living instanceof Player player) {
            // The exact double is clamped to 0..Long.MAX_VALUE before the cast; a player without
            // the capability yields 0.
            return (long) Math.max(0, Math.min((double) Long.MAX_VALUE,
                    StatsProvider.get(StatsCapability.INSTANCE, player)
                            .map(stats -> stats.getBattlePowerExact()).orElse(0.0)));
        }
        return living.getPersistentData().m_128454_(TAG);
    }
}
