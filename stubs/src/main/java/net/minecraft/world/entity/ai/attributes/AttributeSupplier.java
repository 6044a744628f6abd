/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: the attributes and
   base values an entity kind starts with. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) { this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values)); }

    /** A fresh instance for one entity, or null when the kind lacks the attribute. */
    public AttributeInstance m_22250_(Attribute attribute) {
        Double v = values.get(attribute);
        if (v == null) return null;
        AttributeInstance i = new AttributeInstance(attribute);
        i.m_22100_(v);
        return i;
    }

    public static Builder m_22244_() { return new Builder(); }

    /** Collects attributes and their base values. */
    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();
        public Builder() {}
        public Builder m_22266_(Attribute attribute) { values.put(attribute, attribute.m_22082_()); return this; }
        public Builder m_22268_(Attribute attribute, double value) { values.put(attribute, value); return this; }
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
