/*
 * Opens a single-player dev world to the LAN once, from a client tick handler, on the port named
 * by the cysator.devLan system property, and logs how the attempt went.
 */
package com.cysator.dev;

import com.cysator.CysaTor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Dev only: once the player has been in the world for 100 ticks, opens the single-player world on the LAN port given by the cysator.devLan system property, with cheats on and without the login check. Off unless the property is set. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DevLan {

    /**
     * Read once when the class loads; a missing, zero or negative value leaves the handler
     * inactive.
     */
    private static final int PORT = Integer.getInteger("cysator.devLan", 0);
    private static boolean done;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase of a tick and only until the first attempt has been made.
        if (PORT <= 0 || done || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        // Waits until an integrated server and a local player both exist and the player's tick
        // count has reached 100.
        if (server == null || mc.f_91074_ == null || mc.f_91074_.f_19797_ < 100) return;
        // Set before the attempt, so a false result or an exception is logged once and is never
        // retried on later ticks.
        done = true;
        try {
            if (server.m_7386_(GameType.SURVIVAL, true, PORT)) {
                server.m_129985_(false);
                CysaTor.LOGGER.info("[DevLan] The world is open on localhost:{} (cheats on, no login check): start the second client now.", PORT);
            } else {
                CysaTor.LOGGER.warn("[DevLan] The world could not be opened on port {}.", PORT);
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.error("[DevLan] Opening the world to the LAN failed: {}", e.toString());
        }
    }

    private DevLan() {}
}
