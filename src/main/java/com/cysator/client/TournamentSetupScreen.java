/*
 * Lets the player build a tournament field on the client and hand it to the server. The
 * constructor groups the offered fighters by era through the roster and catalog. Each frame, paint
 * redraws the banner, era tabs, paged list, field slots, option tiles and start button. The click
 * handler tests the same rectangles in a fixed order and edits the shared state: the entered list,
 * each entrant's side, the era, page, power mode, team count and whether the player joins. start
 * turns that state into parallel name and side lists for SparkingNetwork, and the canvas must
 * exist before anything draws or takes a click.
 */
package com.cysator.client;

import com.cysator.battlepower.BattlePowerText;
import com.cysator.divine.SparkingNetwork;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tournament picker: choose the fighters of the field, the power mode,
 * whether you fight yourself and whether there are two teams, then ask the
 * server to start the tournament.
 */
public class TournamentSetupScreen extends Screen {

    // Layout, in canvas units.
    private static final float HEAD = 52F;
    private static final float TAB_TOP = 62F;
    private static final float TAB_HEIGHT = 22F;

    /**
     * Families shown per list page; row r of page p is family p * 11 + r in both drawing and hit
     * tests.
     */
    private static final int ROWS = 11;
    private static final float LIST_LEFT = 28F;
    private static final float LIST_TOP = 92F;
    private static final float LIST_WIDTH = 380F;
    private static final float ROW_STEP = 26F;
    private static final float ROW_HEIGHT = 23F;
    private static final float ROW_LEAN = 6F;

    private static final float PAGE_TOP = 386F;
    private static final float PAGE_HEIGHT = 24F;
    private static final float PAGE_BUTTON = 44F;

    private static final float FIELD_LEFT = 448F;
    private static final float FIELD_TOP = 92F;
    private static final float FIELD_WIDTH = 232F;
    private static final float FIELD_STEP = 244F;
    private static final float SLOT_STEP = 28F;
    private static final float SLOT_HEIGHT = 24F;
    /**
     * Slots per field column; with MOST at 16 the field lays out as two columns of eight,
     * FIELD_STEP apart.
     */
    private static final int FIELD_ROWS = 8;

    private static final float SPAN = 476F;
    private static final float POWER_TOP = 328F;
    private static final float TOOL_TOP = 362F;
    private static final float TOOL_STEP = 32F;
    private static final float TOOL_HEIGHT = 26F;
    private static final float START_TOP = 432F;
    private static final float START_HEIGHT = 40F;
    private static final float START_LEAN = 12F;
    private static final float HINT_TOP = 488F;

    /**
     * Cap on the whole field, the player's own slot included while joinSelf is set, so at most 15
     * fighters can be entered while the player fights.
     */
    private static final int MOST = 16;

    private static final int NIGHT_TOP = -267775964;
    private static final int NIGHT_BOTTOM = -268039658;
    private static final int ORANGE = -30178;
    private static final int ORANGE_DEEP = -3911158;
    private static final int GOLD = -14020;
    private static final int BLUE = -14992756;
    private static final int BLUE_DEEP = -15983804;
    private static final int WHITE = -723724;
    private static final int PALE = -7364424;
    private static final int DIM = -11181190;
    private static final int RED = -2076078;
    private static final int DARK = -14675968;
    private static final int SHEEN = 0x18FFFFFF;

    private final String npcId;
    private final String kind;
    /**
     * Power of each offered fighter by id; a fighter without a matching power value is stored with
     * 0, which shows as "?" and keeps it out of fill.
     */
    private final Map<String, Long> powers = new HashMap<>();
    /**
     * Families per era name as SparringCatalog.sortInto returns them; eras holds its keys so a tab
     * can be picked by index.
     */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    private final List<String> eras = new ArrayList<>();
    /**
     * Entrants in the order they were added; that order sets their slot in the field and is the
     * order sent to the server.
     */
    private final List<String> entered = new ArrayList<>();
    /**
     * Side index per entrant, 0 or 1; always 0 while teams is 1.
     */
    private final Map<String, Integer> sides = new HashMap<>();

    private SelectorCanvas canvas;
    private int era;
    private int page;
    /**
     * Index into the current era's families of the row last clicked, or -1 after a tab change; it
     * only changes how the row is drawn.
     */
    private int character = -1;
    private TournamentPower mode = TournamentPower.EVEN;
    private boolean joinSelf = true;
    /**
     * Either 1 or 2; the team tool flips between them.
     */
    private int teams = 1;

    /**
     * Hint for whatever the mouse is over, rebuilt on every paint and shown along the bottom.
     */
    private String hover = "";

    private TournamentSetupScreen(String npcId, String kind,
                                  List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Tournament"));
        this.npcId = npcId;
        this.kind = kind;
        for (int i = 0; i < fighters.size(); i++) {
            // Fighters and powers pair up by index; a shorter powers list leaves the rest at 0,
            // and a repeated fighter id keeps the last power given for it.
            this.powers.put(fighters.get(i), i < powers.size() ? powers.get(i) : 0L);
        }
        // The LinkedHashMap keeps the eras in the order the roster gives them, each cut down to
        // fighters this screen was offered; eras left with none are dropped, so no empty tab
        // appears.
        Map<String, List<String>> offered = new LinkedHashMap<>();
        TournamentRoster.eras().forEach((name, all) -> {
            List<String> mine = new ArrayList<>();
            for (String one : all) {
                if (this.powers.containsKey(one)) {
                    mine.add(one);
                }
            }
            if (!mine.isEmpty()) {
                offered.put(name, mine);
            }
        });
        this.byEra = SparringCatalog.sortInto(offered);
        this.eras.addAll(byEra.keySet());
    }

    /**
     * Open the picker for the given fighters and their power. With no
     * fighters at all it tells the player so instead of opening.
     */
    public static void open(String npcId, String kind,
                            List<String> fighters, List<Long> powers) {
        Minecraft game = Minecraft.m_91087_();
        // The lists are copied below, but the constructor keeps neither; what it needs goes into
        // powers and byEra.
        if (fighters.isEmpty()) {
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(
                        Component.m_237115_("message.cysator.sparring.nobody"), false);
            }
            return;
        }
        game.m_91152_(new TournamentSetupScreen(
                npcId, kind, new ArrayList<>(fighters), new ArrayList<>(powers)));
    }

    /**
     * paint and the click handler both return early until this has run, since every rectangle is
     * measured through the canvas.
     */
    @Override
    protected void m_7856_() {
        // Built anew whenever the screen is sized.
        this.canvas = new SelectorCanvas(this.f_96543_, this.f_96544_);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Sets the picker up with an optional filled field and two sides, for
     * checking how it renders.
     */
    public void showForAudit(boolean filled, boolean twoTeams) {
        // teams is set after clearing and before filling, so fill's entrants get sides from the
        // new count: with two teams they alternate 1, 0, 1 and so on.
        clear();
        teams = twoTeams ? 2 : 1;
        if (filled) {
            fill(8);
        }
    }

    private boolean isTop() {
        // Only this kind string changes the banner title; the kind itself is passed to the server
        // unchanged either way.
        return "TOURNAMENT_OF_POWER".equals(kind);
    }

    // === The field being chosen ===

    private List<SparringCatalog.Family> characters() {
        // An era index past the end, as when no era had any offered fighter, yields an empty list
        // instead of failing.
        return era < eras.size() ? byEra.get(eras.get(era)) : List.of();
    }

    private int pages() {
        // Rounds up and never goes below one: 23 families make (23 + 10) / 11 = 3 pages, and 0
        // families still make 1.
        return Math.max(1, (characters().size() + ROWS - 1) / ROWS);
    }

    /** Everybody you would send in, counting yourself. */
    private int fieldSize() {
        return entered.size() + (joinSelf ? 1 : 0);
    }

    private void enter(String fighter) {
        // Duplicates are ignored, and so is every entry once the field, the player included, holds
        // 16.
        if (entered.contains(fighter) || fieldSize() >= MOST) {
            return;
        }
        entered.add(fighter);
        // The side comes from the size after adding, so with two teams the first entrant gets 1,
        // the second 0, the third 1; removing someone later does not rebalance the rest.
        sides.put(fighter, teams > 1 ? entered.size() % teams : 0);
    }

    private void remove(String fighter) {
        entered.remove(fighter);
        sides.remove(fighter);
    }

    /** Fill the field to {@code upTo}, around what is already in it. */
    private void fill(int upTo) {
        // The pool takes every fighter of every family in the current era, not only the first one
        // a row shows, and skips those already entered or with no known power.
        List<String> pool = new ArrayList<>();
        for (SparringCatalog.Family family : characters()) {
            for (String one : family.fighters()) {
                if (!entered.contains(one) && powers.getOrDefault(one, 0L) > 0L) {
                    pool.add(one);
                }
            }
        }
        // The anchor is the strongest entrant's power; while nobody with power is entered it stays
        // 0 and the pool is shuffled instead.
        long around = 0L;
        for (String one : entered) {
            around = Math.max(around, powers.getOrDefault(one, 0L));
        }
        long anchor = around;
        if (anchor > 0L) {
            // Closest power first: with an anchor of 1000, fighters at 900, 1200 and 5000 sort by
            // distances 100, 200 and 4000. The sort is stable, so ties keep catalog order.
            pool.sort((a, b) -> Long.compare(
                    Math.abs(powers.getOrDefault(a, 0L) - anchor),
                    Math.abs(powers.getOrDefault(b, 0L) - anchor)));
        } else {
            Collections.shuffle(pool);
        }
        for (String one : pool) {
            // upTo counts the player's own slot too, so fill(8) with joinSelf set stops at seven
            // entrants.
            if (fieldSize() >= Math.min(upTo, MOST)) {
                break;
            }
            enter(one);
        }
    }

    private void clear() {
        entered.clear();
        sides.clear();
    }

    // === Opening the bell ===

    private void start() {
        // The player counts toward the two needed, so the player plus one entrant is enough; below
        // that the click does nothing.
        if (fieldSize() < 2) {
            return;
        }
        // order runs parallel to entered: element i is the side index of entrant i.
        List<Integer> order = new ArrayList<>();
        for (String one : entered) {
            order.add(sides.getOrDefault(one, 0));
        }
        List<String> names = new ArrayList<>();
        // One name per side: "Team 1" and "Team 2" with two teams, otherwise a single empty name.
        for (int i = 0; i < Math.max(1, teams); i++) {
            names.add(teams > 1 ? "Team " + (i + 1) : "");
        }
        // The power mode goes out as the enum constant's name; m_7379_ is only reached after the
        // request has been handed over.
        SparkingNetwork.startTournament(kind, joinSelf, mode.name(),
                names, new ArrayList<>(entered), order);
        m_7379_();
    }

    // === Drawing ===

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float subImage) {
        m_280273_(g);
        // Rendering before the screen is sized keeps the m_280273_ call but skips everything drawn
        // through the canvas.
        if (canvas == null) {
            return;
        }
        paint(g, mx, my);
        super.m_88315_(g, mx, my, subImage);
    }

    void paint(GuiGraphics g, int mx, int my) {
        // Cleared first so a hint shows only while something is under the mouse; each draw step
        // may set it, and since they run in this order a later one wins.
        hover = "";
        // The backdrop covers 960 by 540 canvas units, the space all the layout constants are
        // given in.
        canvas.gradient(g, 0F, 0F, 960F, 540F,
                NIGHT_TOP, NIGHT_BOTTOM);

        drawBanner(g);
        EraTabs.draw(g, canvas, f_96547_, eras, era, LIST_LEFT, TAB_TOP, TAB_HEIGHT,
                LIST_WIDTH, mx, my);
        drawList(g, mx, my);
        drawField(g, mx, my);
        drawTools(g, mx, my);
        drawStart(g, mx, my);

        // With nothing under the mouse the standing instruction shows, drawn in DIM rather than
        // PALE.
        String said = hover.isEmpty()
                ? "Click a name to enter it. Click an entrant to take him out again."
                : hover;
        canvas.paragraph(g, f_96547_, said, 480F,
                HINT_TOP, 880F, canvas.lineUnits() * 2.2F,
                hover.isEmpty()
                        ? DIM : PALE, false);
    }

    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0F, 0F, 960F, HEAD,
                BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0F, 0F, 960F, HEAD, SHEEN);
        canvas.slant(g, 20F, 8F, 400F, 34F, 18F,
                ORANGE, ORANGE_DEEP);
        canvas.rule(g, HEAD - 3F, 3F);
        canvas.onPlate(g, f_96547_, isTop() ? "TOURNAMENT OF POWER" : "WORLD MARTIAL ARTS TOURNAMENT",
                20F, 8F, 400F, 34F, 18F, 22F, DARK, 0);
        // The counter includes the player's own slot and turns GOLD once the field is large enough
        // to start.
        canvas.line(g, f_96547_, fieldSize() + " / " + MOST + " ENTERED", 932F,
                canvas.middleOf(0F, HEAD - 3F, 9), 470F,
                fieldSize() >= 2 ? GOLD : PALE, 2);
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            SparringCatalog.Family family = all.get(index);
            // A row stands for its family's first fighter only: its power and whether it counts as
            // entered both come from that one, so a family whose other members were entered by
            // fill still looks unentered.
            String first = family.fighters().isEmpty() ? null : family.fighters().get(0);
            boolean in = first != null && entered.contains(first);
            float y = LIST_TOP + row * ROW_STEP;
            boolean here = index == character;
            boolean under = canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT);

            // Entered wins over selected, and selected over hovered, when picking the row's look.
            int face = in ? ORANGE_DEEP
                    : here ? ORANGE
                    : under ? BLUE
                    : BLUE_DEEP;
            canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT, ROW_LEAN,
                    face, in ? 0xFF6A2A05 : here ? ORANGE_DEEP : NIGHT_TOP);

            long power = first == null ? 0L : powers.getOrDefault(first, 0L);
            canvas.pair(g, f_96547_, SparringCatalog.prettify(family.id()),
                    power > 0L ? BattlePowerText.of(power) : "?",
                    LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT, ROW_LEAN, 16F,
                    here && !in ? DARK
                            : in ? GOLD : WHITE,
                    here && !in ? 0xFF402000
                            : in ? GOLD : PALE);

            if (under) {
                hover = in ? "Entered. Click to take him out again." : "Click to enter him.";
            }
        }
        // Drawn only when the current era has no families, which also covers an era index past the
        // last one.
        if (all.isEmpty()) {
            canvas.empty(g, f_96547_, LIST_LEFT, LIST_TOP, LIST_WIDTH, ROWS * ROW_STEP, 4,
                    "NOBODY HERE", "This era has nobody you can enter yet.", "");
        }
        drawPager(g, mx, my);
    }

    private void drawPager(GuiGraphics g, int mx, int my) {
        // With a single page no pager is drawn, and clickedPager ignores that area as well.
        if (pages() <= 1) {
            return;
        }
        // The next button sits flush with the list's right edge; the page count fills the space
        // between the two buttons.
        float next = LIST_LEFT + LIST_WIDTH - PAGE_BUTTON;
        boolean overBack = canvas.in(mx, my, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT);
        boolean overNext = canvas.in(mx, my, next, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT);
        canvas.slant(g, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4F,
                overBack ? ORANGE : BLUE,
                overBack ? ORANGE_DEEP : BLUE_DEEP);
        canvas.slant(g, next, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4F,
                overNext ? ORANGE : BLUE,
                overNext ? ORANGE_DEEP : BLUE_DEEP);
        canvas.onPlate(g, f_96547_, "<", LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4F, 6F,
                overBack ? DARK : WHITE, 1);
        canvas.onPlate(g, f_96547_, ">", next, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4F, 6F,
                overNext ? DARK : WHITE, 1);
        canvas.onPlate(g, f_96547_, (page + 1) + " / " + pages(),
                LIST_LEFT + PAGE_BUTTON, PAGE_TOP,
                LIST_WIDTH - PAGE_BUTTON * 2F, PAGE_HEIGHT, 0F, 10F,
                PALE, 1);
    }

    private float fieldSlotLeft(int index) {
        // Slots run down a column first: index 9 gives column 1 and row 1, so x = 448 + 244 = 692
        // and y = 92 + 28 = 120.
        return FIELD_LEFT + (index / FIELD_ROWS) * FIELD_STEP;
    }

    private float fieldSlotTop(int index) {
        return FIELD_TOP + (index % FIELD_ROWS) * SLOT_STEP;
    }

    private void drawField(GuiGraphics g, int mx, int my) {
        int at = 0;
        // A joining player takes slot 0 and every entrant moves down one slot; clickedField makes
        // the same shift.
        if (joinSelf) {
            // Falls back to "YOU" when there is no game or player to take a name from.
            String me = f_96541_ != null && f_96541_.f_91074_ != null
                    ? f_96541_.f_91074_.m_36316_().getName() : "YOU";
            canvas.slant(g, fieldSlotLeft(0), fieldSlotTop(0), FIELD_WIDTH, SLOT_HEIGHT,
                    6F, GOLD, ORANGE_DEEP);
            canvas.pair(g, f_96547_, me, "YOU",
                    fieldSlotLeft(0), fieldSlotTop(0), FIELD_WIDTH, SLOT_HEIGHT, 6F, 14F,
                    DARK, 0xFF402000);
            at = 1;
        }

        // Entrants start at the slot after the player's and never pass slot 15.
        for (int i = 0; i < entered.size() && at < MOST; i++, at++) {
            String who = entered.get(i);
            float x = fieldSlotLeft(at);
            float y = fieldSlotTop(at);
            boolean under = canvas.in(mx, my, x, y, FIELD_WIDTH, SLOT_HEIGHT);

            int side = sides.getOrDefault(who, 0);
            canvas.slant(g, x, y, FIELD_WIDTH, SLOT_HEIGHT, 6F,
                    under ? RED
                            : side == 1 ? BLUE : BLUE_DEEP,
                    under ? 0xFF6A1010 : NIGHT_TOP);

            // The right-hand text reads "remove" under the mouse, else the side as T1 or T2 with
            // two teams, else the entrant's power.
            canvas.pair(g, f_96547_, FighterModels.nameOf(who).getString(),
                    under ? "remove"
                            : teams > 1 ? "T" + (side + 1)
                            : BattlePowerText.of(powers.getOrDefault(who, 0L)),
                    x, y, FIELD_WIDTH, SLOT_HEIGHT, 6F, 14F,
                    under ? WHITE : PALE,
                    under ? WHITE
                            : teams > 1 ? side == 1 ? GOLD : ORANGE
                            : DIM);

            if (under) {
                hover = "Click to take him out of the field.";
            }
        }

        // Every free slot up to 16 gets an outlined, numbered box, and only the first free one
        // carries the prompt.
        for (boolean first = true; at < MOST; at++, first = false) {
            float x = fieldSlotLeft(at);
            float y = fieldSlotTop(at);
            canvas.outline(g, x, y, FIELD_WIDTH, SLOT_HEIGHT, 0x22FFFFFF);
            canvas.onPlate(g, f_96547_, String.valueOf(at + 1),
                    x, y, FIELD_WIDTH, SLOT_HEIGHT, 0F, 12F, 0xFF46506A, 0);
            if (first) {
                canvas.onPlate(g, f_96547_, "free - pick a name",
                        x + 30F, y, FIELD_WIDTH - 30F, SLOT_HEIGHT, 0F, 8F,
                        0xFF5E6A88, 1);
            }
        }
    }

    private float powerTile() {
        // Mode tiles share SPAN with 6-unit gaps; the exhaustive switch in drawTools means three
        // modes, so each is (476 - 12) / 3, about 154.7, and three tiles plus two gaps fill
        // exactly 476.
        return (SPAN - 12F) / TournamentPower.values().length;
    }

    private float toolWidth() {
        // Two tools per row with one 6-unit gap between them: (476 - 6) / 2 = 235 each.
        return (SPAN - 6F) / 2F;
    }

    private float toolLeft(int index) {
        return FIELD_LEFT + (index % 2) * (toolWidth() + 6F);
    }

    /**
     * Indexes 0 and 1 form the row at TOOL_TOP and 2 and 3 the row TOOL_STEP lower, matching the
     * order of words and of the switch in clickedTools.
     */
    private float toolTop(int index) {
        return TOOL_TOP + (index / 2) * TOOL_STEP;
    }

    private void drawTools(GuiGraphics g, int mx, int my) {
        TournamentPower[] all = TournamentPower.values();
        float tile = powerTile();
        for (int i = 0; i < all.length; i++) {
            float x = FIELD_LEFT + i * (tile + 6F);
            boolean here = all[i] == mode;
            boolean under = canvas.in(mx, my, x, POWER_TOP, tile, TOOL_HEIGHT);
            canvas.slant(g, x, POWER_TOP, tile, TOOL_HEIGHT, 6F,
                    here ? ORANGE : under ? BLUE : BLUE_DEEP,
                    here ? ORANGE_DEEP : NIGHT_TOP);
            canvas.onPlate(g, f_96547_, all[i].label().toUpperCase(Locale.ROOT),
                    x, POWER_TOP, tile, TOOL_HEIGHT, 6F, 10F,
                    here ? DARK : under ? WHITE : PALE, 1);
            if (under) {
                // The switch has no default, so a new TournamentPower constant needs its own hint
                // here before this compiles.
                hover = switch (all[i]) {
                    case EVEN -> "EVEN: the roster is built to match your own power.";
                    case EASY -> "EASY: the roster fights at half its own strength.";
                    case HARD -> "HARD: the roster fights at twice its own strength.";
                };
            }
        }

        // Index 0 is the team toggle, 1 join or watch, 2 fill and 3 clear, the same indexes
        // clickedTools acts on.
        String[] words = {teams > 1 ? "TEAMS: 2" : "EVERY MAN FOR HIMSELF",
                joinSelf ? "YOU FIGHT" : "YOU WATCH", "FILL TO 8", "CLEAR"};
        String[] whys = {teams > 1 ? "Two teams. Click for every man for himself."
                        : "Every man for himself. Click for two teams.",
                joinSelf ? "You are in the draw. Click to only watch."
                        : "You only watch. Click to fight in it yourself.",
                "Fills the field to eight with fighters near the strongest one entered.",
                "Takes everybody out of the field."};
        float wide = toolWidth();
        for (int i = 0; i < words.length; i++) {
            float x = toolLeft(i);
            float y = toolTop(i);
            boolean under = canvas.in(mx, my, x, y, wide, TOOL_HEIGHT);
            canvas.slant(g, x, y, wide, TOOL_HEIGHT, 6F,
                    under ? ORANGE : BLUE_DEEP,
                    under ? ORANGE_DEEP : NIGHT_TOP);
            canvas.onPlate(g, f_96547_, words[i], x, y, wide, TOOL_HEIGHT, 6F, 12F,
                    under ? DARK : PALE, 1);
            if (under) {
                hover = whys[i];
            }
        }
    }

    private void drawStart(GuiGraphics g, int mx, int my) {
        // Same threshold as start, so the button reads ready exactly when a click would send the
        // request.
        boolean ready = fieldSize() >= 2;
        boolean over = canvas.in(mx, my, FIELD_LEFT, START_TOP, SPAN, START_HEIGHT);
        canvas.slant(g, FIELD_LEFT, START_TOP, SPAN, START_HEIGHT, START_LEAN,
                ready ? (over ? GOLD : ORANGE) : BLUE_DEEP,
                ready ? ORANGE_DEEP : NIGHT_TOP);
        canvas.onPlate(g, f_96547_,
                ready ? "BEGIN THE TOURNAMENT" : "ENTER AT LEAST TWO",
                FIELD_LEFT, START_TOP, SPAN, START_HEIGHT, START_LEAN, 20F,
                ready ? DARK : PALE, 1);
        if (over && !ready) {
            hover = "A tournament needs at least two in its field.";
        }
    }

    // === Mouse ===

    @Override
    public boolean m_6050_(double px, double py, double wheel) {
        // Wheel up goes back a page and wheel down forward, wherever the mouse is, clamped to the
        // first and last page.
        page = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    public boolean m_6375_(double px, double py, int pressedKey) {
        if (canvas == null) {
            return false;
        }
        // The start button is tested before everything else; the checks after it stop at the first
        // one that claims the click, so their order decides which overlapping rectangle wins.
        if (canvas.in(px, py, FIELD_LEFT, START_TOP, SPAN, START_HEIGHT)) {
            start();
            return true;
        }
        return clickedTools(px, py)
                || clickedField(px, py)
                || clickedPager(px, py)
                || clickedTab(px, py)
                || clickedRow(px, py)
                || super.m_6375_(px, py, pressedKey);
    }

    private boolean clickedTools(double px, double py) {
        TournamentPower[] all = TournamentPower.values();
        float tile = powerTile();
        for (int i = 0; i < all.length; i++) {
            // These are the rectangles drawTools paints; moving one without the other puts clicks
            // on the wrong tile.
            if (canvas.in(px, py, FIELD_LEFT + i * (tile + 6F), POWER_TOP, tile, TOOL_HEIGHT)) {
                mode = all[i];
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (canvas.in(px, py, toolLeft(i), toolTop(i), toolWidth(), TOOL_HEIGHT)) {
                switch (i) {
                    case 0 -> {
                        // The toggle redoes every side from entered order, giving 1, 0, 1 and so
                        // on with two teams and 0 for all with one, which also evens out sides
                        // left uneven by removals.
                        teams = teams > 1 ? 1 : 2;
                        int n = 0;
                        for (String one : entered) {
                            sides.put(one, teams > 1 ? ++n % teams : 0);
                        }
                    }
                    // Only the flag changes; entrants keep their place in entered and the drawing
                    // shifts them by one slot.
                    case 1 -> joinSelf = !joinSelf && entered.size() < MOST;
                    case 2 -> fill(8);
                    default -> clear();
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickedField(double px, double py) {
        // Starts past the player's own slot, so clicking it removes nobody; only the join toggle
        // takes the player out.
        int at = joinSelf ? 1 : 0;
        for (int i = 0; i < entered.size(); i++, at++) {
            if (canvas.in(px, py, fieldSlotLeft(at), fieldSlotTop(at), FIELD_WIDTH, SLOT_HEIGHT)) {
                remove(entered.get(i));
                return true;
            }
        }
        return false;
    }

    private boolean clickedTab(double px, double py) {
        int at = EraTabs.at(canvas, f_96547_, eras, era, LIST_LEFT, TAB_TOP, TAB_HEIGHT,
                LIST_WIDTH, px, py);
        // EraTabs.at gives a negative value when no tab was hit.
        if (at < 0) {
            return false;
        }
        era = at;
        // Another era starts at its first page with no row selected, since both values are indexes
        // into the old era's list.
        page = 0;
        character = -1;
        return true;
    }

    private boolean clickedPager(double px, double py) {
        if (pages() <= 1) {
            return false;
        }
        if (canvas.in(px, py, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT)) {
            // Back and next clamp at the ends, so a click on the first or last page still counts
            // as handled.
            page = Math.max(0, page - 1);
            return true;
        }
        if (canvas.in(px, py, LIST_LEFT + LIST_WIDTH - PAGE_BUTTON, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT)) {
            page = Math.min(pages() - 1, page + 1);
            return true;
        }
        return false;
    }

    private boolean clickedRow(double px, double py) {
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            if (canvas.in(px, py, LIST_LEFT, LIST_TOP + row * ROW_STEP, LIST_WIDTH, ROW_HEIGHT)) {
                // The row becomes selected even when its family has no fighters, in which case
                // nothing is entered.
                character = index;
                SparringCatalog.Family family = all.get(index);
                if (family.fighters().isEmpty()) {
                    return true;
                }
                // A click toggles the family's first fighter, taking it out if entered and
                // otherwise entering it within enter's limits.
                String who = family.fighters().get(0);
                if (entered.contains(who)) {
                    remove(who);
                } else {
                    enter(who);
                }
                return true;
            }
        }
        return false;
    }

    // The chat and command keys open the chat straight from this screen.
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (f_96541_ != null && f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        if (f_96541_ != null && f_96541_.f_91066_.f_92100_.m_90832_(key, scan)) {
            f_96541_.m_91152_(new ChatScreen("/"));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
