/* Stand-in for Minecraft (net.minecraft.network.syncher), which cannot be had here: per-entity synced values kept by id. */
package net.minecraft.network.syncher;

/** The id of one synced value of an entity class, with its serializer. */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int getId() { return id; }

    public EntityDataSerializer<T> getSerializer() { return serializer; }

    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return "<entity data: " + id + ">"; }
}
