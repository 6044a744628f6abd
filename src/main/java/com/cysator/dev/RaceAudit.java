/*
 * Queues a scripted run of the race-selection screen on a sink, where each step may change the
 * audit player's character on the server and run an action on the client, and a named step is a
 * shot. The script resets the client and walks the races. It then presses a key mid-slide, steps
 * the GUI scale through 2, 4 and 3 while switching the stage's tabs, and turns the v2 chooser off.
 * It ends as a saiyan with no screen open. The shot counter and the cached added race are static,
 * so every step shares them.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.race.RaceStage;
import com.cysator.client.race.RaceStageHost;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * The race-selection audit: opens the real {@link RaceSelectionScreen}, optionally through
 * the v2 stage, at each scale, and photographs it on every race and stage.  Each shot is
 * named for what it records.
 */
public final class RaceAudit {

    /** The progression counter keeps the handed-out names unique as well as ordered. */
    private static int shots;
    /**
     * Cache for addedRace(). The empty string means both "not looked up yet" and "none found", so
     * when no extra race exists the lookup runs again on every call.
     */
    private static String added = "";

    private RaceAudit() {
    }

    /** The next shot, named for what it records. */
    private static String name(String what) {
        // name() is evaluated while script() builds each step, so numbering follows script order:
        // race_01_saiyan, race_04_added_race, race_05_glide, up to race_11_saiyan_option_off.
        return String.format(Locale.ROOT, "race_%02d_%s", ++shots, what);
    }

    /** The Minecraft gui scale - the audit's axis for stepping the resolution. */
    private static void scale(int guiScale) {
        Minecraft client = Minecraft.m_91087_();
        // Writes guiScale into the client's option, then calls m_5741_ on the client. Callers
        // clear the screen right after, so the next open() builds the screen at the new scale.
        client.f_91066_.m_231928_().m_231514_(guiScale);
        client.m_5741_();
    }

    private static com.dragonminez.common.stats.character.Character localCharacter() {
        Minecraft client = Minecraft.m_91087_();
        // Reads the character from the local player's stats capability. The result is null when
        // there is none, and then open() sets no screen.
        return StatsProvider.get(StatsCapability.INSTANCE, client.f_91074_)
                .map(StatsData::getCharacter).orElse(null);
    }

    /** The first race loaded beyond the defaults, if there is one: never a default, and
     *  never the alien race. */
    private static String addedRace() {
        if (!added.isEmpty()) {
            return added;
        }
        // A race counts as added only if it is loaded but not among the defaults, and "alien" is
        // excluded by name. The first match in loaded order wins and is cached.
        List<String> defaults = ConfigManager.getDefaultRaces();
        for (String loaded : ConfigManager.getLoadedRaces()) {
            if (!defaults.contains(loaded) && !"alien".equals(loaded)) {
                added = loaded;
                break;
            }
        }
        return added;
    }

    /** Open the real race screen - the v1 page, or the v2 stage once it is switched on. */
    private static void open() {
        // LinkageError is caught alongside runtime failures, so a screen class that fails to load
        // is logged like any other failure and does not end the run.
        try {
            com.dragonminez.common.stats.character.Character character = localCharacter();
            if (character != null) {
                Minecraft.m_91087_().m_91152_(new RaceSelectionScreen(character));
            }
        } catch (RuntimeException | LinkageError failure) {
            // Clear the screen so the next shot does not photograph a leftover from the last one.
            CysaTor.LOGGER.warn("[Audit] the race screen could not be opened", failure);
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /** The v2 stage behind the open screen, if that is what is being shown. */
    private static RaceStage stage() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Null unless the current screen implements RaceStageHost. In that case the tab steps skip
        // their action and take their shots anyway.
        return screen instanceof RaceStageHost host ? host.cysator$stage() : null;
    }

    /**
     * Two steps per race. The first is a setup with a wait of 30 that makes the player a male of
     * that race on the server. The second is the photographed step, which opens the screen after
     * the given wait.
     */
    private static void race(MenusAudit.Sink s, String what, String race, int wait) {
        s.step(30, null, p -> AuditServer.character(p, race, "male", 0), null);
        s.step(wait, name(what), null, RaceAudit::open);
    }

    public static void script(MenusAudit.Sink s) {
        // Resetting the counter restarts numbering at 01 each time the script is built.
        shots = 0;
        // Reset the client first: GUI shown, first person, the v2 stage on, no screen open.
        s.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
        }, () -> {
            Minecraft client = Minecraft.m_91087_();
            client.f_91066_.f_92062_ = false;
            client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // The v2 stage is switched on here so that the race and tab shots show it. The opt-out
            // section switches it off again.
            UltraClientConfig.setRaceChooserV2(true);
            client.m_91152_(null);
        });

        // The stage through every race.
        race(s, "saiyan", "saiyan", 40);
        race(s, "namekian", "namekian", 40);
        race(s, "bioandroid", "bioandroid", 40);
        // If no added race exists, the character stays bioandroid from the previous step, so
        // added_race photographs that race a second time.
        s.step(30, null, p -> {
            String other = addedRace();
            if (!other.isEmpty()) {
                AuditServer.character(p, other, "male", 0);
            }
        }, null);
        s.step(40, name("added_race"), null, RaceAudit::open);

        // The glide: a right-arrow press, caught mid-slide.
        s.step(4, name("glide"), null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen != null) {
                screen.m_7933_(GLFW.GLFW_KEY_RIGHT, 0, 0);
            }
        });

        // GUI scale 2.
        s.step(10, null, p -> AuditServer.character(p, "saiyan", "male", 0), () -> {
            scale(2);
            Minecraft.m_91087_().m_91152_(null);
        });
        s.step(30, name("saiyan_s2"), null, RaceAudit::open);
        s.step(30, null, p -> AuditServer.character(p, "namekian", "male", 0), null);
        s.step(40, name("namekian_s2"), null, RaceAudit::open);

        // GUI scale 4, across the stage's tabs.
        s.step(10, null, p -> AuditServer.character(p, "saiyan", "male", 0), () -> {
            scale(4);
            Minecraft.m_91087_().m_91152_(null);
        });
        s.step(30, name("saiyan_s4_about"), null, RaceAudit::open);
        // Tabs are switched on the stage that is already open, with short waits of 8. Index 1
        // gives the ability shot and index 2 the stats shot.
        s.step(8, name("saiyan_s4_ability"), null, () -> {
            RaceStage stage = stage();
            if (stage != null) {
                stage.showTab(1);
            }
        });
        s.step(8, name("saiyan_s4_stats"), null, () -> {
            RaceStage stage = stage();
            if (stage != null) {
                stage.showTab(2);
            }
        });

        // The opt-out: with the v2 chooser off, the v1 page opens.
        s.step(10, null, null, () -> {
            UltraClientConfig.setRaceChooserV2(false);
            scale(3);
            Minecraft.m_91087_().m_91152_(null);
        });
        s.step(30, name("saiyan_option_off"), null, RaceAudit::open);

        // Clean up: back to a saiyan, the scale reset, the screen gone.
        s.step(10, null, p -> AuditServer.character(p, "saiyan", "male", 0), () -> {
            UltraClientConfig.setRaceChooserV2(false);
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }
}
