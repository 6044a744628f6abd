/*
 * Builds a scrollable vertical document from chained calls, each of which appends a Block, a pair
 * of height and draw callbacks measured against the current width. render adds up the block
 * heights and, if the sum is taller than the view, reserves 7 pixels for a scrollbar and measures
 * again at the narrower width. It then clamps the scroll offset and draws only the blocks that
 * overlap the clipped view. scrolls, scrollBy and top work on the total and viewHeight that the
 * latest render recorded, so they follow the last frame's layout.
 */
package com.cysator.client.race;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RaceDoc {
    /**
     * height must match the area that draw covers, because render stacks blocks by these values
     * and uses them for culling and for the scroll range.
     */
    private interface Block {
        int height(Font font, int width);

        void draw(GuiGraphics g, Font font, int x, int y, int width);
    }

    /**
     * Null becomes an empty literal, so the builders accept missing strings.
     */
    private static Component text(String value) {
        return Component.m_237113_(value == null ? "" : value);
    }

    private final List<Block> blocks = new ArrayList<>();
    /**
     * Pixel offset of the view into the content, kept between 0 and total - viewHeight.
     */
    private int scroll;
    /**
     * Content height from the last render, measured at the width that render actually used.
     */
    private int total;
    /**
     * Visible height from the last render; it is zero before the first render.
     */
    private int viewHeight;

    public RaceDoc title(String race, String name, int colour) {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                return 26;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                RaceEmblems.draw(g, race, x + 11, y + 12, 9F, colour, 240);
                RaceText.left(g, font, text(name), x + 26, y + 8, width - 28, 0xFF000000 | colour, true);
            }
        });
        return this;
    }

    public RaceDoc heading(String value, int argb) {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                return 14;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                RaceText.left(g, font, text(value), x, y + 2, width, argb, true);
            }
        });
        return this;
    }

    public RaceDoc paragraph(String value, int argb) {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                // Each wrapped line takes 10 pixels, plus 4 of padding, with at least one line, so
                // an empty string still takes 14 pixels.
                return Math.max(1, UltraUi.wrap(font, text(value), width).size()) * 10 + 4;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                int ink = UltraUi.ink(argb);
                int at = y;
                // Steps 10 pixels per line, matching the spacing that height reserves.
                for (FormattedCharSequence line : UltraUi.wrap(font, text(value), width)) {
                    g.m_280649_(font, line, x, at, ink, false);
                    at += 10;
                }
            }
        });
        return this;
    }

    public RaceDoc gap(int units) {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                return units;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
            }
        });
        return this;
    }

    public RaceDoc rule() {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                return 7;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                UltraUi.divider(g, x, y + 3, width);
            }
        });
        return this;
    }

    public RaceDoc chips(List<String> labels, int argb) {
        blocks.add(new Block() {
            private int[] widths(Font font, int width) {
                int[] out = new int[labels.size()];
                for (int i = 0; i < out.length; i++) {
                    // Each chip is the label width plus 10 of padding, capped at the full width so
                    // that one long label still fits alone on a row.
                    out[i] = Math.min(width, UltraUi.width(font, text(labels.get(i))) + 10);
                }
                return out;
            }

            public int height(Font font, int width) {
                int[] w = widths(font, width);
                int rows = labels.isEmpty() ? 0 : 1;
                int at = 0;
                for (int one : w) {
                    // Wraps when the next chip would overflow, unless it is the first chip in the
                    // row, so a row is never empty; chips are spaced 3 apart.
                    if (at > 0 && at + one > width) {
                        rows++;
                        at = 0;
                    }
                    at += one + 3;
                }
                // Rows are 15 apart. With width 100 and chips of 40, 40, 40, the first two sit at
                // 0 and 43, the third at 86 would end at 126, so it wraps: 2 rows, height 31.
                return rows * 15 + 1;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                int[] w = widths(font, width);
                int at = 0;
                int row = 0;
                for (int i = 0; i < w.length; i++) {
                    // Must repeat the wrapping rule in height exactly, or the drawn rows would not
                    // match the space reserved for them.
                    if (at > 0 && at + w[i] > width) {
                        row++;
                        at = 0;
                    }
                    UltraUi.chip(g, x + at, y + row * 15, w[i], 12, false, false);
                    RaceText.left(g, font, text(labels.get(i)), x + at + 5, y + row * 15 + 2, w[i] - 8, argb, false);
                    at += w[i] + 3;
                }
            }
        });
        return this;
    }

    public RaceDoc bar(String label, float share, String number, int colour) {
        blocks.add(new Block() {
            public int height(Font font, int width) {
                return 14;
            }

            public void draw(GuiGraphics g, Font font, int x, int y, int width) {
                // The label column is 40% of the width, held between 44 and 76; at width 150 it is
                // 60.
                int labelW = Math.min(76, Math.max(44, width * 4 / 10));
                int numberW = UltraUi.width(font, text(number));
                RaceText.left(g, font, text(label), x, y + 3, labelW - 4, 0xFFD5DCEC, false);
                int barX = x + labelW;
                // The bar takes what is left after the label and number columns, minus 6 pixels,
                // but is never narrower than 12.
                int barW = Math.max(12, width - labelW - numberW - 6);
                UltraUi.bar(g, barX, y + 2, barW, 9, share, 0xFF000000 | colour);
                UltraUi.plain(g, font, text(number), x + width - numberW, y + 3, 0xFF95A1B8);
            }
        });
        return this;
    }

    public RaceDoc absorb(RaceDoc other) {
        // Shares the other document's Block objects; other keeps its own list and its own scroll
        // state.
        blocks.addAll(other.blocks);
        return this;
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    private int contentHeight(Font font, int width) {
        int sum = 0;
        for (Block block : blocks) {
            sum += block.height(font, width);
        }
        return sum;
    }

    public void render(GuiGraphics g, int x, int y, int w, int h) {
        Font font = Minecraft.m_91087_().f_91062_;
        viewHeight = h;
        int width = w;
        int sum = contentHeight(font, width);
        // A scrollbar is needed only when the content outgrows the view at full width. Measuring
        // again at the narrower width can change the wrapped heights.
        boolean bar = sum > h;
        if (bar) {
            width = w - 7;
            sum = contentHeight(font, width);
        }
        total = sum;
        // The clamp keeps the offset valid when the content or the view changes size between
        // frames.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, sum - h)));

        UltraUi.scissor(g, x - 1, y, x + w + 1, y + h);
        int at = y - scroll;
        for (Block block : blocks) {
            int height = block.height(font, width);
            // Blocks wholly above or below the view are measured but not drawn; the scissor clips
            // the ones that are partly visible.
            if (at + height > y && at < y + h) {
                block.draw(g, font, x, at, width);
            }
            at += height;
        }
        g.m_280618_();

        if (bar) {
            // Handle length is proportional to view over content, with a 12-pixel minimum. With h
            // 100 and sum 400 it is 25, placed along the remaining 75 pixels by scroll / 300.
            int handle = Math.max(12, h * h / Math.max(1, sum));
            int handleY = y + (int) ((h - handle) * ((float) scroll / Math.max(1, sum - h)));
            UltraUi.scrollbar(g, x + w - 3, y, h, handleY, handle);
        }
    }

    public boolean scrolls() {
        return total > viewHeight;
    }

    public void scrollBy(int units) {
        // Uses total and viewHeight from the last render, so before any render the range is zero
        // and scroll stays at 0.
        scroll = Math.max(0, Math.min(scroll + units, Math.max(0, total - viewHeight)));
    }

    public void top() {
        scroll = 0;
    }
}
