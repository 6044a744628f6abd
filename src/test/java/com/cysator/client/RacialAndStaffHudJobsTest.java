/*
 * The racial HUDs and staff feedback, driven from the server as the game does: the racial
 * key of an Angel and of a Taimu-jin, the slow a time skip puts on a caught player, and the
 * Angel Staff's ward and rewind asked for as the staff screen asks; then what the HUD draws, the
 * time skip's tint and slow, and the effects the client holds.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.staff.StaffClient;
import com.cysator.client.staff.StaffFxClient;
import com.cysator.divine.AngelStaffBond;
import com.cysator.net.TimeSkipS2CPacket;
import com.cysator.net.UltraNetwork;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RacialAndStaffHudJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /** The strings the last frame drew (no screen is open, so the HUD's), one per line. */
    static String hud() {
        return GuiGraphics.currentFrame().stream().map(GuiGraphics.Drawn::text).collect(Collectors.joining("\n"));
    }

    /** Whether the frame drew this text with any of these seconds in it. */
    static boolean drewSeconds(String frame, String key, int from, int to) {
        return IntStream.rangeClosed(from, to).anyMatch(s -> frame.contains(Component.m_237110_(key, s).getString()));
    }

    /** Whether the staff said the line with this key and the HUD's slip drew it (wrapped at spaces). */
    static boolean slipSays(String key) {
        Component said = StaffClient.said();
        return said != null && said.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(key)
                && hud().replace('\n', ' ').contains(said.getString());
    }

    @AfterEach
    void cleanUp() {
        mc().m_91152_(null);
        Play.run("/cysator test stop");
        Play.character("human");
    }

    /** An Angel's racial key opens the grace window on the server; the HUD counts it down, then the cooldown. */
    @Test
    void angelGraceShowsItsWindowThenItsCooldown() {
        Play.character("angel");
        Play.run("/cysator test racial ready");
        String seen = Play.press("key.cysator.racial_ability") + Play.run("tick");
        assertTrue(Play.told("message.cysator.angel_grace.on"), seen);
        String label = Component.m_237115_("hud.cysator.angel_grace.window").getString();
        assertTrue(hud().lines().anyMatch(label::equals), hud());
        // Tier 0: 120 ticks of window, then 900 of cooldown counted from the cast.
        Play.run("tick 130");
        assertTrue(drewSeconds(hud(), "hud.cysator.angel_grace.cooldown", 43, 46), hud());
        assertFalse(hud().lines().anyMatch(label::equals), hud());
    }

    /** A Taimu-jin's time skip tints the screen and the sky and shows its timer; after the end the cooldown. */
    @Test
    void timeSkipTintsTheWorldAndTimesItsWindowAndCooldown() {
        Play.character("taimujin");
        Play.run("/cysator test racial ready");
        Play.press("key.cysator.racial_ability");
        Play.run("tick 8");
        String label = Component.m_237115_("hud.cysator.time_skip.window").getString();
        assertTrue(hud().lines().anyMatch(label::equals), hud());
        float[] violet = {0x9E / 255f, 0x8C / 255f, 0xF2 / 255f};
        // time_skip_grade: the frame was graded at full strength once the ripple spread.
        assertEquals(1f, CinemaShaders.grade.m_173356_("Amount").values()[0], 1e-4);
        assertArrayEquals(violet, CinemaShaders.grade.m_173356_("Tint").values(), 1e-4f);
        // The sky pass after the sky paints the tinted sphere, spread out by now.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, null,
                new PoseStack(), new org.joml.Matrix4f(), 0, 0f, mc().f_91063_.m_109153_()));
        assertArrayEquals(violet, CinemaShaders.timeSky.m_173356_("Tint").values(), 1e-4f);
        assertEquals(1f, CinemaShaders.timeSky.m_173356_("Progress").values()[0], 1e-4);
        // Tier 0: a 30-tick field, 300 ticks of cooldown from the cast; the field ends and unravels.
        Play.run("tick 50");
        assertTrue(drewSeconds(hud(), "hud.cysator.time_skip.cooldown", 11, 13), hud());
        CinemaShaders.grade.m_173356_("Amount").m_5985_(0f);
        Play.run("tick");
        assertEquals(0f, CinemaShaders.grade.m_173356_("Amount").values()[0], "the grade is gone with the field");
    }

    /** A player caught in someone's time skip is told by the server how slow; his motion is damped until it ends. */
    @Test
    void aSlowFromTheServerDampsTheMotionUntilItEnds() {
        UltraNetwork.toPlayer(Play.player(), TimeSkipS2CPacket.slow(Play.player().m_19879_(), 0.4f, 20));
        mc().f_91074_.m_20256_(new Vec3(1, 0, 0));
        Play.run("tick");
        assertEquals(1 - 0.6 * 0.15, mc().f_91074_.m_20184_().f_82479_, 1e-4, "one tick of a 0.4 slow");
        Play.run("tick 25");
        mc().f_91074_.m_20256_(new Vec3(1, 0, 0));
        Play.run("tick");
        assertEquals(1.0, mc().f_91074_.m_20184_().f_82479_, 1e-4, "the slow has run out");
    }

    /** The staff's ward and rewind, asked as the staff screen asks: the HUD slip says them, the dome stands, the do-over runs. */
    @Test
    void wardAndRewindAreShownOnTheHudAndInTheWorld() throws InterruptedException {
        Play.run("/cysator test angelpath");
        mc().m_91152_(null);
        var inventory = Play.player().m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (AngelStaffBond.isStaff(stack)) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
                inventory.m_6836_(0, stack);
                inventory.f_35977_ = 0;
                mc().f_91074_.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
            }
        }
        Play.run("/cysator test staff ready");
        int me = mc().f_91074_.m_19879_();

        Thread.sleep(170);
        StaffClient.ask("ward", "", 0);
        Play.run("tick");
        assertTrue(slipSays("message.cysator.angel_staff.ward_raised"), hud());
        assertTrue(StaffFxClient.wardStands(me), "the ward's dome is held for the bearer");

        Thread.sleep(170);
        StaffClient.ask("rewind", "", 0);
        Play.run("tick");
        assertTrue(StaffFxClient.doOverShowing(), "the do-over plays on the bearer's screen: " + StaffClient.said());
        assertTrue(slipSays("message.cysator.angel_staff.rewind_done"), hud());
    }
}
