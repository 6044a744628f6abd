/*
 * Decides whether the local player is viewed from a camera held away from their eyes, and hides
 * the first-person hand while the optional fusion-scene client owns such a camera.
 */
package com.cysator.client.cutscene;

import com.butterjaffa.noeabosses.client.FusionSceneClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SeenFromOutside {

    /**
     * Cleared for good after the first failed call, so an absent client costs only one throw.
     */
    private static boolean noeaAsked = true;

    private SeenFromOutside() { }

    // True when the local player is being viewed by a camera placed clear of their eyes,
    // either a detached camera or one owned by a Noea fusion scene.
    public static boolean is(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (player == null || player != mc.f_91074_) {
            return false;
        }
        if (mc.f_91063_ == null) {
            return false;
        }
        Camera camera = mc.f_91063_.m_109153_();
        // The clearance is 0.55 of m_20206_, but never under 1, so 1.8 gives 1.0. Squared
        // distances are compared, so no square root is taken.
        double clear = Math.max(1.0, player.m_20206_() * 0.55);
        if (camera.m_90583_().m_82557_(player.m_146892_()) < clear * clear) {
            return false;
        }
        return camera.m_90594_() || noeaFusionScene(player);
    }

    // Asks the optional Noea mod; stops asking once it turns out to be absent.
    public static boolean noeaFusionScene(Player player) {
        if (!noeaAsked || player == null) {
            return false;
        }
        try {
            // Any Throwable, not only a missing class, stops all further asking.
            return FusionSceneClient.ownsCamera(player.m_20148_());
        } catch (Throwable unknown) {
            noeaAsked = false;
            return false;
        }
    }

    @SubscribeEvent
    public static void noHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // A detached camera alone keeps the hand; it is cancelled only while the fusion scene owns
        // a camera clear of the player.
        if (player != null && is(player) && noeaFusionScene(player)) {
            event.setCanceled(true);
        }
    }
}
