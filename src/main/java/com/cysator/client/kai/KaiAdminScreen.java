/*
 * Builds the Kai admin console from the last server snapshot, which is held in the static last.
 * rows() turns the packet's options, creations, twelve seats and Kai player list into selectable
 * rows. The build step lays out the list, the detail panel and the footer buttons, then actions()
 * adds buttons for the selected row. Every button only sends an op code with a key and a value
 * through send(), and nothing changes locally until the reply reaches receive(), which stores it
 * and rebuilds an open console. The selected index is static too, so it survives rebuilds and
 * reopening, and it is clamped whenever the row count changes.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.KaiAdminC2SPacket;
import com.cysator.net.KaiAdminS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Kai admin console: a list of the server's options, creations, seats and
 * Kai players on the left, and the selected line's details and actions on the
 * right.
 *
 * The console's contents always come from the server; the client only asks.
 */
@OnlyIn(Dist.CLIENT)
public class KaiAdminScreen extends KaiPane {
    /** The console as it last left the server. */
    private static KaiAdminS2CPacket last;
    /**
     * Index of the selected row, shared by all instances so that the rebuild after each server
     * reply keeps the same line chosen. It can run past the row count until the build step clamps
     * it, and current() clamps it again when reading.
     */
    private static int chosen;

    /** One selectable line; {@code kind} decides its details and actions. */
    private record Row(String kind, String id, Component title,
                        Component detail) {}

    /**
     * Screen that closing returns to; it is null when receive() opened the console itself, and
     * closing then passes null on.
     */
    private final Screen parent;
    private UltraList list;
    /** Detail panel beside the list, in scaled units. */
    private int dx, dy, dw, dh;
    /**
     * Lowest y the detail text may reach. actions() sets it just above the wrapped button lines,
     * and render shrinks the text until it fits above it.
     */
    private int textBottom;

    public KaiAdminScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.kai.admin.title"), 0xFFFFFFFF);
        this.parent = parent;
    }

    // -- networking --------------------------------------------------------

    /** Opens the console and asks the server for its state. */
    public static void open(Screen parent) {
        Minecraft.m_91087_().m_91152_(new KaiAdminScreen(parent));
        // Op 0 with an empty key asks for the full state. The screen is shown first, so receive()
        // finds it open and rebuilds it instead of opening a second console.
        send(0, "", 0);
    }

    /**
     * Op codes used in this class: 0 asks for the state, 1 sets an option, 2 opens or closes a
     * creation, 3 frees the seat whose universe is the value, 4 resets the player named by the
     * key, and 5 is the reload button.
     */
    public static void send(int op, String key, int value) {
        UltraNetwork.toServer(new KaiAdminC2SPacket(op, key, value));
    }

    /**
     * What the server has to say. An open console rebuilds itself; otherwise a
     * console is opened if the server asks for it, or the message is shown in
     * the action bar.
     */
    public static void receive(KaiAdminS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        // With no local player the packet is dropped without being stored.
        if (game.f_91074_ == null) return;
        // Stored before any branch, so rows() reads the new state in the rebuild below or in a
        // freshly built screen.
        last = packet;
        if (game.f_91080_ instanceof KaiAdminScreen open) {
            if (packet.message() != null) open.say(packet.message());
            // The message goes to the current instance first, and the rebuild then lays out rows
            // from the new snapshot.
            open.m_232761_();
        } else if (packet.open()) {
            // Built with a null parent, so closing it passes null on instead of returning to an
            // earlier screen.
            KaiAdminScreen screen = new KaiAdminScreen(null);
            game.m_91152_(screen);
            if (packet.message() != null) screen.say(packet.message());
        } else if (packet.message() != null) {
            // With no console open and no request to open one, only the message is shown, in the
            // action bar.
            game.f_91074_.m_5661_(packet.message(), true);
        }
    }

    // -- lines -------------------------------------------------------------

    @Override
    protected Component sub() {
        return Component.m_237115_("gui.cysator.kai.admin.sub");
    }

    /**
     * Builds a new list on every call, in a fixed order: options, creations, twelve seats, then
     * one players line. With no snapshot the list is empty, which current() turns into null and
     * render turns into the loading note.
     */
    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        if (last == null) return rows;

        for (KaiAdminS2CPacket.Option option : last.options()) {
            // A flag shows on or off depending on whether its value is non-zero. Any other option
            // formats its number through a translation chosen by key; key x with value 5 uses
            // gui.cysator.kai.admin.value.x with the argument 5.
            Component value = option.flag()
                    ? Component.m_237115_(option.value() != 0
                    ? "gui.cysator.kai.admin.on"
                    : "gui.cysator.kai.admin.off")
                    : Component.m_237110_(
                    "gui.cysator.kai.admin.value." + option.key(), option.value());
            rows.add(new Row("option", option.key(),
                    Component.m_237115_("gui.cysator.kai.admin.opt." + option.key() + ".name"),
                    value));
        }
        for (KaiAdminS2CPacket.Closed creation : last.creations()) {
            rows.add(new Row("creation", creation.id(),
                    Component.m_237110_("gui.cysator.kai.admin.creation",
                            Component.m_237115_("gui.cysator.kai.create." + creation.id() + ".name")),
                    creation.closed()
                            ? Component.m_237115_("gui.cysator.kai.admin.closed")
                            : Component.m_237115_("gui.cysator.kai.admin.open")));
        }
        // Every universe from 1 to 12 gets a row, even when vacant. If several seat entries name
        // the same universe, the last one in the list wins.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            KaiAdminS2CPacket.SeatView held = null;
            for (KaiAdminS2CPacket.SeatView seat : last.seats()) {
                if (seat.universe() == universe) held = seat;
            }
            rows.add(new Row("seat", String.valueOf(universe),
                    Component.m_237110_("gui.cysator.kai.admin.seat", Domains.name(universe)),
                    held == null ? Component.m_237115_("gui.cysator.kai.admin.vacant")
                            : Component.m_237113_(held.holder())));
        }
        // This line shows only the count of Kai players; the names appear as buttons in actions().
        rows.add(new Row("players", "players",
                Component.m_237115_("gui.cysator.kai.admin.players"),
                Component.m_237110_("gui.cysator.kai.count", last.kai().size())));
        return rows;
    }

    private Row current(List<Row> rows) {
        // Clamps chosen into range without writing it back; chosen 20 with 17 rows gives row 16.
        return rows.isEmpty() ? null : rows.get(Math.max(0, Math.min(rows.size() - 1, chosen)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(470, 262);

        int listX = left + 12, listY = top + 40;
        // The list height is the pane height minus the list's 40-unit offset from the top and a
        // further 42 below the list.
        int listH = h - (listY - top) - 42;
        List<Row> rows = rows();
        List<UltraList.Row> shown = new ArrayList<>();
        int widest = 0;
        for (Row row : rows) {
            shown.add(new UltraList.Row(row.title(), row.detail(), -1, false));
            widest = Math.max(widest, Math.max(UltraUi.width(f_96547_, row.title()),
                    UltraUi.width(f_96547_, row.detail())));
        }
        // The list is at least the smaller of 150 and a third of the pane wide, and grows with the
        // widest title or detail plus 20, up to 46% of the pane. For w 470 the floor is min(150,
        // 156) = 150 and the cap is 216, so a widest text of 120 gives 150 and one of 300 gives
        // 216.
        int listW = Math.max(Math.min(150, w / 3),
                Math.min(widest + 20, (int) (w * 0.46f)));
        // Row height spreads the list over at most eight rows and stays between 20 and 24; a list
        // 180 high with 17 rows gives 176 / 8 = 22. The inner max(1, …) avoids dividing by zero
        // when there are no rows.
        int rowHeight = Math.max(20, Math.min(24, (listH - 4) / Math.max(1, Math.min(shown.size(), 8))));
        // Clamped and stored here, so when the row list shrinks the selection moves to the last
        // row; with no rows it becomes 0.
        chosen = Math.max(0, Math.min(Math.max(0, shown.size() - 1), chosen));
        // A click stores the index and rebuilds the whole screen, which is how the detail panel
        // and action buttons follow the selection.
        list = new UltraList(listX, listY, listW, listH, rowHeight, i -> {
            chosen = i;
            m_232761_();
        });
        list.setRows(shown);
        list.select(chosen);

        // The detail panel starts 8 to the right of the list, matches its top and height, and ends
        // 12 inside the pane's right edge.
        dx = listX + listW + 8;
        dy = listY;
        dw = left + w - 12 - dx;
        dh = listH;

        addClose();
        Component reload = Component.m_237115_("gui.cysator.kai.admin.reload");
        int reloadW = buttonWidth(reload, 60);
        m_142416_(new UltraButton(footerRight - reloadW, top + h - 30, reloadW, 18, reload,
                UltraUi.Look.NORMAL, () -> send(5, "", 0)));
        // footerRight moves left past the reload button and a 6-unit gap, so anything later placed
        // against it stays clear of the button.
        footerRight -= reloadW + 6;

        // Actions come last, once the panel bounds are known, because they set textBottom for
        // render.
        actions(current(rows));
    }

    /**
     * Adds the selected row's buttons and sets textBottom. With no row or no snapshot it adds
     * nothing and leaves textBottom unchanged. Render only reads textBottom when a row exists, and
     * a row exists only when a snapshot does.
     */
    private void actions(Row row) {
        if (row == null || last == null) return;

        int rowLeft = dx + 8, rowRight = dx + dw - 8;
        int y = dy + dh - 24;
        List<UltraButton> buttons = new ArrayList<>();

        switch (row.kind()) {
            case "option" -> {
                // The option is looked up again by key; if the key is no longer in the snapshot,
                // no buttons are added.
                KaiAdminS2CPacket.Option option = null;
                for (KaiAdminS2CPacket.Option o : last.options()) {
                    if (o.key().equals(row.id())) option = o;
                }
                if (option != null) {
                    KaiAdminS2CPacket.Option set = option;
                    if (option.flag()) {
                        // A flag gets a single toggle that sends 0 when the value is non-zero and
                        // 1 otherwise.
                        buttons.add(fitted(Component.m_237115_(
                                        option.value() != 0 ? "gui.cysator.kai.admin.turn_off"
                                                : "gui.cysator.kai.admin.turn_on"),
                                rowRight - rowLeft, UltraUi.Look.ACCENT,
                                () -> send(1, set.key(),
                                        set.value() != 0 ? 0 : 1)));
                    } else {
                        // A number gets - and + buttons that step by step and clamp to min and max
                        // before sending. With value 3, step 2 and min 0, the first press sends 1
                        // and the next sends 0, never -1. Their 0,0 position is replaced by the
                        // layout loop below.
                        buttons.add(new UltraButton(0, 0, 22, 18, Component.m_237113_("-"),
                                UltraUi.Look.NORMAL,
                                () -> send(1, set.key(),
                                        Math.max(set.min(), set.value() - set.step()))));
                        buttons.add(new UltraButton(0, 0, 22, 18, Component.m_237113_("+"),
                                UltraUi.Look.NORMAL,
                                () -> send(1, set.key(),
                                        Math.min(set.max(), set.value() + set.step()))));
                    }
                    // A reset-to-default button appears only while the value differs from def.
                    if (option.value() != option.def()) {
                        buttons.add(fitted(Component.m_237110_(
                                        "gui.cysator.kai.admin.default", option.def()),
                                rowRight - rowLeft, UltraUi.Look.NORMAL,
                                () -> send(1, set.key(), set.def())));
                    }
                }
            }
            case "creation" -> {
                // A creation missing from the snapshot counts as open, so its button offers to
                // close it.
                boolean closed = false;
                for (KaiAdminS2CPacket.Closed c : last.creations()) {
                    if (c.id().equals(row.id())) closed = c.closed();
                }
                boolean wasClosed = closed;
                buttons.add(fitted(Component.m_237115_(closed
                                ? "gui.cysator.kai.admin.open_it" : "gui.cysator.kai.admin.close_it"),
                        rowRight - rowLeft,
                        closed ? UltraUi.Look.ACCENT : UltraUi.Look.DANGER,
                        () -> send(2, row.id(), wasClosed ? 0 : 1)));
            }
            case "seat" -> {
                int universe = Integer.parseInt(row.id());
                // A seat counts as held only if some seat entry names this universe; for a vacant
                // seat the button is locked with the vacant label.
                boolean held = last.seats().stream().anyMatch(s -> s.universe() == universe);
                // Freeing goes through a confirmation screen. Its confirm button sends op 3 with
                // the universe as the value and then returns to this console.
                UltraButton free = fitted(Component.m_237115_("gui.cysator.kai.admin.free_seat"),
                        rowRight - rowLeft, UltraUi.Look.DANGER,
                        () -> Minecraft.m_91087_().m_91152_(new KaiConfirmScreen(this,
                                Component.m_237115_("gui.cysator.kai.admin.free_title"),
                                Component.m_237110_("gui.cysator.kai.admin.free_text",
                                        Domains.name(universe)),
                                Component.m_237115_("gui.cysator.kai.admin.free_seat"),
                                () -> send(3, "", universe))));
                if (!held) free.locked(Component.m_237115_("gui.cysator.kai.admin.vacant"));
                buttons.add(free);
            }
            // Every other kind, which is the players line, gets one reset button per Kai name,
            // each behind a confirmation, capped at six; names after the sixth get no button.
            default -> {
                for (String name : last.kai()) {
                    if (buttons.size() >= 6) break;
                    buttons.add(fitted(Component.m_237110_(
                                    "gui.cysator.kai.admin.reset_player", name),
                            rowRight - rowLeft, UltraUi.Look.DANGER,
                            () -> Minecraft.m_91087_().m_91152_(new KaiConfirmScreen(this,
                                    Component.m_237115_("gui.cysator.kai.admin.reset_title"),
                                    Component.m_237110_("gui.cysator.kai.admin.reset_text", name),
                                    Component.m_237110_("gui.cysator.kai.admin.reset_player", name),
                                    () -> send(4, name, 0)))));
                }
            }
        }

        // Lay the buttons out right to left, wrapping upward, and say where the
        // text must stop so it can never stand in them.
        int x = rowRight, line = y, lines = buttons.isEmpty() ? 0 : 1;
        for (UltraButton button : buttons) {
            if (x - button.m_5711_() < rowLeft && x < rowRight) {
                x = rowRight;
                line -= 22;
                lines++;
            }
            x -= button.m_5711_();
            button.m_264152_(Math.max(rowLeft, x), line);
            x -= 4;
            m_142416_(button);
        }
        // Text stops 6 above the panel bottom plus 22 per button line, so two lines give dy + dh -
        // 50.
        textBottom = dy + dh - 6 - lines * 22;
    }

    // -- drawing -----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // The pointer is converted once, and the converted values go to the list, the footer and
        // super.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);

        frame(g, sub());
        list.render(g, mx, my);
        UltraUi.inset(g, dx, dy, dw, dh);

        // Rows are rebuilt from the snapshot every frame, and current() picks the same clamped row
        // that the build step used.
        List<Row> rows = rows();
        Row row = current(rows);
        if (row != null) {
            int x = dx + 8, topY = dy + 7, width = dw - 16;
            int room = textBottom - topY;
            float scale = 1f;
            // Tries scales from 1 down to 0.5 and keeps the first whose measured height, times the
            // scale, fits in room. The text is wrapped to width / scale, so it fills the same
            // on-screen width. With room 100, a height of 130 at 1 fails, and a height of 110 at
            // 0.9 gives 99, so 0.9 is chosen. If nothing fits, 0.5 stays.
            for (float s : new float[]{1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
                scale = s;
                if (detail(null, row, (int) (width / s)) * s <= room) break;
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, topY, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            // Drawn with the same width used for measuring, so the layout matches the chosen
            // scale.
            detail(g, row, (int) (width / scale));
            g.m_280168_().m_85849_();
        } else {
            // No row means no snapshot yet, so the panel shows a loading note instead.
            UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.kai.admin.loading"),
                    dx + 8, dy + 8, dw - 16, dy + dh, 0xFF95A1B8);
        }

        drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    /** The selected line's details, drawn into {@code width}; with no graphics it only measures. */
    private int detail(GuiGraphics g, Row row, int width) {
        // The same code measures and draws, so both always give the same height. Each branch adds
        // paragraphs below the header, and the returned y is the total height that render compares
        // with room.
        int y = header(g, row.title(), width, false);
        switch (row.kind()) {
            case "option" -> {
                y = paragraph(g, Component.m_237115_(
                        "gui.cysator.kai.admin.opt." + row.id() + ".desc"), width, y, 0xFFE4DCE0) + 4;
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.admin.now", row.detail()),
                        width, y, 0xFF20E0FF);
                // The range line appears only for numeric options, which are found again by key.
                for (KaiAdminS2CPacket.Option o : last.options()) {
                    if (o.key().equals(row.id()) && !o.flag()) {
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.admin.range",
                                o.min(), o.max(), o.def()), width, y + 2, 0xFF95A1B8);
                    }
                }
            }
            case "creation" -> {
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.admin.creation_desc"),
                        width, y, 0xFFE4DCE0) + 4;
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.admin.now", row.detail()),
                        width, y, 0xFF20E0FF);
            }
            case "seat" -> {
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.admin.seat_desc"),
                        width, y, 0xFFE4DCE0) + 4;
                // Only a held seat adds the holder line with days and online status; a vacant seat
                // shows just the description.
                for (KaiAdminS2CPacket.SeatView seat : last.seats()) {
                    if (String.valueOf(seat.universe()).equals(row.id())) {
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.admin.seat_line",
                                        seat.holder(), seat.days(),
                                        Component.m_237115_(seat.online()
                                                ? "gui.cysator.kai.admin.online"
                                                : "gui.cysator.kai.admin.away")),
                                width, y, 0xFF20E0FF);
                    }
                }
            }
            default -> {
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.admin.players_desc"),
                        width, y, 0xFFE4DCE0) + 4;
                // Names are not listed here; when there are none, a note says so.
                if (last.kai().isEmpty()) {
                    y = paragraph(g, Component.m_237115_("gui.cysator.kai.admin.nobody"),
                            width, y, 0xFF95A1B8);
                }
            }
        }
        return y;
    }

    // -- input -------------------------------------------------------------

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Buttons handled by super take the click first; the list sees it only if they don't, in
        // converted coordinates.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        return list.click(toUiX(pointerX), toUiY(pointerY));
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // The list gets the wheel first, and super gets it only if the list did not use it.
        return list.scroll(toUiX(pointerX), toUiY(pointerY), delta)
                || super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public void m_7379_() {
        // Passes the parent on, which is null when the server opened the console.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
