/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats), which cannot be had here:
   gives every player its StatsData, made on first use and kept as long as that player object lives
   (kept per object, so the server's and the client's copy of a player each have their own). */
package com.dragonminez.common.stats;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class StatsProvider {
    /** A weak reference compared by the identity of what it refers to. */
    private static final class Key extends WeakReference<Entity> {
        private final int hash;
        Key(Entity e, ReferenceQueue<Entity> q) { super(e, q); hash = System.identityHashCode(e); }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object o) { return o == this || o instanceof Key k && k.get() != null && k.get() == get(); }
    }

    private static final ReferenceQueue<Entity> GONE = new ReferenceQueue<>();
    private static final Map<Key, StatsData> DATA = new HashMap<>();

    /** The entity's stats under the capability: present for every player, empty for other entities. */
    public static <T> LazyOptional<T> get(Capability<T> capability, Entity entity) {
        if (capability != StatsCapability.INSTANCE || !(entity instanceof Player player)) return LazyOptional.empty();
        StatsData data;
        synchronized (DATA) {
            for (Object k; (k = GONE.poll()) != null; ) DATA.remove(k);
            data = DATA.computeIfAbsent(new Key(entity, GONE), k -> new StatsData(player));
        }
        @SuppressWarnings("unchecked") T value = (T) data;
        return LazyOptional.of(() -> value);
    }
}
