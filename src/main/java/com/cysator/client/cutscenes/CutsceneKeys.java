/*
 * Declares three key mappings, registers them through the nested mod-bus subscriber, and polls
 * them once per client tick in the END phase. Each skip press goes through skip(), which closes a
 * locally filmed conquest scene behind a veil, or otherwise sends a skip packet only when
 * sceneOn() finds a scene running. The length key sends a setting packet with action 2, and the
 * page key opens the settings screen with no parent. Every queued press is consumed even when it
 * does nothing, so presses never pile up while a screen is open or no world is loaded.
 */
package com.cysator.client.cutscenes;

import com.cysator.client.BlackHoleRiftClient;
import com.cysator.client.PodJumpClient;
import com.cysator.client.PodVoyageClient;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.conquest.ConquestScene;
import com.cysator.client.travel.VoyageScene;
import com.cysator.net.CutsceneSettingC2SPacket;
import com.cysator.net.CutsceneSkipC2SPacket;
import com.cysator.net.UltraNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cut-scene keys: <b>skip</b>, <b>change the length</b> and <b>open the
 * settings page</b>, plus the check that a scene is really running.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class CutsceneKeys {

    /** GLFW key code for Enter, the default skip key. */
    private static final int ENTER = 257;

    /** GLFW key code for F9, the default length key. */
    private static final int F9 = 298;

    /** Skips the running scene. */
    public static final KeyMapping SKIP = new KeyMapping(
            "key.cysator.cutscene_skip", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, ENTER, "key.categories.cysator");

    /** Asks the server to change the cut-scene length. */
    public static final KeyMapping LENGTH = new KeyMapping(
            "key.cysator.cutscene_length", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, F9, "key.categories.cysator");

    /** Opens the cut-scene settings page; unbound by default. */
    public static final KeyMapping PAGE = new KeyMapping(
            "key.cysator.cutscene_page", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(),
            "key.categories.cysator");

    private CutsceneKeys() {
    }

    /** Registers the keys so they are listed in the controls screen. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {
        }

        /**
         * Runs on the mod bus, which the nested class's own subscriber declaration selects, while
         * the tick handler below stays on the default bus.
         */
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent e) {
            e.register(SKIP);
            e.register(LENGTH);
            e.register(PAGE);
        }
    }

    /** A cut-scene is on screen locally: skip means something only inside one. */
    public static boolean sceneOn() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return false;
        }
        // Any one of the client-side scene players reporting activity is enough.
        if (BlackHoleRiftClient.playing() || PodJumpClient.playing()
                || TransformCutsceneClient.playing() || ConquestScene.filming()
                || VoyageScene.active()) {
            return true;
        }
        // Otherwise a scene counts as on only while the player rides a vehicle that
        // PodVoyageClient reports as holding.
        Entity vehicle = mc.f_91074_.m_20202_();
        return vehicle != null && PodVoyageClient.holding(vehicle);
    }

    /**
     * Cuts the running scene short. A conquest scene is filmed locally, so it is
     * closed here at once behind a short veil; any other scene is skipped by
     * asking the server.
     */
    public static void skip() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // The conquest scene is filmed locally: close it here.
        if (ConquestScene.filming()) {
            // Passes null to ConquestScene.loggingOut and starts SkipVeil with 5, then returns, so
            // no skip packet is sent for this scene.
            ConquestScene.loggingOut(null);
            // A short veil over the cut.
            SkipVeil.start(5);
            return;
        }
        // Checked here so that a skip press with no scene running sends nothing to the server.
        if (sceneOn()) {
            UltraNetwork.toServer(new CutsceneSkipC2SPacket());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the END phase is handled, so each tick processes the presses once.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Drain presses made outside a world so they do not fire later.
            while (SKIP.m_90859_() || LENGTH.m_90859_() || PAGE.m_90859_()) {
            }
            return;
        }
        // Each while loop runs its action once per queued press, so two quick presses within one
        // tick give two calls.
        while (SKIP.m_90859_()) {
            // Presses are ignored while a screen is open.
            if (mc.f_91080_ == null) {
                skip();
            }
        }
        while (LENGTH.m_90859_()) {
            if (mc.f_91080_ == null) {
                // Sends action 2 with scene and value both 0; nothing is changed locally.
                UltraNetwork.toServer(new CutsceneSettingC2SPacket(2, 0, 0));
            }
        }
        while (PAGE.m_90859_()) {
            if (mc.f_91080_ == null) {
                // Opened with a null parent, so closing the page leaves no screen open.
                CutsceneSettingsScreen.open(null);
            }
        }
    }
}
