/*
 * Shows a yes/no confirmation over the saga editor: the question, up to six consequence lines and
 * up to four warnings. Below them sit a keep button that closes the screen and a confirm button
 * that returns to the parent and runs the caller's action. The panel height is sized from the same
 * caps that content uses when drawing, so the text normally fits above the buttons.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A confirmation: the question, the consequences and any warnings written out above two buttons, the keep button on the left.
 *  The caller hands in the action, which runs only after confirming, once the parent screen is shown again. */
@OnlyIn(Dist.CLIENT)
public class SagaConfirmScreen extends SagaScreen {

    private final Component question;
    private final List<String> lines;
    private final List<String> warnings;
    private final Component yes;
    private final UltraUi.Look look;
    private final Runnable action;

    public SagaConfirmScreen(Screen parent, Component title, Component question, List<String> lines,
                             Component yes, UltraUi.Look look, Runnable action) {
        this(parent, title, question, lines, List.of(), yes, look, action);
    }

    public SagaConfirmScreen(Screen parent, Component title, Component question, List<String> lines, List<String> warnings,
                             Component yes, UltraUi.Look look, Runnable action) {
        super(title, parent);
        this.question = question;
        this.lines = lines;
        this.warnings = warnings;
        this.yes = yes;
        this.look = look;
        this.action = action;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Height grows by 10 per consequence line up to 6 and by 26 per warning up to 4: three
        // lines and one warning give 190 + 30 + 26 = 246.
        place(380, 190 + Math.min(lines.size(), 6) * 10 + Math.min(warnings.size(), 4) * 26);
        int y = top + h - 28;
        int yesWidth = buttonWidth(f_96547_, yes);
        Component no = Component.m_237115_("gui.cysator.saga_editor.keep");
        m_142416_(new UltraButton(left + 14, y, buttonWidth(f_96547_, no), 18, no, UltraUi.Look.NORMAL,
                this::m_7379_));
        // The confirm button sits flush right, its width taken from its own label, and uses the
        // caller's look.
        m_142416_(new UltraButton(left + w - 14 - yesWidth, y, yesWidth, 18, yes, look, () -> {
            // Return to the parent screen before running the action.
            Minecraft.m_91087_().m_91152_(parent);
            // Running the action after the switch lets it open another screen without the parent
            // replacing it.
            action.run();
        }));
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my) {
        int y = UltraUi.paragraph(g, f_96547_, question, left + 16, top + 48, w - 32, top + h - 40, -1);
        y += 4;
        int shown = 0;
        for (String line : lines) {
            // A line is drawn only while fewer than six are shown and it still fits above the
            // button area.
            if (shown >= 6 || y + 9 > top + h - 36) break;
            y = UltraUi.paragraph(g, f_96547_, Component.m_237113_("-  " + line), left + 22, y, w - 44, y + 10, 0xFFFFD35A);
            shown++;
        }
        // Whatever was not drawn is counted: nine lines show six and report the remaining 3.
        if (lines.size() > shown) {
            UltraUi.plain(g, f_96547_, Component.m_237110_("gui.cysator.saga_editor.and_more",
                    new Object[]{lines.size() - shown}), left + 22, y, 0xFF95A1B8);
            y += 10;
        }
        // Up to four warnings, below the consequences and above the buttons.
        y += 6;
        int warned = 0;
        for (String warning : warnings) {
            // A warning may wrap over several rows, so the fit check is repeated before each one,
            // and a gap of 4 follows it.
            if (warned >= 4 || y + 9 > top + h - 36) break;
            y = UltraUi.paragraph(g, f_96547_, Component.m_237113_(warning), left + 16, y, w - 32,
                    top + h - 34, 0xFFFF6B6B) + 4;
            warned++;
        }
    }
}
