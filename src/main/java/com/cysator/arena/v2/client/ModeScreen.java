/*
 * The battle-mode picker: a centred panel of buttons that open the roster, PvP, tournament and
 * organiser screens, or cancel. The tournament button appears only when the latest client status
 * snapshot holds a tournament. The organise button appears only when the local player passes a
 * permission check at level 2. Each extra button grows the panel by 23 pixels. Tick compares the
 * stored snapshot by identity and rebuilds the buttons when a new one has arrived.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.TenkaichiRoster;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The battle-mode picker. */
public final class ModeScreen extends V4Screen {

    private static final int WIDTH = 190;
    private static final int HEIGHT = 108;
    private static final int TOURNAMENT_ROW = 23;
    private static final int ORGANISER_ROW = 23;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 18;

    private final List<TenkaichiRoster.Era> eras;
    /**
     * The snapshot object the buttons were built from, compared by reference in tick.
     */
    private Object shown;

    private ModeScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Choose Battle Mode"), WIDTH, 154);
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new ModeScreen(eras));
    }

    public static void open(List<TenkaichiRoster.Era> eras, String preselect) {
        // A preselect that is empty, or not among the roster's flattened ids, falls back to the
        // plain picker; a valid one goes straight to the roster screen.
        if (preselect == null || preselect.isEmpty()
                || !PveScreen.flatten(eras).contains(preselect)) {
            open(eras);
            return;
        }
        PveScreen.open(eras, preselect);
    }

    private int left() { return f_96543_ / 2 - WIDTH / 2; }
    private boolean tournamentOpen() { return V2ClientState.last().tournament() != null; }

    private static boolean organiser() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20310_(2);
    }

    private int panelHeight() {
        // The base panel is 108 tall, and each optional row adds 23; with both rows it is 154.
        return HEIGHT + (tournamentOpen() ? TOURNAMENT_ROW : 0)
                + (organiser() ? ORGANISER_ROW : 0);
    }

    private int top() { return f_96544_ / 2 - panelHeight() / 2; }

    @Override
    protected void build() {
        // Recorded before the buttons are laid out, so they match this snapshot.
        shown = V2ClientState.last();
        int x = left() + 20;
        // Buttons start 32 pixels below the panel top and stack 23 pixels apart, leaving 5-pixel
        // gaps between 18-pixel buttons.
        int y = top() + 32;
        m_142416_(new V4Button(x, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237113_("Fight the roster"), () -> PveScreen.open(eras)));
        m_142416_(new V4Button(x, y + 23, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237113_("Fight a player"), () -> PvpScreen.open(eras)));
        int next = y + 46;
        if (tournamentOpen()) {
            m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.m_237113_("Tournament"), () -> TournamentScreen.open(eras)));
            next += TOURNAMENT_ROW;
        }
        if (organiser()) {
            m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.m_237113_("Organise tournament"), () -> OrganiserScreen.open(eras)));
            next += ORGANISER_ROW;
        }
        m_142416_(new V4Button(x, next, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237113_("Cancel"), this::m_7379_));
    }

    @Override
    public void m_86600_() {
        // Rebuild the buttons when a newer status snapshot has arrived.
        if (shown != V2ClientState.last()) m_232761_();
    }

    @Override
    protected void draw(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first, then the panel, then the widgets on top through
        // super.draw.
        m_280273_(graphics);
        V4Panel.draw(graphics, f_96547_, left(), top(), WIDTH, panelHeight(), f_96539_);
        super.draw(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
