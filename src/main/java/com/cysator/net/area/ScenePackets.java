/*
 * Registers the four scene packets as ids 240-243 on UltraNetwork.CHANNEL during mod common setup,
 * and records that it has done so. The setup handler defers the call through enqueueWork, so it
 * runs on the main thread after the parallel setup phase. register can also be called directly;
 * the static flag makes every call after a completed one return at once.
 */
package com.cysator.net.area;

import com.cysator.net.SceneCancelS2CPacket;
import com.cysator.net.SceneFormS2CPacket;
import com.cysator.net.SceneModeS2CPacket;
import com.cysator.net.SceneTransformC2SPacket;
import com.cysator.net.UltraNetwork;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

// Registers the scene packets on FMLCommonSetupEvent; register() only runs once.
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ScenePackets
{
    public static final int FIRST_ID = 240;
    public static final int LAST_ID = 249;

    /**
     * Set only at the end of register, after all four packets are added, and never cleared, so a
     * completed registration is not repeated while the class is loaded.
     */
    private static boolean registered;

    private ScenePackets() {}

    public static boolean registered()
    {
        return registered;
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event)
    {
        event.enqueueWork(() -> {
            register(UltraNetwork.CHANNEL);
        });
    }

    /**
     * Being synchronized on the class makes the check of registered and its later set act as one
     * step, so two callers cannot both pass the check and register these ids twice.
     */
    public static synchronized void register(SimpleChannel channel)
    {
        if (registered)
        {
            return;
        }
        int id = FIRST_ID;

        channel.messageBuilder(SceneTransformC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER).encoder(SceneTransformC2SPacket::encode).decoder(SceneTransformC2SPacket::new).consumerMainThread(SceneTransformC2SPacket::handle).add();
        channel.messageBuilder(SceneCancelS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(SceneCancelS2CPacket::encode).decoder(SceneCancelS2CPacket::new). consumerMainThread(SceneCancelS2CPacket::handle).add();
        channel.messageBuilder(SceneModeS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder(SceneModeS2CPacket::encode).decoder(SceneModeS2CPacket::new).consumerMainThread(SceneModeS2CPacket::handle).add();
        channel.messageBuilder(SceneFormS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT). encoder(SceneFormS2CPacket::encode).decoder(SceneFormS2CPacket::new). consumerMainThread(SceneFormS2CPacket::handle).add();

        registered = true;
    }
}
