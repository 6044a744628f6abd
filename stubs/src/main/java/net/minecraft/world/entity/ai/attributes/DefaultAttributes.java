/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: the attribute set of each
   entity kind, filled by the attribute-creation event (put). */
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.get(type); }
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    /** Records a kind's attributes (the host's EntityAttributeCreationEvent / modification event hand them here). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
