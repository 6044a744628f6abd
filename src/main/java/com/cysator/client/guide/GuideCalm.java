/*
 * Decides whether the client is quiet enough to show a banner or hint, by mixing live checks of
 * the player and screen with three timestamps kept by event handlers. Tick, attack and boss-bar
 * events stamp the last time the player was hurt, struck something or saw a boss bar, and logging
 * out resets all three. calm() chains the cheap checks first: player and world present, no screen
 * open, HUD not hidden, player alive, awake and not spectating. It then runs the costlier checks:
 * a character exists, no cinematic, no combat, room in the top HUD column, and no other moment
 * banner or world-event plate up. Calls into other client parts go through asked(), so one failing
 * part never throws out of these tests.
 */
package com.cysator.client.guide;

import com.cysator.client.BlackHoleRiftClient;
import com.cysator.client.PodJumpClient;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.WorldEventHud;
import com.cysator.client.conquest.ConquestHud;
import com.cysator.client.conquest.ConquestScene;
import com.cysator.client.cutscene.SeenFromOutside;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.MomentBanner;
import com.cysator.client.staff.StaffSightClient;
import com.cysator.client.travel.VoyageScene;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The one test "now is a good time to be shown things" — shared by the tour nudge ({@link GuideClient}) and other banners and HUD elements that
 * should not appear during a fight, a cinematic, a scene or a menu.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class GuideCalm {
    /** Counts as combat for this long after being hurt or striking. */
    private static final long COMBAT_MS = 10_000L;

    /** How long after a boss bar was last drawn we still count as fighting. */
    private static final int BOSS_BAR_PLACEHOLDER_UNUSED = 0;
    /**
     * inCombat counts a boss fight while now - lastBossBar < 1500 ms, so the fight stays on while
     * bars keep being drawn and ends 1.5 s after the last one.
     */
    private static final long BOSS_BAR_MS = 1_500L;

    /** Past this many strata in the top HUD column the screen is too busy to count as calm. */
    private static final int TOP_COLUMN_EMPTY = 8;

    /**
     * Half of Long.MIN_VALUE means "long ago": now - lastHurt stays positive and far above
     * COMBAT_MS without overflowing, which Long.MIN_VALUE itself would do, turning the difference
     * negative and so "recent".
     */
    private static long lastHurt = -4611686018427387904L;
    private static long lastStrike = -4611686018427387904L;
    private static long lastBossBar = -4611686018427387904L;

    private GuideCalm() {
    }

    /** Records when the player was last hurt. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Runs once per tick at the END phase, and does nothing while no local player exists, e.g.
        // on the title screen.
        if (event.phase != TickEvent.Phase.END || player == null) return;
        // The hurt counter stays positive for several ticks after damage, and lastHurt is
        // refreshed on each of them, so the 10 s window counts from the last hurt tick.
        if (player.f_20916_ > 0) {
            lastHurt = Util.m_137550_();
        }
    }

    @SubscribeEvent
    public static void onStrike(AttackEntityEvent event) {
        // Only the local player's own attacks count, compared by identity with the client player.
        if (event.getEntity() == Minecraft.m_91087_().f_91074_) {
            lastStrike = Util.m_137550_();
        }
    }

    /** A boss bar being drawn marks a boss fight. */
    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Any boss bar counts, whichever boss it belongs to.
        lastBossBar = Util.m_137550_();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset to the same far-past value so a new session does not inherit a combat window from
        // the last one.
        lastHurt = -4611686018427387904L;
        lastStrike = -4611686018427387904L;
        lastBossBar = -4611686018427387904L;
    }

    /** Asks another part of the client; a call that fails, e.g. because a class is missing at runtime, counts as false. */
    private static boolean asked(BooleanSupplier test) {
        // LinkageError covers errors such as NoClassDefFoundError, which are not RuntimeExceptions
        // and would otherwise escape.
        try {
            return test.getAsBoolean();
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }

    /** A cutscene or scene is playing, or the camera is detached while the view is set to first person. */
    public static boolean cinematic() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return false;

        // Each source is asked on its own, so one failing check still lets the ones after it run;
        // the first true answer wins.
        if (asked(TransformCutsceneClient::playing)) return true;
        if (asked(BlackHoleRiftClient::playing)) return true;
        if (asked(PodJumpClient::playing)) return true;
        if (asked(VoyageScene::active)) return true;
        if (asked(ConquestScene::filming)) return true;
        if (asked(StaffSightClient::showing)) return true;
        if (asked(() -> SeenFromOutside.noeaFusionScene(player))) return true;

        // The null check on the renderer keeps this from throwing before the game renderer exists.
        return mc.f_91063_ != null && mc.f_91066_.m_92176_().m_90612_() && mc.f_91063_.m_109153_().m_90594_();
    }

    /**
     * Are we mid-fight: hurt, striking or a boss bar shown recently, a conquest HUD up, or the player blocking, stunned or knocked down.
     */
    public static boolean inCombat() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return false;

        long now = Util.m_137550_();
        // Example: hurt at 1000 ms, so at 10999 the gap is 9999 < 10000 and the player is
        // fighting; at 11000 the window has passed.
        if (now - lastHurt < COMBAT_MS || now - lastStrike < COMBAT_MS) return true;
        if (now - lastBossBar < BOSS_BAR_MS) return true;

        if (asked(ConquestHud::active)) return true;

        // The stats read is wrapped in asked, so a missing capability or a failing read counts as
        // not fighting rather than throwing.
        return asked(() -> {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return false;
            var status = data.getStatus();
            return status.isBlocking() || status.isStunned() || status.isKnockedDown();
        });
    }

    /**
     * "Has the player made a character", read from the stats data on the client. When the stats cannot be read, the player counts as having one.
     */
    public static boolean hasCharacter() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // Fails open, unlike asked(): calm() needs this to be true, so treating unreadable
            // stats as "no character" would keep calm() false for the whole session.
            return data == null || data.getStatus().isHasCreatedCharacter();
        } catch (RuntimeException | LinkageError unknown) {
            return true;
        }
    }

    /**
     * May a banner, toast or hint take the screen right now.
     */
    public static boolean calm() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return false;
        // Any open screen, menu or chat, blocks the calm state.
        if (mc.f_91080_ != null) return false;
        if (HudLayout.hiddenByKeys()) return false;
        if (!player.m_6084_() || player.m_5803_() || player.m_5833_()) return false;
        // Before the first character exists there is nothing the player can act on.
        if (!hasCharacter()) return false;
        if (cinematic()) return false;
        if (inCombat()) return false;
        // Up to eight strata is still calm; nine or more is too busy.
        if (HudLayout.topReached() > TOP_COLUMN_EMPTY) return false;
        // One non-dismissable moment at a time.
        if (asked(MomentBanner::showing)) return false;
        // Reaching the end means every check passed; any single true check above returns false
        // first.
        if (asked(WorldEventHud::plateUp)) return false;
        return true;
    }
}
