/*
 * Builds a full-screen selector on a fixed 960x540 canvas that either sets up a fight against a
 * roster fighter or manages arena lobbies against other players, and versusPlayer decides which.
 * The constructor narrows the roster's eras to the offered fighters and records each one's power.
 * On each frame, paint draws the banner, tabs, list, forms, slots, stage, mode chips and start
 * plate in that order. The click handlers test rectangles built from the same layout constants, so
 * the hit areas match what is drawn. Selection state lives in fields that clicks change and the
 * draw methods read back, lobby contents come from ArenaLobbyClientState, and every request goes
 * out through SparkingNetwork with the current mode's name.
 */
package com.cysator.client;

import com.cysator.arena.LobbyView;
import com.cysator.battlepower.BattlePowerText;
import com.cysator.divine.SparkingNetwork;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentRoster;

import java.util.ArrayList;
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

/** Picks a sparring opponent out of the roster, era by era and form by form,
 *  or opens and joins arena lobbies against other players. */
public class FighterSelectScreen extends Screen {

    // --- Palette ---
    private static final int NIGHT_TOP   = 0xF00A1024;
    private static final int NIGHT_BOTTOM= 0xF0060A16;
    private static final int ORANGE      = 0xFFFF8A1E;
    private static final int ORANGE_DEEP = 0xFFC4520A;
    private static final int GOLD        = 0xFFFFC93C;
    private static final int BLUE        = 0xFF1B3A8C;
    private static final int BLUE_DEEP   = 0xFF0C1B44;
    private static final int ENERGY      = 0xFF4FC3F7;
    private static final int WHITE       = 0xFFF4F4F4;
    private static final int PALE        = 0xFF8FA0B8;
    private static final int RED         = 0xFFE05252;
    private static final int DIM         = 0xFF55637A;
    private static final int DARK        = 0xFF201000;
    private static final int DARK_SOFT   = 0xFF402000;
    /**
     * A mostly transparent white overlay, used for the banner's speed lines and for the hover
     * sheen on form tiles.
     */
    private static final int SHEEN       = 0x18FFFFFF;

    /** Layout, in units of the 960x540 canvas. Drawing and click handling
     *  read the same numbers. */
    private static final float HEAD        = 52;     // title band
    private static final float TAB_TOP     = 62;
    private static final float TAB_HEIGHT  = 22;
    private static final float TAB_LEAN    = 5;
    /**
     * Ten rows at a step of 26 fill y=92 to 349, because the last row starts at 92+9*26=326 and is
     * 23 high.
     */
    private static final int   ROWS        = 10;     // the fighter column
    private static final float LIST_LEFT   = 28;
    private static final float LIST_TOP    = 92;
    private static final float LIST_WIDTH  = 380;
    private static final float ROW_STEP    = 26;
    private static final float ROW_HEIGHT  = 23;
    private static final float ROW_LEAN    = 6;
    /**
     * Seven lobby plates at a step of 46 reach y=410 (368+42). They overlap the forms row, but
     * forms are only drawn and clicked against the CPU.
     */
    private static final int   LOBBY_ROWS  = 7;
    private static final float LOBBY_STEP  = 46;
    private static final float LOBBY_HEIGHT= 42;
    /**
     * The forms row starts at 366, below the last fighter row at 349, and tiles of at most 52 end
     * by 418, just above the pager at 428.
     */
    private static final float FORM_TOP    = 366;
    private static final float FORM_SPAN   = 380;    // the forms row's width
    private static final float FORM_MAX    = 52;     // largest side of one form tile
    private static final float PAGE_TOP    = 428;
    private static final float PAGE_HEIGHT = 24;
    private static final float PAGE_BUTTON = 44;
    private static final float SLOT_TOP    = 92;
    private static final float SLOT_HEIGHT = 26;
    /**
     * Slot A spans x=448 to 680 and slot B spans 700 to 932, so slot B's right edge lines up with
     * the stage's (448+484).
     */
    private static final float SLOT_A_LEFT = 448;
    private static final float SLOT_B_LEFT = 700;
    private static final float SLOT_WIDTH  = 232;
    private static final float STAGE_LEFT  = 448;
    private static final float STAGE_WIDTH = 484;
    private static final float STAGE_TOP   = 126;
    private static final float STAGE_HEIGHT= 250;
    /**
     * The stage's floor line, inside the stage box (126 to 376), where the model's feet and the
     * aura are placed.
     */
    private static final float FLOOR       = 358;
    private static final float POWER_TOP   = 384;
    private static final float POWER_HEIGHT= 26;
    private static final float MODE_TOP    = 416;
    private static final float MODE_HEIGHT = 40;
    /**
     * The start plate sits lowest, from 464 to 502, under the mode row that ends at 456.
     */
    private static final float START_TOP   = 464;
    private static final float START_HEIGHT= 38;
    private static final float START_LEAN  = 12;

    /**
     * Owned by this screen and closed in m_7861_; both the stage model and the form tiles are
     * drawn through it.
     */
    private final FighterModels models = new FighterModels();
    private final String npcId;
    /**
     * Fighter name to battle power, filled only from the lists handed to the constructor. Its keys
     * are exactly the offered fighters.
     */
    private final Map<String, Long> powers = new HashMap<>();

    /** Era -> the fighter families offered in it, ordered by {@link SparringCatalog#sortInto}. */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    /**
     * The era names in byEra's key order. The era field indexes this list.
     */
    private final List<String> eras = new ArrayList<>();

    private int era;       // index into eras
    private int page;      // which slice of the list is shown
    /** Index of the chosen family within the current era, or -1. */
    private int character = -1;
    private int form;      // which form of the chosen family is selected

    /** Turntable angle of the model on the stage. */
    private float spin;
    /**
     * The fighter in slot B. It stays null until a fighter row or form tile is clicked, and a
     * source switch clears it again.
     */
    private String opponent;
    /**
     * The mode's name goes with every lobby and fight request, and it also sets which chip is lit
     * and how the stage's power line reads.
     */
    private TournamentPower mode = TournamentPower.EVEN;
    /** false = fight the CPU, true = arena lobbies against players. */
    private boolean versusPlayer;
    /** The lobby kind: DUEL, TEAM or TOURNAMENT. */
    private String lobbyKind = "DUEL";
    /** Seat count of a field lobby, cycled by a click on the SEATS tile. */
    private int seats = 8;
    /** Slot A: null = the player fights, "" = waiting for a fighter to watch,
     *  otherwise the fighter who faces the opponent while the player watches. */
    private String watchA;
    /**
     * The id of the lobby picked in the list, to be joined by the start plate. It is cleared after
     * any lobby press and on a source switch.
     */
    private String lobbyId;
    /** Whether we were in a lobby last frame. */
    private boolean wasInLobby;

    /** Source tabs: a field lobby widens both. */
    private boolean fieldLobby() { return !"DUEL".equals(lobbyKind); }
    /**
     * Duel tabs are 60 and 86 units wide, while field-lobby tabs are 120 and 150. In a duel, CPU
     * spans 28 to 88 and PLAYERS spans 94 to 180, because the second tab starts 6 units after the
     * first.
     */
    private float sourceWidth(boolean second) { return fieldLobby() ? (second ? 150 : 120) : (second ? 86 : 60); }
    private float sourceLeft(boolean second) { return LIST_LEFT + (second ? sourceWidth(false) + 6 : 0); }
    /** x-origin of one of the two order arrows beside the second source tab. */
    private float arrowLeft(boolean earlier) {
        // In a field lobby the second tab spans 154 to 304, so the earlier arrow starts at 312 and
        // the later one at 342. Each is 26 wide.
        return sourceLeft(true) + sourceWidth(true) + 8 + (earlier ? 0 : 30);
    }
    /** x-origin of the era tabs, just east of the source tabs. */
    private float eraLeft() { return sourceLeft(true) + sourceWidth(true) + 10; }
    /**
     * Era tabs run from eraLeft to x=408, which is the list's right edge (28+380). In a duel that
     * is 190 to 408, a span of 218.
     */
    private float eraSpan() { return (408 - eraLeft()); }

    /**
     * Drawn only for the host of a team lobby. clickedSource tests the same 26-wide rectangles and
     * sends EARLIER or LATER.
     */
    private void drawOrderArrows(GuiGraphics g, int mx, int my) {
        for (int a = 0; a < 2; a++) {
            boolean earlier = a == 0;
            float x = arrowLeft(earlier);
            boolean hot = canvas.in(mx, my, x, TAB_TOP, 26, TAB_HEIGHT);
            canvas.slant(g, x, TAB_TOP, 26, TAB_HEIGHT, TAB_LEAN,
                    hot ? GOLD : ORANGE, ORANGE_DEEP);
            canvas.onPlate(g, f_96547_, earlier ? "<" : ">", x, TAB_TOP, 26, TAB_HEIGHT,
                    TAB_LEAN, 4, DARK, 1);
        }
    }

    /** Name of the first other player in the lobby, or "". */
    private static String facingName() {
        // With no client player the own name is empty, so then any member flagged as a player
        // counts as the other one.
        String self = Minecraft.m_91087_().f_91074_ == null ? ""
                : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (LobbyView.Member m : ArenaLobbyClientState.members()) {
            if (m.player() && !m.name().equals(self)) return m.name();
        }
        return "";
    }

    /** Level and battle power of the first other player in the lobby, or "". */
    private static String facingPower() {
        String self = Minecraft.m_91087_().f_91074_ == null ? ""
                : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (LobbyView.Member m : ArenaLobbyClientState.members()) {
            if (m.player() && !m.name().equals(self)) {
                // The level is prefixed only when it is positive; otherwise only the formatted
                // power is returned.
                return m.level() > 0 ? "Lv " + m.level() + "  \u00b7  " + BattlePowerText.of(m.power())
                        : BattlePowerText.of(m.power());
            }
        }
        return "";
    }

    private boolean teamLobby() { return "TEAM".equals(lobbyKind); }

    /**
     * Private, so callers go through open or openLobby. powers is matched to selectable by index:
     * a missing entry gives 0, and a name listed twice keeps its last power.
     */
    private FighterSelectScreen(String npcId, List<String> selectable, List<Long> powers) {
        super(Component.m_237113_("Choose your opponent"));
        this.npcId = npcId;
        for (int i = 0; i < selectable.size(); i++) {
            this.powers.put(selectable.get(i), i < powers.size() ? powers.get(i) : 0L);
        }
        // Each era keeps only the fighters on offer here; empty eras are dropped.
        Map<String, List<String>> raw = new LinkedHashMap<>();
        // raw keeps the order in which the roster's eras iterate. The final era order is the key
        // order of the map that sortInto returns, and eras copies that.
        TournamentRoster.eras().forEach((name, fighters) -> {
            List<String> onScreen = new ArrayList<>();
            for (String f : fighters) if (this.powers.containsKey(f)) onScreen.add(f);
            if (!onScreen.isEmpty()) raw.put(name, onScreen);
        });
        this.byEra = SparringCatalog.sortInto(raw);
        this.eras.addAll(byEra.keySet());
    }

    /** Opens the selector straight into the lobbies of {@code kind}. */
    public static void openLobby(String npcId, List<String> selectable, List<Long> powers, String kind) {
        Minecraft mc = Minecraft.m_91087_();
        // Both lists are copied before use. Unlike open, this path does not check for an empty
        // selection.
        FighterSelectScreen screen = new FighterSelectScreen(npcId, new ArrayList<>(selectable), new ArrayList<>(powers));
        screen.versusPlayer = true;
        screen.lobbyKind = kind;
        mc.m_91152_(screen);
        // Requests the lobby list right away so that rows can arrive while the screen is up.
        SparkingNetwork.lobbyAction("LIST", "", screen.mode.name());
    }

    public static void open(String npcId, List<String> selectable, List<Long> powers) {
        Minecraft mc = Minecraft.m_91087_();
        // With nothing offered, only a chat message is shown when a client player exists, and no
        // screen opens.
        if (selectable.isEmpty()) {
            if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237115_("message.cysator.sparring.nobody"), false);
        } else {
            mc.m_91152_(new FighterSelectScreen(npcId, new ArrayList<>(selectable), new ArrayList<>(powers)));
            SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
        }
    }

    @Override
    protected void m_7856_() {
        // The canvas is built from f_96543_ and f_96544_. Until this runs it is null, which
        // m_88315_ and m_6375_ both check before touching it.
        canvas = new SelectorCanvas(this.f_96543_, this.f_96544_);
    }

    /** The canvas, sized to this GUI once it has one. */
    private SelectorCanvas canvas;

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // The model holder is closed before the superclass's own handling runs.
        this.models.close();
        super.m_7861_();
    }

    /** The fighter families of the current era. */
    private List<SparringCatalog.Family> characters() {
        // When there are no eras, the index is out of range and an empty list comes back, so
        // callers can loop without a null check.
        return this.era < this.eras.size() ? this.byEra.get(this.eras.get(this.era)) : List.of();
    }

    /** Selects {@code fighter} in the list, on its own page; false if it is not offered. */
    public boolean showForAudit(String fighter) {
        // Scans the eras in order, and the first family whose fighters contain the name wins. For
        // example, row 13 gives page 13/10 = 1. opponent is left as it was, so the stage previews
        // the form through underCursor unless an opponent is already set.
        for (int era = 0; era < this.eras.size(); era++) {
            List<SparringCatalog.Family> all = this.byEra.get(this.eras.get(era));
            for (int row = 0; row < all.size(); row++) {
                int label = all.get(row).fighters().indexOf(fighter);
                if (label >= 0) {
                    this.era = era;
                    this.character = row;
                    this.form = label;
                    this.page = row / ROWS;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the same reset as a click on the other source tab, but sends no LIST request.
     */
    public void showPlayersForAudit(boolean on) {
        this.versusPlayer = on;
        this.page = 0;
        this.character = -1;
        this.form = 0;
        this.opponent = null;
        this.lobbyId = null;
    }

    private SparringCatalog.Family chosen() {
        List<SparringCatalog.Family> all = characters();
        // Gives null for the unselected -1 and for an index the current era no longer has.
        return this.character >= 0 && this.character < all.size() ? all.get(this.character) : null;
    }

    private String underCursor() {
        SparringCatalog.Family c = chosen();
        // Gives null when form is past the family's last fighter.
        return c != null && this.form < c.fighters().size() ? c.fighters().get(this.form) : null;
    }

    private int pages() {
        int n = this.versusPlayer ? ArenaLobbyClientState.rows().size() : characters().size();
        int per = this.versusPlayer ? LOBBY_ROWS : ROWS;
        // Ceiling division with a floor of one page. For example, 23 families at 10 per page give
        // (23+9)/10 = 3 pages, and an empty list still counts as 1 page.
        return Math.max(1, (n + per - 1) / per);
    }

    /** The side of one form tile: the design size, shrunk when the row would not fit. */
    private float formTile(int n) {
        // For n=8 this gives 380/8-4 = 43.5. With the 4-unit gap the step is 47.5, so the eighth
        // tile ends at 28+7*47.5+43.5 = 404, inside the 408 edge. For n=1 or n=0 the result is
        // capped at 52.
        return Math.min(FORM_MAX, FORM_SPAN / Math.max(1, n) - 4);
    }

    /**
     * What the start plate does. Against players it depends on whether we are in a lobby, have
     * picked one, or will open one. Against the CPU it cancels a queued fight, starts a watched
     * fight, or starts sparring, and it does nothing when no opponent is set.
     */
    private void fight() {
        if (this.versusPlayer) {
            if (ArenaLobbyClientState.mine()) {
                // Inside our own lobby, the host of a ready field lobby locks it. Anyone else
                // toggles ready, depending on whether we already said ready.
                if (canCloseField()) {
                    SparkingNetwork.lobbyAction("LOCK", "", this.mode.name());
                } else {
                    SparkingNetwork.lobbyAction(
                            ArenaLobbyClientState.weSaidReady() ? "UNREADY" : "READY", "", this.mode.name());
                }
            } else if (this.lobbyId != null) {
                SparkingNetwork.lobbyAction("JOIN", this.lobbyId, this.mode.name());
            } else if (fieldLobby()) {
                // A field lobby is opened with its seat count as text. Any lobby kind other than
                // TOURNAMENT is sent as TEAMFIGHT.
                SparkingNetwork.lobbyAction(
                        "TOURNAMENT".equals(this.lobbyKind) ? "TOURNAMENT" : "TEAMFIGHT",
                        String.valueOf(this.seats), this.mode.name());
            } else {
                SparkingNetwork.lobbyAction("CREATE", "", this.mode.name());
            }
            // Runs after every lobby press, so a second press does not repeat JOIN for the same
            // pick.
            this.lobbyId = null;
        } else if (ArenaLobbyClientState.queuedAgainstRoster()) {
            // The same button withdraws a queued fight.
            SparkingNetwork.lobbyAction("LEAVE", "", this.mode.name());
            // The LEAVE request is sent first, then m_7379_ is called, just as on the drop-out
            // path in m_88315_.
            m_7379_();
        } else if (ready()) {
            // With a fighter name in slot A, the player watches: the watched fighter and the
            // opponent are sent as the two entrants. Otherwise the player spars against the
            // opponent through npcId. ready() has ruled out an empty slot A, so a non-null one
            // holds a name.
            if (this.watchA != null) {
                SparkingNetwork.startTournament("TENKAICHI", false,
                        this.mode.name(), List.of("", ""), List.of(this.watchA, this.opponent), List.of(0, 1));
                m_7379_();
            } else {
                SparkingNetwork.startSparring(this.npcId, this.opponent, this.mode.name());
                m_7379_();
            }
        }
    }

    /** The ready host of a field lobby that the server says may be closed. */
    private boolean canCloseField() {
        // Besides being the ready host of a field lobby, this needs the server's standing text to
        // contain that phrase. If the wording changes, the LOCK path is never taken.
        return fieldLobby() && ArenaLobbyClientState.mine() && ArenaLobbyClientState.host()
                && ArenaLobbyClientState.weSaidReady()
                && ArenaLobbyClientState.standing().contains("close the field");
    }

    /** Whether the start plate would do something. The lobby needs nothing chosen. */
    private boolean ready() {
        // Against the CPU this needs an opponent, and slot A must not be waiting for a pick.
        // Against players the plate is always live.
        return this.versusPlayer ? true : this.opponent != null && !"".equals(this.watchA);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // This runs before the canvas check, so it happens even on a frame where the canvas has
        // not been built yet.
        super.m_280273_(g);
        if (this.canvas == null) return;
        paint(g, mx, my);
        // The lobby check runs after paint. A frame on which we leave our lobby is drawn once,
        // then the screen closes and the superclass's m_88315_ is skipped.
        if (this.versusPlayer) {
            boolean mine = ArenaLobbyClientState.mine();
            // Dropped out of our lobby: close the screen.
            if (this.wasInLobby && !mine) {
                this.wasInLobby = false;
                m_7379_();
                return;
            }
            // Recorded every frame against players, so only a change from in a lobby to out of it
            // closes the screen. Never having joined one does not.
            this.wasInLobby = mine;
        }
        super.m_88315_(g, mx, my, delta);
    }

    void paint(GuiGraphics g, int mx, int my) {
        // spin advances once per paint call, so the turn speed follows the frame rate. drawStage
        // adds it to a base angle of 180.
        spin += 0.55F;
        canvas.gradient(g, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);
        // The draw order sets what covers what: the empty-state plates and the stage are drawn
        // after the list and the slots.
        drawBanner(g);
        drawTabs(g, mx, my);
        drawList(g, mx, my);
        drawForms(g, mx, my);
        drawSlots(g, mx, my);
        drawStage(g);
        drawMode(g, mx, my);
        drawStart(g, mx, my);
    }

    /** Title band, with the era (or AGAINST PLAYERS) on the far side. */
    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0, 0, 960, HEAD, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960, HEAD, SHEEN);
        canvas.slant(g, LIST_LEFT - 8, 8, 330, 34, 18, ORANGE, ORANGE_DEEP);
        canvas.rule(g, HEAD - 3, 3);
        canvas.onPlate(g, f_96547_, "CHOOSE YOUR OPPONENT", LIST_LEFT - 8, 8, 330, 34,
                18, 22, DARK, 0);
        // Against the CPU the kicker is the current era in upper case, or empty when no era
        // survived the constructor's filter.
        String kicker = this.versusPlayer ? "AGAINST PLAYERS"
                : this.eras.isEmpty() ? "" : this.eras.get(this.era).toUpperCase(Locale.ROOT);
        canvas.line(g, f_96547_, kicker, 932, canvas.middleOf(0, HEAD - 3, 9),
                540, GOLD, 2);
    }

    /** The two source tabs: CPU / PLAYERS in a duel; in a field lobby the
     *  lobby kind and either the seat count or the team side. */
    private void drawSource(GuiGraphics g, int mx, int my) {
        // Hover over the second tab, shared by both branches. Only a tab drawn as interactive
        // lights up under it.
        boolean seatPick = canvas.in(mx, my, sourceLeft(true), TAB_TOP, sourceWidth(true), TAB_HEIGHT);
        if (fieldLobby()) {
            sourceTab(g, false, this.lobbyKind, false, false, false);
            boolean host = ArenaLobbyClientState.mine() && ArenaLobbyClientState.host();
            if (teamLobby() && host) drawOrderArrows(g, mx, my);
            // The seat count may be cycled only while we are in no lobby (mine() is false), and
            // never in a team lobby. clickedSource enforces the same rule.
            boolean pick = !ArenaLobbyClientState.mine() && !teamLobby();
            // A team lobby's host sees side A when mySide is 0 and side B for any other value.
            // Everyone else sees a fixed label.
            String side = teamLobby() ? (host ? ArenaLook.words("YOUR SIDE: %s", ArenaLobbyClientState.mySide() == 0 ? "A" : "B") : "TWO PARTIES")
                    : ArenaLook.words("%s SEATS", this.seats);
            sourceTab(g, true, side, pick, seatPick, pick);
            return;
        }
        boolean cpu = !this.versusPlayer, players = this.versusPlayer;
        boolean cpuPick = canvas.in(mx, my, sourceLeft(false), TAB_TOP, sourceWidth(false), TAB_HEIGHT);
        sourceTab(g, false, "CPU", cpu, cpuPick, true);
        sourceTab(g, true, "PLAYERS", players, seatPick, true);
    }

    private void sourceTab(GuiGraphics g, boolean players, String say, boolean active,
            boolean hovered, boolean interactive) {
        float left = sourceLeft(players);
        float tabWidth = sourceWidth(players);
        // Gold means active and hovered, orange means active, and the two blues mean inactive with
        // or without hover. Hover only counts on an interactive tab.
        int fill = active ? (hovered && interactive ? GOLD : ORANGE)
                : (hovered && interactive ? BLUE : BLUE_DEEP);
        canvas.slant(g, left, TAB_TOP, tabWidth, TAB_HEIGHT, TAB_LEAN, fill,
                active ? ORANGE_DEEP : NIGHT_TOP);
        canvas.onPlate(g, f_96547_, say, left, TAB_TOP, tabWidth, TAB_HEIGHT, TAB_LEAN, 8,
                active ? DARK : (interactive ? PALE : DIM), 1);
    }

    /** Source tabs, then the era tabs when fighting the CPU. */
    private void drawTabs(GuiGraphics g, int mx, int my) {
        drawSource(g, mx, my);
        // Era tabs are hidden against players, and clickedTab ignores them in that mode as well.
        if (this.eras.isEmpty() || this.versusPlayer) return;
        EraTabs.draw(g, this.canvas, f_96547_, this.eras, this.era, eraLeft(), TAB_TOP,
                TAB_HEIGHT, eraSpan(), mx, my);
    }

    /** The open lobbies: host and worth on the first line, label and state on
     *  the second, up to {@link #LOBBY_ROWS} on a page with the pager beneath. */
    private void drawLobbies(GuiGraphics g, int mx, int my) {
        List<LobbyView.Row> rows = ArenaLobbyClientState.rows();
        float lineKPP = canvas.lineUnits();
        for (int i = 0; i < LOBBY_ROWS; i++) {
            // Rows are taken from page*7, so page 1 starts at the eighth lobby. The loop stops
            // early on a short last page.
            int index = this.page * LOBBY_ROWS + i;
            if (index >= rows.size()) break;
            LobbyView.Row row = rows.get(index);
            float y = LIST_TOP + i * LOBBY_STEP;
            // The lobby picked to join is drawn in orange, whether or not the cursor is on it.
            boolean yours = row.id().equals(this.lobbyId);
            // Only open lobbies can be picked, and not while we are in one.
            boolean pick = row.open() && !ArenaLobbyClientState.mine();
            boolean hot = pick && canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, LOBBY_HEIGHT);
            canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, LOBBY_HEIGHT, ROW_LEAN,
                    yours ? ORANGE : hot ? BLUE : BLUE_DEEP,
                    yours ? ORANGE_DEEP : NIGHT_TOP);
            // Splits the spare height into three equal gaps around the two lines. For example, a
            // line height of 10 gives (42-20)/3 ≈ 7.3, so the lines start at y+7.3 and y+24.7.
            float extra = (LOBBY_HEIGHT - 2 * lineKPP) / 3;
            float topTextY = y + extra;
            float bottomTextY = topTextY + lineKPP + extra;
            // Each line follows the plate's lean.
            float topShift = canvas.leanShift(y, LOBBY_HEIGHT, ROW_LEAN, topTextY, 9);
            float bottomShift = canvas.leanShift(y, LOBBY_HEIGHT, ROW_LEAN, bottomTextY, 9);
            // An open row shows open. A closed row shows getting ready when it is filled, and
            // otherwise in the queue.
            String status = row.open() ? "open" : row.filled() ? "getting ready" : "in the queue";
            canvas.pair(g, f_96547_, row.host(), row.worth(), LIST_LEFT + topShift, topTextY,
                    LIST_WIDTH, lineKPP, 0, 16, yours ? DARK : pick ? WHITE : PALE, yours ? DARK_SOFT : GOLD);
            canvas.pair(g, f_96547_, row.label(), status, LIST_LEFT + bottomShift, bottomTextY,
                    LIST_WIDTH, lineKPP, 0, 16, yours ? DARK_SOFT : DIM, yours ? DARK_SOFT : row.open() ? 0xFF56C46A : DIM);
        }
        // The empty notice covers the lobby area down to 92+326 = 418.
        if (rows.isEmpty()) {
            canvas.empty(g, f_96547_, LIST_LEFT, LIST_TOP, LIST_WIDTH, 326, 4,
                    "NO LOBBIES HERE YET", "Open one and wait for a challenger.", "");
        }
        drawPager(g, mx, my);
    }

    /** The fighter column: name on the left, the number of forms on the right. */
    private void drawList(GuiGraphics g, int mx, int my) {
        if (!this.versusPlayer) {
            List<SparringCatalog.Family> all = this.characters();
            for (int i = 0; i < ROWS; i++) {
                int index = this.page * ROWS + i;
                // The last page may be short, so the loop stops at the end of the family list.
                if (index >= all.size()) break;
                float y = LIST_TOP + i * ROW_STEP;
                boolean active = index == this.character;
                boolean hot = canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT);
                canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT, ROW_LEAN,
                        active ? ORANGE : hot ? BLUE : BLUE_DEEP,
                        active ? ORANGE_DEEP : NIGHT_TOP);
                SparringCatalog.Family t = all.get(index);
                int nf = t.fighters().size();
                // The form count is shown only for families with more than one fighter.
                canvas.pair(g, f_96547_, SparringCatalog.prettify(t.id()),
                        nf > 1 ? ArenaLook.words("%s forms", nf) : "", LIST_LEFT, y,
                        LIST_WIDTH, ROW_HEIGHT, ROW_LEAN, 16,
                        active ? DARK : WHITE, active ? DARK_SOFT : PALE);
            }
            if (all.isEmpty()) {
                canvas.empty(g, f_96547_, LIST_LEFT, LIST_TOP, LIST_WIDTH, 266, 4,
                        "NOBODY HERE", "This era has nobody to face yet.", "");
            }
            drawPager(g, mx, my);
            return;
        }
        drawLobbies(g, mx, my);
    }

    /** < page k/n > on the strip under the list (both modes). */
    private void drawPager(GuiGraphics g, int mx, int my) {
        // The pager is not drawn for a single page, and clickedPager ignores it in that case too.
        if (pages() <= 1) return;
        float pagerLeft = LIST_LEFT, width = LIST_WIDTH;
        float back = PAGE_BUTTON, forward = PAGE_BUTTON;
        // The forward button sits at 28+380-44 = 364, flush with the list's right edge.
        float forwardX = pagerLeft + width - forward;
        boolean left = canvas.in(mx, my, LIST_LEFT, PAGE_TOP, back, PAGE_HEIGHT);
        boolean right = canvas.in(mx, my, forwardX, PAGE_TOP, forward, PAGE_HEIGHT);
        canvas.slant(g, LIST_LEFT, PAGE_TOP, back, PAGE_HEIGHT, 4,
                left ? ORANGE : BLUE, left ? ORANGE_DEEP : BLUE_DEEP);
        canvas.slant(g, forwardX, PAGE_TOP, forward, PAGE_HEIGHT, 4,
                right ? ORANGE : BLUE, right ? ORANGE_DEEP : BLUE_DEEP);
        canvas.onPlate(g, f_96547_, "<", LIST_LEFT, PAGE_TOP, back, PAGE_HEIGHT, 4, 6,
                left ? DARK : WHITE, 1);
        canvas.onPlate(g, f_96547_, ">", forwardX, PAGE_TOP, forward, PAGE_HEIGHT, 4, 6,
                right ? DARK : WHITE, 1);
        // The page text is centred in the 292 units between the two buttons.
        canvas.onPlate(g, f_96547_, (this.page + 1) + " / " + pages(),
                LIST_LEFT + back, PAGE_TOP, width - back - forward, PAGE_HEIGHT,
                0, 10, PALE, 1);
    }

    /** The chosen family's forms as a row of tiles; a click on one picks that form. */
    private void drawForms(GuiGraphics g, int mx, int my) {
        if (this.versusPlayer) return;
        SparringCatalog.Family chosen = chosen();
        if (chosen == null) {
            // The prompt appears only when the era has families to pick from. Otherwise the list's
            // own empty notice is enough.
            if (!characters().isEmpty()) {
                canvas.line(g, f_96547_, "Pick a name above to see its forms.", LIST_LEFT + FORM_SPAN / 2,
                        canvas.middleOf(FORM_TOP, FORM_MAX, 9), 364,
                        PALE, 1);
            }
            return;
        }
        int n = chosen.fighters().size();
        float tile = formTile(n); // shared with clickedForm
        for (int i = 0; i < n; i++) {
            // Must match clickedForm's step of tile+4, or clicks would land on the wrong tile.
            float tx = LIST_LEFT + i * (tile + 4);
            boolean active = i == this.form;
            boolean hot = canvas.in(mx, my, tx, FORM_TOP, tile, tile);
            canvas.gradient(g, tx, FORM_TOP, tile, tile,
                    active ? ORANGE : BLUE_DEEP, active ? ORANGE_DEEP : NIGHT_TOP);
            canvas.outline(g, tx, FORM_TOP, tile, tile,
                    active ? GOLD : 0x40FFFFFF);
            if (hot && !active) canvas.bar(g, tx, FORM_TOP, tile, tile, SHEEN);
            models.drawInside(g, chosen.fighters().get(i),
                    canvas.x(tx), canvas.y(FORM_TOP),
                    canvas.x(tx + tile), canvas.y(FORM_TOP + tile),
                    canvas.y(FORM_TOP + tile - 4),
                    canvas.size(tile * 0.36F), 180,
                    120);
        }
    }

    /** Slot A (the player, or the fighter being watched) and slot B (the opponent). */
    private void drawSlots(GuiGraphics g, int mx, int my) {
        // Falls back to YOU when there is no client or no client player.
        String youName = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_36316_().getName() : "YOU";
        // Slot A counts as watching only against the CPU and only with a fighter name stored; an
        // empty string means a pick is still pending.
        boolean watching = !this.versusPlayer && this.watchA != null && !this.watchA.isEmpty();
        // Hover is tracked only against the CPU, because m_6375_ handles slot A clicks only in
        // that mode.
        boolean aHot = !this.versusPlayer && canvas.in(mx, my, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT);
        canvas.slant(g, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, ROW_LEAN,
                aHot ? BLUE : BLUE_DEEP, aHot ? BLUE_DEEP : NIGHT_TOP);
        // Slot A names the watched fighter, or shows PICK ONE while a pick is pending, or the
        // player's own name. Its value is our own power against players, the watched fighter's
        // stored power, or a hint on hover.
        canvas.pair(g, f_96547_, watching ? FighterModels.nameOf(this.watchA).getString()
                        : ("".equals(this.watchA) ? "PICK ONE" : youName),
                versusPlayer ? BattlePowerText.of(ArenaLobbyClientState.myPower())
                        : (watching ? BattlePowerText.of(this.powers.getOrDefault(this.watchA, 0L))
                                : (aHot ? "step out and watch" : "YOU")),
                SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, ROW_LEAN, 14, WHITE,
                aHot ? WHITE : GOLD);
        canvas.slant(g, SLOT_B_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, ROW_LEAN, ORANGE, ORANGE_DEEP);
        String rivTitle = "FIGHTER B"; String rivValue = "choose one";
        if (this.versusPlayer) {
            // Against players, slot B falls back to NOBODY YET, then to waiting inside our own
            // lobby or pick a lobby outside one.
            rivTitle = facingName().isEmpty() ? "NOBODY YET" : facingName();
            rivValue = facingPower().isEmpty()
                    ? (ArenaLobbyClientState.mine() ? "waiting" : "pick a lobby") : facingPower();
        } else if (this.opponent != null) {
            rivTitle = FighterModels.nameOf(this.opponent).getString();
            rivValue = "";
        }
        canvas.pair(g, f_96547_, rivTitle, rivValue, SLOT_B_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT,
                ROW_LEAN, 14, DARK, DARK_SOFT);
    }

    private void drawStage(GuiGraphics g) {
        // The stage's centre x is 448+242 = 690, used for the aura and the centred text.
        float kc = STAGE_LEFT + STAGE_WIDTH / 2f;
        if (this.versusPlayer) {
            drawPlayerStage(g, kc);
        } else {
            canvas.gradient(g, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, BLUE_DEEP, NIGHT_BOTTOM);
            canvas.outline(g, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, 0x40FFFFFF);
            // The chosen opponent, else the selected form of the chosen family.
            String opp = this.opponent != null ? this.opponent : underCursor();
            if (opp == null) {
                canvas.empty(g, f_96547_, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, 5,
                        "NO OPPONENT YET", "Pick a name on the left. He stands here, and his forms appear under the list.", "");
                powerLine(g, "BATTLE POWER   -", DIM);
            } else {
                // Orange aura for a chosen opponent, energy blue for a preview.
                canvas.aura(g, kc, FLOOR, 300, 260, opponent != null ? ORANGE : ENERGY);
                // The model fills the stage less a small inset, stands on FLOOR, and turns by the
                // accumulated spin.
                models.drawInside(g, opp, canvas.x(STAGE_LEFT + 4), canvas.y(STAGE_TOP + 2),
                        canvas.x(STAGE_LEFT + STAGE_WIDTH - 4), canvas.y(FLOOR + 4), canvas.y(FLOOR),
                        canvas.size(130), 180 + this.spin, 150);
                canvas.line(g, f_96547_, FighterModels.nameOf(opp).getString(), kc, STAGE_TOP + 6, STAGE_WIDTH - 24, GOLD, 1);
                SparringCatalog.Family caption = chosen();
                // The caption comes from labels at the current form index. It is skipped when
                // there is no chosen family, or when the labels list is shorter than the form
                // index.
                if (caption != null && this.form < caption.labels().size()) {
                    canvas.line(g, f_96547_, caption.labels().get(this.form), STAGE_LEFT + STAGE_WIDTH - 10,
                            STAGE_TOP + 8 + canvas.lineUnits(), 200, WHITE, 2);
                }
                long watch = this.powers.getOrDefault(opp, 0L);
                // At EVEN the opponent is matched to the player; other modes show the scaled power.
                String ladder;
                // A power of zero or less, including a fighter missing from powers, is shown as
                // unknown in RED.
                if (watch <= 0) {
                    ladder = "BATTLE POWER   unknown";
                } else if (this.mode == TournamentPower.EVEN) {
                    ladder = "BATTLE POWER   " + BattlePowerText.of(watch) + "   >   YOURS";
                } else {
                    ladder = "BATTLE POWER   " + BattlePowerText.of(watch) + "   >   "
                            + BattlePowerText.of(this.mode.scale(watch, 0L));
                }
                powerLine(g, ladder, watch > 0 ? GOLD : RED);
            }
        }
    }

    /**
     * The chip width is split over all modes. The switch in blurb covers exactly three, so each
     * chip is about 158.7 wide, and the third starts at 448+2*162.7 ≈ 773.3 and ends at 932.
     */
    private float modeTile() { return 476f / TournamentPower.values().length; }

    private float modeLeft(int index) { return STAGE_LEFT + index * (modeTile() + 4); }

    /** Left edge of the TURN DOWN plate. */
    private float turnDownLeft() { return 750; }

    /** The mode chips; in a lobby a fixed note, plus TURN DOWN for a host facing a challenger. */
    private void drawMode(GuiGraphics g, int mx, int my) {
        // The note plate spans 448 to 744, and TURN DOWN spans 750 to 932. clickedMode tests the
        // same TURN DOWN rectangle.
        if (this.versusPlayer && canTurnDown()) {
            float offered = 296;
            canvas.slant(g, STAGE_LEFT, MODE_TOP, offered, MODE_HEIGHT, ROW_LEAN, BLUE_DEEP, NIGHT_TOP);
            canvas.onPlate(g, f_96547_, "BOTH FIGHT AS THEMSELVES",
                    STAGE_LEFT, MODE_TOP, offered, MODE_HEIGHT, ROW_LEAN, 14, PALE, 1);
            float turnDownX = turnDownLeft();
            float turnDownW = STAGE_LEFT + STAGE_WIDTH - turnDownX;
            boolean hot = canvas.in(mx, my, turnDownX, MODE_TOP, turnDownW, MODE_HEIGHT);
            canvas.slant(g, turnDownX, MODE_TOP, turnDownW, MODE_HEIGHT, ROW_LEAN,
                    hot ? RED : ORANGE_DEEP, 0xFF6A2A05);
            canvas.onPlate(g, f_96547_, "TURN DOWN",
                    turnDownX, MODE_TOP, turnDownW, MODE_HEIGHT, ROW_LEAN, 14, GOLD, 1);
            return;
        }
        // With no challenger the note takes the full width and nothing in this row can be clicked.
        if (this.versusPlayer) {
            canvas.slant(g, STAGE_LEFT, MODE_TOP, STAGE_WIDTH, MODE_HEIGHT, ROW_LEAN, BLUE_DEEP, NIGHT_TOP);
            canvas.onPlate(g, f_96547_, "BOTH FIGHT AS THEMSELVES",
                    STAGE_LEFT, MODE_TOP, STAGE_WIDTH, MODE_HEIGHT, ROW_LEAN, 14, PALE, 1);
            return;
        }
        TournamentPower[] offers = TournamentPower.values();
        float tile = modeTile();
        float height = MODE_HEIGHT;
        float lineKPP = canvas.lineUnits();
        float modeFree = (height - 2 * lineKPP) / 3; // equal gaps around the two lines
        for (int i = 0; i < offers.length; i++) {
            float x = modeLeft(i);
            boolean active = offers[i] == this.mode;
            boolean hot = canvas.in(mx, my, x, MODE_TOP, tile, height);
            canvas.slant(g, x, MODE_TOP, tile, height, ROW_LEAN,
                    active ? ORANGE : hot ? BLUE : BLUE_DEEP,
                    active ? ORANGE_DEEP : NIGHT_TOP);
            // The mode name on top, its short note under it.
            float topTextY = MODE_TOP + modeFree;
            float bottomTextY = topTextY + lineKPP + modeFree;
            float topShift = canvas.leanShift(MODE_TOP, height, ROW_LEAN, topTextY, 9);
            float bottomShift = canvas.leanShift(MODE_TOP, height, ROW_LEAN, bottomTextY, 9);
            canvas.line(g, f_96547_, offers[i].label().toUpperCase(Locale.ROOT),
                    x + tile / 2 + topShift, topTextY, tile - 20, active ? DARK : WHITE, 1);
            canvas.line(g, f_96547_, blurb(offers[i]),
                    x + tile / 2 + bottomShift, bottomTextY, tile - 20, active ? DARK_SOFT : PALE, 1);
        }
    }

    /** TURN DOWN is offered to the lobby host while a challenger is seated. */
    private boolean canTurnDown() {
        // Requires another player in our lobby while we host it. facingName is empty otherwise.
        return ArenaLobbyClientState.mine() && ArenaLobbyClientState.host()
                && !facingName().isEmpty();
    }

    /**
     * The switch has no default, so a new TournamentPower constant needs a blurb here before the
     * code compiles.
     */
    private String blurb(TournamentPower mode) {
        return switch (mode) {
            case EVEN -> "matched to you";
            case EASY -> "half strength";
            case HARD -> "twice strength";
        };
    }

    /**
     * Draws the strip under the stage. Both the CPU stage and the player stage end by calling it.
     */
    private void powerLine(GuiGraphics g, String text, int accent) {
        canvas.slant(g, STAGE_LEFT, POWER_TOP, STAGE_WIDTH, POWER_HEIGHT, 8, BLUE, BLUE_DEEP);
        canvas.onPlate(g, f_96547_, text, STAGE_LEFT, POWER_TOP, STAGE_WIDTH, POWER_HEIGHT,
                8, 18, accent, 1);
    }

    /** The stage against players: our lobby's standing, the lobby picked to
     *  join, or a prompt to open or pick one. */
    private void drawPlayerStage(GuiGraphics g, float kc) {
        canvas.gradient(g, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, BLUE_DEEP, NIGHT_BOTTOM);
        canvas.outline(g, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, 0x40FFFFFF);
        float text = STAGE_WIDTH - 40;
        float kt = canvas.lineUnits();
        // There are three cases: inside our own lobby, nothing picked yet, or a lobby picked but
        // not yet joined.
        if (ArenaLobbyClientState.mine()) {
            canvas.aura(g, kc, FLOOR, 300, 260, ORANGE);
            boolean ready = ArenaLobbyClientState.weSaidReady();
            canvas.line(g, f_96547_, ready ? "YOU ARE READY" : "PRESS READY WHEN YOU ARE", kc, STAGE_TOP + 88, text, GOLD, 1);
            String standing = ArenaLobbyClientState.standing();
            // With no standing text from the server, a fixed reminder fills the paragraph.
            canvas.paragraph(g, f_96547_, standing.isEmpty() ? "Nothing starts until both of you have." : standing,
                    kc, STAGE_TOP + 88 + kt + 12, text, kt * 3.3F, PALE, false);
        } else if (this.lobbyId == null) {
            canvas.empty(g, f_96547_, STAGE_LEFT, STAGE_TOP, STAGE_WIDTH, STAGE_HEIGHT, 1,
                    "AGAINST PLAYERS",
                    "Open a lobby and wait for a challenger, or take one that is already waiting.", "");
        } else {
            canvas.aura(g, kc, FLOOR, 300, 260, ORANGE);
            LobbyView.Row yours = null;
            // The last row whose id matches wins. When the picked lobby has dropped out of the
            // list, yours stays null and the heading reads READY TO JOIN.
            for (LobbyView.Row r : ArenaLobbyClientState.rows()) if (r.id().equals(this.lobbyId)) yours = r;
            canvas.line(g, f_96547_, yours == null ? "READY TO JOIN" : yours.host(), kc, STAGE_TOP + 84, text, GOLD, 1);
            canvas.paragraph(g, f_96547_, "One fight at a time. You may have to wait.", kc, STAGE_TOP + 84 + kt + 14, text, kt * 2.2F, PALE, false);
            // A found lobby shows its own host and worth, and the return skips the generic power
            // line below.
            if (yours != null) {
                powerLine(g, yours.host() + "   " + yours.worth(), GOLD);
                return;
            }
        }
        // Reached inside our own lobby, with no pick, or with a picked lobby missing from the
        // list.
        powerLine(g,
                facingPower().isEmpty() ? "WAITING FOR A CHALLENGER" : facingName() + "   " + facingPower(),
                GOLD);
    }

    /** The start plate; its label says what a press will do, or what is still missing. */
    private void drawStart(GuiGraphics g, int mx, int my) {
        // The plate is lit when a press would act. A queued roster fight counts even when nothing
        // is chosen.
        boolean across = ready() || ArenaLobbyClientState.queuedAgainstRoster();
        boolean hot = canvas.in(mx, my, STAGE_LEFT, START_TOP, STAGE_WIDTH, START_HEIGHT);
        canvas.slant(g, STAGE_LEFT, START_TOP, STAGE_WIDTH, START_HEIGHT, START_LEAN,
                across ? (hot ? GOLD : ORANGE) : BLUE_DEEP,
                across ? ORANGE_DEEP : NIGHT_TOP);
        // Later checks override this label: first the queued fight, then every lobby case.
        String label = this.watchA == null ? "FIGHT"
                : "".equals(this.watchA) ? "PICK THE FIRST FIGHTER" : "WATCH THEM FIGHT";
        if (!this.versusPlayer && ArenaLobbyClientState.queuedAgainstRoster()) {
            label = "CANCEL THE QUEUED FIGHT";
        }
        if (this.versusPlayer) {
            if (!ArenaLobbyClientState.mine()) {
                // Outside a lobby the label says what a press opens, and for a field lobby it
                // includes the seat count.
                label = this.lobbyId != null ? "JOIN"
                        : teamLobby() ? "OPEN A TEAM FIGHT"
                        : fieldLobby() ? ArenaLook.words("OPEN A %s FIGHTER FIELD", this.seats) : "OPEN A LOBBY";
            } else if (canCloseField()) {
                label = "CLOSE THE FIELD AND START";
            } else {
                label = ArenaLobbyClientState.weSaidReady() ? "NOT READY" : "READY";
            }
        }
        // When the plate is not lit, the label is replaced by CHOOSE FIGHTER B.
        canvas.onPlate(g, f_96547_, across || ArenaLobbyClientState.queuedAgainstRoster() ? label : "CHOOSE FIGHTER B",
                STAGE_LEFT, START_TOP, STAGE_WIDTH, START_HEIGHT, START_LEAN, 22,
                across ? DARK : PALE, 1);
    }

    @Override
    public boolean m_6050_(double x, double y, double dir) {
        // A positive scroll moves back a page and a negative one moves forward, clamped to the
        // valid pages. For example, dir=1 on page 2 gives page 1, and dir=0 leaves the page
        // unchanged.
        this.page = Math.max(0, Math.min(pages() - 1, this.page - (int) Math.signum(dir)));
        return true;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (this.canvas == null) return false;
        // The start plate is tested first. fight() itself ignores a CPU press that has no opponent
        // and no queued fight.
        if (canvas.in(x, y, STAGE_LEFT, START_TOP, STAGE_WIDTH, START_HEIGHT)) {
            fight();
            return true;
        }
        if (!this.versusPlayer && canvas.in(x, y, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT)) {
            // Slot A toggles between the player and waiting for a fighter to watch.
            this.watchA = this.watchA == null ? "" : null;
            return true;
        }
        if (clickedMode(x, y)) return true;
        if (clickedSource(x, y)) return true;
        // The handlers are tried in order and the first to return true consumes the click. Only
        // then does the superclass see it.
        return clickedPager(x, y) || clickedTab(x, y) || clickedForm(x, y) || clickedRow(x, y)
                || super.m_6375_(x, y, button);
    }

    /** The mode chips, or TURN DOWN in a lobby. */
    private boolean clickedMode(double x, double y) {
        if (this.versusPlayer) {
            // Against players this row offers only TURN DOWN, and only while canTurnDown holds.
            if (!canTurnDown()) return false;
            float turnDownX = turnDownLeft();
            if (canvas.in(x, y, turnDownX, MODE_TOP, STAGE_LEFT + STAGE_WIDTH - turnDownX, MODE_HEIGHT)) {
                SparkingNetwork.lobbyAction("KICK", "", this.mode.name());
                return true;
            }
            return false;
        }
        TournamentPower[] offers = TournamentPower.values();
        for (int i = 0; i < offers.length; i++) {
            if (canvas.in(x, y, modeLeft(i), MODE_TOP, modeTile(), MODE_HEIGHT)) {
                // A new mode changes the stage's power line at once and travels with the next
                // request.
                this.mode = offers[i];
                return true;
            }
        }
        return false;
    }

    /** The source tabs and, for a team lobby host, the order arrows. */
    private boolean clickedSource(double x, double y) {
        // The order arrows are checked before the tabs, and only for the host of a team lobby.
        if (teamLobby() && ArenaLobbyClientState.mine() && ArenaLobbyClientState.host()) {
            for (int a = 0; a < 2; a++) {
                boolean earlier = a == 0;
                if (canvas.in(x, y, arrowLeft(earlier), TAB_TOP, 26, TAB_HEIGHT)) {
                    SparkingNetwork.lobbyAction(earlier ? "EARLIER" : "LATER", "", this.mode.name());
                    return true;
                }
            }
        }
        if (fieldLobby()) {
            // A click outside the second tab returns false, so the pager, tabs, forms and rows
            // still get a chance.
            if (!canvas.in(x, y, sourceLeft(true), TAB_TOP, sourceWidth(true), TAB_HEIGHT)) return false;
            // A team lobby's second tab only shows the side.
            if (teamLobby()) return false;
            if (!ArenaLobbyClientState.mine()) {
                // Cycle 4 -> 8 -> 16 -> 4.
                this.seats = this.seats == 4 ? 8
                        : this.seats == 8 ? 16
                        : 4;
                return true;
            }
            return false;
        }
        for (int a = 0; a < 2; a++) {
            boolean players = a == 1;
            if (!canvas.in(x, y, sourceLeft(players), TAB_TOP, sourceWidth(players), TAB_HEIGHT)) continue;
            // A click on the tab already active is still consumed, but nothing is reset.
            if (this.versusPlayer != players) {
                this.versusPlayer = players;
                // Lobby rows are requested only when switching to players. Every selection field
                // is then reset so no CPU pick carries over.
                if (players) SparkingNetwork.lobbyAction("LIST", "", this.mode.name());
                this.page = 0;
                this.character = -1;
                this.form = 0;
                this.opponent = null;
                this.lobbyId = null;
            }
            return true;
        }
        return false;
    }

    private boolean clickedTab(double x, double y) {
        if (this.eras.isEmpty() || this.versusPlayer) return false;
        // EraTabs.at gives a negative index when the click misses every era tab.
        int era = EraTabs.at(this.canvas, f_96547_, this.eras, this.era, eraLeft(), TAB_TOP, TAB_HEIGHT, eraSpan(), x, y);
        if (era < 0) return false;
        this.era = era;
        // Changing era resets the page and the family pick, but opponent stays, so the stage keeps
        // showing the previous choice.
        this.page = 0;
        this.character = -1;
        this.form = 0;
        return true;
    }

    private boolean clickedPager(double x, double y) {
        if (pages() <= 1) return false;
        float pagerLeft = LIST_LEFT, width = LIST_WIDTH;
        float back = PAGE_BUTTON;
        if (canvas.in(x, y, LIST_LEFT, PAGE_TOP, back, PAGE_HEIGHT)) {
            // Clamped at 0 on the first page, and at pages()-1 on the last page in the next
            // branch.
            this.page = Math.max(0, this.page - 1);
            return true;
        }
        if (canvas.in(x, y, pagerLeft + width - back, PAGE_TOP, back, PAGE_HEIGHT)) {
            this.page = Math.min(pages() - 1, this.page + 1);
            return true;
        }
        return false;
    }

    /** A click on a form tile picks that form as the opponent. */
    private boolean clickedForm(double x, double y) {
        if (this.versusPlayer) return false;
        SparringCatalog.Family chosen = chosen();
        if (chosen == null) return false;
        int n = chosen.fighters().size();
        float tile = formTile(n);
        for (int i = 0; i < n; i++) {
            // Uses the same x formula as drawForms, so the hit areas match the drawn tiles.
            if (canvas.in(x, y, LIST_LEFT + i * (tile + 4), FORM_TOP, tile, tile)) {
                this.form = i;
                // Unlike a row click, a form click always sets the opponent, even while slot A is
                // waiting for a fighter.
                this.opponent = chosen.fighters().get(i);
                return true;
            }
        }
        return false;
    }

    private boolean clickedRow(double x, double y) {
        if (this.versusPlayer) {
            List<LobbyView.Row> rows = ArenaLobbyClientState.rows();
            for (int i = 0; i < LOBBY_ROWS; i++) {
                int index = this.page * LOBBY_ROWS + i;
                if (index >= rows.size()) break;
                // Closed lobbies and every row while we are in our own lobby are skipped, matching
                // drawLobbies.
                if (!rows.get(index).open()) continue;
                if (ArenaLobbyClientState.mine()) continue;
                if (canvas.in(x, y, LIST_LEFT, LIST_TOP + i * LOBBY_STEP, LIST_WIDTH, LOBBY_HEIGHT)) {
                    this.lobbyId = rows.get(index).id();
                    return true;
                }
            }
            return false;
        }
        List<SparringCatalog.Family> all = characters();
        for (int i = 0; i < ROWS; i++) {
            int index = this.page * ROWS + i;
            if (index >= all.size()) break;
            if (canvas.in(x, y, LIST_LEFT, LIST_TOP + i * ROW_STEP, LIST_WIDTH, ROW_HEIGHT)) {
                this.character = index;
                this.form = 0;
                SparringCatalog.Family f = all.get(index);
                // A row click takes the family's first fighter, so the form resets to the first
                // tile.
                String picked = f.fighters().get(0);
                // While slot A waits for a fighter, the pick fills A; otherwise it is the opponent.
                if ("".equals(this.watchA)) this.watchA = picked;
                else this.opponent = picked;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The chat and command keys open chat even while this screen is up.
        if (this.f_96541_ != null
                && this.f_96541_.f_91066_.f_92098_.m_90832_(keyCode, scanCode)) {
            // The chat key opens an empty chat line, and the command key below opens it with "/"
            // already typed.
            this.f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        if (this.f_96541_ != null
                && this.f_96541_.f_91066_.f_92100_.m_90832_(keyCode, scanCode)) {
            this.f_96541_.m_91152_(new ChatScreen("/"));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

}
