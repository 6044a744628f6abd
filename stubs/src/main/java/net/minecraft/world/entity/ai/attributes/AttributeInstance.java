/* Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes), which cannot be had here: an attribute's base
   value and modifiers on one entity, with the value computed from them. */
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.m_22082_(); }

    public double m_22115_() { return base; }
    public void m_22100_(double value) { base = value; }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void m_22120_(UUID id) { modifiers.remove(id); }

    /**
     * Recomputed on every call here; the game caches the value until a change marks it dirty, with
     * the same result.
     */
    public double m_22135_() {
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.m_6740_(result);
    }


    @Override
    public String toString() { return attribute + "=" + m_22135_() + " (base " + base + ", " + new ArrayList<>(modifiers.values()) + ")"; }
}
