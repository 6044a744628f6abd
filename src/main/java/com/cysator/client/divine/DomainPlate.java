/*
 * Queues divine-domain announcements from the server and draws them one at a time as a timed
 * overlay plate above every other HUD element. show() applies the replace and drop rules and
 * appends entries to PENDING. render() runs every frame: it retires the current entry when its
 * duration ends, promotes the queue head once it is due and its layout is allowed, and then draws
 * it. arrange() turns an entry into a Layout by trying scales from fit() around the health bars,
 * and draw() animates that Layout by age. current, shownAt and the queue are static state shared
 * by the packet path, the render path and the preview helpers boxFor and healthBoxFor.
 */
package com.cysator.client.divine;

import com.cysator.UltraClientConfig;
import com.cysator.angelpath.Lessons;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Demands;
import com.cysator.divine.Domains;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client overlay announcing divine-domain events: a glass pane carrying the
 * universe's emblem, a tag, a title and a wrapped line, flanked by rails that
 * run out to the sides of the screen.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DomainPlate {

    private DomainPlate() {}

    /**
     * Lifetime of a plate whose kind is listed in duration().
     */
    private static final long LONG_MS = 5_400L;
    /**
     * Lifetime of every other kind.
     */
    private static final long SHORT_MS = 4_000L;
    /** Delay before an invitation plate may show. */
    private static final long INVITE_DELAY_MS = 4_200L;
    /** How long a queued card may hold its turn while its layout would collide. */
    private static final long CARD_MS = 8_600L;
    /** Width kept free at the right edge of the screen. */
    private static final int RIGHT_KEPT = 164;
    /** Room on the pane reserved for the emblem. */
    private static final float EMBLEM_ROOM = 58F;

    /** Extra margin around the text column. */
    private static final float TEXT_MARGIN = 12F;

    /** Scales tried in order, largest first. */
    private static final float[] SCALES = {1F, 0.9F, 0.8F, 0.7F, 0.6F, 0.5F};

    /**
     * FIFO of entries not yet shown. show() drops the oldest before appending once four wait, so
     * the queue never holds more than four.
     */
    private static final ArrayDeque<Entry> PENDING = new ArrayDeque<>();
    /**
     * Entry on screen, or null. It is set by promotion in render or by showNow. It is cleared when
     * its duration ends, by clear(), by an arriving kind 1 replacing a kind 2, or when its domain
     * is missing.
     */
    private static Entry current;
    /**
     * Clock time from which the current plate's age is measured. render moves it forward while
     * another screen hides the plate, and show() can pull it forward to refresh a kind 2.
     */
    private static long shownAt;
    /**
     * Time of the previous render call, 0 before the first one. It gives the per-frame delta used
     * to pause the plate's clock.
     */
    private static long lastFrame;
    /** An override for the health box (see {@link #previewHealthHud}). */
    private static int[] healthPreview;

    /**
     * The outer class listens on the game bus for logout. Overlay registration is a mod-bus event,
     * so it needs this separate subscriber.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class DomainPlateOverlay {
        private DomainPlateOverlay() {}

        @SubscribeEvent
        public static void registerDomainPlate(RegisterGuiOverlaysEvent e) {
            // Registered above all so the plate draws over every other overlay. The lambda ignores
            // partial tick and size, because render reads the screen size from the graphics
            // object.
            e.registerAboveAll("domain_plate", (gui, g, pt, w, h) -> render(g));
        }
    }

    /**
     * Network entry point. It drops plates when the config disables them or the universe has no
     * domain, so only known domains reach the queue from here.
     */
    public static void receive(DomainPlateS2CPacket p) {
        if (!UltraClientConfig.domainPlates() || Domains.of(p.universe()) == null) {
            return;
        }
        show(p.universe(), p.kind(), p.value());
    }

    public static void show(int universe, int kind, int value) {
        // Kind 0 waits INVITE_DELAY_MS before it may show. Kind 0, and kind 1 with value 1, get a
        // card window during which render may hold them back.
        long now = Util.m_137550_();
        // A repeated kind 2 for the plate already showing refreshes its clock instead of queuing.
        if (kind == 2 && current != null && current.kind() == 2
                && current.universe() == universe) {
            // Example: a kind 2 plate up for 4000 ms has its age reset to 1600, leaving 3800 of
            // its 5400 ms. A plate younger than 1600 ms is untouched, so its opening animation is
            // not replayed.
            shownAt = Math.max(shownAt, now - 1_600L);
            return;
        }
        // Kind 1 replaces a kind 2 plate that is currently showing.
        if (kind == 1 && current != null
                && current.kind() == 2) {
            // With current null, the next frame promotes the next ready entry without waiting out
            // the replaced plate's duration.
            current = null;
        }
        // A new kind 1 or kind 2 drops every kind 2 still waiting.
        PENDING.removeIf(e -> e.kind() == 2
                && (kind == 1 || kind == 2));
        // Cap at four waiting entries by discarding the oldest, after the kind 2 purge has already
        // freed what it can.
        if (PENDING.size() >= 4) {
            PENDING.pollFirst();
        }
        boolean invite = kind == 0;
        boolean teach = invite
                || (kind == 1 && value == 1);
        // Example: an invitation queued at t=10000 cannot be promoted before t=14200. Entries
        // behind it wait too, since only the head is checked.
        long notBefore = invite ? now + INVITE_DELAY_MS : now;
        // A cardUntil of 0 leaves no card window, so render skips the collision hold for these
        // entries.
        long cardUntil = teach ? now + CARD_MS : 0L;
        PENDING.addLast(new Entry(universe, kind, value, notBefore, cardUntil));
    }

    /**
     * Shows a plate immediately, as though it had already been up for
     * {@code elapsedMs}. Clears the queue.
     */
    public static void showNow(int universe, int kind, int value, long elapsedMs) {
        // Bypasses the queue: no notBefore delay, no card hold and no sound cue, because current
        // is set directly.
        PENDING.clear();
        current = new Entry(universe, kind, value, 0L, 0L);
        // Example: elapsedMs 3000 on a kind 0 plate leaves 2400 ms of its 5400 ms lifetime, and
        // the opening animation is already past.
        shownAt = Util.m_137550_() - elapsedMs;
    }

    public static void clear() {
        // shownAt and lastFrame are left as they are. With current null they matter only once
        // promotion sets shownAt again.
        PENDING.clear();
        current = null;
    }

    /**
     * Overrides the health box that the layout avoids; null clears the
     * override. The box is copied.
     */
    public static void previewHealthHud(int[] box) {
        // Copying means later changes to the caller's array do not move the box. healthHud returns
        // this copy as is.
        healthPreview = box == null ? null : box.clone();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears on logout so plates from one session never carry into the next.
        clear();
    }

    private static long duration(int kind) {
        // Kinds 0, 1, 2, 15, 17, 20, 21 and 22 get LONG_MS. Every other kind, such as 10 to 14 and
        // 16, gets SHORT_MS, so a kind 16 plate lasts 4000 ms.
        return kind != 0 && kind != 1 && kind != 2 && kind != 20 && kind != 15 && kind != 17 && kind != 21
                && kind != 22 ? SHORT_MS : LONG_MS;
    }

    /** Puts a space between every character of the text. */
    private static Component spaced(String upper) {
        // Example: "DIVINE" becomes "D I V I N E". A capacity of twice the length covers the n-1
        // spaces, and an empty input gives an empty component.
        StringBuilder sb = new StringBuilder(upper.length() * 2);
        for (int i = 0; i < upper.length(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(upper.charAt(i));
        }
        return Component.m_237113_(sb.toString());
    }

    private static Component tag(Entry e, Domains.Domain d) {
        // Kinds 20 to 22 get the angel tag and kinds 10 to 17 the destroyer tag, both with the
        // universe number. All other kinds get the sanctuary tag, which also carries the domain's
        // epithet.
        int kind = e.kind();
        if (kind == 20 || kind == 21 || kind == 22) {
            return Component.m_237110_("plate.cysator.domain.tag.angel", d.universe());
        }
        if (kind >= 10 && kind <= 17) {
            return Component.m_237110_("plate.cysator.domain.tag.destroyer", d.universe());
        }
        return Component.m_237110_("plate.cysator.domain.tag.sanctuary", d.universe(), d.epithet());
    }

    /** A demand entry's piece (name/ask/done), or empty. */
    private static Component demand(Domains.Domain d, String want) {
        // Any want other than "ask" or "done" yields the name. A universe with no demand entry
        // yields an empty component, leaving that title or line blank.
        Demands.Demand dm = Demands.entry(d.universe());
        if (dm == null) {
            return Component.m_237119_();
        }
        return "ask".equals(want) ? dm.ask() : "done".equals(want) ? dm.done() : dm.name();
    }

    private static Component title(Entry e, Domains.Domain d) {
        // Kinds 0, 1, 2 and unlisted kinds fall through to the world name. So do kinds 21 and 22
        // when the universe has no lesson, since no later branch matches them.
        int k = e.kind();
        if (k == 20) {
            return Component.m_237110_("plate.cysator.domain.oath.title", d.angel().display());
        }
        // Lesson plates use the lesson's own name as their title.
        Lessons.Lesson lesson = k == 21 || k == 22
                ? Lessons.entry(d.universe()) : null;
        if (lesson != null) {
            return lesson.name();
        }
        if (k == 10) {
            return Component.m_237110_("plate.cysator.domain.candidate.title", d.god().display());
        }
        if (k == 11) {
            return Component.m_237110_("plate.cysator.domain.pledged.title", d.god().display());
        }
        if (k == 12) {
            return Component.m_237110_("plate.cysator.domain.trained.title", e.value());
        }
        if (k == 13) {
            return Component.m_237110_("plate.cysator.domain.apprentice.title", d.god().display());
        }
        if (k == 14) {
            return Component.m_237115_("plate.cysator.domain.resigned.title");
        }
        if (k == 15 || k == 16) {
            return demand(d, "name");
        }
        if (k == 17) {
            return Component.m_237110_("plate.cysator.domain.demand_met.title", d.god().display());
        }
        return d.worldName();
    }

    private static Component line(Entry e, Domains.Domain d) {
        // Kind 1 and any unlisted kind fall through to the "arrived" line at the end.
        int k = e.kind();
        if (k == 20) {
            return Component.m_237110_("plate.cysator.domain.oath.line", d.universe());
        }
        if (k == 21) {
            Lessons.Lesson lesson = Lessons.entry(d.universe());
            return lesson == null ? Component.m_237119_() : lesson.ask();
        }
        if (k == 22) {
            // The value is passed twice, once multiplied by four: value 3 gives the arguments 12
            // and 3.
            return Component.m_237110_("plate.cysator.domain.learned.line",
                    d.angel().display(), e.value() * 4, e.value());
        }
        if (k == 10) {
            return Component.m_237110_("plate.cysator.domain.candidate.line", d.angel().display(), d.universe());
        }
        if (k == 11) {
            return Component.m_237110_("plate.cysator.domain.pledged.line", d.universe());
        }
        if (k == 12) {
            return Component.m_237110_("plate.cysator.domain.trained.line", d.angel().display());
        }
        if (k == 13) {
            return Component.m_237115_("plate.cysator.domain.apprentice.line");
        }
        if (k == 14) {
            return Component.m_237110_("plate.cysator.domain.resigned.line", d.god().display());
        }
        if (k == 15) {
            return demand(d, "ask");
        }
        // Example: value 305 yields 3 and 5, and value 12345 yields 123 and 45.
        if (k == 16) {
            // value packs two numbers: hundreds and remainder
            return Component.m_237110_("plate.cysator.domain.demand_step.line", e.value() / 100, e.value() % 100);
        }
        if (k == 17) {
            return demand(d, "done");
        }
        if (k == 0) {
            return Component.m_237110_("plate.cysator.domain.invited.line", d.angel().display(), d.god().display());
        }
        if (k == 2) {
            return Component.m_237110_("plate.cysator.domain.way.line", d.angel().display());
        }
        return Component.m_237110_("plate.cysator.domain.arrived.line", d.god().display(), d.angel().display());
    }

    /**
     * The health bars' box as {@code left, top, right, bottom}, or null when
     * there is none to avoid.
     */
    private static int[] healthHud(int w) {
        // Lookup order: the preview override, then the box the HUD reports it drew, then an
        // estimate from the user config. Null means there is nothing to avoid.
        if (healthPreview != null) {
            return healthPreview;
        }
        // Prefer what the HUD reports it actually drew.
        int hudRight = com.cysator.client.hud.HudLayout.barsRight();
        if (hudRight > 0) {
            // A positive right edge means the HUD drew bars. Left and top are taken as 0, so the
            // box runs from the screen corner to the reported right and bottom.
            return new int[]{0, 0, hudRight, com.cysator.client.hud.HudLayout.barsBottom()};
        }
        // Otherwise estimate the bars from the DragonMineZ user config.
        try {
            GeneralUserConfig u = ConfigManager.getUserConfig();
            int x = u.getXenoverseHudPosX();
            int y = u.getXenoverseHudPosY();
            int h = Minecraft.m_91087_().m_91268_().m_85446_();
            // The alternative HUD is treated as having no box to avoid.
            if (u.getAlternativeHud()) {
                return null;
            }
            // Bars placed in the top-left region also give null. Example: on a 480 by 270 screen,
            // that is x below 160 and y below 67.
            if (x < w / 3 && y < h / 4) {
                return null;
            }
            // 2.25 times the configured HUD scale, capped so 184 units fit in half the width.
            // Example: w=480 caps the scale at 240/184, about 1.30, giving a box about 227 wide
            // and 51 tall.
            float scale = Math.min(2.25F * u.getXenoverseHudScale().floatValue(), w * 0.5F / 184F);
            return new int[]{x, y, Math.round(x + 174F * scale), Math.round(y + 39F * scale)};
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<FormattedCharSequence> wrap(Font font, Component text, int width) {
        // Widths below 20 are raised to 20 so a narrow column still wraps.
        List<FormattedCharSequence> page = font.m_92923_(text, Math.max(20, width));
        if (page.size() < 2) {
            return page;
        }
        // The breaker is greedy and leaves a ragged last line; re-break at
        // the narrowest width that keeps the same number of lines.
        int floor = Math.max(20, font.m_92852_(text) / page.size());
        for (int w = floor; w < width; w += 6) {
            List<FormattedCharSequence> tried = font.m_92923_(text, w);
            if (tried.size() <= page.size()) {
                return tried;
            }
        }
        return page;
    }

    /** One scale attempt: everything measured under that reduction. */
    private record Fit(float sc, float width, float height, float titleScale,
            Component tag, float tagScale, List<FormattedCharSequence> under) {
        /**
         * Height in screen units once the attempt's scale is applied.
         */
        float tall() {
            return height * sc;
        }
    }

    /**
     * The largest scale at which the title fits and the line wraps to at
     * most three rows; the smallest scale is always accepted.
     */
    private static Fit fit(Font font, Component bigTitle, Component under, String tagUp,
            float span) {
        // A floor of 1 keeps the later divisions finite for an empty title.
        float titleWide = Math.max(1F, font.m_92852_(bigTitle));
        for (float sc : SCALES) {
            // Only the smallest scale, 0.5, counts as last.
            boolean last = sc <= SCALES[SCALES.length - 1];
            // Converts the span into unscaled units. Example: span 300 at scale 0.8 gives a page
            // of 375 and an avail of 375-58-12 = 305.
            float page = span / sc;
            float avail = page - EMBLEM_ROOM - TEXT_MARGIN;
            float titleScale = Math.min(1.9F, avail / titleWide);
            // Any scale except the last is rejected when the text column is under 60 or the title
            // would need shrinking below 1.
            if (avail < 60F || titleScale < 1F) {
                if (!last) {
                    continue;
                }
                // At the last scale the column is kept at least 40 and the title scale clamped to
                // 0.5 through 1, so the last attempt always returns a Fit.
                avail = Math.max(40F, avail);
                titleScale = Math.max(0.5F, Math.min(1F, avail / titleWide));
            }

            List<FormattedCharSequence> page3 = wrap(font, under, (int) avail);
            // More than three rows rejects every scale but the last, where any row count is kept.
            if (page3.size() > 3 && !last) {
                continue;
            }

            Component tagText = spaced(tagUp);
            float tagScale = 0.75F;
            // The tag is tried letter-spaced at 0.75. If it is too wide, the plain text is scaled
            // to fit, but never below 0.4.
            if (font.m_92852_(tagText) * tagScale > avail) {
                // Too wide spaced out: drop the spacing and shrink to fit.
                tagText = Component.m_237113_(tagUp);
                tagScale = Math.max(0.4F, Math.min(0.75F,
                        avail / Math.max(1F, font.m_92852_(tagText))));
            }

            float widest = Math.max(titleWide * titleScale,
                    font.m_92852_(tagText) * tagScale);
            for (FormattedCharSequence row : page3) {
                widest = Math.max(widest, font.m_92724_(row));
            }
            // The width is at least min(250, page) and at least widest plus 70, and never more
            // than page. Example: page 375 and widest 150 give max(250, 220) = 250.
            float width = Math.min(page, Math.max(Math.min(250F, page), widest + EMBLEM_ROOM
                + TEXT_MARGIN));
            // Same sum as draw's block height, which centres the text vertically; the two must
            // change together. Example: title scale 1.5 with two rows gives 16+15+20+7 = 58.
            float height = Math.max(52F, 16F + 10F * titleScale + 10F * page3.size() + 7F);
            return new Fit(sc, width, height, titleScale, tagText, tagScale, page3);
        }
        return null;
    }

    /** The preferred top edge for a pane of the given scaled height. */
    private static float wishTop(float tall, int h, float floor, int[] health,
            boolean underBars) {
        // Example: h=270 and tall 58 give an anchor of 88.8 and a wish of max(8, min(38.5, 26.8))
        // = 26.8. Below bars ending at 51 it becomes 55. The floor argument, which arrange passes
        // as the HUD top, is applied last.
        float anchor = Math.max(64F, h * 0.34F) - 3F;
        float wish = Math.max(8F, Math.min(h * 0.25F - tall / 2F, anchor - 4F - tall));
        if (underBars && health != null) {
            wish = Math.max(wish, health[3] + 4F);
        }
        return Math.max(wish, floor);
    }

    private static boolean inRows(int[] health, float top, float tall) {
        // Vertical overlap with a 4 unit margin on each side. A null box never overlaps.
        return health != null && top < health[3] + 4F && top + tall > health[1] - 4F;
    }

    private static Layout arrange(Font font, Entry e, Domains.Domain d, int w, int h) {
        // Uses the live HUD limits, as render and the card check need.
        return arrange(font, e, d, w, h, true);
    }

    /**
     * Places the pane: tries above the health bars and, when there are bars,
     * also below them, keeping whichever placement allows the larger scale.
     * Where the pane shares rows with the bars it is moved to the wider side.
     * Returns null when there is no room.
     */
    private static Layout arrange(Font font, Entry e, Domains.Domain d, int w, int h, boolean herds) {
        Component bigTitle = UltraUi.dmz(title(e, d));
        Component under = line(e, d);
        // Locale.ROOT keeps the uppercasing independent of the default locale.
        String tagUp = tag(e, d).getString().toUpperCase(Locale.ROOT);

        int[] health = healthHud(w);
        // With herds, the top starts 3 below the HUD's top. Without herds it is a fixed 7.
        float hudTop = (herds ? com.cysator.client.hud.HudLayout.top() : 4) + 3F;
        float osLeft = 6F;
        // The span's right end is at most w-164 but never below 150. Example: w=480 without herds
        // gives min(480, 316) = 316.
        float osRight = Math.max(150F, Math.min(herds ? com.cysator.client.hud.HudLayout.rightLimit(w) : w, w - RIGHT_KEPT));
        float floor = h / 2F - 9F;

        Fit fit = null;
        float scale = 0F;
        float top = 0F;
        float bestLeft = osLeft;
        float bestRight = osRight;
        // Tier 0 places the pane above the bars and tier 1 below them. Without a health box only
        // tier 0 runs.
        for (int tier = 0; tier < (health == null ? 1 : 2); tier++) {
            boolean underBars = tier == 1;
            float left = osLeft;
            float right = osRight;
            boolean reserved = false;
            Fit got = null;
            float tall = 62F;
            // The top depends on the pane's height and the height on the
            // available width, so iterate until the height settles.
            for (int pass = 0; pass < 4; pass++) {
                float wish = wishTop(tall, h, hudTop, health, underBars);
                // Sticky within a tier: once any pass overlaps the bars, later passes keep the
                // sidestep even if a smaller height no longer overlaps.
                reserved |= inRows(health, wish, tall);
                left = osLeft;
                right = osRight;
                if (reserved) {
                    // Sharing rows with the bars: use the wider side of them.
                    if (health[0] - osLeft > osRight - health[2]) {
                        right = Math.min(right, health[0] - 6F);
                    } else {
                        left = Math.max(left, health[2] + 6F);
                    }
                }
                // A span under 40 gives up this tier, as does a null from fit.
                Fit next = right - left < 40F ? null : fit(font, bigTitle, under, tagUp, right - left);
                if (next == null) {
                    got = null;
                    break;
                }
                // Stops once the height changes by less than 0.01 between passes. After four
                // passes the last result stands.
                boolean settled = got != null && Math.abs(next.tall() - tall) < 0.01F;
                got = next;
                tall = next.tall();
                if (settled) {
                    break;
                }
            }
            if (got != null) {
                float finalTop = wishTop(tall, h, hudTop, health, underBars);
                // A tier's result is accepted only if it already sidesteps the bars or its final
                // position clears them. An unreserved pane that ends up overlapping is discarded.
                if (reserved || !inRows(health, finalTop, tall)) {
                    // Shrink further so the pane stays above the screen's middle.
                    float fitScale = got.sc();
                    // Shrinks only when the pane crosses the floor with more than 20 units left
                    // above it. Example: floor 126, top 80 and height 58 give a scale of 46/58,
                    // about 0.79, with 0.4 as the lower limit.
                    if (finalTop + tall > floor && floor - finalTop > 20F) {
                        fitScale = Math.max(0.4F, (floor - finalTop) / got.height());
                    }
                    // Keeps the larger scale. A tie within 0.001 keeps the earlier tier, so above
                    // the bars wins.
                    if (fit == null || fitScale > scale + 0.001F) {
                        fit = got;
                        scale = fitScale;
                        top = finalTop;
                        bestLeft = left;
                        bestRight = right;
                    }
                    // Full scale cannot be beaten, so the tier below the bars is skipped.
                    if (scale >= 1F) {
                        break;
                    }
                }
            }
        }
        if (fit == null) {
            return null;
        }

        // Centre on the screen, pushed inward only as far as the free span requires.
        float centreX = Math.max(bestLeft + fit.width() * scale / 2F,
                Math.min(w / 2F, bestRight - fit.width() * scale / 2F));
        float bottom = top + fit.height() * scale;
        // Overlap with a 2 unit margin decides whether the rails must stop at the bars.
        boolean hudOverlap = health != null && top < health[3] + 2F && bottom > health[1] - 2F;
        // A rail on the side where the bars sit stops 4 short of them. Otherwise it runs to 4 from
        // the edge.
        float railLeft = hudOverlap && health[2] < centreX ? health[2] + 4F : 4F;
        float railRight = Math.min(w - 4F, herds
                ? (float) com.cysator.client.hud.HudLayout.rightLimit(Math.round(top), Math.round(bottom), w)
                : w);
        if (hudOverlap && health[0] > centreX) {
            railRight = Math.min(railRight, health[0] - 4F);
        }
        // Near the top of the screen the right rail stops short of the kept edge.
        if (top + fit.height() * scale / 2F < 70F) {
            railRight = Math.min(railRight, w - RIGHT_KEPT);
        }
        // Width and height stay unscaled, and scale is kept separately for draw's transform.
        return new Layout(scale, centreX, top, fit.width(), fit.height(), bigTitle, fit.titleScale(),
                fit.tag(), fit.tagScale(), fit.under(), railLeft, railRight);
    }

    private static float clamp(float x) {
        // Limits x to the range 0 to 1.
        return Math.max(0F, Math.min(1F, x));
    }

    private static float ease(float x) {
        x = clamp(x);
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 maps to 0.5.
        return x * x * (3F - 2F * x);
    }

    private static float easeOut(float x) {
        x = 1F - clamp(x);
        // Cubic ease-out: 0.5 maps to 0.875, so motion is fast at first and slows at the end.
        return 1F - x * x * x;
    }

    private static void scaled(GuiGraphics g, Font font, Component text, float cx, float y, float scale,
                               int argb, boolean shadow) {
        // Push, translate, scale, draw and pop. Text is centred on cx by half its unscaled width,
        // and y is the top of the text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0F);
        g.m_280168_().m_85841_(scale, scale, 1F);
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, argb, shadow);
        g.m_280168_().m_85849_();
    }

    /**
     * The universe emblem: a dark disc with a ring, twelve pips with the
     * given universe's pip lit and joined to the ring, and three arcs
     * turning around the outside.
     */
    public static void emblem(GuiGraphics g, int universe, float cx, float cy, float r,
                              int primary, int second, int a, long age) {
        // The rim is dimmed to 55% alpha. The crown colour is primary mixed 70% toward white.
        int rimV = UltraUi.argb(Math.round(a * 0.55F), second);
        int band = UltraUi.argb(a, primary);
        int crown = UltraUi.argb(a, UltraUi.mix(primary, 0xFFFFFF, 0.7F));
        // The dark disc fills to 0.62r, and the band ring runs from 0.62r to 0.68r.
        UltraUi.round(g, cx, cy, 0F, r * 0.62F,
                UltraUi.argb(Math.round(a * 0.9F), 0x10121C), UltraUi.argb(Math.round(a * 0.9F), 0x07080D));
        UltraUi.round(g, cx, cy, r * 0.62F, r * 0.68F, band, rimV);

        for (int i = 1; i <= 12; i++) {
            // Pip 1 sits at the top and numbering runs clockwise, since screen y grows downward.
            // Example: pip 4 has angle 0 and sits to the right.
            double ang = Math.PI * 2.0 * (i - 1) / 12.0 - Math.PI / 2.0;
            float nx = cx + (float) Math.cos(ang) * r * 0.9F;
            float ny = cy + (float) Math.sin(ang) * r * 0.9F;
            // Only the pip equal to universe is lit. A universe outside 1 to 12 lights none.
            if (i == universe) {
                UltraUi.line(g, cx + (float) Math.cos(ang) * r * 0.68F, cy + (float) Math.sin(ang) * r * 0.68F,
                        nx, ny, Math.max(1F, r * 0.09F), band, crown);
                UltraUi.glow(g, nx, ny, r * 0.42F, UltraUi.argb(Math.round(a * 0.5F), primary));
                UltraUi.round(g, nx, ny, 0F, r * 0.17F, crown, band);
            } else {
                UltraUi.round(g, nx, ny, 0F, r * 0.085F, rimV, rimV);
            }
        }

        // One full turn every nine seconds.
        double turn = Math.max(0L, age) % 9000L / 9000.0 * Math.PI * 2.0;
        for (int k = 0; k < 3; k++) {
            // Three arcs spaced 120 degrees apart, each spanning one radian and fading to
            // transparent.
            double a0 = turn + k * Math.PI * 2.0 / 3.0;
            UltraUi.arc(g, cx, cy, r * 1.1F, r * 1.1F, r * 1.18F, r * 1.18F,
                    a0 - 0.5, a0 + 0.5, band, UltraUi.argb(0, primary));
        }
    }

    /**
     * A rail running {@code length} from {@code fromX} (negative runs left),
     * fading toward its far end, with a diamond near its start.
     */
    private static void rail(GuiGraphics g, float fromX, float y, float length, int base,
                             int ink, int a) {
        // Rails shorter than 6 units are not drawn, so nothing shows while a rail is just starting
        // to run.
        if (Math.abs(length) < 6F) {
            return;
        }
        // x0 is the left end whichever direction the rail runs. The bright end is always at fromX.
        float x0 = Math.min(fromX, fromX + length);
        float w = Math.abs(length);
        int hot = com.cysator.client.ui.UltraUi.argb(a, base);
        int cold = com.cysator.client.ui.UltraUi.argb(0, base);
        // The second, fainter line covers 60% of the length on the start side at half alpha.
        if (length > 0F) {
            com.cysator.client.ui.UltraUi.horizontal(g, x0, y - 0.5F, w, 1F, hot, cold);
            com.cysator.client.ui.UltraUi.horizontal(g, x0, y + 3F, w * 0.6F, 1F,
                    com.cysator.client.ui.UltraUi.argb(a / 2, ink), com.cysator.client.ui.UltraUi.argb(0, ink));
        } else {
            com.cysator.client.ui.UltraUi.horizontal(g, x0, y - 0.5F, w, 1F, cold, hot);
            com.cysator.client.ui.UltraUi.horizontal(g, x0 + w * 0.4F, y + 3F, w * 0.6F, 1F,
                    com.cysator.client.ui.UltraUi.argb(0, ink), com.cysator.client.ui.UltraUi.argb(a / 2, ink));
        }
        // The diamond sits 22% of the way along from the start, 3 units in each direction.
        float mote = fromX + length * 0.22F;
        float size = 3F;
        int head = com.cysator.client.ui.UltraUi.argb(a, com.cysator.client.ui.UltraUi.mix(base, 0xFFFFFF, 0.6F));
        com.cysator.client.ui.UltraUi.shape(g, mote, y - size, head, mote + size, y, hot,
                mote, y + size, hot, mote - size, y, head);
    }

    private static void draw(GuiGraphics g, Font font, Domains.Domain d, Layout o, long age, long life) {
        // Age and life are in milliseconds, so all the timing windows below compare directly with
        // them.
        int primary = d.primary();
        int second = d.secondary();

        // Fade in over 220 ms, out over the last 600 ms.
        float open = ease(age / 220F);
        // Example: with a 5400 ms life the fade-out runs from 4800 to 5400 ms.
        float close = ease((age - (life - 600F)) / 600F);
        float visible = Math.min(open, 1F - close);
        int a = Math.round(255F * visible);
        // A nearly invisible frame draws nothing, including the rails.
        if (a < 6) {
            return;
        }

        // The pane opens from the centre while the rails run out to the sides.
        float w = easeOut((age - 160F) / 420F);
        float s = o.scale();
        float full = o.width();
        // halfH holds the pane's full unscaled height.
        float halfH = o.height();
        float half = full / 2F * w;
        float y = o.top() + halfH * s / 2F;
        float reachR = o.centreX() + half * s + 4F;
        float reachL = o.centreX() - half * s - 4F;
        // The rails run out between 320 and 840 ms, each from just outside the pane's current
        // edge.
        float run = easeOut((age - 320F) / 520F);
        rail(g, reachR, y, run * Math.max(0F, o.railRight() - reachR), primary, second, Math.round(a * 0.9F));
        rail(g, reachL, y, -run * Math.max(0F, reachL - o.railLeft()), primary, second, Math.round(a * 0.9F));
        // Until the half-width reaches 8 only the rails draw. This return comes before the push,
        // so the pose stack stays balanced.
        if (half < 8F) {
            return;
        }

        // From here, coordinates are pane-local and unscaled, with the origin at the pane's top
        // centre.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(o.centreX(), o.top(), 0F);
        g.m_280168_().m_85841_(s, s, 1F);

        float x = -half;
        float midY = halfH / 2F;

        int glassTop = UltraUi.argb(Math.round(a * 0.92F), UltraUi.mix(primary, 0x10121C, 0.88F));
        int glassFoot = UltraUi.argb(Math.round(a * 0.94F), 0x06070B);
        // Dark copy 1 unit lower, acting as a drop shadow under the glass.
        UltraUi.vertical(g, x, 1F, half * 2F, halfH, UltraUi.argb(Math.round(a * 0.35F), 0x000000), UltraUi.argb(Math.round(a * 0.35F), 0x000000));
        UltraUi.vertical(g, x, 0F, half * 2F, halfH, glassTop, glassFoot);
        // A tint from the left edge, at most 130 wide, fading to transparent.
        UltraUi.horizontal(g, x, 1F, Math.min(half * 2F, 130F), halfH - 2F, UltraUi.argb(Math.round(a * 0.3F), primary), UltraUi.argb(0, primary));

        int seamCold = UltraUi.argb(0, second);
        // The top seam is brightest at the centre and fades toward both ends. The bottom 2 unit
        // band is brightest at the centre too.
        UltraUi.horizontal(g, x, 0F, half, 1F, seamCold, UltraUi.argb(a, second));
        UltraUi.horizontal(g, 0F, 0F, half, 1F, UltraUi.argb(a, second), seamCold);
        UltraUi.horizontal(g, x, halfH - 2F, half, 2F, UltraUi.argb(a / 5, primary), UltraUi.argb(a, primary));
        UltraUi.horizontal(g, 0F, halfH - 2F, half, 2F, UltraUi.argb(a, primary), UltraUi.argb(a / 5, primary));

        // Corner brackets.
        int dagger = UltraUi.argb(a, UltraUi.mix(primary, 0xFFFFFF, 0.65F));
        for (int side = -1; side <= 1; side += 2) {
            // side -1 draws the left corners and side 1 the right. Each corner gets a 7 unit
            // horizontal and a 7 unit vertical stroke.
            float ex = side < 0 ? x : x + half * 2F - 7F;
            UltraUi.vertical(g, ex, 0F, 7F, 1F, dagger, dagger);
            UltraUi.vertical(g, ex, halfH - 1F, 7F, 1F, dagger, dagger);
            float vx = side < 0 ? x : x + half * 2F - 1F;
            UltraUi.vertical(g, vx, 0F, 1F, 7F, dagger, dagger);
            UltraUi.vertical(g, vx, halfH - 7F, 1F, 7F, dagger, dagger);
        }

        // Inner content draws only once the pane is nearly fully open.
        if (w >= 0.98F) {
            // The emblem centre sits 29 in from the left edge. With radius 17 its disc and pips
            // stay inside the 58 unit emblem room.
            float markX = -full / 2F + 29F;
            float reveal = ease((age - 560F) / 420F);
            UltraUi.glow(g, markX, midY, Math.min(34F, midY + 6F), UltraUi.argb(Math.round(a * 0.3F), primary));
            emblem(g, d.universe(), markX, midY, 17F, primary, second, a, age);
            Component num = UltraUi.dmz(Component.m_237113_(String.valueOf(d.universe())));
            float nx = markX + 0.5F;
            float ny = midY - 4F;
            // Two-digit universe numbers are drawn smaller to fit the disc.
            float numScale = d.universe() >= 10 ? 0.95F : 1.1F;
            scaled(g, font, num, nx, ny, numScale, UltraUi.argb(a, 0xFFFFFF), true);
            // 23 is the centre of the span from -W/2+58 to W/2-12, which holds for any pane width
            // W.
            float textX = 23F;
            float headScale = o.titleScale();
            float headWide = font.m_92852_(o.title()) * headScale;
            // Same sum as fit's height, so the text block is centred vertically when the pane is
            // taller than the text.
            float block = 16F + 10F * headScale + 10F * o.under().size() + 7F;
            float first = Math.max(0F, halfH - block) / 2F;
            float yy = first;

            int tagInk = UltraUi.argb(Math.round(a * reveal), UltraUi.mix(primary, 0xFFFFFF, 0.25F));
            // Tag and title fade in between 560 and 980 ms and are skipped while their alpha is 4
            // or less.
            if ((tagInk >>> 24) > 4) {
                scaled(g, font, o.tag(), textX, yy + 5F, o.tagScale(), tagInk, false);
                scaled(g, font, o.title(), textX, yy + 14F, headScale, UltraUi.argb(Math.round(a * reveal), 0xFFFFFF), true);
            }

            // The wrapped rows fade in between 860 and 1280 ms. Each row is centred on textX, 10
            // units apart.
            int dim = UltraUi.argb(Math.round(a * ease((age - 860F) / 420F)), 0xD3D8E6);
            float lineY = yy + 16F + 10F * headScale;
            if ((dim >>> 24) > 4) {
                for (FormattedCharSequence row : o.under()) {
                    g.m_280649_(font, row, Math.round(textX - font.m_92724_(row) / 2F), Math.round(lineY), dim, false);
                    lineY += 10F;
                }
            }

            // A glint sweeping across the title once.
            float sweep = (age - 560F) / 560F;
            // The glint crosses the title's width once, between 560 and 1120 ms.
            if (sweep > 0F && sweep < 1F) {
                float sx = textX - headWide / 2F + headWide * sweep;
                float sh = 10F * headScale + 2F;
                UltraUi.horizontal(g, sx - 16F, yy + 12F, 16F, sh, UltraUi.argb(0, 0xFFFFFF), UltraUi.argb(Math.round(110F * visible), 0xFFFFFF));
                UltraUi.horizontal(g, sx, yy + 12F, 6F, sh, UltraUi.argb(Math.round(110F * visible), 0xFFFFFF), UltraUi.argb(0, 0xFFFFFF));
            }
        }

        // Pops the pose pushed before the pane transform.
        g.m_280168_().m_85849_();
    }

    private static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // dt is 0 on the first frame, and it is never negative if the clock steps back.
        long dt = lastFrame == 0L ? 0L : Math.max(0L, now - lastFrame);
        lastFrame = now;

        // lastFrame is already updated, so time spent without a world is not later counted as a
        // pause.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Any screen other than chat hides the plate and pauses its clock.
        boolean mute = mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen);
        if (mute) {
            if (current != null) {
                // Shifting shownAt by dt keeps hidden time out of the plate's age. Queued
                // notBefore and cardUntil times are not shifted.
                shownAt += dt;
            }
            return;
        }
        // Expiry uses the same duration() that draw's fade-out uses.
        if (current != null && now - shownAt >= duration(current.kind())) {
            current = null;
        }

        // Only the head is checked. Example: an invitation queued before a kind 10 holds the kind
        // 10 back for 4200 ms too.
        if (current == null && !PENDING.isEmpty() && PENDING.peekFirst().notBefore() <= now) {
            Entry head = PENDING.peekFirst();
            Domains.Domain d0 = Domains.of(head.universe());
            // While its card window lasts, a queued plate waits if its
            // layout would reach down into the reserved upper band.
            boolean keep = false;
            if (d0 != null && now < head.cardUntil()) {
                Layout nearby = arrange(mc.f_91062_, head, d0, g.m_280182_(), g.m_280206_());
                // The threshold matches the wishTop anchor less 2. Example: h=270 holds a plate
                // whose bottom passes 86.8. Once cardUntil passes, the entry is shown regardless.
                keep = nearby != null && nearby.bottom() > Math.max(64F, g.m_280206_() * 0.34F) - 5F;
            }
            if (!keep) {
                current = PENDING.pollFirst();
                shownAt = now;
                // Kinds 0 to 2 use the chime with 0.85, and all others the divine scene cue with
                // 1.0. Both pass 0.7 as the last argument.
                boolean human = current.kind() == 0
                        || current.kind() == 1
                        || current.kind() == 2;
                try {
                    CinemaSound.ui(
                            human ? UltraSounds.STAFF_CHIME : UltraSounds.SCENE_DIVINE,
                            human ? 0.85F : 1.0F, 0.7F);
                } catch (RuntimeException ignored) {
                    // a failed sound cue must not stop the plate
                }
            }
        }
        // When the HUD is hidden nothing is drawn, but unlike a muting screen the plate's clock
        // keeps running.
        if (current == null || com.cysator.client.hud.HudLayout.hidden()) {
            return;
        }

        Domains.Domain d = Domains.of(current.universe());
        // A plate whose domain is missing is dropped instead of retried every frame.
        if (d == null) {
            current = null;
            return;
        }

        Entry e = current;
        long age = now - shownAt;
        long life = duration(e.kind());
        // Layout is recomputed every frame, so resizes and HUD changes apply at once. With no room
        // the plate is not drawn, but its time still runs.
        Layout o = arrange(mc.f_91062_, e, d, g.m_280182_(), g.m_280206_());
        if (o == null) {
            return;
        }
        float y = o.top();
        // Report the space the plate occupies to the HUD layout.
        int floor = Math.round(o.bottom()) + 1;
        // The used band is reported only when the plate's top is within 48 of the HUD's top.
        if (y - com.cysator.client.hud.HudLayout.top() < 48F) {
            com.cysator.client.hud.HudLayout.used(floor);
        }
        com.cysator.client.hud.HudLayout.centreReach(
                Math.round(o.right()) + 3, floor + 1);
        final Layout layout = o;
        // The lambda captures final locals, so the draw sees this frame's layout and age.
        com.cysator.client.ui.UltraUi.batch(g, () -> draw(g, mc.f_91062_, d, layout, age, life));
    }

    /**
     * Where the plate would be placed, as {@code left, top, right, bottom,
     * scalePercent, lines}, or null when there is no domain or no room.
     * {@code herds} selects whether the live HUD layout limits are used.
     */
    public static int[] boxFor(int universe, int kind, int value, int w, int h, boolean herds) {
        // Builds a throwaway entry, so the queue and current plate are untouched. Example: scale
        // 0.79 is reported as 79.
        Domains.Domain d = Domains.of(universe);
        if (d == null) {
            return null;
        }
        Layout o = arrange(Minecraft.m_91087_().f_91062_,
                new Entry(universe, kind, value, 0L, 0L), d, w, h, herds);
        if (o == null) {
            return null;
        }
        return new int[]{
                (int) Math.floor(o.left()), (int) Math.floor(o.top()),
                (int) Math.ceil(o.right()), (int) Math.ceil(o.bottom()),
                Math.round(o.scale() * 100F), o.under().size()};
    }

    /** A copy of the health box the plate avoids, or null. */
    public static int[] healthBoxFor(int w) {
        // Cloned so callers cannot alter the preview box or a cached array.
        int[] h = healthHud(w);
        return h == null ? null : h.clone();
    }

    /**
     * notBefore is the earliest promotion time. cardUntil ends the window in which a colliding
     * layout holds the entry in the queue.
     */
    private record Entry(int universe, int kind, int value, long notBefore, long cardUntil) {
    }

    /**
     * width and height are unscaled, while centreX and top are in screen units. Example: width 250
     * at scale 0.8 around centreX 191 gives left 91 and right 291.
     */
    private record Layout(float scale, float centreX, float top, float width, float height,
                          Component title, float titleScale, Component tag, float tagScale,
                          List<FormattedCharSequence> under, float railLeft, float railRight) {
        float left() {
            return centreX - width * scale / 2F;
        }

        float right() {
            return centreX + width * scale / 2F;
        }

        float bottom() {
            return top + height * scale;
        }
    }
}
