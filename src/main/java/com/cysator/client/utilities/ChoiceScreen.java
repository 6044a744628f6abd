/*
 * Shows a searchable list of string ids in a centred panel and passes the clicked id to the chosen
 * callback before showing the parent again. Each search edit stores the text in filter and calls
 * refill. refill rebuilds visible and the list rows together, so a row index from the list always
 * indexes visible. refill needs list to exist, so the first call comes only after the list is
 * built in m_7856_. Pointer coordinates are converted to UI space before they reach the list. Back
 * and m_7379_ return to the parent without calling the callback.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Searchable picker over a list of string options. The chosen option is passed
 * to the callback and the parent screen is shown again.
 */
@OnlyIn(Dist.CLIENT)
public class ChoiceScreen extends ScaledScreen {

    private final Screen parent;
    private final List<String> options;
    private final Function<String, Component> shown;
    private final Function<String, Component> detail;
    private final String current;
    private final Consumer<String> chosen;

    private final List<String> visible = new ArrayList<>();

    private EditBox search;
    private WrapList list;
    private int left;
    private int top;
    private int w;
    private int h;
    private String filter = "";

    public ChoiceScreen(Screen parent, Component title, List<String> options, Consumer<String> chosen) {
        // With no display or detail functions and no current id, rows show the raw id (a
        // translated placeholder for the empty id) and nothing starts selected.
        this(parent, title, options, null, null, null, chosen);
    }

    public ChoiceScreen(Screen parent,
                        Component title,
                        List<String> options,
                        Function<String, Component> shown,
                        Function<String, Component> detail,
                        String current,
                        Consumer<String> chosen) {
        super(title);
        this.parent = parent;
        this.options = options;
        this.shown = shown;
        this.detail = detail;
        this.current = current;
        this.chosen = chosen;
    }

    private Component nameOf(String id) {
        if (shown != null) {
            return shown.apply(id);
        }
        return id.isEmpty()
                ? Component.m_237115_("gui.cysator.forms.none")
                : Component.m_237113_(id);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Fit the panel within the UI area, up to 280 by 250.
        this.w = Math.min(280, this.getUiWidth() - 12);
        this.h = Math.min(250, this.getUiHeight() - 8);

        this.left = (this.getUiWidth() - this.w) / 2;
        this.top = (this.getUiHeight() - this.h) / 2;

        this.search = new UltraEditBox(
                this.f_96547_,
                this.left + 12,
                this.top + 32,
                this.w - 24,
                16,
                Component.m_237115_("gui.cysator.form_editor.search")
        );

        // The text is set before the responder is attached, so this call cannot reach refill while
        // list is still unset.
        this.search.m_94144_(this.filter);
        this.search.m_94151_(value -> {
            this.filter = value;
            this.refill();
        });

        this.m_142416_(this.search);

        this.list = new WrapList(
                this.left + 12,
                this.top + 52,
                this.w - 24,
                this.h - 52 - 34,
                index -> {
                    if (index >= 0 && index < this.visible.size()) {
                        this.chosen.accept(this.visible.get(index));
                        Minecraft.m_91087_().m_91152_(this.parent);
                    }
                }
        );

        this.refill();

        Component backLabel = Component.m_237115_("gui.cysator.angel_staff.back");
        int backWidth = Math.max(62, UltraUi.width(this.f_96547_, backLabel) + 18);

        this.m_142416_(new UltraButton(
                this.left + this.w - 12 - backWidth,
                this.top + this.h - 28,
                backWidth,
                18,
                backLabel,
                UltraUi.Look.NORMAL,
                () -> Minecraft.m_91087_().m_91152_(this.parent)
        ));

        this.m_264313_(this.search);
    }

    private void refill() {
        this.visible.clear();

        // Matching is a case-insensitive substring test against both the raw id and its display
        // name; an empty filter keeps every option.
        String filter = this.filter.toLowerCase(Locale.ROOT);
        List<WrapList.Row> rows = new ArrayList<>();
        int selected = -1;

        for (String id : this.options) {
            String name = this.nameOf(id).getString();

            if (!filter.isEmpty()
                    && !id.toLowerCase(Locale.ROOT).contains(filter)
                    && !name.toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }

            // The index is read before the id is added, so it is the id's row number. If the
            // current id is filtered out, selected stays -1 and select clears the selection.
            if (id.equals(this.current)) {
                selected = this.visible.size();
            }

            this.visible.add(id);

            // The subtitle is the detail function's result if that function exists. Otherwise it
            // is the raw id, shown only when a display function gives a non-empty id a name that
            // differs case-insensitively, so an id is never repeated under itself.
            Component subtitle = this.detail != null
                    ? this.detail.apply(id)
                    : (this.shown != null && !id.isEmpty() && !name.equalsIgnoreCase(id)
                    ? Component.m_237113_(id)
                    : null);

            rows.add(new WrapList.Row(
                    this.nameOf(id),
                    subtitle,
                    id.isEmpty()
                            ? -6970952
                            : -1,
                    false
            ));
        }

        this.list.setRows(rows);
        this.list.select(selected);
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        this.m_280273_(g);

        // The list and the superclass renderer both draw inside the UI scale, so they receive the
        // converted coordinates, not the raw pointer.
        int mouseX = (int) this.toUiX(pointerX);
        int mouseY = (int) this.toUiY(pointerY);

        this.beginUiScale(g);

        UltraUi.panel(
                g,
                UltraUi.Theme.FORGE,
                this.left,
                this.top,
                this.w,
                this.h
        );

        UltraUi.centered(
                g,
                this.f_96547_,
                this.f_96539_,
                this.left + this.w / 2,
                this.top + 12,
                -11430
        );

        this.list.render(g, mouseX, mouseY);

        super.m_88315_(g, mouseX, mouseY, partial);
        this.endUiScale(g);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // The superclass handler gets the click first; the list sees it only when that returns
        // false.
        if (super.m_6375_(pointerX, pointerY, button)) {
            return true;
        }

        return this.list.click(this.toUiX(pointerX), this.toUiY(pointerY));
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // The wheel goes to the list first and falls through to the superclass only when the
        // pointer is outside the list.
        return this.list.scroll(this.toUiX(pointerX), this.toUiY(pointerY), delta)
                || super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
