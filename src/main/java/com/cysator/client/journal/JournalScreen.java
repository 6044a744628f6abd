/*
 * Shows the journal as a paged book whose content arrives from the server. receive routes each
 * response packet either into an open screen (accept, then a rebuild) or into a new screen, and
 * page and open send a request packet whose argument ask builds. accept keeps one shared head tag
 * and one body per page, so init builds only the page object for the current page and lets it
 * place widgets once that page's body is cached. Rendering draws the pane and header from the
 * head, lets the page draw from its body, then picks the footer text, where a fresh message beats
 * hover hints. The page index, Writs universe, Hall board and Regimen are static, so they outlive
 * the screen and are read by the next open.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.JournalActionC2SPacket;
import com.cysator.net.JournalViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Journal: a book of seven pages — the Legend, the Disciplines, the Writs,
 * the Nemesis, the Voyages, the Regalia and the Hall. A spine tab turns a page,
 * and each page is drawn from the body the server sent for it.
 */
@OnlyIn(Dist.CLIENT)
public class JournalScreen extends ScaledScreen {

    /** The seven pages by their spine and title keys (journal.cysator.page.*), in order. */
    static final String[] PAGES = { "legend", "disciplines", "writs", "nemesis",
            "voyages", "regalia", "hall" };

    /**
     * How long a response's message stays in the footer. accept sets messageUntil to its arrival
     * time plus 6000 ms, and render shows the message instead of the hover hint until then.
     */
    private static final long MESSAGE_MS = 6000L;

    /** The page shown. Static so it persists between openings. */
    private static int page;
    /** The Writs universe and Hall board currently on screen; updated from each
     *  body that reports them. */
    static int universe;
    static int board;
    /** The Regimen index set through {@link #about}; -1 by default. */
    static int regimen = -1;

    /** A hover region: where, how big, and what the explanation says. */
    private record Hint(int x, int y, int w, int h, Component text) {}

    /**
     * The shared header data, replaced whole by every response. The header band and the Spine's
     * Ready dot read it, and pages reach it through head().
     */
    private CompoundTag head = new CompoundTag();
    /** The last body received for each page. */
    private final CompoundTag[] bodies = new CompoundTag[PAGES.length];
    /** Explanations registered as widgets are placed, shown in the footer. */
    private final java.util.List<Hint> hints = new java.util.ArrayList<>();
    /**
     * The page object that init builds for the current page. It receives draw, click and scroll
     * only while that page's body is cached.
     */
    private JournalPage shown;
    /** When the head arrived — the breath countdown runs from it. */
    long received;

    // laid out on init
    int left, top, w, h;
    int cx, cy, cw, ch;

    /**
     * The latest response message. An older message is kept until a newer response carries one.
     */
    private net.minecraft.network.chat.Component message;
    private long messageUntil;
    /**
     * The footer explanation for the current frame. render clears it, then the header, the page
     * and the registered hints may each set it, and the last writer wins.
     */
    private net.minecraft.network.chat.Component hint;

    /**
     * Preview entities by id, each built once. An id that names no living type, or whose draw
     * threw, maps to null so it is not tried again.
     */
    private final java.util.Map<String, net.minecraft.world.entity.LivingEntity> figures = new java.util.HashMap<>();

    /**
     * accept runs before init, so a response that asks to open has already set page and cached its
     * body when the first layout builds the page.
     */
    public JournalScreen(JournalViewS2CPacket view) {
        super(Component.m_237115_("gui.cysator.journal.title"));
        accept(view);
    }

    /** Handles every journal response: updates an open journal, opens a new one,
     *  or shows the message. */
    public static void receive(JournalViewS2CPacket packet) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Responses that arrive without a local player are dropped.
        if (mc.f_91074_ == null) return;
        // An open journal takes every response, whether or not it asks to open, and rebuilds.
        // Without the rebuild, a page whose body has just arrived would stay on the placeholder.
        if (mc.f_91080_ instanceof JournalScreen open) {
            open.accept(packet);
            open.m_232761_(); // rebuild from the new data
            return;
        }
        // With no journal open, only an opening response creates one. Any other response just
        // passes its message, if it has one, to the player.
        if (packet.open()) mc.m_91152_(new JournalScreen(packet));
        else if (packet.message() != null) mc.f_91074_.m_5661_(packet.message(), true);
    }

    /** Packs the page index with the Writs universe or Hall board in the bits above it. */
    private static int ask(int index) {
        // The page index sits in the low eight bits, and the Writs universe or Hall board is
        // shifted above it; other pages send zero there. For example, page 2 with universe 3 gives
        // 2 | 768 = 770, and page 0 gives 0.
        return index | ((index == 2 ? universe : index == 6 ? board : 0) << 8);
    }

    /** Asks the server to open the journal at the current page. */
    public static void open() {
        // Action 0 with the remembered page, so a reopened journal asks for the page that was last
        // shown.
        request(0, ask(page));
    }

    /** Turn to page {@code index}; if the journal is open, ask for that page's
     *  body and rebuild. */
    public static void page(int index) {
        // Clamped to the seven pages: -3 becomes 0 and 10 becomes 6. With no journal open, only
        // the static index changes, and the next open() asks for it.
        page = Math.max(0, Math.min(PAGES.length - 1, index));
        if (net.minecraft.client.Minecraft.m_91087_().f_91080_ instanceof JournalScreen open) {
            request(1, ask(page));
            // The rebuild runs before the reply arrives. Until receive rebuilds again, the new
            // page shows its last cached body, or the placeholder when it has none.
            open.m_232761_();
        }
    }

    /** Remember the chosen Writs universe, Hall board and Regimen. */
    public static void about(int writsUniverse, int hallBoard, int regimenIndex) {
        universe = writsUniverse;
        board = hallBoard;
        regimen = regimenIndex;
    }

    /** Set the Regalia page's leaf and rebuild an open journal. */
    public static void leaf(int index) {
        // Any index but 1 selects leaf 0.
        RegaliaPage.leaf = index == 1 ? 1 : 0;
        if (net.minecraft.client.Minecraft.m_91087_().f_91080_ instanceof JournalScreen open) open.m_232761_();
    }

    /** Sends a journal action to the server. */
    public static void request(int action, int arg) {
        UltraNetwork.toServer(new JournalActionC2SPacket(action, arg));
    }

    /** Take a response: the head always, one body, the page when asked, and a
     *  message when there is one. */
    private void accept(JournalViewS2CPacket packet) {
        // The head is replaced on every response. The breath countdown restarts from now, because
        // remaining() measures BreathIn from this arrival time.
        head = packet.head();
        received = net.minecraft.Util.m_137550_();
        // The reported page is clamped the same way as in page(), so 9 becomes 6 and the body
        // always lands in a valid slot.
        int at = Math.max(0, Math.min(PAGES.length - 1, packet.page()));
        bodies[at] = packet.body();
        // Only opening responses move the shown page. A body for another page is cached for later.
        if (packet.open()) page = at;
        // The universe or board the server actually served replaces the remembered one, so the
        // next ask for that page sends it back.
        if (at == 2) universe = packet.body().m_128451_("U");
        else if (at == 6) board = packet.body().m_128451_("Board");
        if (packet.message() != null) {
            message = packet.message();
            messageUntil = net.minecraft.Util.m_137550_() + MESSAGE_MS;
        }
    }

    // --- helpers shared by the pages ---

    net.minecraft.client.gui.Font font() { return f_96547_; }
    CompoundTag head() { return head; }
    /**
     * A page with no body yet reads as an empty tag rather than null.
     */
    CompoundTag body() { return bodies[page] == null ? new CompoundTag() : bodies[page]; }

    static String number(long value) {
        // Groups digits with commas in the root locale, so 1234567 gives 1,234,567.
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }

    /** Formats seconds as h:mm:ss, or m:ss under an hour. */
    static String clock(int seconds) {
        // Negative input shows as 0:00. For example, 3725 gives 1:02:05 and 59 gives 0:59; the
        // leading field is not padded.
        int left = Math.max(0, seconds);
        return left >= 3600
                ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                : String.format(java.util.Locale.ROOT, "%d:%02d", left / 60, left % 60);
    }

    /** Seconds left of {@code seconds}, less the time since this view arrived. */
    int remaining(int seconds) {
        // Whole elapsed seconds are subtracted, with a floor of zero. With 90 sent and 30.5 s
        // passed, this gives 60.
        return Math.max(0, seconds - (int) ((net.minecraft.Util.m_137550_() - received) / 1000L));
    }

    /** Sets the footer explanation for this frame. */
    void hint(net.minecraft.network.chat.Component text) { hint = text; }

    /** A painted region's explanation, shown while the pointer is inside it. */
    void hintAt(int mx, int my, int x, int y, int width, int height, Component text) {
        // Called while drawing, so it competes with the registered hints. render checks those
        // afterwards, so they win where the regions overlap.
        if (UltraUi.inside(mx, my, x, y, width, height)) hint = text;
    }

    /** Place a button and register its explanation from the same facts. */
    UltraButton button(int x, int y, int width, int height, Component label, UltraUi.Look look, Runnable action, Component why) {
        UltraButton button = new UltraButton(x, y, width, height, label, look, action);
        m_142416_(button);
        // The hint uses the button's own box, so the explanation shows exactly over the button. A
        // null why registers nothing.
        if (why != null) hints.add(new Hint(x, y, width, height, why));
        return button;
    }

    /** Rebuild in place after an action that may have changed the page's shape. */
    void rebuild() { m_232761_(); }

    // --- preview figures ---

    /** Build (once) the entity for {@code id}, or null when the id names no
     *  living entity type. */
    private net.minecraft.world.entity.LivingEntity figure(String id) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Nothing is cached while there is no world, so the id is tried again once one exists.
        if (!figures.containsKey(id) && mc.f_91073_ != null) {
            net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(id);
            // An unparsable id or an unregistered type gives a null type, which is cached as null
            // below.
            net.minecraft.world.entity.EntityType<?> type = key == null
                    || !net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(key)
                    ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(key);
            net.minecraft.world.entity.Entity made = type == null ? null : type.m_20615_(mc.f_91073_);
            // An entity that was made but is not living is cached as null too.
            figures.put(id, made instanceof net.minecraft.world.entity.LivingEntity living ? living : null);
        }
        return figures.get(id);
    }

    /** Draw a posed figure through Minecraft's own inventory renderer, clipped
     *  to the given box. */
    void drawFigure(GuiGraphics g, String id, int x, int y, int scale, int mx, int my,
            int boxX, int boxY, int boxW, int boxH) {
        net.minecraft.world.entity.LivingEntity fighter = figure(id);
        if (fighter == null) return;
        UltraUi.scissor(g, boxX, boxY, boxX + boxW, boxY + boxH);
        try {
            // The two look offsets run from the anchor, and from a point 1.5 scales above it, to
            // the pointer.
            net.minecraft.client.gui.screens.inventory.InventoryScreen.m_274545_(g, x, y, scale,
                    (float) (x - mx), (float) (y - scale * 1.5f - my), fighter);
        } catch (RuntimeException draw) {
            // A renderer that rejects this model costs the figure, not the page.
            figures.put(id, null);
        }
        // This runs after the try on both paths, so the scissor set above is followed by it even
        // when the renderer throws.
        g.m_280618_();
    }

    /** The registered name of the entity type {@code id}, or the id itself when unknown. */
    static net.minecraft.network.chat.Component entityName(String id) {
        net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.m_135820_(id);
        net.minecraft.world.entity.EntityType<?> type = key == null
                || !net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(key);
        // Unknown ids show as their raw text.
        return type == null ? net.minecraft.network.chat.Component.m_237113_(id) : type.m_20676_();
    }

    // --- chrome and the spine ---

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // init runs again on every rebuild, so the hints are cleared first. Otherwise each rebuild
        // would add a duplicate set of regions.
        hints.clear();
        int uiW = getUiWidth();
        int uiH = getUiHeight();
        // Fill the available UI space, kept between 360x232 and 470x270;
        // every page lays out inside these bounds.
        w = Math.max(360, Math.min(470, uiW - 16));
        h = Math.max(232, Math.min(270, uiH - 14));
        // With a UI of 500 by 300, w = 470 (the minimum of 470 and 484) and h = 270 (the minimum
        // of 270 and 286), centred by these offsets.
        left = (uiW - w) / 2;
        top = (uiH - h) / 2;
        // The content box leaves 38 px for the spine on the left, 40 px for the header and 18 px
        // for the footer band. At 470 by 270 it is 422 by 212.
        cx = left + 38;
        cy = top + 40;
        cw = w - 38 - 10;
        ch = h - 40 - 18;

        // The spine: one tab per page.
        int pitch = Math.max(22, Math.min(26, (ch - 2) / PAGES.length));
        // The tab pitch fits seven tabs into the content height and is clamped to 22..26. A ch of
        // 212 gives 30, clamped to 26; a ch of 174 gives 24.
        for (int i = 0; i < PAGES.length; i++) {
            // The loop index is copied so that each tab's action captures its own page.
            int index = i;
            Spine tab = new Spine(left + 8, cy + 1 + i * pitch, 24, pitch - 2, i, () -> page(index));
            m_142416_(tab);
            hints.add(new Hint(tab.m_252754_(), tab.m_252907_(), 24, pitch - 2,
                    Component.m_237115_("journal.cysator.page." + PAGES[i] + ".about")));
        }

        // Only the open page is built.
        shown = switch (page) {
            case 1 -> new DisciplinesPage(this);
            case 2 -> new WritsPage(this);
            case 3 -> new NemesisPage(this);
            case 4 -> new VoyagesPage(this);
            case 5 -> new RegaliaPage(this);
            case 6 -> new HallPage(this);
            // Any index other than 1 to 6 builds the Legend page.
            default -> new LegendPage(this);
        };
        // A page places its widgets only once its body has arrived.
        if (bodies[page] != null) shown.init();
    }

    /** A spine tab: the page's icon on a field that is highlighted when it is
     *  the open page. */
    private final class Spine extends net.minecraft.client.gui.components.AbstractButton {
        private final int index;
        private final Runnable action;

        Spine(int x, int y, int width, int height, int index, Runnable action) {
            super(x, y, width, height, Component.m_237115_("journal.cysator.page." + PAGES[index]));
            this.index = index;
            this.action = action;
        }

        @Override public void m_5691_() { action.run(); }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partialTicks) {
            // The highlight reads the static page index each frame, so it always marks the page
            // that is currently shown.
            boolean chosen = index == page;
            boolean hovered = m_274382_();
            UltraUi.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_,
                    chosen ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, hovered);
            // colour carries state: the open page's icon is dark on its selected
            // field; the Disciplines tab wears a dot when Ready and not open.
            int field = chosen ? 0xFF2A1408 : hovered ? 0xFFFFE9B0 : 0xFFFFB03B;
            int mark = chosen ? 0xFF7A1A22 : 0xFFFF4D5E;
            float iconX = m_252754_() + f_93618_ / 2f;
            float iconY = m_252907_() + f_93619_ / 2f;
            UltraUi.batch(g, () -> {
                JournalArt.pageIcon(g, index, iconX, iconY, 6.5f, field, mark);
                // The Ready dot appears only on the Disciplines tab, and only while another page
                // is open.
                if (index == 1 && head.m_128471_("Ready") && !chosen)
                    JournalArt.dot(g, m_252754_() + f_93618_ - 4f, m_252907_() + 4f, 2.2f, 0xFF74F5A2);
            });
        }

        @Override
        protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput narration) {
            m_168802_(narration);
        }
    }

    /** The header band: title, page name, rank, renown, the day, the breath,
     *  the Starmarks and the current Omen. */
    private void header(GuiGraphics g, int mx, int my) {
        // Rank is floored at 1, so the RANK_IDS lookup below starts at index 0.
        int rank = Math.max(1, head.m_128451_("Rank"));
        float time = net.minecraft.Util.m_137550_() / 1000f;
        int right = left + w - 12;

        // Right cluster: the breath pips, then the Starmarks count.
        int breath = head.m_128451_("Breath");
        net.minecraft.network.chat.Component marks = Component.m_237113_(number(head.m_128451_("Starmarks")));
        int marksW = UltraUi.width(f_96547_, marks);
        int breathW = 36;
        int marksX = right - marksW;
        // The breath pips sit left of the Starmarks count: the right edge minus the count's width,
        // a 28 px gap for the star icon, and the pips' 36 px width.
        int breathX = right - marksW - 16 - 12 - breathW;

        UltraUi.batch(g, () -> {
            // Header backdrop: a vertical gradient and a soft glow.
            UltraUi.vertical(g, left + 2, top + 2, w - 4, 30, 0x50FFB03B, 0x00FF4D5E);
            UltraUi.glow(g, left + w / 2f, top + 4, Math.min(170f, w * 0.40f), 0x26FFD98A);
            // A slowly turning halo of rays in the content area's lower right,
            // clipped to the content area.
            UltraUi.scissor(g, cx, cy, cx + cw, cy + ch);
            float mcx = cx + cw - 30f;
            float mcy = cy + ch - 20f;
            for (int i = 0; i < 12; i++) {
                double angle = (time * 0.05) + Math.PI * 2 * i / 12.0;
                JournalArt.spike(g, mcx, mcy, angle, 34f, 96f, 7f, 0x00FFB03B, i % 2 == 0 ? 0x14FFB03B : 0x10FF4D5E);
            }
            UltraUi.ring(g, mcx, mcy, 33f, 34f, 0x18FFB03B, 0x18FF4D5E);
            // Ends the content-area clip before the emblem, pips and star, which lie in the header
            // outside it.
            g.m_280618_();

            JournalArt.emblem(g, left + 20f, top + 16, 9f, 255);
            for (int i = 0; i < 3; i++)
                JournalArt.breath(g, breathX + 5f + i * 12f, top + 13, 4.6f, i < breath);
            JournalArt.starmark(g, marksX - 8f, top + 13, 5f);
        });
        UltraUi.divider(g, left + 10, top + 34, w - 20);

        UltraUi.text(g, f_96547_, f_96539_, left + 36, top + 7, 0xFFFFD35A);
        net.minecraft.network.chat.Component name = Component.m_237115_("journal.cysator.page." + PAGES[page]);
        UltraUi.plain(g, f_96547_, name, left + 36, top + 20, 0xFFFFFFFF);

        net.minecraft.network.chat.Component sub = Component.m_237110_("journal.cysator.header",
                Component.m_237115_("renown.cysator.rank." + com.cysator.journal.Renown.RANK_IDS[rank - 1]),
                number(head.m_128454_("Renown")), head.m_128451_("Day"));
        String omenId = head.m_128461_("Omen");
        int subX = left + 44 + UltraUi.width(f_96547_, name);
        // The subtitle leaves room for the omen banner only when there is one.
        int subEnd = omenId.isEmpty() ? breathX - 8 : breathX - 10
                - (UltraUi.width(f_96547_, Component.m_237115_("omen.cysator." + omenId)) + 20) - 6;
        // With an omen, subEnd equals the banner's left edge minus 6, because the banner below is
        // placed at breathX - 10 - its width. The subtitle is cut to fit but never narrower than
        // 40 px.
        UltraUi.plain(g, f_96547_, UltraUi.fit(f_96547_, sub, Math.max(40, subEnd - subX)),
                subX, top + 20, 0xFF95A1B8);

        UltraUi.plain(g, f_96547_, marks, marksX, top + 9, 0xFFFFD35A);

        int next = remaining(head.m_128451_("BreathIn"));
        // The countdown to the next breath shows only while fewer than three are held.
        if (breath < 3) {
            net.minecraft.network.chat.Component in = Component.m_237113_(clock(next));
            UltraUi.plain(g, f_96547_, in, breathX + (breathW - UltraUi.width(f_96547_, in)) / 2, top + 21, 0xFF95A1B8);
        }
        hintAt(mx, my, breathX - 2, top + 4, breathW + 4, 28,
                breath >= 3 ? Component.m_237115_("journal.cysator.breath.full")
                        : Component.m_237110_("journal.cysator.breath.about", breath, 3, clock(next)));
        hintAt(mx, my, marksX - 16, top + 4, marksW + 18, 22, Component.m_237115_("journal.cysator.starmarks.about"));

        // The current Omen as a banner left of the breath pips, if there is one.
        String omen = head.m_128461_("Omen");
        if (!omen.isEmpty()) {
            net.minecraft.network.chat.Component label = Component.m_237115_("omen.cysator." + omen);
            int ow = UltraUi.width(f_96547_, label) + 20;
            int ox = breathX - 10 - ow;
            // The banner's colours are set just for its grid. The journal theme is set again
            // afterwards, so later drawing uses the journal look.
            UltraUi.colours(0x009FC4FF, 0x00FFD98A);
            UltraUi.grid(g, ox, top + 7, ow, 15);
            UltraUi.batch(g, () -> JournalArt.star(g, ox + 8f, top + 14.5f, 4, 0.8f, 4.5f, 1.2f, time * 0.6, 0xFFFFFFFF, 0xFF9FC4FF));
            UltraUi.plain(g, f_96547_, label, ox + 15, top + 11, 0xFFCFE2FF);
            UltraUi.theme(UltraUi.Theme.JOURNAL);
            hintAt(mx, my, ox, top + 7, ow, 15, Component.m_237115_("omen.cysator." + omen + ".about"));
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xF005060A); // the kept world, darkened

        // Pointer positions are converted to UI coordinates once, and everything below, including
        // super, uses them.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);
        UltraUi.theme(UltraUi.Theme.JOURNAL);
        UltraUi.pane(g, left, top, w, h);
        // Cleared each frame so that a hint from an earlier frame does not linger.
        hint = null;
        header(g, mx, my);

        // A page whose body has not arrived was never given init, so it is not drawn and the
        // placeholder stands in for it.
        if (bodies[page] != null && shown != null) {
            shown.draw(g, mx, my);
        } else {
            // A placeholder while the page's body is on its way.
            UltraUi.centered(g, f_96547_, Component.m_237115_("journal.cysator.turning"),
                    cx + cw / 2, cy + ch / 2 - 4, 0xFF95A1B8);
        }

        // Registered regions are checked last, so the one under the pointer
        // wins the footer whatever the page drew.
        for (Hint region : hints)
            if (UltraUi.inside(mx, my, region.x(), region.y(), region.w(), region.h()))
                hint = region.text();

        // A live message takes the footer over any hint until it expires.
        boolean toast = message != null && net.minecraft.Util.m_137550_() < messageUntil;
        net.minecraft.network.chat.Component foot = toast ? message : hint;
        if (foot != null) {
            foot = UltraUi.fit(f_96547_, foot, w - 40);
            int fw = UltraUi.width(f_96547_, foot) + 18;
            int fx = left + (w - fw) / 2;
            UltraUi.grid(g, fx, top + h - 15, fw, 13);
            UltraUi.centered(g, f_96547_, foot, left + w / 2, top + h - 12, toast ? 0xFFFFFFFF : 0xFF20E0FF);
        }
        // Widgets draw last, above the page, with UI-scaled pointer coordinates, before the scale
        // ends.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Placed widgets, including the spine tabs, get a press first. The page's own click runs
        // only when none of them took it and the page's body is present.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        return shown != null && bodies[page] != null
                && shown.click(toUiX(pointerX), toUiY(pointerY));
    }

    /** The open page gets the wheel first. */
    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // Unlike clicks, the page is asked before the widgets. A page without a body is skipped.
        if (shown != null && bodies[page] != null
                && shown.scroll(toUiX(pointerX), toUiY(pointerY), delta)) return true;
        return super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public boolean m_7043_() { return false; }
}
