/* Stand-in for Minecraft (net.minecraft.world.level.entity), which cannot be had here: a test that an entity is of
   a type (by class here; an EntityType is such a test of its own kind). */
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);
    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return type.isInstance(value) ? type.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }
}
