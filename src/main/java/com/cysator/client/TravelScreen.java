/*
 * Shows a centred, scaled panel listing travel targets. A layout pass sizes the panel around the
 * list and a note area tall enough for the longest note. The row index chosen by a click, the
 * arrow keys or Enter is shared by drawing, the travel button's enabled state and departure.
 * Departing sends the chosen target's key through SparkingNetwork and closes the screen. Scroll
 * offset is in UI pixels; all mouse input is converted to UI coordinates before hit-testing.
 */
package com.cysator.client;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.SparkingNetwork;
import com.cysator.quest.TravelDestinations.Target;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Multiverse Travel screen: a scrolling list of travel destinations. Selecting a row and pressing the
 * travel button (or double-clicking the row, or pressing Enter) sends the travel request and closes the screen.
 */
public class TravelScreen extends ScaledScreen {

    private static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath("cysator", "textures/gui/travelicons.png");
    private static final int ROW = 20;

    private final List<Target> targets;

    private int left, top, w, h;
    private int listX, listY, listW, listH, noteY, noteLines;
    private int chosen = -1, scroll;
    private long lastClick;
    private UltraButton travel;

    public TravelScreen(List<Target> targets) {
        super(Component.m_237115_("gui.cysator.travel.title"));
        this.targets = targets;
    }

    /**
     * Uses the translated destination name when a key exists for the target, else its raw label.
     */
    private static Component name(Target t) {
        String key = "gui.cysator.travel.dest." + t.key();
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(t.label());
    }

    /**
     * Falls back to one generic note key when a target has no note translation of its own.
     */
    private static Component note(Target t) {
        String key = "gui.cysator.travel.note." + t.key();
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237115_("gui.cysator.travel.note");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        w = Math.min(248, getUiWidth() - 12);
        int need = 1;
        // Wrap width w - 28 matches the drawing width, so the note area fits the tallest note and
        // the layout never shifts as the selection changes.
        for (Target t : targets) need = Math.max(need, UltraUi.wrap(f_96547_, note(t), w - 28).size());
        need = Math.max(need, UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.travel.pick"), w - 28).size());
        noteLines = need;

        int listH0 = 4 + Math.max(3, targets.size()) * ROW; // at least three rows plus padding
        int inner = 44 + listH0 + 6 + need * 10;
        // With 5 targets and 2 note lines: listH0 = 104, inner = 174, and h = 208 unless the
        // screen is too short to fit it.
        h = Math.min(inner + 6 + 18 + 10, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
        listX = left + 12;
        listY = top + 44;
        listW = w - 24;
        int buttonsY = top + h - 10 - 18;
        noteY = buttonsY - 6 - noteLines * 10;
        // Continuing that example, listH = (top + 208 - 28 - 26 - 6) - (top + 44) = 104, so the
        // list height equals listH0 whenever h is not clamped.
        listH = noteY - 6 - listY;
        // Re-clamped because a new layout can shrink the list and with it the scroll limit.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        m_142416_(new UltraButton(left + 12, buttonsY, 70, 18, Component.m_237115_("gui.cysator.travel.close"), UltraUi.Look.NORMAL, this::m_7379_));
        travel = new UltraButton(left + w - 12 - 96, buttonsY, 96, 18, Component.m_237115_("gui.cysator.travel.go"), UltraUi.Look.ACCENT, this::depart);
        m_142416_(travel);
        refresh();
    }

    private void refresh() {
        // Enabled only for a valid index; the null check covers calls made before layout has
        // created the button.
        if (travel != null) travel.f_93623_ = chosen >= 0 && chosen < targets.size();
    }

    private int maxScroll() {
        // The visible height excludes 4 pixels of padding: 10 rows give 200 - 96 = 104 when listH
        // is 100; short lists give 0.
        return Math.max(0, targets.size() * ROW - (listH - 4));
    }

    private void depart() {
        // Does nothing unless a valid row is chosen and both client fields are non-null.
        if (chosen < 0 || chosen >= targets.size() || f_96541_ == null || f_96541_.f_91074_ == null) return;
        SparkingNetwork.travel(targets.get(chosen).key());
        m_7379_();
    }

    private int rowAt(double mx, double my) {
        if (!UltraUi.inside(mx, my, listX, listY, listW, listH)) return -1;
        // Scroll is added before dividing, so rows stay tied to content: with scroll 0, my = listY
        // + 47 gives 45 / 20 = row 2.
        int i = (int) ((my - listY - 2 + scroll) / (double) ROW);
        return (i >= 0 && i < targets.size()) ? i : -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int mx = (int) toUiX(mouseX), my = (int) toUiY(mouseY);
        beginUiScale(g);
        UltraUi.panel(g, UltraUi.Theme.MULTIVERSE, left, top, w, h);

        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        UltraUi.centered(g, f_96547_, Component.m_237110_("gui.cysator.travel.subtitle", new Object[]{targets.size()}),
                left + w / 2, top + 25, 0xFF95A1B8);

        // Scrolling one-click destination list.
        drawList(g, mx, my);

        // Description of the selected row (else the hovered row), under the list.
        int show = chosen >= 0 ? chosen : rowAt(mx, my);
        // A row hovered but not chosen still shows its note, and the colour below tells a row's
        // note from the prompt.
        Component desc = (show >= 0 && show < targets.size()) ? note(targets.get(show))
                : Component.m_237115_("gui.cysator.travel.pick");
        int ny = noteY;
        for (FormattedCharSequence line : UltraUi.wrap(f_96547_, desc, w - 28)) {
            g.m_280649_(f_96547_, line, left + 14, ny, show >= 0 ? 0xFFD5DCEC : 0xFF95A1B8, false);
            ny += 10;
        }

        super.m_88315_(g, mx, my, partialTick); // widgets
        endUiScale(g);
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        UltraUi.inset(g, listX, listY, listW, listH);
        boolean scrollable = maxScroll() > 0;
        int rowW = listW - (scrollable ? 9 : 4);
        int hover = rowAt(mx, my);

        UltraUi.scissor(g, listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        for (int i = 0; i < targets.size(); i++) {
            // Rows start 2 pixels below the inset and move up by the scroll offset.
            int y = listY + 2 + i * ROW - scroll;
            // Skips rows wholly outside the list; partly visible rows are cut by the scissor.
            if (y + ROW < listY || y > listY + listH) continue;
            Target t = targets.get(i);
            boolean sel = i == chosen;
            UltraUi.row(g, listX + 2, y, rowW, ROW - 1, sel, i == hover);

            UltraUi.chip(g, listX + 6, y + 2, 15, 15, i == hover, false);
            // Resets the colour so the icon is drawn untinted whatever colour state earlier
            // drawing left.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // Icons sit in one column of the 256x256 sheet, each symbol 14 pixels below the last,
            // with an 11x11 square taken from each.
            g.m_280163_(ICONS, listX + 8, y + 4, 3, 3 + t.symbol() * 14, 11, 11, 256, 256);

            UltraUi.text(g, f_96547_, name(t), listX + 27, y + 6, sel ? 0xFFFFFFFF : 0xFF20E0FF);
        }
        g.m_280618_();

        if (scrollable) {
            // Thumb is proportional and at least 12 high: trackH 96 with 10 rows gives 96 * 96 /
            // 200 = 46.
            int trackH = listH - 4, thumbH = Math.max(12, trackH * trackH / (targets.size() * ROW));
            // Same example: scroll 52 of 104 puts the thumb (96 - 46) * 0.5 = 25 pixels down the
            // track.
            int thumbY = listY + 2 + (int) ((trackH - thumbH) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, listX + listW - 5, listY + 2, trackH, thumbY, thumbH);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so button presses never change the selection.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        int i = rowAt(toUiX(mouseX), toUiY(mouseY));
        if (i < 0) return false;
        long now = Util.m_137550_();
        // Departs only on a second click on the already chosen row; a departing click does not
        // update lastClick.
        if (i == chosen && now - lastClick < 400L) { // double-click departs
            depart();
            return true;
        }
        lastClick = now;
        chosen = i;
        refresh();
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll() > 0 && UltraUi.inside(toUiX(mouseX), toUiY(mouseY), listX, listY, listW, listH)) {
            // One wheel unit moves one row; a positive delta scrolls toward the top.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * ROW)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!targets.isEmpty() && (keyCode == 264 || keyCode == 265)) { // down / up
            // With nothing chosen, either key selects the first row; otherwise the index is
            // clamped to the list.
            int ni = chosen < 0 ? 0 : Math.max(0, Math.min(targets.size() - 1, chosen + (keyCode == 264 ? 1 : -1)));
            chosen = ni;
            int top = ni * ROW;
            // Scrolls just enough to bring the new row into view: up to its top edge, or down
            // until its bottom meets the visible height.
            if (top < scroll) scroll = top;
            else if (top + ROW > scroll + listH - 4) scroll = Math.min(maxScroll(), top + ROW - (listH - 4));
            refresh();
            return true;
        }
        if ((keyCode == 257 || keyCode == 335) && chosen >= 0) { // enter / numpad enter
            depart();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
