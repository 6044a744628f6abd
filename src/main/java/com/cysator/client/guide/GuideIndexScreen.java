/*
 * Shows the guide index: a search box and a ranked list of subjects on the left, and the chosen
 * subject's page in a scrollable pane on the right. The constructor keeps only entries that
 * GuideSubjects knows, in server order, and picks the focus. Init (m_7856_) works out the geometry
 * in UI-scaled units, builds the widgets and drops the page, because its width may have changed.
 * Every change to the query or the selection goes through refilter(), which rebuilds the shown
 * list and the list rows, then calls choose(). choose() builds a GuidePageView for the pane width
 * and resets the scroll. The query and the chosen id are fields, so they survive re-init.
 */
package com.cysator.client.guide;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.guide.GuideSubjects;
import com.cysator.net.GuideViewS2CPacket;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The guide index: a searchable list of subjects with the selected subject's page ({@link GuidePageView}) beside it.
 */
@OnlyIn(Dist.CLIENT)
public class GuideIndexScreen extends ScaledScreen {
    /**
     * Insertion order is the server's order, which also breaks ties within a rank; every key is
     * known to GuideSubjects, so byId on a key is never null.
     */
    private final Map<String, GuideViewS2CPacket.Entry> entries = new LinkedHashMap<>();
    /** Search haystack per subject, built once: filtering runs on every keystroke. */
    private final Map<String, String> haystacks = new HashMap<>();
    /**
     * Parallel to the list rows index for index; pick and the arrow keys index into it.
     */
    private List<GuideSubjects.Subject> shown = new ArrayList<>();
    private String query = "";
    /** Id of the selected subject. */
    private String chosen = "";

    private GuidePageView page;
    /**
     * Pixel offset into the page content, kept between 0 and maxScroll().
     */
    private int scroll;

    private UltraEditBox search;
    private UltraList list;

    private int left, top, w, h, listW;
    private int paneX, paneY, paneW, paneH;
    private int headH;
    private List<FormattedCharSequence> gistLines = List.of();

    public GuideIndexScreen(List<GuideViewS2CPacket.Entry> entries, String focus) {
        super(Component.m_237115_("guide.cysator.ui.title"));
        for (GuideViewS2CPacket.Entry entry : entries) {
            if (GuideSubjects.byId(entry.id()) != null) {
                this.entries.put(entry.id(), entry);
            }
        }
        // Falls back to the first entry in server order when the focus is null or not listed, and
        // to "" when nothing is listed.
        this.chosen = focus != null && this.entries.containsKey(focus)
                ? focus
                : this.entries.isEmpty() ? "" : this.entries.keySet().iterator().next();
    }

    public String chosen() {
        return chosen;
    }

    /** Drive the search box from outside. */
    public void search(String text) {
        this.query = text == null ? "" : text;
        // A non-blank query clears the selection so refilter selects the best match; a blank query
        // keeps the current subject.
        if (!query.isBlank()) chosen = "";
        // The box is null before init; the query is still stored and put into the box when init
        // runs.
        if (search != null) search.m_94144_(query);
        refilter();
    }

    public int listed() {
        return shown.size();
    }

    /** Select a subject by id (no-op when the id is not listed). */
    public void open(String id) {
        if (entries.containsKey(id)) {
            chosen = id;
            refilter();
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int widest = 0;
        for (String id : entries.keySet()) {
            widest = Math.max(widest, UltraUi.width(f_96547_, GuideText.name(GuideSubjects.byId(id))));
        }
        // Example: widest name 90 gives 116, raised to 132; widest 200 gives 226, capped at 176.
        listW = Math.max(132, Math.min(176, widest + 26));

        // The panel is capped at 620 by 336 UI units and centred, with an 8 px and 5 px margin on
        // smaller screens.
        w = Math.min(getUiWidth() - 16, 620);
        h = Math.min(getUiHeight() - 10, 336);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
        int listX = left + 12;
        int listTop = top + 66;
        int listBottom = top + h - 34;
        // The pane starts 8 px right of the list and runs from the search box's top down to the
        // list's bottom.
        paneX = listX + listW + 8;
        paneY = top + 42;
        paneW = (left + w - 12) - paneX;
        paneH = listBottom - paneY;

        search = new UltraEditBox(f_96547_, listX, top + 42, listW, 18, Component.m_237115_("guide.cysator.ui.search"));
        search.m_94199_(40);
        search.m_257771_(Component.m_237115_("guide.cysator.ui.search_hint"));
        search.m_94144_(query);
        // Mirrors search(), so typing and outside calls behave the same.
        search.m_94151_(text -> {
            query = text;
            if (!text.isBlank()) chosen = "";
            refilter();
        });
        m_142416_(search);

        // Rows are 22 px high; a click on a row calls pick with its index.
        list = new UltraList(listX, listTop, listW, listBottom - listTop, 22, this::pick);

        Minecraft mc = Minecraft.m_91087_();
        m_142416_(new UltraButton(left + w - 12 - 62, top + h - 28, 62, 18,
                Component.m_237115_("guide.cysator.ui.close"), UltraUi.Look.NORMAL, this::m_7379_));
        m_142416_(new UltraButton(left + w - 12 - 62 - 8 - 96, top + h - 28, 96, 18,
                Component.m_237115_("guide.cysator.ui.tour"), UltraUi.Look.ACCENT, () -> {
            if (mc.f_91074_ != null) {
                // The tour is asked for through a server command, not opened here; it arrives as a
                // view packet.
                mc.f_91074_.f_108617_.m_246623_("cysator index tour");
            }
        }));

        page = null; // the pane width changed
        // Rebuilds the rows and, through choose(), a page laid out for the new pane width.
        refilter();
    }

    /** Filter the list immediately (the query changes on every keystroke) and keep the current page as selected as the filter allows. */
    private void refilter() {
        // Ranked rather than only filtered: better matches come first.
        List<GuideSubjects.Subject> now = new ArrayList<>();
        // Three passes, from best rank 0 down to 2, with server order inside each pass; a subject
        // whose rank falls outside 0 to 2 is never listed, even if it matches.
        for (int rank = 0; rank <= 2; rank++) {
            for (String id : entries.keySet()) {
                GuideSubjects.Subject subject = GuideSubjects.byId(id);
                if (GuideText.matches(haystacks.computeIfAbsent(id, key -> GuideText.haystack(subject)), query) && GuideText.rank(subject, query) == rank) {
                    now.add(subject);
                }
            }
        }
        shown = now;
        // Before init only shown is updated, so listed() is already right for outside callers.
        if (list == null) return;

        List<UltraList.Row> rows = new ArrayList<>();
        int at = -1;
        for (int i = 0; i < now.size(); i++) {
            GuideSubjects.Subject subject = now.get(i);
            GuideViewS2CPacket.Entry entry = entries.get(subject.id());
            rows.add(new UltraList.Row(GuideText.name(subject), GuideText.group(subject.group()),
                    -1, entry != null && entry.off()));
            if (subject.id().equals(chosen)) at = i;
        }
        list.setRows(rows);

        // If the chosen subject was filtered out, the top match is chosen instead; an empty result
        // clears both the selection and the page.
        if (at < 0 && !now.isEmpty()) at = 0;
        if (at >= 0) {
            list.select(at);
            choose(now.get(at));
        } else {
            list.select(-1);
            page = null;
        }
    }

    private void pick(int index) {
        if (index >= 0 && index < shown.size()) {
            choose(shown.get(index));
        }
    }

    private void choose(GuideSubjects.Subject subject) {
        // The same subject object already on the page keeps its scroll and layout; init sets page
        // to null so a resize still rebuilds it.
        chosen = subject.id();
        if (page != null && page.subject() == subject) return;
        GuideViewS2CPacket.Entry entry = entries.get(subject.id());
        page = new GuidePageView(subject, entry != null && entry.off(),
                entry == null ? 0 : entry.commands(), this::typeIt);
        scroll = 0;
        int room = paneW - 20;
        // The gist may wrap to several lines; budget the header accordingly.
        gistLines = UltraUi.wrap(f_96547_, GuideText.gist(subject), room);
        // Example: a gist wrapped to 2 lines gives a header of 24 + 20 + 6 = 50 px.
        headH = 24 + gistLines.size() * 10 + 6;
        page.layout(f_96547_, paneW - 12 - 8);
    }

    /** Click-to-type handoff: opens chat with the suggested command typed in. */
    private void typeIt(String command) {
        Minecraft.m_91087_().m_91152_(new ChatScreen(command));
    }

    private int viewH() {
        // The 4 px gap leaves room below the divider that the page view does not use.
        return paneH - headH - 4;
    }

    private int maxScroll() {
        // Example: content 300 px high in a 200 px view allows 100 px of scroll.
        return page == null ? 0 : Math.max(0, page.contentHeight() - viewH());
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // Pointer positions are turned into UI units once and used for every hit test below.
        int mx = (int) toUiX(pointerX), my = (int) toUiY(pointerY);
        beginUiScale(g);

        UltraUi.Theme look = UltraUi.Theme.ULTRA;
        if (page != null) {
            try {
                // The panel takes the theme named by the subject's look; an unknown name leaves
                // the ULTRA theme.
                look = UltraUi.Theme.valueOf(page.subject().look());
            } catch (IllegalArgumentException ignored) {
            }
        }
        UltraUi.panel(g, look, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, -11430);
        UltraUi.centered(g, f_96547_, Component.m_237115_("guide.cysator.ui.sub"), left + w / 2, top + 25, -14622465);

        list.render(g, mx, my);
        if (shown.isEmpty()) {
            UltraUi.paragraph(g, f_96547_, Component.m_237115_("guide.cysator.ui.nothing"),
                    left + 20, top + 76, listW - 16, top + 110, -6970952);
        }

        // The detail pane.
        UltraUi.inset(g, paneX, paneY, paneW, paneH);
        if (page != null) {
            GuideSubjects.Subject subject = page.subject();
            UltraUi.text(g, f_96547_, GuideText.name(subject), paneX + 10, paneY + 8, -11430);
            int y = paneY + 22;
            for (FormattedCharSequence line : gistLines) {
                g.m_280649_(f_96547_, line, paneX + 10, y, UltraUi.ink(-14622465), false);
                y += 10;
            }
            UltraUi.divider(g, paneX + 8, paneY + headH - 2, paneW - 16);

            int viewTop = paneY + headH;
            int viewH = viewH();
            // Clips the page to the area under the header so scrolled content does not draw over
            // it; the clip is lifted right after rendering.
            UltraUi.scissor(g, paneX + 1, viewTop, paneX + paneW - 1, viewTop + viewH);
            page.render(g, f_96547_, paneX + 6, viewTop + 2, viewH, scroll, mx, my);
            g.m_280618_();

            int max = maxScroll();
            if (max > 0) {
                int track = viewH - 2;
                // Example: view 200, so track 198, with content 400 gives a 99 px handle; the
                // minimum of 14 keeps it grabbable, and max(1, …) avoids dividing by zero.
                int handle = Math.max(14, track * viewH / Math.max(1, page.contentHeight()));
                // The handle moves in proportion to scroll / max across the track length minus the
                // handle.
                int handleY = viewTop + 1 + (int) ((track - handle) * ((float) scroll / max));
                UltraUi.scrollbar(g, paneX + paneW - 6, viewTop + 1, track, handleY, handle);
            }
        }

        UltraUi.plain(g, f_96547_, Component.m_237110_("guide.cysator.ui.subjects", shown.size()),
                left + 14, top + h - 24, -6970952);

        // Passing UI coordinates keeps widget hover in step with the scaled drawing.
        super.m_88315_(g, mx, my, partial); // the buttons live in the widget list
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Widgets, such as the buttons and the search box, get the click first, then the list,
        // then the page.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        double x = toUiX(pointerX), y = toUiY(pointerY);
        if (list.click(x, y)) return true;
        // Only clicks below the header reach the page, matching the clipped area where it is
        // drawn.
        if (page != null && UltraUi.inside(x, y, paneX, paneY + headH, paneW, viewH())) {
            return page.click(x, y);
        }
        return false;
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        double x = toUiX(pointerX), y = toUiY(pointerY);
        if (list.scroll(x, y, delta)) return true;
        if (page != null && UltraUi.inside(x, y, paneX, paneY, paneW, paneH)) {
            // One wheel notch moves 24 px; a positive delta scrolls up, clamped to 0 to maxScroll.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 24)));
            return true;
        }
        return super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Arrows walk the list even while the search box holds the focus.
        if (keyCode == 265 || keyCode == 264) { // UP / DOWN
            int at = list.selected();
            // Example: at row 0, UP gives -1, clamped to 0, which equals at, so nothing changes.
            int next = Math.max(0, Math.min(shown.size() - 1, at + (keyCode == 264 ? 1 : -1)));
            if (!shown.isEmpty() && next != at) {
                list.select(next);
                pick(next);
            }
            return true;
        }
        if (keyCode == 266 || keyCode == 267) { // PAGE_UP / PAGE_DOWN
            // A page moves the view height less 16 px, so a strip of the previous view stays in
            // sight.
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (keyCode == 267 ? 1 : -1) * (viewH() - 16)));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Returning false stops single-player from pausing while the index is open.
        return false; // The game keeps running behind it.
    }
}
