/*
 * The v2 race page drawn over the race selection screen. It borrows the host's panorama, model
 * drawing and UI scale, lays out a carousel of race cards along the bottom, the model in the
 * middle and a scrolling document on the right with three tabs (about, ability, stats) built from
 * RaceFacts. Left and right move the selection through the host and start a short glide of the
 * carousel; Enter confirms and Escape backs out, both through the host. A page that throws while
 * drawing marks itself failed, and the host then hands everything back to the stock screen.
 */
package com.cysator.client.race;

import com.cysator.CysaTor;
import com.cysator.client.ui.UltraUi;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The v2 race page: carousel, model and a tabbed description, driven through a {@link RaceStageHost}.
 */
@OnlyIn(Dist.CLIENT)
public final class RaceStage {

    /** Tab indices for {@link #showTab}. */
    public static final int ABOUT = 0, ABILITY = 1, STATS = 2;
    private static final String[] TABS = {"about", "ability", "stats"};
    /** How long a carousel glide lasts, in milliseconds. */
    private static final long GLIDE_MS = 220L;
    private static final int CARD_W = 64, CARD_H = 26, BUTTON_W = 70, BUTTON_H = 18;

    private final RaceStageHost host;
    private boolean failed;
    private int tab = ABOUT;
    /** Facts for the host's race list, gathered on first use and again when the list changes. */
    private Map<String, RaceFacts> facts;
    private List<String> factsFor;
    /** The document of the selected race and tab; rebuilt when either changes. */
    private RaceDoc doc;
    private String docRace;
    private int docTab = -1;
    /** -1 or +1 while the carousel glides toward the new selection, 0 at rest. */
    private int glideFrom;
    private long glideStart;
    /** The x of the last press on the model, or NaN when the model is not being turned. */
    private double turnX = Double.NaN;

    /** A page for the given host. */
    public RaceStage(RaceStageHost host) {
        this.host = host;
    }

    /** Whether the page broke while drawing; a failed page is left to the stock screen. */
    public boolean failed() {
        return failed;
    }

    /** Switches the document to the given tab: 0 about, 1 ability, 2 stats. */
    public void showTab(int index) {
        tab = Math.floorMod(index, TABS.length);
    }

    /** Draws the page; true means the stock render is skipped. */
    public boolean render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (failed) return false;
        try {
            host.cysator$panorama(g, partialTick);
            String race = selected();
            if (race == null) return false;
            RaceFacts shown = facts().get(race);
            int w = host.cysator$uiWidth(), h = host.cysator$uiHeight();
            float scale = host.cysator$uiScale();
            int mx = Math.round(mouseX / scale), my = Math.round(mouseY / scale);
            Font font = Minecraft.m_91087_().f_91062_;

            host.cysator$beginScale(g);
            try {
                UltraUi.pushPalette();
                UltraUi.colours(shown == null ? UltraUi.accent() : shown.colour, UltraUi.second());
                try {
                    drawModel(g, w, h);
                    drawDoc(g, font, race, shown, w, h, mx, my);
                    drawCarousel(g, font, w, h);
                    drawButtons(g, font, w, h, mx, my);
                } finally {
                    UltraUi.popPalette();
                }
            } finally {
                host.cysator$endScale(g);
            }
            return true;
        } catch (RuntimeException broken) {
            CysaTor.LOGGER.warn("[RaceChooser] the race page failed and hands back to the stock screen", broken);
            failed = true;
            return false;
        }
    }

    /** Clicks on tabs, arrows, cards and buttons; a press on the model starts turning it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (failed || button != 0) return false;
        float scale = host.cysator$uiScale();
        double mx = mouseX / scale, my = mouseY / scale;
        int w = host.cysator$uiWidth(), h = host.cysator$uiHeight();
        for (int i = 0; i < TABS.length; i++) {
            if (UltraUi.inside(mx, my, tabX(w, i), 30, tabW(w), 14)) {
                showTab(i);
                return true;
            }
        }
        int cy = h - CARD_H - 34;
        if (UltraUi.inside(mx, my, 12, cy, 16, CARD_H)) { move(-1); return true; }
        if (UltraUi.inside(mx, my, w - 28, cy, 16, CARD_H)) { move(1); return true; }
        for (int offset = -2; offset <= 2; offset++) {
            if (offset != 0 && UltraUi.inside(mx, my, cardX(w, offset), cy, CARD_W, CARD_H)) {
                move(offset);
                return true;
            }
        }
        int by = h - BUTTON_H - 8;
        if (UltraUi.inside(mx, my, w - BUTTON_W - 12, by, BUTTON_W, BUTTON_H)) { host.cysator$confirm(); return true; }
        if (UltraUi.inside(mx, my, 12, by, BUTTON_W, BUTTON_H)) { host.cysator$back(); return true; }
        if (UltraUi.inside(mx, my, 12, 24, docX(w) - 24, cy - 30)) {
            turnX = mx;
            return true;
        }
        return false;
    }

    /** Ends turning the model. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (Double.isNaN(turnX)) return false;
        turnX = Double.NaN;
        return true;
    }

    /** Turns the model by the horizontal distance dragged since the last call. */
    public boolean mouseDragged(double mouseX, double mouseY) {
        if (failed || Double.isNaN(turnX)) return false;
        double mx = mouseX / host.cysator$uiScale();
        host.cysator$rotate(host.cysator$rotation() + (float) (mx - turnX));
        turnX = mx;
        return true;
    }

    /** Arrows (or A/D) move the selection, Tab cycles the tabs, Enter confirms and Escape backs out. */
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (failed) return false;
        switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> move(-1);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> move(1);
            case GLFW.GLFW_KEY_TAB -> showTab(tab + 1);
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> host.cysator$confirm();
            case GLFW.GLFW_KEY_ESCAPE -> host.cysator$back();
            default -> { return false; }
        }
        return true;
    }

    /** The wheel scrolls the document when the mouse is over it and it scrolls; elsewhere it is not used. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (failed || doc == null) return false;
        float scale = host.cysator$uiScale();
        int w = host.cysator$uiWidth(), h = host.cysator$uiHeight();
        if (!UltraUi.inside(mouseX / scale, mouseY / scale, docX(w), 48, docW(w), docH(h)) || !doc.scrolls()) {
            return false;
        }
        doc.scrollBy((int) Math.round(-delta * 12));
        return true;
    }

    // -- pieces --

    private String selected() {
        List<String> races = host.cysator$races();
        if (races == null || races.isEmpty()) return null;
        return races.get(Math.floorMod(host.cysator$index(), races.size()));
    }

    private Map<String, RaceFacts> facts() {
        List<String> races = host.cysator$races();
        if (facts == null || !races.equals(factsFor)) {
            factsFor = List.copyOf(races);
            facts = RaceFacts.all(factsFor);
        }
        return facts;
    }

    /** Moves the selection by {@code steps} races and starts a glide from that side. */
    private void move(int steps) {
        if (host.cysator$leaving() || steps == 0) return;
        for (int i = 0; i < Math.abs(steps); i++) {
            if (steps < 0) host.cysator$previous();
            else host.cysator$next();
        }
        glideFrom = Integer.signum(steps);
        glideStart = System.currentTimeMillis();
    }

    /** The carousel's offset in card widths, easing from the old position to zero. */
    private float glide() {
        if (glideFrom == 0) return 0f;
        float t = (System.currentTimeMillis() - glideStart) / (float) GLIDE_MS;
        if (t >= 1f) {
            glideFrom = 0;
            return 0f;
        }
        return glideFrom * (1f - UltraUi.easeOut(t));
    }

    private static int docX(int w) { return w - docW(w) - 12; }
    private static int docW(int w) { return Math.max(140, Math.min(220, w * 2 / 5)); }
    private static int docH(int h) { return Math.max(40, h - 48 - CARD_H - 44); }
    private static int tabW(int w) { return docW(w) / TABS.length - 2; }
    private static int tabX(int w, int i) { return docX(w) + i * (tabW(w) + 3); }
    private static int cardX(int w, int offset) { return w / 2 - CARD_W / 2 + offset * (CARD_W + 6); }

    private void drawModel(GuiGraphics g, int w, int h) {
        int room = docX(w) - 24;
        int size = Math.max(20, Math.min(room, h - CARD_H - 80) / 3);
        // The plinth: a lit disc under the fighter's feet.
        UltraUi.glow(g, 12 + room / 2f, h - CARD_H - 48, size * 1.2f, UltraUi.accent());
        host.cysator$model(g, 12 + room / 2, h - CARD_H - 48, size);
    }

    private void drawDoc(GuiGraphics g, Font font, String race, RaceFacts shown, int w, int h, int mx, int my) {
        int x = docX(w), width = docW(w);
        UltraUi.panel(g, x - 6, 24, width + 12, docH(h) + 30);
        for (int i = 0; i < TABS.length; i++) {
            boolean over = UltraUi.inside(mx, my, tabX(w, i), 30, tabW(w), 14);
            UltraUi.Look look = i == tab ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL;
            UltraUi.button(g, tabX(w, i), 30, tabW(w), 14, look, over);
            RaceText.centred(g, font, Component.m_237115_("gui.cysator.race_stage." + TABS[i]),
                    tabX(w, i) + tabW(w) / 2, 33, tabW(w) - 4, UltraUi.labelColour(look, over), false);
        }
        if (doc == null || !race.equals(docRace) || tab != docTab) {
            doc = document(race, shown);
            docRace = race;
            docTab = tab;
        }
        doc.render(g, x, 48, width, docH(h));
    }

    /** The document of one race on the current tab. */
    private RaceDoc document(String race, RaceFacts f) {
        RaceDoc d = new RaceDoc();
        if (f == null) return d.title(race, race, UltraUi.accent());
        d.title(race, f.name, f.colour).rule();
        switch (tab) {
            case ABILITY -> {
                d.heading(f.abilityName.isEmpty() ? word("no_ability") : f.abilityName, 0xFF000000 | f.colour);
                d.paragraph(f.abilityText.isEmpty() ? word("no_text") : f.abilityText, 0xFFD5DCEC);
            }
            case STATS -> {
                if (f.share == null) {
                    d.paragraph(word("no_stats"), 0xFF95A1B8);
                    break;
                }
                for (RaceFacts.Stat stat : RaceFacts.Stat.values()) {
                    d.bar(word("stat." + stat.key), f.share[stat.ordinal()],
                            String.format(Locale.ROOT, "%.2f", f.growth[stat.ordinal()]), f.colour);
                }
                List<RaceFacts.Stat> best = RaceFacts.bestAt(f, facts());
                if (!best.isEmpty()) {
                    d.gap(4).heading(word("best_at"), 0xFFFFFFFF);
                    d.chips(best.stream().map(s -> word("stat." + s.key)).toList(), 0xFFD5DCEC);
                }
            }
            default -> {
                d.paragraph(f.description.isEmpty() ? word("no_text") : f.description, 0xFFD5DCEC);
                if (!f.forms.isEmpty()) d.gap(4).heading(word("forms"), 0xFFFFFFFF).chips(f.forms, 0xFFD5DCEC);
                if (Boolean.TRUE.equals(f.tail)) d.gap(2).paragraph(word("tail"), 0xFF95A1B8);
                if (Boolean.TRUE.equals(f.gendered)) d.paragraph(word("gendered"), 0xFF95A1B8);
            }
        }
        return d;
    }

    private void drawCarousel(GuiGraphics g, Font font, int w, int h) {
        List<String> races = host.cysator$races();
        int index = host.cysator$index();
        int y = h - CARD_H - 34;
        float shift = glide() * (CARD_W + 6);
        Map<String, RaceFacts> all = facts();
        for (int offset = -2; offset <= 2; offset++) {
            String race = races.get(Math.floorMod(index + offset, races.size()));
            RaceFacts f = all.get(race);
            int x = Math.round(cardX(w, offset) + shift);
            int colour = f == null ? UltraUi.accent() : f.colour;
            UltraUi.chip(g, x, y, CARD_W, CARD_H, offset == 0, false);
            RaceEmblems.draw(g, race, x + 10, y + CARD_H / 2f, 7F, colour, offset == 0 ? 255 : 150);
            int ink = offset == 0 ? 0xFFFFFFFF : 0xFF95A1B8;
            RaceText.card(g, font, f == null ? race : f.name, x + 10 + (CARD_W - 10) / 2, y + 5, CARD_W - 22, ink, false);
        }
        UltraUi.text(g, font, Component.m_237113_("<"), 16, y + 9, 0xFFFFFFFF);
        UltraUi.text(g, font, Component.m_237113_(">"), w - 22, y + 9, 0xFFFFFFFF);
    }

    private void drawButtons(GuiGraphics g, Font font, int w, int h, int mx, int my) {
        int y = h - BUTTON_H - 8;
        boolean leaving = host.cysator$leaving();
        button(g, font, 12, y, "back", leaving ? UltraUi.Look.DISABLED : UltraUi.Look.NORMAL, mx, my);
        button(g, font, w - BUTTON_W - 12, y, "confirm", leaving ? UltraUi.Look.DISABLED : UltraUi.Look.ACCENT, mx, my);
    }

    private static void button(GuiGraphics g, Font font, int x, int y, String word, UltraUi.Look look, int mx, int my) {
        boolean over = UltraUi.inside(mx, my, x, y, BUTTON_W, BUTTON_H);
        UltraUi.button(g, x, y, BUTTON_W, BUTTON_H, look, over);
        RaceText.centred(g, font, Component.m_237115_("gui.cysator.race_stage." + word), x + BUTTON_W / 2, y + 5,
                BUTTON_W - 6, UltraUi.labelColour(look, over), false);
    }

    private static String word(String key) {
        return Component.m_237115_("gui.cysator.race_stage." + key).getString();
    }
}
