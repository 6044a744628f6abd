/*
 * Lays out and draws one Guide subject as a scrollable page of blocks, and turns clicks on its
 * command buttons into calls to the typeIt callback. layout wraps every text to the given width,
 * builds a list of measured blocks and returns their total height. render then walks those blocks
 * from the scroll offset, draws only the ones that overlap the visible window, and rebuilds the
 * button hit areas. click and over test the mouse against the hit areas from the last render, so
 * layout must run before render, and render before either test.
 */
package com.cysator.client.guide;

import com.cysator.client.ui.UltraUi;
import com.cysator.guide.GuideSubjects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The page the Guide draws for one subject: what it is, how it behaves, what
 * to do first, then its commands, each with a type-it button.
 *
 * <p>{@link #layout} wraps everything to the panel width and measures the
 * blocks; {@link #render} draws only the blocks inside the visible window and
 * records the button hit areas for {@link #click} and {@link #over}.
 */
@OnlyIn(Dist.CLIENT)
public final class GuidePageView {

    /**
     * Every wrapped text line advances 10 px, both when layout measures and when render draws.
     */
    private static final int LINE = 10;
    private static final int GAP = 6;
    private static final int BUTTON_W = 52;
    private static final int BUTTON_H = 14;

    private enum Kind { HEADING, PARAGRAPH, BULLET, STEP, COMMAND, WARNING, GAP }

    /**
     * One drawn block.  {@code side} puts a command's description to the right
     * of its button; otherwise the description sits under the button.
     */
    private record Block(Kind kind, int number, List<FormattedCharSequence> lines,
            List<FormattedCharSequence> cmd, boolean side, GuideSubjects.Offer offer,
            boolean allowed, int height) {}

    /**
     * A button's screen rectangle from the last render, and the action run when that rectangle is
     * clicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable press) {}

    private final GuideSubjects.Subject subject;
    /**
     * When true, layout puts a warning paragraph above everything else.
     */
    private final boolean off;
    /**
     * Bit i enables the command at index i of the subject's commands; a clear bit draws that
     * command greyed out and gives it no hit area.
     */
    private final int allowedMask;
    private final Consumer<String> typeIt;

    private final List<Block> blocks = new ArrayList<>();
    /**
     * Rebuilt on every render, so it only holds buttons that were allowed and visible in the last
     * frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Kept from layout so that render can cap the heading divider length.
     */
    private int width;
    private int contentHeight;

    public GuidePageView(GuideSubjects.Subject subject, boolean off, int allowedMask,
            Consumer<String> typeIt) {
        this.subject = subject;
        this.off = off;
        this.allowedMask = allowedMask;
        this.typeIt = typeIt;
    }

    public GuideSubjects.Subject subject() {
        return subject;
    }

    public int contentHeight() {
        return contentHeight;
    }

    private void paragraph(Font font, Kind kind, int number, Component text, int room) {
        List<FormattedCharSequence> lines = UltraUi.wrap(font, text, room);
        // An empty wrap still takes one line, so a blank paragraph keeps a 10 px slot.
        blocks.add(new Block(kind, number, lines, List.of(), false, null, true,
                Math.max(1, lines.size()) * LINE));
    }

    private void gap(int h) {
        blocks.add(new Block(Kind.GAP, 0, List.of(), List.of(), false, null, true, h));
    }

    private void heading(Component text) {
        // Heading blocks carry no wrapped lines; their text goes into headings and render matches
        // it back by order.
        blocks.add(new Block(Kind.HEADING, 0, List.of(), List.of(), false, null, true, LINE + 4));
        headings.add(text);
    }

    /** Heading texts, in the order their HEADING blocks appear. */
    private final List<Component> headings = new ArrayList<>();

    /** @return the content height, for the scrollbar. */
    public int layout(Font font, int width) {
        this.width = width;
        blocks.clear();
        headings.clear();
        // Text gets the panel width minus 8 px but never less than 40 px, so a width of 30 still
        // wraps at 40.
        int room = Math.max(40, width - 8);
        int total = 0;

        if (off) {
            paragraph(font, Kind.WARNING, 0, Component.m_237115_("guide.cysator.ui.off"), room);
            gap(GAP);
        }

        // What it is — always first.
        heading(Component.m_237115_("guide.cysator.ui.what"));
        paragraph(font, Kind.PARAGRAPH, 0, GuideText.what(subject), room);
        gap(GAP);

        // How it behaves — one bullet per line.
        List<Component> how = GuideText.lines(subject.how());
        if (!how.isEmpty()) {
            heading(Component.m_237115_("guide.cysator.ui.how"));
            for (Component line : how) {
                // The wrap is 10 px narrower because bullet text is drawn at x + 14 instead of x +
                // 4.
                paragraph(font, Kind.BULLET, 0, line, room - 10);
            }
            gap(GAP);
        }

        // What to do first — numbered steps.
        List<Component> first = GuideText.lines(subject.first());
        if (!first.isEmpty()) {
            heading(Component.m_237115_("guide.cysator.ui.first"));
            int n = 1;
            for (Component line : first) {
                // Steps are numbered from 1 in list order; the 14 px narrower wrap leaves room for
                // the number at x + 4, with the text at x + 18.
                paragraph(font, Kind.STEP, n++, line, room - 14);
            }
            gap(GAP);
        }

        List<GuideSubjects.Offer> offers = subject.commands();
        if (!offers.isEmpty()) {
            heading(Component.m_237115_("guide.cysator.ui.commands"));
            for (int i = 0; i < offers.size(); i++) {
                GuideSubjects.Offer offer = offers.get(i);
                // Only indexes 0 to 30 can be enabled because the bit test stops before the int
                // sign bit; a command at index 31 or later is always disabled.
                boolean allowed = i < 31 && (allowedMask & (1 << i)) != 0;
                List<FormattedCharSequence> typed =
                        UltraUi.wrap(font, Component.m_237113_(offer.command()), room - 4);
                // The description goes beside the button only when at least 90 px remain to its
                // right, which needs a room of 150 or more; with width 200, room is 192 and the
                // side text wraps at 132.
                boolean side = room - BUTTON_W - 8 >= 90;
                List<FormattedCharSequence> said = UltraUi.wrap(font,
                        Component.m_237115_(offer.key()), side ? room - BUTTON_W - 8 : room - 4);
                // Example: one command line and two description lines give 10 + 2 + max(14, 20) +
                // 6 = 38 px with the text beside the button, or 10 + 2 + 14 + 2 + 20 + 6 = 54 px
                // with it below.
                int below = side ? Math.max(BUTTON_H, said.size() * LINE)
                        : BUTTON_H + 2 + said.size() * LINE;
                blocks.add(new Block(Kind.COMMAND, i, said, typed, side, offer, allowed,
                        typed.size() * LINE + 2 + below + GAP));
            }
        }
        for (Block block : blocks) {
            total += block.height();
        }
        // 4 px of bottom padding are added to the sum of all block heights.
        contentHeight = total + 4;
        return contentHeight;
    }

    public void render(GuiGraphics g, Font font, int x, int y, int h, int scroll, int mouseX,
            int mouseY) {
        hits.clear();
        // at is the screen top of the current block, starting scroll pixels above the window top.
        int at = y - scroll;
        int heading = 0;
        for (Block block : blocks) {
            int top = at;
            at += block.height();
            // A block is skipped when its bottom is above the window or its top is below it. A
            // skipped heading still advances the heading index, or later headings would show the
            // wrong text.
            if (top + block.height() < y || top > y + h) {
                if (block.kind() == Kind.HEADING) {
                    heading++;
                }
                continue;
            }
            switch (block.kind()) {
                case HEADING -> {
                    Component text = headings.get(heading++);
                    UltraUi.text(g, font, text, x + 2, top + 1, -11430);
                    // The divider runs 40 px past the heading text but is capped at the panel
                    // width minus 8.
                    UltraUi.divider(g, x + 2, top + LINE + 1,
                            Math.min(width - 8, UltraUi.width(font, text) + 40));
                }
                case PARAGRAPH -> draw(g, font, block, x + 4, top, -2761492);
                case WARNING -> draw(g, font, block, x + 4, top, -38037);
                case BULLET -> {
                    int mid = top + 4;
                    UltraUi.vertical(g, x + 5, mid, 3.0F, 3.0F, UltraUi.argb(255, UltraUi.accent()),
                            UltraUi.argb(255, UltraUi.second()));
                    // The bullet mark sits at x + 5 beside the first line, and the text starts at
                    // x + 14.
                    draw(g, font, block, x + 14, top, -2761492);
                }
                case STEP -> {
                    UltraUi.plain(g, font, Component.m_237113_(block.number() + "."), x + 4, top,
                            -11430);
                    draw(g, font, block, x + 18, top, -2761492);
                }
                case COMMAND -> command(g, font, block, x + 4, top, mouseX, mouseY);
                default -> {
                }
            }
        }
    }

    private void draw(GuiGraphics g, Font font, Block block, int x, int top, int colour) {
        int ink = UltraUi.ink(colour);
        int y = top;
        for (FormattedCharSequence line : block.lines()) {
            g.m_280649_(font, line, x, y, ink, false);
            y += LINE;
        }
    }

    private void command(GuiGraphics g, Font font, Block block, int x, int top, int mouseX,
            int mouseY) {
        // A disabled command uses a muted colour for its command text, button label and
        // description.
        int ink = UltraUi.ink(block.allowed() ? -14622465 : -9669241);
        int cy = top;
        for (FormattedCharSequence line : block.cmd()) {
            g.m_280649_(font, line, x, cy, ink, false);
            cy += LINE;
        }

        // The button sits 2 px under the last command line, and hover is shown only for allowed
        // commands.
        int by = cy + 2;
        boolean hovered = block.allowed()
                && UltraUi.inside(mouseX, mouseY, x, by, BUTTON_W, BUTTON_H);
        UltraUi.button(g, x, by, BUTTON_W, BUTTON_H,
                block.allowed() ? UltraUi.Look.NORMAL : UltraUi.Look.DISABLED, hovered);
        Component label = Component.m_237115_("guide.cysator.ui.type_it");
        Component fitted = UltraUi.fit(font, label, BUTTON_W - 6);
        int lw = UltraUi.width(font, fitted);
        // The fitted label is centred across the 52 px button.
        UltraUi.plain(g, font, fitted, x + (BUTTON_W - lw) / 2, by + 3,
                block.allowed() ? -1 : -9669241);

        int tx = block.side() ? x + BUTTON_W + 8 : x;
        // Beside the button, the description starts 8 px to its right and 3 px down; otherwise it
        // starts 2 px under the button. These offsets match the heights that layout measured.
        int ty = block.side() ? by + 3 : by + BUTTON_H + 2;
        int colour = UltraUi.ink(block.allowed() ? -6970952 : -9669241);
        for (FormattedCharSequence line : block.lines()) {
            g.m_280649_(font, line, tx, ty, colour, false);
            ty += LINE;
        }

        if (block.allowed()) {
            String text = block.offer().command();
            // The command string is captured here, so a later click types the command of the block
            // drawn at that spot.
            hits.add(new Hit(x, by, BUTTON_W, BUTTON_H, () -> typeIt.accept(text)));
        }
    }

    public boolean click(double mouseX, double mouseY) {
        // The first hit area that contains the mouse wins and the click counts as handled; if none
        // does, false lets the caller handle the click.
        for (Hit hit : hits) {
            if (UltraUi.inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.press().run();
                return true;
            }
        }
        return false;
    }

    public boolean over(double mouseX, double mouseY) {
        // Uses the same hit areas as click, so it only reports buttons that were allowed and
        // visible in the last render.
        for (Hit hit : hits) {
            if (UltraUi.inside(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) {
                return true;
            }
        }
        return false;
    }
}
