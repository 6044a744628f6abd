/* Stand-in for Minecraft (net.minecraft.world.effect), which cannot be had here: the effects the mod names. */
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF) {};   // speed
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0) {};      // slowness
    public static final MobEffect f_216964_ = new MobEffect(MobEffectCategory.HARMFUL, 0x292721) {};     // darkness
}
