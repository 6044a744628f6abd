/*
 * Turns server journal packets into HUD feedback and draws it in one overlay that is registered
 * above all others. receive() and track() only update static state: a queue of toast cards, the
 * prey plate's target and held arrival, the current spoken line, and the tracked writ. Each frame,
 * draw() reads that state and paints the top band: the prey plate, or else the writ plate, then
 * the speech plate. After that it paints one card from the queue. Cards offered through push() can
 * be taken by UltraNotices instead, and logging out resets all of this state.
 */
package com.cysator.client.journal;

import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.hud.HudGate;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Bounties;
import com.cysator.journal.Factions;
import com.cysator.journal.Regimens;
import com.cysator.journal.Renown;
import com.cysator.journal.Voyages;
import com.cysator.journal.Writs;
import com.cysator.net.BountyTrackS2CPacket;
import com.cysator.net.JournalToastS2CPacket;
import com.cysator.sound.UltraSounds;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The HUD overlay for journal events: toast cards, the prey plate over a tracked nemesis or
 * quarry, the writ tracker plate and spoken lines.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class JournalToasts {

    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private JournalToasts() {
    }

    /**
     * Display time of an ordinary card in milliseconds; every lifetime here is compared against
     * differences of the same millisecond clock.
     */
    private static final long SHOWN_MS = 4600;
    /**
     * Shorter lifetime used for breath, chronicle and similar one-line cards.
     */
    private static final long LINE_MS = 3200;
    /** Ranks rise to a longer ceremony. */
    private static final long RANK_MS = 6500;
    /** How long a spoken line stays up. */
    private static final long SPEECH_MS = 5200;
    /**
     * Fade-in and fade-out spans for a card; draw() takes the smaller of the two eased values, so
     * a card is fully opaque only between IN_MS and shown minus OUT_MS.
     */
    private static final long IN_MS = 280;
    private static final long OUT_MS = 420;

    // ===================================================================== toast cards

    // The card icon kinds.
    private static final int PLAIN = 0;
    private static final int SEAL = 1;
    private static final int CREST = 2;
    private static final int BADGE = 3;
    private static final int RELIC = 4;
    private static final int BREATH = 5;
    private static final int QUILL = 6;
    private static final int OMEN = 7;

    /** A toast card — icon-tagged so the icon language draws it right. */
    private record Toast(int accent, Component head, Component line, int icon, int about, long shown) {
    }

    /**
     * Cards not yet shown, oldest first; push() caps this at eight and silently drops any further
     * card.
     */
    private static final Deque<Toast> WAITING = new ArrayDeque<>();
    /**
     * The card on screen, or null; draw() polls the next waiting card only once this is null.
     */
    private static Toast showing;
    /**
     * When the showing card started, on the same clock; draw() keeps resetting it while a covering
     * screen is open.
     */
    private static long since;

    // --- the prey plate: the entity id it follows, -1 when none.
    private static int foe = -1;
    /**
     * Accent for the prey plate and its arrival; each case that sets a foe also sets this.
     */
    private static int foeAccent = 0xff4d5e;
    /** True when the plate names a writ quarry rather than a nemesis. */
    private static boolean foeOfWrit;
    /**
     * Name line of the prey plate; it stays from the last foe until another foe replaces it.
     */
    private static Component foeName = Component.m_237119_();
    /** An arrival card held for the prey plate, which shows its title while it grows in;
     *  pushed as a plain card if the plate never shows it. */
    private static Toast arrival;
    /**
     * Start time of the held arrival; draw() moves it forward while the HUD is hidden so the wait
     * doesn't run out unseen.
     */
    private static long arrivalAt;
    /**
     * Set by foeBar() once it has drawn the plate with an arrival held; draw() uses it to decide
     * whether the arrival must fall back to a card.
     */
    private static boolean arrivalSeen;
    /** How long an arrival stays on the prey plate. */
    private static final long ARRIVAL_MS = 4600;
    /** How long an unseen arrival waits before falling back to a card. */
    private static final long ARRIVAL_WAIT_MS = 1500;

    // --- the speech plate: a spoken line and its speaker.
    private static Component speaker = Component.m_237119_();
    /**
     * The spoken line, or null when none is up; speech() nulls it once SPEECH_MS has passed.
     */
    private static Component speech;
    private static int speechAccent = 0xff4d5e;
    /**
     * When the line arrived; the fade in and out are measured from this.
     */
    private static long speechAt;

    // --- the writ plate: chained progress, or a hunt with a compass needle.
    private static boolean carrying;
    /**
     * 0 selects the hunt plate with its compass and timer; any other value selects the
     * chained-progress plate and also indexes Factions.KINDS after clamping.
     */
    private static int writKind;
    private static int writUniverse;
    private static int writHave;
    private static int writGoal;
    private static Component marked = Component.m_237119_();
    /**
     * Compared with the player's current dimension id as a string; on a mismatch the plate shows
     * "elsewhere" and a dot instead of a needle.
     */
    private static String huntWorld = "";
    private static int huntX;
    private static int huntZ;
    /**
     * Absolute deadline of the hunt on the millisecond clock; writ() clears carrying once it
     * passes.
     */
    private static long huntUntil;

    /** Updates the tracked writ from the server. */
    public static void track(BountyTrackS2CPacket pkt) {
        // Every field is overwritten from the packet, including the hunt fields of a chained writ,
        // which simply go unused while writKind is non-zero.
        carrying = pkt.active();
        writKind = pkt.kind();
        writUniverse = pkt.universe();
        writHave = pkt.have();
        writGoal = pkt.goal();
        marked = Writs.markName(markFigure(pkt.figure()), pkt.name());
        huntWorld = pkt.world();
        huntX = pkt.x();
        huntZ = pkt.z();
        // The 1000L makes the multiply long, so a large seconds count cannot overflow int; 90
        // seconds becomes now + 90000.
        huntUntil = Util.m_137550_() + pkt.seconds() * 1000L;
        // A plate that follows a writ quarry is dropped when the writ is no longer carried. A
        // nemesis or champion plate is left alone because foeOfWrit is false for those.
        if (!carrying && foeOfWrit) {
            foe = -1;
        }
    }

    /** A mark's figure id back to its index in the marks list, 0 when unknown. */
    private static int markFigure(String codename) {
        // Linear search of the marks list; an unknown codename falls back to index 0, so it reads
        // the same as the first mark.
        for (int figure = 0; figure < Bounties.MARKS.length; figure++) {
            if (Bounties.MARKS[figure].equals(codename)) {
                return figure;
            }
        }
        return 0;
    }

    /** Splits the packet's extra arguments on the unit separator, keeping empty pieces. */
    private static String[] parts(String more) {
        return more.split("\u001f", -1);
    }

    /** A threaded argument as a Component, empty when absent. */
    private static Component arg(String[] parts, int i) {
        // Reads past the end give an empty component, so a short argument list leaves later
        // placeholders blank.
        return i < parts.length ? JournalPage.arg(parts[i]) : Component.m_237119_();
    }

    /** A numeral threaded by the server, 0 when absent or broken. */
    private static int number(String[] parts, int i) {
        try {
            // A missing index and an unparsable piece both give 0; callers cannot tell them apart
            // from a real zero.
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException none) {
            return 0;
        }
    }

    /** A nemesis name, with its translated epithet when it has one. */
    private static Component nemesisName(String name, String epithet) {
        // An empty epithet gives the bare literal name; otherwise the name and the translated
        // epithet fill the named template.
        return epithet.isEmpty()
                ? Component.m_237113_(name)
                : Component.m_237110_("nemesis.cysator.named", name,
                        Component.m_237115_("nemesis.cysator.epithet." + epithet));
    }

    /** Shows the card, plate or spoken line for a server journal event. */
    public static void receive(JournalToastS2CPacket pkt) {
        // A component taken from JournalKey.KEY; the lesson, proving and breath lines receive it
        // as an argument.
        Component key = JournalKey.KEY.m_90863_();
        String[] more = parts(pkt.more());
        // Each kind either queues a card through push(), sets the prey plate through arrive(), or
        // fills the speech plate (kind 12). Most also play a UI sound. Unknown kinds do nothing.
        switch (pkt.kind()) {
            case 0 -> { // a lesson learned
                push(0xffb03b, Component.m_237115_("journal.cysator.toast.lesson"),
                        Component.m_237110_("journal.cysator.toast.report",
                                Component.m_237115_("journal.cysator.lesson." + pkt.text()), key), PLAIN, 0, SHOWN_MS);
                CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.0F, 0.9F);
            }
            case 1 -> { // a proving
                // Regimens.of may give null, so the accent falls back to a fixed colour. The index
                // also becomes -1 then, which icon() clamps to 0 for the seal.
                Regimens.Regimen program = Regimens.of(pkt.text());
                push(program == null ? 0xff4d5e : program.rgb(),
                        Component.m_237115_("journal.cysator.toast.proving"),
                        Component.m_237110_("journal.cysator.toast.report",
                                Component.m_237115_("regimen.cysator." + pkt.text()), key),
                        SEAL, Regimens.ALL.indexOf(program), SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 1.1F, 0.8F);
            }
            case 2 -> { // a seal earned
                Regimens.Regimen rung = Regimens.of(pkt.text());
                push(rung == null ? 0xffd35a : rung.rgb(),
                        Component.m_237115_("journal.cysator.toast.seal"),
                        Component.m_237110_("journal.cysator.toast.seal_line",
                                Component.m_237115_("regimen.cysator." + pkt.text() + ".seal"),
                                Component.m_237115_("regimen.cysator.grade." + pkt.value())),
                        SEAL,
                        Math.max(0, Regimens.ALL.indexOf(rung)) + 100 * (pkt.value() + 1), 5400);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 1.0F, 1.0F);
            }
            case 3 -> push(0x7fe0ff, // a breath
                    Component.m_237115_("journal.cysator.toast.breath"),
                    Component.m_237110_("journal.cysator.toast.breath_line", pkt.value(),
                            3, key), BREATH, pkt.value(), LINE_MS);
            case 4 -> {
                // A nemesis appears: its card arrives on the prey plate.
                boolean reforged = more.length > 1 && "1".equals(more[1]);
                // The foe is set before arrive(), so arrive() holds the title for the plate unless
                // the packet's entity id is negative.
                foe = pkt.entity();
                foeOfWrit = false;
                foeAccent = reforged ? 0xffe27a : 0xff4d5e;
                foeName = Component.m_237110_("nemesis.cysator.plate",
                        nemesisName(pkt.text(), more[0]), pkt.value());
                arrive(foeAccent,
                        Component.m_237115_(reforged
                                ? "nemesis.cysator.toast.reckoning"
                                : "nemesis.cysator.toast.appears"),
                        foeName, PLAIN, 0);
                CinemaSound.ui(UltraSounds.AMBUSH_STING, 1.0F, 0.9F);
            }
            case 5 -> { // the nemesis beaten
                // Ending the nemesis drops the plate at once, whether it followed a nemesis or a
                // writ quarry.
                foe = -1;
                push(0xffd35a,
                        Component.m_237115_("nemesis.cysator.toast.beaten"),
                        Component.m_237110_("nemesis.cysator.toast.beaten_line", pkt.text(), JournalScreen.number(pkt.value())),
                        PLAIN, 0, SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 1.0F, 1.0F);
            }
            case 6 -> { // lost to the nemesis
                foe = -1;
                push(0x95a1b8,
                        Component.m_237115_("nemesis.cysator.toast.lost"),
                        Component.m_237110_("nemesis.cysator.toast.lost_line", pkt.text()),
                        PLAIN, 0, SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_OVER, 1.0F, 1.0F);
            }
            case 7 -> { // the nemesis left
                foe = -1;
                push(0x95a1b8,
                        Component.m_237115_("nemesis.cysator.toast.left"),
                        Component.m_237110_("nemesis.cysator.toast.left_line", pkt.text()),
                        PLAIN, 0, SHOWN_MS);
            }
            // --- the marks: fated bounties and chains ---------------------------------
            case 8 -> { // a writ quarry sighted
                foe = pkt.entity();
                foeOfWrit = true;
                // The faction for value supplies both the plate accent and, through arrive(), the
                // badge shown on the card.
                foeAccent = Factions.of(pkt.value()).rgbA();
                // The raw more string is passed as the mark's name here, unsplit.
                foeName = Writs.markName(markFigure(pkt.text()), pkt.more());
                arrive(foeAccent, Component.m_237115_("writ.cysator.toast.sighted"), foeName,
                        BADGE, pkt.value());
                CinemaSound.ui(UltraSounds.AMBUSH_STING, 0.9F, 0.9F);
            }
            case 9 -> { // a writ sealed
                // First extra piece is the faction; the second is a further number shown in the
                // sealed line.
                int universe = number(more, 0);
                // Only a writ quarry's plate is dropped; a nemesis plate still stands.
                if (foeOfWrit) {
                    foe = -1;
                }
                carrying = false;
                push(0xffd35a,
                        Component.m_237115_("writ.cysator.toast.sealed"),
                        Component.m_237110_("writ.cysator.toast.sealed_line",
                                Component.m_237115_(Factions.of(universe).key()),
                                JournalScreen.number(pkt.value()), number(more, 1)),
                        BADGE, universe, SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 0.95F, 1.0F);
            }
            case 10 -> { // a chronicle line, headed by the renown it paid when there was any
                // A positive value heads the card with the renown earned; zero or less gives the
                // plain chronicle heading.
                Component head = pkt.value() > 0
                        ? Component.m_237110_("chronicle.cysator.toast.renown", pkt.value())
                        : Component.m_237115_("chronicle.cysator.toast");
                push(0xffd98a, head,
                        Component.m_237110_("chronicle.cysator.line." + pkt.text(),
                                arg(more, 0), arg(more, 1), arg(more, 2)),
                        QUILL, 0, LINE_MS);
                CinemaSound.ui(UltraSounds.SCENE_TICK, 1.1F, 0.45F);
            }
            case 11 -> { // renown rank passed
                // Clamped to 1..12 so rank - 1 always indexes the twelve-entry colour table; 0
                // becomes rank 1 and 15 becomes rank 12.
                int rank = Math.max(1, Math.min(12, pkt.value()));
                push(Renown.RANK_RGB[rank - 1],
                        Component.m_237115_("renown.cysator.toast.rank"),
                        Component.m_237115_("renown.cysator.brings." + rank),
                        CREST, rank, RANK_MS);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 0.85F, 1.0F);
            }
            case 12 -> { // someone speaks — a speech plate, not a card.
                // The first extra piece names the speaker. Its prefix picks how: "m:" for a mark,
                // "e:" for an entity id and "n:" for a literal name; with no known prefix the
                // whole piece is used.
                String by = more.length > 0 ? more[0] : "";
                if (by.startsWith("m:")) { // a mark speaks: their plate's name
                    // The limit of 3 keeps any colons inside the name; "m:3:A:B" gives figure 3
                    // and name "A:B".
                    String[] mark = by.split(":", 3);
                    speaker = Writs.markName(number(mark, 1), mark.length > 2 ? mark[2] : "");
                } else if (by.startsWith("e:")) { // a kind of being speaks: its mob name
                    speaker = JournalScreen.entityName(by.substring(2));
                } else {
                    speaker = Component.m_237113_(by.startsWith("n:") ? by.substring(2) : by);
                }
                // The speaker occupies more[0], so the spoken line's own arguments start at
                // more[1].
                speech = Component.m_237110_(pkt.text(), arg(more, 1), arg(more, 2));
                // The top byte is masked off so the value carries only RGB; alpha is added when
                // drawing.
                speechAccent = pkt.value() & 0xffffff;
                // A new line replaces the old one and restarts its fade.
                speechAt = Util.m_137550_();
            }
            case 13 -> { // your standing with an order changed
                // The value packs faction and step as faction × 8 + step. For example, 19 gives
                // faction 2, step 3; 45 gives faction 5, step 5, whose line key is capped at 4.
                int universe = pkt.value() / 8;
                int step = pkt.value() % 8;
                push(Factions.of(universe).rgbA(),
                        Component.m_237110_("writ.cysator.toast.standing",
                                Component.m_237115_("writ.cysator.standing." + step)),
                        Component.m_237110_("writ.cysator.toast.standing_line." + Math.min(step, 4),
                                Component.m_237115_(Factions.of(universe).key())),
                        BADGE, universe, 5200);
                CinemaSound.ui(UltraSounds.UI_CONFIRM, 0.9F, 0.9F);
            }
            case 14 -> { // an omen
                push(0x9fc4ff,
                        Component.m_237110_("omen.cysator.toast", Component.m_237115_("omen.cysator." + pkt.text())),
                        Component.m_237115_("omen.cysator." + pkt.text() + ".about"),
                        OMEN, 0, 5200);
            }
            case 15 -> { // a relic found
                // Clamped to 0..20 before indexing the relic colour table and building the relic
                // key.
                int relicId = Math.max(0, Math.min(20, pkt.value()));
                push(Voyages.RELIC_RGB[relicId],
                        Component.m_237115_("relic.cysator.toast"),
                        Component.m_237115_("relic.cysator." + relicId),
                        RELIC, relicId, SHOWN_MS);
                CinemaSound.ui(UltraSounds.UI_CONFIRM, 0.8F, 1.0F);
            }
            case 16 -> { // a voyage advanced: the card names its next leg
                Component leg = Component.m_237119_();
                // Leaves the line empty when no voyage id matches or the leg index is out of
                // range; if several voyages share the id, the last one wins.
                for (Voyages.Voyage v : Voyages.ALL) {
                    if (v.id().equals(pkt.text()) && pkt.value() >= 0 && pkt.value() < v.legs().length) {
                        Voyages.Leg next = v.legs()[pkt.value()];
                        leg = Component.m_237110_("voyage.cysator.leg." + next.kind().name().toLowerCase(Locale.ROOT), next.count(), next.arg());
                    }
                }
                push(0x9fc4ff,
                        Component.m_237110_("voyage.cysator.toast", Component.m_237115_("voyage.cysator." + pkt.text())),
                        leg, QUILL, 0, SHOWN_MS);
                CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.1F, 0.8F);
            }
            case 17 -> { // an order's champion appears, tinted by its order
                // Like case 4, the foe is set first so arrive() holds the title for the plate.
                foe = pkt.entity();
                foeOfWrit = false;
                foeAccent = Factions.of(pkt.value()).rgbA();
                foeName = JournalScreen.entityName(pkt.text());
                arrive(foeAccent, Component.m_237110_("writ.cysator.toast.champion",
                        Component.m_237115_(Factions.of(pkt.value()).key())),
                        foeName, BADGE, pkt.value());
                CinemaSound.ui(UltraSounds.AMBUSH_STING, 1.1F, 0.9F);
            }
            case 18 -> { // an order's champion bested
                foe = -1;
                push(0xffd35a,
                        Component.m_237115_("writ.cysator.toast.bested"),
                        Component.m_237110_("writ.cysator.toast.bested_line",
                                JournalScreen.entityName(pkt.text()),
                                Component.m_237115_(Factions.of(pkt.value()).key())),
                        BADGE, pkt.value(), SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_VICTORY, 1.0F, 1.0F);
            }
            case 19 -> { // the champion held
                foe = -1;
                push(0x95a1b8,
                        Component.m_237115_("writ.cysator.toast.held"),
                        Component.m_237110_("writ.cysator.toast.held_line", JournalScreen.entityName(pkt.text())),
                        BADGE, pkt.value(), SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_OVER, 1.0F, 1.0F);
            }
            case 20 -> { // the trail went cold
                // Same as a sealed writ: only a quarry plate is dropped and the tracker is
                // cleared.
                if (foeOfWrit) {
                    foe = -1;
                }
                carrying = false;
                push(0x95a1b8,
                        Component.m_237115_("writ.cysator.toast.stale"),
                        Component.m_237115_("writ.cysator.toast.stale_line"),
                        PLAIN, 0, SHOWN_MS);
                CinemaSound.ui(UltraSounds.EVENT_OVER, 1.0F, 0.8F);
            }
            default -> {
            }
        }
    }

    /**
     * Offers the card to UltraNotices first and keeps it for drawing only if that call returns
     * false. Rank cards go out with the rank's name as title, the line as extra text, and a
     * rank-keyed id. Other cards get an id built from both lines' text.
     */
    private static void push(int accent, Component head, Component line, int icon, int about, long shown) {
        Toast toast = new Toast(accent, head, line, icon, about, shown);
        boolean crest = icon == CREST;
        Component shownName = crest
                ? Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[Math.max(1, Math.min(12, about)) - 1])
                : line;
        String cardId = crest ? "journal_rank:" + about : "journal:" + head.getString() + "|" + line.getString();
        if (UltraNotices.journal(cardId, accent, head, shownName,
                crest ? line : null, shown, crest,
                (g, cx, cy, r, t, a) -> icon(g, toast, cx, cy, t, a))) {
            return; // the notice feed took it instead of a card
        }
        // A card already waiting or showing is not queued twice.
        for (Toast carried : WAITING) {
            if (same(carried, toast)) {
                return;
            }
        }
        if (showing != null && same(showing, toast)) {
            return;
        }
        // Past eight waiting cards the new card is dropped, not queued.
        if (WAITING.size() < 8) {
            WAITING.add(toast);
        }
    }

    /** True when two cards render the same card — icon, subject and both lines. */
    private static boolean same(Toast a, Toast b) {
        // Compares the rendered strings rather than the components, so two cards with equal text
        // count as the same even if built differently; accent and lifetime are ignored.
        return a.icon() == b.icon() && a.about() == b.about()
                && a.head().getString().equals(b.head().getString())
                && a.line().getString().equals(b.line().getString());
    }

    /** An arrival flies as a plain card when no foe is tracked; otherwise it is held for
     *  the prey plate to show. */
    private static void arrive(int accent, Component head, Component line, int icon, int about) {
        // Every caller sets foe first, so this branch runs only when the packet's entity id was
        // negative. A new arrival replaces any arrival already held.
        if (foe < 0) {
            arrival = null;
            push(accent, head, line, icon, about, SHOWN_MS);
            return;
        }
        arrival = new Toast(accent, head, line, icon, about, SHOWN_MS);
        arrivalAt = Util.m_137550_();
        arrivalSeen = false;
    }

    /** How far the arrival title is shown on the prey plate: eases in, holds, eases out. */
    private static float arrivalShare(long now) {
        if (arrival == null) {
            return 0;
        }
        // Eases up over the first 300 ms and down over the last 300 ms of ARRIVAL_MS. At 150 ms it
        // is ease(0.5) = 0.5, from 300 to 4300 ms it is 1, and at 4450 ms it is 0.5 again.
        long alive = now - arrivalAt;
        return Math.min(ease(alive / 300F), ease((ARRIVAL_MS - alive) / 300F));
    }

    /** Draws a line, shrunk in place when it is wider than its room. */
    private static void plainFit(GuiGraphics g, Font font, Component line, int x, int y, int space, int argb) {
        // Text that fits, or has no width, is drawn as is; only wider text is scaled.
        int width = UltraUi.width(font, line);
        if (width <= space || width <= 0) {
            UltraUi.plain(g, font, line, x, y, argb);
            return;
        }
        // Scales by room over width, and the y shift of (1 - s) × 4 keeps the shrunk text near its
        // original middle. For example, width 200 and room 150 give s = 0.75 and a 1-pixel drop.
        float s = (float) space / width;
        // Pushed and popped around the scaled draw so the translate and scale don't leak into
        // later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y + (1f - s) * 4f, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        UltraUi.plain(g, font, line, 0, 0, argb);
        g.m_280168_().m_85849_();
    }

    /** Smoothstep, clamped to 0..1. */
    private static float ease(float x) {
        // 3c² − 2c³ after clamping; ease(0.5) = 0.5, and values beyond the range give 0 or 1, so
        // callers may pass negative or overlong times.
        float c = Math.max(0f, Math.min(1f, x));
        return c * c * (3f - 2f * c);
    }

    /** The entity id the prey plate follows, -1 when none. */
    public static int foe() {
        // Exposed for other client code that needs the prey plate's target id.
        return foe;
    }

    /**
     * The prey plate: the foe's name and health bar, with the arrival title growing in above.
     *
     * @return whether the plate was drawn.
     */
    private static boolean foeBar(GuiGraphics g, Minecraft mc, Font font, int width) {
        // Without a world to look the id up in, the plate is skipped but the id is kept.
        if (foe < 0 || mc.f_91073_ == null) {
            return false;
        }
        Entity entity = mc.f_91073_.m_6815_(foe);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
            // An id that finds nothing keeps the plate pending, since the entity may just not be
            // loaded yet. An entity that is found but isn't a LivingEntity, or fails m_6084_,
            // clears the plate for good.
            if (entity != null) {
                foe = -1;
            }
            return false;
        }
        // While an arrival is up the plate grows taller to fit its title.
        float entry = arrivalShare(Util.m_137550_());
        // Up to 9 extra pixels of height, scaled by the arrival's share; the title appears only
        // once the ramp reaches 8, which needs a share of about 0.83 or more.
        int ramp = Math.round(9f * entry);
        int[] box = HudLayout.topSlot(width, 202, 132, 24 + ramp);
        int x = box[0] + 6;
        int w = box[2] - 12;
        int y = box[1] + 3 + ramp;
        UltraUi.colours(foeAccent, 0xffb03b);
        UltraUi.plate(g, x - 6, box[1], w + 12, 24 + ramp);
        if (arrival != null) {
            // Marks the arrival as seen whenever the plate is drawn with it held, even during
            // frames where its title is still too small to draw.
            arrivalSeen = true;
            int alpha = Math.round(255f * entry);
            if (ramp >= 8 && alpha >= 8) {
                // The arrival title in capitals, scaled to fit the plate.
                Component nano = Component.m_237113_(arrival.head().getString().toUpperCase(Locale.ROOT));
                // Capped at 0.75 scale and shrunk further so the capitalised title fits within w -
                // 8, with the y nudge compensating for the smaller glyphs.
                float s = Math.min(0.75F, (float) (w - 8) / Math.max(1, UltraUi.width(font, nano)));
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x + w / 2f, box[1] + 3f + (0.75f - s) * 4f, 0);
                g.m_280168_().m_85841_(s, s, 1f);
                UltraUi.plain(g, font, nano, -UltraUi.width(font, nano) / 2, 0,
                        (alpha << 24) | (UltraUi.mix(foeAccent, 0xffffff, 0.55F) & 0xffffff));
                g.m_280168_().m_85849_();
            }
        }
        // Names that fit are drawn at full size; longer ones are scaled down to w - 8 around the
        // plate's centre instead of being cut.
        if (UltraUi.width(font, foeName) <= w - 8) {
            UltraUi.centered(g, font, foeName, x + w / 2, y + 1, 0xffffe9e0);
        } else {
            // A long name is shrunk to the plate's span rather than cut.
            float s2 = (float) (w - 8) / Math.max(1, UltraUi.width(font, foeName));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + w / 2f, y + 1f + (1f - s2) * 4f, 0);
            g.m_280168_().m_85841_(s2, s2, 1f);
            UltraUi.centered(g, font, foeName, 0, 0, 0xffffe9e0);
            g.m_280168_().m_85849_();
        }
        // Fill is current over maximum health, with the divisor held at 1 or more so a zero
        // maximum can't divide by zero.
        UltraUi.bar(g, x, y + 12, w, 6, living.m_21223_() / Math.max(1, living.m_21233_()), 0xff000000 | foeAccent);
        // Restores the default theme after UltraUi.colours tinted the plate, so later UI isn't
        // drawn in the foe's colours.
        UltraUi.theme(UltraUi.Theme.ULTRA);
        return true;
    }

    /** The speech plate — coloured by the speaker's accent, eased in and away. */
    private static void speech(GuiGraphics g, Font font, int width) {
        long age = Util.m_137550_() - speechAt;
        // Expired or absent lines are cleared here, so the line lives only as long as frames keep
        // drawing it.
        if (speech == null || age > SPEECH_MS) {
            speech = null;
            return;
        }
        // Fades in over 220 ms and out over the final 400 ms of SPEECH_MS.
        float shown = Math.min(ease(age / 220F), ease((SPEECH_MS - age) / 400F));
        // Wrap in the plate's room rather than shrinking to fit, up to six lines.
        int room = Math.min(250, Math.max(120, width - 60));
        List<FormattedCharSequence> lines = UltraUi.wrap(font, speech, room);
        // Lines past the sixth are wrapped but never drawn.
        int shownLines = Math.min(6, lines.size());
        int widest = UltraUi.width(font, speaker) + 8;
        for (int i = 0; i < shownLines; i++) {
            widest = Math.max(widest, font.m_92724_(lines.get(i)));
        }
        int w = widest + 26;
        // 15 pixels for the speaker row and padding, plus 9 per shown line; three lines give 42.
        int h = 15 + shownLines * 9;
        int[] box = HudLayout.topSlot(width, w, h);
        int x = box[0];
        int y = box[1];
        int alpha = Math.round(shown * 255);
        // Nearly transparent frames draw nothing at all.
        if (alpha < 8) {
            return;
        }
        // The shader tint applies the fade to the plate and art; it is reset to opaque at the end
        // so later HUD drawing isn't faded.
        g.m_280246_(1f, 1f, 1f, shown);
        UltraUi.colours(speechAccent, 0xffffff);
        UltraUi.plate(g, x, y, w, h);
        // A double chevron marking the speaker, drawn in one batched pass.
        UltraUi.batch(g, () -> {
            JournalArt.spike(g, x + 9f, y + 9f, Math.PI * 0.65, 0f, 5f, 1.8f,
                    UltraUi.argb(alpha, 0xffffff), UltraUi.argb(alpha, speechAccent));
            JournalArt.spike(g, x + 14f, y + 9f, Math.PI * 0.65, 0f, 5f, 1.8f,
                    UltraUi.argb(alpha, 0xffffff), UltraUi.argb(alpha, speechAccent));
        });
        UltraUi.plain(g, font, speaker, x + 20, y + 4,
                (alpha << 24) | (UltraUi.mix(speechAccent, 0xffffff, 0.45F) & 0xffffff));
        for (int i = 0; i < shownLines; i++) {
            g.m_280649_(font, lines.get(i), x + 20, y + 14 + i * 9, (alpha << 24) | 0xe6ecf8, false);
        }
        g.m_280246_(1f, 1f, 1f, 1f);
        UltraUi.theme(UltraUi.Theme.ULTRA);
    }

    /** The writ plate: progress for a chained writ, or a compass needle, distance and time
     *  left for a hunt. */
    private static void writ(GuiGraphics g, Minecraft mc, Font font, int width) {
        Factions.Faction order = Factions.of(writUniverse);
        // A non-zero kind draws progress instead of a compass and returns early; the countdown is
        // never checked for chained writs.
        if (writKind != 0) {
            // A chained writ: a progress plate with the order's badge, in the order's colours.
            Component head = Component.m_237110_("writ.cysator.track.writ", Component.m_237115_(order.key()));
            Component line = Component.m_237110_("writ.cysator.track." + Factions.KINDS[Math.max(0, Math.min(Factions.KINDS.length - 1, writKind))], writHave, writGoal);
            // At least 160 wide, else the wider text plus 36 for the badge and margins.
            int width2 = Math.max(160, Math.max(UltraUi.width(font, head), UltraUi.width(font, line)) + 36);
            int[] box = HudLayout.topSlot(width, width2, 20);
            int x = box[0];
            int y = box[1];
            UltraUi.colours(order.rgbA(), order.rgbB());
            UltraUi.plate(g, x, y, width2, 20);
            UltraUi.batch(g, () -> JournalArt.badge(g, writUniverse, x + 14f, y + 10f, 7.5f, true));
            UltraUi.plain(g, font, head, x + 26, y + 2, 0xff000000 | UltraUi.mix(order.rgbA(), 0xffffff, 0.3F));
            UltraUi.plain(g, font, line, x + 26, y + 11, 0xfffff2e0);
            UltraUi.theme(UltraUi.Theme.ULTRA);
            return;
        }
        long left = huntUntil - Util.m_137550_();
        // Reaching the deadline stops tracking on the spot; nothing is drawn that frame or after
        // until track() turns it back on.
        if (left <= 0) {
            carrying = false;
            return;
        }
        boolean sameWorld = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString().equals(huntWorld);
        double dx = huntX + 0.5 - mc.f_91074_.m_20185_();
        double dz = huntZ + 0.5 - mc.f_91074_.m_20189_();
        // Horizontal distance only, to the block's centre, truncated to whole blocks.
        int dist = (int) Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw: 0 = south (+Z), increasing toward west (-X).
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        // Bearing minus the player's yaw, so the needle angle is zero when the player faces the
        // mark. With the mark due east, dx > 0 and dz = 0 give a bearing of -90°, which matches a
        // player whose yaw is -90.
        double relative = Math.toRadians(Mth.m_14175_(bearing - mc.f_91074_.m_146908_()));

        Component head = sameWorld
                ? Component.m_237110_("writ.cysator.track.away", dist)
                : Component.m_237115_("writ.cysator.track.elsewhere");
        // Remaining time in whole seconds, formatted by JournalScreen.clock.
        Component marker = Component.m_237113_(JournalScreen.clock((int) (left / 1000)));
        // Wide enough for the name on the left, distance on the right and the compass and badge,
        // with 180 as the floor.
        int w = Math.max(180, UltraUi.width(font, marked) + UltraUi.width(font, head) + 76);
        int[] box = HudLayout.topSlot(width, w, 20);
        int x = box[0];
        int y = box[1];
        UltraUi.colours(order.rgbA(), order.rgbB());
        UltraUi.plate(g, x, y, w, 20);
        // A compass ring in the order's colours with a needle toward the mark (a dot when
        // the mark is in another world), and the order's badge at the far end.
        float cx = x + 14f;
        float cy = y + 10f;
        UltraUi.batch(g, () -> {
                    UltraUi.ring(g, cx, cy, 6f, 7.2f, UltraUi.argb(255, order.rgbA()), UltraUi.argb(255, order.rgbB()));
                    if (sameWorld) {
                        JournalArt.spike(g, cx, cy, relative - Math.PI / 2, -3.5f, 6f, 3.2f, 0xffffffff, UltraUi.argb(255, order.rgbA()));
                    } else {
                        JournalArt.dot(g, cx, cy, 2f, 0xff95a1b8);
                    }
                    JournalArt.badge(g, writUniverse, x + w - 13f, cy, 7f, true);
                });

        UltraUi.plain(g, font, Component.m_237115_("writ.cysator.track.marked"), x + 26, y + 2, 0xff000000 | UltraUi.mix(order.rgbA(), 0xffffff, 0.3F));
        UltraUi.plain(g, font, marked, x + 26, y + 11, 0xfffff2e0);

        UltraUi.plain(g, font, head, x + w - 24 - UltraUi.width(font, head), y + 2, 0xffffffff);
        // The countdown turns red in the last two minutes, 120000 ms.
        UltraUi.plain(g, font, marker, x + w - 24 - UltraUi.width(font, marker), y + 11,
                left < 120000 ? 0xffff6b6b : 0xff95a1b8);
        UltraUi.theme(UltraUi.Theme.ULTRA);
    }

    /** A card's icon, keyed by its icon kind and drawn in the card's accent. */
    private static void icon(GuiGraphics g, Toast toast, float cx, float cy, long t, int alpha) {
        switch (toast.icon) {
            // The seal unpacks the number built in receive(), index in the low two digits and
            // grade above; Math.max clamps a -1 index to 0.
            case SEAL -> JournalArt.seal(g, Math.max(0, toast.about % 100), toast.accent, cx, cy, 8.5f, toast.about / 100);
            case CREST -> JournalArt.crest(g, toast.about, cx, cy, 11f, alpha);
            case BADGE -> JournalArt.badge(g, toast.about, cx, cy, 8.5f, true);
            case RELIC -> JournalArt.relic(g, toast.about, cx, cy, 8f, true);
            case BREATH -> JournalArt.breath(g, cx, cy, 6.5f, true);
            case QUILL -> { // a nib that writes a line beneath it
                // The nib travels and the line grows over the first 700 ms of the card's age, then
                // both stay still.
                float d = Math.min(1f, t / 700F);
                UltraUi.line(g, cx - 6f, cy + 5f, cx - 6f + 12f * d, cy + 5f, 1.2f,
                        UltraUi.argb(alpha, toast.accent), UltraUi.argb(alpha, 0xffffff));
                JournalArt.spike(g, cx - 5f + 10f * d, cy + 4f, Math.PI * 0.75, -9f, 0f, 2.2f,
                        UltraUi.argb(alpha, 0xffffff), UltraUi.argb(alpha, toast.accent));
            }
            case OMEN -> // a slowly turning star
                    JournalArt.star(g, cx, cy, 4, 1.4f, 8f, 1.8f, t / 1400.0, UltraUi.argb(alpha, 0xffffff), UltraUi.argb(alpha, toast.accent));
            default -> { // plain: a ring with four turning spokes
                // Spokes turn at age / 900 radians, about one full turn every 5.7 seconds.
                float turn = t / 900F;
                UltraUi.ring(g, cx, cy, 6.5f, 8f, UltraUi.argb(alpha, toast.accent), UltraUi.argb(alpha, UltraUi.mix(toast.accent, 0xffffff, 0.5F)));
                for (int i = 0; i < 4; i++) {
                    double a2 = turn + Math.PI / 2 * i;
                    UltraUi.line(g, cx + (float) Math.cos(a2) * 2f, cy + (float) Math.sin(a2) * 2f,
                            cx + (float) Math.cos(a2) * 5.5f, cy + (float) Math.sin(a2) * 5.5f, 1.4f,
                            UltraUi.argb(alpha, 0xffffff), UltraUi.argb(alpha, toast.accent));
                }
            }
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // A full reset for a new session, including the tracked foe and writ that clear() leaves
        // in place.
        WAITING.clear();
        showing = null;
        foe = -1;
        carrying = false;
        speech = null;
        arrival = null;
    }

    /**
     * Drops cards, the spoken line and any held arrival, but keeps the prey plate's foe and the
     * writ tracker running.
     */
    public static void clear() {
        WAITING.clear();
        showing = null;
        speech = null;
        arrival = null;
    }

    private static void draw(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player; writ() reads the player's position unguarded, so this
        // check must stay first.
        if (mc.f_91074_ == null) {
            return;
        }
        // Respect the player's HUD toggle (F1).
        if (mc.f_91066_.f_92062_) {
            return;
        }
        Font font = mc.f_91062_;
        Screen open = mc.f_91080_;
        long now = Util.m_137550_();

        // The top band: the prey plate, else the writ plate, then the speech plate.
        if (!HudLayout.hidden()) {
            // The writ plate only takes the slot when the prey plate drew nothing this frame.
            boolean foeOnLaurel = foeBar(g, mc, font, width);
            if (!foeOnLaurel && carrying) {
                writ(g, mc, font, width);
            }
            speech(g, font, width);
            // An arrival the plate has not shown after a short wait falls back to a card;
            // it is dropped once the foe is gone or its time is up.
            if (arrival != null) {
                // The arrival is dropped, not carded, when the foe has gone or ARRIVAL_MS has run
                // out. If the plate hasn't drawn it within 1500 ms, it is pushed as an ordinary
                // card.
                if (foe >= 0 && now - arrivalAt < ARRIVAL_MS) {
                    if (!arrivalSeen && now - arrivalAt >= ARRIVAL_WAIT_MS) {
                        Toast alone = arrival;
                        arrival = null;
                        push(alone.accent(), alone.head(), alone.line(), alone.icon(), alone.about(), alone.shown());
                    }
                } else {
                    arrival = null;
                }
            }
        } else if (arrival != null) {
            // Moving the start forward each hidden frame freezes the arrival's age, so it neither
            // expires nor falls back while the band is hidden.
            arrivalAt = now; // the arrival's clock waits while the HUD is hidden
        }

        // Cards wait while the journal or a covering screen is open.
        if (open instanceof JournalScreen || HudGate.covers(open)) {
            // Resetting every frame holds the age at zero, so after the screen closes the card
            // fades in again with its whole lifetime left.
            since = now; // so the card keeps its full time
            return;
        }
        if (showing == null) {
            // A new card starts timing on the frame it is polled; an empty queue leaves showing
            // null.
            showing = WAITING.poll();
            since = now;
        }
        Toast toast = showing;
        if (toast == null) {
            return;
        }
        long age = now - since;
        // An expired card vanishes this frame and the next one is polled on the following frame.
        if (age > toast.shown) {
            showing = null;
            return;
        }
        boolean crest = toast.icon == CREST;
        float appear = Math.min(ease(age / (float) IN_MS), ease((toast.shown - age) / (float) OUT_MS));

        // A rank card headlines the rank's name, drawn large above the card's lines.
        Component headline = crest
                ? Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[Math.max(1, Math.min(12, toast.about)) - 1])
                : toast.head;
        // Rank cards size for the headline drawn at 1.4× scale; other cards size for the heading
        // plus 16 pixels of icon room, or the line if wider.
        int inner = crest
                ? Math.max(Math.round(UltraUi.width(font, headline) * 1.4f),
                        Math.max(UltraUi.width(font, toast.head()), UltraUi.width(font, toast.line())))
                : Math.max(UltraUi.width(font, toast.head()) + 16, UltraUi.width(font, toast.line()));
        // The inner width plus icon room is capped at the screen width less 20, then raised to the
        // minimum. For example, an ordinary card with inner 150 on a 427-wide screen is 194 wide.
        int w = Math.max(crest ? 210 : 170, Math.min(width - 20, inner + (crest ? 56 : 44)));
        int h = crest ? 44 : 30;
        // Slides down from above as it fades in.
        int[] box = HudLayout.topSlot(width, w, h);
        int x = box[0];
        // At appear 0 the card sits 22 pixels above its slot and slides down as it fades in;
        // HudLayout.clearOfBanner then adjusts the final y.
        int y = HudLayout.clearOfBanner(Math.round(box[1] - (1f - appear) * 22f), h);

        int alpha = Math.round(appear * 255);
        if (alpha < 8) {
            return;
        }
        // One push covers the whole card and is matched by the pop at the end, along with the tint
        // reset.
        g.m_280168_().m_85836_();
        g.m_280246_(1f, 1f, 1f, appear);
        UltraUi.colours(toast.accent, UltraUi.mix(toast.accent, 0xffffff, 0.4F) & 0xffffff);
        UltraUi.plate(g, x, y, w, h);
        // The card's vector art in one batched pass.
        UltraUi.batch(g, () -> {
            // A rank card glows behind its emblem and a one-shot light sweeps across it.
            if (crest) {
                // The sweep crosses once in the first 1200 ms and fades as it goes, leaving only
                // the glow afterwards.
                float sweep = Math.min(1f, age / 1200F);
                UltraUi.glow(g, x + 22f, y + h / 2f, 30f, UltraUi.argb((int) (alpha * 0.35F), toast.accent));
                UltraUi.horizontal(g, x + 6 + (w - 12) * sweep * 0.75f, y + 2, (w - 12) * 0.25f, h - 4,
                        UltraUi.argb(0, 0xffffff), UltraUi.argb((int) (alpha * 0.22F * (1f - sweep)), 0xffffff));
            }
            icon(g, toast, x + (crest ? 22f : 16f), y + h / 2f, age, alpha);
            // A short accent streak runs along the bottom edge as the card enters.
            float life = Math.min(1f, age / 900F);
            UltraUi.horizontal(g, x + 8 + (w - 16) * life * 0.8f, y + h - 2, (w - 16) * 0.2f, 1,
                    UltraUi.argb(0, toast.accent), UltraUi.argb((int) (alpha * (1f - life)), 0xffffff));
        });

        int light = (alpha << 24) | (UltraUi.mix(toast.accent, 0xffffff, 0.55F) & 0xffffff);
        if (crest) {
            UltraUi.plain(g, font, toast.head, x + 44, y + 4, (alpha << 24) | 0xc8d2e6);
            // Only the rank headline is scaled to 1.4×, inside its own push and pop, so the lines
            // under it stay at normal size.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 44f, y + 14f, 0);
            g.m_280168_().m_85841_(1.4f, 1.4f, 1f);
            UltraUi.plain(g, font, headline, 0, 0, light);
            g.m_280168_().m_85849_();
            plainFit(g, font, toast.line, x + 44, y + 31, w - 52, (alpha << 24) | 0xe6ecf8);
        } else {
            plainFit(g, font, toast.head, x + 30, y + 5, w - 38, light);
            plainFit(g, font, toast.line, x + 30, y + 17, w - 38, (alpha << 24) | 0xe6ecf8);
        }
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
        UltraUi.theme(UltraUi.Theme.ULTRA);
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class JournalToastsRegistration {
        private JournalToastsRegistration() {
        }

        @SubscribeEvent
        public static void registerJournalToasts(RegisterGuiOverlaysEvent event) {
            // Registered above every other overlay on the mod bus, while the outer class's
            // handlers use the default event bus; the partial tick and height are not used.
            event.registerAboveAll("journal_toasts",
                    (gui, g, partial, width, height) -> JournalToasts.draw(g, width, height));
        }
    }
}
