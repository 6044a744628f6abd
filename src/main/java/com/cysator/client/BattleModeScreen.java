/*
 * A screen where the player picks an opponent kind with two tabs and a fight mode with three
 * slanted panels. Drawing and hit testing both take positions from sideLeft, panelLeft and
 * panelWidth through a SelectorCanvas built when the screen initialises, so highlights match the
 * clickable areas. open() copies the roster lists and shows the screen, or messages the player
 * when the roster is empty. A tab click only flips againstPlayers, while a panel click hands the
 * npc id and roster to the lobby, the single-fight screen or the tournament setup. Nothing is
 * painted or clicked until the canvas exists.
 */
package com.cysator.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * <p>Picks the kind of fight: a duel, a team relay or a tournament, either
 * against the roster or against other players.</p>
 *
 * <p>The choice of opponent is a pair of tabs at the top; each mode is a
 * clickable panel that opens the matching screen.</p>
 */
public class BattleModeScreen extends Screen
{
    /** Which kind of opponent: other players, or the roster. */
    private boolean againstPlayers;

    /* ---------- geometry, in the design's own units ---------- */

    private static final float HEAD = 64f;

    /** The choice between the two kinds of opponent. */
    private static final float SIDE_TOP = 74f, SIDE_HEIGHT = 30f, SIDE_WIDTH = 150f, SIDE_LEAN = 8f;

    /**
     * Panels run from 118 to 444 units down, leaning 26 units, with 34-unit gaps between them.
     */
    private static final float PANEL_TOP = 118f, PANEL_HEIGHT = 326f, PANEL_LEAN = 26f, PANEL_GAP = 34f;

    /** Three panels across 960, from left to right. */
    private static final float MARGIN = 40f;

    private static final float BAR_TOP = 126f, BAR_HEIGHT = 30f, BAR_LEAN = 22.62f;
    /**
     * The picture spans 164 to 348 and the blurb 356 to 436, both inside a panel that ends at 444.
     */
    private static final float PICTURE_TOP = 164f, PICTURE_HEIGHT = 184f;
    private static final float BLURB_TOP = 356f, BLURB_HEIGHT = 80f;
    /**
     * The hint sits below the panels' foot at 444.
     */
    private static final float HINT_TOP = 464f;

    /**
     * An alpha of f0 leaves the backdrop gradient slightly see-through.
     */
    private static final int NIGHT_TOP = 0xf00a1024, NIGHT_BOTTOM = 0xf0060a16;
    private static final int ORANGE = 0xffff8a1e, ORANGE_DEEP = 0xffc4520a;
    private static final int GOLD = 0xffffc93c;

    private static final int BLUE_DEEP = 0xff0c1b44;

    private static final int WHITE = 0xfff4f4f4, PALE = 0xff8fa0b8, DIM = 0xff55637a, DARK = 0xff201000;

    /**
     * A faint white, with alpha 0x18, for the speed lines over the header.
     */
    private static final int SHEEN = 0x18ffffff;

    /**
     * Null until the screen initialises; paint and the click handler both check it.
     */
    private SelectorCanvas canvas;

    /** Advances every frame and drives the animation of the mode marks. */
    private float pulse;

    /**
     * These three are passed on untouched to the next screens; open() gives this screen its own
     * copies.
     */
    private final String npcId;
    private final List<String> fighters;
    private final List<Long> powers;

    /**
     * Private, so screens are made only through open().
     */
    private BattleModeScreen(String npcId, List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Battle"));
        this.npcId = npcId;
        this.fighters = fighters;
        this.powers = powers;
    }

    /** Opens it. With an empty roster it tells the player instead. */
    public static void open(String npcId, List<String> fighters, List<Long> powers)
    {
        Minecraft game=Minecraft.m_91087_();

        // With an empty roster no screen opens, and the message is sent only if a player exists.
        if(fighters.isEmpty()){
            if(game.f_91074_!=null)
                game.f_91074_.m_5661_(Component.m_237115_("message.cysator.sparring.nobody"), false);
        }else
            game.m_91152_(new BattleModeScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(powers)));
    }

    @Override
    protected void m_7856_()
    {
        // Rebuilt from the current screen size each time this runs, so the design units follow the
        // window.
        canvas=new SelectorCanvas(this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_7043_() { return false; }

    /* =====================  test access  ===================== */

    /** Forces the opponent side for the layout audit. */
    public void showForAudit(final boolean players) { againstPlayers = players; }

    /* =====================  layout  ===================== */

    /** The width of a panel. */
    private float panelWidth()
    {
        // Fixed at 262 units: three panels plus two 34-unit gaps span 854, from 40 to 894.
        return 262f;
    }

    /** The left edge of a panel. */
    private float panelLeft(final int index)
    {
        // Panel 2 starts at 40 + 2 × (262 + 34) = 632.
        return MARGIN + index * (panelWidth() + PANEL_GAP);
    }

    /** The slant at height {@code y} of a panel: zero at the foot, the full lean at the head. */
    private static float edge(final float y)
    {
        // Gives 26 at y 118 and 0 at y 444; at the picture's foot, y 348, 26 × (1 − 230/326) ≈
        // 7.66.
        return PANEL_LEAN * (1f - (y - PANEL_TOP) / PANEL_HEIGHT);
    }

    /* =====================  paint  ===================== */

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick)
    {
        this.m_280273_(graphics);

        // Only the background is drawn until the canvas exists.
        if (canvas != null) {
            paint(graphics, mouseX, mouseY);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The composition in the design's own units.
     */
    void paint(final GuiGraphics graphics, final int mouseX, final int mouseY)
    {
        // Grows by 0.04 per paint call with no bound, so the marks' animation speed follows the
        // frame rate.
        pulse += 0.04f;

        // The layers are drawn back to front: backdrop, header band, title plate, tabs, panels,
        // hint.
        canvas.gradient(graphics, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);

        // header band
        canvas.gradient(graphics, 0, 0, 960, 64, 0xff1b3a8c, BLUE_DEEP);

        canvas.speedLines(graphics, 0, 0, 960, 64, SHEEN);

        // The title plate and the onPlate call below use the same rectangle and lean, so the word
        // sits on the plate.
        canvas.slant(graphics, 28, 12, 300, 40, 22f, ORANGE, ORANGE_DEEP);

        canvas.rule(graphics, 60, 4f);
        canvas.onPlate(graphics, this.f_96547_, "BATTLE", 28, 12, 300, 40, 22f, 26f, DARK, 0);

        canvas.line(graphics, this.f_96547_, "WORLD MARTIAL ARTS TOURNAMENT",
                928, canvas.middleOf(0, 60, 9), 540, GOLD, 2);

        drawSides(graphics, mouseX, mouseY);

        // Panel order follows the Mode declaration, the same as in the click loop: DUEL left, TEAM
        // middle, TOURNAMENT right.
        final Mode[] modes = Mode.values();
        for (int index = 0; index < modes.length; index++) {
            drawPanel(graphics, modes[index], panelLeft(index), mouseX, mouseY);
        }

        // The hint's text follows the chosen opponent; it is centred at 480, half the 960-unit
        // design width.
        canvas.paragraph(graphics, this.f_96547_,
            againstPlayers
                    ? "Against other players. Open one and wait, or take one already waiting."
                    : "Against the roster. Pick who you face.",
            480, HINT_TOP, 860, canvas.lineUnits() * 2.2f, PALE, false);
    }

    /**
     * The left edge of a side tab, for the drawing and the hit test to agree on.
     *
     * <p>The second one starts past the first one's width plus its lean.</p>
     */
    private static float sideLeft(final boolean players)
    {
        // The roster tab starts at 40 and the players tab at 40 + 158 = 198.
        return MARGIN + (players ? 150f + SIDE_LEAN : 0f);
    }

    /**
     * The two opponent tabs, and a breadcrumb on the right showing which is chosen.
     */
    private void drawSides(final GuiGraphics graphics, final int mouseX, final int mouseY)
    {
        for (int index = 0; index < 2; index++) {
            final boolean players = index == 1;
            final float x = sideLeft(players);
            // Exactly one of the two tabs is chosen at a time.
            final boolean chosen = players == againstPlayers;
            // The same rectangle the click handler tests, so the hover colour matches the
            // clickable area.
            final boolean under = canvas.in(mouseX, mouseY, x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT);

            // Colour priority: chosen is gold, otherwise hover is lighter blue, otherwise deep
            // blue.
            canvas.slant(graphics, x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT, SIDE_LEAN, chosen
                    ? GOLD : (under ? 0xff1b3a8c : BLUE_DEEP), chosen ? ORANGE_DEEP : NIGHT_TOP);
            canvas.onPlate(graphics, this.f_96547_, players ? "VS PLAYERS" : "VS THE ROSTER",
                    x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT, SIDE_LEAN, 10f,
                    chosen ? DARK : (under ? WHITE : PALE), 1);
        }

        // 198 + 150 + 8 + 16 = 372: the breadcrumb's left limit, 16 units past the players tab.
        final float dest = sideLeft(true) + SIDE_WIDTH + SIDE_LEAN + 16f;

        // Anchored at 920 with 920 − 372 = 548 units of room, which keeps the breadcrumb clear of
        // the tabs.
        canvas.line(graphics, this.f_96547_, "ARENA  >  " + (againstPlayers ? "PLAYERS" : "ROSTER"),
                MARGIN + 880, canvas.middleOf(SIDE_TOP, SIDE_HEIGHT, 9), MARGIN + 880 - dest,
                DIM, 2);
    }

    private void drawPanel(final GuiGraphics graphics, final Mode mode, final float left,
                           final int mouseX, final int mouseY)
    {
        final float wide = this.panelWidth();
        // The hover test uses the panel's bounding rectangle, the same one the click handler
        // tests.
        final boolean under = canvas.in(mouseX, mouseY, left, PANEL_TOP, wide, PANEL_HEIGHT);

        canvas.slant(graphics, left, PANEL_TOP, wide, PANEL_HEIGHT,
                PANEL_LEAN, under ? GOLD : ORANGE, ORANGE_DEEP);

        /* the picture: a dark opening with the mode's mark standing in it */

        // The opening follows the panel's lean over its own height, and starts
        // where the panel's edge is at the opening's foot.
        final float inset = 6f, pictureW = wide - 2 * inset;
        // The lean is scaled by the height ratio so the opening's sides stay parallel to the
        // panel's: 26 × 184 / 326 ≈ 14.67.
        final float pictureSlant = PANEL_LEAN * PICTURE_HEIGHT / PANEL_HEIGHT;
        // For panel 0 this is 40 + 6 + 7.66 ≈ 53.66; the opening is 250 units wide.
        final float pictureLeft = left + inset + edge(PICTURE_TOP + PICTURE_HEIGHT);

        canvas.slant(graphics, pictureLeft, PICTURE_TOP, pictureW,
                PICTURE_HEIGHT, pictureSlant, NIGHT_TOP, NIGHT_BOTTOM);

        // The mark sits in the middle of the slanted opening.
        final float markX = pictureLeft + pictureW / 2f + pictureSlant / 2f;
        // markX adds half the opening's slant to reach its middle at mid-height, and 164 + 92 puts
        // the centre at y 256.
        final float markY = PICTURE_TOP + PICTURE_HEIGHT / 2f;

        // min(184 × 0.36, 250 × 0.30) = min(66.24, 75) = 66.24, so the height limits the mark.
        final float radius = Math.min(PICTURE_HEIGHT * 0.36f, pictureW * 0.30f);

        // ArenaMarks takes pixels, so the centre is converted through px and py and the radius is
        // scaled; hover and pulse drive its animation.
        ArenaMarks.draw(graphics, mode.mark, canvas.px(markX), canvas.py(markY),
                radius * canvas.scale(), under, this.pulse);

        /* the name bar */

        canvas.slant(graphics, left + 8f, BAR_TOP, wide - 16f, BAR_HEIGHT,
                BAR_LEAN, NIGHT_TOP, NIGHT_BOTTOM);
        // The title is drawn on the same rectangle and lean as the bar, inset 8 units on each
        // side.
        canvas.onPlate(graphics, this.f_96547_, mode.title,
                left + 8f, BAR_TOP, wide - 16f, BAR_HEIGHT, BAR_LEAN, 16f, GOLD, 1);

        /* the description, kept in the lower part of the panel */

        canvas.paragraph(graphics, this.f_96547_, mode.blurb(againstPlayers),
                left + wide / 2f, BLURB_TOP, wide - 30f, BLURB_HEIGHT, WHITE, true,
                PANEL_TOP, PANEL_HEIGHT, PANEL_LEAN);
    }

    /* =====================  input  ===================== */

    /**
     * <p>A click on a side tab switches the opponent; a click on a panel opens
     * the lobby, the single fight or the tournament setup for that mode.</p>
     */
    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button)
    {
        // Before the screen initialises no click is handled.
        if (canvas == null) return false;

        // Tabs are tested first; they end at 104 and panels start at 118, so the two never
        // overlap.
        for (int index = 0; index < 2; index++) {
            final boolean players = index == 1;

            // A tab click only switches the opponent and consumes the click; nothing opens.
            if (canvas.in(mouseX, mouseY, sideLeft(players), SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT)) {
                againstPlayers = players;

                return true;
            }
        }

        final Mode[] modes = Mode.values();

        for (int index = 0; index < modes.length; index++) {
            if (canvas.in(mouseX, mouseY, panelLeft(index), PANEL_TOP, this.panelWidth(), PANEL_HEIGHT)) {
                if (againstPlayers) {
                    // Against players the mode maps to the lobby mode of the same name, with DUEL
                    // reached through default.
                    final ArenaLobbyScreen.Mode lobby=switch (modes[index]){
                        case TEAM->ArenaLobbyScreen.Mode.TEAM;
                        case TOURNAMENT->ArenaLobbyScreen.Mode.TOURNAMENT;
                        default->ArenaLobbyScreen.Mode.DUEL;
                    };
                    ArenaLobbyScreen.open(lobby);
                } else{
                    // Against the roster DUEL opens a single fight, while TEAM and TOURNAMENT both
                    // open the tournament setup with the same arguments.
                    if(modes[index]==Mode.DUEL)
                        ArenaPveScreen.open(npcId,fighters,powers);
                    else{
                        // Only that one npc id gives TOURNAMENT_OF_POWER; any other, null included
                        // since equals is called on the literal, gives TENKAICHI.
                        final String kind="saga_gp_daishinkan".equals(npcId) ? "TOURNAMENT_OF_POWER" : "TENKAICHI";
                        TournamentSetupScreen.open(npcId, kind, fighters, powers);
                    }
                }
                // At most one screen opens per click, and the click is consumed.
                return true;
            }
        }

        // Clicks outside the tabs and panels fall through to the default handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Lets the chat and command keys open chat over this screen.
     */
    @Override
    public boolean m_7933_(final int key, final int scan, final int modifiers)
    {
        // The first mapping opens an empty chat and the second opens one prefilled with "/", as
        // the method's comment describes.
        if (this.f_96541_!=null && this.f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            this.f_96541_.m_91152_(new ChatScreen(""));

            return true;
        }

        if (this.f_96541_!=null && this.f_96541_.f_91066_.f_92100_.m_90832_(key, scan)) {
            this.f_96541_.m_91152_(new ChatScreen("/"));

            return true;
        }

        // All other keys get the default handling.
        return super.m_7933_(key, scan, modifiers);
    }

    /* =====================  the modes  ===================== */

    private enum Mode
    {
        /**
         * The number is the ArenaMarks glyph for the panel; the two strings are the roster and
         * player blurbs, in that order.
         */
        DUEL("1 vs 1", 1,
                "One fight against the roster.",
                "One fight against another player."),
        TEAM("TEAM RELAY", 2,
                "Two sides take turns. The winner stays in.",
                "Two sides of players take turns. The winner stays in."),
        TOURNAMENT("TOURNAMENT", 3,
                "A knockout draw. One fight at a time.",
                "A server event. People sign up; an operator draws it.");

        private final String title;
        /** Which {@link ArenaMarks} glyph stands on this card. */
        private final int mark;
        private final String againstTheRoster;
        private final String againstPlayers;

        Mode(final String title, final int mark, final String againstTheRoster, final String againstPlayers)
        {
            this.title = title;
            this.mark = mark;
            this.againstTheRoster = againstTheRoster;
            this.againstPlayers = againstPlayers;
        }

        /**
         * true returns the text for fights against players, false the text for fights against the
         * roster.
         */
        String blurb(final boolean players)
        {
            return players ? this.againstPlayers : this.againstTheRoster;
        }
    }
}
