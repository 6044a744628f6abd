/*
 * Shows a chamber window whose content comes from state packets sent by the server, and sends the
 * player's choices back as action packets. receive either passes a new state to an already open
 * window through accept, opens a window when the packet asks for it, or shows the packet's message
 * on the action bar. accept stores the state, picks the tab that matches a running session and
 * starts the message timer. m_7856_ then lays out the panel and adds the buttons for the current
 * tab, and m_88315_ calls the draw method that matches that tab. The tab and the training settings
 * are static fields, so they are kept from one window to the next.
 */
package com.cysator.client;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.GodChamberWaves;
import com.cysator.net.GodChamberActionC2SPacket;
import com.cysator.net.GodChamberStateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Divine Chamber and Time Chamber window. Tabs: trial, training and the
 * stage drill; the Time Chamber only shows training.
 */
@OnlyIn(Dist.CLIENT)
public class GodChamberScreen extends ScaledScreen {

    /**
     * Each tab value is also that tab's position in the tab row and in the labels array of
     * m_7856_. The loop there relies on this: it highlights button i when tab == i, and a click
     * stores i back into tab.
     */
    private static final int TAB_TRIAL = 0;
    private static final int TAB_TRAINING = 1;
    private static final int TAB_DRILL = 2;

    /**
     * A message stays on screen for this many milliseconds after the packet that carried it
     * arrives.
     */
    private static final long MESSAGE_MS = 6000L;

    /**
     * Holds the latest server state. It is replaced as a whole on every accept, and all layout and
     * drawing read from it.
     */
    private GodChamberStateS2CPacket view;

    /**
     * The training settings are static, so they keep the player's last choices across windows. The
     * steppers keep them in range: perWave 1 to 8, waves 0 to 30 with 0 meaning endless, enemy
     * wrapping over ENEMIES, and powerIndex clamped to POWER_STEPS.
     */
    private static int perWave = 3;
    private static int waves = 5;
    private static int enemy = 1;
    private static int powerIndex = 3;

    /**
     * A value of -1 means no tab has been chosen yet. The constructor replaces it the first time a
     * window opens.
     */
    private static int tab = -1;

    /**
     * The panel's outer rectangle, in UI coordinates, set by m_7856_.
     */
    private int left, top, w, h;
    /**
     * The inner content box below the tab row and above the bottom buttons. All draw methods place
     * their content relative to it.
     */
    private int cx, cy, cw, ch;

    private Component message;
    private long messageUntil;

    public GodChamberScreen(GodChamberStateS2CPacket view) {
        super(Component.m_237115_(isTimeChamber(view)
                ? "gui.cysator.time_chamber.title" : "gui.cysator.god_trial.title"));
        // accept runs first, so a running session can already set the tab before the fallback
        // below decides anything.
        accept(view);
        // A remembered drill tab is dropped when the new state has no drill stage, because that
        // tab's button is not built in that case. Otherwise the earlier choice is kept. As a
        // default, drill wins, then training for players who have god ki, then the trial.
        if (tab < 0
                || (tab == TAB_DRILL && view.drillStage() == 0)) {
            tab = view.drillStage() > 0 ? TAB_DRILL
                    : view.godKi() ? TAB_TRAINING : TAB_TRIAL;
        }

        // The Time Chamber only ever builds training, so its tab is forced here whatever was
        // remembered.
        if (isTimeChamber(view)) {
            tab = TAB_TRAINING;
        }
    }

    private static boolean isTimeChamber(GodChamberStateS2CPacket view) {
        return view.place() == 1;
    }

    /** Updates an open window, opens a new one, or shows the message on the action bar. */
    public static void receive(GodChamberStateS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        // Packets that arrive while there is no player are dropped.
        if (game.f_91074_ == null) {
            return;
        }
        // An open window takes the new state and is refreshed, even when open() is false.
        if (game.f_91080_ instanceof GodChamberScreen open) {
            open.accept(packet);
            open.m_232761_();
            return;
        }
        if (packet.open()) {
            game.m_91152_(new GodChamberScreen(packet));
            return;
        }
        // A null message with no open window and no open flag leaves nothing to show.
        if (packet.message() != null) {
            game.f_91074_.m_5661_(packet.message(), true);
        }
    }

    /** Switches an already open window to the given tab. */
    public static void showTab(int page) {
        if (Minecraft.m_91087_().f_91080_ instanceof GodChamberScreen open) {
            tab = page;
            open.m_232761_();
        }
    }

    /**
     * Sends action 4 with the same trailing arguments that the leave and stop buttons use.
     */
    public static void request() {
        UltraNetwork.toServer(new GodChamberActionC2SPacket(4,
                false, 1, 1, 0, 100));
    }

    private void accept(GodChamberStateS2CPacket packet) {
        view = packet;
        // While a session runs, the tab follows its runMode. Mode 2 shows the drill tab only if a
        // drill stage exists, and any other mode falls back to training.
        if (packet.running()) {
            tab = switch (packet.runMode()) {
                case 1 -> TAB_TRIAL;
                case 2 -> packet.drillStage() > 0 ? TAB_DRILL : TAB_TRAINING;
                default -> TAB_TRAINING;
            };
        }
        if (isTimeChamber(packet)) {
            tab = TAB_TRAINING;
        }
        // A packet without a message keeps the previous message and its expiry time, so a state
        // update does not clear a message that is still showing.
        if (packet.message() != null) {
            message = packet.message();
            messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int uiW = getUiWidth();
        int uiH = getUiHeight();
        // The panel size is clamped to fixed ranges and is not shrunk below them. For example, a
        // 300 wide UI gives w = max(310, 288) = 310 and left = (300 - 310) / 2 = -5, so the panel
        // overhangs both edges. A 480 wide UI gives w = 430.
        w = Math.max(310, Math.min(430, uiW - 12));
        h = Math.max(220, Math.min(252, uiH - 10));
        left = (uiW - w) / 2;
        top = (uiH - h) / 2;

        cx = left + 12;
        cy = top + 62;
        cw = w - 24;
        // The content box leaves 62 at the top for title and tabs and 40 at the bottom for the
        // buttons. With h = 252 this gives ch = 150; with h = 220 it gives 118.
        ch = h - 62 - 40;

        // The Time Chamber gets no tab row at all, and the drill tab only appears once a drill
        // stage exists.
        int tabs = isTimeChamber(view) ? 0 : view.drillStage() > 0 ? 3 : 2;
        // Tabs share the row with 4 gaps between them and are capped at 110. For cw = 406 and 3
        // tabs, (406 - 8) / 3 = 132 is capped to 110. For cw = 286, the width is 92.
        int tabW = tabs == 0 ? 0 : Math.min(110, (cw - (tabs - 1) * 4) / tabs);
        String[] labels = {"gui.cysator.god_trial.tab_trial", "gui.cysator.god_trial.tab_training",
                "gui.cysator.god_trial.tab_drill"};
        for (int i = 0; i < tabs; i++) {
            final int index = i;
            m_142416_(new UltraButton(cx + i * (tabW + 4), top + 38, tabW, 18, Component.m_237115_(labels[i]),
                    tab == i ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> { tab = index; m_232761_(); }));
        }

        // The close and leave buttons are added before the running check, so they exist in every
        // state.
        int by = top + h - 30;
        m_142416_(new UltraButton(left + w - 70, by, 58, 18, Component.m_237115_("gui.cysator.close"),
                UltraUi.Look.NORMAL, this::m_7379_));
        m_142416_(new UltraButton(left + 12, by, 130, 18,
                Component.m_237115_(isTimeChamber(view)
                        ? "gui.cysator.time_chamber.leave" : "gui.cysator.god_chamber.waves.leave"),
                UltraUi.Look.NORMAL, () -> {
            // The leave button sends action 1 and then closes the window without waiting for a
            // reply.
            UltraNetwork.toServer(new GodChamberActionC2SPacket(1,
                    false, 1, 1, 0, 100));
            m_7379_();
        }));

        int ax = cx + cw - 100;
        int ay = cy + ch - 24;
        // During a run only the stop button is added. The early return skips the tab's own
        // controls.
        if (view.running()) {
            m_142416_(new UltraButton(ax, ay, 94, 18, Component.m_237115_("gui.cysator.god_chamber.waves.stop"),
                    UltraUi.Look.DANGER, () -> UltraNetwork.toServer(new GodChamberActionC2SPacket(
                            3, false, 1, 1, 0, 100))));
            return;
        }

        switch (tab) {
            case TAB_TRIAL -> {
                UltraButton start = new UltraButton(ax, ay, 94, 18,
                        Component.m_237115_("gui.cysator.god_trial.begin"), UltraUi.Look.ACCENT, () -> {
                    // The trial ignores the training steppers. It always sends 5 and 5, the last
                    // ENEMIES index and 100.
                    UltraNetwork.toServer(new GodChamberActionC2SPacket(2,
                            true, 5, 5, GodChamberWaves.ENEMIES.size() - 1, 100));
                    m_7379_();
                });
                // A player who has god ki gets the god ki reason even if the trial is not allowed,
                // because that check comes first.
                if (view.godKi()) {
                    start.locked(Component.m_237115_("gui.cysator.god_trial.have_god_ki"));
                } else if (!view.trialAllowed()) {
                    start.locked(Component.m_237115_("gui.cysator.god_trial.meet_one"));
                }
                m_142416_(start);
            }
            case TAB_TRAINING -> {
                int rowX = cx + 120, rowY = cy + 26;
                // Each stepper gets a lambda that clamps its own field. enemy wraps instead, so -1
                // from 0 becomes ENEMIES.size() - 1.
                stepper(rowX, rowY, d -> perWave = Math.max(1, Math.min(8, perWave + d)));
                stepper(rowX, rowY + 22, d -> waves = Math.max(0, Math.min(30, waves + d)));
                stepper(rowX, rowY + 44, d -> enemy = Math.floorMod(enemy + d, GodChamberWaves.ENEMIES.size()));
                stepper(rowX, rowY + 66, d -> powerIndex = Math.max(0, Math.min(GodChamberWaves.POWER_STEPS.length - 1, powerIndex + d)));

                UltraButton start = new UltraButton(ax, ay, 94, 18,
                        Component.m_237115_("gui.cysator.god_chamber.waves.start"), UltraUi.Look.ACCENT, () -> {
                    UltraNetwork.toServer(new GodChamberActionC2SPacket(2,
                            false, perWave, waves, enemy, GodChamberWaves.POWER_STEPS[powerIndex]));
                    m_7379_();
                });
                // Training is locked only when the player has neither god ki nor trial access,
                // unlike the trial, which also locks once god ki is held.
                if (!view.godKi() && !view.trialAllowed()) {
                    start.locked(Component.m_237115_("gui.cysator.god_trial.meet_one"));
                }
                m_142416_(start);
            }
            case TAB_DRILL -> {
                m_142416_(new UltraButton(ax, ay, 94, 18, Component.m_237115_("gui.cysator.angel_path.drill"),
                        UltraUi.Look.ACCENT, () -> {
                    AngelPathScreen.request(AngelPath.Action.START_DRILL);
                    m_7379_();
                }));
            }
            default -> {
            }
        }
    }

    /**
     * Receives -1 from a stepper's minus button and +1 from its plus button.
     */
    private interface Change { void apply(int direction); }

    private void stepper(int x, int y, Change change) {
        // Both buttons apply the change and then call m_232761_, so the value drawn next uses the
        // updated field.
        m_142416_(new UltraButton(x, y, 18, 16, Component.m_237113_("-"), UltraUi.Look.NORMAL,
                () -> { change.apply(-1); m_232761_(); }));
        m_142416_(new UltraButton(x + 92, y, 18, 16, Component.m_237113_("+"), UltraUi.Look.NORMAL,
                () -> { change.apply(1); m_232761_(); }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // The pointer is converted into UI coordinates, and these converted values, not the raw
        // ones, are what super receives together with the scaled drawing.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);

        UltraUi.panel(g, isTimeChamber(view)
                ? UltraUi.Theme.TIME : UltraUi.Theme.DIVINE, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, -11430);
        UltraUi.centered(g, f_96547_, Component.m_237115_(isTimeChamber(view)
                        ? "gui.cysator.time_chamber.sub"
                        : view.godKi() ? "gui.cysator.god_trial.sub_held"
                        : "gui.cysator.god_trial.sub"),
                left + w / 2, top + 25, -14622465);

        UltraUi.inset(g, cx, cy, cw, ch);

        // A running session replaces every tab's content with the progress view.
        if (view.running()) {
            drawRun(g);
        } else {
            switch (tab) {
                case TAB_TRIAL -> drawTrial(g);
                case TAB_TRAINING -> drawTraining(g);
                case TAB_DRILL -> drawDrill(g);
                default -> {}
            }
        }

        // The message is drawn only until messageUntil and is never cleared explicitly.
        if (message != null && Util.m_137550_() < messageUntil) {
            UltraUi.centered(g, f_96547_, message, left + w / 2, top + h - 40, -14622465);
        }

        // super is called inside the UI scale, so the buttons are drawn in the same coordinates as
        // the panel.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    private void drawTrial(GuiGraphics g) {
        int x = cx + 8;
        // The content box is split into two columns: the description on the left and requirements
        // with status on the right.
        int half = cw / 2 - 12;
        int bottom = cy + ch - 4;

        int y = cy + 7;
        UltraUi.text(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.trial_header"), x, y, -11430);
        // Each paragraph returns the y below its text, and the next block starts a few pixels
        // under it. bottom limits how far they may go.
        y = UltraUi.paragraph(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.trial_desc",
                5, 5), x, y + 13, half, bottom, -2562856);
        y = UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.trial_rules"),
                x, y + 4, half, bottom, -6970952);
        UltraUi.paragraph(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.trial_difficulty",
                5, 5), x, y + 4, half, bottom, -14622465);

        int rx = cx + cw / 2 + 4;
        int rw = cw / 2 - 12;
        int ry = cy + 7;
        UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.requirements"), rx, ry, -1);
        ry += 11;
        for (GodChamberStateS2CPacket.Requirement r : view.requirements()) {
            UltraUi.plain(g, f_96547_, Component.m_237113_(r.met() ? "+" : "-"),
                    rx, ry, r.met() ? -9112158 : -38037);
            // Each requirement row moves down by at least 10, even when its paragraph returns a
            // smaller y, so the marker rows never overlap.
            ry = Math.max(ry + 10, UltraUi.paragraph(g, f_96547_, r.text(), rx + 9, ry, rw - 9, bottom,
                    r.met() ? -9112158 : -1));
        }
        ry += 4;
        ry = UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.reward"), rx, ry, rw, bottom, -11430);
        ry = UltraUi.paragraph(g, f_96547_, Component.m_237115_(view.godKi()
                        ? "gui.cysator.god_trial.status_held" : "gui.cysator.god_trial.status_not"),
                rx, ry + 3, rw, bottom, view.godKi() ? -9112158 : -14622465);
        // The record line only appears after at least one attempt.
        if (view.attempts() > 0) {
            UltraUi.paragraph(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.record",
                    view.attempts(), view.bestWave(), 5), rx, ry + 3, rw, bottom, -6970952);
        }
    }

    private void drawTraining(GuiGraphics g) {
        int x = cx + 8;
        int y = cy + 7;
        UltraUi.text(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.training_header"), x, y, -11430);

        int rowY = cy + 26;
        String[] labels = {"gui.cysator.god_chamber.waves.per_wave", "gui.cysator.god_chamber.waves.count",
                "gui.cysator.god_chamber.waves.enemy", "gui.cysator.god_chamber.waves.power"};
        Component[] values = {
                Component.m_237113_(String.valueOf(perWave)),
                waves == 0 ? Component.m_237115_("gui.cysator.god_chamber.waves.endless")
                        : Component.m_237113_(String.valueOf(waves)),
                enemyName(),
                Component.m_237113_(GodChamberWaves.POWER_STEPS[powerIndex] + "%")};
        int valueX = cx + 120 + 20;
        for (int i = 0; i < labels.length; i++) {
            UltraUi.plain(g, f_96547_, Component.m_237115_(labels[i]), x, rowY + i * 22 + 4, -1);
            // Shrink any value that would overrun the column before its second
            // step button.
            int wide = Math.max(1, UltraUi.width(f_96547_, values[i]));
            // Text wider than 70 is scaled down to fit. For wide = 140, shrink = 0.5, and the y
            // offset of (1 - 0.5) * 4 = 2 lowers the smaller text by half its lost height.
            float shrink = Math.min(1f, 70f / wide);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(valueX + 35f, rowY + i * 22 + 4 + (1f - shrink) * 4f, 0f);
            g.m_280168_().m_85841_(shrink, shrink, 1f);
            // The text starts at -wide / 2 in the shifted and scaled frame, so its centre sits on
            // the translate point.
            UltraUi.plain(g, f_96547_, values[i], -wide / 2, 0, -14622465);
            g.m_280168_().m_85849_();
        }

        // Info column beside the steppers.
        int rx = cx + 250;
        // The column uses whatever is left to the right of cx + 250. With cw = 406 that is 148,
        // but with the minimum cw = 286 it is 28. The check below then hides the column.
        int rw = cx + cw - 8 - rx;
        int bottom = cy + ch - 28;
        if (rw > 60) {
            // The TP lookup uses powerIndex, and an array shorter than POWER_STEPS gives 0 instead
            // of failing.
            long tp = powerIndex < view.tpPerFoe().length ? view.tpPerFoe()[powerIndex] : 0L;
            int ry = UltraUi.paragraph(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.training_reward",
                    tp, GodChamberWaves.POWER_STEPS[powerIndex]), rx, cy + 26, rw, bottom, -11430);
            ry = UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.training_mastery"),
                    rx, ry + 3, rw, bottom, -6970952);
            UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.training_rules"),
                    rx, ry + 3, rw, bottom, -6970952);
        }
    }

    private void drawDrill(GuiGraphics g) {
        int x = cx + 8;
        int width = cw - 16;
        int bottom = cy + ch - 28;

        int y = cy + 7;
        // The stage name key is built from the drill stage number.
        Component stage = Component.m_237115_("angelpath.cysator.stage." + view.drillStage() + ".name");
        UltraUi.text(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.drill_header",
                view.drillStage(), stage), x, y, -11430);

        y = UltraUi.paragraph(g, f_96547_, Component.m_237110_("angelpath.cysator.obj.drill",
                view.drillWaves(), view.drillPerWave(), view.drillPower()), x, y + 14, width, bottom, -1);
        UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.drill_rules"), x, y + 4, width, bottom, -6970952);
    }

    private void drawRun(GuiGraphics g) {
        int x = cx + 8;
        int width = cw - 16;
        int y = cy + 7;

        String mode = switch (view.runMode()) {
            case 1 -> "gui.cysator.god_trial.run_trial";
            case 2 -> "gui.cysator.god_trial.run_drill";
            default -> "gui.cysator.god_trial.run_training";
        };
        UltraUi.text(g, f_96547_, Component.m_237115_(mode), x, y, -11430);
        y += 16;

        // A waves value of 0 means the run is endless. That case gets its own text and no progress
        // bar, which also avoids dividing by zero.
        Component wave = view.waves() > 0
                ? Component.m_237110_("gui.cysator.god_trial.run_wave", view.wave(), view.waves())
                : Component.m_237110_("gui.cysator.god_trial.run_wave_endless", view.wave());
        UltraUi.plain(g, f_96547_, wave, x, y, -1);
        if (view.waves() > 0) {
            UltraUi.bar(g, x, y + 11, Math.min(200, width), 8,
                    (float) view.cleared() / view.waves(), -10496);
        }
        y += 26;

        UltraUi.plain(g, f_96547_, Component.m_237110_("gui.cysator.god_trial.run_foes",
                view.alive(), view.perWave()), x, y, -1);
        // The foe bar shows alive divided by perWave, and a perWave of 0 draws an empty bar.
        UltraUi.bar(g, x, y + 11, Math.min(200, width), 8,
                view.perWave() == 0 ? 0f : (float) view.alive() / view.perWave(), -38037);
        y += 26;

        UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.god_trial.run_rules"), x, y, width, cy + ch - 28, -6970952);
    }

    private static Component enemyName() {
        // The index is clamped again here, so a list that became shorter than the stored enemy
        // cannot cause an out-of-range read.
        String id = GodChamberWaves.ENEMIES.get(Math.max(0, Math.min(GodChamberWaves.ENEMIES.size() - 1, enemy)));
        // The "mixed" id has no entity and gets its own translated label.
        if ("mixed".equals(id)) {
            return Component.m_237115_("gui.cysator.god_chamber.waves.mixed");
        }
        // The id is looked up as an entity type, first under dragonminez and then under cysator.
        // The first namespace that has it supplies the name.
        for (String namespace : new String[]{"dragonminez", "cysator"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, id);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ((EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(key)).m_20676_();
            }
        }
        // An id found in neither namespace is shown as it is.
        return Component.m_237113_(id);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
