/*
 * Shows a server-sent tree of nodes in one panel with two tabs: a pannable tree canvas with a
 * detail drawer for the selected node, and an achievements pane. accept installs each packet into
 * the canvas and pane. m_7856_ then lays out the tab bar, the tools, the search box and the drawer
 * buttons from the current tab and selection. The render method draws the header, the active tab,
 * the drawer, the next-step strip, the widgets, the footer and the hover tooltip, in that order.
 * Input handlers convert the pointer to UI coordinates and route it to the widgets, the drawer,
 * the canvas or the pane. Actions that change game state go to the server through
 * AscensionClient.ask with a numeric request code.
 */
package com.cysator.client.tree;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.AngelPathScreen;
import com.cysator.client.journal.JournalScreen;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.AscensionViewS2CPacket;
import com.cysator.tree.AscensionLayout;
import com.cysator.tree.AscensionNode;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The Ascension view: the tree canvas, the achievements pane, the detail
 * drawer, the search and the tabs that switch between them.
 *
 * <p>Everything here runs on the UI scale of {@link ScaledScreen}; the one
 * conversion that matters is the mouse position, which arrives in screen
 * coordinates and is mapped back before any hit detection.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class AscensionScreen extends ScaledScreen {

    /** How long a server message stays on the footer. */
    private static final long MESSAGE_MS = 6000L;

    /**
     * The latest packet; points, pins, ready counts, the next node and the enabled flag are read
     * from it each frame and on each layout pass.
     */
    private AscensionViewS2CPacket view;
    /** The tree, as last sent. */
    private List<AscensionNode> nodes = List.of();
    /**
     * Rebuilt from every new node list; m_7856_ asks it which chapters hold nodes so that chips
     * for empty chapters are left out.
     */
    private AscensionLayout layout = AscensionLayout.of(List.of());

    /**
     * Final, so the camera, filter and selection held by the canvas survive every widget rebuild.
     */
    private final TreeCanvas canvas = new TreeCanvas();
    private final AchievementsPane pane = new AchievementsPane(this);
    /**
     * Recreated on each layout pass; searchText keeps the typed text so each new box can be seeded
     * with it.
     */
    private UltraEditBox search;
    private String searchText = "";
    /** Null while no search is active. */
    private Set<String> matches;
    /**
     * Matches in node-list order, used by Enter to step through them; empty while no search is
     * active.
     */
    private List<String> matchOrder = List.of();
    /**
     * Index of the last match visited; nextMatch increments before selecting, so with three
     * matches successive presses visit indices 1, 2, 0.
     */
    private int matchAt;

    /**
     * Empty means nothing is selected; never null, because select maps null to the empty string.
     */
    private String selected = "";
    /**
     * Pixels scrolled in the drawer body; reset to 0 on every select and clamped to drawerMax when
     * the drawer is drawn.
     */
    private int drawerScroll;

    /**
     * The panel rectangle in UI coordinates, recomputed on every layout pass.
     */
    private int left, top, w, h;
    /**
     * The content area below the two bars; cx and cw are set first, cy and ch only once the rows
     * above are placed.
     */
    private int cx, cy, cw, ch;
    /** First view only: positions the camera. */
    private boolean fresh = true;

    /** The status line, rebuilt every frame. */
    private Component hint;

    /** A server message shown on the footer. */
    private Component message;
    /**
     * Time in milliseconds from Util.m_137550_ after which the footer stops showing message and
     * falls back to the hint.
     */
    private long messageUntil;

    // Drawer geometry, valid only while a node is selected.
    private int drawerX, drawerW;
    /**
     * Null whenever no drawer is shown.
     */
    private Pill showButton, pinButton;
    /**
     * Written while the drawer is drawn, so the scroll wheel clamps against the value from the
     * last frame.
     */
    private int drawerMax;

    /**
     * The UI-space pointer from the last frame, so nextStrip can hover-test without taking the
     * mouse as an argument.
     */
    private int lastMx, lastMy;

    /**
     * search is still null when accept runs from here, so no search is reapplied on this first
     * call.
     */
    public AscensionScreen(AscensionViewS2CPacket view) {
        super(Component.m_237115_("gui.cysator.ascension.title"));
        accept(view);
    }

    /** Install a fresh view. The first one also positions the camera. */
    void accept(AscensionViewS2CPacket v) {
        // Cached names may be stale for a new view.
        AscensionNames.forget();
        // Every later member reads this packet, so it is replaced before any dependent state is
        // rebuilt.
        view = v;
        // The layout and the canvas share this one new list, which the search later walks.
        nodes = new ArrayList<>(v.nodes());
        layout = AscensionLayout.of(nodes);
        canvas.setData(nodes, layout);
        canvas.pinned(v.pins());
        canvas.points = v.points();
        pane.setData(v.ladders());
        // A packet without a message leaves any earlier message that has not yet expired on the
        // footer.
        if (v.message() != null) {
            message = v.message();
            messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
        // A focus id that names no node is ignored and the current selection stays as it was.
        boolean knownFocus = !v.focus().isEmpty() && canvas.nodes().containsKey(v.focus());
        if (knownFocus) {
            selected = v.focus();
            canvas.selected = v.focus();
        }
        if (fresh) {
            fresh = false;
            // The camera starts on the focus, else on the server's next node; if neither names a
            // known node the whole tree is fitted instead.
            String start = knownFocus ? v.focus() : v.next();
            if (!start.isEmpty() && canvas.nodes().containsKey(start)) canvas.centreOn(start, true);
            else canvas.fit();
            canvas.snap();
        }
        // Re-apply the search to the new nodes.
        if (search != null) applySearch(searchText);
        // Rebuilds the widgets only once f_96541_ is set, so that the claim-all and pin buttons,
        // which read view, follow a packet that arrives while the screen is open.
        if (f_96541_ != null) m_232761_();
    }

    /**
     * Package-private accessors for collaborators; hint set through here lasts only until the next
     * frame clears it.
     */
    Font font() { return f_96547_; }
    void hint(Component c) { this.hint = c; }

    /** Display name for a node id. */
    private Component nameOf(String id) {
        return AscensionNames.nameOf(id, canvas.nodes());
    }

    /**
     * Null input becomes empty and the query is lowercased and trimmed. The pane always receives
     * the query, whichever tab is shown. A node matches when every whitespace-separated word
     * occurs somewhere in its name, subtitle and chapter name joined with spaces; for example "kai
     * ken" matches a haystack that contains both "kai" and "ken" in any order. An empty query
     * clears the filter by handing null to the canvas.
     */
    private void applySearch(String f) {
        searchText = f == null ? "" : f;
        String q = searchText.toLowerCase(Locale.ROOT).trim();
        pane.filter(q);
        if (q.isEmpty()) {
            matches = null;
            matchOrder = List.of();
        } else {
            Set<String> ms = new HashSet<>();
            List<String> order = new ArrayList<>();
            for (AscensionNode n : nodes) {
                String hay = (AscensionNames.name(n).getString() + " "
                        + AscensionNames.sub(n).getString() + " " + AscensionNames.chapter(n.chapter).getString())
                        .toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : q.split("\\s+")) all &= hay.contains(word);
                if (all) { ms.add(n.id); order.add(n.id); }
            }
            matches = ms;
            matchOrder = order;
            // A new query restarts stepping from the first match.
            matchAt = 0;
        }
        canvas.filter(matches);
    }

    /**
     * No-op without matches; the modulo wraps the index back to 0 after the last match.
     */
    private void nextMatch() {
        if (matchOrder.isEmpty()) return;
        matchAt = (matchAt + 1) % matchOrder.size();
        select(matchOrder.get(matchAt));
        m_7522_(search);
        canvas.centreOn(matchOrder.get(matchAt), true);
    }

    /**
     * The widgets are rebuilt because the drawer width and the drawer's buttons depend on whether
     * anything is selected.
     */
    private void select(String id) {
        selected = id == null ? "" : id;
        canvas.selected = selected;
        drawerScroll = 0;
        m_232761_();
    }

    /** Audit: switch to the tree (0) or the achievements (1) tab. */
    public void auditTab(int tab) {
        // Any value other than 1 falls back to the tree tab.
        AscensionClient.tab = tab == 1 ? 1 : 0;
        m_232761_();
    }

    /** Audit: put a chapter under the camera, zoomed a known amount. */
    public void auditView(int chapter, float zoom) {
        // A zoom of 0 or less fits the whole tree and ignores the chapter.
        if (zoom <= 0) canvas.fit();
        else canvas.centreOnChapter(chapter);
        // The factor is the requested zoom over the current one, so a current 0.5 and a requested
        // 2 give 4; the 0.01 floor keeps a zero current zoom from dividing by zero.
        if (zoom > 0) canvas.zoomBy(zoom / Math.max(0.01f, canvas.zoom()));
        canvas.snap();
    }

    /** Audit: select a node and centre it; empty means the next you could
     *  take. Returns the id that was selected. */
    public String auditSelect(String id) {
        // The picked id is returned even when it names no node and nothing was selected, so a
        // caller can tell the two cases apart.
        String pick = (id == null || id.isEmpty()) ? view.next() : id;
        if (!pick.isEmpty() && canvas.nodes().containsKey(pick)) {
            select(pick);
            canvas.centreOn(pick, true);
            canvas.snap();
        }
        return pick;
    }

    /** Audit: show a chapter in the achievements pane. */
    public void auditChapter(int chapter) {
        pane.chapter(chapter);
    }

    /** Audit: type into the search box; returns how many nodes are found. */
    public int auditSearch(String text) {
        // Applied directly first, so the count below is right whether or not the box exists yet.
        applySearch(text);
        if (search != null) search.m_94144_(text);
        // With no active search every node counts as found.
        return matches == null ? nodes.size() : matches.size();
    }

    /** Audit: a summary of the counts. */
    public String auditCounts() {
        // Ladders are counted from the packet, not from whatever the pane currently shows.
        return nodes.size() + " nodes, " + view.ladders().size() + " ladders, "
                + view.ready() + " steps ready, selected '" + selected + "', next '" + view.next() + "'";
    }

    @Override
    protected void m_7856_() {
        // Lays out every widget from the current tab, selection and cards setting. The panel is at
        // most 600 by 330 and at least 300 by 226, so on a UI area of 250 by 200 it is 300 by 226
        // and spills past the edges, while on 500 by 400 it is 492 by 330.
        super.m_7856_();
        int sw = getUiWidth(), sh = getUiHeight();
        // Panel size, clamped to the UI area.
        w = Math.max(300, Math.min(600, sw - 8));
        h = Math.max(226, Math.min(330, sh - 14));
        left = (sw - w) / 2;
        top = (sh - h) / 2;
        cx = left + 8;
        cw = w - 16;

        // The bar: two tabs, then the search, then the tools on the right.
        int rowY = top + 40;
        // The second tab is 12 wider than the first to fit its longer label.
        int tabW = w >= 400 ? 74 : 58;
        m_142416_(new Pill(left + 10, rowY, tabW, 16,
                Component.m_237115_("gui.cysator.ascension.tab.tree"),
                AscensionClient.tab == 0 ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                () -> tab(0)));
        m_142416_(new Pill(left + 14 + tabW, rowY, tabW + 12, 16,
                Component.m_237115_("gui.cysator.ascension.tab.achievements"),
                AscensionClient.tab == 1 ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                () -> tab(1)));

        // Tools are placed from the right edge leftward, each taking its width plus a gap; right
        // ends as the right-hand limit of the search box.
        int right = left + w - 10;
        if (AscensionClient.tab == 0) {
            right -= 18;
            m_142416_(new Pill(right, rowY, 18, 16, Component.m_237115_("gui.cysator.ascension.tool.me"),
                    UltraUi.Look.NORMAL, this::centreOnMe, Component.m_237115_("gui.cysator.ascension.tool.me_about")));
            right -= 20;
            m_142416_(new Pill(right, rowY, 18, 16, Component.m_237115_("gui.cysator.ascension.tool.fit"),
                    UltraUi.Look.NORMAL, canvas::fit, Component.m_237115_("gui.cysator.ascension.tool.fit_about")));
            right -= 20;
            m_142416_(new Pill(right, rowY, 18, 16, Component.m_237113_("+"), UltraUi.Look.NORMAL,
                    () -> canvas.zoomBy(1.25f), Component.m_237115_("gui.cysator.ascension.tool.zoom_in")));
            right -= 20;
            m_142416_(new Pill(right, rowY, 18, 16, Component.m_237113_("-"), UltraUi.Look.NORMAL,
                    () -> canvas.zoomBy(0.8f), Component.m_237115_("gui.cysator.ascension.tool.zoom_out")));
            right -= 4;
        } else {
            // Claim-all is inactive when nothing is ready, which both greys it and stops Pill from
            // running its request.
            int claim = w >= 400 ? 92 : 76;
            right -= claim;
            boolean any = view.ready() > 0;
            Pill all = new Pill(right, rowY, claim, 16,
                    Component.m_237115_("gui.cysator.ascension.claim_all"),
                    any ? UltraUi.Look.ACCENT : UltraUi.Look.DISABLED,
                    () -> AscensionClient.ask(3, ""),
                    Component.m_237115_(any ? "gui.cysator.ascension.claim_all_about"
                            : "gui.cysator.ascension.nothing_ready"));
            all.f_93623_ = any;
            m_142416_(all);
            right -= 4;
        }

        // The first tab ends at left + 10 + tabW and the second at left + 26 + 2 * tabW, so the
        // search starts 6 after it; with tabW 74 that is left + 180.
        int searchX = left + 14 + tabW * 2 + 12 + 6;
        // Floored at 40, so on a narrow panel the box keeps a usable width regardless of where the
        // tools begin.
        int searchW = Math.max(40, right - searchX);
        search = new UltraEditBox(f_96547_, searchX, rowY, searchW, 16,
                Component.m_237115_("gui.cysator.ascension.search"));
        search.m_94199_(40);
        search.m_257771_(Component.m_237115_("gui.cysator.ascension.search_hint"));
        // The text is set before the responder is attached, so seeding the new box does not run
        // the search again.
        search.m_94144_(searchText);
        search.m_94151_(this::applySearch);
        m_142416_(search);

        // Second row: chapter jumps on the tree, the cards toggle always.
        int chipsY = rowY + 20;
        int contentY = chipsY + 20;
        if (AscensionClient.tab == 0) {
            int x = left + 10;
            int cardsRoom = w >= 400 ? 88 : 66;
            // The width is shared across every chapter, including empty ones that are skipped
            // below; if there were 6 chapters on a 600-wide panel, (600 - 20 - 88 - 6) / 6 - 2 =
            // 79 would be clamped to 62.
            int chipW = Math.max(30, Math.min(62,
                    (w - 20 - cardsRoom - 6) / AscensionNode.CHAPTERS.length - 2));
            for (int c = 0; c < AscensionNode.CHAPTERS.length; c++) {
                if (layout.chapter(c) == null) continue; // empty chapters waste a slot
                final int chapter = c;
                m_142416_(new Pill(x, chipsY, chipW, 15, AscensionNames.chapter(c),
                        UltraUi.Look.NORMAL, () -> canvas.centreOnChapter(chapter),
                        Component.m_237110_("gui.cysator.ascension.jump_about",
                                AscensionNames.chapter(c)), AscensionArt.accent(c)));
                x += chipW + 2;
            }
        }
        int cardsW = w >= 400 ? 88 : 66;
        // Flipping the setting rebuilds the widgets so the label and look of this toggle follow
        // it.
        m_142416_(new Pill(left + w - 10 - cardsW, chipsY, cardsW, 15,
                Component.m_237115_(AscensionClient.cards() ? "gui.cysator.ascension.cards_on"
                        : "gui.cysator.ascension.cards_off"),
                AscensionClient.cards() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                () -> {
                    AscensionClient.setCards(!AscensionClient.cards());
                    m_232761_();
                },
                Component.m_237115_("gui.cysator.ascension.cards_about")));

        cy = contentY;
        // The bottom 36 pixels hold the next-step strip and the footer; since contentY is top +
        // 80, ch equals h - 116, which is 214 at h 330 and 110 at h 226.
        ch = top + h - 36 - contentY;
        // On narrow windows the drawer covers most of the canvas instead of
        // shrinking it.
        boolean wide = cw >= 400;
        // No drawer on the achievements tab or without a selection. A wide area gives the drawer
        // 158 and narrows the canvas by that much; a narrow one lays a drawer of cw - 30 over a
        // full-width canvas. With cw 584 the canvas gets 426 and the drawer starts at cx + 426.
        drawerW = selected.isEmpty() || AscensionClient.tab != 0 ? 0 : (wide ? 158 : cw - 30);
        drawerX = cx + cw - drawerW;
        canvas.bounds(cx, cy, wide ? cw - drawerW : cw, ch);
        pane.bounds(cx, cy, cw, ch);

        // Must run after the drawer geometry above, since it reads drawerW, drawerX, cy and ch.
        drawerButtons();
    }

    /**
     * Clicking the tab already shown does nothing, which avoids a needless rebuild.
     */
    private void tab(int t) {
        if (AscensionClient.tab == t) return;
        AscensionClient.tab = t;
        m_232761_();
    }

    /**
     * Falls back to fitting the whole tree when the server names no next node or one that is not
     * in the tree.
     */
    private void centreOnMe() {
        String next = view.next();
        if (!next.isEmpty() && canvas.nodes().containsKey(next)) {
            select(next);
            canvas.centreOn(next, true);
        } else {
            canvas.fit();
        }
    }

    private AscensionNode node() {
        return selected.isEmpty() ? null : canvas.nodes().get(selected);
    }

    /**
     * Adds the show and pin buttons for the selected node, or leaves both fields null when there
     * is no drawer. When ch is under 150 the two buttons sit side by side 20 above the drawer
     * bottom; otherwise they stack at 36 and 18 above it. With drawerW 158 in compact mode each is
     * 69 wide and the pin starts 73 to the right of the show button.
     */
    private void drawerButtons() {
        showButton = null;
        pinButton = null;
        AscensionNode n = node();
        if (n == null || drawerW == 0) return;
        int bx = drawerX + 8;
        // Pinned state comes from the packet, so the label flips only after the server sends a new
        // view.
        boolean pinned = view.pins().contains(n.id);
        // An owned node cannot be pinned, but a pinned one can still be unpinned.
        boolean can = !n.owned() || pinned;
        // On a short drawer the two actions go side by side.
        boolean compact = ch < 150;
        int bw = compact ? (drawerW - 20) / 2 : drawerW - 16;
        int by = compact ? cy + ch - 20 : cy + ch - 36;
        showButton = m_142416_(new Pill(bx, by, bw, 15,
                Component.m_237115_("gui.cysator.ascension.show_me"), UltraUi.Look.ACCENT,
                () -> showMe(n),
                Component.m_237115_("gui.cysator.ascension.show_about."
                        + AscensionNames.kindId(n.kind))));
        pinButton = m_142416_(new Pill(compact ? bx + bw + 4 : bx,
                compact ? by : by + 18, bw, 15,
                Component.m_237115_(pinned ? "gui.cysator.ascension.unpin" : "gui.cysator.ascension.pin"),
                can ? UltraUi.Look.NORMAL : UltraUi.Look.DISABLED,
                () -> AscensionClient.ask(pinned ? 5 : 4, n.id),
                Component.m_237115_(can ? "gui.cysator.ascension.pin_about"
                        : "gui.cysator.ascension.pin_owned")));
        // Inactive pills draw as disabled and ignore presses, so an owned, unpinned node cannot be
        // pinned from here.
        pinButton.f_93623_ = can;
    }

    /** Open the screen that answers for this node. */
    private void showMe(AscensionNode n) {
        Minecraft mc = Minecraft.m_91087_();
        // Routes by node kind to the screen that handles it; kinds 2, 3 and 7 instead send request
        // code 6 with either a fixed id or the node's id, and unlisted kinds do nothing.
        switch (n.kind) {
            case 0, 1 -> mc.m_91152_(new SkillsMenuScreen());
            case 2, 3, 7 -> AscensionClient.ask(6,
                    n.kind == 7 ? "master:beerus"
                    : (n.kind == 3 ? n.id : n.id));
            case 4 -> {
                JournalScreen.page(1);
                JournalScreen.open();
            }
            case 5, 6 -> AngelPathScreen.request(AngelPath.Action.OPEN);
            case 8 -> {
                JournalScreen.page(0);
                JournalScreen.open();
            }
            case 9 -> mc.m_91152_(new QuestTreeScreen());
            default -> { }
        }
    }

    private Component stateWord(AscensionNode n) {
        // States 0 to 2 have their own words; any other value reads as mastered.
        String key = switch (n.state) {
            case 0 -> "locked";
            case 1 -> "reachable";
            case 2 -> "owned";
            default -> "mastered";
        };
        return Component.m_237115_("gui.cysator.ascension.state." + key);
    }

    private Component req(AscensionNode.Req r) {
        // Builds one requirement line by kind, filling its translation with the requirement's
        // need, have and a values. Unlisted kinds fall to the last branch, which uses a count line
        // when a is "worlds" and otherwise a translation key built from a.
        return switch (r.kind()) {
            case 0 -> Component.m_237110_("gui.cysator.ascension.req.level",
                    r.need(), nameOf(r.a()), r.have());
            case 1 -> {
                Component form = AscensionNames.token(r.a());
                yield Component.m_237110_("any".equals(r.b())
                        ? "gui.cysator.ascension.req.mastery_any"
                        : "gui.cysator.ascension.req.mastery", form, r.need(), r.have());
            }
            case 2 -> Component.m_237110_("gui.cysator.ascension.req.node",
                    nameOf(r.a()));
            case 3 -> {
                // a is split at its first colon: "namek:3" gives saga "namek" and quest "3", while
                // no colon, or one at index 0, makes the whole of a the saga and shows the quest
                // as "?".
                int dot = r.a().indexOf(':');
                String saga = dot > 0 ? r.a().substring(0, dot) : r.a();
                yield Component.m_237110_("gui.cysator.ascension.req.quest",
                        dot > 0 ? r.a().substring(dot + 1) : "?", AscensionNames.saga(saga));
            }
            case 4 -> Component.m_237110_("gui.cysator.ascension.req.saga",
                    AscensionNames.saga(r.a()));
            case 5 -> Component.m_237110_("gui.cysator.ascension.req.tp",
                    AscensionNames.number(r.need()), AscensionNames.number(r.have()));
            case 6 -> r.text();
            case 7 -> r.a().isEmpty()
                    ? Component.m_237115_("gui.cysator.ascension.req.master_any")
                    : Component.m_237110_("gui.cysator.ascension.req.master", AscensionNames.master(r.a()));
            case 8 -> Component.m_237115_("gui.cysator.ascension.req.sale");
            default -> "worlds".equals(r.a())
                    ? Component.m_237110_("gui.cysator.ascension.req.worlds", r.need(), r.have())
                    : Component.m_237115_("gui.cysator.ascension.req.ray." + r.a());
        };
    }

    // ---------------------------------------------------------------- draw --

    private void drawDrawer(GuiGraphics g, int mx, int my) {
        // Draws nothing without a selected node or while the drawer has no width.
        AscensionNode n = node();
        if (n == null || drawerW == 0) return;
        int dx = drawerX, dy = cy, dw = drawerW, dh = ch;
        int col = AscensionArt.accent(n.chapter);
        UltraUi.batch(g, () -> {
            UltraUi.glass(g, dx, dy, dw, dh, 4, 244);
            // A spine in the chapter's own colour; the rest stays calm.
            UltraUi.vertical(g, dx + 1, dy + 3, 2, dh - 6,
                    AscensionArt.argb(255, col), AscensionArt.argb(48, col));
            UltraUi.round(g, dx + 20, dy + 20, 0, 12, 0xF00A0E18, 0xF0141B2A);
            UltraUi.ring(g, dx + 20, dy + 20, 11, 12, AscensionArt.argb(192, col), AscensionArt.argb(192, col));
            AscensionArt.kind(g, n.kind, dx + 20, dy + 20, 7, col);
        });
        // Text starts right of the 24-pixel icon circle centred at dx + 20.
        int tx = dx + 38, tw = dw - 46, y = dy + 6;
        // Titles wrap rather than clip.
        for (var l : UltraUi.wrap(f_96547_, AscensionNames.name(n), tw)) {
            g.m_280649_(f_96547_, l, tx, y, UltraUi.ink(-1), false);
            y += 10;
        }
        UltraUi.plain(g, f_96547_, AscensionNames.sub(n), tx, y, 0xff95a1b8);
        // At least dy + 42 keeps the body below the icon circle, which reaches dy + 32, even for a
        // one-line title.
        y = Math.max(y + 12, dy + 42);
        UltraUi.divider(g, dx + 8, Math.max(y + 12, dy + 40) - 3, dw - 16);

        // From here the drawer body scrolls.
        int body = Math.max(y + 12, dy + 40);
        // Reserves the button area placed by drawerButtons: 24 when the buttons sit side by side
        // at 20 above the bottom, 40 when they stack from 36 above it.
        int bottom = dy + dh - (ch < 150 ? 24 : 40);
        UltraUi.scissor(g, dx + 4, body, dx + dw - 4, bottom);
        // Everything below is drawn shifted up by the scroll, and the clip hides what falls
        // outside body to bottom.
        int by = body - drawerScroll;
        UltraUi.plain(g, f_96547_, stateWord(n), dx + 10, by,
                n.state == 0 ? 0xff8e98ad : n.state == 3 ? 0xffffd35a
                : n.state == 2 ? 0xff74f5a2 : 0xff000000 | col);
        // Copied into a final local so the batch lambda can capture it.
        int seal = by + 4;
        UltraUi.batch(g, () -> AscensionArt.state(g, n.state, dx + dw - 14, seal, 4, col));
        by += 13;

        // The bar appears only when there is a target; the fraction is capped at 1, so have 150 of
        // need 100 fills it. Kind 0 nodes show the numbers as a percentage.
        if (n.need > 0) {
            UltraUi.bar(g, dx + 10, by, dw - 20, 5,
                    Math.min(1f, (float) n.have / (float) n.need),
                    n.state == 0 ? 0xff596070 : (0xff000000 | col));
            by += 8;
            String trail = n.kind == 0 ? (n.have + " / " + n.need + " %")
                    : (n.have + " / " + n.need);
            UltraUi.plain(g, f_96547_, Component.m_237113_(trail), dx + 10, by, 0xffd5dcec);
            by += 12;
        }
        // Nodes with a negative cost or already owned show no price; the price is green when the
        // player's points cover it and yellow otherwise.
        if (n.cost >= 0 && !n.owned()) {
            Component cost = Component.m_237110_("gui.cysator.ascension.cost", AscensionNames.number(n.cost));
            boolean afford = view.points() >= n.cost;
            UltraUi.plain(g, f_96547_, cost, dx + 10, by, afford ? 0xff74f5a2 : 0xffffd35a);
            by += 11;
            UltraUi.plain(g, f_96547_, Component.m_237110_("gui.cysator.ascension.you_have",
                    AscensionNames.number(view.points())), dx + 10, by, 0xff95a1b8);
            by += 12;
        }

        // Every requirement except the TP one.
        List<AscensionNode.Req> shown = n.reqs.stream()
                .filter(r -> r.kind() != 5)
                .toList();
        if (!shown.isEmpty()) {
            UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.ascension.needs"), dx + 10, by, 0xffffd35a);
            by += 12;
        }
        for (var r : shown) {
            // An owned node marks every requirement as met, whatever each one reports.
            boolean met = r.met() || n.owned();
            int mark = met ? 0xff74f5a2 : 0xffff6b6b;
            // by changes in the loop, so the row's top is copied for the lambda.
            int y0 = by;
            UltraUi.batch(g, () -> {
                if (met) {
                    UltraUi.line(g, dx + 10, y0 + 4, dx + 12.5f, y0 + 7, 1.4f, mark, mark);
                    UltraUi.line(g, dx + 12.5f, y0 + 7, dx + 17, y0 + 1, 1.4f, mark, mark);
                } else {
                    UltraUi.line(g, dx + 11, y0 + 2, dx + 16, y0 + 7, 1.4f, mark, mark);
                    UltraUi.line(g, dx + 16, y0 + 2, dx + 11, y0 + 7, 1.4f, mark, mark);
                }
            });
            // Wrap long lines rather than running off the drawer.
            for (var l : UltraUi.wrap(f_96547_, req(r), dw - 36)) {
                g.m_280649_(f_96547_, l, dx + 22, by, UltraUi.ink(met ? 0xffb8c2d8 : 0xffffffff), false);
                by += 10;
            }
            by += 3;
        }
        if (!n.also.isEmpty()) {
            UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.ascension.also"), dx + 10, by, 0xff95a1b8);
            by += 11;
            for (String a : n.also) {
                for (var l : UltraUi.wrap(f_96547_, AscensionNames.master(a), dw - 36)) {
                    g.m_280649_(f_96547_, l, dx + 22, by, UltraUi.ink(0xffb8c2d8), false);
                    by += 10;
                }
            }
        }
        g.m_280618_();
        // A scrollbar only when the body overflows.
        int contentH = by + drawerScroll - body;
        // From here on, view is this local height and hides the packet field for the rest of the
        // method.
        int view = Math.max(1, bottom - body);
        // With body 100, bottom 200 and content 250, view is 100 and drawerMax 150.
        drawerMax = Math.max(0, contentH - view);
        // Pulls the scroll back when the content has shrunk, for example after a new packet.
        drawerScroll = Math.min(drawerScroll, drawerMax);
        if (drawerMax > 0) {
            // Thumb height is view squared over content, at least 12; in that example it is 40,
            // and a scroll of 75 puts its top at 100 + 0.5 * 60 = 130.
            int barH = Math.max(12, view * view / contentH);
            int barY = body + (int) ((float) drawerScroll / drawerMax * (view - barH));
            UltraUi.scrollbar(g, dx + dw - 6, body, view, barY, barH);
        }

        // Close mark in the drawer's corner.
        int x = dx + dw - 14, iy = dy + 3;
        boolean hot = UltraUi.inside(mx, my, x, iy, 11, 11);
        UltraUi.batch(g, () -> {
            int c = hot ? 0xffffffff : 0xff95a1b8;
            UltraUi.line(g, x + 2, iy + 2, x + 8, iy + 8, 1.3f, c, c);
            UltraUi.line(g, x + 8, iy + 2, x + 2, iy + 8, 1.3f, c, c);
        });
        if (hot) hint = Component.m_237115_("gui.cysator.ascension.close_about");
    }

    /**
     * Points and the ready summary go on the left, the title in the centre and a status on the
     * right. The disabled notice takes precedence over the scale; a scale of 1.5 shows as "150",
     * and a scale of exactly 1 shows nothing.
     */
    private void header(GuiGraphics g) {
        int x = left, y = top;
        long tp = view.points();
        UltraUi.plain(g, f_96547_, Component.m_237110_("gui.cysator.ascension.tp", AscensionNames.number(tp)),
                x + 36, y + 8, 0xffffd35a);
        if (view.ready() > 0) {
            Component line = Component.m_237110_("gui.cysator.ascension.ready",
                    view.ready(), AscensionNames.number(view.readyTp()));
            shrunk(g, line, x + 36, y + 21, w / 2 - 70, 0xff74f5a2);
        } else {
            shrunk(g, Component.m_237115_("gui.cysator.ascension.nothing_ready_short"),
                    x + 36, y + 21, w / 2 - 70, 0xff8e98ad);
        }
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, y + 7, 0xffffd35a);

        Component sub = !view.enabled() ? Component.m_237115_("gui.cysator.ascension.off") : null;
        if (sub != null) shrunk(g, sub, left + w / 2 + 40, y + 21, w / 2 - 78, 0xffff6b6b);
        else if (view.scale() != 1.0) {
            shrunk(g, Component.m_237110_("gui.cysator.ascension.scale",
                    String.format(Locale.ROOT, "%.0f", view.scale() * 100)),
                    left + w / 2 + 40, y + 21, w / 2 - 78, 0xff95a1b8);
        }
    }

    /** Draw text, shrunk if needed to fit the given width. */
    private void shrunk(GuiGraphics g, Component text, int x, int y, int maxW, int colour) {
        // s is maxW over width, floored at 0.5: width 200 into 120 gives 0.6, while width 400 into
        // 120 stops at 0.5 and the text runs past maxW.
        int width = UltraUi.width(f_96547_, text);
        float s = width <= maxW ? 1f : Math.max(0.5f, (float) maxW / Math.max(1, width));
        // Push, translate, scale and pop confine the scaling to this one text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        UltraUi.plain(g, f_96547_, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }

    /** The next the server judges takeable, and what is left before it. */
    private void nextStrip(GuiGraphics g) {
        // Shows either the first requirement still blocking the server's next node, or an
        // invitation to take it along with its cost. Requirements of kinds 5 and 7 are never
        // chosen as blocking; a negative cost leaves the cost part as an empty component.
        int sy = top + h - 31;
        int sw = w - 20;
        UltraUi.grid(g, left + 10, sy, sw, 13);
        AscensionNode n = view.next().isEmpty() ? null : canvas.nodes().get(view.next());
        Component line;
        if (!view.enabled()) {
            line = Component.m_237115_("gui.cysator.ascension.off");
        } else if (n == null) {
            line = Component.m_237115_("gui.cysator.ascension.next_none");
        } else {
            AscensionNode.Req unmet = null;
            for (var r : n.reqs) {
                if (r.met() || r.kind() == 7 || r.kind() == 5) continue;
                unmet = r;
                break;
            }
            if (unmet == null) {
                line = Component.m_237110_("gui.cysator.ascension.next_take", AscensionNames.name(n),
                        n.cost >= 0 ? Component.m_237110_("gui.cysator.ascension.next_cost",
                        AscensionNames.number(n.cost)) : Component.m_237119_());
            } else {
                line = Component.m_237110_("gui.cysator.ascension.next", req(unmet));
            }
        }
        shrunk(g, line, left + 18, sy + 3, sw - 16, 0xff20e0ff);
        // Uses the pointer recorded this frame, since no mouse is passed in; the hint appears only
        // when there is a next node.
        if (UltraUi.inside(lastMx, lastMy, left + 10, sy, sw, 13) && n != null) {
            hint = Component.m_237115_("gui.cysator.ascension.next_about");
        }
    }

    /**
     * Dims the whole screen before the UI scale is applied, then converts the pointer once and
     * clears the hint so only what is hovered this frame sets it. The widgets draw after the
     * content, so pills sit on top; the footer comes after the widgets so hints they set while
     * hovered reach it this frame, and the tooltip comes last to sit above everything.
     */
    @Override
    public void m_88315_(GuiGraphics g, int gx, int gy, float pt) {
        // Dim the world behind the panel.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xF005060A);
        int mx = (int) toUiX(gx), my = (int) toUiY(gy);
        lastMx = mx;
        lastMy = my;
        beginUiScale(g);
        UltraUi.theme(UltraUi.Theme.ULTRA);
        UltraUi.panel(g, UltraUi.Theme.ULTRA, left, top, w, h);
        hint = null;

        header(g);

        if (AscensionClient.tab == 0) {
            // The frame's width matches the canvas bounds set in m_7856_: narrowed by the drawer
            // only when wide.
            UltraUi.inset(g, cx - 1, cy - 1, (canvas == null ? cw : (cw >= 400 ? cw - drawerW : cw)) + 2, ch + 2);
            // A point over the drawer is not over the tree.
            boolean overDrawer = drawerW > 0 && UltraUi.inside(mx, my, drawerX, cy, drawerW, ch);
            // Pushing the pointer far off the canvas stops nodes from lighting up beneath the
            // drawer.
            canvas.render(g, f_96547_, overDrawer ? -9999 : mx, overDrawer ? -9999 : my);
            canvasHint(g, mx, my);
            drawDrawer(g, mx, my);
            // The count is drawn only while a search is active.
            if (matches != null) {
                Component f = Component.m_237110_("gui.cysator.ascension.found", matches.size());
                shrunk(g, f, cx + 8, cy + 4, 100, 0xffffd35a);
            }
        } else {
            pane.render(g, f_96547_, mx, my);
        }

        nextStrip(g);
        super.m_88315_(g, mx, my, pt);
        footer(g);
        tooltip(g, mx, my);
        endUiScale(g);
    }

    private void canvasHint(GuiGraphics g, int mx, int my) {
        // Hovering a node shows the card hint.
        String id = canvas.hovered;
        // An id no longer in the tree sets no hint.
        if (!id.isEmpty() && canvas.nodes().containsKey(id)) {
            hint = Component.m_237115_("gui.cysator.ascension.card_about");
        }
    }

    /** Tooltip with the hovered node's name and state. */
    private void tooltip(GuiGraphics g, int mx, int my) {
        // Width fits the widest of name, subtitle and state plus 14, capped at 190; the name alone
        // wraps, and height is 8 plus 10 per name line plus 22 for the other two lines.
        if (AscensionClient.tab != 0 || canvas.hovered.isEmpty()) return;
        AscensionNode n = canvas.nodes().get(canvas.hovered);
        if (n == null) return;
        int tx = mx + 10, ty = my + 10;
        Component name = AscensionNames.name(n);
        Component sub = AscensionNames.sub(n);
        Component state = stateWord(n);
        int tw = Math.min(190, Math.max(UltraUi.width(f_96547_, name),
                Math.max(UltraUi.width(f_96547_, sub), UltraUi.width(f_96547_, state))) + 14);
        List<FormattedCharSequence> lines = UltraUi.wrap(f_96547_, name, tw - 12);
        int th = 8 + lines.size() * 10 + 22;
        // Keeps the box 4 inside the right and bottom edges: with tw 150, a UI width of 480 and
        // the pointer at 400, tx becomes 326.
        tx = Math.min(tx, getUiWidth() - tw - 4);
        ty = Math.min(ty, getUiHeight() - th - 4);
        UltraUi.glass(g, tx, ty, tw, th, 3, 250);
        int y = ty + 5;
        for (var l : lines) {
            g.m_280649_(f_96547_, l, tx + 6, y, UltraUi.ink(-1), false);
            y += 10;
        }
        UltraUi.plain(g, f_96547_, sub, tx + 6, y, 0xff95a1b8);
        UltraUi.plain(g, f_96547_, state, tx + 6, y + 10,
                n.state == 3 ? 0xffffd35a : n.state == 2 ? 0xff74f5a2
                : n.state == 1 ? (0xff000000 | AscensionArt.accent(n.chapter)) : 0xff8e98ad);
    }

    private void footer(GuiGraphics g) {
        // The server's word takes the line while it is fresh; the hint
        // describes whatever the pointer rests on.
        boolean told = message != null && Util.m_137550_() < messageUntil;
        // A message that has not yet expired takes the line; otherwise the frame's hint does, and
        // with neither nothing is drawn.
        Component foot = told ? message : hint;
        int y = top + h - 16;
        if (foot != null) {
            int width = UltraUi.width(f_96547_, foot);
            int maxW = w - 40;
            // Same shrinking as shrunk but floored at 0.55: width 600 into 560 gives about 0.93
            // and a pill 578 wide, centred in the panel.
            float s = width <= maxW ? 1f : Math.max(0.55f, (float) maxW / width);
            int fw = (int) (width * s) + 18;
            int fx = left + (w - fw) / 2;
            UltraUi.grid(g, fx, y, fw, 13);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(fx + 9, y + 3, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            UltraUi.plain(g, f_96547_, foot, 0, 0, told ? 0xffffffff : 0xff20e0ff);
            g.m_280168_().m_85849_();
        }
    }

    // ---------------------------------------------------------------- input --

    @Override
    public boolean m_6375_(double gx, double gy, int button) {
        // Pointer coordinates arrive in screen space; everything below uses
        // UI ones.
        double mx = toUiX(gx), my = toUiY(gy);
        // Widgets get the click first, so tabs, search and drawer buttons win over the canvas
        // beneath them.
        if (super.m_6375_(gx, gy, button)) return true;
        if (AscensionClient.tab == 1) return pane.click(mx, my);
        // Clicks over the drawer stay in the drawer.
        if (!selected.isEmpty() && drawerW > 0 && UltraUi.inside(mx, my, drawerX, cy, drawerW, ch)) {
            if (UltraUi.inside(mx, my, drawerX + drawerW - 14, cy + 3, 11, 11)) select("");
            return true;
        }
        return canvas.click(mx, my, button);
    }

    @Override
    public boolean m_6348_(double gx, double gy, int button) {
        if (AscensionClient.tab == 0) {
            // Selection happens on release; the canvas returns the id hit, or null, for instance
            // after a drag.
            String hit = canvas.release(toUiX(gx), toUiY(gy));
            if (hit != null) {
                select(hit);
                return true;
            }
        }
        return super.m_6348_(gx, gy, button);
    }

    @Override
    public boolean m_7979_(double gx, double gy, int button, double dx, double dy) {
        // On the tree tab the canvas takes drags before the widgets do.
        if (AscensionClient.tab == 0 && canvas.drag(toUiX(gx), toUiY(gy))) return true;
        return super.m_7979_(gx, gy, button, dx, dy);
    }

    @Override
    public boolean m_6050_(double gx, double gy, double delta) {
        double mx = toUiX(gx), my = toUiY(gy);
        if (AscensionClient.tab == 1) {
            if (pane.scroll(mx, my, delta)) return true;
        } else {
            // Each wheel step scrolls the drawer by 14 pixels, positive delta moving up, clamped
            // to 0 to drawerMax: a delta of 1 at scroll 30 gives 16.
            if (drawerW > 0 && UltraUi.inside(mx, my, drawerX, cy, drawerW, ch)) {
                drawerScroll = Math.max(0, Math.min(drawerMax, drawerScroll - (int) (delta * 14)));
                return true;
            }
            if (canvas.scroll(mx, my, delta)) return true;
        }
        return super.m_6050_(gx, gy, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Escape unwinds one step at a time: clearing non-empty text while typing, then the
        // selection, then the screen.
        boolean typing = search != null && search.m_93696_();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (typing && !searchText.isEmpty()) { search.m_94144_(""); return true; }
            if (!selected.isEmpty()) { select(""); return true; }
            m_7379_();
            return true;
        }
        if (typing) {
            // While typing, Enter steps through matches and every other key goes to the box
            // through super, so letters never trigger the shortcuts below.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { nextMatch(); return true; }
            return super.m_7933_(key, scan, mods);
        }
        // 1 - tab swaps 0 and 1.
        if (key == GLFW.GLFW_KEY_TAB) { tab(1 - AscensionClient.tab); return true; }
        if (key == GLFW.GLFW_KEY_SLASH || key == GLFW.GLFW_KEY_F) { m_7522_(search); return true; }

        // Tree shortcuts: zoom steps of 1.25 and 0.8, pans of 60, and Home to jump to the next
        // node; the pane takes Page Up and Page Down.
        if (AscensionClient.tab == 0) {
            switch (key) {
                case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> { canvas.zoomBy(1.25f); return true; }
                case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> { canvas.zoomBy(0.8f); return true; }
                case GLFW.GLFW_KEY_UP -> { canvas.pan(0, -60); return true; }
                case GLFW.GLFW_KEY_DOWN -> { canvas.pan(0, 60); return true; }
                case GLFW.GLFW_KEY_LEFT -> { canvas.pan(-60, 0); return true; }
                case GLFW.GLFW_KEY_RIGHT -> { canvas.pan(60, 0); return true; }
                case GLFW.GLFW_KEY_HOME -> { centreOnMe(); return true; }
                default -> { return super.m_7933_(key, scan, mods); }
            }
        } else if (key == GLFW.GLFW_KEY_PAGE_UP) { pane.page(-1); return true; }
        else if (key == GLFW.GLFW_KEY_PAGE_DOWN) { pane.page(1); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A themed button; it may show a hint line while hovered. */
    private final class Pill extends AbstractButton {
        /**
         * Run only while the pill is active.
         */
        private final Runnable action;
        private final UltraUi.Look look;
        /**
         * Hint shown on the footer while hovered; null for none.
         */
        private final Component about;
        /** A colour to edge the pill in, or -1. */
        private final int rgb;

        /**
         * Shorter forms leave out the hint and the edge colour, passing null and -1.
         */
        Pill(int x, int y, int w, int h, Component label, UltraUi.Look look, Runnable action) {
            this(x, y, w, h, label, look, action, null, -1);
        }

        Pill(int x, int y, int w, int h, Component label, UltraUi.Look look, Runnable action, Component about) {
            this(x, y, w, h, label, look, action, about, -1);
        }

        Pill(int x, int y, int w, int h, Component label, UltraUi.Look look, Runnable action,
                Component about, int rgb) {
            super(x, y, w, h, label);
            this.look = look;
            this.action = action;
            this.about = about;
            this.rgb = rgb;
        }

        @Override
        public void m_5691_() {
            // The guard keeps an inactive pill inert even when pressed.
            if (f_93623_) action.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            // This renders already inside the scaled group; coordinates are
            // plain ones, the scale comes from ScaledScreen.
            UltraUi.Look look = f_93623_ ? this.look : UltraUi.Look.DISABLED;
            boolean hot = f_93623_ && m_274382_();
            UltraUi.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, look, hot);
            // The chapter edge is a 1-pixel strip 3 above the pill's bottom, inset 3 on each side.
            if (rgb >= 0) {
                UltraUi.vertical(g, m_252754_() + 3, m_252907_() + f_93619_ - 3, f_93618_ - 6, 1f,
                        AscensionArt.argb(255, rgb), AscensionArt.argb(96, rgb));
            }
            Font f = AscensionScreen.this.f_96547_;
            int colour = UltraUi.labelColour(look, hot);
            Component label = m_6035_();
            int lw = UltraUi.width(f, label);
            // The label shrinks to fit the width less 6, floored at 0.5, and is centred by its
            // scaled size: an 80-wide label on a 60-wide pill scales to 0.675 and starts 3 in.
            float s = lw <= f_93618_ - 6 ? 1f : Math.max(0.5f, (float) (f_93618_ - 6) / lw);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(m_252754_() + (f_93618_ - lw * s) / 2f, m_252907_() + (f_93619_ - 8 * s) / 2f, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            UltraUi.plain(g, f, label, 0, 0, colour);
            g.m_280168_().m_85849_();
            // Sets the screen's hint, which the footer reads after the widgets have drawn.
            if (m_274382_() && about != null) hint = about;
        }

        @Override
        protected void m_168797_(NarrationElementOutput o) {
            m_168802_(o);
        }
    }
}
