/*
 * Client screen that lists race ids from the UtilitiesClient catalogue, lets the player pick one
 * and asks the server for its definition. Picking a row stores the id in race and calls m_232761_;
 * m_7856_ rebuilds the layout, re-selects that id and unlocks the edit button. When the server
 * replies, race() opens RaceEditorScreen with this screen as parent, and errors() keeps messages
 * that render shows.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RaceBrowserScreen extends ScaledScreen implements UtilitiesClient.UtilitiesListener {
    private final Screen parent;
    private final List<String> ids = new ArrayList<>();
    private UltraList list;
    private String race = "";
    private int left, top, w, h;
    private List<Component> errors = List.of();
    public RaceBrowserScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.race_browser.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Size is capped at 300 by 250 and the panel is centred; a 280-wide UI gives w = 268 and
        // left = 6.
        w = Math.min(300, getUiWidth() - 12);
        h = Math.min(250, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
        ids.clear();
        JsonObject c = UtilitiesClient.catalogue();
        // Each entry of "races" must be an object with a string "id"; without "races" the list is
        // empty.
        if (c.has("races")) for (JsonElement e : c.getAsJsonArray("races")) ids.add(e.getAsJsonObject().get("id").getAsString());
        // Height h - 108 leaves 34 above for the title and 74 below for the note and buttons; with
        // h = 250 that is 142, about ten 14-high rows.
        list = new UltraList(left + 12, top + 34, w - 24, h - 34 - 74, 14, index -> { race = ids.get(index); m_232761_(); });
        List<UltraList.Row> rows = new ArrayList<>();
        // Stays -1 when race is empty or absent from the catalogue.
        int pick = -1;
        for (int i = 0; i < ids.size(); i++) {
            rows.add(new UltraList.Row(Component.m_237115_("race.dragonminez." + ids.get(i)), null, -1, false));
            if (ids.get(i).equals(race)) pick = i;
        }
        list.setRows(rows);
        list.select(pick);
        // Request 10 asks the server for the selected race's definition
        UltraButton edit = new UltraButton(left + w - 12 - 90, top + h - 28, 90, 18, Component.m_237115_("gui.cysator.form_browser.edit"), UltraUi.Look.ACCENT, () -> UtilitiesClient.request(10, race, "", ""));
        // Locked until a race is chosen, so request 10 is not sent with an empty id.
        if (race.isEmpty()) edit.locked(Component.m_237115_("gui.cysator.race_browser.pick"));
        m_142416_(edit);
        m_142416_(new UltraButton(left + 12, top + h - 28, 62, 18, Component.m_237115_("gui.cysator.angel_staff.back"), UltraUi.Look.NORMAL, () -> Minecraft.m_91087_().m_91152_(parent)));
    }

    public void select(String race) { this.race = race; m_232761_(); }
    public void edit() { UtilitiesClient.request(10, race, "", ""); }
    @Override public void race(JsonObject race, Component message) { Minecraft.m_91087_().m_91152_(new RaceEditorScreen(this, race)); }
    @Override public void errors(List<Component> errors) { this.errors = errors; }
    @Override public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // Pointer coordinates are converted once, and the converted values are passed to super, so
        // widgets test hits in the same space they are drawn in.
        int mx = (int) toUiX(pointerX), my = (int) toUiY(pointerY);
        beginUiScale(g);
        UltraUi.panel(g, UltraUi.Theme.FORGE, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 13, -11430);
        list.render(g, mx, my);
        UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.race_browser.note"), left + 12, top + h - 70, w - 24, top + h - 32, -6970952);
        // Width excludes both buttons; with w = 300 the first error gets 182 pixels, starting just
        // right of the back button.
        if (!errors.isEmpty()) UltraUi.plain(g, f_96547_, UltraUi.fit(f_96547_, errors.get(0), w - 24 - 62 - 96), left + 80, top + h - 23, -38037);
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }
    /**
     * Buttons get the click first; the list only sees clicks they ignore.
     */
    @Override public boolean m_6375_(double pointerX, double pointerY, int button) { return super.m_6375_(pointerX, pointerY, button) || list.click(toUiX(pointerX), toUiY(pointerY)); }
    @Override public boolean m_6050_(double pointerX, double pointerY, double delta) { return list.scroll(toUiX(pointerX), toUiY(pointerY), delta) || super.m_6050_(pointerX, pointerY, delta); }
    @Override public boolean m_7043_() { return false; }
}
