/*
 * Builds the capture script for the guide as an ordered list of steps handed to a Sink. Each step
 * carries a wait in ticks, an optional capture name, an optional server-player action and an
 * optional client action. Capture names are numbered from the shared counter shots, which script
 * resets first. The number is taken when script builds a step, not when the step runs, so only
 * named steps advance it. Later steps depend on the screen that earlier steps left open: search,
 * paging and GUI scale changes all act on the current index screen.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.guide.GuideClient;
import com.cysator.client.guide.GuideIndexScreen;
import com.cysator.client.guide.GuidePrompt;
import com.cysator.client.guide.GuideTourScreen;
import com.cysator.client.notify.NoticeClient;
import com.cysator.guide.GuideService;
import com.cysator.guide.GuideSubjects;
import com.cysator.net.GuideViewS2CPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * The capture script of the guide: the prompt beside the notice cards, the index and
 * the welcome tour, each step logging what its picture should show.
 */
public final class GuideAudit {

    /**
     * Reset to 0 at the start of script, so every run numbers its captures from 01.
     */
    private static int shots;

    private GuideAudit() {
    }

    /**
     * Increments the counter before formatting, padded to two digits. The fifth named step,
     * "index_search", becomes "guide_05_index_search".
     */
    private static String name(String what) {
        return String.format(Locale.ROOT, "guide_%02d_%s", ++shots, what);
    }

    private static void say(String line) {
        CysaTor.LOGGER.info("[Audit] guide: {}", line);
    }

    /**
     * Takes the GUI scale that the following captures should use. The script passes 2 and 4, then
     * 0 before closing the screen.
     */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        mc.m_5741_();
    }

    /**
     * Lists every guide subject, including gated ones only when admin is true. The script itself
     * always passes false.
     */
    private static List<GuideViewS2CPacket.Entry> everything(boolean admin) {
        List<GuideViewS2CPacket.Entry> out = new ArrayList<>();
        for (GuideSubjects.Subject subject : GuideSubjects.all()) {
            if (admin || !subject.gated()) {
                out.add(new GuideViewS2CPacket.Entry(subject.id(), false, 127));
            }
        }
        return out;
    }

    /**
     * Does nothing unless the guide index is the open screen. Otherwise it sends the key press the
     * given number of times.
     */
    private static void page(int times) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuideIndexScreen index) {
            for (int i = 0; i < times; i++) {
                // 267 is the Page Down key.
                index.m_7933_(267, 0, 0);
            }
        }
    }

    /**
     * Opens a fresh tour at a zero-based page with the non-admin subjects, so index 0 is what the
     * log calls page 1.
     */
    private static void tourAt(int index) {
        Minecraft.m_91087_().m_91152_(new GuideTourScreen(everything(false), index));
    }

    public static void script(Sink sink) {
        shots = 0;

        // The first step takes no capture. Its server side prepares the player, and its client
        // side resets the view, turns notices on and clears any shown cards.
        sink.step(40, null, player -> {
            AuditServer.character(player, "saiyan", "male", 0);
            AuditServer.stage(player);
            player.m_143403_(GameType.SURVIVAL);
            player.m_20331_(true);
            player.f_8924_.m_6846_().m_5749_(player.m_36316_());
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
            UltraClientConfig.setNotices(true);
            NoticeClient.sample("clear");
        });

        // The prompt, beside a notice card.
        sink.step(20, name("prompt_beside_notice"), null, () -> {
            NoticeClient.sample("event");
            GuideClient.showNow(everything(false));
            say("a notice card and, under it, the offer of the tour: seal, NEW HERE?, two pills with the guide keys, a line saying it asks again later");
        });

        // A crowded stack: the offer must wait for room.
        sink.step(30, name("prompt_four_cards"), null, () -> {
            NoticeClient.sample("ball");
            NoticeClient.sample("boss");
            say("three notice cards; the offer waits for room - it is not drawn on a card or on the bars " +
                    "(GuidePrompt.fits=" + GuidePrompt.fits() + ")");
        });

        // Clears the notice cards so they do not cover the index captures that follow.
        sink.step(20, null, null, () -> NoticeClient.sample("clear"));

        // The index is opened from the server player's side. The next step waits 30 ticks before
        // capturing it.
        sink.step(10, null, player -> GuideService.openIndex(player, "journal"), null);
        sink.step(30, name("index_journal"), null, () -> say(
                "the index on the Warrior's Journal: list, search box, a page of four sections"));

        sink.step(8, name("index_scrolled"), null, () -> {
            page(1);
            say("the same page one screen further down: the steps and the commands, a scroll bar");
        });

        // Only runs if the index is still open. The log records how many subjects are listed and
        // which one is chosen, for comparison with the picture.
        sink.step(8, name("index_search"), null, () -> {
            Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof GuideIndexScreen index) {
                index.search("spar");
                say("search 'spar': " + index.listed() + " subjects listed, '" + index.chosen()
                        + "' open - it must be 'spar', first in the list (name match first)");
            }
        });

        // The scenes page, scrolled to its commands.
        sink.step(8, name("index_scenes_commands"), null, () -> {
            // The search is cleared first so the list is no longer filtered to "spar", then the
            // scenes page is opened and scrolled two pages.
            Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof GuideIndexScreen index) {
                index.search("");
                index.open("scenes");
                page(2);
                say("Transformation scenes scrolled to its seven commands, each with a Type it button");
            }
        });

        // The index as an operator sees it, with the admin subjects.
        sink.step(10, null, player -> GuideService.openIndex(player, "testing"), null);
        sink.step(30, name("index_admin"), null,
                () -> say("an operator's index on Test commands (admins): the two admin subjects at the foot of the list"));

        // The same page at other GUI scales.
        sink.step(10, null, player -> GuideService.openIndex(player, "journal"), null);
        sink.step(14, name("index_s2"), null, () -> {
            scale(2);
            say("the Journal page at GUI scale 2");
        });
        sink.step(14, name("index_s4"), null, () -> {
            scale(4);
            say("the Journal page at GUI scale 4 (a narrow screen)");
        });
        // Undoes the scale change and closes the screen before the tour steps, which open their
        // own screens.
        sink.step(6, null, null, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });

        // The tour, one page per capture.
        sink.step(10, name("tour_welcome"), null, () -> {
            // Tour indices 0, 3, 6 and 7 are shown as pages 1, 4, 7 and 8.
            tourAt(0);
            say("tour page 1: the lead alone, Back dimmed, Skip and Next");
        });
        sink.step(10, name("tour_gods"), null, () -> {
            tourAt(3);
            say("tour page 4: five subject rows with their keys in chips");
        });
        sink.step(10, name("tour_start"), null, () -> {
            tourAt(6);
            say("tour page 7: where to start - numbered steps");
        });
        sink.step(10, name("tour_last"), null, () -> {
            tourAt(7);
            say("tour page 8: Back, Skip the tour, Finish (and Open the index where it fits); "
                    + "the count and dots above the buttons");
        });
        // Closes the tour after its last capture, so the script ends with no screen open.
        sink.step(6, null, null, () -> Minecraft.m_91087_().m_91152_(null));
    }

    /** Receives the steps of the script. */
    @FunctionalInterface
    public interface Sink {
        /**
         * @param ticks wait of the step
         * @param shot name of the capture, or null for none
         * @param playerAction runs on the server player, or null
         * @param action runs on the client, or null
         */
        void step(int ticks, String shot, Consumer<ServerPlayer> playerAction, Runnable action);
    }
}
