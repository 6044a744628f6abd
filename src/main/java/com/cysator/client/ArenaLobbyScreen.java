/*
 * Draws a fixed 960 by 540 arena lobby menu for one of three modes and turns clicks into lobby
 * actions sent through SparkingNetwork. Opening it asks the server for the lobby list; each frame
 * then reads ArenaLobbyClientState to paint the lobby list on the left, either the picked lobby or
 * the player's own lobby on the right, a tournament host row and three footer buttons. Painting
 * clears the hover hint and each later step may overwrite it. The main button's verb, label and
 * refusal all derive from the same client state, and press() re-checks the refusal before sending.
 * The picked lobby, scroll, strength and seat count live only in this screen.
 */
package com.cysator.client;

import com.cysator.arena.LobbyView;
import com.cysator.battlepower.BattlePowerText;
import com.cysator.divine.SparkingNetwork;
import com.cysator.tournament.TournamentPower;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ArenaLobbyScreen extends Screen {
	/**
	 * Each mode carries the heading shown after the breadcrumb and the verb the main button uses
	 * when the player is in no lobby and has picked none; the TEAMFIGHT and TOURNAMENT verbs are
	 * also press() cases.
	 */
	public enum Mode {
		DUEL("1 VS 1", "CREATE"), TEAM("TEAM RELAY", "TEAMFIGHT"), TOURNAMENT("TOURNAMENT", "TOURNAMENT");
		private final String title, openVerb;

		Mode(String title, String openVerb) {
			this.title = title;
			this.openVerb = openVerb;
		}
	}

	/**
	 * Layout positions in the 960 by 540 units the canvas draws in. Both zones start at ZONE_Y and
	 * run zoneHeight() down, so the list holds floor(364/44) = 8 rows, or floor(332/44) = 7 in
	 * tournament mode.
	 */
	private static final float HEAD_H = 64, LIST_X = 24, LIST_W = 300, ZONE_Y = 80, VIEW_X = 344, VIEW_W = 592,
			ROW_H = 44;
	/**
	 * The host row, hint line and footer sit below the zones; buttonLeft spaces three BUTTON_W
	 * buttons along FOOT_Y.
	 */
	private static final float HOST_Y = 418, HOST_H = 28, HINT_Y = 452, FOOT_Y = 476, FOOT_H = 44, BUTTON_W = 260,
			LEAN = 10;
	/**
	 * The strength plate rectangle here is also the click handler's hit box, so both change
	 * together.
	 */
	private static final float CARD_X = 384, CARD_Y = 164, CARD_W = 512, CARD_H = 120;
	private static final float STRENGTH_Y = 300, STRENGTH_H = 28;

	private static final int NIGHT_TOP = 0xF00A1024, NIGHT_BOTTOM = 0xF0060A16,
			ORANGE = 0xFFFF8A1E, ORANGE_DEEP = 0xFFC4520A, GOLD = 0xFFFFC93C, BLUE = 0xFF1B3A8C, BLUE_DEEP = 0xFF0C1B44,
			WHITE = 0xFFF4F4F4, PALE = 0xFF8FA0B8, DIM = 0xFF55637A, GREEN = 0xFF56C46A, DARK = 0xFF201000,
			SHEEN = 0x18FFFFFF;

	private final Mode mode;
	private SelectorCanvas canvas;
	/**
	 * Id of the selected list row, or empty for none. Rows are matched by id, so a lobby that
	 * drops out of the list leaves pickedRow() null.
	 */
	private String picked = "";
	/**
	 * Index of the first visible list row, kept by the wheel handler and drawList within 0 to rows minus
	 * rowsThatFit().
	 */
	private int scroll;
	/**
	 * Strength sent with every lobby action; clicking the strength plate cycles EVEN, EASY, HARD.
	 */
	private TournamentPower power = TournamentPower.EVEN;
	/**
	 * Tournament size, cycled 4, 8, 16, 32 and sent only when opening a tournament.
	 */
	private int seats = 8;
	/**
	 * Hint for whatever is under the mouse, rebuilt from empty every frame by paint.
	 */
	private String hover = "";
	/**
	 * Whether the previous frame saw the player in a lobby, so the screen can close on the frame
	 * that membership ends.
	 */
	private boolean wasInLobby;

	private ArenaLobbyScreen(Mode mode) {
		super(Component.m_237113_("Arena"));
		this.mode = mode;
	}

	/**
	 * Each new screen starts at EVEN, so the list request always carries EVEN rather than any
	 * strength chosen on an earlier screen.
	 */
	public static void open(Mode mode) {
		Minecraft game = Minecraft.m_91087_();
		game.m_91152_(new ArenaLobbyScreen(mode));
		SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
	}

	@Override
	protected void m_7856_() {
		// Painting and clicking do nothing until this canvas exists; it is rebuilt from the
		// current width and height each time this runs.
		this.canvas = new SelectorCanvas(this.f_96543_, this.f_96544_);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/**
	 * Null becomes empty, which means no lobby is picked.
	 */
	public void showForAudit(String lobbyId) {
		picked = lobbyId == null ? "" : lobbyId;
	}

	private float zoneHeight() {
		// Tournament mode shortens both zones by 32 so they end at 80 + 332 = 412, above the host
		// row at HOST_Y 418; otherwise they end at 444.
		return mode == Mode.TOURNAMENT ? 332 : 364;
	}

	/**
	 * Checked in order: a tournament entrant who is not host gets CLOSED, a LOCKED own lobby gets
	 * CLOSED, a host who may close the field gets LOCK, other members toggle readiness. Outside a
	 * lobby the verb is JOIN with a pick, else the mode's open verb.
	 */
	private String mainVerb() {
		if (signedUpAndWaiting())
			return "CLOSED";
		if (ArenaLobbyClientState.mine()) {
			if ("LOCKED".equals(ArenaLobbyClientState.myStage()))
				return "CLOSED";
			if (canCloseField())
				return "LOCK";
			return ArenaLobbyClientState.weSaidReady() ? "UNREADY" : "READY";
		}
		return picked.isEmpty() ? mode.openVerb : "JOIN";
	}

	private String mainLabel() {
		// Both CLOSED cases fall to default, which tells a waiting tournament entrant SIGNED UP
		// and anyone else FIELD CLOSED.
		return switch (mainVerb()) {
		case "READY" -> "READY";
		case "UNREADY" -> "NOT READY";
		case "JOIN" -> "JOIN THIS LOBBY";
		case "CREATE" -> "OPEN A LOBBY";
		case "TEAMFIGHT" -> "OPEN A TEAM FIGHT";
		case "TOURNAMENT" -> "OPEN A " + seats + "-FIGHTER TOURNAMENT";
		case "LOCK" ->
			(mode == Mode.TOURNAMENT ? "CLOSE SIGN-UP AND DRAW" : "CLOSE THE FIELD AND START");
		default -> signedUpAndWaiting() ? "SIGNED UP" : "FIELD CLOSED";
		};
	}

	/**
	 * Non-empty text disables the main button and becomes its hint, and press() sends nothing. In
	 * a field with waitingOn() at 0, a non-host is refused, while with waitingOn() at 2 the READY
	 * button stays live. A team fight opened with no pick needs a party.
	 */
	private String mainRefusal() {
		if (signedUpAndWaiting())
			return "You are in. The host closes the sign-up when he is ready.";
		if (ArenaLobbyClientState.mine()) {
			if ("LOCKED".equals(ArenaLobbyClientState.myStage()))
				return "The field is closed - it starts when the ring is free.";
			return ArenaLobbyClientState.inAField() && ArenaLobbyClientState.waitingOn() == 0
					&& !ArenaLobbyClientState.host() ? "Only the host closes the field." : "";
		}
		return mode == Mode.TEAM && picked.isEmpty() && !ArenaLobbyClientState.inParty()
				? "A team fight needs a party. For one against one, use 1 VS 1."
				: "";
	}

	/**
	 * Tournament hosts may lock at any time before LOCKED; in other modes the host must also wait
	 * until waitingOn() reaches zero.
	 */
	private boolean canCloseField() {
		return ArenaLobbyClientState.inAField() && ArenaLobbyClientState.host()
				&& !"LOCKED".equals(ArenaLobbyClientState.myStage())
				&& (mode == Mode.TOURNAMENT || ArenaLobbyClientState.waitingOn() == 0);
	}

	/**
	 * Only tournament members who are not host count as waiting; they cannot ready up, only wait
	 * for the host's draw.
	 */
	private boolean signedUpAndWaiting() {
		return mode == Mode.TOURNAMENT && ArenaLobbyClientState.mine() && !ArenaLobbyClientState.host();
	}

	private boolean mayLeave() {
		return ArenaLobbyClientState.mine();
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float subImage) {
		this.m_280273_(g);
		if (this.canvas == null)
			return;
		this.paint(g, mx, my);
		boolean now = ArenaLobbyClientState.mine();
		if (wasInLobby && !now) {
			wasInLobby = false;
			this.m_7379_();
		} else {
			wasInLobby = now;
			super.m_88315_(g, mx, my, subImage);
		}
	}

	void paint(GuiGraphics g, int mx, int my) {
		// Cleared first so a hint shows only while something is under the mouse this frame; list,
		// view, host row and footer may each overwrite it, the footer last.
		hover = "";
		canvas.gradient(g, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);
		drawHead(g);
		drawList(g, mx, my);
		drawView(g, mx, my);
		drawHostRow(g, mx, my);
		drawFooter(g, mx, my);
		if (!hover.isEmpty())
			canvas.line(g, this.f_96547_, hover, 480, HINT_Y, 900, PALE, 1);
	}

	private void drawHead(GuiGraphics g) {
		canvas.gradient(g, 0, 0, 960, HEAD_H, BLUE, BLUE_DEEP);
		canvas.speedLines(g, 0, 0, 960, HEAD_H, SHEEN);
		canvas.rule(g, 60, 4);
		boolean busy = ArenaLobbyClientState.ringBusy();
		String ring = busy ? "RING: FIGHT ON" : "RING: FREE";
		// The breadcrumb's width is 912 minus the ring text width (capped at 300) minus 30, so it
		// stops before the ring status drawn from x 936.
		float top = canvas.middleOf(0, 60, 9);
		float ringWide = canvas.wide(this.f_96547_, ring);
		canvas.line(g, this.f_96547_, ring, 936, top, 300, busy ? ORANGE : GREEN, 2);
		canvas.line(g, this.f_96547_, "ARENA  >  PLAYERS  >  " + mode.title, 24, top, 912 - Math.min(300, ringWide) - 30,
				GOLD, 0);
	}

	private int rowsThatFit() {
		// At least one row, even if the zone were shorter than a row.
		return Math.max(1, (int) (zoneHeight() / ROW_H));
	}

	private void two(GuiGraphics g, String first, String second, float x, float wide, float y, float pad, int firstColour,
			int secondColour) {
		canvas.pair(g, this.f_96547_, first, second, x, y, wide, canvas.lineUnits(), 0, pad, firstColour, secondColour);
	}

	private void drawList(GuiGraphics g, int mx, int my) {
		float high = zoneHeight();
		canvas.gradient(g, LIST_X, ZONE_Y, LIST_W, high, BLUE_DEEP, NIGHT_BOTTOM);
		canvas.outline(g, LIST_X, ZONE_Y, LIST_W, high, 0x40FFFFFF);
		List<LobbyView.Row> all = ArenaLobbyClientState.rows();
		if (all.isEmpty()) {
			canvas.empty(g, this.f_96547_, LIST_X, ZONE_Y, LIST_W, high, 4, "NOBODY IS WAITING",
					"Open a lobby and everybody at this menu sees it here.", "");
			return;
		}
		scroll = Math.max(0, Math.min(scroll, all.size() - rowsThatFit()));
		// Shows rows from scroll onward until the zone fills or the list ends; the picked and the
		// hovered row get a bar, and hovering sets a hint with the place count for fields.
		for (int i = 0; i < rowsThatFit() && i + scroll < all.size(); i++) {
			LobbyView.Row one = all.get(i + scroll);
			float y = ZONE_Y + i * ROW_H;
			boolean chosen = one.id().equals(picked);
			boolean under = canvas.in(mx, my, LIST_X, y, LIST_W, ROW_H);
			if (chosen || under)
				canvas.bar(g, LIST_X + 2, y + 1, LIST_W - 4, ROW_H - 2, chosen ? 0x40FF8A1E : SHEEN);
			two(g, one.host(), one.worth(), LIST_X, LIST_W, y + 5, 14, chosen ? GOLD : WHITE, PALE);
			two(g, one.label(), stageWord(one), LIST_X, LIST_W, y + 23, 14, DIM, one.open() ? GREEN : DIM);
			if (under)
				hover = one.field()
						? ArenaLook.words("%s of %s places taken.", one.here(), one.seats())
						: one.open() ? "Waiting for a challenger." : "Already paired up.";
		}
		// Rows left after the window; e.g. 12 rows, scroll 2 and 8 fitting leave 2 below, so a
		// down marker is drawn beside the list, and any scroll above 0 adds an up marker.
		int below = all.size() - scroll - rowsThatFit();
		if (scroll > 0 || below > 0) {
			float x = LIST_X + LIST_W + 10;
			if (scroll > 0)
				canvas.line(g, this.f_96547_, "^", x, ZONE_Y + 2, 12, GOLD, 1);
			if (below > 0)
				canvas.line(g, this.f_96547_, "v", x, ZONE_Y + high - canvas.lineUnits() - 1, 12, GOLD, 1);
		}
	}

	private static String stageWord(LobbyView.Row one) {
		return switch (one.stage()) {
		case "OPEN" -> "open";
		case "FILLED" -> "getting ready";
		case "READY", "LOCKED" -> "in the queue";
		// Any stage not listed above, unknown ones included, reads as fighting.
		default -> "fighting";
		};
	}

	private int modeMark() {
		// Number passed to canvas.empty with the mode title in the no-pick prompt.
		return switch (mode) {
		case TEAM -> 2;
		case TOURNAMENT -> 3;
		default -> 1;
		};
	}

	private void drawView(GuiGraphics g, int mx, int my) {
		float high = zoneHeight();
		canvas.gradient(g, VIEW_X, ZONE_Y, VIEW_W, high, BLUE_DEEP, NIGHT_BOTTOM);
		canvas.outline(g, VIEW_X, ZONE_Y, VIEW_W, high, 0x40FFFFFF);
		// Own lobby comes first, then the missing-party prompt for team mode, then the mode prompt
		// when nothing listed is picked; only then the picked host's card and the strength plate.
		if (ArenaLobbyClientState.mine()) {
			drawOurLobby(g, mx, my);
			return;
		}
		if (mode == Mode.TEAM && !ArenaLobbyClientState.inParty()) {
			canvas.empty(g, this.f_96547_, VIEW_X, ZONE_Y, VIEW_W, high, 2, "A TEAM FIGHT NEEDS A PARTY",
					"Invite somebody into your DragonMineZ party: your party is one side, theirs is the other.",
					"For one against one, go back and pick 1 VS 1.");
			return;
		}
		LobbyView.Row chosen = pickedRow();
		if (chosen == null) {
			canvas.empty(g, this.f_96547_, VIEW_X, ZONE_Y, VIEW_W, high, modeMark(), mode.title,
					"Pick a lobby on the left, or open one of your own.",
					ArenaLook.words("Press %s", ArenaLook.words(mainLabel())));
			return;
		}
		float mid = VIEW_X + VIEW_W / 2;
		canvas.line(g, this.f_96547_, chosen.host(), mid, ZONE_Y + 20, VIEW_W - 60, GOLD, 1);
		canvas.line(g, this.f_96547_, chosen.label(), mid, ZONE_Y + 46, VIEW_W - 60, PALE, 1);
		drawCard(g, CARD_X, CARD_Y, CARD_W, "THEM", chosen.host(), chosen.level(), chosen.power());
		boolean over = canvas.in(mx, my, CARD_X, STRENGTH_Y, CARD_W, STRENGTH_H);
		canvas.slant(g, CARD_X, STRENGTH_Y, CARD_W, STRENGTH_H, 6, over ? ORANGE : BLUE_DEEP, over ? ORANGE_DEEP : NIGHT_TOP);
		canvas.onPlate(g, this.f_96547_, ArenaLook.words("Your strength setting: %s", ArenaLook.words(power.name())), CARD_X,
				STRENGTH_Y, CARD_W, STRENGTH_H, 6, 18, over ? DARK : PALE, 1);
		if (over)
			hover = "EVEN matches your opponent to you. Click to change.";
	}

	/**
	 * Laid out bottom-up. If lineUnits() were 9: foot 444, queue line at 427, standing text at
	 * 414, member rows from 111 with 414 - 8 - 111 = 295 units of height.
	 */
	private void drawOurLobby(GuiGraphics g, int mx, int my) {
		float foot = ZONE_Y + zoneHeight();
		float line = canvas.lineUnits();
		float queueTop = foot - line - 8;
		float saidTop = queueTop - line - 4;
		float mid = VIEW_X + VIEW_W / 2;
		String said = ArenaLobbyClientState.standing();
		if (!said.isEmpty())
			canvas.line(g, this.f_96547_, said, mid, saidTop, VIEW_W - 40, PALE, 1);
		int place = ArenaLobbyClientState.queuePosition();
		// Position 1 reads as next; larger positions print the number itself as fights ahead.
		if (place > 0) {
			canvas.line(g, this.f_96547_, place == 1 ? "Next when the ring is free" :
					ArenaLook.words("%s fights ahead of you", place), mid, queueTop, VIEW_W - 40, GOLD, 1);
			if (canvas.in(mx, my, VIEW_X, queueTop - 2, VIEW_W, line + 4))
				hover = "One fight at a time in a ring. Yours starts when it is free.";
		}
		float rowsTop = ZONE_Y + 12 + line + 10;
		float rowsHigh = saidTop - 8 - rowsTop;
		if (mode == Mode.TOURNAMENT) {
			drawSignUp(g, rowsTop, rowsHigh);
			return;
		}
		// Outside a field the halves are YOU and YOUR OPPONENT, sides 0 and 1; in a field the left
		// shows mySide() and the right 1 - mySide(), which pairs sides 0 and 1.
		boolean team = ArenaLobbyClientState.inAField();
		// Each half is (592 - 40) / 2 - 10 = 266 wide, the right one starting 20 past the left's
		// end.
		float half = (VIEW_W - 40) / 2f - 10;
		float leftX = VIEW_X + 20, rightX = leftX + half + 20;
		canvas.line(g, this.f_96547_, team ? "YOUR SIDE" : "YOU", leftX + 10, ZONE_Y + 12, half - 20, GOLD, 0);
		canvas.line(g, this.f_96547_, team ? "THE OTHER SIDE" : "YOUR OPPONENT", rightX + 10, ZONE_Y + 12, half - 20, GOLD, 0);
		drawSide(g, leftX, half, rowsTop, rowsHigh, ArenaLobbyClientState.side(team ? ArenaLobbyClientState.mySide() : 0), true);
		drawSide(g, rightX, half, rowsTop, rowsHigh,
				ArenaLobbyClientState.side(team ? 1 - ArenaLobbyClientState.mySide() : 1), false);
	}

	private static String worth(LobbyView.Member one) {
		// Level is shown only when positive; otherwise only the power text.
		return one.level() > 0
				? "Lv " + one.level() + "  \u00b7  " + BattlePowerText.of(one.power())
				: BattlePowerText.of(one.power());
	}

	/**
	 * Fills two columns top to bottom, STEP apart. When entrants exceed room the last slot shows a
	 * count instead: rowsHigh 295 gives 12 per column and room 24, so 30 entrants show 23 names
	 * plus "and 7 more" in slot 23, column 1, row 11.
	 */
	private void drawSignUp(GuiGraphics g, float rowsTop, float rowsHigh) {
		List<LobbyView.Member> in = ArenaLobbyClientState.members();
		canvas.line(g, this.f_96547_, ArenaLook.words("SIGNED UP  %s", in.size()), VIEW_X + 30, ZONE_Y + 12, VIEW_W - 60, GOLD, 0);
		float STEP = 24;
		int perColumn = Math.max(1, (int) (rowsHigh / STEP));
		int room = perColumn * 2;
		float half = (VIEW_W - 40) / 2f - 10;
		int shown = in.size() > room ? room - 1 : in.size();
		for (int i = 0; i < shown; i++) {
			LobbyView.Member one = in.get(i);
			// Entry i goes to column i / perColumn and row i % perColumn.
			float x = VIEW_X + 20 + (i / perColumn) * (half + 20), y = rowsTop + (i % perColumn) * STEP;
			canvas.line(g, this.f_96547_, (i + 1) + ".", x + 10, y, 26, DIM, 0);
			two(g, one.name(), worth(one), x + 30, half - 30, y, 8, one.player() ? WHITE : PALE,
					one.player() ? PALE : DIM);
		}
		if (in.size() > shown) {
			float x = VIEW_X + 20 + ((room - 1) / perColumn) * (half + 20);
			float y = rowsTop + ((room - 1) % perColumn) * STEP;
			canvas.line(g, this.f_96547_, ArenaLook.words("and %s more", in.size() - shown), x + 38, y, half - 46, DIM, 0);
		}
	}

	private void drawSide(GuiGraphics g, float x, float wide, float rowsTop, float rowsHigh,
			List<LobbyView.Member> side, boolean ours) {
		// An empty own side shows a dash; an empty other side shows a waiting prompt at most 200
		// high.
		if (side.isEmpty()) {
			if (ours)
				canvas.line(g, this.f_96547_, "-", x + 10, rowsTop, wide - 20, DIM, 0);
			else
				canvas.empty(g, this.f_96547_, x, rowsTop, wide, Math.min(rowsHigh, 200), 4, "NOBODY YET",
						"Waiting for somebody to take the other side.", "");
			return;
		}
		float line = canvas.lineUnits();
		// At most eight members; row height is rowsHigh / count capped at 36, and the worth line
		// appears only when a row is at least two lines tall.
		int count = Math.min(side.size(), 8);
		float ROW = Math.min(36, rowsHigh / count);
		boolean twoLines = ROW >= line * 2;
		for (int i = 0; i < count; i++) {
			LobbyView.Member one = side.get(i);
			float y = rowsTop + i * ROW;
			canvas.line(g, this.f_96547_, (i + 1) + ".", x + 10, y, 22, DIM, 0);
			String state = one.player() ? (one.ready() ? "READY" : "waiting") : "CPU";
			int stateColour = one.player() ? (one.ready() ? GREEN : ORANGE) : DIM;
			two(g, one.name(), state, x + 34, wide - 34, y, 6, one.player() ? WHITE : PALE, stateColour);
			if (twoLines)
				canvas.line(g, this.f_96547_, worth(one), x + 40, y + line, wide - 50, DIM, 0);
		}
	}

	/**
	 * Two lines sit near the top of the card and two near its bottom, each moved by leanShift to
	 * follow the slanted edge; a level or power of zero or less prints as a question mark.
	 */
	private void drawCard(GuiGraphics g, float x, float y, float w, String title, String name, int level, long bp) {
		canvas.slant(g, x, y, w, CARD_H, LEAN, BLUE_DEEP, NIGHT_BOTTOM);
		float line = canvas.lineUnits();
		float room = w - 150;
		float[] tops = {y + 10, y + 10 + line + 6, y + CARD_H - 2 * line - 12, y + CARD_H - line - 8};
		String[] words = {title, name, level > 0 ? "Lv " + level : "Lv ?", bp > 0 ? BattlePowerText.of(bp) : "?"};
		int[] colours = {DIM, WHITE, GOLD, ORANGE};
		for (int i = 0; i < 4; i++) {
			float shift = canvas.leanShift(y, CARD_H, LEAN, tops[i], 9);
			canvas.line(g, this.f_96547_, words[i], x + 22 + shift, tops[i], room, colours[i], 0);
		}
		ArenaMarks.draw(g, 1, canvas.px(x + w - 70), canvas.py(y + 60), 40 * canvas.scale(), false, 0);
	}

	/**
	 * Linear search by id; null when nothing is picked or the picked lobby is no longer listed.
	 */
	private LobbyView.Row pickedRow() {
		for (LobbyView.Row one : ArenaLobbyClientState.rows())
			if (one.id().equals(picked))
				return one;
		return null;
	}

	private float buttonLeft(int which) {
		// three buttons, 24 apart, centred across the 960-wide layout
		float gap = (960 - 3 * BUTTON_W - 48) / 2;
		// With BUTTON_W 260 the gap is (960 - 780 - 48) / 2 = 66, so the buttons start at 66, 350
		// and 634.
		return gap + which * (BUTTON_W + 24);
	}

	/**
	 * The seat plate shows only before joining, the roster toggle only for a host whose lobby is
	 * not LOCKED; both rectangles repeat the click handler's hit tests.
	 */
	private void drawHostRow(GuiGraphics g, int mx, int my) {
		if (mode != Mode.TOURNAMENT)
			return;
		boolean before = !ArenaLobbyClientState.mine();
		boolean hosting = ArenaLobbyClientState.host() && !"LOCKED".equals(ArenaLobbyClientState.myStage());
		if (before) {
			boolean under = canvas.in(mx, my, LIST_X, HOST_Y, 200, HOST_H);
			canvas.slant(g, LIST_X, HOST_Y, 200, HOST_H, 8, under ? GOLD : ORANGE, ORANGE_DEEP);
			canvas.onPlate(g, this.f_96547_, ArenaLook.words("%s FIGHTERS", seats), LIST_X, HOST_Y, 200, HOST_H, 8, 14,
					DARK, 1);
			if (under)
				hover = "How many places the draw has. Click to change: 4, 8, 16, 32.";
		}
		if (hosting) {
			boolean under = canvas.in(mx, my, LIST_X + 216, HOST_Y, 300, HOST_H);
			// The toggle's look follows fillWithRoster(), not the click, which only sends FILL.
			boolean on = ArenaLobbyClientState.fillWithRoster();
			canvas.slant(g, LIST_X + 216, HOST_Y, 300, HOST_H, 8, under ? GOLD : on ? ORANGE : BLUE_DEEP,
					on || under ? ORANGE_DEEP : NIGHT_TOP);
			canvas.onPlate(g, this.f_96547_, on ? "ROSTER FILLS EMPTY PLACES" : "EMPTY PLACES STAY EMPTY", LIST_X + 216,
					HOST_Y, 300, HOST_H, 8, 14, on || under ? DARK : PALE, 1);
			if (under)
				hover = on ? "Fighters near the entrants' own strength take the free places."
						: "Nobody is added. Free places become byes in the draw.";
		}
	}

	/**
	 * BACK is always live; the second button is live only inside a lobby; the main button is live
	 * only when mainRefusal() is empty, its text becoming the hint.
	 */
	private void drawFooter(GuiGraphics g, int mx, int my) {
		drawButton(g, mx, my, 0, "BACK", true, "");
		drawButton(g, mx, my, 1, ArenaLobbyClientState.queuedAgainstRoster() ? "CANCEL QUEUED FIGHT" : "LEAVE LOBBY", mayLeave(),
				mayLeave() ? "Takes you out. Others keep their place." : "You are not in a lobby.");
		String refusal = mainRefusal();
		drawButton(g, mx, my, 2, mainLabel(), refusal.isEmpty(), refusal);
	}

	/**
	 * A dead button uses the dim colours but still reports its reason as a hint; a live one sets a
	 * hint only if given one.
	 */
	private void drawButton(GuiGraphics g, int mx, int my, int which, String word, boolean live, String why) {
		float x = buttonLeft(which);
		boolean under = canvas.in(mx, my, x, FOOT_Y, BUTTON_W, FOOT_H);
		canvas.slant(g, x, FOOT_Y, BUTTON_W, FOOT_H, LEAN, live ? (under ? GOLD : ORANGE) : BLUE_DEEP,
				live ? ORANGE_DEEP : NIGHT_TOP);
		canvas.onPlate(g, this.f_96547_, word, x, FOOT_Y, BUTTON_W, FOOT_H, LEAN, 16, live ? DARK : DIM, 1);
		if (under && !why.isEmpty())
			hover = why;
	}

	@Override
	public boolean m_6050_(double px, double py, double wheel) {
		int most = Math.max(0, ArenaLobbyClientState.rows().size() - rowsThatFit());
		scroll = Math.max(0, Math.min(most, scroll - (int) Math.signum(wheel)));
		return true;
	}

	@Override
	public boolean m_6375_(double px, double py, int pressedKey) {
		if (canvas == null)
			return false;
		if (mode == Mode.TOURNAMENT && !ArenaLobbyClientState.mine() && canvas.in(px, py, LIST_X, HOST_Y, 200, HOST_H)) {
			// Cycles 4, 8, 16, 32 and back to 4; any other value also restarts at 4.
			seats = seats == 4 ? 8 : seats == 8 ? 16 : seats == 16 ? 32 : 4;
			return true;
		}
		if (mode == Mode.TOURNAMENT && ArenaLobbyClientState.host()
				&& !"LOCKED".equals(ArenaLobbyClientState.myStage())
				&& canvas.in(px, py, LIST_X + 216, HOST_Y, 300, HOST_H)) {
			SparkingNetwork.lobbyAction("FILL", "", power.name());
			return true;
		}
		if (canvas.in(px, py, buttonLeft(0), FOOT_Y, BUTTON_W, FOOT_H)) {
			this.m_7379_();
			return true;
		}
		if (canvas.in(px, py, buttonLeft(1), FOOT_Y, BUTTON_W, FOOT_H)) {
			if (mayLeave())
				SparkingNetwork.lobbyAction("LEAVE", "", power.name());
			return true;
		}
		if (canvas.in(px, py, buttonLeft(2), FOOT_Y, BUTTON_W, FOOT_H)) {
			this.press();
			return true;
		}
		if (canvas.in(px, py, CARD_X, STRENGTH_Y, CARD_W, STRENGTH_H)
				&& !ArenaLobbyClientState.mine() && this.pickedRow() != null) {
			power = power == TournamentPower.EVEN ? TournamentPower.EASY : power == TournamentPower.EASY ? TournamentPower.HARD
					: TournamentPower.EVEN;
			return true;
		}
		if (!canvas.in(px, py, LIST_X, ZONE_Y, LIST_W, zoneHeight()))
			return super.m_6375_(px, py, pressedKey);
		List<LobbyView.Row> all = ArenaLobbyClientState.rows();
		// Clicking the picked row unpicks it, another row picks it, and a click in the list zone
		// below the last row clears the pick.
		String now = "";
		for (int i = 0; i < this.rowsThatFit() && i + scroll < all.size(); i++) {
			if (canvas.in(px, py, LIST_X, ZONE_Y + i * ROW_H, LIST_W, ROW_H)) {
				String id = all.get(i + scroll).id();
				now = id.equals(picked) ? "" : id;
			}
		}
		picked = now;
		return true;
	}

	private void press() {
		// Returns without sending when refused. Team fights always open with the argument 8,
		// tournaments with the seat count, and CLOSED sends nothing; any press not refused clears
		// the pick, CLOSED included.
		String verb = this.mainVerb();
		if (!this.mainRefusal().isEmpty())
			return;
		switch (verb) {
		case "JOIN" -> SparkingNetwork.lobbyAction("JOIN", picked, power.name());
		case "TEAMFIGHT" ->
			SparkingNetwork.lobbyAction(verb, "8", power.name());
		case "TOURNAMENT" ->
			SparkingNetwork.lobbyAction(verb, String.valueOf(seats), power.name());
		case "CLOSED" -> {
		}
		default -> SparkingNetwork.lobbyAction(verb, "", power.name());
		}
		picked = "";
	}

	@Override
	public void m_7379_() {
		// Only swaps the game's screen for none; no lobby action is sent, so closing does not
		// leave the lobby.
		if (this.f_96541_ != null)
			this.f_96541_.m_91152_(null);
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// A key matching the f_92098_ mapping replaces this screen with an empty ChatScreen; other
		// keys go to the superclass.
		if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
			this.f_96541_.m_91152_(new ChatScreen(""));
			return true;
		}
		return super.m_7933_(key, scan, modifiers);
	}
}
