/*
 * Keeps one parsed absorption state per entity id in a concurrent map. apply writes it, active and
 * of read it, and clear empties it. Entries are never merged, so each apply fully replaces what
 * was there.
 */
package com.cysator.client;

import com.cysator.majin.AbsorptionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cache of absorption state per entity id. Each push replaces the stored state, and a
 * {@code null} tag removes it.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AbsorptionClientState {

    private static final Map<Integer, AbsorptionState> BY_ENTITY = new ConcurrentHashMap<>();

    private AbsorptionClientState() {}

    public static void apply(int entityId, CompoundTag nbt) {
        // A null tag is the removal signal. Any other tag is parsed with AbsorptionState.read
        // before it is stored.
        if (nbt == null) BY_ENTITY.remove(entityId);
        else BY_ENTITY.put(entityId, AbsorptionState.read(nbt));
    }

    /** The active entry of this entity's absorption state, or {@code null}. */
    public static AbsorptionState.Entry active(int entityId) {
        AbsorptionState s = BY_ENTITY.get(entityId);
        return s == null ? null : s.activeEntry();
    }

    /** Full absorption state for an entity, or {@code null}. */
    public static AbsorptionState of(int entityId) { return BY_ENTITY.get(entityId); }

    public static void clear() { BY_ENTITY.clear(); }

    /** Nothing of the last server is kept past logging out. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
