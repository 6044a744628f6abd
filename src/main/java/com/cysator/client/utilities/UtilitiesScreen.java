/*
 * Builds a centred menu panel whose rows each pair a button with a wrapped note. The buttons open
 * the forms, races, saga, interface and cutscene screens with this screen as their parent, and two
 * more entries appear only for operators. Setup rebuilds the entry list, sizes the panel from the
 * widest label and note, then places one button per entry 28 units apart. Rendering walks the same
 * list with the same start and step, so each note sits beside its button, and both passes work in
 * the scaled UI coordinates.
 */
package com.cysator.client.utilities;

import com.cysator.client.InterfaceOptionsScreen;
import com.cysator.client.cutscenes.CutsceneSettingsScreen;
import com.cysator.client.kai.KaiAdminScreen;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.client.utilities.saga.SagaBrowserScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Utilities menu. */
@OnlyIn(Dist.CLIENT)
public class UtilitiesScreen extends ScaledScreen implements UtilitiesClient.UtilitiesListener {

    /**
     * Pairs a translation key with the action its button runs; the same key plus ".note" names the
     * description drawn beside the button.
     */
    private record Entry(String key, Runnable press) {}

    private final List<Entry> entries = new ArrayList<>();
    private int left, top, w, h, buttonW;

    public UtilitiesScreen() {
        super(Component.m_237115_("gui.cysator.utilities.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        Minecraft mc = Minecraft.m_91087_();
        // Cleared first because setup can run again, which would otherwise duplicate every entry.
        entries.clear();
        entries.add(new Entry("gui.cysator.utilities.forms", () -> mc.m_91152_(new FormBrowserScreen(this))));
        entries.add(new Entry("gui.cysator.utilities.races", () -> mc.m_91152_(new RaceBrowserScreen(this))));
        entries.add(new Entry("gui.cysator.utilities.saga", () -> mc.m_91152_(new SagaBrowserScreen(this))));
        entries.add(new Entry("gui.cysator.utilities.interface", () -> mc.m_91152_(new InterfaceOptionsScreen(this))));
        entries.add(new Entry("gui.cysator.utilities.cutscenes", () -> CutsceneSettingsScreen.open(this)));
        // Operator tools are listed only for permission level 2 and above.
        if (mc.f_91074_ != null && mc.f_91074_.m_20310_(2)) {
            entries.add(new Entry("gui.cysator.utilities.kai", () -> KaiAdminScreen.open(this)));
            entries.add(new Entry("gui.cysator.utilities.test_console", () -> {
                // Checked again at press time because the player reference can be gone by then,
                // even though it was present when the entry was listed.
                if (mc.f_91074_ != null) {
                    mc.f_91074_.f_108617_.m_246623_("cysator test");
                }
            }));
        }

        // All buttons share one width: it starts at 96 and grows to the widest label plus 16 units
        // of padding.
        buttonW = 96;
        for (Entry entry : entries) {
            buttonW = Math.max(buttonW, UltraUi.width(f_96547_, Component.m_237115_(entry.key())) + 16);
        }
        int noteNeed = 176;
        for (Entry entry : entries) {
            // The note may wrap over two lines, so half its width (rounded up) plus 22 is needed;
            // a 300-wide note gives (300+1)/2+22 = 172, which stays below the 176 floor.
            noteNeed = Math.max(noteNeed, (UltraUi.width(f_96547_, Component.m_237115_(entry.key() + ".note")) + 1) / 2 + 22);
        }
        // The panel is at least 300 wide but never wider than the UI minus 12. Height is 44 header
        // units, 28 per entry and 34 for the close row, so 7 entries give 274, capped at the UI
        // height minus 10.
        w = Math.min(Math.max(300, buttonW + 22 + noteNeed), getUiWidth() - 12);
        h = Math.min(44 + entries.size() * 28 + 34, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;

        int y = top + 46;
        for (Entry entry : entries) {
            m_142416_(new UltraButton(left + 14, y, buttonW, 22,
                    Component.m_237115_(entry.key()), UltraUi.Look.NORMAL, entry.press()));
            y += 28;
        }
        m_142416_(new UltraButton(left + w - 76, top + h - 28, 62, 18,
                Component.m_237115_("gui.cysator.close"), UltraUi.Look.NORMAL, this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Mouse coordinates are converted to UI space and passed to super in that form, so hover
        // checks match the scaled layout.
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);
        beginUiScale(g);

        UltraUi.panel(g, UltraUi.Theme.FORGE, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        UltraUi.centered(g, f_96547_, Component.m_237115_("gui.cysator.utilities.sub"),
                left + w / 2, top + 25, 0xFF20E0FF);

        // Must use the same start (top + 46) and 28-unit step as setup so each note lines up with
        // its button; notes start 8 units right of the buttons and are clipped at 22 units tall.
        int y = top + 46;
        int noteX = left + 14 + buttonW + 8;
        for (Entry entry : entries) {
            UltraUi.paragraph(g, f_96547_, Component.m_237115_(entry.key() + ".note"),
                    noteX, y + 2, left + w - 12 - noteX, y + 24, 0xFF95A1B8);
            y += 28;
        }

        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
