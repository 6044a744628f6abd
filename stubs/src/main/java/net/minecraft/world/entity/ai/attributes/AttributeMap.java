/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: one entity's attributes. */
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the game's map, this one keeps no record of changed attributes to send to clients.
 */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, a -> supplier == null ? null : supplier.m_22250_(a));
    }
    public boolean m_22171_(Attribute attribute) { return m_22146_(attribute) != null; }
    public double m_22181_(Attribute attribute) {
        AttributeInstance i = m_22146_(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.m_22135_();
    }
}
