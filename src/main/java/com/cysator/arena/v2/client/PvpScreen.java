/*
 * Builds the player-versus-player room from the latest status held by V2ClientState. build reads
 * that status, settles the page and selection, then places lobby cards, paging buttons, the duel
 * cards and a bottom band of actions chosen by the status state. Actions only send ActionC2SPacket
 * messages to the server; nothing changes locally until a newer status arrives, and then m_86600_
 * sees the new object and rebuilds. The draw pass reads the status again to paint headings, the
 * full-power comparison and the standing line.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.CombatSnapshot;
import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.client.ArenaLook;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The player-versus-player room: the open lobbies and a duel card comparing the
 * one in focus.
 *
 * <p>What shows in the room is derived from the last status alone:
 * <ul>
 *   <li><b>not in a lobby</b> - focus falls back to the selected lobby; it can be
 *       joined, or a new one opened;
 *   <li><b>lobby</b> - focus locks to your own; the host may remove a guest, and
 *       both sides mark themselves ready;
 *   <li><b>queued / fighting</b> - the only action is the way out.
 * </ul>
 */
public final class PvpScreen extends V4Screen {

    /**
     * Panel size in pixels; left() and top() centre it, and every widget and label is placed by an
     * offset from that corner.
     */
    private static final int WIDTH = 345;
    private static final int HEIGHT = 273;
    /**
     * Six cards stepped by 28 from y+44 put the last card's top at y+184, above the paging buttons
     * at y+232.
     */
    private static final int PER_PAGE = 6;
    private static final int CARD_PITCH = 28;
    private final List<TenkaichiRoster.Era> eras;

    // Screen-owned view state: which lobby the focus shows, which page of the
    // paged list, and the status the widgets were last built from.
    private int page;
    private UUID picked;
    /**
     * Compared by identity in m_86600_, so any new status object, even one with equal contents,
     * causes a rebuild.
     */
    private StatusS2CPacket shown;

    private PvpScreen(final List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Fight a player"), WIDTH, HEIGHT);
        this.eras = eras;
    }

    public static void open(final List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new PvpScreen(eras));
    }

    private int left() {
        return (this.f_96543_ / 2) - (WIDTH / 2);
    }

    private int top() {
        return (this.f_96544_ / 2) - (HEIGHT / 2);
    }

    // ----------------------------------------------------------- view state

    private static StatusS2CPacket.LobbyRow rowOf(final StatusS2CPacket status, final UUID id) {
        // A null id finds nothing, which covers a player with no lobby and an empty selection
        // alike.
        if (id == null) {
            return null;
        }
        for (final StatusS2CPacket.LobbyRow row : status.lobbies()) {
            if (row.id().equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static StatusS2CPacket.LobbyRow mine(final StatusS2CPacket status) {
        return rowOf(status, status.myLobbyId());
    }

    private static boolean myReady(final StatusS2CPacket status) {
        final var row = mine(status);
        // Reads the ready flag for this player's side of their own lobby; false when they are in
        // none or it is not listed.
        return row != null && (status.iAmHost() ? row.hostReady() : row.guestReady());
    }

    private static int pages(final StatusS2CPacket status) {
        // Ceiling division with a floor of one page: 0 lobbies give 1 page, 6 give 1, 7 give 2,
        // and 13 give (13+5)/6 = 3.
        return Math.max(1, (status.lobbies().size() + PER_PAGE - 1) / PER_PAGE);
    }

    /** In a lobby -> yours; otherwise whichever one is selected. */
    private static StatusS2CPacket.LobbyRow focus(final StatusS2CPacket status, final UUID picked) {
        final var own = mine(status);
        // Your own lobby always wins, so while in a lobby, clicking another card changes picked
        // but not what the duel card shows.
        return own != null ? own : rowOf(status, picked);
    }

    @Override
    protected void build() {
        final int x = this.left();
        final int y = this.top();
        final StatusS2CPacket status = V2ClientState.last();
        // Recorded before any widget is made, so m_86600_ compares against exactly the status this
        // layout came from.
        this.shown = status;

        final List<StatusS2CPacket.LobbyRow> rows = status.lobbies();

        // Focus follows your lobby, else rests on the first row - and falls back
        // when the selection has left the list.
        if (this.picked == null || rowOf(status, this.picked) == null) {
            // Your lobby id is used only when the selection is empty or gone; a still-listed
            // selection of another lobby is kept.
            this.picked = status.myLobbyId() != null
                    ? status.myLobbyId()
                    : rows.isEmpty() ? null : rows.get(0).id();
        }
        // Clamps the page after the list shrinks: on the third page (page 2) with lobbies dropping
        // from 13 to 7, pages is 2 and page becomes 1.
        this.page = Math.max(0, Math.min(pages(status) - 1, this.page));

        // The paged lobby list.
        final int first = this.page * PER_PAGE;
        // Stops at the end of the list, so the last page can hold fewer than six cards.
        for (int i = 0; i < PER_PAGE && first + i < rows.size(); i++) {
            final var row = rows.get(first + i);
            this.m_142416_(new LobbyCard(x + 8, y + 44 + (i * CARD_PITCH), row,
                    () -> {
                        // Each card captures its own row; choosing it only moves the selection and
                        // rebuilds, sending nothing.
                        this.picked = row.id();
                        this.m_232761_();
                    },
                    () -> row.id().equals(this.picked)));
        }
        if (pages(status) > 1) {
            // The last supplier disables the button, on the first page for the previous button and
            // on the last page for the next one; turnPage itself does not clamp.
            this.m_142416_(new V4Button(x + 8, y + 232, 26, 17, Component.m_237113_("<"),
                    () -> this.turnPage(-1), () -> false, () -> this.page <= 0));
            this.m_142416_(new V4Button(x + 140, y + 232, 26, 17, Component.m_237113_(">"),
                    () -> this.turnPage(1), () -> false, () -> this.page >= pages(status) - 1));
        }

        // The duel card: host and guest of the lobby in focus.
        final var focus = focus(status, this.picked);
        if (focus != null) {
            // The guest's ready flag counts only when a guest is present, so an empty seat never
            // shows as ready.
            this.m_142416_(new DuelCard(x + 177, y + 42, focus.host(), focus.hostReady()));
            this.m_142416_(new DuelCard(x + 266, y + 42, focus.guest(),
                    focus.hasGuest() && focus.guestReady()));

            // The host may remove the guest of their own lobby.
            if ("LOBBY".equals(status.state()) && status.iAmHost() && focus.hasGuest()) {
                // The kick packet names no lobby or player; only the tip names the guest of the
                // lobby in focus.
                this.m_142416_(new V4Button(x + 266, y + 155, 74, 12,
                        Component.m_237113_("Remove"), () -> this.send(ActionC2SPacket.kick()))
                        .tip(Component.m_237113_(ArenaLook.words("Remove %s from the lobby", focus.guestName()))));
            }
        }

        // The bottom band's actions follow the state alone.
        switch (status.state()) {
            // Each state gets its own bottom band; any state string other than these three falls
            // to freeActions.
            case "LOBBY" -> this.lobbyActions(x, y, status);
            // Queued and fighting both send the same leave action, under different labels, as one
            // wide primary button.
            case "QUEUED" -> this.primary(x, y, "Leave the line",
                    () -> this.send(ActionC2SPacket.leave()), false, null, true);
            case "FIGHTING" -> this.primary(x, y, "Surrender",
                    () -> this.send(ActionC2SPacket.leave()), false, null, true);
            default -> this.freeActions(x, y, status);
        }

        // Back to the mode choice, in every state.
        this.m_142416_(new V4Button(x + 177, y + 252, 163, 14, Component.m_237113_("Back"),
                () -> ModeScreen.open(this.eras)));
    }

    /** The highlighted action of the bottom band; {@code deny} disables it, {@code why} explains. */
    private void primary(final int x, final int y, final String label, final Runnable act,
                         final boolean deny, final String why, final boolean wide) {
        // Wide spans x+177 to x+340 alone; narrow sits at x+260, leaving x+177 to x+256 for the
        // 79-pixel secondary button. deny is captured as a constant for this build.
        final var button = new V4Button(wide ? x + 177 : x + 260, y + 233, wide ? 163 : 80, 16,
                Component.m_237113_(label), act, () -> true, () -> deny);
        if (why != null) {
            button.tip(Component.m_237113_(why));
        }
        this.m_142416_(button);
    }

    private void secondary(final int x, final int y, final String label, final Runnable act) {
        this.m_142416_(new V4Button(x + 177, y + 233, 79, 16, Component.m_237113_(label), act));
    }

    /** Free: open a lobby, or join the one in focus. */
    private void freeActions(final int x, final int y, final StatusS2CPacket status) {
        // Uses the selection alone, not focus(); with nothing selected, only opening a lobby is
        // offered, as the wide primary.
        final var focus = rowOf(status, this.picked);
        if (focus == null) {
            this.primary(x, y, "Open a lobby", () -> this.send(ActionC2SPacket.pvpOpen()),
                    false, null, true);
            return;
        }
        this.secondary(x, y, "Open a lobby", () -> this.send(ActionC2SPacket.pvpOpen()));
        // Captured once per build; a full lobby disables the button, and the action also checks
        // it, so a press sends nothing.
        final boolean joinable = !focus.hasGuest();
        this.primary(x, y, ArenaLook.words("Join %s", focus.hostName()),
                () -> {
                    if (joinable) {
                        this.send(ActionC2SPacket.pvpJoin(focus.id()));
                    }
                },
                !joinable, joinable ? null : "That lobby is full", false);
    }

    /** In a lobby: host closes / guest leaves, and the primary toggles ready. */
    private void lobbyActions(final int x, final int y, final StatusS2CPacket status) {
        // Null when the status does not list your lobby, which makes hasGuest false and disables
        // the ready button.
        final var focus = mine(status);
        final boolean hasGuest = focus != null && focus.hasGuest();
        final boolean ready = myReady(status);

        // Host and guest send the same leave action; only the label differs by role.
        this.secondary(x, y, status.iAmHost() ? "Close lobby" : "Leave lobby",
                () -> this.send(ActionC2SPacket.leave()));

        // Alone in the lobby there is no one to be ready against: the button is
        // disabled and its tip says why.
        final var readyButton = new V4Button(x + 260, y + 233, 80, 16,
                Component.m_237113_(ready ? "Not ready" : "Ready"),
                () -> this.send(ActionC2SPacket.setReady(!ready)), () -> ready, () -> !hasGuest);
        // Label and sent value both come from ready as of this build: pressing Ready sends
        // setReady(true), and the label flips only when a new status rebuilds the screen.
        readyButton.tip(Component.m_237113_(hasGuest
                ? "Both ready, and the fight is staged when the ring is free"
                : "Waiting for a challenger - nobody to be ready against"));
        this.m_142416_(readyButton);
    }

    /**
     * Moves one page and rebuilds; the range is kept by the disabled paging buttons and the clamp
     * in build.
     */
    private void turnPage(final int by) {
        this.page += by;
        this.m_232761_();
    }

    private void send(final ActionC2SPacket action) {
        V2Network.sendToServer(action);
    }

    /** Rebuilds the room when a newer status has arrived. */
    @Override
    public void m_86600_() {
        // Identity check, not equals: the rebuild happens only when V2ClientState hands out a
        // different status object.
        if (this.shown != V2ClientState.last()) {
            this.m_232761_();
        }
    }

    // ---------------------------------------------------------------- paint

    @Override
    protected void draw(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        this.m_280273_(g);
        final int x = this.left();
        final int y = this.top();
        // Read afresh rather than taken from shown, so the text can reflect a newer status than
        // the widgets until the next rebuild.
        final StatusS2CPacket status = V2ClientState.last();

        V4Panel.draw(g, this.f_96547_, x, y, WIDTH, HEIGHT, this.f_96539_);

        // The lobby list.
        ArenaLook.label(g, "Lobbies", x + 88f, y + 30, 156, -669616, true);
        // Drawn in the middle of the empty list area.
        if (status.lobbies().isEmpty()) {
            ArenaLook.label(g, "No open lobbies", x + 88f, y + 120, 156,
                    -6905672, true);
        }
        // The page number is shown one-based: page 0 reads "Page 1 / 2".
        if (pages(status) > 1) {
            ArenaLook.label(g, ArenaLook.words("Page %s / %s", this.page + 1, pages(status)),
                    x + 87f, y + 237, 100, -6905672, true);
        }

        // The duel card's heading and status lines.
        final var focus = focus(status, this.picked);
        // NO LOBBY when nothing is in focus, YOUR LOBBY for your own, else the host name
        // uppercased with Locale.ROOT, so the case mapping does not depend on the player's locale.
        final String heading = focus == null
                ? ArenaLook.words("NO LOBBY")
                : focus.id().equals(status.myLobbyId())
                ? ArenaLook.words("YOUR LOBBY")
                : ArenaLook.words("%s'S LOBBY", focus.hostName().toUpperCase(Locale.ROOT));
        ArenaLook.label(g, heading, x + 258f, y + 30, 160, -669616, true);
        if (focus == null) {
            // No fighters at all: the pane says what to do.
            V4Panel.box(g, x + 177, y + 42, x + 340, y + 152);
            ArenaLook.label(g, "Open a lobby", x + 258f, y + 88, 156, -6905672, true);
            ArenaLook.label(g, "and wait for a rival", x + 258f, y + 99, 156, -6905672, true);
        } else {
            ArenaLook.label(g, "VS", x + 258f, y + 90, 14, -669616, true);
            ArenaLook.label(g, comparison(focus), x + 258f, y + 172, 162,
                    -1250068, true);
        }
        // Drawn even with nothing in focus; standing handles a null focus.
        ArenaLook.label(g, standing(status, focus), x + 258f, y + 184, 162,
                -6905672, true);
        ArenaLook.label(g, "Transformations allowed in battle", x + 258f, y + 196, 162,
                -6905672, true);

        super.draw(g, mouseX, mouseY, partialTick);
    }

    /** Compares host and guest full power as a ratio of the stronger to the weaker. */
    private static String comparison(final StatusS2CPacket.LobbyRow row) {
        // Without a guest no ratio is attempted.
        if (!row.hasGuest()) {
            return ArenaLook.words("Full power: no rival yet");
        }
        final CombatSnapshot host = row.host();
        final CombatSnapshot guest = row.guest();
        if (host.hasFullPower() && guest.hasFullPower()) {
            final long higher = Math.max(host.fullPower(), guest.fullPower());
            // The weaker value is raised to at least 1, so a zero power cannot divide by zero. For
            // example, 300 against 100 gives 3.0, shown as 3.0x.
            final long lower = Math.max(1L, Math.min(host.fullPower(), guest.fullPower()));
            final double factor = higher / (double) lower;
            // Below a 5% gap the sides count as even: 104 against 100 gives 1.04 and reads evenly
            // matched, while 106 against 100 gives 1.06, shown as 1.1x.
            if (factor < 1.05) {
                return ArenaLook.words("Full power: evenly matched");
            }
            final String stronger = host.fullPower() >= guest.fullPower() ? host.name() : guest.name();
            return ArenaLook.words("Full power: %s %sx stronger", stronger,
                    String.format(Locale.ROOT, "%.1f", factor));
        }
        // Reached when either side lacks a full-power value.
        return ArenaLook.words("Full-power comparison unavailable");
    }

    /** The player's standing and the ring's state, worded for the current state. */
    private static String standing(final StatusS2CPacket status, final StatusS2CPacket.LobbyRow focus) {
        final String ring = status.ringBusy() ? ArenaLook.words("Ring busy") : ArenaLook.words("Ring free");
        // The state strings match those build switches on; anything else is treated as the free
        // state.
        return switch (status.state()) {
            case "QUEUED" -> ArenaLook.words("Queue #%s - %s", status.position(), ring);
            case "FIGHTING" -> ArenaLook.words("You are in the ring");
            case "LOBBY" -> {
                if (focus == null) {
                    yield ring;
                }
                if (!focus.hasGuest()) {
                    yield ArenaLook.words("%s - waiting for a rival", ring);
                }
                // With both sides ready, the wording depends on whether the ring is busy.
                if (focus.hostReady() && focus.guestReady()) {
                    yield ArenaLook.words(status.ringBusy()
                            ? "Both ready - waiting for the ring"
                            : "Both ready - fight starts now");
                }
                if (!focus.hostReady() && !focus.guestReady()) {
                    yield ArenaLook.words("%s - nobody ready yet", ring);
                }
                // Exactly one side is ready here: if the host is, the guest is the one named, and
                // the other way round.
                yield ArenaLook.words("%s - %s not ready", ring,
                        focus.hostReady() ? focus.guestName() : focus.hostName());
            }
            // Outside a lobby the line describes the lobby in focus; for example, a selected lobby
            // with a guest and a free ring reads "Ring free - lobby full".
            default -> focus == null
                    ? ring
                    : ArenaLook.words(focus.hasGuest() ? "%s - lobby full" : "%s - lobby open", ring);
        };
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
