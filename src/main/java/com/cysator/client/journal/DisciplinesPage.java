/*
 * Draws the regimen chapter of the journal from the screen's body tag. The left side is a
 * clickable list of regimens. The right side shows the selected regimen's header, its step
 * checklist ending in a proving row, and its pay lines. The selection lives in the static
 * JournalScreen.regimen; click() sets it and selected() reads it back, falling back to the body's
 * Now index. init() places the bottom-right buttons for that same selection, and detail() narrows
 * its pay text so it stops short of them. Both return early on an empty list.
 */
package com.cysator.client.journal;

import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.sound.UltraSounds;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 修士之章 —— 左侧列出各门试炼，右侧是所选一门的细节、步骤清单与报酬。
 */
@OnlyIn(Dist.CLIENT)
final class DisciplinesPage extends JournalPage {
    /**
     * Width of the left list; the right pane starts 6 px after it in init, draw and detail alike.
     */
    private static final int LIST_W = 140;

    DisciplinesPage(JournalScreen screen) {
        super(screen);
    }

    /**
     * Every caller reads the list afresh from body(), so nothing is cached between frames.
     */
    private ListTag regimens() {
        return body().m_128437_("Regimens", 10);
    }

    /**
     * Prefers the static JournalScreen.regimen if it indexes the list, else Now if it is not
     * negative, else 0, then clamps into 0..n-1. With n = 4, regimen = -1 and Now = 2, the result
     * is 2. On an empty list the clamp still gives 0, which is why callers check isEmpty first.
     */
    private int selected() {
        int n = regimens().size();
        int pick = body().m_128451_("Now");
        int fallback = JournalScreen.regimen >= 0 && JournalScreen.regimen < n ? JournalScreen.regimen
            : pick >= 0 ? pick : 0;
        return Math.max(0, Math.min(n - 1, fallback));
    }

    /** 行高随行数缩放。 */
    private int rowHeight() {
        // Splits the list height evenly across rows and bounds the result to 13..17 px;
        // Math.max(1, ...) avoids dividing by zero on an empty list. With ch = 150 and 12
        // regimens, 148 / 12 = 12 rises to 13. click() uses the same height, so hit rows match
        // drawn rows.
        return Math.max(13, Math.min(17, (s.ch - 2) / Math.max(1, regimens().size())));
    }

    @Override
    void init() {
        ListTag regs = regimens();
        if (regs.isEmpty()) return;
        int sel = selected();
        CompoundTag reg = regs.m_128728_(sel);
        int now = body().m_128451_("Now");
        int rx = s.cx + LIST_W + 6;
        int rw = s.cw - LIST_W - 6;
        // by is 21 px above the pane bottom, on the same strip where detail() draws the pay lines.
        int by = s.cy + s.ch - 21;
        int right = rx + rw - 4;

        // The selected regimen is the pledged one, so it gets report and leave buttons instead of
        // a pledge button. The report tooltip depends on Done and on whether the head's Breath is
        // positive.
        if (sel == now) {
            UltraButton report = s.button(right - 74, by, 74, 17, Component.m_237115_("regimen.cysator.report"),
                UltraUi.Look.ACCENT, () -> JournalScreen.request(3, 0),
                body().m_128471_("Done")
                    ? Component.m_237115_(s.head().m_128451_("Breath") > 0 ? "regimen.cysator.report.about"
                        : "regimen.cysator.report.dry")
                    : Component.m_237115_("regimen.cysator.report.not_yet"));
            // Report stays locked until the body's Done flag is set.
            if (!body().m_128471_("Done")) report.locked(null);
            // Leave sits 4 px left of the 74 px report button, so the pair spans 124 px and ends 4
            // px inside the right edge.
            s.button(right - 74 - 4 - 46, by, 46, 17, Component.m_237115_("regimen.cysator.leave"),
                UltraUi.Look.DANGER, () -> JournalScreen.request(4, 0),
                Component.m_237115_("regimen.cysator.leave.about"));
            return;
        }
        // Any other regimen gets a single pledge button. Its tooltip says the regimen is closed,
        // or that pledging would switch from the current pledge when Now is not negative, or
        // plainly describes pledging.
        boolean open = reg.m_128471_("Open");
        UltraButton pledge = s.button(right - 84, by, 84, 17, Component.m_237115_("regimen.cysator.pledge"),
            UltraUi.Look.ACCENT, () -> JournalScreen.request(2, sel),
            !open
                ? Component.m_237115_("regimen.cysator.divine_only")
                : now >= 0
                    ? Component.m_237115_("regimen.cysator.pledge.switch")
                    : Component.m_237115_("regimen.cysator.pledge.about"));
        // Closed regimens keep the button visible but locked.
        if (!open) pledge.locked(null);
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        ListTag regs = regimens();
        if (regs.isEmpty()) return;
        int sel = selected();
        int now = body().m_128451_("Now");
        int rowH = rowHeight();

        UltraUi.inset(g, s.cx, s.cy, LIST_W, s.ch);
        for (int i = 0; i < regs.size(); i++) {
            CompoundTag reg = regs.m_128728_(i);
            // Rows start 2 px below the pane top, the same offset click() subtracts.
            int y = s.cy + 2 + i * rowH;
            boolean hov = UltraUi.inside(mx, my, s.cx + 1, y, LIST_W - 2, rowH);
            UltraUi.row(g, s.cx + 2, y, LIST_W - 4, rowH - 1, i == sel, hov);
            int marks = reg.m_128451_("Sealed");
            int rgb = reg.m_128451_("Rgb");
            boolean open = reg.m_128471_("Open");
            // The lambda needs an effectively final copy of the loop index.
            int idx = i;
            UltraUi.batch(g, () -> {
                JournalArt.seal(g, idx, rgb, s.cx + 10f, y + rowH / 2f - 0.5f,
                    Math.min(5.6f, rowH / 2f - 1.5f), marks);
                JournalArt.pips(g, s.cx + LIST_W - 22f, y + rowH / 2f - 0.5f, marks, 3, reg.m_128451_("Rgb"));
            });
            Component lbl = arg(
                "@regimen.cysator." + reg.m_128461_("Id"));
            // Colour priority: closed grey wins, then gold for the pledged row, then white for the
            // selected row, else the default text colour.
            int color = !open ? 0xFF6C7587
                : i == now ? 0xFFFFD35A
                : i == sel ? 0xFFFFFFFF : 0xFFD5DCEC;
            UltraUi.plain(g, font(), UltraUi.fit(font(), lbl, LIST_W - 48), s.cx + 20,
                y + (rowH - 8) / 2, color);
            // The hover hint names the master, then the state: pledged, mastered once three seals
            // are held, or the grade.
            if (hov) {
                s.hint(!open
                    ? Component.m_237115_("regimen.cysator.divine_only")
                    : Component.m_237110_("regimen.cysator.row", arg(
                    "@regimen.cysator." + reg.m_128461_("Id") + ".master"),
                    arg(i == now ? "@regimen.cysator.row.pledged"
                        : marks >= 3 ? "@regimen.cysator.row.mastered"
                            : "@regimen.cysator.grade." + reg.m_128451_("Grade"))));
            }
        }
        // The detail pane is told whether the shown regimen is the pledged one; that turns on
        // progress marks, the counter and the longer pay line.
        detail(g, mx, my, regs.m_128728_(sel), sel, sel == now);
    }

    /**
     * Lays out a fixed 70 px header, then a step list starting at y + 74, then two pay lines at
     * the bottom.
     */
    private void detail(GuiGraphics g, int mx, int my, CompoundTag reg, int slot, boolean pledged) {
        int rx = s.cx + LIST_W + 6;
        int rw = s.cw - LIST_W - 6;
        int y = s.cy;
        String id = reg.m_128461_("Id");
        int rgb = reg.m_128451_("Rgb");
        int grade = reg.m_128451_("Grade");
        int marks = reg.m_128451_("Sealed");
        UltraUi.colours(rgb, 0xFF4D5E);

        // 抬头：授课人像、名称、授课人、等级与简述
        UltraUi.inset(g, rx, y, rw, 70);
        UltraUi.grid(g, rx + 3, y + 3, 48, 64);
        {
            UltraUi.theme(UltraUi.Theme.JOURNAL);
            s.drawFigure(g, reg.m_128461_("Master"), rx + 27, y + 64, 26, mx, my,
                rx + 4, y + 4, 46, 62);
        }
        int tx = rx + 57;
        // Leaves 36 px on the right for the seal drawn in the header corner.
        int tw = rw - 57 - 36;
        UltraUi.text(g, font(), UltraUi.fit(font(), arg(
            "@regimen.cysator." + id), tw), tx, y + 5, 0xFFFFD35A);
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237110_("regimen.cysator.taught_by", arg(
            "@regimen.cysator." + id + ".master")), tw), tx, y + 17,
            0xFF000000 | UltraUi.mix(rgb, 0xFFFFFF, 0.35f));
        // 未宣誓且三枚印已齐时显示"已精通"，否则显示等级
        Component gradeTag = arg("@regimen.cysator.grade." + grade);
        if (marks >= 3 && !pledged)
            gradeTag = arg("@regimen.cysator.row.mastered");
        UltraUi.plain(g, font(), gradeTag, tx, y + 28,
            pledged ? 0xFFFFD35A : 0xFFD5DCEC);
        UltraUi.paragraph(g, font(), arg(
                "@regimen.cysator." + id + ".remark"), tx, y + 40,
            rw - 62, y + 68, 0xFF95A1B8);

        // 印与课表
        UltraUi.batch(g, () -> JournalArt.seal(g, slot, rgb, rx + rw - 19f, y + 19f, 13f, marks));
        // The 30 px square hint area covers the 13 px seal centred 19 px in from the top-right
        // corner.
        s.hintAt(mx, my, rx + rw - 34, y + 4, 30, 30, Component.m_237110_(
            marks > 0 ? "regimen.cysator.seal.held" : "regimen.cysator.seal.none",
            arg("@regimen.cysator." + id + ".seal"), marks));

        ListTag steps = reg.m_128437_("Steps", 10);
        // One extra row for the proving, which always comes last.
        int rows = steps.size() + 1;
        int listY = y + 74;
        int avail = s.ch - 74 - 26;                  // 底部留出 pays 两行的位置
        // Row height shares the space left above the pay lines, bounded to 15..23 px. With ch =
        // 200 and 4 steps, 100 / 5 = 20.
        int rowH = Math.max(15, Math.min(23, avail / rows));
        // progress is -1 when not pledged, so no row is marked done or current.
        int progress = pledged ? body().m_128451_("Step") : -1;

        // 末行是试炼本身（proving），其余每行一步
        for (int i = 0; i < rows; i++) {
            boolean proving = i == steps.size();
            int ry = listY + i * rowH;
            // Rows before Step are done and the row at Step is current. When progress equals the
            // step count, the proving row is the current one.
            boolean done = pledged && i < progress;
            boolean current = pledged && i == progress;
            UltraUi.inset(g, rx, ry, rw, rowH - 2);
            int idx = i;
            UltraUi.batch(g, () -> {
                float mx_ = rx + 11f;
                float my_ = ry + (rowH - 2) / 2f;
                if (proving) {
                    JournalArt.star(g, mx_, my_, 6, 1.6f, 6.2f, 1.5f, -Math.PI / 2,
                        done || current ? 0xFFFFFFFF : 0xFF4A5368,
                        current ? 0xFFFFB03B : done ? 0xFF74F5A2 : 0xFF2A3142);
                } else {
                    UltraUi.ring(g, mx_, my_, done ? 0f : 4f, 5.6f,
                        done ? 0xFFDFFFE9 : current ? 0xFFFFE9B0 : 0xFF4A5368,
                        done ? 0xFF2FAF6A : current ? 0xFFFFB03B : 0xFF2A3142);
                    if (current) JournalArt.dot(g, mx_, my_, 2f, 0xFFFFFFFF);
                }
                // 与上一行相连的短竖线
                if (idx > 0)
                    UltraUi.line(g, mx_, ry - 2f,
                        mx_, ry + 1f, 1f, done || current ? 0xFFFFB03B : 0xFF2A3142,
                        done || current ? 0xFFFFB03B : 0xFF2A3142);
            });
            // The proving row takes its goal from ProveGoal on the regimen; a step row takes it
            // from Goal on its own step tag.
            int goal = proving ? reg.m_128451_("ProveGoal") : steps.m_128728_(i).m_128451_("Goal");
            Component name = proving
                ? arg("@regimen.cysator.proving")
                : arg("@journal.cysator.lesson."
                + steps.m_128728_(i).m_128461_("Id"));
            Component task = proving
                ? Component.m_237110_("regimen.cysator.prove."
                + reg.m_128461_("Prove"), JournalScreen.number(goal))
                : Component.m_237110_("journal.cysator.lesson." + steps.m_128728_(i)
                .m_128461_("Id") + ".ask", JournalScreen.number(goal));
            int ty = ry + (rowH - 2 - 8) / 2;
            int nameW = UltraUi.width(font(), name);
            UltraUi.plain(g, font(), name, rx + 22, ty, done ? 0xFF74F5A2
                : current ? 0xFFFFD35A : pledged ? 0xFF6C7587 : 0xFFFFFFFF);
            // Only the current row shows a counter. need is at least 1, so the bar fraction below
            // never divides by zero.
            int have = current ? body().m_128451_("Have") : 0;
            int need = current ? Math.max(1, body().m_128451_("Goal")) : 1;
            boolean ready = current && body().m_128471_("Done");
            Component state = !current ? Component.m_237119_()
                : ready ? arg("@regimen.cysator.ready")
                : Component.m_237113_(JournalScreen.number(have) + " / " + JournalScreen.number(need));
            // 右侧计数区预留的宽度，中间的说明句在剩下的宽度里截短
            int stateW = !current ? 12
                : Math.max(UltraUi.width(font(), state) + 14, rowH >= 21 ? 0 : 96);
            // The task starts at rx + 28 + nameW, so its width is whatever remains after the name,
            // the counter and the margins.
            Component taskShown = UltraUi.fit(font(), task, rw - 30 - nameW - stateW);
            UltraUi.plain(g, font(), taskShown, rx + 28 + nameW, ty, done ? 0xFF6C7587 : 0xFF95A1B8);
            if (current) {
                // The counter is right-aligned 6 px from the edge. It is lifted 3 px when the row
                // is at least 19 px tall, to make room for the bar under it.
                UltraUi.plain(g, font(), state, rx + rw - 6 - UltraUi.width(font(), state),
                    ty - (rowH >= 19 ? 3 : 0), ready ? 0xFF74F5A2 : 0xFFD5DCEC);
                if (rowH >= 19)
                    UltraUi.bar(g, rx + rw - 90, ry + rowH - 9, 84, 4,
                        Math.min(1f, (float) have / need), ready ? 0xFF74F5A2 : 0xFFFFB03B);
            }
        }

        // 报酬：每课所得与印的报酬
        int by = s.cy + s.ch - 22;
        // Pledged regimens also show the body's Dry value beside the per-lesson Pay.
        Component pays = pledged
            ? Component.m_237110_("regimen.cysator.pays.lesson", JournalScreen.number(reg.m_128454_("Pay")),
                JournalScreen.number(body().m_128454_("Dry")))
            : Component.m_237110_("regimen.cysator.pays.lesson_short",
                JournalScreen.number(reg.m_128454_("Pay")));
        // Leaves room for the buttons init() placed on this strip. When pledged, the text ends at
        // rx + rw - 128, where the 124 px pair plus its 4 px margin begins. Otherwise it ends at
        // rx + rw - 90, just left of the 84 px pledge button at rx + rw - 88.
        int textW = rw - (pledged ? 130 : 92);
        UltraUi.plain(g, font(), UltraUi.fit(font(), pays, textW), rx + 2, by,
            0xFFD5DCEC);
        UltraUi.plain(g, font(), UltraUi.fit(font(),
            Component.m_237110_("regimen.cysator.pays.seal", JournalScreen.number(reg.m_128454_("SealPay")),
            reg.m_128451_("SealMarks")),
            textW), rx + 2, by + 10, 0xFFFFD35A);
    }

    @Override
    boolean click(double mx, double my) {
        // Hit testing repeats draw()'s layout: the list band starts at cy + 2 and is rowH times
        // the regimen count tall.
        int rowH = rowHeight();
        if (UltraUi.inside(mx, my, s.cx, s.cy + 2, LIST_W, rowH * regimens().size())) {
            // The row index is the offset divided by the row height, truncated; with rowH 17, a
            // click 40 px below cy gives 38 / 17 = 2.
            int clicked = (int) ((my - s.cy - 2) / rowH);
            if (clicked >= 0 && clicked < regimens().size()) {
                // Stores the pick in the static field that selected() prefers, then plays the
                // confirm sound and rebuilds the screen.
                JournalScreen.regimen = clicked;
                CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.2f, 0.5f);
                s.rebuild();
                return true;
            }
        }
        return false;
    }
}
