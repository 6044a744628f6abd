/*
 * Tallies spawns by entity-type key and spawn type in a shared concurrent map as FinalizeSpawn
 * events arrive. At the end of every 1200th server tick (one minute at 20 ticks a second) it logs
 * the tally, largest first, and empties it. Both handlers do nothing while
 * SparkingServerConfig.spawnWatch() is off, and switching it off clears the tally.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Counts what the server spawns, by entity type and spawn reason, and logs the
 * tally once a minute while the config switch is on.
 *
 * <p>Counting never cancels a spawn.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SpawnWatch {

    /**
     * Keys are the type and the reason separated by two spaces, with "  (cancelled)" appended for
     * cancelled spawns, so cancelled and uncancelled spawns of the same kind are counted apart.
     */
    private static final Map<String, AtomicInteger> TALLY = new ConcurrentHashMap<>();
    /**
     * Counts server ticks since the last report. It stops advancing but keeps its value while the
     * switch is off, so the first report after switching back on can come early.
     */
    private static long window;

    private SpawnWatch() {}

    /** {@code LOWEST}, with cancelled spawns included and marked as such. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        if (!SparkingServerConfig.spawnWatch()) return;
        // Only spawns in a ServerLevel are counted.
        if (!(incoming.getLevel() instanceof ServerLevel)) return;
        // The value m_6095_ returns is looked up in the Forge entity-type registry, and a type
        // with no key is tallied as unknown.
        ResourceLocation where = ForgeRegistries.ENTITY_TYPES.getKey(incoming.getEntity().m_6095_());
        MobSpawnType how = incoming.getSpawnType();
        String key = (where == null ? "unknown" : where.toString())
                + "  " + (how == null ? "UNKNOWN" : how.name())
                + (incoming.isSpawnCancelled() ? "  (cancelled)" : "");
        TALLY.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the window advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!SparkingServerConfig.spawnWatch()) {
            if (!TALLY.isEmpty()) TALLY.clear();
            return;
        }
        // The report fires after 20 * 60 = 1200 ticks.
        if (++window < 20L * 60) return;
        window = 0;
        report();
    }

    private static void report() {
        if (TALLY.isEmpty()) {
            CysaTor.LOGGER.info("[SpawnWatch] nothing spawned in the last minute.");
            return;
        }
        List<Map.Entry<String, AtomicInteger>> rows = new ArrayList<>(TALLY.entrySet());
        // Sorts by count, highest first.
        rows.sort(Comparator.<Map.Entry<String, AtomicInteger>>comparingInt(
                e -> e.getValue().get()).reversed());
        int total = rows.stream().mapToInt(e -> e.getValue().get()).sum();
        CysaTor.LOGGER.info("[SpawnWatch] {} spawns in the last minute:", total);
        for (Map.Entry<String, AtomicInteger> row : rows)
            CysaTor.LOGGER.info("[SpawnWatch]   {} x {}",
                    String.format("%6d", row.getValue().get()), row.getKey());
        // Clearing starts the next minute's tally from zero.
        TALLY.clear();
    }
}
