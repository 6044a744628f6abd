/* Stand-in for Minecraft (net.minecraft.network.syncher), which cannot be had here: per-entity synced values kept by id. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** An entity's synced values; setting a changed value tells the entity (m_7350_). */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** A new id for a value of the class: one past the last id of the class or its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer n = NEXT_ID.get(c);
            if (n != null) {
                id = n;
                break;
            }
        }
        NEXT_ID.put(type, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** Sets the starting value. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { values.put(key.getId(), value); }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.getId())) throw new IllegalArgumentException("Unknown entity data " + key);
        return (T) values.get(key.getId());
    }

    /** Host-facing: takes on another entity's values (the client's copy of a server entity, as the data packets keep it). */
    public void hostFollow(SynchedEntityData from) {
        for (Map.Entry<Integer, Object> each : from.values.entrySet()) {
            if (Objects.equals(values.get(each.getKey()), each.getValue()) && values.containsKey(each.getKey())) continue;
            values.put(each.getKey(), each.getValue());
            if (entity != null) entity.m_7350_(new EntityDataAccessor<>(each.getKey(), null));
        }
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (Objects.equals(values.get(key.getId()), value) && values.containsKey(key.getId())) return;
        values.put(key.getId(), value);
        if (entity != null) entity.m_7350_(key);
    }
}
