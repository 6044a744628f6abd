/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   the mod's sounds the add-on plays, registered through a DeferredRegister on the mod bus. */
package com.dragonminez.common.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dragonminez");

    public static final RegistryObject<SoundEvent> SENZU_BEAN = sound("senzu_bean");
    public static final RegistryObject<SoundEvent> TP = sound("tp");
    public static final RegistryObject<SoundEvent> LOCKON = sound("lockon");

    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", name)));
    }

    public static void register(IEventBus modBus) { SOUNDS.register(modBus); }
}
