/* Stand-in for Minecraft (net.minecraft.world.food), which cannot be had here: what eating an item gives. */
package net.minecraft.world.food;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Keeps only nutrition, saturation and effects, without the game's meat, always-edible and
 * fast-eating flags or the builder calls that set them.
 */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final List<Pair<MobEffectInstance, Float>> effects;

    FoodProperties(int nutrition, float saturationModifier, List<Pair<MobEffectInstance, Float>> effects) {
        this.nutrition = nutrition; this.saturationModifier = saturationModifier; this.effects = List.copyOf(effects);
    }

    public int m_38744_() { return nutrition; }
    public List<Pair<MobEffectInstance, Float>> m_38749_() { return effects; }

    /** Collects a food's values. */
    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private final List<Pair<MobEffectInstance, Float>> effects = new ArrayList<>();

        public Builder m_38760_(int n) { nutrition = n; return this; }
        public Builder m_38758_(float s) { saturationModifier = s; return this; }
        /** An effect eating gives, with its chance. */
        public Builder m_38762_(MobEffectInstance effect, float chance) { effects.add(Pair.of(effect, chance)); return this; }
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, effects); }
    }
}
