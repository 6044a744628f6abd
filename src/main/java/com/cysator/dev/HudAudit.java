/*
 * Drives a scripted tour of the player's HUD by handing a fixed sequence of steps to a Sink. Each
 * step carries a wait, an optional shot label, a server-side action on the ServerPlayer and a
 * client-side Runnable. Server actions stage the world: saga quest state, tagged bosses, dummies
 * and travel. Client actions flip the kit look, HUD settings, GUI scale, notices and meters. Steps
 * depend on order: settings switched off for an "old look" shot are switched back on by a later
 * step, and the alternative-HUD value is saved in one step and restored in the one after it.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.PlanetArrivalCard;
import com.cysator.client.hud.HudSettings;
import com.cysator.client.notify.NoticeClient;
import com.cysator.client.notify.UltraNotices;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The face audit for the player's screen: trackers, cards, notices, plates,
 * bars - in both kits, every one with its look-book label.
 */
public final class HudAudit {

    /**
     * Added to every boss that boss() spawns, so eachBoss and clearBosses pick out only those
     * entities and leave the rest of the world alone.
     */
    private static final String TAG = "cysator_audit_hud";
    /** The recorded quest chain the tracker and the boss names are read from. */
    private static final String SAGA = "saiyan_saga";
    /** The user's alternative-HUD setting before the fury shots switched it on. */
    private static Boolean alternativeHudBefore;

    /**
     * Only static helpers and the static script; no instances.
     */
    private HudAudit() {}

    /** The hook, paused for the length of the line. */
    @FunctionalInterface
    public interface Sink {
        /**
         * The script passes a null label for steps that only wait or tidy up, and null for before
         * or after when a step has nothing to do on that side. Server work goes in before, client
         * work in after.
         */
        void step(int wait, String label, Consumer<ServerPlayer> before, Runnable after);
    }

    /**
     * Set the game's GUI scale and rebuild the layout at once.
     */
    private static void scale(int value) {
        // Later steps pass 0 here to return to the automatic scale.
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(value);
        mc.m_5741_();
    }

    /**
     * Put the saga's log into the recorded state: {@code done} quests behind
     * the player, quest {@code open} live at {@code progress} - {@code open} 0
     * leaves no quest tracked.
     */
    private static void quests(ServerPlayer p, int done, int open, int progress) {
        // If the player has no stats capability, nothing is reset, set or synced.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
            PlayerQuestData q = stats.getPlayerQuestData();
            // Quests 1 to 8 are reset first, so each call starts from a clean log and nothing
            // carries over from an earlier step. Only keys 1 to 8 are touched.
            for (int i = 1; i <= 8; i++) q.resetQuest(PlayerQuestData.sagaQuestKey(SAGA, i));
            // With done 0 the loop body never runs. For example, quests(p, 2, 3, 4) completes
            // quests 1 and 2 here.
            for (int i = 1; i <= done; i++) q.completeQuest(PlayerQuestData.sagaQuestKey(SAGA, i));
            // Continuing the example, quest 3 is accepted, its objective 0 is set to 4 and it
            // becomes the tracked quest.
            if (open > 0) {
                String id = PlayerQuestData.sagaQuestKey(SAGA, open);
                q.acceptQuest(id);
                q.setObjectiveProgress(id, 0, progress);
                q.setTrackedQuestId(id);
            } else {
                // An empty id leaves the tracker with nothing to show, which the not-started shots
                // rely on.
                q.setTrackedQuestId("");
            }
            // The tracker reads from the client's own stats: push them over.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        });
    }

    /** Plant a tagged boss of the given type a few blocks ahead of the player. */
    private static void boss(ServerPlayer p, String entityId) {
        // Whatever this parse returns, a null id skips the registry lookup and takes the error
        // path below.
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        net.minecraft.world.entity.EntityType<?> type = id == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(id);
        // Created in the player's own level. An unknown type gives null and the method logs and
        // returns without spawning.
        Entity e = type == null ? null : type.m_20615_(p.m_284548_());
        if (e == null) { CysaTor.LOGGER.error("[Audit] hud: no entity {}", entityId); return; }
        // The look vector's vertical part is zeroed and the rest normalised, so the boss stands
        // level with the player. Looking along +x gives (1, 0, 0) and puts him 3 blocks further
        // along x.
        Vec3 ahead = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // The yaw is the player's plus 180 degrees, so the boss faces back toward the camera.
        e.m_7678_(p.m_20185_() + ahead.f_82479_ * 3, p.m_20186_(), p.m_20189_() + ahead.f_82481_ * 3,
                p.m_146908_() + 180, 0);
        if (e instanceof net.minecraft.world.entity.Mob m) {
            m.m_21557_(true);   // no AI: he stays where he was put
            m.m_21530_();
        }
        e.m_20331_(true);       // invulnerable until the shot that lets him fall
        // The tag is added before the entity joins the level, so the first eachBoss call after the
        // spawn already finds him.
        e.m_20049_(TAG);
        p.m_284548_().m_7967_(e);
    }

    /**
     * Searches the player's box grown by 24 blocks. Tagged entities that are not LivingEntity are
     * skipped, because only those have health to set.
     */
    private static void eachBoss(ServerPlayer p, java.util.function.Consumer<LivingEntity> action) {
        for (Entity e : p.m_284548_().m_6249_(null, p.m_20191_().m_82400_(24),
                e -> e.m_19880_().contains(TAG))) {
            if (e instanceof LivingEntity l) action.accept(l);
        }
    }

    /**
     * Uses a 48-block margin, twice that of eachBoss, and discards any tagged entity, living or
     * not. It runs at setup and before the target-panel shots so no old boss bar stays on screen.
     */
    private static void clearBosses(ServerPlayer p) {
        for (Entity e : p.m_284548_().m_6249_(null, p.m_20191_().m_82400_(48),
                e -> e.m_19880_().contains(TAG))) {
            e.m_146870_();
        }
    }

    /** The game's current GUI scale. */
    private static int ownScale() {
        // The returned scale decides which of scales 2 and 1 get repeat shots. The fallback of 3
        // matches neither, so both sets run.
        try {
            Minecraft mc = Minecraft.m_91087_();
            return mc.m_91268_().m_85385_(0, mc.m_91390_());
        } catch (RuntimeException weird) {
            return 3; // no window to ask: assume the common case
        }
    }

    /**
     * The shots that need room - notices over the tracker, the moment banner,
     * the event alert, the event tracker with the target panel and the
     * arrival card - once more at GUI scale {@code n}, numbered from
     * {@code first}.
     */
    private static void atScale(Sink at, int n, int first) {
        // For n 2 and first 43 the labels run hud_43_scale2_tracker_and_notices through
        // hud_47_scale2_arrival_card. That is five labelled shots, which is why the caller
        // advances its counter by 5.
        final String side = "_scale" + n + "_";
        // The scale set here stays in force for all five shots. Nothing in this method restores
        // it; the caller does that later with scale(0).
        at.step(24, "hud_" + (first) + side + "tracker_and_notices", null, () -> {
            scale(n);
            // Notices over the tracker.
            NoticeClient.sample("clear");
            NoticeClient.sample("three");
        });
        at.step(34, "hud_" + (first + 1) + side + "moment_banner", null, () -> {
            NoticeClient.sample("clear");
            NoticeClient.sample("moment");
        });
        // The unlabelled pause lets the moment banner finish before the event alert is fired.
        at.step(60, null, null, null);
        at.step(34, "hud_" + (first + 2) + side + "event_alert", null, () -> {
            NoticeClient.sample("clear");
            event(0, 0, 0, 0, 0);
        });
        at.step(52, null, null, null);
        // The dummy is spawned in the server step so the target panel has something to show beside
        // the event tracker. The next step removes it again.
        at.step(24, "hud_" + (first + 3) + side + "event_tracker_target_panel", AuditServer::spawnDummy, () -> event(1, 1, 6, 6, 0));
        at.step(64, "hud_" + (first + 4) + side + "arrival_card", AuditServer::removeDummy, () -> {
            event(5, 0, 0, 0, 0);
            NoticeClient.hud("arrival");
        });
        // Closes the arrival card so it does not leak into the next shot.
        at.step(6, null, null, PlanetArrivalCard::dismiss);
    }

    /** Switch between the kit look ({@code true}) and the old look. */
    private static void kit(boolean on) {
        // Every "old look" shot calls this with false, and a later step always turns it back on
        // with true.
        UltraClientConfig.setKitHud(on);
    }

    /** A world-event state into the HUD store, as the S2C packet would bring it. */
    private static void event(int phase, int wave, int mobsLeft, int mobsTotal, int prize) {
        // Only phase, wave, mobs left, mobs total and prize vary. The other packet fields are the
        // same in every shot. The script sends phase 0 for the alert, 1 to 3 for tracker and
        // result, and 5 in its tidy-up steps.
        com.cysator.client.WorldEventHud.receive(new com.cysator.net.WorldEventS2CPacket(
                phase, 0, 7, wave, 3, mobsLeft, mobsTotal, prize));
    }

    /**
     * Every player-facing face of the quest system — tracker, boss bars, the
     * target panel, the angel grace / time skip / fury meters, the world-event
     * HUD and the arrival/notice cards.
     */
    public static void script(Sink at) {

        // ── Setup: Saiyan Saga, a working space, every setting pinned ───────
        at.step(40, null, p -> { AuditServer.character(p, "human", "male", 0); AuditServer.stage(p); clearBosses(p); quests(p, 0, 0, 0); }, () -> {
            // Pins camera, HUD visibility and every Ultra setting, so each shot depends on the
            // script and not on the user's own configuration.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;   // the HUD must be shown
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            // The option set to 70 here is set to 30 again in the final step.
            mc.f_91066_.m_231837_().m_231514_(70);
            UltraClientConfig.setKitHud(true);
            UltraClientConfig.setHideHudUnderMenus(true);
            UltraClientConfig.setNotices(true);
            UltraClientConfig.setChatAsNotices(true);
            UltraClientConfig.setMomentBanners(true);
            UltraClientConfig.setRestyleActionBar(true);
            UltraClientConfig.setArrangeRightHud(true);
            UltraClientConfig.setWorldCard(true);
            HudSettings.set(HudSettings.TrackerMode.FULL, true);
            NoticeClient.sample("clear");
        });

        // ── Sub-block 1 — quest tracker (FULL) ──────────────────────────────
        at.step(30, "hud_01_tracker_not_started",  null, null);
        // Same state as hud_01 with only the look changed. The next step's client action switches
        // the kit back on.
        at.step( 8, "hud_02_tracker_not_started_old_look",  null, () -> kit(false));
        // Quests 1 and 2 done, quest 3 live at progress 4 and tracked. This is the in-progress
        // state the tracker shots need.
        at.step(24, "hud_03_tracker_in_progress", p -> quests(p, 2, 3, 4), () -> kit(true));
        // Tracker mode is switched to COMPACT for this single shot. The next step puts it back to
        // FULL.
        at.step( 8, "hud_04_tracker_compact", null, () -> HudSettings.set(HudSettings.TrackerMode.COMPACT, true));
        at.step( 8, "hud_05_tracker_in_progress_old_look", null, () -> {
            // FULL is restored first, so the old-look shot shows the full tracker.
            HudSettings.set(HudSettings.TrackerMode.FULL, true); kit(false);
        });

        // ── Sub-block 2 — boss bar ──────────────────────────────────────────
        at.step(34, "hud_06_boss_bar", p -> { quests(p, 3, 4, 0); boss(p, "dragonminez:saga_nappa"); }, () -> kit(true));
        // The health fraction is taken from max health. A boss with 100 max health drops to 58
        // here and to 20 in the next step.
        at.step( 7, "hud_07_boss_bar_struck", p -> eachBoss(p, e -> e.m_21153_(e.m_21233_() * 0.58f)), null);
        at.step(30, "hud_08_boss_bar_low", p -> eachBoss(p, e -> e.m_21153_(e.m_21233_() * 0.20f)), null);
        at.step( 8, "hud_09_boss_bar_old_look", null, () -> kit(false));
        // The kit look comes back in the same step as the kill, so the falling card is shot in the
        // kit look.
        at.step(16, "hud_10_boss_falls_card", p -> eachBoss(p, e -> {
            // Lift the invulnerability and kill him; if he still lives, empty his health.
            e.m_20331_(false);
            e.m_6074_();
            if (e.m_6084_()) e.m_21153_(0);
        }), () -> kit(true));

        // ── Sub-block 3 — target panel ──────────────────────────────────────
        at.step(100, null, null, null); // let the card leave first
        // Bosses are cleared and the in-progress quest state is restored before the dummy appears,
        // so the panel shows only the dummy.
        at.step(24, "hud_11_target_panel", p -> { clearBosses(p); quests(p, 2, 3, 4); AuditServer.spawnDummy(p); }, () -> NoticeClient.sample("clear"));
        at.step( 8, "hud_12_target_panel_old_look", null, () -> kit(false));
        // The dummy is removed and the kit restored before the angel-grace shots.
        at.step(10, null, AuditServer::removeDummy, () -> kit(true));

        // ── Sub-block 4 — angel-grace meter (green) ─────────────────────────
        at.step(10, "hud_13_timer_angel_grace_window", null, () ->
                com.cysator.client.race.AngelGraceClient.receive(new com.cysator.net.AngelGraceS2CPacket(30, 70)));
        at.step(30, "hud_14_timer_angel_grace_rest", null, null);
        at.step(40, null, null, null);

        // ── Sub-block 5 — time-skip meter (gold) ────────────────────────────
        at.step(12, "hud_15_timer_time_skip", null, () -> {
            net.minecraft.client.Minecraft mcLocal = net.minecraft.client.Minecraft.m_91087_();
            com.cysator.client.race.TimeSkipClient.receive(com.cysator.net.TimeSkipS2CPacket.start(
                    mcLocal.f_91074_.m_19879_(), 12.0, 60, 0));
        });
        at.step( 8, "hud_16_timer_time_skip_old_look", null, () -> kit(false));
        // The kit comes back and the time skip ends in one step, so the fury shots begin with no
        // time-skip meter left on screen.
        at.step(30, null, null, () -> { kit(true);
            net.minecraft.client.Minecraft mcLocal = net.minecraft.client.Minecraft.m_91087_();
            com.cysator.client.race.TimeSkipClient.receive(com.cysator.net.TimeSkipS2CPacket.end(
                    mcLocal.f_91074_.m_19879_()));
        });

        // ── Fury / Zenkai meter (orange) — alternative HUD ──────────────────
        at.step(10, "hud_17_timer_fury_alternative_hud", null, () -> {
            // The user's value is read before it is overwritten, because the step after hud_18
            // puts it back.
            alternativeHudBefore = com.dragonminez.common.config.ConfigManager.getUserConfig().getAlternativeHud();
            com.dragonminez.common.config.ConfigManager.getUserConfig().setAlternativeHud(true);
            com.cysator.client.race.ZenkaiClient.receive(
                    new com.cysator.net.ZenkaiMeterS2CPacket(72.0f, 0, 0, false));
        });
        at.step(10, "hud_18_timer_fury_old_look", null, () -> kit(false));
        // Restores the saved value, with null counted as false, and drops the fury meter so it is
        // gone before the world-event shots.
        at.step( 6, null, null, () -> { kit(true);
            com.dragonminez.common.config.ConfigManager.getUserConfig().setAlternativeHud(
                    alternativeHudBefore != null && alternativeHudBefore);
            com.cysator.client.race.ZenkaiClient.forget();
        });

        // ── Sub-block 6 — world-event HUD (gold) ────────────────────────────
        at.step(34, "hud_19_event_alert", null, () -> { event(0, 0, 0, 0, 0); });
        at.step(52, null, null, null);                      // alert ages out
        // Wave 1 with 6 of 6 left, then 2 of 6 left in the next shot, so the tracker shows
        // progress between the two.
        at.step(12, "hud_20_event_tracker_and_wave", null, () -> event(1, 1, 6, 6, 0));
        at.step(30, "hud_21_event_tracker", null, () -> event(2, 1, 2, 6, 0));
        at.step( 8, "hud_22_event_tracker_old_look", null, () -> kit(false));
        // Phase 3 is the result, with wave 3, none left and prize 9598. Two labelled waits shoot
        // it first as a plate and then as a card.
        at.step(44, "hud_23_event_result_plate", null, () -> { kit(true); event(3, 3, 0, 6, 9598); });
        at.step(50, "hud_24_event_result_card", null, null);
        at.step(110, null, null, null);                     // settle after the plate

        // ── Sub-block 6b — notices over the tracker banks ───────────────────
        // Notices drawn while the quest tracker is on screen.
        at.step(16, "hud_25_three_notices_over_the_tracker", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("three"); });
        // Writes the lane's contents to the log, so the shot can be checked against what the lane
        // actually holds.
        at.step(6, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: the lane holds {}", UltraNotices.describe()));
        // hud_27 and hud_28 take no action. They shoot the same merge sample later on, to show it
        // stays one card.
        at.step(12, "hud_26_merge_first", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("merge"); });
        at.step( 11, "hud_27_merge_repeat_same_card", null, null);
        at.step(53, "hud_28_merge_done_same_card",null, null);
        at.step(14, "hud_29_big_cards", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("big"); });
        at.step(30, "hud_30_moment_banner", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("moment"); });
        at.step(52, "hud_31_moment_card_after_the_banner", null, null);
        // Banners are switched off before the moment sample so that it arrives as a card. The next
        // step turns banners on again.
        at.step(16, "hud_32_moment_without_banners", null, () -> { NoticeClient.sample("clear");
                UltraClientConfig.setMomentBanners(false); NoticeClient.sample("moment"); });
        // The chat line is sent from the server as a gold translatable message, so it reaches the
        // client as a real chat line.
        at.step(14, "hud_33_chat_line_as_card", p -> p.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                "message.cysator.god_chamber.trial_begin").m_130940_(net.minecraft.ChatFormatting.GOLD)), () -> { UltraClientConfig.setMomentBanners(true); NoticeClient.sample("clear"); });
        // The same action-bar text is sent twice. The second time, restyling is turned off in the
        // same step, so the two shots differ only in that setting; the step after turns it back
        // on.
        at.step(10, "hud_34_action_bar_plate", p -> com.cysator.net.HudLookS2CPacket.showActionBar(p, "Quest tracker: compact"), null);
        at.step(10, "hud_35_action_bar_bare", p -> com.cysator.net.HudLookS2CPacket.showActionBar(p, "Quest tracker: compact"),
                () -> UltraClientConfig.setRestyleActionBar(false));
        at.step(60, null, null, () -> UltraClientConfig.setRestyleActionBar(true));

        // ── Sub-block 6c — under a menu the HUD sleeps; cards WAIT ──────────
        // Open a menu and fire a card: the card waits until the menu closes.
        at.step(24, "hud_36_menu_hides_the_hud_cards_wait", null, () -> { NoticeClient.sample("clear"); com.cysator.client.dmzlook.DmzLookClient.open("stats"); NoticeClient.sample("event"); });
        // The long wait shows that the card is still held after time passes, not merely late. The
        // log records whether the lane matches what it must hold.
        at.step(110, null, null, () -> CysaTor.LOGGER.info(
                "[Audit] hud: under an open menu the lane holds {} (must be 0 shown, 1 waiting, held)",
                UltraNotices.describe()));
        // Closing the screen from the client is what lets the held card arrive.
        at.step(14, "hud_36b_menu_closed_the_card_arrives", null, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(null));
        at.step(2, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: after the menu was closed the lane holds {} (must be 1 shown)", UltraNotices.describe()));

        // ── Sub-block 6d — the menu option off: the HUD shows through ───────
        at.step(14, "hud_37_menu_option_off_hud_shows_through", null, () -> { com.cysator.client.dmzlook.DmzLookClient.open("stats"); UltraClientConfig.setHideHudUnderMenus(false); });
        at.step(10, null, null, () -> { UltraClientConfig.setHideHudUnderMenus(true);
                net.minecraft.client.Minecraft.m_91087_().m_91152_(null); NoticeClient.sample("clear"); });

        // ── Sub-block 6e — chat open: the HUD stays ─────────────────────────
        at.step(16, "hud_38_chat_open_hud_stays", null, () -> { net.minecraft.client.Minecraft mcLocal = net.minecraft.client.Minecraft.m_91087_(); mcLocal.m_91152_(new ChatScreen("")); });

        // ── Sub-block 6f — the top of the screen with pop-ups ───────────────
        at.step(24, "hud_39_top_event_tracker_ribbon_target_panel", AuditServer::spawnDummy, () -> { net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                NoticeClient.sample("clear"); event(1, 2, 5, 6, 0); });
        at.step(30, "hud_40_top_with_two_popups",null, () -> {
            net.minecraft.client.Minecraft mcLocal = net.minecraft.client.Minecraft.m_91087_();
            // Two system toasts of different kinds are added, so the shot checks how the top of
            // the HUD sits with pop-ups on screen.
            mcLocal.m_91300_().m_94922_(new net.minecraft.client.gui.components.toasts.SystemToast(
                    net.minecraft.client.gui.components.toasts.SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    net.minecraft.network.chat.Component.m_237113_("A pop-up"),
                    net.minecraft.network.chat.Component.m_237113_("nothing of the top lies on it")));
            mcLocal.m_91300_().m_94922_(new net.minecraft.client.gui.components.toasts.SystemToast(
                    net.minecraft.client.gui.components.toasts.SystemToast.SystemToastIds.TUTORIAL_HINT,
                    net.minecraft.network.chat.Component.m_237113_("And another"),
                    net.minecraft.network.chat.Component.m_237113_("nor on this one")));
        });
        // The long wait lets the toasts clear while the dummy is removed and the event closed.
        at.step(130, null, AuditServer::removeDummy, () -> event(5, 0, 0, 0, 0));
        at.step(64, "hud_41_arrival_card", null, () -> NoticeClient.hud("arrival"));
        // Dismissed right after its shot so the card does not cover the action-bar shot.
        at.step(6, null, null, PlanetArrivalCard::dismiss);
        // The three notices fire together with the long line, so the line is shot beside a full
        // lane.
        at.step(14, "hud_42_action_bar_long_line_left_of_the_tracker", p -> com.cysator.net.HudLookS2CPacket.showActionBar(p, "You need God Ki and the Angel Staff to open the way to Universe 6"), () -> NoticeClient.sample("three"));
        at.step(70, null, null, () -> NoticeClient.sample("clear"));

        // ── Sub-block 6g — the same lane at other GUI scales ────────────────
        // Scales 2 and 1 again, each unless it is the game's own scale, which
        // every earlier picture already shows.
        final int own = com.cysator.dev.HudAudit.ownScale();
        // Counting from 43 follows the 42 labelled shots before this point. If own is 3, scale 2
        // takes 43 to 47 and scale 1 takes 48 to 52. If own is 2, only scale 1 runs, at 43 to 47,
        // and 48 to 52 are never used.
        int f = 43;
        for (int n : new int[]{ 2, 1 }) {
            if (n != own) { atScale(at, n, f); f += 5; }
        }
        // Both the notices and the scale are reset, whether or not any atScale run happened.
        at.step(10, null, null, () -> { NoticeClient.sample("clear"); scale(0); });           // back to the automatic scale

        // ── Sub-block 7 — world card + full redraw tour (scenery) ───────────
        at.step(40, null, p -> AuditServer.staffHolder(p, 6), null);
        at.step(100, null, p -> {
            // Travel goes only when the list holds more than three planets, and then to the one at
            // index 3. Otherwise the step does nothing and the world-card shots are taken where
            // the player already stands.
            java.util.List<com.cysator.multiverse.Multiverse.Planet> c = com.cysator.multiverse.Multiverse.get(p.f_8924_).planets(p.f_8924_, 3);
            if (c.size() > 3) com.cysator.multiverse.MultiverseService.handle(p, 1,
                    com.cysator.multiverse.MultiverseService.Mode.TRAVEL, com.cysator.multiverse.MultiverseService.Source.STAFF, 3, c.get(3).id());
        }, null);
        // A long unlabelled wait that gives the travel time to finish before the next step.
        at.step(420, null, null, null);
        at.step(50, null, p -> {
            // The quest state is set again after the trip, and the log notes where the world-card
            // shots are taken.
            com.cysator.conquest.Conquest.testReset(p);
            quests(p, 2, 3, 4);
            CysaTor.LOGGER.info("[Audit] hud: the world-card pictures are taken in {}", AuditServer.whereabouts(p));
        }, () -> { NoticeClient.sample("clear"); PlanetArrivalCard.dismiss(); });
        at.step(30, "hud_53_world_card_over_the_tracker",null, null);
        at.step(16, "hud_54_notices_world_card_tracker",  null, () -> NoticeClient.sample("big"));
        at.step(34, "hud_55_event_alert_world_card_gives_way",  null, () -> { NoticeClient.sample("clear"); event(0, 0, 0, 0, 0); });
        at.step(52, null, null, null);
        at.step(24, "hud_56_event_tracker_world_card_tracker", null, () -> event(1, 1, 6, 6, 0));
        at.step(64, "hud_57_arrival_card_on_a_world", null, () -> { event(5, 0, 0, 0, 0); NoticeClient.hud("arrival"); });
        // Skipped when 2 is already the game's own scale, since the earlier shots show it.
        if (own != 2) at.step(24, "hud_58_scale2_notices_world_card_tracker", null, () -> { PlanetArrivalCard.dismiss(); scale(2);
                NoticeClient.sample("clear"); NoticeClient.sample("big"); });
        // The server side moves the player and stages him again, while the client goes back to the
        // automatic scale and clears cards and event. This leaves the later shots in the same
        // state as before the world tour.
        at.step(60, null, p -> { quests(p, 2, 3, 4); com.cysator.quest.TimeMachine.ride(p, "erde");
                AuditServer.stage(p); }, () -> { scale(0); // back to the automatic scale
                 NoticeClient.sample("clear"); PlanetArrivalCard.dismiss(); event(5, 0, 0, 0, 0); });

        // ── Event regressions: coalescing + quest-owned deaths read CLEAN ───
        // A quest's last blow must land as one card.
        at.step(20, "hud_59_quest_last_blow_is_one_card", null, () -> { NoticeClient.sample("clear"); com.cysator.client.dmzlook.DmzNotices.preview("pair"); });
        at.step(4, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: after a quest's last blow the lane holds {} (must be 1 shown)", UltraNotices.describe()));

        // A boss that ends a quest must land as one card too.
        at.step(20, "hud_59b_boss_that_ends_a_quest_is_one_card", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("kill"); });
        at.step(4, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: after a boss that ends a quest the lane holds {} (must be 1 shown)", UltraNotices.describe()));

        // A saga's final boss: one banner, and one card after it.
        at.step(30, "hud_59c_saga_last_boss_one_banner", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("saga_kill"); });
        at.step(2, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: while a saga's banner is up the lane holds {} (must be 0 shown, 1 still on a banner)", UltraNotices.describe()));
        at.step(52, "hud_59d_saga_last_boss_one_card_after_it", null, null);
        at.step(2, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: after a saga's banner the lane holds {} (must be 1 shown)", UltraNotices.describe()));

        // A long chip must wrap inside its card.
        at.step(20, "hud_59e_long_chip_wraps_inside_the_card", null, () -> { NoticeClient.sample("clear"); NoticeClient.sample("chip"); });

        // ── The journal's corners are lane cards ────────────────────────────
        at.step(24, "hud_60_journal_plates_are_lane_cards", null, () -> { NoticeClient.sample("clear");
            // Three journal toasts are sent in a single client step, so the shot shows them
            // stacked as lane cards.
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(15, "", 2, 0, ""));
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(3, "", 3, 0, ""));
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(13, "", 58, 0, "")); });
        // A rank shows a banner first, then its card.
        at.step(34, "hud_61_journal_rank_banner", null, () -> { NoticeClient.sample("clear"); com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(11, "", 5, 0, ""));
        // The same rank told twice back to back must still show ONE rank card.
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(11, "", 5, 0, "")); });
        // The long wait lets the banner give way to the rank card before the logged check.
        at.step(56, "hud_62_journal_rank_card_after_the_banner", null, null);
        at.step( 2, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: after a rank told twice the lane holds {} (must be 1 shown)", UltraNotices.describe()));
        // The foe for the nemesis plate.
        at.step(16, null, AuditServer::spawnDummy, () -> NoticeClient.sample("clear"));
        at.step(30, "hud_63_journal_foe_bar_and_speech", null, () -> {
            NoticeClient.sample("clear");
            net.minecraft.client.Minecraft mcLocal = net.minecraft.client.Minecraft.m_91087_();
            // Stays -1 if there is no client level or no Husk. When there are several, the last
            // one iterated wins.
            int foe = -1;
            if (mcLocal.f_91073_ != null) {
                for (Entity e : mcLocal.f_91073_.m_104735_()) {
                    if (e instanceof net.minecraft.world.entity.monster.Husk) foe = e.m_19879_();
                }
            }
            CysaTor.LOGGER.info("[Audit] hud: the foe of hud_63 is entity {} (-1: none was found, the picture then shows a card instead of his plate)", foe);
            // Both packets carry the same foe id, so the bar and the speech refer to the same
            // entity.
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(4, "Vorn", 7, foe, ""));
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(12, "nemesis.cysator.line.appear.0", 16731486, foe, "n:Vorn"));
        });
        at.step(2, null, null, () -> CysaTor.LOGGER.info("[Audit] hud: with the nemesis' plate up the lane holds {} (must be 0 shown)", UltraNotices.describe()));
        // The lane is cleared both before and after the writ toast. Notices are switched off
        // before the last toast, so the shot shows it with the lane off.
        at.step(30, "hud_64_journal_writ_plate_and_own_plate_lane_off", AuditServer::removeDummy, () -> {
            NoticeClient.sample("clear"); com.cysator.client.journal.JournalToasts.clear();
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(7, "Vorn", 0, 0, ""));
            NoticeClient.sample("clear");
            com.cysator.client.journal.JournalToasts.track(new com.cysator.net.BountyTrackS2CPacket(true, 1, "", "", 7, 0, 0, 600, "", 2, 5));
            UltraClientConfig.setNotices(false);
            com.cysator.client.journal.JournalToasts.receive(new com.cysator.net.JournalToastS2CPacket(15, "", 2, 0, "")); });
        // Notices, bounty tracking and journal toasts are reset, so the action-bar shots that
        // follow start empty.
        at.step(20, null, null, () -> { UltraClientConfig.setNotices(true);
                    com.cysator.client.journal.JournalToasts.track(com.cysator.net.BountyTrackS2CPacket.none());
                    com.cysator.client.journal.JournalToasts.clear(); NoticeClient.sample("clear"); });

        // ── Sub-block 9 — long action-bar lines ─────────────────────────────
        at.step(14, "hud_65_action_bar_long_line_left_of_the_column", p -> com.cysator.net.HudLookS2CPacket.showActionBar(p, "You need God Ki and the Angel Staff to open the way to Universe 6"), () -> NoticeClient.sample("three"));
        // The long line is sent again with GUI scale 2 forced, and the 70-step wait leaves it on
        // screen at that scale.
        at.step(70, "hud_66_scale2_action_bar_long_line", p -> com.cysator.net.HudLookS2CPacket.showActionBar(p, "You need God Ki and the Angel Staff to open the way to Universe 6"), () -> scale(2));
        // The quest log is emptied and the player staged again, while the client resets scale,
        // cards and the options pinned at setup.
        at.step(30, null, p -> { quests(p, 0, 0, 0); AuditServer.stage(p); }, () -> { scale(0); NoticeClient.sample("clear"); PlanetArrivalCard.dismiss();
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            // Flips back to true the flag that setup set false, and sets camera and the option set
            // to 70 at setup to third-person front and 30.
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }
}
