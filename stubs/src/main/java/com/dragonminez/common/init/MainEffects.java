/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's mob effects the add-on reads, registered through a DeferredRegister on the mod bus. */
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dragonminez");

    public static final RegistryObject<MobEffect> STUN = EFFECTS.register("stun", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xFFFF55) { });
    public static final RegistryObject<MobEffect> KI_SLOW = EFFECTS.register("ki_slow", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x55AAFF) { });

    public static void register(IEventBus modBus) { EFFECTS.register(modBus); }
}
