/*
 * Builds and draws the Destroyer-Path panel in three parts. A full-height left column shows the
 * shown domain's emblem, god, angel and queued facts. A right column shows the training bar, trial
 * rows, an optional demand row, an energy bar, the page message and rank-dependent action buttons,
 * and a bottom strip holds twelve seat chips and the footer buttons. The layout method measures
 * everything into fields at the UI scale, and the render pass only reads those fields plus live
 * state. Actions reach the server either as a base path request with a fresh sequence number or as
 * a domain packet, and each tick rebuilds the layout when the path view, the domain version or the
 * resign confirmation changes.
 */
package com.cysator.client.divine;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerTrial;
import com.butterjaffa.noeabosses.V095Network;
import com.butterjaffa.noeabosses.client.DestroyerAppearanceClientState;
import com.butterjaffa.noeabosses.client.DestroyerPathScreen;
import com.butterjaffa.noeabosses.client.V095ClientDestroyerState;
import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.net.DomainActionC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Destroyer-Path screen. It takes the place of the base path screen and works on
 * the base path's state and actions, adding the domain in question, who holds its
 * seat, and the holders of the Twelve.
 */
@OnlyIn(Dist.CLIENT)
public class DestroyerPathUltraScreen extends ScaledScreen {
    /**
     * Opaque gold ink for the title, the Destroyer rank note and a held seat.
     */
    private static final int GOLD = 0xFFFFD35A;
    /**
     * The panel width is clamped between MIN_W and MAX_W before any fit scaling; MIN_H is the
     * floor for the measured height.
     */
    private static final int MIN_W = 400;
    private static final int MAX_W = 452;
    private static final int MIN_H = 232;
    /**
     * Vertical step between trial and demand rows; each row is drawn 12 tall, which leaves a
     * 1-pixel gap.
     */
    private static final int ROW = 13;
    /**
     * A resign armed at time t confirms on a second press before t + 4000 ms.
     */
    private static final long CONFIRM_MS = 4_000L;

    /**
     * The view reference and domain version the current layout was built from; the tick compares
     * against both to decide whether to rebuild.
     */
    private V095ClientDestroyerState.View seen;
    private int seenVersion;

    /** A side-column fact prepared for drawing, and the ink it is drawn in. */
    private record Note(Fitting.Block block, int colour) {
    }

    /**
     * Extra scale of at most 1, applied on top of the UI scale so that an oversized panel shrinks
     * to the window.
     */
    private float fit = 1f;
    /**
     * Absolute panel position and size in unscaled UI units.
     */
    private int left, top, w, h;
    private int sideW, mainX, mainW;
    /**
     * These are offsets from top, except infoRight, which is an absolute x that keeps the seat
     * info line short of the footer buttons.
     */
    private int trialsY, energyY, messageY, messageH, columnBottom, seatsY, footerY, infoRight;
    /**
     * Cleared and refilled on each layout; the side column draws the notes in the same order and
     * with the same spacing used to measure them.
     */
    private final List<Note> notes = new ArrayList<>();
    private Component message;
    /**
     * Null when there is no message or when fewer than 8 pixels are left for it.
     */
    private Fitting.Block messageBlock;
    /**
     * Zero when not armed, otherwise the millisecond time until which a resign press confirms; it
     * survives rebuilds because it lives on the instance.
     */
    private long resignArmedUntil;
    /**
     * Set by the layout and read by the draw pass, so a demand row is drawn only when space was
     * reserved for it.
     */
    private boolean demandRow;

    public DestroyerPathUltraScreen() {
        super(Component.m_237115_("gui.cysator.destroyer_path.title"));
    }

    /**
     * Called after the base path has acted. If this screen is already open it is
     * rebuilt; otherwise, when the base path screen was opened and the config allows
     * it, that screen is replaced by this one.
     */
    public static void afterNoea(boolean opened) {
        Minecraft mc = Minecraft.m_91087_();
        // Checked first, so a second call never stacks a new copy on top of an open one.
        if (mc.f_91080_ instanceof DestroyerPathUltraScreen open) {
            // Already open: rebuild against the new state.
            open.m_232761_();
            return;
        }
        // The screen is replaced only when the caller reports that the base screen was opened and
        // that screen is still current; in every other case nothing changes.
        if (opened && mc.f_91080_ instanceof DestroyerPathScreen
                && UltraClientConfig.destroyerPathScreen()) {
            mc.m_91152_(new DestroyerPathUltraScreen());
        }
    }

    /**
     * Reads the base path's current view on every call; the tick compares this reference with
     * seen, so a new view object counts as a change even if its contents are equal.
     */
    private static V095ClientDestroyerState.View state() {
        return V095ClientDestroyerState.current();
    }

    /** The domain the path is shown for, falling back to universe 7. */
    private static Domains.Domain domain() {
        // When the lookup yields null, universe 7 is shown instead, so callers get the fallback
        // domain rather than null.
        Domains.Domain domain = Domains.of(DomainClient.pathUniverse());
        return domain == null ? Domains.of(7) : domain;
    }

    /** Whether the player holds no office, or holds it in the universe shown. */
    private static boolean ownGod() {
        // For example, own 3 with universe 3 shown gives true, and own 3 with universe 5 shown
        // gives false.
        return DomainClient.pathOwn() == 0 || DomainClient.pathOwn() == DomainClient.pathUniverse();
    }

    private static Component rankName(DestroyerRank rank) {
        // A null rank is treated as NONE, and Locale.ROOT keeps the key stable across system
        // locales; DESTROYER, for example, gives the key ending in rank.destroyer.
        return Component.m_237115_("destroyer.cysator.rank." + (rank == null ? DestroyerRank.NONE : rank).name().toLowerCase(Locale.ROOT));
    }

    private static Component trialName(DestroyerTrial trial) {
        // The trial must not be null; callers pass enum values or a next trial that has already
        // been checked.
        return Component.m_237115_("destroyer.cysator.trial.name." + trial.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The message for the page: the domain's own message, or else the base path
     * state's text once it has been received.
     */
    private static Component answer(V095ClientDestroyerState.View state) {
        // The domain message wins; the base text is used only after the view has been received and
        // only when it is non-empty, so an empty string leaves the page with no message area.
        Component message = DomainClient.pathMessage();
        if (message == null && state.received() && state.message() != null && !state.message().isEmpty()) {
            message = Component.m_237113_(state.message());
        }
        return message;
    }

    private void send(DestroyerAction action) {
        // Each request carries the source entity id from the view current at press time and a new
        // sequence number from the base state.
        V095Network.requestDestroyer(action, state().sourceEntityId(), V095ClientDestroyerState.nextSequence());
    }

    @Override
    protected double toUiX(double mouseX) {
        // Dividing by fit after the base mapping keeps clicks aligned with widgets laid out in
        // unscaled units, matching getUiScale, which multiplies by fit.
        return super.toUiX(mouseX) / fit;
    }

    @Override
    protected double toUiY(double mouseY) {
        return super.toUiY(mouseY) / fit;
    }

    @Override
    protected float getUiScale() {
        return super.getUiScale() * fit;
    }

    private int buttonWidth(Component label, int floor) {
        // The label width plus 14 of padding, but never less than floor; a 50-pixel label with
        // floor 58 gives 64.
        return Math.max(floor, UltraUi.width(this.f_96547_, label) + 14);
    }

    /** Queue one fact for the full-height column, wrapped to fit it. */
    private void note(Component text, int colour, int width) {
        notes.add(new Note(Fitting.block(this.f_96547_, text, width, 20), colour));
    }

    /**
     * Lays out the whole screen in order: it records the snapshot, measures the side notes, the
     * main rows and the message, derives the height and fit, then adds the action, footer and
     * ledger buttons. Every field the draw methods read is set here, so it must run again on each
     * rebuild.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Recorded before anything else so that the tick compares against exactly the state this
        // layout used.
        seen = state();
        seenVersion = DomainClient.version();
        V095ClientDestroyerState.View state = seen;
        Domains.Domain domain = domain();
        DestroyerRank rank = state.rank() == null ? DestroyerRank.NONE : state.rank();
        boolean own = ownGod();
        int ownUniverse = DomainClient.pathOwn();

        // Laid out at the UI scale; fit shrinks the whole panel when it does not fit.
        int uiW = super.getUiWidth();
        int uiH = super.getUiHeight();
        // A UI width of 300 gives 292, which is raised to 400; a width of 600 gives 592, which is
        // cut to 452. A width below the minimum is absorbed later by fit.
        w = Math.max(MIN_W, Math.min(MAX_W, uiW - 8));
        // One full-height column on the left, one stacked column to its right.
        sideW = Math.min(140, Math.round(w * 0.31f));
        // The main column starts after a 12 margin, the side column and an 8 gap; with w 452,
        // mainLeft is 160 and mainW is 452 - 12 - 160 = 280.
        int mainLeft = 12 + sideW + 8;
        mainW = w - 12 - mainLeft;

        notes.clear();
        int noteW = sideW - 14;
        note(Component.m_237110_("gui.cysator.destroyer_path.rank", rankName(rank)), rank == DestroyerRank.DESTROYER ? GOLD : 0xFFFFFFFF, noteW);
        Component office;
        // No rank or no office shows the none text; otherwise the text says whether the office is
        // in the shown universe or in another one.
        if (rank == DestroyerRank.NONE || ownUniverse == 0) {
            office = Component.m_237115_("gui.cysator.destroyer_path.office_none");
        } else if (ownUniverse == domain.universe()) {
            office = Component.m_237110_("gui.cysator.destroyer_path.office_here", ownUniverse);
        } else {
            office = Component.m_237110_("gui.cysator.destroyer_path.office_elsewhere", ownUniverse);
        }
        note(office, ownUniverse == 0 || ownUniverse == domain.universe() ? 0xFFD5DCEC : 0xFFFF6B6B, noteW);
        // An empty holder name means the seat is vacant.
        String holder = DomainClient.holder(domain.universe());
        note(holder.isEmpty() ? Component.m_237115_("gui.cysator.destroyer_path.seat_vacant")
                : Component.m_237110_("gui.cysator.destroyer_path.seat_held", holder),
                holder.isEmpty() ? 0xFF95A1B8 : GOLD, noteW);
        // The appointed-gods count is shown only when its limit differs from 1.
        if (DomainClient.appointedLimit() != 1) {
            note(Component.m_237110_("gui.cysator.destroyer_path.seats_gods", DomainClient.appointed(), DomainClient.appointedLimit()), 0xFFD5DCEC, noteW);
        }
        note(Component.m_237110_("gui.cysator.destroyer_path.seats_apprentices", DomainClient.apprentices(), DomainClient.apprenticeLimit()), 0xFFD5DCEC, noteW);

        // Notes start 80 below the column top (44 to the name block plus 36), so each note then
        // adds its height and a 1-pixel gap.
        int sideNeed = 80;
        for (Note note : notes) {
            sideNeed += note.block().height() + 1;
        }

        message = answer(state);
        boolean energy = rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER;
        // One row to begin, two for this universe's own path, one to pledge as a
        // candidate from elsewhere, and none otherwise.
        int buttonRows = rank == DestroyerRank.NONE ? 1
                : own ? 2
                : rank == DestroyerRank.CANDIDATE ? 1 : 0;
        // Rows are 22 apart and 18 tall, so one row takes 18 and two rows take 40.
        int actionHeight = buttonRows == 0 ? 0 : buttonRows * 22 - 4;
        // The demand row is shown only before apprenticeship.
        demandRow = DomainClient.demandState() != 0 && DomainClient.demandName() != null
                && (rank == DestroyerRank.NONE || rank == DestroyerRank.CANDIDATE);
        // The demand's own button is offered only to this universe's candidate while
        // the demand is open.
        boolean demandOpen = demandRow && own && rank == DestroyerRank.CANDIDATE
                && DomainClient.demandState() == 2
                && DomainClient.demandAction() != null;
        // Trial rows, the optional demand row and the energy row have fixed heights;
        // the message and the side column are measured.
        int y = 62;
        trialsY = y;
        y += (DestroyerTrial.values().length + (demandRow ? 1 : 0)) * ROW + 3;
        energyY = y;
        y += energy ? ROW : 0;
        messageY = y;
        // The message is measured at up to 5 wrapped lines of 10 pixels each.
        int messageCap = message == null ? 0
                : Math.min(5, UltraUi.wrap(this.f_96547_, message, mainW).size());
        // No space is reserved for the message when there is none.
        y += messageCap * 10 + (messageCap > 0 ? 4 : 0) + actionHeight;
        int foot = 51;
        // The height is the taller of the main stack and the side column (40 + sideNeed + 4), plus
        // a foot of 51, and never below MIN_H. Main 200 and side need 150 give max(200, 194) + 51
        // = 251.
        h = Math.max(MIN_H, Math.max(y, 40 + sideNeed + 4) + foot);
        // The foot holds a 6 gap, the 16-tall seat strip, a 4 gap and 18-tall footer buttons,
        // which is 44 of its 51.
        columnBottom = h - foot;
        seatsY = columnBottom + 6;
        footerY = seatsY + 16 + 4;
        // The message gets the space between the rows above and the action buttons.
        messageH = Math.max(0, columnBottom - actionHeight - (actionHeight > 0 ? 4 : 0) - messageY);
        messageBlock = message == null || messageH < 8 ? null
                : Fitting.block(this.f_96547_, message, mainW, messageH);

        // An area of 380 x 250 and a 400 x 260 panel give min(372/400, 242/260) = min(0.93,
        // 0.9308) = 0.93.
        fit = Math.min(1f, Math.min((uiW - 8) / (float) w, (uiH - 8) / (float) h));
        // Centring divides the area by fit because the panel is drawn scaled by fit; 380 / 0.93 is
        // about 408.6, and (408.6 - 400) / 2 rounds to 4.
        left = Math.round((uiW / fit - w) / 2f);
        top = Math.round((uiH / fit - h) / 2f);
        mainX = left + mainLeft;

        int gap = 4;
        // Two equal buttons share the row with a 4-pixel gap; mainW 280 gives bw 138, with x2 at
        // mainX + 142.
        int bw = (mainW - gap) / 2;
        int x1 = mainX;
        int x2 = mainX + bw + gap;
        // The action rows sit at the bottom of the main column.
        int row1 = top + columnBottom - actionHeight;
        int row2 = row1 + 22;
        // Grabbing closes the screen first, then sends the request.
        Runnable grab = () -> {
            m_7379_();
            send(DestroyerAction.CHANNEL_HAKAI_GRAB);
        };
        // The label shows the remaining cooldown instead of the angel's name while the cooldown is
        // above zero.
        Component train = state.trainingCooldownSeconds() > 0
                ? Component.m_237110_("gui.cysator.destroyer_path.train_wait", state.trainingCooldownSeconds())
                : Component.m_237110_("gui.cysator.destroyer_path.train", domain.angel().display());
        // NONE gets one wide begin button. On another universe's path only a candidate gets a
        // pledge button. On the player's own path, candidates, apprentices and Destroyers each get
        // two rows.
        if (rank == DestroyerRank.NONE) {
            action(x1, row1, mainW, Component.m_237110_("gui.cysator.destroyer_path.begin", domain.god().display()), UltraUi.Look.ACCENT, DestroyerAction.BEGIN_CANDIDACY);
        } else if (!own) {
            // Another universe's path: a candidate may only pledge here.
            if (rank == DestroyerRank.CANDIDATE) {
                // Pledging sends the same action as beginning; only the label differs.
                action(x1, row1, mainW, Component.m_237110_("gui.cysator.destroyer_path.pledge", domain.god().display()), UltraUi.Look.ACCENT, DestroyerAction.BEGIN_CANDIDACY);
            }
        } else if (rank == DestroyerRank.CANDIDATE) {
            action(x1, row1, bw, train, UltraUi.Look.ACCENT, DestroyerAction.TRAIN_WITH_WHIS);
            // Null once every trial in the mask is done, which switches the label and drops the
            // tooltip.
            DestroyerTrial next = DestroyerTrial.next(state.trialsMask());
            UltraButton trial = action(x2, row1, bw, next == null ? Component.m_237115_("gui.cysator.destroyer_path.trials_done")
                    : Component.m_237115_("gui.cysator.destroyer_path.next_trial"), UltraUi.Look.NORMAL, DestroyerAction.ATTEMPT_NEXT_TRIAL);
            if (next != null) {
                trial.m_257544_(Tooltip.m_257550_(Component.m_237110_("gui.cysator.destroyer_path.trial", trialName(next))));
            }
            // Apprenticeship needs both the CONTROL and JUDGMENT bits; with only CONTROL set, the
            // masked value differs from planetary and the button is locked.
            int planetary = DestroyerTrial.CONTROL.bit() | DestroyerTrial.JUDGMENT.bit();
            // Half width when the demand button shares the row, otherwise the full width.
            UltraButton accept = action(x1, row2, demandOpen ? bw : mainW, Component.m_237115_("gui.cysator.destroyer_path.apprenticeship"), UltraUi.Look.NORMAL, DestroyerAction.ACCEPT_APPRENTICESHIP);
            if ((state.trialsMask() & planetary) != planetary) {
                accept.locked(Component.m_237115_("gui.cysator.destroyer_path.apprenticeship_locked"));
            } else if (demandOpen) {
                // While the demand is open, apprenticeship waits on it.
                accept.locked(Component.m_237110_("gui.cysator.destroyer_path.apprenticeship_demand",
                        domain.god().display(), DomainClient.demandName()));
            }
            if (demandOpen) {
                // The button closes the screen only when the demand says it leaves, then sends a
                // domain packet carrying the entity id read at press time.
                UltraButton demand = plain(x2, row2, bw, DomainClient.demandAction(), UltraUi.Look.NORMAL, () -> {
                    if (DomainClient.demandLeaves()) {
                        m_7379_();
                    }
                    // Answer the demand on the server.
                    UltraNetwork.toServer(new DomainActionC2SPacket(4, state().sourceEntityId(), 0));
                });
                if (DomainClient.demandAsk() != null) {
                    demand.m_257544_(Tooltip.m_257550_(DomainClient.demandAsk()));
                }
            }
        } else if (rank == DestroyerRank.APPRENTICE) {
            action(x1, row1, bw, train, UltraUi.Look.ACCENT, DestroyerAction.TRAIN_WITH_WHIS);
            action(x2, row1, bw, Component.m_237115_("gui.cysator.destroyer_path.appointment"), UltraUi.Look.NORMAL, DestroyerAction.SEEK_APPOINTMENT);
            action(x1, row2, bw, hakaiLabel(state), state.hakaiActive() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, DestroyerAction.TOGGLE_HAKAI);
            plain(x2, row2, bw, Component.m_237115_("gui.cysator.destroyer_path.grab"), UltraUi.Look.NORMAL, grab);
        } else {
            boolean uniform = uniformVisible();
            // The two 20-wide hue arrows occupy 44, and the rest, less two gaps, is split in half;
            // mainW 280 gives (280 - 8 - 44) / 2 = 114.
            int half = (mainW - 2 * gap - 44) / 2;
            action(x1, row1, 20, Component.m_237113_("<"), UltraUi.Look.NORMAL, DestroyerAction.UNIFORM_HUE_PREVIOUS);
            action(x1 + 22, row1, 20, Component.m_237113_(">"), UltraUi.Look.NORMAL, DestroyerAction.UNIFORM_HUE_NEXT);
            action(x1 + 44 + gap, row1, half, Component.m_237115_(uniform ? "gui.cysator.destroyer_path.uniform_on" : "gui.cysator.destroyer_path.uniform_off"), uniform ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, DestroyerAction.TOGGLE_UNIFORM);
            action(x1 + 44 + 2 * gap + half, row1, half, hakaiLabel(state), state.hakaiActive() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, DestroyerAction.TOGGLE_HAKAI);
            plain(x1, row2, mainW, Component.m_237115_("gui.cysator.destroyer_path.grab"), UltraUi.Look.NORMAL, grab);
        }

        // Footer buttons are placed right to left from the panel's right margin, starting with
        // close.
        int by = top + footerY;
        int fx = left + w - 12;
        Component close = Component.m_237115_("gui.cysator.close");
        int closeW = buttonWidth(close, 58);
        fx -= closeW;
        m_142416_(new UltraButton(fx, by, closeW, 18, close, UltraUi.Look.NORMAL, this::m_7379_));
        // Resigning takes a second press within CONFIRM_MS.
        if (rank != DestroyerRank.NONE && own) {
            // Read at layout time, so the label switches only when a rebuild happens: right after
            // arming, and when the tick sees the arm expire.
            boolean armed = Util.m_137550_() < resignArmedUntil;
            Component resign = Component.m_237115_(armed ? "gui.cysator.destroyer_path.resign_confirm"
                    : "gui.cysator.destroyer_path.resign");
            // Sized to the wider of both labels so the button keeps its width when armed.
            int resignW = Math.max(
                    buttonWidth(Component.m_237115_("gui.cysator.destroyer_path.resign"), 58),
                    buttonWidth(Component.m_237115_("gui.cysator.destroyer_path.resign_confirm"), 58));
            fx -= resignW + 4;
            // The first press arms and rebuilds so the label changes; a second press before expiry
            // clears the arm and sends RESIGN.
            m_142416_(new UltraButton(fx, by, resignW, 18, resign, UltraUi.Look.DANGER, () -> {
                if (Util.m_137550_() < resignArmedUntil) {
                    resignArmedUntil = 0L;
                    send(DestroyerAction.RESIGN);
                } else {
                    resignArmedUntil = Util.m_137550_() + CONFIRM_MS;
                    m_232761_();
                }
            }));
        }
        // Six pixels left of the leftmost footer button, which is close when there is no resign
        // button.
        infoRight = fx - 6;

        // The ledger of the universe shown.
        Component ledger = Component.m_237115_("gui.cysator.destroyer_path.ledger");
        int ledgerW = buttonWidth(ledger, 58);
        // Captured at layout time, so the ledger opens the universe that was shown when the button
        // was built.
        int ledgerUniverse = domain.universe();
        m_142416_(new UltraButton(left + w - 12 - ledgerW, top + 6, ledgerW, 16, ledger, UltraUi.Look.ACCENT,
                () -> DestroyerClient.open(ledgerUniverse)));
    }

    private Component hakaiLabel(V095ClientDestroyerState.View state) {
        return Component.m_237115_(state.hakaiActive() ? "gui.cysator.destroyer_path.hakai_on"
                : "gui.cysator.destroyer_path.hakai_off");
    }

    /** Whether the local player has the uniform unlocked; false if that cannot be read. */
    private static boolean uniformVisible() {
        // Any runtime exception while reading the appearance state counts as not unlocked, so the
        // uniform button shows off instead of breaking the layout.
        Minecraft mc = Minecraft.m_91087_();
        try {
            return mc.f_91074_ != null
                    && DestroyerAppearanceClientState.get(mc.f_91074_.m_20148_()).uniformUnlocked();
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    private UltraButton plain(int x, int y, int width, Component label, UltraUi.Look look, Runnable press) {
        UltraButton button = new UltraButton(x, y, width, 18, label, look, press);
        // A label wider than the button less 8 also gets a tooltip with its full text.
        if (UltraUi.width(this.f_96547_, label) > width - 8) {
            button.m_257544_(Tooltip.m_257550_(label));
        }
        // Registers the button with this screen and returns it so callers can lock it or add a
        // tooltip.
        return (UltraButton) m_142416_(button);
    }

    private UltraButton action(int x, int y, int width, Component label, UltraUi.Look look, DestroyerAction action) {
        return plain(x, y, width, label, look, () -> {
            // Training closes this screen before sending.
            if (action == DestroyerAction.TRAIN_WITH_WHIS) {
                m_7379_();
            }
            send(action);
        });
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // An expired arm is reset to 0 so that this test fires once, not on every later tick.
        boolean confirmOver = resignArmedUntil != 0L && Util.m_137550_() >= resignArmedUntil;
        if (confirmOver) {
            resignArmedUntil = 0L;
        }
        // Rebuild when the path state, the domain data or the resign confirmation changes.
        if (state() != seen || DomainClient.version() != seenVersion || confirmOver) {
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // The pointer is mapped into panel units before scaling, so hover tests use layout
        // coordinates, and the same values are passed to the base render.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);
        // Pushed here and popped after the widgets render, so fit applies to the panel and its
        // buttons alike.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(fit, fit, 1f);
        V095ClientDestroyerState.View state = state();
        Domains.Domain domain = domain();
        DestroyerRank rank = state.rank() == null ? DestroyerRank.NONE : state.rank();
        UltraUi.panel(g, UltraUi.Theme.DIVINE, left, top, w, h);
        // Sets the domain colours used by the panels that follow; drawSeats changes them per chip
        // and restores them at its end.
        UltraUi.colours(domain.primary(), domain.secondary());
        UltraUi.centered(g, this.f_96547_, this.f_96539_, left + w / 2, top + 12, GOLD);
        Fitting.centred(g, this.f_96547_, Domains.title(domain.universe()), left + w / 2, top + 25, w - 64, 0xFFFFFFFF, true);

        drawSide(g, domain);
        drawMain(g, state, domain, rank, mx, my);
        drawSeats(g, mx, my);

        super.m_88315_(g, mx, my, partial);
        g.m_280168_().m_85849_();
        endUiScale(g);
    }

    private void drawSide(GuiGraphics g, Domains.Domain domain) {
        int x = left + 12;
        int y = top + 40;
        UltraUi.inset(g, x, y, sideW, columnBottom - 40);
        // The emblem is centred horizontally in the column, 23 below its top.
        float cx = x + sideW / 2f;
        float cy = y + 23f;
        UltraUi.batch(g, () -> {
            UltraUi.glow(g, cx, cy, 28f, UltraUi.argb(0x40, domain.primary()));
            DomainPlate.emblem(g, domain.universe(), cx, cy, 15f, domain.primary(), domain.secondary(), 255, Util.m_137550_());
        });
        Component number = UltraUi.dmz(Component.m_237113_(String.valueOf(domain.universe())));
        g.m_280614_(this.f_96547_, number, Math.round(cx - this.f_96547_.m_92852_(number) / 2f), Math.round(cy - 4f), 0xFFFFFFFF, true);
        int ty = y + 44;
        // The domain colours are mixed with white at 0.25 and made opaque by OR-ing in a full
        // alpha byte.
        int primary = 0xFF000000 | UltraUi.mix(domain.primary(), 0xFFFFFF, 0.25f);
        int secondary = 0xFF000000 | UltraUi.mix(domain.secondary(), 0xFFFFFF, 0.25f);
        int nameW = sideW - 8;
        Fitting.centred(g, this.f_96547_, domain.god().display(), Math.round(cx), ty, nameW, primary, true);
        Fitting.centred(g, this.f_96547_, Component.m_237115_("gui.cysator.destroyer_path.god"), Math.round(cx), ty + 10, nameW, 0xFF95A1B8, true);
        Fitting.centred(g, this.f_96547_, Component.m_237110_("gui.cysator.destroyer_path.angel", domain.angel().display()), Math.round(cx), ty + 21, nameW, secondary, true);
        UltraUi.divider(g, x + 6, ty + 32, sideW - 12);

        // The queued facts, each wrapped to fit.
        int ly = ty + 36;
        for (Note note : notes) {
            Fitting.draw(g, this.f_96547_, note.block(), x + 7, ly, sideW - 14, false, note.colour());
            ly += note.block().height() + 1;
        }
    }

    /** One progress row: status mark, name, status word. */
    private void trialRow(GuiGraphics g, int x, int y, int width, Component name, Component status,
                          boolean done, boolean current, boolean open) {
        UltraUi.chip(g, x, y, width, 12, current, done);
        // Dark ink on a done chip, white for the current row, grey otherwise.
        int ink = done ? 0xFF11141D : current ? 0xFFFFFFFF : 0xFF6C7587;
        int statusInk = done ? 0xFF11141D : open ? 0xFF74F5A2 : 0xFF95A1B8;
        float cx = x + 8f;
        float cy = y + 6f;
        UltraUi.batch(g, () -> {
            if (done) {
                UltraUi.line(g, cx - 3.2f, cy + 0.2f, cx - 1.0f, cy + 2.6f, 1.5f, 0xFF11141D, 0xFF11141D);
                UltraUi.line(g, cx - 1.0f, cy + 2.6f, cx + 3.4f, cy - 2.8f, 1.5f, 0xFF11141D, 0xFF11141D);
            } else if (open) {
                UltraUi.shape(g, cx, cy - 3.2f, 0xFFFFFFFF, cx + 3.2f, cy, 0xFF74F5A2, cx, cy + 3.2f, 0xFF74F5A2, cx - 3.2f, cy, 0xFF74F5A2);
            } else {
                UltraUi.round(g, cx, cy, 1.6f, 2.7f, current ? 0xFFFFFFFF : 0xFF6C7587, current ? 0xFFFFFFFF : 0xFF6C7587);
            }
        });
        // The status word takes at most two fifths of the row; the name keeps the rest.
        int statusRoom = width * 2 / 5;
        int statusW = Math.min(statusRoom, UltraUi.width(this.f_96547_, status));
        Fitting.lineRight(g, this.f_96547_, status, x + width - 5, y + 2, statusRoom, statusInk);
        Fitting.line(g, this.f_96547_, name, x + 16, y + 2, width - 16 - 5 - statusW - 6, ink);
    }

    private void drawMain(GuiGraphics g, V095ClientDestroyerState.View state, Domains.Domain domain, DestroyerRank rank, int mx, int my) {
        int x = mainX;
        int y = top + 40;
        int width = mainW;
        Component training = Component.m_237110_("gui.cysator.destroyer_path.training", domain.angel().display(), state.trainingPoints());
        Fitting.line(g, this.f_96547_, training, x, y, width, 0xFFFFFFFF);
        // Points are read as a share of 100, so 45 points fill 45% of the bar.
        UltraUi.bar(g, x, y + 10, width, 9, state.trainingPoints() / 100f, 0xFF000000 | domain.primary());
        // Trial thresholds as markers on the training bar.
        for (DestroyerTrial trial : DestroyerTrial.values()) {
            // Width 280 with a requirement of 50 gives x + 1 + round(278 * 0.5) = x + 140; the cap
            // keeps a requirement of 100 at x + 278, inside the bar.
            int tx = Math.min(x + 1 + Math.round((width - 2) * trial.requiredTraining() / 100f), x + width - 2);
            g.m_280509_(tx, y + 9, tx + 1, y + 20, 0xC0FFFFFF);
        }
        int ry = top + trialsY;
        DestroyerTrial next = DestroyerTrial.next(state.trialsMask());
        for (DestroyerTrial trial : DestroyerTrial.values()) {
            boolean done = trial.completed(state.trialsMask());
            // Only the next unfinished trial is current, and never for rank NONE; it is open once
            // training reaches its requirement.
            boolean current = !done && trial == next && rank != DestroyerRank.NONE;
            boolean open = current && state.trainingPoints() >= trial.requiredTraining();
            Component status = done ? Component.m_237115_("gui.cysator.destroyer_path.trial_done")
                    : open ? Component.m_237115_("gui.cysator.destroyer_path.trial_open")
                    : Component.m_237110_("gui.cysator.destroyer_path.trial_needs", trial.requiredTraining());
            trialRow(g, x, ry, width, trialName(trial), status, done, current, open);
            ry += ROW;
        }
        if (demandRow) {
            // State 3 is met and 2 is open; any other state shows the preview text.
            int demand = DomainClient.demandState();
            boolean met = demand == 3;
            boolean open = demand == 2;
            Component status = met ? Component.m_237115_("gui.cysator.destroyer_path.demand_met")
                    : open ? (DomainClient.demandProgress() != null ? DomainClient.demandProgress()
                            : Component.m_237115_("gui.cysator.destroyer_path.trial_open"))
                    : Component.m_237115_("gui.cysator.destroyer_path.demand_preview");
            // An open demand is drawn as both current and open, so it gets the open marker and
            // ink.
            trialRow(g, x, ry, width, DomainClient.demandName(), status, met, open, open);
            // The demand's condition is the row's tooltip.
            if (DomainClient.demandAsk() != null && UltraUi.inside(mx, my, x, ry, width, 12)) {
                m_257404_(DomainClient.demandAsk());
            }
        }
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER) {
            int ey = top + energyY;
            Component energy = Component.m_237110_("gui.cysator.destroyer_path.energy", state.destructionEnergy(), state.energyCap());
            // The label takes at most three fifths of the width, and the bar fills the rest after
            // a 6 gap; max(1, cap) avoids dividing by zero.
            int labelW = Math.min(UltraUi.width(this.f_96547_, energy), width * 3 / 5);
            Fitting.line(g, this.f_96547_, energy, x, ey + 1, labelW, 0xFFFFFFFF);
            UltraUi.bar(g, x + labelW + 6, ey, width - labelW - 6, 9, state.destructionEnergy() / (float) Math.max(1, state.energyCap()), 0xFFB45CFF);
        }
        if (messageBlock != null) {
            int my0 = top + messageY;
            Fitting.draw(g, this.f_96547_, messageBlock, x, my0, width, false, 0xFF20E0FF);
            // When the message did not fit its box, hovering the box shows the full message.
            if (!messageBlock.complete() && UltraUi.inside(mx, my, x, my0, width, messageH)) {
                m_257404_(message);
            }
        }
    }

    private void drawSeats(GuiGraphics g, int mx, int my) {
        int x = left + 12;
        int y = top + seatsY;
        int total = w - 24;
        Component label = Component.m_237115_("gui.cysator.destroyer_path.twelve");
        int labelW = Math.min(UltraUi.width(this.f_96547_, label), total / 3);
        Fitting.line(g, this.f_96547_, label, x, y + 4, labelW, 0xFF95A1B8);
        int gap = 3;
        int chipsX = x + labelW + 8;
        // Twelve chips share the room the label leaves.
        int each = Math.max(12, Math.min(26, (total - labelW - 8 - 11 * gap) / 12));
        // Zero means no chip is hovered, in which case the info line describes the shown path
        // universe.
        int hovered = 0;
        for (int id = 1; id <= 12; id++) {
            Domains.Domain domain = Domains.of(id);
            int cx = chipsX + (id - 1) * (each + gap);
            boolean held = !DomainClient.holder(id).isEmpty();
            boolean here = id == DomainClient.pathUniverse();
            boolean over = UltraUi.inside(mx, my, cx, y, each, 16);
            UltraUi.colours(domain.primary(), domain.secondary());
            UltraUi.chip(g, cx, y, each, 16, over || here, held);
            Component number = Component.m_237113_(String.valueOf(id));
            UltraUi.plain(g, this.f_96547_, number, cx + (each - UltraUi.width(this.f_96547_, number)) / 2, y + 4,
                    held ? 0xFF11141D : 0xFF000000 | UltraUi.mix(domain.primary(), 0xFFFFFF, 0.3f));
            if (over) {
                hovered = id;
            }
        }
        // Restores the shown domain's colours after the per-chip changes.
        Domains.Domain shown = domain();
        UltraUi.colours(shown.primary(), shown.secondary());
        int about = hovered != 0 ? hovered : DomainClient.pathUniverse();
        String holder = DomainClient.holder(about);
        Component line = holder.isEmpty()
                ? Component.m_237110_("gui.cysator.destroyer_path.twelve_vacant", Domains.title(about))
                : Component.m_237110_("gui.cysator.destroyer_path.twelve_held", Domains.title(about), holder);
        // Stops short of the footer buttons.
        Fitting.line(g, this.f_96547_, line, x, top + footerY + 5, infoRight - x, 0xFFD5DCEC);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
