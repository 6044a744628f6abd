/*
 * Offers a searchable list of prepared choices, hands the chosen value to the caller's consumer,
 * then returns to the parent screen. The candidates are kept as given; refill copies those
 * matching the filter into shown, and row indices from the list refer to positions in shown. The
 * filter text is held in a field, so it survives the screen being set up again. The subtitle
 * reports how many of the total are showing.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Pick one of many, with a search. The screen is handed its candidates already named; the name is the row's title and the
 *  detail a second line, search looks at both, and the choice comes back as the raw value. */
@OnlyIn(Dist.CLIENT)
public class SagaPickScreen extends SagaScreen {

    /** One candidate: the value that is written on choosing, the name shown, and the line that tells two of them apart. */
    public record Choice(String value, String name, String detail) {}

    private final List<Choice> options;
    private final Consumer<String> chosen;
    private final Component note;

    /**
     * Parallel to the list's rows: row i is shown.get(i), so both are rebuilt together in refill.
     */
    private final List<Choice> shown = new ArrayList<>();

    private EditBox search;
    private UltraList list;
    private String filter = "";

    public SagaPickScreen(Screen parent, Component title, Component note, List<Choice> options, Consumer<String> chosen) {
        super(title, parent);
        this.options = options;
        this.chosen = chosen;
        this.note = note;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(330, 280);
        search = new UltraEditBox(f_96547_, left + 12, top + 44, w - 24, 16,
                Component.m_237115_("gui.cysator.saga_editor.search"));
        search.m_94144_(filter);
        // The text is kept in filter, so a rebuild of the screen puts the search back into the box
        // on the line above.
        search.m_94151_(value -> { filter = value; refill(); });
        m_142416_(search);
        // A note takes 40 pixels from the bottom of the list, leaving room for it beside the back
        // button.
        int noteHeight = note == null ? 0 : 40;
        list = new UltraList(left + 12, top + 66, w - 24, h - 66 - 36 - noteHeight, 24, i -> {
            // The range check ignores any index that has no choice behind it.
            if (i >= 0 && i < shown.size()) {
                chosen.accept(shown.get(i).value());
                Minecraft.m_91087_().m_91152_(parent); // back to the screen this pick was opened from
            }
        });
        // The rows are filled only after list exists, since refill writes into it.
        refill();
        Component back = Component.m_237115_("gui.cysator.saga_editor.back");
        m_142416_(new UltraButton(left + w - 12 - buttonWidth(f_96547_, back), top + h - 28,
                buttonWidth(f_96547_, back), 18, back, UltraUi.Look.NORMAL, this::m_7379_));
        m_264313_(search);
    }

    /** Rebuild the rows from the candidates the filter keeps. */
    private void refill() {
        shown.clear();
        // Matching is a case-insensitive substring test on name or detail after trimming, so
        // "frie" finds a "Frieza" row.
        String f = filter.toLowerCase(Locale.ROOT).strip();
        List<UltraList.Row> rows = new ArrayList<>();
        int textWidth = w - 24 - 10 - 8;
        for (Choice option : options) {
            if (!f.isEmpty() && !option.name().toLowerCase(Locale.ROOT).contains(f)
                    && (option.detail() == null || !option.detail().toLowerCase(Locale.ROOT).contains(f))) continue;
            shown.add(option);
            rows.add(new UltraList.Row(Component.m_237113_(option.name()),
                    option.detail() == null || option.detail().isEmpty() ? null : Component.m_237113_(option.detail()),
                    0xFFFFFFFF, false));
        }
        list.setRows(rows);
    }

    @Override
    protected Component subtitle() {
        // Shows the filtered count against the total, e.g. 4 of 120.
        return Component.m_237110_("gui.cysator.saga_editor.pick_count",
                new Object[]{shown.size(), options.size()});
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my) {
        list.render(g, mx, my);
        if (shown.isEmpty()) UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.saga_editor.pick_none"),
                left + 20, top + 76, 0xFF95A1B8);
        // The note is drawn near the bottom edge and 80 pixels narrower than the list, clear of
        // the back button.
        if (note != null) UltraUi.paragraph(g, f_96547_, note, left + 12, top + h - 76, w - 24 - 80,
                top + h - 32, 0xFF95A1B8);
    }

    @Override public boolean m_6375_(double pointerX, double pointerY, int button) {
        // The screen's own widgets get the click first; only an unclaimed click reaches the list,
        // in UI coordinates.
        return super.m_6375_(pointerX, pointerY, button) || list.click(toUiX(pointerX), toUiY(pointerY));
    }

    @Override public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // Scrolling goes the other way: the list is asked first, and the screen only when the list
        // declines.
        return list.scroll(toUiX(pointerX), toUiY(pointerY), delta) || super.m_6050_(pointerX, pointerY, delta);
    }
}
