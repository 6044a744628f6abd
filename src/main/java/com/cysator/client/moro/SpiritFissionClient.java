/*
 * Registers the fission key mapping and, on each client tick, turns presses of that key into
 * SpiritFissionC2SPacket requests. The mapping is registered on the mod bus through the nested
 * FissionKeyRegistration class, while the tick handler listens on the game bus. The two share only
 * the FISSION field.
 */
package com.cysator.client.moro;

import com.cysator.net.SpiritFissionC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hotkey for Forced Spirit Fission, `N` by default, live in game only. The request is only sent
 * when the player knows the skill.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SpiritFissionClient {

    public static final KeyMapping FISSION = new KeyMapping(
            "key.cysator.forced_spirit_fission", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, 78, "key.categories.cysator");   // 78 = N

    private SpiritFissionClient() {}

    /**
     * A separate nested subscriber is needed because RegisterKeyMappingsEvent fires on the mod
     * bus, not on the bus the outer class listens to.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class FissionKeyRegistration {
        @SubscribeEvent
        public static void registerFissionKey(RegisterKeyMappingsEvent event) {
            event.register(FISSION);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs in the END phase only, so each tick is handled once, and does nothing while
        // mc.f_91074_ is null.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null) return;
        // Loops until FISSION.m_90859_() returns false, handling one press per pass, so several
        // presses in one tick send several requests.
        while (FISSION.m_90859_()) {
            // Guard on the known skill so a press the player cannot use is not even sent.
            boolean known = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                    .map((StatsData d) -> d.getSkills().getSkillLevel("forcedspiritfission") > 0)
                    .orElse(false);
            if (known) UltraNetwork.toServer(new SpiritFissionC2SPacket());
        }
    }
}
