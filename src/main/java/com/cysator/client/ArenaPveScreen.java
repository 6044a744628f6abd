/*
 * Builds the sparring menu from parallel lists of fighter ids and base powers, keeps only ids the
 * roster lists, and groups them into eras and families. Each frame draws a header, era tabs, a
 * paged family list, a turning model or queue status, and a footer of buttons. Clicks only change
 * the selection fields (era, page, character, form, opponent, watchA, mode), and every draw reads
 * them back, so each hit box in clicked must match the rectangle drawn for it. Starting sends
 * either a sparring request for the npc or an exhibition between two picks, then closes the menu.
 */
package com.cysator.client;

import com.cysator.battlepower.BattlePowerText;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.SparkingNetwork;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

/**
 * Sparring menu: pick a roster fighter by era and form, choose how strong he is built, then join the
 * queue or watch two of them in an exhibition.
 */
public final class ArenaPveScreen extends ArenaScreen {
    /**
     * Pane size is in pane units. ROWS rows of ROW_H fill the list, so 7 rows of 17 run from
     * LIST_Y 104 to 223, just above the pager row at top + 225.
     */
    private static final int W = 400, H = 298, ROWS = 7, ROW_H = 17;
    private static final int LIST_X = 10, LIST_Y = 104, LIST_W = 170;
    private static final int VIEW_X = 196, VIEW_W = 194;
    /**
     * BOXES_END is the bottom edge of both framed boxes, HINT_Y is the line for hover text and
     * FOOT_Y is the button row.
     */
    private static final int BOXES_END = 246, HINT_Y = 254, FOOT_Y = 272;
    private static final int LIGHT = 0xFF8FA0B8, GOLD = 0xFFFFC93C, ORANGE = 0xFFFF8A1E;
    private static final int WHITE = 0xFFF4F4F4, DIM = 0xFF55637A;
    private static final int GREEN = 0xFF56C46A;

    /**
     * Passed unchanged to startSparring and used nowhere else.
     */
    private final String npcId;
    /** Base power of each offered fighter. */
    private final Map<String, Long> powers = new LinkedHashMap<>();
    /** Offered fighters grouped into families, per era. */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    /**
     * Era names in byEra's key order; the field era is an index into this list.
     */
    private final List<String> eras = new ArrayList<>();
    private final FighterModels models = new FighterModels();

    /**
     * character indexes the whole family list of the current era, not the visible page, and is -1
     * while none is picked; form indexes that family's fighters.
     */
    private int left, top, era, page, character = -1, form;
    /** Chosen opponent, null while none is picked. */
    private String opponent;
    /** The first fighter of an exhibition: "" while it is being picked, null when not watching. */
    private String watchA;
    /**
     * Clicks on the mode button cycle it EVEN, EASY, HARD and back to EVEN.
     */
    private TournamentPower mode = TournamentPower.EVEN;
    /**
     * Cleared at the start of every paint and set by whichever element the mouse is over.
     */
    private String hover = "";
    /**
     * Grows by 0.4 per frame and turns the preview model.
     */
    private float spin;

    private ArenaPveScreen(String npcId, List<String> fighters, List<Long> basePower) {
        super(Component.m_237113_("Sparring"), W, H);
        this.npcId = npcId;
        // A missing power counts as 0, so three fighters with two powers give the third 0. A
        // repeated id keeps its first place in the map but takes the later power.
        for (int i = 0; i < fighters.size(); i++) powers.put(fighters.get(i), i < basePower.size() ? basePower.get(i) : 0L);

        // Each era keeps the roster's order but only offered names. Eras with no offered names are
        // dropped, and offered names that no era lists never appear.
        Map<String, List<String>> dealt = new LinkedHashMap<>();
        TournamentRoster.eras().forEach((era, names) -> {
            List<String> held = new ArrayList<>();
            for (String name : names) if (powers.containsKey(name)) held.add(name);
            if (!held.isEmpty()) dealt.put(era, held);
        });
        this.byEra = SparringCatalog.sortInto(dealt);
        eras.addAll(byEra.keySet());
    }

    public static void open(String npcId, List<String> fighters, List<Long> basePower) {
        Minecraft game = Minecraft.m_91087_();
        // An empty offer never opens the menu; the player, if present, gets a message instead.
        if (fighters.isEmpty()) {
            if (game.f_91074_ != null) game.f_91074_.m_5661_(Component.m_237115_("message.cysator.sparring.nobody"), false);
            return;
        }
        // Both lists are copied, so later changes by the caller do not reach the screen. The LIST
        // lobby action goes out only after the screen is set.
        game.m_91152_(new ArenaPveScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(basePower)));
        SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
    }

    @Override
    protected void build() {
        // Runs from the base init after width and height are divided by the scale, so left and top
        // centre the pane in pane coordinates.
        left = f_96543_ / 2 - W / 2;
        top = f_96544_ / 2 - H / 2;
    }

    /** Does not pause the game. */
    @Override public boolean m_7043_() { return false; }

    private List<SparringCatalog.Family> families() {
        // With no eras this gives an empty list, so the default era 0 finds nothing instead of
        // indexing past the end.
        return era < eras.size() ? byEra.get(eras.get(era)) : List.of();
    }

    private SparringCatalog.Family chosen() {
        List<SparringCatalog.Family> all = families();
        // A character of -1, or one beyond the current era's list, gives null.
        return character >= 0 && character < all.size() ? all.get(character) : null;
    }

    /** The selected form of the selected family, or null. */
    private String underCursor() {
        SparringCatalog.Family family = chosen();
        // A form past the family's size gives null.
        return family == null || form >= family.fighters().size() ? null : family.fighters().get(form);
    }

    /**
     * An empty watchA means the first exhibition slot is open but still unfilled, which does not
     * count as watching.
     */
    private boolean watching() { return watchA != null && !watchA.isEmpty(); }

    private boolean queued() { return ArenaLobbyClientState.queuedAgainstRoster(); }

    /**
     * Ceiling division, never below one page: 15 families give (15 + 6) / 7 = 3 pages, and none
     * give 1.
     */
    private int pages() { return Math.max(1, (families().size() + ROWS - 1) / ROWS); }

    /** The chosen opponent, else the fighter under the selection. */
    private String shown() { return opponent != null ? opponent : underCursor(); }

    @Override
    protected void draw(GuiGraphics g, int mx, int my, float partial) {
        // The pane is painted after the first call and before super.draw, so anything the base
        // class renders lies on top.
        m_280273_(g);
        paint(g, mx, my);
        super.draw(g, mx, my, partial);
    }

    void paint(GuiGraphics g, int mx, int my) {
        hover = "";
        spin += 0.4f;
        ArenaLook.panel(g, f_96547_, left, top, W, H, Component.m_237113_(watching() ? "EXHIBITION" : "SPARRING"));
        ArenaLook.box(g, left + LIST_X - 6, top + LIST_Y - 8, left + LIST_X - 6 + LIST_W + 12, top + BOXES_END);
        ArenaLook.box(g, left + VIEW_X - 6, top + LIST_Y - 8, left + VIEW_X - 6 + VIEW_W + 12, top + BOXES_END);
        drawHead(g, mx, my);
        drawEras(g, mx, my);
        drawList(g, mx, my);
        // While the player is in a lobby, the queue panel replaces the preview; the form buttons
        // are not drawn then, but clicked still tests their area.
        if (ArenaLobbyClientState.mine()) drawQueue(g);
        else drawPreview(g, mx, my);
        drawFoot(g, mx, my);
        // Drawn last, so it shows whatever the last hovered element set during this frame.
        if (!hover.isEmpty()) ArenaLook.label(g, hover, left + W / 2f, top + HINT_Y, W - 20, DIM, true);
    }

    private void drawHead(GuiGraphics g, int mx, int my) {
        boolean busy = ArenaLobbyClientState.ringBusy();
        String name = shown();
        String ring = ArenaLook.words(busy ? "RING: FIGHT ON" : "RING: FREE");
        int wide = f_96547_.m_92895_(ring);
        g.m_280056_(f_96547_, ring, left + W - 10 - wide, top + 28, busy ? ORANGE : GREEN, false);
        // The title keeps the ring label's width plus 18 clear on both sides, so a centred name
        // never reaches it: a ring label 60 wide leaves 400 - 156 = 244.
        int midWidth = W - 2 * (wide + 18);
        if (name == null) {
            ArenaLook.label(g, "Choose an opponent", left + W / 2f, top + 28, midWidth, GOLD, true);
            ArenaLook.label(g, "Pick an era, then a name from its list.", left + W / 2f, top + 42, W - 20, LIGHT, false);
            ArenaLook.label(g, "You choose how strong he is built before you join the queue.",
                    left + W / 2f, top + 54, W - 20, DIM, false);
            return;
        }
        ArenaLook.label(g, FighterModels.nameOf(name).getString(), left + W / 2f, top + 28, midWidth, WHITE, true);
        SparringCatalog.Family chosen = chosen();
        if (chosen != null && form < chosen.labels().size())
            ArenaLook.label(g, chosen.labels().get(form), left + W / 2f, top + 39, W - 20, LIGHT, true);

        long base = powers.getOrDefault(name, 0L);
        // EVEN shows the player's own power; EASY and HARD show mode.scale of the base. A result
        // of zero or less shows "matches you" under EVEN and "?" otherwise.
        long displayed = mode == TournamentPower.EVEN ? ArenaLobbyClientState.myPower() : mode.scale(base, 0L);
        String built = ArenaLook.words("BP %s", displayed > 0 ? BattlePowerText.of(displayed)
                : mode == TournamentPower.EVEN ? ArenaLook.words("matches you") : "?");
        ArenaLook.line(g, built, left + LIST_X, top + 54, 150, ORANGE);

        // Same rectangle as the mode test at the end of clicked.
        boolean on = hit(mx, my, left + W / 2 - 30, top + 50, 60, 16);
        ArenaLook.button(g, left + W / 2 - 30, top + 50, 60, 16, false, false, on);
        ArenaLook.label(g, mode.name(), left + W / 2f, top + 54, 54, on ? WHITE : GOLD, true);
        if (on) hover = mode == TournamentPower.EVEN ? "Built to match your own power. Click to change."
                : mode == TournamentPower.EASY ? "Half his own strength." : "Twice his own strength.";

        // An exhibition never shows a reward, and the text turns green only when the reward is
        // positive.
        String reward = watching() ? ArenaLook.words("no reward")
                : ArenaLook.words(SparringService.describeReward(name, mode));
        boolean announce = !watching() && SparringService.reward(name, mode) > 0;
        ArenaLook.lineRight(g, reward, left + W - 10, top + 54, 150, announce ? GREEN : DIM);
    }

    /** The selected era tab takes the width the narrow ones leave over. */
    private int eraLeft(int index) {
        int small = eraWidth(-1);
        // Tabs up to the selected one start at index * small; later tabs are shifted by the
        // selected width in place of one small width. With 5 eras and era 1, the selected tab is
        // 260 wide, so tab 3 starts at left + 10 + 30 + 260.
        return left + 10 + (index <= era ? index * small : (index - 1) * small + eraWidth(era));
    }

    private int eraWidth(int index) {
        // small is 30 unless many eras force 380 / count, e.g. 20 eras give 19; the selected tab
        // takes what the others leave of 380. Since era is never negative, eraWidth(-1) always
        // gives the narrow width.
        int count = Math.max(1, eras.size());
        int small = Math.min(30, 380 / count);
        return index == era ? 380 - (count - 1) * small : small;
    }

    private void drawEras(GuiGraphics g, int mx, int my) {
        for (int i = 0; i < eras.size(); i++) {
            int tab = eraLeft(i);
            int width = eraWidth(i) - 2;
            boolean lit = i == era;
            boolean on = hit(mx, my, tab, top + 70, width, 18);
            ArenaLook.card(g, tab, top + 70, width, 18, lit, on);
            int mark = EraTabs.markOf(eras.get(i));
            // Only a lit tab at least 60 wide shows its name beside the mark; every other tab
            // shows just the mark, centred.
            if (lit && width >= 60) {
                ArenaSkin.eraMark(g, tab + 5, top + 70 + 2, 14, mark);
                ArenaLook.label(g, eras.get(i), tab + 4 + 18 + (width - 26) / 2f, top + 75, width - 30, WHITE, true);
            } else ArenaSkin.eraMark(g, tab + width / 2 - 7, top + 70 + 2, 14, mark);
            if (on && !lit) hover = eras.get(i);
        }
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        List<SparringCatalog.Family> all = families();
        // Rows are taken from absolute index page * ROWS, and lit compares that absolute index
        // with character.
        int first = page * ROWS;
        ArenaLook.colours();
        for (int i = 0; i < ROWS && first + i < all.size(); i++) {
            SparringCatalog.Family family = all.get(first + i);
            int y = top + LIST_Y + i * ROW_H;
            boolean lit = first + i == character;
            boolean on = hit(mx, my, left + LIST_X, y, LIST_W, ROW_H - 1);
            UltraUi.row(g, left + LIST_X, y, LIST_W, ROW_H - 1, lit, on);
            // Only families with several forms get a count. Its width plus 6 is taken from the
            // room for the name, so the two never overlap.
            String forms = family.fighters().size() > 1
                    ? ArenaLook.words("%s forms", family.fighters().size()) : "";
            int wide = forms.isEmpty() ? 0 : f_96547_.m_92895_(forms) + 6;
            ArenaLook.line(g, SparringCatalog.prettify(family.id()),
                    left + LIST_X + 5, y + 4, LIST_W - 10 - wide, lit ? 0xFFF4F4F4 : 0xFFECECEC);
            if (!forms.isEmpty()) g.m_280056_(f_96547_, forms,
                    left + LIST_X + LIST_W - 4 - f_96547_.m_92895_(forms), y + 4, lit ? GOLD : DIM, false);
        }
        // The page number and arrows appear only when there is more than one page.
        if (pages() > 1) {
            ArenaLook.label(g, (page + 1) + " / " + pages(), left + LIST_X + LIST_W / 2f, top + 229, LIST_W - 60, DIM, true);
            pager(g, mx, my, left + LIST_X, page > 0, "<");
            pager(g, mx, my, left + LIST_X + LIST_W - 26, page < pages() - 1, ">");
        }
    }

    private void pager(GuiGraphics g, int mx, int my, int x, boolean live, String word) {
        int y = top + 225;
        // A disabled arrow never highlights, and clicked tests the same live condition.
        boolean on = live && hit(mx, my, x, y, 26, 17);
        ArenaLook.button(g, x, y, 26, 17, false, !live, on);
        ArenaLook.label(g, word, x + 13f, y + 5, 20, ArenaLook.buttonText(false, !live), live);
    }

    /**
     * The shown fighter as a turning model, with one numbered button per form under him when his
     * family has more than one.
     */
    private void drawPreview(GuiGraphics g, int mx, int my) {
        String name = shown();
        int x0 = left + VIEW_X, y0 = top + LIST_Y - 4, x1 = left + VIEW_X + VIEW_W, y1 = top + 222;
        if (name == null) {
            ArenaLook.empty(g, x0, y0, x1, top + BOXES_END - 4, 5,
                    watchA != null && watchA.isEmpty() ? "PICK THE FIRST FIGHTER" : "NO OPPONENT YET",
                    "Pick a name on the left. He stands here, with his forms under him.");
            return;
        }
        // The model turns with spin. The form buttons sit at y1, which is top + 222, the same row
        // clicked tests.
        models.drawInside(g, name, x0, y0, x1, y1, y1 - 4, 44, 195f + spin, 150);
        if (watching()) ArenaLook.label(g, ArenaLook.words("vs %s",
                FighterModels.nameOf(watchA).getString()), (x0 + x1) / 2f, y0 + 2, VIEW_W - 10, LIGHT, true);
        SparringCatalog.Family family = chosen();
        if (family != null && family.fighters().size() >= 2) {
            // At most 8 buttons, each up to 22 wide and narrower if needed, centred under the
            // model: 8 forms give min(22, 186 / 8 = 23) = 22, spanning 176. Forms past the eighth
            // get no button.
            int forms = Math.min(family.fighters().size(), 8);
            int wide = Math.min(22, (VIEW_W - 8) / forms);
            int rowTop = y1;
            int startX = (x0 + x1) / 2 - forms * wide / 2;
            for (int i = 0; i < forms; i++) {
                int pillX = startX + i * wide;
                boolean lit = i == form;
                boolean on = hit(mx, my, pillX, rowTop, wide - 2, 16);
                ArenaLook.button(g, pillX, rowTop, wide - 2, 16, lit, false, on);
                ArenaLook.label(g, String.valueOf(i + 1), pillX + (wide - 2) / 2f, rowTop + 4,
                        wide - 6, ArenaLook.buttonText(lit, false), !lit);
                if (on && i < family.labels().size()) hover = family.labels().get(i);
            }
        }
    }

    /** Replaces the preview while the player is in a lobby: his place in the queue, or what he is in instead. */
    private void drawQueue(GuiGraphics g) {
        float cx = left + VIEW_X + VIEW_W / 2f;
        int wrap = VIEW_W - 8;
        if (!queued()) {
            // Any kind other than DUEL or TEAM is shown as a tournament.
            String what = switch (ArenaLobbyClientState.myKind()) {
                case "DUEL" -> "a 1 vs 1 lobby";
                case "TEAM" -> "a team fight";
                default -> "a tournament";
            };
            ArenaLook.label(g, ArenaLook.words("YOU ARE IN %s", ArenaLook.words(what).toUpperCase(Locale.ROOT)),
                    cx, top + 130, wrap, ORANGE, true);
            ArenaLook.label(g, "against players, from the other menu", cx, top + 146, wrap, LIGHT, true);
            ArenaLook.label(g, "leave it to fight the roster", cx, top + 164, wrap, DIM, true);
            return;
        }
        ArenaLook.label(g, "IN THE QUEUE", cx, top + 130, wrap, GOLD, true);
        int place = ArenaLobbyClientState.queuePosition();
        // A place of 1 or less reads as next in line.
        ArenaLook.label(g, place <= 1 ? ArenaLook.words("next when the ring frees")
                : ArenaLook.words("%s fights ahead", place), cx, top + 146, wrap, LIGHT, true);
        String standing = ArenaLobbyClientState.standing();
        if (!standing.isEmpty()) ArenaLook.label(g, standing, cx, top + 164, wrap, DIM, true);
    }

    /** Not in a lobby, an opponent picked, and no exhibition still waiting for its first fighter. */
    private boolean canStart() {
        // A null watchA (no exhibition) or a filled one both pass; only the open, empty slot
        // blocks.
        return !ArenaLobbyClientState.mine() && opponent != null && (watchA == null || !watchA.isEmpty());
    }

    private String startWord() {
        // Checked in order, so being queued wins over being in a lobby, and an open exhibition
        // slot wins over a missing opponent.
        if (queued()) return "IN THE QUEUE";
        if (ArenaLobbyClientState.mine()) return "LEAVE THAT FIRST";
        if (watchA != null && watchA.isEmpty()) return "PICK THE FIRST";
        if (opponent == null) return "PICK A FIGHTER";
        return watching() ? "WATCH THEM" : "JOIN THE QUEUE";
    }

    private void drawFoot(GuiGraphics g, int mx, int my) {
        int y = top + FOOT_Y;
        // The start button is filled exactly when it is enabled.
        button(g, mx, my, left + VIEW_X, y, 150, startWord(), canStart(), canStart());
        boolean held = ArenaLobbyClientState.mine();
        // Same rectangle as the first test in clicked, which leaves the lobby or closes the
        // screen.
        button(g, mx, my, left + LIST_X, y, 84, held ? (queued() ? "CANCEL" : "LEAVE") : "BACK", true, false);
        // WATCH is hidden while the player is in a lobby or an exhibition is already open; clicked
        // checks the same conditions.
        if (!held && watchA == null) button(g, mx, my, left + LIST_X + 90, y, 80, "WATCH", true, false);
    }

    private void button(GuiGraphics g, int mx, int my, int x, int y, int width, String text, boolean live, boolean fill) {
        boolean on = live && hit(mx, my, x, y, width, 18);
        ArenaLook.button(g, x, y, width, 18, fill, !live, on);
        ArenaLook.label(g, text, x + width / 2f, y + 5, width - 8, ArenaLook.buttonText(fill, !live), live && !fill);
    }

    @Override
    protected boolean scrolled(double px, double py, double wheel) {
        // Wheel up moves back a page and wheel down moves forward, clamped to the valid range: on
        // page 0 of 3, a wheel of -1 gives page 1.
        page = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    protected boolean clicked(double px, double py, int key) {
        int mx = (int) px, my = (int) py;
        int y = top + FOOT_Y;

        if (hit(mx, my, left + LIST_X, y, 84, 18)) {
            if (ArenaLobbyClientState.mine()) SparkingNetwork.lobbyAction("LEAVE", "", mode.name());
            else m_7379_();
            return true;
        }
        if (!ArenaLobbyClientState.mine() && watchA == null
                && hit(mx, my, left + LIST_X + 90, y, 80, 18)) {
            // Opens the first exhibition slot and clears the opponent. The next pick fills watchA,
            // and later picks set the opponent.
            watchA = "";
            opponent = null;
            return true;
        }
        // start checks canStart again, so clicking a disabled start button does nothing.
        if (hit(mx, my, left + VIEW_X, y, 150, 18)) { start(); return true; }

        if (pages() > 1) {
            if (page > 0 && hit(mx, my, left + LIST_X, top + 225, 26, 17)) { page--; return true; }
            if (page < pages() - 1 && hit(mx, my, left + LIST_X + LIST_W - 26, top + 225, 26, 17)) { page++; return true; }
        }

        // Switching era clears page, selection, form and opponent; watchA stays as it is.
        for (int i = 0; i < eras.size(); i++) if (hit(mx, my, eraLeft(i), top + 70, eraWidth(i) - 2, 18)) {
            era = i; page = 0; character = -1; form = 0; opponent = null;
            return true;
        }

        SparringCatalog.Family family = chosen();
        if (family != null && family.fighters().size() > 1) {
            int rowTop = top + 222;
            int forms = Math.min(family.fighters().size(), 8);
            int wide = Math.min(22, (VIEW_W - 8) / forms);
            int startX = left + VIEW_X + VIEW_W / 2 - forms * wide / 2;
            // Buttons exist only for i below the fighter count, so underCursor is never null here.
            for (int i = 0; i < forms; i++) if (hit(mx, my, startX + i * wide, rowTop, wide - 2, 16)) {
                form = i;
                put(underCursor());
                return true;
            }
        }

        List<SparringCatalog.Family> all = families();
        // Rows are tested with the page offset, so character always stores the absolute index.
        for (int i = 0; i < ROWS && page * ROWS + i < all.size(); i++) if (hit(mx, my, left + LIST_X, top + LIST_Y + i * ROW_H, LIST_W, ROW_H - 1)) {
            character = page * ROWS + i;
            form = 0;
            put(underCursor());
            return true;
        }

        // The mode button is tested last of this screen's controls; anything else goes to the base
        // class.
        if (hit(mx, my, left + W / 2 - 30, top + 50, 60, 16)) {
            mode = mode == TournamentPower.EVEN ? TournamentPower.EASY
                    : mode == TournamentPower.EASY ? TournamentPower.HARD : TournamentPower.EVEN;
            return true;
        }
        return super.clicked(px, py, key);
    }

    /** A pick fills the exhibition's first slot while it is open, else it becomes the opponent. */
    private void put(String name) {
        // Once watchA is filled, every later pick only replaces the opponent, who may be the same
        // fighter.
        if (watchA != null && watchA.isEmpty()) watchA = name;
        else opponent = name;
    }

    private static boolean hit(int mx, int my, int x, int y, int width, int height) {
        // Half-open rectangle: a point on the right or bottom edge misses.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private void start() {
        if (!canStart()) return;
        // The two picks are sent in order, watchA then opponent, paired with 0 and 1. Otherwise a
        // sparring request goes out for npcId. The screen closes either way.
        if (watching()) SparkingNetwork.startTournament("TENKAICHI", false, mode.name(),
                List.of("", ""), List.of(watchA, opponent), List.of(0, 1));
        else SparkingNetwork.startSparring(npcId, opponent, mode.name());
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Escape, start and the leave button outside a lobby close through here; the chat key
        // closes models itself. A screen opened from elsewhere replaces this one without closing
        // models.
        models.close();
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // A key matching the f_92098_ mapping opens a chat screen in place of this menu.
        if (f_96541_ != null && f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            models.close();
            f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
}
