/*
 * Opens the journal from a key press during play. The nested class registers KEY on the mod event
 * bus. The outer class's client tick handler polls the key at the end of each tick while a player
 * exists.
 */
package com.cysator.client.journal;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 修士册的开关键：游戏中未打开任何界面时按下即打开修士册。
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class JournalKey {
    /**
     * The IN_GAME conflict context means this binding competes only with other in-game bindings.
     */
    public static final KeyMapping KEY = new KeyMapping(
        "key.cysator.journal", KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM, 46, "key.categories.cysator");

    private JournalKey() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class JournalKeyRegistration {
        private JournalKeyRegistration() {
        }

        @SubscribeEvent
        public static void registerJournalKey(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.END && mc.f_91074_ != null) {
            // 消耗本刻累积的所有按键，仅在没有打开界面时打开修士册
            while (KEY.m_90859_()) {
                // Presses made while another screen is open are still consumed, so they are
                // dropped rather than opening the journal later.
                if (mc.f_91080_ == null) JournalScreen.open();
            }
            return;
        }
    }
}
