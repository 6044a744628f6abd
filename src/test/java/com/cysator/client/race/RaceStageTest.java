/*
 * The v2 race page that RaceChooserMixin hosts on DragonMineZ' race selection screen. The
 * stand-in host does not weave the mixin, so a small host plays the screen's part: its races and
 * selection, confirm and back.
 */
package com.cysator.client.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.StandInHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Drives RaceStage against a small RaceStageHost that records what the page asks of it, and reads
 * back the text of each drawn frame.
 */
class RaceStageTest {

    /** The screen's side: three races, a selection, and what was asked of it. */
    static class Screen implements RaceStageHost {
        /**
         * Three races, so the index wraps within 0 to 2.
         */
        final List<String> races = List.of("saiyan", "namekian", "bioandroid");
        final List<String> asked = new ArrayList<>();
        int index;
        boolean leaving;
        float yaw;

        @Override public List<String> cysator$races() { return races; }
        @Override public int cysator$index() { return index; }
        /**
         * floorMod keeps the wrap non-negative: from index 0, floorMod(-1, 3) gives 2, where %
         * would give -1.
         */
        @Override public void cysator$previous() { index = Math.floorMod(index - 1, races.size()); }
        @Override public void cysator$next() { index = Math.floorMod(index + 1, races.size()); }
        /**
         * Confirm and back both set leaving, which the page reads back through cysator$leaving to
         * stop taking the arrows.
         */
        @Override public void cysator$confirm() { asked.add("confirm"); leaving = true; }
        @Override public void cysator$back() { asked.add("back"); leaving = true; }
        @Override public boolean cysator$leaving() { return leaving; }
        @Override public void cysator$panorama(GuiGraphics g, float partialTick) { }
        /**
         * Each model draw adds one "model" entry, so their count matches the frames that reached
         * the model.
         */
        @Override public void cysator$model(GuiGraphics g, int x, int y, int size) { asked.add("model"); }
        @Override public float cysator$rotation() { return yaw; }
        /**
         * The page's drag writes the new yaw here and reads it back through cysator$rotation.
         */
        @Override public void cysator$rotate(float to) { yaw = to; }
        /**
         * A fixed 480 by 270 size at scale 1 gives the page the same layout on every run.
         */
        @Override public int cysator$uiWidth() { return 480; }
        @Override public int cysator$uiHeight() { return 270; }
        @Override public float cysator$uiScale() { return 1f; }
        @Override public void cysator$beginScale(GuiGraphics g) { }
        @Override public void cysator$endScale(GuiGraphics g) { }
        @Override public RaceStage cysator$stage() { return null; }
    }

    /** The strings one frame of the page draws. */
    static String frame(RaceStage stage) {
        // The shared host (player Dev, folder target/standin) must exist before the graphics
        // object is built from the client below.
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // The begin and end calls bracket the render, so lastFrame holds this frame's text alone.
        GuiGraphics.beginFrame();
        boolean drawn = stage.render(new GuiGraphics(Minecraft.m_91087_(), Minecraft.m_91087_().m_91269_().m_110104_()), 0, 0, 0f);
        GuiGraphics.endFrame();
        // render returns true when the page drew itself in place of the screen's stock render.
        assertTrue(drawn, "the stock render is skipped");
        return GuiGraphics.lastFrame().toString();
    }

    @Test
    void thePageShowsTheRaceAndMovesConfirmsThroughTheScreen() {
        Screen screen = new Screen();
        RaceStage stage = new RaceStage(screen);
        String first = frame(stage);
        // The first frame opens on the about tab, whose label must appear in the drawn text.
        assertTrue(first.contains(Component.m_237115_("gui.cysator.race_stage.about").getString()), first);
        assertTrue(screen.asked.contains("model"));
        // The right arrow calls cysator$next, so index 0 (saiyan) becomes 1 (namekian).
        assertTrue(stage.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0));
        assertEquals(1, screen.index);
        stage.showTab(RaceStage.STATS);
        String stats = frame(stage);
        // Either label is accepted, since a race may have no stats to list.
        assertTrue(stats.contains(Component.m_237115_("gui.cysator.race_stage.stat.strength").getString())
                || stats.contains(Component.m_237115_("gui.cysator.race_stage.no_stats").getString()), stats);
        assertTrue(stage.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0));
        // Each of the two frames drew the model once, and Enter then called confirm; back was
        // never called.
        assertEquals(List.of("model", "model", "confirm"), screen.asked);
        // Once leaving, the arrows no longer change the race.
        stage.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
        // Without the leaving check, the left arrow would have moved the index back to 0.
        assertEquals(1, screen.index);
    }

    @Test
    void dragTurnsTheModelAndOtherKeysFallThrough() {
        Screen screen = new Screen();
        RaceStage stage = new RaceStage(screen);
        frame(stage);
        // A press of button 0 at (100, 100) starts a drag that the page claims.
        assertTrue(stage.mouseClicked(100, 100, 0));
        assertTrue(stage.mouseDragged(130, 100));
        // From yaw 0, a 30-pixel move to the right leaves the yaw at 30.
        assertEquals(30f, screen.yaw, 0.01f);
        assertTrue(stage.mouseReleased(130, 100, 0));
        // Once the button is released, a further drag is no longer taken.
        assertFalse(stage.mouseDragged(160, 100));
        // Q is not the page's key, so false lets the screen handle it.
        assertFalse(stage.keyPressed(GLFW.GLFW_KEY_Q, 0, 0));
        assertFalse(stage.failed());
    }

    @Test
    void aBrokenHostFailsThePageOverToTheStockScreen() {
        // The host's model draw throws, so the first render hits the failure.
        RaceStage stage = new RaceStage(new Screen() {
            @Override public void cysator$model(GuiGraphics g, int x, int y, int size) { throw new IllegalStateException("no model"); }
        });
        // No frame() call is made here, so the shared host is set up directly before the render.
        StandInHost.shared("Dev", Path.of("target", "standin"));
        // render returns false after the failure, so the stock screen draws.
        assertFalse(stage.render(new GuiGraphics(Minecraft.m_91087_(), Minecraft.m_91087_().m_91269_().m_110104_()), 0, 0, 0f));
        assertTrue(stage.failed());
        // A failed page takes no more keys, so even the right arrow falls through.
        assertFalse(stage.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0));
    }
}
