/*
 * Registers four cutscene message types, IDs 230–233, on its own. A MOD-bus subscriber queues
 * register(UltraNetwork.CHANNEL) during common setup. A static flag checked and set under the
 * class lock makes any later call return at once, so register can also be called from elsewhere
 * without adding the types twice.
 */
package com.cysator.net.area;

import com.cysator.net.CutsceneSettingC2SPacket;
import com.cysator.net.CutsceneSkipC2SPacket;
import com.cysator.net.CutsceneSkippedS2CPacket;
import com.cysator.net.CutsceneStateS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CutscenePackets {
    public static final int FIRST_ID = 230;
    public static final int LAST_ID = 239;
    /**
     * Set only after all four add calls have completed.
     */
    private static boolean registered;

    private CutscenePackets() {}

    public static boolean registered() {
        return registered;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the call to the main thread after the parallel setup phase, instead
        // of running it on the event's worker thread.
        event.enqueueWork(() -> register(UltraNetwork.CHANNEL));
    }

    public static synchronized void register(SimpleChannel channel) {
        // The flag is one static for the whole class, not one per channel. After the first
        // success, a call with any other channel also returns without registering.
        if (registered)
            return;
        channel.messageBuilder(CutsceneSkipC2SPacket.class, 230, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CutsceneSkipC2SPacket::encode)
                .decoder(CutsceneSkipC2SPacket::new)
                .consumerMainThread(CutsceneSkipC2SPacket::handle)
                .add();
        channel.messageBuilder(CutsceneSettingC2SPacket.class, 231, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CutsceneSettingC2SPacket::encode)
                .decoder(CutsceneSettingC2SPacket::new)
                .consumerMainThread(CutsceneSettingC2SPacket::handle)
                .add();
        channel.messageBuilder(CutsceneStateS2CPacket.class, 232, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CutsceneStateS2CPacket::encode)
                .decoder(CutsceneStateS2CPacket::new)
                .consumerMainThread(CutsceneStateS2CPacket::handle)
                .add();
        channel.messageBuilder(CutsceneSkippedS2CPacket.class, 233, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CutsceneSkippedS2CPacket::encode)
                .decoder(CutsceneSkippedS2CPacket::new)
                .consumerMainThread(CutsceneSkippedS2CPacket::handle)
                .add();
        registered = true;
    }
}
