/*
 * Client-side entry points for notification traffic and for previewing it. Server notice packets
 * become Notice cards pushed to UltraNotices, or a single chat line when cards are turned off. HUD
 * look packets dispatch on an action code: a sample card, a setting change, an overlay line, or a
 * faked HUD piece fed through another class's own receiver. The merge sample is the only state
 * here: sample("merge") arms mergeStep and mergeAt, and the client tick walks them forward one
 * card per second.
 */
package com.cysator.client.notify;

import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.HudLookS2CPacket;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/* Client side of notices: server notice packets, HUD look samples and setting toggles. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class NoticeClient {
    private NoticeClient() {}

    /** A server packet's words, going up as a card (or a chat line when cards are off). */
    public static void receive(UltraNoticeS2CPacket p) {
        // With cards off, head and line are joined with " - ". When one of the two is empty only
        // the other is sent, so no stray dash appears.
        if (!UltraNotices.on()) {
            Component text = p.head().getString().isEmpty() ? p.line()
                    : p.line().getString().isEmpty() ? p.head()
                    : Component.m_237119_().m_7220_(p.head()).m_7220_(Component.m_237113_(" - ")).m_7220_(p.line());
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(text);
            return;
        }
        // The seal arrives as an ordinal; any value outside the enum's range falls back to INFO
        // instead of throwing.
        UltraUi.Seal[] seals = UltraUi.Seal.values();
        Notice n = Notice.of(p.key(), p.accent(),
                p.seal() >= 0 && p.seal() < seals.length ? seals[p.seal()] : UltraUi.Seal.INFO,
                p.head(), p.line());
        // withChips already raises the weight to BIG, so a chipped packet with weight 0 still
        // shows as BIG.
        if (!p.chips().isEmpty()) n = n.withChips(p.chips().toArray(new Component[0]));
        if (p.progress() >= 0) n = n.withProgress(p.progress());
        // Weight 2 or more becomes a moment with at least MOMENT_MS of life, weight 1 becomes big,
        // and anything lower stays light.
        UltraNotices.push(p.weight() >= 2 ? n.moment() : p.weight() >= 1 ? n.big() : n);
    }

    /**
     * A hud payload's onscreen effect - sample cards, setting toggles,
     * overlay lines, HUD piece samples.
     */
    public static void receive(HudLookS2CPacket p) {
        // Action codes: 0 fires a named sample, 1 changes a setting, 2 shows the text as an
        // overlay line, and 3 fakes a HUD piece. Unknown codes are ignored.
        switch (p.action()) {
            case 0 -> sample(p.what());
            case 1 -> {
                // The text splits once on whitespace into a slug and a value, so "kit off" gives
                // option("kit", "off"). A bare "kit" gets "toggle", which flip treats as invert.
                String[] bit = p.what().trim().split("\\s+", 2);
                option(bit[0], bit.length > 1 ? bit[1] : "toggle");
            }
            case 2 -> Minecraft.m_91087_().f_91065_.m_93063_(
                    Component.m_237113_(p.what()), false);
            case 3 -> hud(p.what());
            default -> {}
        }
    }

    /* The pieces hud() knows. */
    public static final String[] PIECES = {
            "event_begin",
            "event_wave",
            "event_won",
            "event_over",
            "event_clear",
            "grace",
            "timeskip",
            "fury",
            "fury_off",
            "arrival",
    };

    /**
     * Builds a world event packet from the given phase, wave, amount dealt, quota and reward, and
     * hands it to the world event HUD's receiver just as a server packet would arrive.
     */
    private static void event(int phase, int wave, int dealt, int quota, int reward) {
        com.cysator.client.WorldEventHud.receive(new com.cysator.net.WorldEventS2CPacket(
                phase, 0, 7, wave, 3, dealt, quota, reward));
    }

    /** Fakes a HUD moment through its real client receiver; false on an unknown piece. */
    public static boolean hud(String piece) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false when there is no player, because the timeskip piece builds its packet from
        // the player.
        if (mc.f_91074_ == null) return false;
        // Names match case-insensitively and null counts as unknown; the cases here are meant to
        // stay in step with PIECES.
        switch (piece == null ? "" : piece.toLowerCase(Locale.ROOT)) {
            case "event_begin" -> event(0, 0, 0, 0, 0);
            case "event_wave" -> event(1, 2, 5, 6, 0);
            // Phase 3 carries a reward of 9598, the same figure the "event" sample shows on its
            // reward chip.
            case "event_won" -> event(3, 3, 0, 6, 9_598);
            case "event_over" -> event(4, 2, 3, 6, 0);
            case "event_clear" -> event(5, 0, 0, 0, 0);
            case "grace" -> com.cysator.client.race.AngelGraceClient.receive(
                    new com.cysator.net.AngelGraceS2CPacket(80, 240));
            case "timeskip" -> com.cysator.client.race.TimeSkipClient.receive(
                    com.cysator.net.TimeSkipS2CPacket.start(mc.f_91074_.m_19879_(), 12.0, 80, 0));
            case "fury" -> com.cysator.client.race.ZenkaiClient.receive(
                    new com.cysator.net.ZenkaiMeterS2CPacket(72f, 0, 0, false));
            // fury_off calls the client's forget() directly instead of feeding it a packet.
            case "fury_off" -> com.cysator.client.race.ZenkaiClient.forget();
            case "arrival" -> com.cysator.client.PlanetArrivalCard.receive(
                    new com.cysator.net.PlanetArrivalS2CPacket("Jovius VII", 7, "Moon",
                            3, "verdant", "wind", 0.62f, "Sparse", "",
                            0xFFFFFF, 0x9B7BFF, true, true));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The merge sample's readings, shown one by one a second apart. */
    private static final int[] MERGE_STEPS = {7, 8, 9, 12};
    /**
     * -1 means no merge walk is running; 0 to 3 index the reading pushed last.
     */
    private static int mergeStep = -1;
    /**
     * Clock time in ms at which the next merge reading is due.
     */
    private static long mergeAt = 0L;

    /** The merge sample card at {have} of the last step's count. */
    private static Notice mergeCard(int have) {
        // The target is the last step, 12, so the readings 7, 8, 9 and 12 fill the bar to 7/12,
        // 8/12, 9/12 and then 12/12.
        int need = MERGE_STEPS[MERGE_STEPS.length - 1];
        // Only the final reading reaches need, switching the card to the SUCCESS accent and
        // COMPLETE seal. All readings share the key "sample_merge", so each one replaces the
        // previous card and raises its repeat count.
        return Notice.of("sample_merge", have >= need ? Notice.SUCCESS : Notice.PROGRESS,
                have >= need ? UltraUi.Seal.COMPLETE : UltraUi.Seal.OBJECTIVE,
                Component.m_237115_("hud.cysator.notice.sample.merge_head"),
                Component.m_237110_("hud.cysator.notice.sample.merge_line", have, need))
                .withProgress((float) have / need);
    }

    /** Fires one named sample card; unknown names do nothing. */
    public static void sample(String s) {
        // Null and unknown names fall through to the default branch and do nothing.
        switch (s == null ? "" : s.toLowerCase(Locale.ROOT)) {
            // Each sample card carries its own fixed key, so firing "three" again replaces the
            // existing cards instead of stacking new ones.
            case "three" -> {
                // event + ball + boss in one motion.
                sample("event");
                sample("ball");
                sample("boss");
                // ...and a setting announcement.
                UltraNotices.push(Notice.of("sample_setting", Notice.INFO, UltraUi.Seal.INFO,
                        Component.m_237115_("hud.cysator.notice.setting"),
                        Component.m_237115_("hud.cysator.tracker.mode.compact")));
            }
            // The first reading goes up at once, and the tick is armed to push the next one a
            // second later.
            case "merge" -> {
                // 7, then 8, then 9, then 12 - each card climbs the bar and counts
                // +1 on the old one. The tick below walks the steps.
                mergeStep = 0;
                mergeAt = Util.m_137550_() + 1_000L;
                UltraNotices.push(mergeCard(MERGE_STEPS[0]));
            }
            case "big" -> {
                sample("event");
                sample("ball");
            }
            case "moment" -> UltraNotices.push(Notice.of(
                    "sample_moment",
                    com.cysator.client.ui.UltraUi.Theme.SAGA.accent,
                    UltraUi.Seal.COMPLETE,
                    Component.m_237115_("hud.cysator.notice.saga_done"),
                    Component.m_237115_("hud.cysator.notice.sample.saga"))
                    .withChips(Component.m_237110_(
                            "hud.cysator.notice.saga_quests", 8)).moment());
            case "event" -> UltraNotices.push(Notice.of("sample_event", Notice.GOLD, UltraUi.Seal.COMPLETE,
                    Component.m_237115_("event.cysator.hud.cleared"),
                    Component.m_237115_("event.cysator.invasion.name"))
                    .withChips(Component.m_237110_("event.cysator.hud.reward", "9,598")));
            case "ball" -> UltraNotices.push(Notice.of("sample_ball", 0xFFB347, UltraUi.Seal.OBJECTIVE,
                    Component.m_237115_("hud.cysator.notice.ball"),
                    Component.m_237110_("hud.cysator.notice.ball_line", 3, 4))
                    .withProgress(4 / 7f).big());
            case "boss" -> UltraNotices.push(Notice.of("sample_boss", Notice.GOLD, UltraUi.Seal.COMPLETE,
                    Component.m_237115_("hud.cysator.notice.boss_down"),
                    Component.m_237115_("hud.cysator.notice.sample.boss")).big());
            // cardFor may return null when the catalog has no card for that key; in that case
            // nothing is pushed.
            case "chat" -> {
                /* A keyed chat line turned into its card by the chat catalog. */
                Notice n = ChatNotices.cardFor("message.cysator.god_chamber.trial_begin",
                        Component.m_237115_("message.cysator.god_chamber.trial_begin"));
                if (n != null) UltraNotices.push(n);
            }
            case "chip" -> UltraNotices.push(Notice.of("sample_chip", 0x7FE0FF, UltraUi.Seal.INFO,
                    Component.m_237115_("renown.cysator.toast.rank"),
                    Component.m_237115_("renown.cysator.rank.unending"))
                    .withChips(Component.m_237115_("renown.cysator.brings.12"),
                            Component.m_237110_("event.cysator.hud.reward", "9,598")));
            // The key "saga_boss" differs from "sample_boss", so this card can stand beside the
            // plain boss sample.
            case "kill" -> {
                // A boss-down card, then the DMZ look's pair preview.
                UltraNotices.push(Notice.of("saga_boss", Notice.GOLD, UltraUi.Seal.COMPLETE,
                        Component.m_237115_("hud.cysator.notice.boss_down"),
                        Component.m_237110_("hud.cysator.notice.boss_of",
                                Component.m_237113_("Raditz"),
                                Component.m_237115_("hud.cysator.notice.sample.saga"))).big());
                com.cysator.client.dmzlook.DmzNotices.preview("pair");
            }
            case "saga_kill" -> {
                // boss down, then the saga finishing.
                sample("kill");
                UltraNotices.push(Notice.of("saga_done",
                        com.cysator.client.ui.UltraUi.Theme.SAGA.accent, UltraUi.Seal.COMPLETE,
                        Component.m_237115_("hud.cysator.notice.saga_done"),
                        Component.m_237115_("hud.cysator.notice.sample.saga"))
                        .withChips(Component.m_237110_("hud.cysator.notice.saga_quests", 8))
                        .moment());
            }
            case "all" -> {
                // "all" also re-runs the composites such as "three" and "big" alongside their
                // parts. The shared keys fold these duplicates into repeats of the same cards.
                for (String each : SAMPLES) sample(each);
            }
            case "clear" -> {
                // Resetting mergeStep stops a running merge walk, so it pushes no more readings
                // into the cleared queue.
                mergeStep = -1;
                UltraNotices.clear();
            }
            default -> {
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Acts once per tick, in the END phase, and only while a merge walk is armed.
        if (e.phase != TickEvent.Phase.END || mergeStep < 0) return;
        if (Util.m_137550_() < mergeAt) return;
        // After step 3 (reading 12), the next tick past the deadline reaches 4, which ends the
        // walk without pushing anything.
        mergeStep++;
        if (mergeStep >= MERGE_STEPS.length) {
            mergeStep = -1;
            return;
        }
        // Each deadline is counted from the push before it. With 7 pushed at t, 8 goes up around
        // t+1000, 9 around t+2000 and 12 around t+3000.
        mergeAt = Util.m_137550_() + 1_000L;
        UltraNotices.push(mergeCard(MERGE_STEPS[mergeStep]));
    }

    private static boolean flip(String word, boolean now) {
        // Only on/true and off/false set an explicit value; any other word, including "toggle",
        // inverts the current setting.
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> !now;
        };
    }

    /**
     * Flips one setting on its config option and says where it landed; false
     * when the option is not one this knows.
     */
    public static boolean option(String slug, String to) {
        boolean on;
        // Each case reads the current value, works out the new one through flip, writes it back,
        // and falls through to the shared announcement. Unknown slugs return false before anything
        // is changed or said.
        switch (slug.toLowerCase(Locale.ROOT)) {
            case "kit" -> {
                on = flip(to, UltraClientConfig.kitHud());
                UltraClientConfig.setKitHud(on);
            }
            case "menus" -> {
                on = flip(to, UltraClientConfig.hideHudUnderMenus());
                UltraClientConfig.setHideHudUnderMenus(on);
            }
            case "notices" -> {
                on = flip(to, UltraClientConfig.notices());
                UltraClientConfig.setNotices(on);
            }
            case "chat" -> {
                on = flip(to, UltraClientConfig.chatAsNotices());
                UltraClientConfig.setChatAsNotices(on);
            }
            case "banners" -> {
                on = flip(to, UltraClientConfig.momentBanners());
                UltraClientConfig.setMomentBanners(on);
            }
            case "actionbar" -> {
                on = flip(to, UltraClientConfig.restyleActionBar());
                UltraClientConfig.setRestyleActionBar(on);
            }
            case "tracker" -> {
                // The tracker takes a mode rather than on/off: compact and off are explicit, and
                // any other word, including "toggle", selects FULL.
                com.cysator.client.hud.HudSettings.TrackerMode mode =
                        switch (to.toLowerCase(Locale.ROOT)) {
                            case "compact" -> com.cysator.client.hud.HudSettings.TrackerMode.COMPACT;
                            case "off" -> com.cysator.client.hud.HudSettings.TrackerMode.OFF;
                            default -> com.cysator.client.hud.HudSettings.TrackerMode.FULL;
                        };
                com.cysator.client.hud.HudSettings.set(mode,
                        com.cysator.client.hud.HudSettings.targetPanel());
                // The tracker announces its mode under its own key and returns early, skipping the
                // on/off announcement the other options share.
                say(Component.m_237115_("hud.cysator.tracker.mode." + mode.name().toLowerCase(Locale.ROOT)));
                return true;
            }
            default -> {
                return false;
            }
        }
        // The option's translation key is built from the lowercased slug, so every slug above
        // needs a matching hud.cysator.option.<slug> entry.
        say(Component.m_237110_("hud.cysator.option.set",
                Component.m_237115_("hud.cysator.option." + slug.toLowerCase(Locale.ROOT)),
                Component.m_237115_(on ? "options.on" : "options.off")));
        return true;
    }

    /**
     * Where a short line goes: a short-lived notice card when cards are on,
     * otherwise the player's action bar.
     */
    private static void say(Component line) {
        Minecraft mc = Minecraft.m_91087_();
        if (UltraNotices.on()) {
            // All setting announcements share the key "hud_setting", so quick successive toggles
            // rewrite one card instead of queuing several; the 2600 ms lifetime keeps it brief.
            UltraNotices.push(Notice.of("hud_setting", Notice.INFO,
                    UltraUi.Seal.INFO, Component.m_237115_("hud.cysator.notice.setting"), line)
                    .lasting(2_600L));
        } else if (mc.f_91074_ != null) {
            // With cards off and no player, the line is dropped.
            mc.f_91074_.m_5661_(line, true);
        }
    }

    /** Every name {@link #sample} knows, and the set "all" sends up together. */
    public static final String[] SAMPLES = {
            "three",
            "merge",
            "big",
            "moment",
            "event",
            "ball",
            "boss",
            "chat",
            "chip",
            "kill",
            "saga_kill"
    };
}
