/*
 * Shows a mentor's dialogue: a speech pane on the left and a column of page buttons on the right,
 * all driven by the one packet held in view. receive either swaps a new packet into an open screen
 * or opens a new one. Each swap or page change rebuilds the widgets through m_232761_, which lays
 * out the rail, picks the action row for the current page and records textBottom. Each frame then
 * measures drawSpeech without graphics, shrinks the speech until it fits above textBottom, and
 * draws it with the same call. Layout must therefore run before the first frame.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.kai.KaiMentors;
import com.cysator.kai.KaiService;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.KaiMentorS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The universe mentor: a speech pane (the mentor's name over their words)
 * beside a rail of pages — the greeting and oath offer, the lesson, the
 * duty, the universe they teach, and the farewell.
 *
 * <p>Built from one {@link KaiMentorS2CPacket}; {@link #receive} routes it
 * into the open screen or opens one.
 */
@OnlyIn(Dist.CLIENT)
public class KaiMentorScreen extends KaiPane {

    /**
     * The rail never offers PAGE_GREET, so the greeting shows only as the starting page or through
     * showForAudit, and drawSpeech handles it as the default case.
     */
    private static final int PAGE_GREET = 0;
    private static final int PAGE_TEACH = 1;
    private static final int PAGE_DUTY = 2;
    private static final int PAGE_UNIVERSE = 3;
    private static final int PAGE_FAREWELL = 4;

    /**
     * Layout and drawing both read it, so a new packet takes effect on the next rebuild and frame.
     */
    private KaiMentorS2CPacket view;
    /**
     * Kept across rebuilds and new packets: receive leaves the page alone, so a refreshed packet
     * redraws the same page.
     */
    private int page = PAGE_GREET;

    // Bounds of the speech pane.
    private int dx, dy, dw, dh;
    /** Where the fitted speech must stop, leaving room for any button row. */
    private int textBottom;

    public KaiMentorScreen(KaiMentorS2CPacket view) {
        // Tab -1 matches none of the KaiPane tab indices, so no tab counts as shown.
        super(Component.m_237115_("gui.cysator.kai.mentor.title"), -1);
        this.view = view;
    }

    /** Entry from the packet handler — refreshes the open mentor pane, or opens one. */
    public static void receive(KaiMentorS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        // With f_91074_ null, the packet is dropped and no screen opens.
        if (game.f_91074_ == null) return;
        // Reusing the open screen keeps its current page; only the data and widgets are renewed.
        if (game.f_91080_ instanceof KaiMentorScreen current) {
            current.view = packet;
            current.m_232761_();
        } else {
            game.m_91152_(new KaiMentorScreen(packet));
        }
    }

    /**
     * Opens the given page directly, clamped to the known pages, and
     * rebuilds the widgets so the rail reflects the new page.
     */
    public void showForAudit(int which) {
        // For example, which = 7 gives PAGE_FAREWELL and which = -3 gives PAGE_GREET.
        this.page = Math.max(PAGE_GREET, Math.min(PAGE_FAREWELL, which));
        m_232761_();
    }

    private Component mentor() {
        return KaiMentors.title(view.universe());
    }

    @Override
    protected Component sub() {
        // The frame's sub-line names this mentor instead of the player's rank and universe.
        return mentor();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Must run before anything reads left, top, w or h; a 430 by 232 request on a large host
        // keeps the panel at 430 by 232.
        place(430, 232);

        Component[] pages = {
                Component.m_237115_("gui.cysator.kai.mentor.teach"),
                Component.m_237115_("gui.cysator.kai.mentor.path"),
                Component.m_237115_("gui.cysator.kai.mentor.duty"),
                Component.m_237115_("gui.cysator.kai.mentor.universe"),
                Component.m_237115_("gui.cysator.kai.mentor.leave")
        };

        int railWidth = 90;
        // The rail is as wide as its longest label plus 18, at least 90, then capped at half the
        // panel less 20. With w = 430 the cap is 195, and a 90-wide rail puts railX at left + 328.
        for (Component page : pages) railWidth = Math.max(railWidth, UltraUi.width(f_96547_, page) + 18);
        railWidth = Math.min(railWidth, w / 2 - 20);
        int railX = left + w - 12 - railWidth;
        int railY = top + 40;
        // Page each rail button shows; -1 opens the main Kai screen instead.
        int[] rail = new int[]{PAGE_TEACH, -1, PAGE_DUTY, PAGE_UNIVERSE, PAGE_FAREWELL};
        for (int i = 0; i < pages.length; i++) {
            final int target = rail[i];
            final int index = i;
            // The OPEN entry never shows as selected and PAGE_GREET has no entry, so on the
            // greeting no rail button is highlighted.
            UltraUi.Look style = target < 0
                    ? UltraUi.Look.NORMAL
                    : (page == target ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL);
            UltraButton button = new UltraButton(railX, railY, railWidth, 20, pages[i], style, () -> {
                if (target < 0) {
                    KaiScreen.request(KaiService.Action.OPEN, 0L);
                } else if (target == PAGE_FAREWELL) {
                    page = PAGE_FAREWELL;
                    m_232761_();
                } else {
                    page = target;
                    m_232761_();
                }
            });
            // For a player who does not own this mentor, the first entry is locked with a reason:
            // the swear text when rank is zero or less, otherwise not_yours. The name passed is
            // the player's own universe, falling back to this mentor's universe when
            // KaiClient.universe() is 0.
            if (index == 0 && !view.own()) {
                button.locked(Component.m_237110_(
                        view.rank() <= 0 ? "gui.cysator.kai.mentor.teach_swear" : "gui.cysator.kai.mentor.not_yours",
                        KaiMentors.name(KaiClient.universe() == 0 ? view.universe() : KaiClient.universe())));
            }
            // The duty page is locked for anyone this mentor is not theirs.
            if (index == 2 && !view.own()) {
                button.locked(Component.m_237110_(
                        view.rank() <= 0 ? "gui.cysator.kai.mentor.teach_swear" : "gui.cysator.kai.mentor.not_yours",
                        KaiMentors.name(KaiClient.universe() == 0 ? view.universe() : KaiClient.universe())));
            }
            m_142416_(button);
            // Buttons are 20 tall on a 24 step, which leaves a 4-pixel gap between them.
            railY += 24;
        }

        // The speech pane keeps everything the rail does not take.
        dx = left + 12;
        dy = top + 40;
        // With railX = left + 328, the speech pane starts at left + 12 and is 308 wide; with h =
        // 232, dh is 232 - 82 = 150.
        dw = railX - 8 - dx;
        dh = h - 40 - 42;

        // addClose sets the inherited footerRight field. The local footerRight below shadows that
        // field and means the speech pane's right edge less 8, not the footer limit.
        addClose();
        int footerRight = dx + dw - 8;
        int leftX = dx + 8;
        // Action buttons sit in the pane's last 24 pixels.
        int buttonY = dy + dh - 24;
        int rows = 0;

        // At most one action row is built, chosen by page: the begin button for an untouched
        // lesson, the oath offer on the greeting for an unsworn player, or the duties link for the
        // mentor's owner.
        if (page == PAGE_TEACH && view.canTeach() && view.lessonState() == 0) {
            UltraButton begin = fitted(
                    Component.m_237115_("gui.cysator.kai.mentor.begin"),
                    footerRight - leftX, UltraUi.Look.ACCENT,
                    () -> KaiDeepClient.ask(10, 0L, view.lesson(), 0, ""));
            // fitted leaves the button at 0,0, so each button is moved here, right-aligned to the
            // local footerRight, before it is added.
            begin.m_264152_(footerRight - begin.m_5711_(), buttonY);
            m_142416_(begin);
            rows = 1;
        } else if (page == PAGE_GREET && view.rank() <= 0) {
            Component take = Component.m_237115_("gui.cysator.kai.mentor.accept");
            Component later = Component.m_237115_("gui.cysator.kai.mentor.later");
            UltraButton accept = fitted(take, footerRight - leftX, UltraUi.Look.ACCENT,
                    () -> KaiScreen.request(KaiService.Action.SWEAR, 0L));
            // While the offer is resting, the oath button says how long remains.
            if (view.offer() == 2) {
                accept.locked(Component.m_237110_("gui.cysator.kai.mentor.offer_rest", view.offerRest()));
            }
            // Later gets the width left after accept and a 4-pixel gap, never under 50. It is
            // placed 4 pixels left of accept, but never left of leftX.
            UltraButton lateR = fitted(later, Math.max(50, footerRight - leftX - accept.m_5711_() - 4),
                    UltraUi.Look.NORMAL, this::m_7379_);
            accept.m_264152_(footerRight - accept.m_5711_(), buttonY);
            lateR.m_264152_(Math.max(leftX, footerRight - accept.m_5711_() - 4 - lateR.m_5711_()), buttonY);
            m_142416_(accept);
            m_142416_(lateR);
            rows = 1;
        } else if (page == PAGE_DUTY && view.own()) {
            Component giving = Component.m_237115_("gui.cysator.kai.mentor.to_duties");
            UltraButton go = fitted(giving, footerRight - leftX, UltraUi.Look.NORMAL,
                    () -> KaiScreen.openPage(1));
            go.m_264152_(footerRight - go.m_5711_(), buttonY);
            m_142416_(go);
            rows = 1;
        }

        // Speech stops 6 above the pane bottom, plus 22 per action row. With dy = top + 40, dh =
        // 150 and one row, this is top + 162, which leaves 115 pixels below voiceTop.
        textBottom = dy + dh - 6 - rows * 22;
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partialTick) {
        m_280273_(g);
        // Pointer coordinates are converted into UI space before the scale is applied, and
        // drawFooter and super receive these converted values.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);
        frame(g, sub());

        UltraUi.inset(g, dx, dy, dw, dh);
        // The speech must not lose its tail to the buttons.
        // drawSpeech answers how tall the speech would be before drawing any of it,
        // so the pane can take a step smaller until the whole thing fits.
        int voiceX = dx + 8;
        int voiceTop = dy + 7;
        int voiceWide = dw - 16;
        int voiceRoom = textBottom - voiceTop;
        float voiceScale = 1.0f;
        // Each step measures at the width that fills voiceWide once scaled: for voiceWide 292 and
        // step 0.9, the text wraps at 324 and its height times 0.9 must fit voiceRoom. If no step
        // fits, the loop ends on 0.5 and the speech is drawn at half size anyway.
        for (float step : new float[]{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
            voiceScale = step;
            if (drawSpeech(null, (int) (voiceWide / step)) * step <= voiceRoom) break;
        }
        // Push and pop bracket the translate and scale, so the footer and widgets draw unscaled.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(voiceX, voiceTop, 0.0F);
        g.m_280168_().m_85841_(voiceScale, voiceScale, 1.0f);
        // Uses the same width as the last measurement, so the wrapped lines match what was
        // measured.
        drawSpeech(g, (int) (voiceWide / voiceScale));
        g.m_280168_().m_85849_();

        drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    /**
     * The mentor's speech, written top-down. Run with {@code g == null} it is
     * pure measurement — the identical call, so the height drawn can never
     * disagree with the height asked for.
     */
    private int drawSpeech(GuiGraphics g, int width) {
        String mentor = KaiMentors.name(view.universe());
        // header always returns 17, so the body starts 17 below the top whether or not anything is
        // drawn.
        int y = header(g, Component.m_237113_(mentor), width, false);

        switch (page) {
            case PAGE_TEACH -> {
                if (view.lesson() == 0) {
                    y = paragraph(g, Component.m_237110_(
                            "gui.cysator.kai.mentor.nothing_to_teach", mentor), width, y, BODY);
                    // In an arrow switch this break leaves the switch, skipping the lesson title,
                    // lines and drill.
                    break;
                }
                // Each lesson line advances by its wrapped height of 10 per line, plus 2 extra
                // pixels.
                y = paragraph(g,
                        Component.m_237115_("kai.cysator.lesson." + view.lesson() + ".name"),
                        width, y, 0xFFE0A8) + 2;
                for (Component line : view.lessonLines()) {
                    y = paragraph(g, line, width, y, BODY) + 2;
                }
                y = paragraph(g, view.drill(), width, y + 2, 0xFF20E0FF);
                // lessonState 1 adds the have-over-goal progress line and 2 adds the done line.
                // State 0 adds nothing here and is the only state that gets the begin button in
                // layout.
                if (view.lessonState() == 1) {
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.mentor.drill_progress",
                            view.lessonHave(), view.lessonGoal()), width, y + 2, 0xFFFFD35A);
                } else if (view.lessonState() == 2) {
                    y = paragraph(g, Component.m_237115_("gui.cysator.kai.mentor.drill_done"),
                            width, y + 2, 0xFF74F5A2);
                }
            }
            case PAGE_DUTY -> {
                y = paragraph(g, view.dutyText(), width, y, BODY);
                // The streak comes from KaiDeepClient rather than view; while that state is null,
                // the streak is left out, as is the balance on the universe page.
                KaiDeepS2CPacket deep = KaiDeepClient.state();
                if (deep != null && deep.streak() > 0) {
                    y = paragraph(g, Component.m_237110_(
                            "gui.cysator.kai.mentor.streak", deep.streak()), width, y + 4, 0xFFFFD35A);
                }
            }
            case PAGE_UNIVERSE -> {
                y = paragraph(g, view.about(), width, y, BODY) + 4;
                KaiDeepS2CPacket deep = KaiDeepClient.state();
                if (deep != null) {
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.mentor.balance",
                            Domains.name(view.universe()),
                            Component.m_237115_("balance.cysator.band." + KaiCreationScreen.bandKey(deep.band())),
                            deep.balance()), width, y, 0xFF20E0FF) + 2;
                }
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.mentor.teaches",
                        mentor, view.perkName()), width, y, 0xFFE0A8);
                y = paragraph(g, view.perkDesc(), width, y, 0xFF95A1B8);
            }
            // The farewell text is keyed by the universe number rather than carried in the packet.
            case PAGE_FAREWELL -> y = paragraph(g,
                    Component.m_237115_("kai.cysator.mentor." + view.universe() + ".farewell"),
                    width, y, BODY);
            // Covers PAGE_GREET: unsworn players see the oath offer naming the mentor and domain,
            // and sworn players see the mentor's advice.
            default -> {
                y = paragraph(g, view.greeting(), width, y, BODY) + 4;
                if (view.rank() <= 0) {
                    y = paragraph(g, Component.m_237110_(
                            "gui.cysator.kai.mentor.offer",
                            mentor, Domains.name(view.universe())), width, y, 0xFFE0A8);
                } else {
                    y = paragraph(g, view.advice(), width, y, 0xFF95A1B8);
                }
            }
        }
        return y;
    }

    @Override
    public void m_7379_() {
        // Closing clears the current screen entirely instead of returning to another Kai pane.
        Minecraft.m_91087_().m_91152_(null);
    }
}
