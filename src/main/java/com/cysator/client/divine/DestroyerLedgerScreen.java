/*
 * Shows a client-side ledger for one universe as six tabbed pages. Every figure comes from a
 * CompoundTag view that DestroyerClient holds and replaces when the server sends a newer version.
 * entries() turns the current page of that view into list rows, and the selected row decides which
 * buttons collectActions builds and what detail() writes into the right panel. detail() both draws
 * and measures, so drawDetail can shrink a page until it fits above the buttons. Action buttons
 * only send numbered requests through DestroyerClient.ask. When the tick sees a newer version, the
 * screen re-reads the view and rebuilds its whole layout.
 */
package com.cysator.client.divine;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.DestroyerProphecy;
import com.cysator.divine.DestroyerTable;
import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Destroyer's Ledger: pages of worlds, people, the table, dreams, Hakai
 * and the contest, all read from the view the server sends.
 */
@OnlyIn(Dist.CLIENT)
public class DestroyerLedgerScreen extends ScaledScreen {

    /**
     * Page numbers double as indexes into PAGES and into chosen, so they must stay 0 to 5 in the
     * same order as the PAGES names. The tournament page is the default branch of every page
     * switch, so any other number falls to it.
     */
    private static final int PAGE_WORLDS = 0;
    private static final int PAGE_PEOPLE = 1;
    private static final int PAGE_TABLE = 2;
    private static final int PAGE_DREAMS = 3;
    private static final int PAGE_HAKAI = 4;
    private static final int PAGE_TOURNAMENT = 5;
    private static final String[] PAGES = {
            "worlds", "people", "table", "dreams", "hakai", "contest"};

    /** One list line. */
    private record Entry(String id, Component title, Component detail, int colour, boolean locked) {}

    // Meter and heading colours.
    private static final int ROT_COLOUR = 0xFFE5604A;
    /**
     * Meter colours for a world's health and rot. FAVOUR_COLOUR also colours headers, the screen
     * title, the seat-away line and the marker beside this universe in the standings.
     */
    private static final int HEALTH_COLOUR = 0xFF58D68D;
    private static final int FAVOUR_COLOUR = 0xFFFFD35A;

    /** How long a server message stays in the footer before the seat line returns. */
    private static final long MESSAGE_MS = 8_000L;

    /**
     * The whole server view this screen reads. Every accessor reads it afresh, so replacing it and
     * rebuilding is enough to show new data. Absent keys read as zero, false, empty strings or
     * empty tags, so pages show zeros and empty lists rather than failing before data arrives.
     */
    private CompoundTag view;
    /**
     * The DestroyerClient version this view was read at. The tick compares it with the current
     * version to spot a newer view.
     */
    private int seenVersion = -1;
    /** The last page opened, kept for the next screen. */
    private static int rememberedPage = PAGE_WORLDS;
    /**
     * Starts on the page the last ledger was left on, because rememberedPage is static and
     * outlives each screen.
     */
    private int page = rememberedPage;
    /**
     * The chosen entry index for each page, so switching tabs and back keeps each page's
     * selection. It is an instance field, so a new screen starts every page at its first row.
     * Values may run past the list, because current() and the list selection clamp them.
     */
    private final int[] chosen = new int[PAGES.length];
    /**
     * Panel rectangle in scaled UI units, set by the layout pass.
     */
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * Detail panel rectangle to the right of the list. Action buttons are laid out inside its
     * bottom edge.
     */
    private int dx;
    private int dy;
    private int dw;
    private int dh;
    /** Where the detail text must stop, above the action buttons. */
    private int textBottom;
    /**
     * Rebuilt on every layout pass, so it only ever holds rows for the current page.
     */
    private UltraList list;
    /**
     * Right edge that the footer text and universe chips must keep to, six units left of the close
     * button. Both drawFooter and the click handler derive the chip positions from it.
     */
    private int footerRight;
    /**
     * Set by drawFooter whenever it draws a line, true when that line did not fit its block.
     */
    private boolean messageCut;
    /** A page and entry to open on, asked for before the screen was open. */
    private static int[] primed;

    /**
     * Reads the view and version before takePrimed runs, so a request stashed by pageForAudit
     * while no ledger was open overrides the remembered page.
     */
    public DestroyerLedgerScreen() {
        super(Component.m_237115_("gui.cysator.destroyer_ledger.title"));
        this.view = DestroyerClient.view();
        this.seenVersion = DestroyerClient.version();
        takePrimed();
    }

    /** Act on a pending page request, then clear it. */
    private void takePrimed() {
        // The stash is cleared before use, so one request opens at most one screen. The page is
        // clamped to 0..5, while the entry is only held at or above zero; an entry past the end is
        // clamped later by current(). Setting rememberedPage as well makes the request stick for
        // later screens.
        int[] asked = primed;
        primed = null;
        if (asked != null) {
            page = Math.max(0, Math.min(PAGES.length - 1, asked[0]));
            rememberedPage = page;
            chosen[page] = Math.max(0, asked[1]);
        }
    }

    /** Re-reads the view and rebuilds the screen. */
    public void refreshView() {
        // Called from the tick when the version moves. It also takes any stashed page request,
        // then rebuilds, so the layout pass reruns entries(), the list, the buttons and textBottom
        // against the new view.
        this.view = DestroyerClient.view();
        this.seenVersion = DestroyerClient.version();
        takePrimed();
        this.m_232761_();
    }

    /**
     * Put the ledger on a page from the outside.
     *
     * <p>Survives the screen not being open yet: the next one opens there.
     */
    public static void pageForAudit(int pageNow, int entry) {
        // When a ledger is already showing, it switches at once. Otherwise the pair waits in the
        // static stash for the next ledger built or refreshed, and only the newest stash survives.
        if (Minecraft.m_91087_().f_91080_ instanceof DestroyerLedgerScreen open) {
            open.showForAudit(pageNow, entry);
        } else {
            primed = new int[] {pageNow, entry};
        }
    }

    // ---- what the view holds ----

    /** The universe this ledger is about. */
    private int universe() {
        // An id that Multiverse.valid rejects falls back to universe 7. That includes the zero an
        // absent key gives.
        int id = view.m_128451_("universe");
        return Multiverse.valid(id) ? id : 7;
    }

    private Domains.Domain domain() {
        // Falls back to universe 7's domain when the lookup returns null, so callers that read
        // god() or colours never get null from here.
        Domains.Domain got = Domains.of(universe());
        return got == null ? Domains.of(7) : got;
    }

    private boolean mine() {
        // Whether the viewer belongs to this universe. Many buttons lock and several texts change
        // when this is false.
        return view.m_128471_("mine");
    }

    private int rank() {
        // Rank as a DestroyerRank index. The code treats 1 and up as being on the path, 2 as the
        // level for orb and grab, and exactly 3 as the level that passes and withdraws sentences
        // and gives orders.
        return view.m_128451_("rank");
    }

    private boolean option(int bit) {
        // Tests one bit of the server's options mask. The locked messages show what each bit
        // switches: 2 passing sentences, 4 the table, 8 orders, 16 the contest, 32 naps, 64
        // prophecy and 256 the balance.
        return (view.m_128451_("options") & bit) != 0;
    }

    private static List<CompoundTag> compounds(CompoundTag from, String key) {
        // Copies a list of compound tags (tag type 10) into a plain list. A missing key, or a list
        // of another type, gives an empty list, so callers never need a null check.
        List<CompoundTag> out = new ArrayList<>();
        ListTag list = from.m_128437_(key, 10);
        for (int i = 0; i < list.size(); i++) {
            out.add(list.m_128728_(i));
        }
        return out;
    }

    private List<CompoundTag> worlds() {
        return compounds(view, "worlds");
    }

    private List<CompoundTag> roster() {
        return compounds(view, "roster");
    }

    private List<CompoundTag> orders() {
        return compounds(view, "orders");
    }

    private List<CompoundTag> menu() {
        // Dishes sit under the table compound rather than at the top level of the view.
        return compounds(view.m_128469_("table"), "menu");
    }

    private List<CompoundTag> history() {
        return compounds(view, "history");
    }

    /**
     * Prefixes every ledger translation key, so callers pass only the tail, such as "tab.worlds".
     */
    private static Component gui(String key, Object... args) {
        return Component.m_237110_("gui.cysator.destroyer_ledger." + key, args);
    }

    /** An item's own name; the plain id if it is not registered. */
    private static Component itemName(String id) {
        // tryParse gives null for a malformed id, and an id missing from the item registry keeps
        // its raw text. Either way, a dish or fetch item the client lacks still shows something
        // readable.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key != null && ForgeRegistries.ITEMS.containsKey(key)
                ? ForgeRegistries.ITEMS.getValue(key)
                : null;
        return item == null ? Component.m_237113_(id) : new ItemStack(item).m_41786_();
    }

    /** "3:20" - how long a sentence has left. */
    private static String clock(long seconds) {
        // Negative time left, once a deadline has passed, shows 0:00. For example, 200 seconds
        // gives 3:20 and 59 gives 0:59. Minutes are never split into hours.
        long s = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** How long ago a past moment was, said loosely. */
    private static Component ago(long then) {
        // Seconds since then are measured on DestroyerClient.now() and clamped, so a timestamp
        // ahead of the client clock counts as just now. A non-positive timestamp means it never
        // happened. The bands are: under 90 s is now, under an hour is whole minutes (150 s gives
        // 2), under a day is whole hours, then whole days, each truncated.
        long seconds = Math.max(0, DestroyerClient.now() - then);
        if (then <= 0) {
            return gui("ago.never");
        }
        if (seconds < 90) {
            return gui("ago.now");
        }
        if (seconds < 3600) {
            return gui("ago.minutes", seconds / 60);
        }
        if (seconds < 86_400) {
            return gui("ago.hours", seconds / 3600);
        }
        return gui("ago.days", seconds / 86_400);
    }

    /** How long a span runs, rounded to seconds, minutes or hours. */
    private static Component duration(long seconds) {
        // Under 90 seconds shows seconds, never fewer than one, so 0 shows 1. Under 90 minutes
        // rounds to the nearest minute: 100 s gives (100+30)/60 = 2. Beyond that it rounds to
        // hours: 5,400 s gives (5,400+1,800)/3,600 = 2.
        if (seconds < 90) {
            return gui("span.seconds", Math.max(1, seconds));
        }
        if (seconds < 90 * 60) {
            return gui("span.minutes", (seconds + 30) / 60);
        }
        return gui("span.hours", (seconds + 1_800) / 3_600);
    }

    private static Component rankName(int rank) {
        // A rank outside the enum, such as a negative or unknown value, reads as NONE. The key
        // uses the constant's lower-case name.
        DestroyerRank[] ranks = DestroyerRank.values();
        DestroyerRank got = rank >= 0 && rank < ranks.length ? ranks[rank] : DestroyerRank.NONE;
        return Component.m_237115_("destroyer.cysator.rank." + got.name().toLowerCase(Locale.ROOT));
    }

    private CompoundTag worldById(long id) {
        // Linear scan by the world's long id. Returns null when the world has left the view since
        // its row was built.
        for (CompoundTag world : worlds()) {
            if (world.m_128454_("id") == id) {
                return world;
            }
        }
        return null;
    }

    /** A reason the balance moved, in words; a generic reason when there is no translation. */
    private Component moveReason(String reason) {
        // Uses a generic reason when the current language has no text for this reason code, so an
        // unknown code never shows a raw key.
        String key = "gui.cysator.destroyer_ledger.move." + reason;
        return I18n.m_118936_(key) ? Component.m_237115_(key) : gui("move.other");
    }

    /** The entries the current page shows. */
    private List<Entry> entries() {
        // Each entry id starts with a letter naming its kind (w world, o order, p person, d dish,
        // b boon, z dream, u rival), followed by the key that the action and detail code parse
        // back out. Otherwise it is a fixed word such as "universe" or "rest". Those parsers test
        // the first letter per page, so two kinds on one page must not share a letter.
        List<Entry> out = new ArrayList<>();

        switch (page) {
            case PAGE_WORLDS -> {
                // The first row always sums up the universe, so the worlds page is never empty.
                out.add(new Entry("universe", gui("worlds.summary"),
                        Component.m_237110_("gui.cysator.destroyer_ledger.band_line",
                                bandName(), view.m_128469_("balance").m_128451_("value")),
                        0xFF20E0FF, false));
                for (CompoundTag world : worlds()) {
                    int flags = world.m_128451_("flags");
                    Component detail;
                    int colour = 0xFFFFFFFF;
                    boolean locked = false;
                    // The branches are ordered, so a world shows only its highest state: a ruin
                    // outranks any sentence, a sentence outranks mercy, and mercy outranks
                    // guarding. A decree of 0 shows the countdown, any other non-negative decree
                    // shows the standing sentence, and a negative decree means none.
                    if ((flags & 1) != 0) {
                        detail = gui("world.ruin");
                        locked = true;
                    } else if (world.m_128451_("decree") >= 0) {
                        detail = world.m_128451_("decree") == 0
                                ? gui("world.sentence_open",
                                clock(world.m_128454_("until") - DestroyerClient.now()))
                                : gui("world.sentence_stands");
                        colour = 0xFFFF6B6B;
                    } else if ((flags & 0x10) != 0) {
                        detail = gui("world.mercy");
                        colour = 0xFF20E0FF;
                    } else if ((flags & 2) != 0) {
                        detail = gui("world.guarded");
                        colour = 0xFF95A1B8;
                    } else {
                        detail = gui("world.rot_line", world.m_128451_("rot"), world.m_128451_("health"));
                    }
                    // The id is "w" plus the world's long id, which collectActions and detail
                    // parse back with Long.parseLong.
                    out.add(new Entry("w" + world.m_128454_("id"),
                            Component.m_237113_(world.m_128461_("name")), detail, colour, locked));
                }
            }
            case PAGE_PEOPLE -> {
                // Orders come before people. State 1 shows as active, 2 as done and anything else
                // as free; only done orders are drawn locked.
                for (CompoundTag order : orders()) {
                    int state = order.m_128451_("state");
                    out.add(new Entry("o" + order.m_128451_("slot"),
                            gui("order.row", order.m_128451_("slot") + 1,
                                    gui("order.kind." + order.m_128461_("kind"))),
                            state == 1 ? gui("order.state.active")
                                    : state == 2 ? gui("order.state.done")
                                    : gui("order.state.free"),
                            state == 2 ? 0xFF74F5A2 : state == 1 ? 0xFF20E0FF : 0xFFFFFFFF,
                            state == 2));
                }
                for (CompoundTag person : roster()) {
                    boolean online = person.m_128471_("online");
                    // The name is the whole key, so people are found again by name. Two people
                    // with the same name both resolve to the last one in the roster.
                    out.add(new Entry("p" + person.m_128461_("name"),
                            Component.m_237113_(person.m_128461_("name")),
                            online ? gui("person.online", rankName(person.m_128451_("rank")))
                                    : gui("person.seen", rankName(person.m_128451_("rank")),
                                    ago(person.m_128454_("seen"))),
                            online ? 0xFFFFFFFF : 0xFF95A1B8, false));
                }
            }
            case PAGE_TABLE -> {
                for (CompoundTag dish : menu()) {
                    // need is read from the table for every dish, so all dishes share one goal. A
                    // dish counts as done once served reaches that goal, so a missing goal of 0
                    // marks every dish done.
                    int need = view.m_128469_("table").m_128451_("need");
                    boolean done = dish.m_128451_("served") >= need;
                    out.add(new Entry("d" + dish.m_128461_("item"), itemName(dish.m_128461_("item")),
                            gui("dish.served", dish.m_128451_("served"), need),
                            done ? 0xFF74F5A2 : 0xFFFFFFFF, false));
                }
                String[] boons = {"intercede", "lesson", "demand", "broth"};
                // The server's cost array wins. An index it lacks falls back to
                // DestroyerTable.COSTS, which therefore needs at least four entries.
                int[] costs = view.m_128469_("table").m_128465_("costs");
                for (int i = 0; i < boons.length; i++) {
                    out.add(new Entry("b" + i, gui("boon." + boons[i] + ".name"),
                            gui("boon.cost", i < costs.length ? costs[i] : DestroyerTable.COSTS[i]),
                            0xFFFFFFFF, false));
                }
            }
            case PAGE_DREAMS -> {
                out.add(new Entry("rest", gui("dreams.rest"),
                        napWait() > 0 ? gui("dreams.rest_wait", duration(napWait()))
                                : gui("dreams.rest_ready"), 0xFF20E0FF, false));
                List<CompoundTag> dreams = compounds(view.m_128469_("dreams"), "list");
                // Dreams are listed newest first, but each id keeps the dream's index in the
                // stored order, so dreamText looks it up in the unreversed list.
                for (int i = dreams.size() - 1; i >= 0; i--) {
                    CompoundTag dream = dreams.get(i);
                    out.add(new Entry("z" + i, gui("dream.kind." + dream.m_128461_("kind")),
                            ago(dream.m_128454_("at")), 0xFFFFFFFF, false));
                }
            }
            case PAGE_HAKAI -> {
                // Orb and grab unlock at rank 2 and beam at rank 3. A row below its rank is marked
                // locked, matching the header dimming in hakaiText.
                int rank = rank();
                out.add(new Entry("orb", gui("hakai.orb"),
                        rank >= 2 ? gui("hakai.yours")
                                : gui("hakai.apprentice_needed"),
                        0xFFFFFFFF, rank < 2));
                out.add(new Entry("beam", gui("hakai.beam"),
                        rank >= 3 ? gui("hakai.yours")
                                : gui("hakai.destroyer_needed"),
                        0xFFFFFFFF, rank < 3));
                out.add(new Entry("grab", gui("hakai.grab"),
                        rank >= 2 ? gui("hakai.yours")
                                : gui("hakai.apprentice_needed"),
                        0xFFFFFFFF, rank < 2));
                out.add(new Entry("energy", gui("hakai.energy"),
                        gui("hakai.energy_line", view.m_128469_("tech").m_128451_("energy"),
                                view.m_128469_("tech").m_128451_("energyCap")), 0xFF20E0FF, false));
                out.add(new Entry("ground", gui("hakai.ground"), gui("hakai.ground_line"), 0xFFFFFFFF, false));
            }
            default -> {
                out.add(new Entry("standings", gui("contest.standings"),
                        gui("contest.place_line", view.m_128469_("tour").m_128451_("place")),
                        0xFF20E0FF, false));
                // These arrays are indexed by universe number, so index 0 goes unused. A short or
                // missing array reads as 0.
                int[] points = view.m_128469_("tour").m_128465_("points");
                int[] wins = view.m_128469_("tour").m_128465_("wins");
                int[] losses = view.m_128469_("tour").m_128465_("losses");
                // One row for each other universe from 1 to 12, skipping this one.
                for (int u = 1; u <= Multiverse.COUNT; u++) {
                    if (u == universe()) {
                        continue;
                    }
                    int w = u < wins.length ? wins[u] : 0;
                    int l = u < losses.length ? losses[u] : 0;
                    out.add(new Entry("u" + u,
                            gui("contest.rival_title", u, Domains.of(u).god().display()),
                            gui("contest.rival_line", w, l, u < points.length ? points[u] : 0),
                            0xFFFFFFFF, false));
                }
            }
        }
        return out;
    }

    private Component bandName() {
        // The band's name is a translation key built from the server's band string.
        return Component.m_237115_("balance.cysator.band." + view.m_128469_("balance").m_128461_("band"));
    }

    private long napWait() {
        // Seconds until a rest is ready. A positive value means waiting, which both the rest row
        // and the dreams page test.
        CompoundTag dreams = view.m_128469_("dreams");
        return dreams.m_128454_("napWait");
    }

    /** The entry the user chose, or the first, or none. */
    private Entry current() {
        // Clamps the stored choice into the list, so a stale index after the list shrank picks the
        // last row. Returns null only for an empty people page, since every other page adds fixed
        // rows.
        List<Entry> all = entries();
        if (all.isEmpty()) {
            return null;
        }
        return all.get(Math.max(0, Math.min(all.size() - 1, chosen[page])));
    }

    // ---- buttons ----

    /** A button wide enough for its label, never narrower than the floor. */
    private int buttonWidth(Component label, int floor) {
        // Text width plus 14 units of padding, never below the floor. For example, with floor 64 a
        // 40-wide label gives 64 and a 70-wide label gives 84.
        return Math.max(floor, UltraUi.width(f_96547_, label) + 14);
    }

    /** A button that shows its label as a tooltip when the label is cut short. */
    private UltraButton action(Component label, UltraUi.Look look, Runnable press) {
        // Width is capped at the detail panel's inner width, so dw must already be set; the layout
        // pass computes it before collectActions runs. A label wider than the width minus 8 would
        // be cut, so the full label becomes a tooltip.
        int width = Math.min(dw - 16, buttonWidth(label, 64));
        UltraButton button = new UltraButton(0, 0, width, 18, label, look, press);
        if (UltraUi.width(f_96547_, label) > width - 8) {
            button.m_257544_(Tooltip.m_257550_(label));
        }
        return button;
    }

    /**
     * Lays everything out in scaled UI units and rebuilds every widget for the current page. Tab
     * presses, list clicks, refreshes and the audit hook all rerun it. The order matters: tabs
     * first, then the list and detail rectangle, then the close button and footerRight, then the
     * actions, whose rows fix textBottom.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!view.m_128441_("universe")) {
            // No universe in the view yet: read it again.
            this.view = DestroyerClient.view();
        }

        // Laid out in the scaled UI's logical size, not the window's.
        int uiW = getUiWidth();
        int uiH = getUiHeight();
        // The panel size is clamped to 340..470 wide by 232..268 high, inside a small margin, and
        // then centred. On a 300-wide UI the panel stays 340 wide, so left becomes -20 and the
        // panel overhangs both sides.
        this.w = Math.max(340, Math.min(470, uiW - 12));
        this.h = Math.max(232, Math.min(268, uiH - 10));
        this.left = (uiW - w) / 2;
        this.top = (uiH - h) / 2;

        int tabsY = top + 38;
        int tabGap = 3;
        // Room for the six tabs between 12-unit margins, minus the gaps; for w = 340 that is 340 -
        // 24 - 15 = 301. Tabs first try 14 units of padding and retry with 8 if that overflows. If
        // even that overflows, they are laid out anyway and run past the panel.
        int available = w - 24 - tabGap * (PAGES.length - 1);
        int[] widths = new int[PAGES.length];
        int tabTotal = 0;
        for (int i = 0; i < PAGES.length; i++) {
            widths[i] = UltraUi.width(f_96547_, gui("tab." + PAGES[i])) + 14;
            tabTotal += widths[i];
        }
        if (tabTotal > available) {
            tabTotal = 0;
            for (int i = 0; i < PAGES.length; i++) {
                widths[i] = UltraUi.width(f_96547_, gui("tab." + PAGES[i])) + 8;
                tabTotal += widths[i];
            }
        }
        int tabX = left + 12;
        for (int i = 0; i < PAGES.length; i++) {
            // The copy lets each button's lambda capture its own page index.
            final int index = i;
            this.m_142416_(new UltraButton(tabX, tabsY, widths[i], 16, gui("tab." + PAGES[i]),
                    page == i ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
                // A tab press remembers the page for later screens and rebuilds, which reruns this
                // layout for the new page.
                page = index;
                rememberedPage = index;
                m_232761_();
            }));
            tabX += widths[i] + tabGap;
        }

        int footerH = 50;
        int listX = left + 12;
        int listY = tabsY + 20;
        // The list and detail panel fill the space between the tabs and a 50-unit footer. listY is
        // top + 58, so the height is h - 108, which is 124 for the smallest panel.
        int listH = h - (listY - top) - footerH;
        List<Entry> entries = entries();
        List<UltraList.Row> rows = new ArrayList<>();
        int widest = 0;
        for (Entry entry : entries) {
            rows.add(new UltraList.Row(entry.title(), entry.detail(), entry.colour(), entry.locked()));
            // widest measures both lines of every row to size the list. For w = 340 the list ends
            // up between 113 and 142 wide: at least min(130, w/3) and at most w times 0.42.
            widest = Math.max(widest, Math.max(UltraUi.width(f_96547_, entry.title()),
                    entry.detail() == null ? 0 : UltraUi.width(f_96547_, entry.detail())));
        }
        // As wide as the longest line needs, within bounds.
        int listW = Math.max(Math.min(130, w / 3), Math.min(widest + 20, (int) (w * 0.42F)));
        // Row height shares the list among at most six rows, clamped to 20..24. With listH 124 and
        // six or more rows, (124-4)/6 = 20; an empty list divides by 1 and settles at 24.
        int rowH = Math.max(20, Math.min(24, (listH - 4) / Math.max(1, Math.min(rows.size(), 6))));
        // Picking a row stores its index for this page and rebuilds, so the actions and detail
        // follow the new choice.
        this.list = new UltraList(listX, listY, listW, listH, rowH, index -> {
            chosen[page] = index;
            m_232761_();
        });
        this.list.setRows(rows);
        // Selection uses the same clamp as current(), so the highlighted row and the detail agree.
        // An empty list selects 0.
        this.list.select(Math.max(0, Math.min(rows.size() - 1, chosen[page])));

        // The detail panel takes the remaining width after an 8-unit gap, up to the 12-unit right
        // margin.
        this.dx = listX + listW + 8;
        this.dy = listY;
        this.dw = left + w - 12 - dx;
        this.dh = listH;

        // Close, on its own in the corner.
        int fy = top + h - 24;
        Component close = gui("close");
        int closeW = buttonWidth(close, 58);
        int closeX = left + w - 12 - closeW;
        this.m_142416_(new UltraButton(closeX, fy, closeW, 18, close, UltraUi.Look.NORMAL,
                this::m_7379_));
        // Footer text and chips stop 6 units short of the close button.
        this.footerRight = closeX - 6;

        // The page's actions, wrapped into rows from the right.
        List<UltraButton> actions = new ArrayList<>();
        collectActions(actions);
        // Buttons are placed right to left from the panel's bottom-right corner, 4 units apart. A
        // button that will not fit starts a new row 22 units higher, but only when the current row
        // already holds one; an overly wide first button is instead clamped to the left edge. Each
        // row used takes 22 units off the text area, so two rows make the text stop 6 + 44 units
        // above the panel bottom.
        int rowLeft = dx + 8;
        int rowRight = dx + dw - 8;
        int x = rowRight;
        int y = dy + dh - 24;
        int rows2 = 1;
        for (UltraButton button : actions) {
            if (x - button.m_5711_() < rowLeft && x < rowRight) {
                x = rowRight;
                y -= 22;
                rows2++;
            }
            x -= button.m_5711_();
            button.m_264152_(Math.max(rowLeft, x), y);
            x -= 4;
            m_142416_(button);
        }
        // The detail text stops where the actions begin, so a long page
        // shrinks instead of drawing through the buttons.
        // Zero when nothing acts - the text may then take the whole panel.
        this.textBottom = dy + dh - 6 - (actions.isEmpty() ? 0 : rows2 * 22);
    }

    /** The buttons for the current entry, appended in display order. */
    private void collectActions(List<UltraButton> actions) {
        // Locked buttons are still added, with locked() called for the first reason in each chain
        // that applies, so the user sees why an action is unavailable.
        Entry entry = current();
        if (entry == null) {
            return;
        }
        switch (page) {
            // Only world rows get actions; the universe summary row gets only the report's dismiss.
            case PAGE_WORLDS -> {
                if (entry.id().startsWith("w")) {
                    worldActions(actions, Long.parseLong(entry.id().substring(1)));
                    return;
                }
                if (mine() && view.m_128451_("rank") >= 1) {
                    if (view.m_128441_("report")) {
                        actions.add(action(gui("report.dismiss"), UltraUi.Look.NORMAL,
                                () -> DestroyerClient.ask(11, 0, 0, "")));
                    }
                    return;
                }
            }
            case PAGE_PEOPLE -> peopleActions(actions, entry);
            case PAGE_TABLE -> tableActions(actions, entry);
            case PAGE_TOURNAMENT -> {
                // The rival's universe number is parsed from the "u" id. The checks run in order,
                // and only the first failing one locks the call: the contest option, being on this
                // universe's path, being at the table, no contest running, then no rest time left.
                if (entry.id().startsWith("u")) {
                    int rival = Integer.parseInt(entry.id().substring(1));
                    UltraButton call = action(gui("contest.call"), UltraUi.Look.ACCENT,
                            () -> DestroyerClient.ask(10, rival, 0, ""));
                    CompoundTag tour = view.m_128469_("tour");
                    if (!option(16)) {
                        call.locked(gui("contest.locked.off"));
                    } else if (!mine() || view.m_128451_("rank") < 1) {
                        call.locked(gui("contest.locked.path"));
                    } else if (!view.m_128471_("atTable")) {
                        call.locked(gui("contest.locked.far", domain().god().display()));
                    } else if (tour.m_128471_("running")) {
                        call.locked(gui("contest.locked.running"));
                    } else if (tour.m_128454_("rest") > 0) {
                        call.locked(gui("contest.locked.rest", duration(tour.m_128454_("rest"))));
                    }
                    actions.add(call);
                }
            }
            default -> { }
        }
    }

    /**
     * A world with no sentence (negative decree) offers passing one. A world under sentence offers
     * withdrawing it to the one who passed it, and pleading to everyone else.
     */
    private void worldActions(List<UltraButton> actions, long id) {
        CompoundTag world = worldById(id);
        if (world == null) {
            return;
        }
        int flags = world.m_128451_("flags");
        int decree = world.m_128451_("decree");
        boolean ruin = (flags & 1) != 0;
        CompoundTag table = view.m_128469_("table");

        if (decree < 0) {
            UltraButton pass = action(gui("world.pass"), UltraUi.Look.DANGER,
                    () -> DestroyerClient.ask(2, id, 0, ""));
            // Passing needs option bit 2, a rank-3 member of this universe, a world that is not a
            // ruin, guarded or under mercy, and fewer open decrees than the limit. The first
            // failure locks the button.
            if (!option(2)) {
                pass.locked(gui("world.locked.off"));
            } else if (!mine() || rank() != 3) {
                pass.locked(gui("world.locked.rank", domain().god().display()));
            } else if (ruin) {
                pass.locked(gui("world.locked.ruin"));
            } else if ((flags & 2) != 0) {
                pass.locked(gui("world.locked.guarded"));
            } else if ((flags & 0x10) != 0) {
                pass.locked(gui("world.locked.mercy"));
            } else if (view.m_128451_("decreesOpen") >= view.m_128451_("decreesLimit")) {
                pass.locked(gui("world.locked.limit", view.m_128451_("decreesLimit")));
            }
            actions.add(pass);
        } else {
            // The passer is found by comparing the world's "by" name with the local player's
            // profile name, ignoring case.
            boolean byMe = rank() == 3 && mine()
                    && world.m_128461_("by").equalsIgnoreCase(
                    Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName());
            if (byMe) {
                actions.add(action(gui("world.withdraw"), UltraUi.Look.NORMAL,
                        () -> DestroyerClient.ask(3, id, 0, "")));
            } else {
                // Pleading reuses the intercede boon: it asks for boon 0 aimed at this world, the
                // same request the table page sends. Its price is the first entry of
                // DestroyerTable.COSTS rather than the view's cost array.
                int cost = DestroyerTable.COSTS[0];
                UltraButton plead = action(gui("world.intercede", cost), UltraUi.Look.ACCENT,
                        () -> DestroyerClient.ask(5, 0, id, ""));
                if (!mine() || rank() < 1) {
                    plead.locked(gui("world.locked.path"));
                } else if (table.m_128451_("favour") < cost) {
                    plead.locked(gui("world.locked.favour", cost, table.m_128451_("favour")));
                }
                actions.add(plead);
            }
        }
    }

    private void peopleActions(List<UltraButton> actions, Entry entry) {
        List<CompoundTag> orders = orders();
        if (entry.id().startsWith("o")) {
            // The slot number from the id also serves as the list position, so this relies on
            // orders arriving in slot order from zero. A slot past the end adds nothing.
            int slot = Integer.parseInt(entry.id().substring(1));
            CompoundTag order = slot < orders.size() ? orders.get(slot) : null;
            if (order == null) {
                return;
            }
            int state = order.m_128451_("state");
            // busy is true when any order, this one included, is active. It only matters for free
            // or done orders, where it blocks taking another.
            boolean busy = false;
            for (CompoundTag other : orders) {
                if (other.m_128451_("state") == 1) {
                    busy = true;
                }
            }
            if (state == 1) {
                // Only fetch orders can be handed in, and only at the table with something
                // carried. Every active order can be given up.
                if ("fetch".equals(order.m_128461_("kind"))) {
                    UltraButton hand = action(gui("order.hand"), UltraUi.Look.ACCENT,
                            () -> DestroyerClient.ask(8, 0, 0, ""));
                    if (!view.m_128471_("atTable")) {
                        hand.locked(gui("order.locked.far", domain().god().display()));
                    } else if (order.m_128451_("carried") <= 0) {
                        hand.locked(gui("order.locked.nothing", itemName(order.m_128461_("item"))));
                    }
                    actions.add(hand);
                }
                actions.add(action(gui("order.give_up"), UltraUi.Look.NORMAL,
                        () -> DestroyerClient.ask(7, 0, 0, "")));
            } else {
                UltraButton take = action(gui("order.take"), UltraUi.Look.ACCENT,
                        () -> DestroyerClient.ask(6, slot, 0, ""));
                if (!option(8)) {
                    take.locked(gui("order.locked.off"));
                } else if (!mine() || rank() < 1) {
                    take.locked(gui("order.locked.path"));
                } else if (state == 2) {
                    take.locked(gui("order.locked.done"));
                } else if (busy) {
                    take.locked(gui("order.locked.busy"));
                }
                actions.add(take);
            }
            return;
        }
        if (entry.id().startsWith("p")) {
            // Duplicate names resolve to the last match, as in personText. Only a rank-3 member of
            // this universe with option bit 8 can give orders; everyone else sees the person with
            // no buttons.
            String name = entry.id().substring(1);
            CompoundTag person = null;
            for (CompoundTag candidate : roster()) {
                if (candidate.m_128461_("name").equals(name)) {
                    person = candidate;
                }
            }
            if (person == null || rank() != 3 || !mine() || !option(8)) {
                return;
            }
            // The person's UUID travels as text in the request's string field, and is empty when
            // the person has none.
            String id = person.m_128403_("id") ? person.m_128342_("id").toString() : "";
            // One give button per order slot. Each is locked unless the person has rank 2, is
            // online and holds no order.
            for (CompoundTag order : orders) {
                int slot = order.m_128451_("slot");
                UltraButton give = action(gui("person.give",
                        gui("order.kind." + order.m_128461_("kind"))),
                        UltraUi.Look.NORMAL,
                        () -> DestroyerClient.ask(9, slot, 0, id));
                if (person.m_128451_("rank") != 2) {
                    give.locked(gui("person.locked.rank"));
                } else if (!person.m_128471_("online")) {
                    give.locked(gui("person.locked.offline", name));
                } else if (!(person.m_128461_("order").isEmpty())) {
                    give.locked(gui("person.locked.has_one", name));
                }
                actions.add(give);
            }
        }
    }

    private void tableActions(List<UltraButton> actions, Entry entry) {
        // Every dish row offers the same serve request, which does not name the dish. It unlocks
        // when any dish is carried, not only the selected one.
        CompoundTag table = view.m_128469_("table");
        if (entry.id().startsWith("d")) {
            UltraButton serve = action(gui("table.serve"), UltraUi.Look.ACCENT,
                    () -> DestroyerClient.ask(4, 0, 0, ""));
            boolean carries = false;
            for (CompoundTag dish : menu()) {
                if (dish.m_128451_("carried") > 0) {
                    carries = true;
                }
            }
            if (!option(4)) {
                serve.locked(gui("table.locked.off"));
            } else if (!mine() || rank() < 1) {
                serve.locked(gui("table.locked.path"));
            } else if (!view.m_128471_("atTable")) {
                serve.locked(gui("table.locked.far", domain().god().display()));
            } else if (!carries) {
                serve.locked(gui("table.locked.nothing"));
            }
            actions.add(serve);
            return;
        }
        if (entry.id().startsWith("b")) {
            int boon = Integer.parseInt(entry.id().substring(1));
            int[] costs = table.m_128465_("costs");
            int cost = boon < costs.length ? costs[boon] : DestroyerTable.COSTS[boon];
            // The target is worked out on press, from the view at that moment, so a sentence that
            // arrived after layout is still found. With no world under sentence it stays 0, and
            // every boon but intercede always sends 0.
            UltraButton ask = action(gui("boon.ask"), UltraUi.Look.ACCENT, () -> {
                long target = 0;
                // Interceding targets the sentence that runs out soonest.
                if (boon == 0) {
                    long soonest = Long.MAX_VALUE;
                    for (CompoundTag world : worlds()) {
                        if (world.m_128451_("decree") >= 0 && world.m_128454_("until") < soonest) {
                            soonest = world.m_128454_("until");
                            target = world.m_128454_("id");
                        }
                    }
                }
                DestroyerClient.ask(5, boon, target, "");
            });
            // Locks apply in order: the table option, being on the path, enough favour for this
            // boon's cost, then per-boon ranks. Lesson needs rank 1 or 2, demand only rank 1, and
            // broth rank 2 or above.
            if (!option(4)) {
                ask.locked(gui("table.locked.off"));
            } else if (!mine() || rank() < 1) {
                ask.locked(gui("table.locked.path"));
            } else if (table.m_128451_("favour") < cost) {
                ask.locked(gui("world.locked.favour", cost, table.m_128451_("favour")));
            } else if (boon == 1 && rank() != 1 && rank() != 2) {
                ask.locked(gui("boon.lesson.locked"));
            } else if (boon == 2 && rank() != 1) {
                ask.locked(gui("boon.demand.locked"));
            } else if (boon == 3 && rank() < 2) {
                ask.locked(gui("boon.broth.locked"));
            }
            actions.add(ask);
        }
    }

    // ---- drawing ----

    @Override
    public void m_86600_() {
        // Polling every tick keeps the screen current without a callback. Any version change
        // re-reads the view and rebuilds, even if nothing on this page changed.
        super.m_86600_();
        if (DestroyerClient.version() != seenVersion) {
            // The server sent a newer view.
            refreshView();
        }
    }

    /**
     * Mouse positions are converted to UI units once and passed in that form to the list, the
     * footer and the widget pass. Everything between beginUiScale and endUiScale draws in UI
     * units. The footer is drawn before the widget pass, so buttons are drawn after it.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);
        beginUiScale(g);
        Domains.Domain d = domain();

        UltraUi.panel(g, UltraUi.Theme.DIVINE, left, top, w, h);
        // Sets UltraUi's colours to this universe's domain before the title, list and detail are
        // drawn. drawFooter changes them for each chip and sets them back at its end.
        UltraUi.colours(d.primary(), d.secondary());
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, FAVOUR_COLOUR);
        Fitting.centred(g, f_96547_, Domains.title(universe()), left + w / 2, top + 25,
                w - 64, 0xFFFFFFFF, true);

        list.render(g, mx, my);
        UltraUi.inset(g, dx, dy, dw, dh);
        drawDetail(g);

        drawFooter(g, mx, my);

        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    /** What the footer shows: a fresh message if any, otherwise the seat line. */
    private void drawFooter(GuiGraphics g, int mx, int my) {
        // The footer prefers a server message for MESSAGE_MS after it arrived, comparing
        // DestroyerClient.messageAt() with the millisecond clock. After that, or when there is no
        // message, it says who holds the seat, if the view has one.
        int x = left + 12;
        int room = footerRight - x;
        Component said = DestroyerClient.message();
        Component line = null;
        int colour = 0xFF20E0FF;
        if (said != null && Util.m_137550_() - DestroyerClient.messageAt() < MESSAGE_MS) {
            line = said;
        } else if (view.m_128441_("seat")) {
            CompoundTag seat = view.m_128469_("seat");
            // An away holder is shown with the count of absence days. An empty holder means the
            // seat is vacant; otherwise the wording depends on whether the holder is the viewer.
            if (seat.m_128471_("away")) {
                line = gui("seat.away", domain().god().display(), seat.m_128461_("holder"),
                        view.m_128451_("absenceDays"));
                colour = FAVOUR_COLOUR;
            } else if (seat.m_128461_("holder").isEmpty()) {
                line = gui("seat.vacant", domain().god().display());
                colour = 0xFF95A1B8;
            } else {
                line = gui(seat.m_128471_("you") ? "seat.yours" : "seat.held", seat.m_128461_("holder"));
                colour = 0xFF95A1B8;
            }
        }
        int ly = top + h - 48;
        if (line != null) {
            // The line is fitted into 21 units of height. When it does not fit, hovering over it
            // shows the whole line as a tooltip.
            Fitting.Block block = Fitting.block(f_96547_, line, w - 24, 21);
            Fitting.draw(g, f_96547_, block, x, ly, w - 24, false, colour);
            messageCut = !block.complete();
            if (messageCut && UltraUi.inside(mx, my, x, ly, w - 24, 22)) {
                m_257404_(line);
            }
        }

        // The universe switcher: twelve chips, one per universe.
        int cy = top + h - 24;
        int chipTotal = 12;
        int chipGap = 2;
        // Twelve chips and eleven 2-unit gaps share the room, each chip clamped to 11..15 wide.
        // With room 200, (200 - 22) / 12 = 14. At the minimum of 11 the strip is 154 wide whatever
        // the room.
        int each = Math.max(11, Math.min(15, (room - chipGap * (chipTotal - 1)) / chipTotal));
        for (int id = 1; id <= chipTotal; id++) {
            Domains.Domain domain = Domains.of(id);
            int cx = x + (id - 1) * (each + chipGap);
            // This universe's chip is drawn as selected. Hovered chips are highlighted and show
            // the universe's title as a tooltip, and each chip uses its own domain's colours.
            boolean here = id == universe();
            boolean over = UltraUi.inside(mx, my, cx, cy, each, 18);
            UltraUi.colours(domain.primary(), domain.secondary());
            UltraUi.chip(g, cx, cy, each, 18, over || here, here);
            Component number = Component.m_237113_(String.valueOf(id));
            UltraUi.plain(g, f_96547_, number, cx + (each - UltraUi.width(f_96547_, number)) / 2, cy + 5,
                    here ? 0xFF11141D : 0xFF000000 | UltraUi.mix(domain.primary(), 0xFFFFFF, 0.30f));
            if (over) {
                m_257404_(Domains.plainTitle(id));
            }
        }
        // The chips changed UltraUi's colours for each domain, so this restores the current
        // domain's colours before the widgets draw.
        UltraUi.colours(domain().primary(), domain().secondary());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first: the tabs, the close button and the action buttons.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        // Must repeat drawFooter's chip geometry exactly. Changing one without the other makes
        // clicks miss the chips as drawn.
        int x = left + 12;
        int room = footerRight - x;
        int chipTotal = 12;
        int chipGap = 2;
        int each = Math.max(11, Math.min(15, (room - chipGap * (chipTotal - 1)) / chipTotal));
        int cy = top + h - 24;
        for (int id = 1; id <= chipTotal; id++) {
            int cx = x + (id - 1) * (each + chipGap);
            if (UltraUi.inside(mx, my, cx, cy, each, 18)) {
                // Ask to switch to another universe.
                if (id != universe()) {
                    DestroyerClient.ask(1, id, 0, "");
                }
                // A click on this universe's own chip is consumed without sending a request.
                return true;
            }
        }
        // Anything else goes to the list, whose handler stores the choice and rebuilds.
        return list.click(mx, my);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The list gets the scroll first, in UI units. The screen's default handling gets it only
        // when the list declines.
        return list.scroll(toUiX(mouseX), toUiY(mouseY), delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the ledger is open.
        return false;
    }

    /** The right panel: whatever the current entry needs, scaled to fit above the actions. */
    private void drawDetail(GuiGraphics g) {
        // Text starts 8 units in and 7 down inside the detail panel, and may use the height down
        // to textBottom.
        int x = dx + 8;
        int topY = dy + 7;
        int width = dw - 16;
        int room = textBottom - topY;
        // Shrink the page in steps until it fits; the smallest step is used
        // even if it still does not.
        float scale = 1f;
        // Each trial measures at the width divided by the scale, so the text rewraps to the wider
        // logical width before its height is scaled. For example, width 180 at step 0.8 wraps at
        // 225 and fits when 0.8 times its height is within room.
        for (float step : new float[] {1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
            scale = step;
            if (detail(null, (int) (width / step)) * step <= room) {
                break;
            }
        }
        // The pose is pushed, moved to the text origin and scaled, so every builder draws from (0,
        // 0) at scale 1. Popping the pose undoes the transform.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, topY, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        detail(g, (int) (width / scale));
        g.m_280168_().m_85849_();
    }

    // ---- the builder: the same code draws the page and measures it, so the
    // two can never disagree about how tall the page is ----

    /** A header over a divider. Returns its height. */
    private int header(GuiGraphics g, Component text, int width, boolean dim) {
        // Drawing happens only when a graphics is given; measuring returns the same fixed 17
        // either way. A title that is too wide shrinks down to 0.6 and moves down by (1 - scale)
        // times 4, which is 1.6 units at 0.6. A dim header, used for ruins, done orders and
        // out-of-rank techniques, takes a muted colour.
        if (g != null) {
            float sc = Fitting.scale(f_96547_, text, width, 0.6f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, (1f - sc) * 4, 0);
            g.m_280168_().m_85841_(sc, sc, 1f);
            UltraUi.text(g, f_96547_, text, 0, 0, dim ? 0xFF6C7587 : FAVOUR_COLOUR);
            g.m_280168_().m_85849_();
            UltraUi.divider(g, -2, 12, width + 4);
        }
        return 17;
    }

    /** A wrapped block of text. Measured and drawn by the same wrap call. */
    private int paragraph(GuiGraphics g, Component text, int width, int y, int colour) {
        // Drawing allows unlimited lines, and the height comes from the same wrap at the same
        // width at 10 units a line, so measure and drawing agree. For example, 3 wrapped lines
        // starting at y = 17 return 47.
        if (g != null) {
            UltraUi.paragraph(g, f_96547_, text, 0, y, width, Integer.MAX_VALUE, colour);
        }
        return y + UltraUi.wrap(f_96547_, text, width).size() * 10;
    }

    /** A labelled bar with its figure beside it. */
    private int meter(GuiGraphics g, Component label, Component figure, float portion, int colour, int width, int y) {
        // Always 12 units high. The label takes up to two fifths of the width and the figure up to
        // a third; the bar gets the rest less 12, but never under 10. The portion is clamped to
        // 0..1, so a value past the goal shows a full bar.
        if (g != null) {
            int labelW = Math.min(UltraUi.width(f_96547_, label), width * 2 / 5);
            int figureW = Math.min(UltraUi.width(f_96547_, figure), width / 3);
            Fitting.line(g, f_96547_, label, 0, y, labelW, 0xFFFFFFFF);
            int barW = Math.max(10, width - labelW - figureW - 12);
            UltraUi.bar(g, labelW + 5, y + 1, barW, 8, Math.max(0, Math.min(1, portion)), colour);
            Fitting.lineRight(g, f_96547_, figure, width, y, figureW, 0xFF20E0FF);
        }
        return y + 12;
    }

    /**
     * The right panel: whatever the current entry needs. With a graphics it
     * draws; with null it only measures - the SAME code, so the measure can
     * never say a page is shorter than it draws. Returns the height the page
     * would take at that width.
     */
    private int detail(GuiGraphics g, int width) {
        // Dispatches on page and entry id the same way collectActions does. With g null nothing is
        // drawn and only the height is returned; no entry gives 0.
        Entry entry = current();
        if (entry == null) {
            return 0;
        }
        return switch (page) {
            case PAGE_WORLDS -> entry.id().startsWith("w")
                    ? worldText(g, width, Long.parseLong(entry.id().substring(1)))
                    : universeText(g, width);
            case PAGE_PEOPLE -> entry.id().startsWith("o")
                    ? orderText(g, width, Integer.parseInt(entry.id().substring(1)))
                    : personText(g, width, entry.id().substring(1));
            case PAGE_TABLE -> tableText(g, width, entry.id());
            case PAGE_DREAMS -> dreamText(g, width, entry.id());
            case PAGE_HAKAI -> hakaiText(g, width, entry.id());
            default -> contestText(g, width, entry.id());
        };
    }

    /**
     * The summary for the whole universe: the balance meter and its off note, a report for
     * members, recent moves, pleas and the latest events.
     */
    private int universeText(GuiGraphics g, int width) {
        CompoundTag balance = view.m_128469_("balance");
        int y = header(g, gui("worlds.summary"), width, false);
        // The balance value is shown as a portion of 100.
        y = meter(g, gui("balance.label"), bandName(),
                balance.m_128451_("value") / 100f, 0xFF7FD4FF, width, y);
        if (!option(256)) {
            y = paragraph(g, gui("balance.off"), width, y, 0xFF95A1B8);
        }
        CompoundTag report = view.m_128469_("report");
        if (view.m_128441_("report") && mine()) {
            // The report shows only when the view carries one and the viewer belongs here. Its
            // counters are summed, and all zeros give a quiet line instead. The move is shown with
            // a sign, so 0 becomes "+0".
            y = paragraph(g, gui("report.head"), width, y + 2, FAVOUR_COLOUR);
            int total = report.m_128451_("erased") + report.m_128451_("restored")
                    + report.m_128451_("spared") + report.m_128451_("decreed")
                    + report.m_128451_("pardoned") + report.m_128451_("appointed")
                    + report.m_128451_("apprenticed") + report.m_128451_("tournament");
            y = paragraph(g, total == 0 ? gui("report.quiet")
                            : gui("report.line", report.m_128451_("erased"),
                            report.m_128451_("restored"), report.m_128451_("spared"),
                            report.m_128451_("move") >= 0 ? "+" + report.m_128451_("move")
                                    : String.valueOf(report.m_128451_("move"))),
                    width, y, 0xFFD5DCEC);
        }
        // Recent balance moves, newest first, each with its reason.
        List<CompoundTag> moves = compounds(balance, "moves");
        y = paragraph(g, gui("balance.moves"), width, y + 4, 0xFFFFFFFF);
        if (moves.isEmpty()) {
            y = paragraph(g, gui("balance.none"), width, y, 0xFF95A1B8);
        }
        for (int i = moves.size() - 1; i >= 0; i--) {
            CompoundTag move = moves.get(i);
            double delta = move.m_128459_("d");
            // Only positive deltas get a plus: 2.5 shows "+2.5", -1 shows "-1.0" and 0 shows
            // "0.0". Moves that name a world use the longer line, and negative moves take the
            // other colour.
            String signed = String.format(Locale.ROOT, delta > 0 ? "+%.1f" : "%.1f", delta);
            y = paragraph(g, move.m_128461_("w").isEmpty()
                            ? gui("balance.move", signed, moveReason(move.m_128461_("r")))
                            : gui("balance.move_by", signed, moveReason(move.m_128461_("r")),
                            move.m_128461_("w")),
                    width, y, delta < 0 ? 0xFFFF6B6B : 0xFF74F5A2);
        }
        // Pleas are strings (tag type 8) whose fields are split at "|". The heading counts all of
        // them, but at most the first three are listed, and one with fewer than two fields is
        // skipped.
        ListTag pleas = view.m_128437_("pleas", 8);
        if (!pleas.isEmpty()) {
            y = paragraph(g, gui("pleas.head", pleas.size()), width, y + 4, 0xFF20E0FF);
            for (int i = 0; i < pleas.size() && i < 3; i++) {
                String[] parts = pleas.m_128778_(i).split("\\|");
                if (parts.length >= 2) {
                    y = paragraph(g, gui("pleas.line", parts[0], parts[1]), width, y, 0xFFD5DCEC);
                }
            }
        }
        List<CompoundTag> history = history();
        y = paragraph(g, gui("history.head"), width, y + 4, 0xFFFFFFFF);
        if (history.isEmpty()) {
            y = paragraph(g, gui("history.none"), width, y, 0xFF95A1B8);
        }
        // Shows at most the eight newest history events, newest first.
        for (int i = history.size() - 1; i >= 0 && i >= history.size() - 8; i--) {
            y = paragraph(g, eventLine(history.get(i)), width, y, 0xFFD5DCEC);
        }
        return y;
    }

    /**
     * Picks a translation variant for each kind by clamping extra. Erased and tournament use 0 to
     * 2, so extra 5 gives "erased.2"; judged is 2 only for 2 and 1 otherwise; pardoned is 1 only
     * for 1 and 0 otherwise. The argument order then depends on the kind, so each key's text must
     * expect its arguments in that order.
     */
    private Component eventLine(CompoundTag event) {
        String kind = event.m_128461_("kind");
        int extra = event.m_128451_("extra");
        String key = kind;
        if ("erased".equals(kind)) {
            key = "erased." + Math.max(0, Math.min(2, extra));
        } else if ("tournament".equals(kind)) {
            key = "tournament." + Math.max(0, Math.min(2, extra));
        } else if ("judged".equals(kind)) {
            key = "judged." + (extra == 2 ? 2 : 1);
        } else if ("pardoned".equals(kind)) {
            key = "pardoned." + (extra == 1 ? 1 : 0);
        }
        String world = event.m_128461_("world");
        String who = event.m_128461_("who");
        Component when = ago(event.m_128454_("at"));
        return switch (kind) {
            case "restored", "stands" -> gui("event." + key, world, when);
            case "appointed", "apprenticed", "candidate", "left" -> gui("event." + key, who, when);
            case "tournament" -> gui("event." + key, who, world, when);
            default -> gui("event." + key, world, who, when);
        };
    }

    /**
     * Details for one world. A world no longer in the view draws nothing and measures 0, so the
     * panel is left empty.
     */
    private int worldText(GuiGraphics g, int width, long id) {
        CompoundTag world = worldById(id);
        if (world == null) {
            return 0;
        }
        int flags = world.m_128451_("flags");
        boolean ruin = (flags & 1) != 0;
        int y = header(g, Component.m_237113_(world.m_128461_("name")), width, ruin);
        // kind is clamped to 0..3 before its key is built; life is used as it stands.
        y = paragraph(g, gui("world.about",
                gui("kind." + Math.max(0, Math.min(3, world.m_128451_("kind")))),
                world.m_128451_("tier"), gui("life." + world.m_128451_("life"))),
                width, y, 0xFFE4DCE0);
        // The health and rot meters show the raw value and a portion of 100.
        if (!ruin) {
            y = meter(g, gui("world.health"), Component.m_237113_(String.valueOf(world.m_128451_("health"))),
                    world.m_128451_("health") / 100f, HEALTH_COLOUR, width, y + 3);
            y = meter(g, gui("world.rot"), Component.m_237113_(String.valueOf(world.m_128451_("rot"))),
                    world.m_128451_("rot") / 100f, ROT_COLOUR, width, y);
            y = paragraph(g, gui("world.rot_why"), width, y + 1, 0xFF95A1B8);
        } else {
            // A ruin shows no readings.
            y = paragraph(g, gui("world.ruin_about"), width, y + 2, 0xFF95A1B8);
        }
        y += 2;
        if (world.m_128451_("buildings") > 0) {
            y = paragraph(g, gui("world.buildings", world.m_128451_("buildings")), width, y, 0xFFD5DCEC);
        }
        // Further flag bits each add a line: 8 war, 4 claimed (or, only when not claimed, 0x20
        // freed), 2 guarded, 0x10 mercy with its remaining time, and 0x40 a plea.
        if ((flags & 8) != 0) {
            y = paragraph(g, gui("world.war"), width, y, 0xFFFF6B6B);
        }
        if ((flags & 4) != 0) {
            y = paragraph(g, gui("world.claimed"), width, y, FAVOUR_COLOUR);
        } else if ((flags & 0x20) != 0) {
            y = paragraph(g, gui("world.freed"), width, y, 0xFF74F5A2);
        }
        if ((flags & 2) != 0) {
            y = paragraph(g, gui("world.guarded_about"), width, y, 0xFF20E0FF);
        }
        if ((flags & 0x10) != 0) {
            y = paragraph(g, gui("world.mercy_about",
                    duration(Math.max(0, world.m_128454_("mercy") - DestroyerClient.now()))),
                    width, y, 0xFF20E0FF);
        }
        if ((flags & 0x40) != 0) {
            y = paragraph(g, gui("world.plea"), width, y, 0xFF20E0FF);
        }
        int decree = world.m_128451_("decree");
        // Decree 0 is an open sentence with a countdown and 1 is a sentence that stands; other
        // values add nothing.
        if (decree == 0) {
            y = paragraph(g, gui("world.sentence_about", world.m_128461_("by"),
                    clock(world.m_128454_("until") - DestroyerClient.now())), width, y + 2, 0xFFFF6B6B);
        } else if (decree == 1) {
            y = paragraph(g, gui("world.stands_about", world.m_128461_("by")),
                    width, y + 2, 0xFFFF6B6B);
        }
        // The world's three most recent events, newest first.
        int shown = 0;
        List<CompoundTag> history = history();
        // Scans history from the newest event for ones whose planet matches this id, stopping at
        // three. Only the first gets a 4-unit gap above it.
        for (int i = history.size() - 1; i >= 0 && shown < 3; i--) {
            if (history.get(i).m_128454_("planet") == id) {
                y = paragraph(g, eventLine(history.get(i)), width, y + (shown == 0 ? 4 : 0), 0xFFD5DCEC);
                shown++;
            }
        }
        return y;
    }

    /**
     * The slot is used as a list index again, as in peopleActions. A slot past the end measures 0.
     */
    private int orderText(GuiGraphics g, int width, int slot) {
        List<CompoundTag> orders = orders();
        if (slot >= orders.size()) {
            return 0;
        }
        CompoundTag order = orders.get(slot);
        String kind = order.m_128461_("kind");
        int state = order.m_128451_("state");
        int y = header(g, gui("order.title", slot + 1, gui("order.kind." + kind)), width,
                state == 2);
        // Any kind other than watch or fetch reads as a guard order.
        Component what = switch (kind) {
            case "watch" -> gui("order.watch", order.m_128461_("world"), order.m_128451_("need"));
            case "fetch" -> gui("order.fetch", itemName(order.m_128461_("item")), order.m_128451_("need"));
            default -> gui("order.guard", order.m_128451_("need"));
        };
        y = paragraph(g, what, width, y, 0xFFE4DCE0) + 3;
        if (state == 1) {
            // Active orders show progress as got over need. need is held at 1 or more, so a
            // missing goal never divides by zero.
            y = meter(g, gui("order.progress"),
                    Component.m_237113_(order.m_128451_("got") + " / " + order.m_128451_("need")),
                    order.m_128451_("got") / (float) Math.max(1, order.m_128451_("need")),
                    0xFF000000 | UltraUi.accent(), width, y);
            if (!order.m_128461_("by").isEmpty()) {
                y = paragraph(g, gui("order.given_by", order.m_128461_("by")), width, y, FAVOUR_COLOUR);
            }
        } else if (state == 2) {
            y = paragraph(g, gui("order.done_today"), width, y, 0xFF74F5A2);
        }
        // The pay figure is the fixed number 6 here, not a value from the view.
        y = paragraph(g, gui("order.pays", 6), width, y + 2, 0xFF95A1B8);
        if ("fetch".equals(kind) && state != 2) {
            y = paragraph(g, gui("order.carried", order.m_128451_("carried")), width, y, 0xFFD5DCEC);
        }
        return y;
    }

    /**
     * Looks the person up by name, the last match winning. An unknown name returns a single
     * paragraph from y = 0, with no header.
     */
    private int personText(GuiGraphics g, int width, String name) {
        CompoundTag person = null;
        for (CompoundTag candidate : roster()) {
            if (candidate.m_128461_("name").equals(name)) {
                person = candidate;
            }
        }
        if (person == null) {
            return paragraph(g, gui("person.none"), width, 0, 0xFF95A1B8);
        }
        int y = header(g, Component.m_237113_(name), width, false);
        y = paragraph(g, gui("person.rank", rankName(person.m_128451_("rank")), domain().god().display()),
                width, y, 0xFFE4DCE0);
        y = paragraph(g, person.m_128471_("online") ? gui("person.now")
                        : gui("person.last", ago(person.m_128454_("seen"))),
                width, y, person.m_128471_("online") ? 0xFF74F5A2 : 0xFF95A1B8);
        // A negative training value shows a note in place of the meter.
        if (person.m_128451_("training") >= 0) {
            y = meter(g, gui("person.training"),
                    Component.m_237113_(person.m_128451_("training") + " / 100"),
                    person.m_128451_("training") / 100f, 0xFF000000 | UltraUi.accent(), width, y + 3);
        } else {
            y = paragraph(g, gui("person.unknown"), width, y + 2, 0xFF95A1B8);
        }
        // trials is a bit mask, shown as its count of set bits out of 3; 0b101 shows 2.
        int trials = Integer.bitCount(person.m_128451_("trials"));
        y = paragraph(g, gui("person.trials", trials, 3), width, y + 1, 0xFFD5DCEC);
        y = paragraph(g, person.m_128461_("order").isEmpty() ? gui("person.no_order")
                        : gui("person.order", gui("order.kind." + person.m_128461_("order"))),
                width, y, 0xFFD5DCEC);
        if (person.m_128451_("done") > 0) {
            y = paragraph(g, gui("person.done", person.m_128451_("done")), width, y, 0xFF95A1B8);
        }
        // Only a rank-3 member viewing a rank-2 person sees the note about giving orders.
        if (rank() == 3 && mine() && person.m_128451_("rank") == 2) {
            y = paragraph(g, gui("person.give_about"), width, y + 3, 0xFF95A1B8);
        }
        return y;
    }

    /**
     * A dish page shows progress for the dish whose item matches. A boon page describes the boon
     * with the cost from DestroyerTable.COSTS, not the view's array that the list row uses. Both
     * end with favour, whether the table is pleased, and either the room left or a not-yours note.
     */
    private int tableText(GuiGraphics g, int width, String id) {
        CompoundTag table = view.m_128469_("table");
        int y;
        if (id.startsWith("d")) {
            // The id without its "d" is the item id.
            String item = id.substring(1);
            y = header(g, itemName(item), width, false);
            y = paragraph(g, gui("table.about", domain().god().display()), width, y, 0xFFE4DCE0) + 3;
            for (CompoundTag dish : menu()) {
                if (dish.m_128461_("item").equals(item)) {
                    y = meter(g, gui("dish.label"),
                            Component.m_237113_(dish.m_128451_("served") + " / " + table.m_128451_("need")),
                            dish.m_128451_("served") / (float) Math.max(1, table.m_128451_("need")),
                            0xFF000000 | UltraUi.accent(), width, y);
                    y = paragraph(g, gui("dish.carried", dish.m_128451_("carried")), width, y, 0xFFD5DCEC);
                }
            }
        } else {
            int boon = Integer.parseInt(id.substring(1));
            String[] boons = {"intercede", "lesson", "demand", "broth"};
            y = header(g, gui("boon." + boons[boon] + ".name"), width, false);
            y = paragraph(g, gui("boon." + boons[boon] + ".about", DestroyerTable.COSTS[boon]),
                    width, y, 0xFFE4DCE0) + 3;
        }
        // Favour is shown over cap, with cap held at 1 or more for the portion.
        y = meter(g, gui("favour.label"),
                Component.m_237113_(table.m_128451_("favour") + " / " + table.m_128451_("cap")),
                table.m_128451_("favour") / (float) Math.max(1, table.m_128451_("cap")),
                FAVOUR_COLOUR, width, y + 2);
        y = paragraph(g, table.m_128471_("pleased") ? gui("table.pleased", domain().god().display())
                        : gui("table.not_yet", domain().god().display()),
                width, y + 1, table.m_128471_("pleased") ? 0xFF74F5A2 : 0xFF95A1B8);
        if (!mine()) {
            y = paragraph(g, gui("table.not_yours"), width, y, 0xFF95A1B8);
        } else {
            y = paragraph(g, gui("favour.room", table.m_128451_("room"),
                    table.m_128451_("perDish")), width, y, 0xFF95A1B8);
        }
        return y;
    }

    private int dreamText(GuiGraphics g, int width, String id) {
        CompoundTag dreams = view.m_128469_("dreams");
        // The rest row explains naps, then the nap wait, then the prophecy state: off when option
        // bit 64 is clear, otherwise waiting or ready. A final warning is added when naps are off.
        if ("rest".equals(id)) {
            int y = header(g, gui("dreams.rest"), width, false);
            y = paragraph(g, gui("dreams.rest_about", domain().god().display(),
                    dreams.m_128451_("napSeconds"), dreams.m_128451_("napPercent")),
                    width, y, 0xFFE4DCE0) + 3;
            y = paragraph(g, napWait() > 0 ? gui("dreams.rest_wait", duration(napWait()))
                            : gui("dreams.rest_ready"),
                    width, y, napWait() > 0 ? 0xFF95A1B8 : 0xFF74F5A2);
            long wait = dreams.m_128454_("wait");
            y = paragraph(g, !option(64) ? gui("dreams.prophecy_off")
                            : wait > 0 ? gui("dreams.dream_wait", duration(wait))
                            : gui("dreams.dream_ready"),
                    width, y + 2, option(64) && wait <= 0 ? 0xFF74F5A2 : 0xFF95A1B8);
            if (!option(32)) {
                y = paragraph(g, gui("dreams.nap_off"), width, y + 2, 0xFFFF6B6B);
            }
            return y;
        }
        List<CompoundTag> list = compounds(dreams, "list");
        // The index after "z" already refers to the stored order, so no reversing is needed here.
        // An out-of-range index measures 0.
        int index = Integer.parseInt(id.substring(1));
        if (index < 0 || index >= list.size()) {
            return 0;
        }
        CompoundTag one = list.get(index);
        int y = header(g, gui("dream.kind." + one.m_128461_("kind")), width, false);
        // The view stores "at" in the unit that ago() treats as seconds, and the Dream record is
        // given that value times 1,000.
        DestroyerProphecy.Dream dream = new DestroyerProphecy.Dream(
                one.m_128461_("kind"), one.m_128451_("universe"), one.m_128461_("subject"),
                one.m_128451_("direction"), one.m_128451_("distance"), one.m_128454_("at") * 1_000L);
        // DestroyerProphecy.words phrases the dream relative to this ledger's universe.
        y = paragraph(g, DestroyerProphecy.words(dream, universe()), width, y, 0xFFFFFFFF) + 3;
        y = paragraph(g, gui("dream.when", ago(one.m_128454_("at"))), width, y, 0xFF95A1B8);
        y = paragraph(g, gui("dream.no_secrets"), width, y + 2, 0xFF95A1B8);
        return y;
    }

    /**
     * One page per Hakai row. Orb and beam share text keys built from the id, and the header dims
     * when the rank is too low, matching the locked list rows.
     */
    private int hakaiText(GuiGraphics g, int width, String id) {
        CompoundTag tech = view.m_128469_("tech");
        int rank = rank();
        int y;
        switch (id) {
            case "orb", "beam" -> {
                boolean beam = "beam".equals(id);
                y = header(g, gui("hakai." + id), width, rank < (beam ? 3 : 2));
                y = paragraph(g, gui("hakai." + id + ".about"), width, y, 0xFFE4DCE0) + 3;
                y = paragraph(g, gui("hakai.needs", rankName(beam ? 3 : 2)),
                        width, y, rank >= (beam ? 3 : 2)
                                ? 0xFF74F5A2 : 0xFFFF6B6B);
                // A negative cost means the cost is unknown.
                y = tech.m_128451_("cost") < 0
                        ? paragraph(g, gui("hakai.cost_unknown"), width, y, 0xFF95A1B8)
                        : paragraph(g, gui("hakai.cost", tech.m_128451_("cost")), width, y, 0xFF20E0FF);
                // Damage is shown rounded to a whole number.
                y = paragraph(g, gui("hakai.fighters",
                                String.format(Locale.ROOT, "%.0f", tech.m_128459_("damage")),
                                gui(tech.m_128471_("pvp") ? "hakai.pvp_yes" : "hakai.pvp_no")),
                        width, y, 0xFFD5DCEC);
                y = paragraph(g, gui(tech.m_128471_("environmental") ? "hakai.blocks_yes" : "hakai.blocks_no"),
                        width, y, 0xFFD5DCEC);
            }
            case "grab" -> {
                y = header(g, gui("hakai.grab"), width, rank < 2);
                y = paragraph(g, gui("hakai.grab.about"), width, y, 0xFFE4DCE0) + 3;
                y = paragraph(g, gui("hakai.needs", rankName(2)), width, y,
                        rank >= 2 ? 0xFF74F5A2 : 0xFFFF6B6B);
            }
            case "energy" -> {
                y = header(g, gui("hakai.energy"), width, false);
                y = paragraph(g, gui("hakai.energy.about"), width, y, 0xFFE4DCE0) + 3;
                // Without an energy cap, a note replaces the meter.
                if (tech.m_128451_("energyCap") > 0) {
                    y = meter(g, gui("hakai.energy_label"),
                            Component.m_237113_(tech.m_128451_("energy") + " / " + tech.m_128451_("energyCap")),
                            tech.m_128451_("energy") / (float) Math.max(1, tech.m_128451_("energyCap")),
                            0xFFB45CFF, width, y);
                } else {
                    y = paragraph(g, gui("hakai.energy_none"), width, y, 0xFF95A1B8);
                }
                y = paragraph(g, gui("hakai.energy_caps", tech.m_128451_("apprenticeCap"),
                        tech.m_128451_("appointedCap")), width, y + 2, 0xFFD5DCEC);
                y = paragraph(g, gui("hakai.energy_rest"), width, y, 0xFF95A1B8);
            }
            default -> {
                y = header(g, gui("hakai.ground"), width, false);
                y = paragraph(g, gui("hakai.ground.about"), width, y, 0xFFE4DCE0) + 3;
                y = paragraph(g, gui("hakai.ground.list"), width, y, 0xFF20E0FF);
            }
        }
        return y;
    }

    /**
     * Chooses by id between the standings page and one rival's page. "standings" is fixed; every
     * other id carries the rival's number after "u".
     */
    private int contestText(GuiGraphics g, int width, String id) {
        CompoundTag tour = view.m_128469_("tour");
        int[] points = tour.m_128465_("points");
        if ("standings".equals(id)) {
            int y = header(g, gui("contest.standings"), width, false);
            y = paragraph(g, gui("contest.about", domain().god().display()), width, y, 0xFFE4DCE0) + 2;
            // Bars scale to the highest score. Starting at 1 avoids dividing by zero and leaves
            // every bar empty when all scores are 0; with scores 4 and 8, the bars are half and
            // full.
            int best = 1;
            for (int u = 1; u <= Multiverse.COUNT && u < points.length; u++) {
                best = Math.max(best, points[u]);
            }
            for (int u = 1; u <= Multiverse.COUNT && u < points.length; u++) {
                y = meter(g, gui("contest.row", u), Component.m_237113_(String.valueOf(points[u])),
                        points[u] / (float) best, 0xFF000000 | Domains.of(u).primary(), width, y);
                // meter returns its bottom edge, so y - 12 to y - 2 marks this universe's row with
                // a small bar just left of the text. It is drawn only when a graphics is given.
                if (u == universe() && g != null) {
                    g.m_280509_(-4, y - 12, -2, y - 2, FAVOUR_COLOUR);
                }
            }
            List<CompoundTag> recent = compounds(tour, "recent");
            if (!recent.isEmpty()) {
                y = paragraph(g, gui("contest.recent"), width, y + 3, 0xFFFFFFFF);
                // Shows at most the three newest results, newest first.
                for (int i = recent.size() - 1; i >= 0 && i >= recent.size() - 3; i--) {
                    CompoundTag one = recent.get(i);
                    y = paragraph(g, gui("contest.result." + one.m_128451_("res"),
                            Domains.name(one.m_128451_("u")), Domains.name(one.m_128451_("r")),
                            ago(one.m_128454_("at"))), width, y, 0xFFD5DCEC);
                }
            }
            return y;
        }
        int rival = Integer.parseInt(id.substring(1));
        Domains.Domain theirs = Domains.of(rival);
        // A rival page shows their god and angel, the rules with the fixed figure 2, the payouts,
        // and the rest time when there is any.
        int y = header(g, Domains.name(rival), width, false);
        y = paragraph(g, gui("contest.rival_about", theirs.god().display(), theirs.angel().display()),
                width, y, 0xFFE4DCE0) + 3;
        y = paragraph(g, gui("contest.rules", 2), width, y, 0xFFD5DCEC);
        y = paragraph(g, gui("contest.pays"), width, y + 2, 0xFF95A1B8);
        long rest = tour.m_128454_("rest");
        if (rest > 0) {
            y = paragraph(g, gui("contest.rest", duration(rest)), width, y + 2, 0xFF95A1B8);
        }
        return y;
    }

    /** Opens a page and entry, for the screen audit. */
    public void showForAudit(int pageNow, int entry) {
        // Applies the same clamps as takePrimed, then rebuilds to show the result.
        this.page = Math.max(0, Math.min(PAGES.length - 1, pageNow));
        rememberedPage = this.page;
        chosen[this.page] = Math.max(0, entry);
        m_232761_();
    }

    /** The panel and detail rectangles, for the screen audit. */
    public int[] paneForAudit() {
        // Returns panel left, top, width and height, then detail x, y, width and height, all in UI
        // units as of the last layout.
        return new int[] {left, top, w, h, dx, dy, dw, dh};
    }
}
