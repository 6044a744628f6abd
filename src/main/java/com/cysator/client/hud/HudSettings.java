/*
 * Holds two HUD options, the quest tracker mode and whether the target panel shows. They are
 * loaded lazily from a properties file on first use and written back whenever a keybind changes
 * one. HudKeys registers the keys on the mod bus, and they are polled at the end of each client
 * tick; each press cycles or flips a value, saves it, and confirms it on screen. set changes both
 * values in memory without saving.
 */
package com.cysator.client.hud;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The client's HUD options, changed by keybind and kept in a properties file
 * in the config directory.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class HudSettings {

    /**
     * Read only by load and written only by save.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("cysator-hud.properties");

    /** How the quest tracker is shown. */
    public enum TrackerMode { FULL, COMPACT, OFF }

    /** Cycles the three tracker modes. */
    static final KeyMapping CYCLE_TRACKER = new KeyMapping(
            "key.cysator.cycle_tracker", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.cysator");

    /** Shows or hides the target panel. */
    static final KeyMapping TOGGLE_TARGET = new KeyMapping(
            "key.cysator.toggle_target_panel", KeyConflictContext.IN_GAME,
            InputConstants.f_84822_, "key.categories.cysator");

    /**
     * These defaults stand when the file is missing, unreadable, or lacks a key.
     */
    private static TrackerMode tracker = TrackerMode.FULL;
    private static boolean targetPanel = true;

    /**
     * Set before reading, so a bad file is tried only once per session.
     */
    private static boolean loaded;

    private HudSettings() {}

    public static TrackerMode trackerMode() {
        load();
        return tracker;
    }

    public static boolean targetPanel() {
        load();
        return targetPanel;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Skipped when there is no player, because say writes to the player; the keys are checked
        // only in the END phase.
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) return;
        // Loops so every pending press is handled. load runs first so a cycle starts from the
        // stored mode rather than the default.
        while (CYCLE_TRACKER.m_90859_()) {
            load();
            // Wraps with the modulo: FULL to COMPACT to OFF and back to FULL.
            tracker = TrackerMode.values()[(tracker.ordinal() + 1) % TrackerMode.values().length];
            save();
            say(Component.m_237115_("hud.cysator.tracker.mode." + tracker.name().toLowerCase()));
        }
        while (TOGGLE_TARGET.m_90859_()) {
            load();
            targetPanel = !targetPanel;
            save();
            say(Component.m_237115_(targetPanel
                    ? "hud.cysator.target.on" : "hud.cysator.target.off"));
        }
    }

    /**
     * Confirms a changed setting: as a notice when notices are on, otherwise on
     * the action bar.
     */
    private static void say(Component what) {
        if (com.cysator.client.notify.UltraNotices.on()) {
            com.cysator.client.notify.UltraNotices.push(
                    com.cysator.client.notify.Notice.of("hud_setting",
                            0x58B3FF, com.cysator.client.ui.UltraUi.Seal.INFO,
                            Component.m_237115_("hud.cysator.notice.setting"), what)
                            .lasting(2600L));
        } else {
            // Reached only from the tick handler, which has already checked for a player.
            Minecraft.m_91087_().f_91074_.m_5661_(what, true);
        }
    }

    /** Sets both options at once. */
    public static void set(TrackerMode mode, boolean showTargetPanel) {
        load();
        // A null mode falls back to FULL. Nothing is written here; the file catches up at the next
        // keybind change.
        tracker = mode == null ? TrackerMode.FULL : mode;
        targetPanel = showTargetPanel;
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            props.load(in);
            // The stored name is upper-cased before valueOf, so "compact" loads. An unknown name
            // throws IllegalArgumentException before the next line runs, so targetPanel keeps its
            // default.
            tracker = TrackerMode.valueOf(props.getProperty("tracker", TrackerMode.FULL.name()).toUpperCase());
            // Anything other than "true" (ignoring case) reads as false.
            targetPanel = Boolean.parseBoolean(props.getProperty("targetPanel", "true"));
        } catch (IOException | IllegalArgumentException ignored) {
            // An unreadable or mangled file is the same as no file.
        }
    }

    private static void save() {
        Properties props = new Properties();
        props.setProperty("tracker", tracker.name());
        props.setProperty("targetPanel", Boolean.toString(targetPanel));
        // Rewrites the whole file with both values on every change.
        try (OutputStream out = Files.newOutputStream(FILE)) {
            props.store(out, "DMZ Ultra HUD - tracker: FULL, COMPACT or OFF");
        } catch (IOException ignored) {
            // The applied state still holds for this session.
        }
    }

    /** Registers the HUD keybinds on the mod bus. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class HudKeys {
        @SubscribeEvent
        public static void registerHudKeys(RegisterKeyMappingsEvent event) {
            event.register(CYCLE_TRACKER);
            event.register(TOGGLE_TARGET);
        }
    }
}
