/*
 * Registers a client resource reload listener on the mod event bus that adds one to a counter on
 * each reload. Code that caches art compares reloads() with a value it stored earlier to learn
 * that a reload has happened.
 */
package com.cysator.arena.v2.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts client resource reloads, so code holding cached art can notice
 * through {@link #reloads()} that a reload has happened.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class V2ClientReload {

    /** Bumped on every reload. */
    private static volatile int reloads;

    private V2ClientReload() {}

    public static int reloads() {
        return reloads;
    }

    @SubscribeEvent
    public static void onRegister(RegisterClientReloadListenersEvent event) {
        // The cast picks the single-method listener type, so the lambda runs on each reload and
        // ignores the resource manager.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> reloads++);
    }
}
