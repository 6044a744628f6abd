/* Stand-in for Minecraft (net.minecraft.world.effect), which cannot be had here: a kind of status effect. */
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; }

    public MobEffectCategory m_19483_() { return category; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
}
