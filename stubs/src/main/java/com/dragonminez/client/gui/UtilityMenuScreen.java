/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: the utility (radial) menu:
   a ring sector per tile shown (its own racial skill and stack forms tiles, then those added to it), with the tiles' children (through the
   radial adapter) outside their sector; a left or right click on a sector goes to its tile, a click on a child selects it. */
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.SwitchActionC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();
    /** DragonMineZ' own tile: the race's racial skill; a click makes it the action key's action, a right click forms again. */
    private static final IUtilityMenuSlot RACIAL = new IUtilityMenuSlot() {
        public ButtonInfo render(StatsData d) {
            boolean on = d.getStatus().getSelectedAction() == ActionMode.RACIAL;
            return new ButtonInfo(Component.m_237110_("gui.dragonminez.utility.racial", Component.m_237115_("skill.dragonminez.racial_" + d.getCharacter().getRace())),
                    Component.m_237115_(on ? "gui.dragonminez.utility.selected" : "gui.dragonminez.utility.select"), on);
        }
        public void handle(StatsData d, boolean rightClick) { NetworkHandler.sendToServer(new SwitchActionC2S(rightClick ? ActionMode.FORM : ActionMode.RACIAL)); }
        public boolean hasRightClickAction(StatsData d) { return d.getStatus().getSelectedAction() == ActionMode.RACIAL; }
    };
    /** DragonMineZ' own tile: the stack forms; a click makes them the action key's action, a right click forms again. */
    private static final IUtilityMenuSlot STACK = new IUtilityMenuSlot() {
        public ButtonInfo render(StatsData d) {
            boolean on = d.getStatus().getSelectedAction() == ActionMode.STACK;
            return new ButtonInfo(Component.m_237115_("gui.dragonminez.utility.stack"),
                    Component.m_237115_(on ? "gui.dragonminez.utility.selected" : "gui.dragonminez.utility.select"), on);
        }
        public void handle(StatsData d, boolean rightClick) { NetworkHandler.sendToServer(new SwitchActionC2S(rightClick ? ActionMode.FORM : ActionMode.STACK)); }
        public boolean hasRightClickAction(StatsData d) { return d.getStatus().getSelectedAction() == ActionMode.STACK; }
    };
    /** The sectors of the last frame: angles (clockwise from the top), radii, and the tile or child node there. */
    private record Sector(float start, float end, float inner, float outer, IUtilityMenuSlot slot, RadialNode node) { }
    private final List<Sector> sectors = new ArrayList<>();

    public UtilityMenuScreen() {
        super(Component.m_237113_(""));
    }

    public static void addMenuSlot(IUtilityMenuSlot slot) { SLOTS.add(slot); }
    public static List<IUtilityMenuSlot> getMenuSlots() { return SLOTS; }

    private static StatsData data() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        sectors.clear();
        StatsData d = data();
        if (d == null) return;
        List<IUtilityMenuSlot> shown = new ArrayList<>();
        for (IUtilityMenuSlot slot : SLOTS) if (slot.render(d).isVisible()) shown.add(slot);
        shown.add(0, RACIAL);
        shown.add(1, STACK);
        float step = 360f / shown.size();
        for (int i = 0; i < shown.size(); i++) {
            ButtonInfo info = shown.get(i).render(d);
            sector(graphics, new Sector(i * step, (i + 1) * step, 30, 90, shown.get(i), null), info.getLabel(), info.getStatus(), info.isActive());
            List<RadialNode> children = new IUtilityMenuSlotAdapter(shown.get(i)).children(d);
            float part = step / Math.max(1, children.size());
            for (int k = 0; k < children.size(); k++) {
                RadialNode child = children.get(k);
                String face = child.faceText(d);
                sector(graphics, new Sector(i * step + k * part, i * step + (k + 1) * part, 95, 150, null, child), child.label(d),
                        Component.m_237113_(face == null ? "" : face), child.active(d));
            }
        }
    }

    /** Draws a sector with its two lines of text in its middle, and keeps it for clicks. */
    private void sector(GuiGraphics graphics, Sector s, Component label, Component status, boolean active) {
        float cx = f_96543_ / 2f, cy = f_96544_ / 2f, mid = (float) Math.toRadians((s.start() + s.end()) / 2), r = (s.inner() + s.outer()) / 2;
        fillSector(graphics, cx, cy, s.inner(), s.outer(), s.start(), s.end(), active ? new float[]{0.2f, 0.6f, 0.2f, 0.8f} : new float[]{0f, 0f, 0f, 0.6f});
        int x = Math.round(cx + r * (float) Math.sin(mid)), y = Math.round(cy - r * (float) Math.cos(mid));
        graphics.m_280653_(f_96547_, label, x, y - 9, 0xFFFFFF);
        graphics.m_280653_(f_96547_, status, x, y + 1, 0xAAAAAA);
        sectors.add(s);
    }

    /** A click on a sector: a tile gets it (a right click only where the tile has one), a child node is selected. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double dx = mouseX - f_96543_ / 2.0, dy = mouseY - f_96544_ / 2.0, r = Math.hypot(dx, dy);
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        StatsData d = data();
        for (Sector s : sectors) {
            if (d == null || angle < s.start() || angle >= s.end() || r < s.inner() || r >= s.outer()) continue;
            if (s.node() != null) s.node().onSelect(d);
            else if (button == 0 || button == 1 && s.slot().hasRightClickAction(d)) s.slot().handle(d, button == 1);
            return true;
        }
        return false;
    }

    /** A ring sector of the radial menu and the centre panel (nothing is drawn here). */
    private void fillSector(GuiGraphics graphics, float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float endAngle, float[] color) { }
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
}
