/*
 * Lets the player pick a design, natives and attitude option for one world, shows what each choice
 * means with the resulting cost and time, and sends the Begin request. The choices are static, so
 * they carry across openings; each option button sets one and calls m_232761_, and m_7856_ reads
 * them to mark the selected buttons. m_88315_ repeats m_7856_'s wrapping arithmetic to place row
 * labels and find the summary box, so the two loops must stay in step. Begin is locked by the
 * rebuild duty or by projected energy.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.kai.KaiWorks;
import com.cysator.net.KaiStateS2CPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Designing a world: the three choices (design, natives, attitude), a summary with cost and
 * time, and the Begin button.
 */
@OnlyIn(Dist.CLIENT)
public class KaiDesignScreen extends KaiPane {

    /** Remembered choices across openings. */
    private static int design = 0, natives = 0, attitude = 0;

    private final KaiStateS2CPacket view;
    private final KaiStateS2CPacket.WorldView world;
    /**
     * Top of the summary box, set at the end of the rows in m_7856_ and read by m_88315_.
     */
    private int textTop;

    public KaiDesignScreen(KaiStateS2CPacket view, KaiStateS2CPacket.WorldView world) {
        super(Component.m_237115_("gui.cysator.kai.design.title"), -1);
        this.view = view;
        this.world = world;
    }

    @Override
    protected Component sub() {
        return Component.m_237110_("gui.cysator.kai.design.sub", world.name());
    }

    /** Used by the audit script to choose settings before opening. */
    public static void chooseForAudit(int chosenDesign, int chosenNatives, int chosenAttitude) {
        design = chosenDesign;
        natives = chosenNatives;
        attitude = chosenAttitude;
    }

    /**
     * Scales base plus the design and natives extra by the server's cost/costBase ratio. E.g. base
     * 100, cost 120, extra 30 gives 130 × 1.2 = 156. A base of 0 or less uses ratio 1, and the
     * result is at least 1.
     */
    private int total() {
        double ratio = world.costBase() <= 0 ? 1 : (double) world.cost() / world.costBase();
        return (int) Math.max(1, Math.round((world.costBase() + KaiWorks.extraCost(design, natives)) * ratio));
    }

    /**
     * Natives option 2 adds a fifth: 25 minutes becomes 30; the result is rounded and at least 1.
     */
    private int minutes() {
        double m = world.minutes();
        if (natives == 2) m = m * 1.2;
        return (int) Math.max(1, Math.round(m));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(440, 262);

        // All rows start at one column right of the widest label.
        int labelW = 0;
        for (String key : new String[]{"design", "natives", "attitude"}) {
            labelW = Math.max(labelW, UltraUi.width(f_96547_, Component.m_237115_("gui.cysator.kai.design.row." + key)) + 8);
        }
        int x0 = left + 12 + labelW;
        int right = left + w - 12;
        int y = top + 40;
        // Six design options, three each for natives and attitude; each key is its prefix plus the
        // option index.
        int[] counts = {6, 3, 3};
        String[] prefix = {"gui.cysator.kai.design.", "gui.cysator.kai.natives.", "gui.cysator.kai.attitude."};
        for (int row = 0; row < 3; row++) {
            int x = x0, rowY = y;
            for (int opt = 0; opt < counts[row]; opt++) {
                Component label = Component.m_237115_(prefix[row] + opt);
                int bw = buttonWidth(label, 44);
                // The x > x0 test keeps the first button of a line in place even when it is wider
                // than the band, so no line is left empty.
                if (x + bw > right && x > x0) {        // wraps within the right-hand band, under its own label
                    x = x0;
                    rowY += 22;
                }
                // Final copies let each button's callback keep its own row and option.
                final int r = row, o = opt;
                boolean on = (row == 0 ? design : row == 1 ? natives : attitude) == opt;
                m_142416_(new UltraButton(x, rowY, bw, 18, label, on ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
                    if (r == 0) design = o; else if (r == 1) natives = o; else attitude = o;
                    m_232761_();
                }));
                x += bw + 4;
            }
            // The next row starts 26 below the last wrapped line of this one.
            y = rowY + 26;
        }
        textTop = y + 2;

        addClose();
        Component begin = Component.m_237115_(KaiWorks.plain(design, natives, attitude)
                ? "gui.cysator.kai.design.begin_plain" : "gui.cysator.kai.design.begin");
        int bw = buttonWidth(begin, 80);
        UltraButton go = new UltraButton(footerRight - bw, top + h - 30, bw, 18, begin, UltraUi.Look.ACCENT, () -> {
            // Design goes in a. Attitude is shifted into bits 4 and up of b, beside natives in the
            // low bits. E.g. natives 2, attitude 1 gives 2 | 16 = 18.
            KaiDeepClient.ask(2, world.id(), design, natives | (attitude << 4), "");
            m_7379_();
        });
        // Begin is locked while the rebuild duty isn't ready, or while energy can't cover the cost.
        KaiStateS2CPacket.DutyView rebuild = null;
        // If several duties have the id "rebuild", the last one wins.
        for (KaiStateS2CPacket.DutyView duty : view.duties()) if ("rebuild".equals(duty.id())) rebuild = duty;
        if (rebuild != null && !rebuild.ready()) {
            go.locked(rebuild.why());
        } else if (KaiDeepClient.energy() + 0.5f < total()) {
            go.locked(Component.m_237110_("kai.cysator.refuse.energy", total()));
        }
        m_142416_(go);
        // Anything placed in the footer after this sits left of Begin, with a gap of 6.
        footerRight = footerRight - bw - 6;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int mx = (int) toUiX(mouseX), my = (int) toUiY(mouseY);
        beginUiScale(g);
        frame(g, sub());

        // Mirror the row layout built in m_7856_ to place each row's label and find the text area.
        int labelW = 0;
        for (String key : new String[]{"design", "natives", "attitude"}) {
            labelW = Math.max(labelW, UltraUi.width(f_96547_, Component.m_237115_("gui.cysator.kai.design.row." + key)) + 8);
        }
        int lx = left + 12;
        int x0 = lx + labelW, right = left + w - 12;
        int y = top + 40;
        int[] counts = {6, 3, 3};
        String[] prefix = {"gui.cysator.kai.design.", "gui.cysator.kai.natives.", "gui.cysator.kai.attitude."};
        for (int row = 0; row < 3; row++) {
            // Each label is drawn 5 down, beside the first line of its row's buttons.
            UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.kai.design.row." + new String[]{"design", "natives", "attitude"}[row]), lx, y + 5, 16769192);
            int x = x0, rowY = y;
            for (int opt = 0; opt < counts[row]; opt++) {
                int bw = buttonWidth(Component.m_237115_(prefix[row] + opt), 44);
                if (x + bw > right && x > x0) {
                    x = x0;
                    rowY += 22;
                }
                x += bw + 4;
            }
            y = rowY + 26;
        }

        UltraUi.inset(g, lx, textTop, w - 24, top + h - 36 - textTop);
        // Shrink the summary until it fits above the footer.
        int textW = w - 24 - 16, tx = lx + 8, ty = textTop + 6;
        // Fits the summary with the same scale search as the creation detail: measure with null
        // graphics at a width of textW / s, and stop at the first scale that fits.
        int available = (top + h - 36 - 6) - ty;
        float fit = 1f;
        for (float s : new float[]{1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
            fit = s;
            if (summary(null, (int) (textW / s)) * s <= available) break;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, ty, 0);
        g.m_280168_().m_85841_(fit, fit, 1);
        summary(g, (int) (textW / fit));
        g.m_280168_().m_85849_();

        drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    private int summary(GuiGraphics g, int textW) {
        int y = 0;
        // One line about each chosen option, then the cost and the time.
        y = paragraph(g, Component.m_237115_("gui.cysator.kai.design." + design + ".about"), textW, y, -1778464);
        y = paragraph(g, Component.m_237115_("gui.cysator.kai.natives." + natives + ".about"), textW, y + 2, -1778464);
        y = paragraph(g, Component.m_237115_("gui.cysator.kai.attitude." + attitude + ".about"), textW, y + 2, -1778464);

        int mind = total();
        List<Component> lines = new ArrayList<>();
        // The cost line shows the projected energy rounded beside the total.
        lines.add(Component.m_237110_("gui.cysator.kai.design.cost", mind, Math.round(KaiDeepClient.energy())));
        lines.add(Component.m_237110_("gui.cysator.kai.design.time", minutes()));
        int yy = y;
        for (Component line : lines) {
            yy = paragraph(g, line, textW, yy + 2, -14622465);
        }
        return yy;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }
}
