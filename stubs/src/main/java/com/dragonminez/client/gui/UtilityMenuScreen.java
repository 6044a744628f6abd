/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: the utility (radial) menu; keeps the tiles added to it. */
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();

    public UtilityMenuScreen() {
        super(Component.m_237113_(""));
    }

    public static void addMenuSlot(IUtilityMenuSlot slot) { SLOTS.add(slot); }
    public static List<IUtilityMenuSlot> getMenuSlots() { return SLOTS; }

    /** A ring sector of the radial menu and the centre panel (nothing is drawn here). */
    private void fillSector(GuiGraphics graphics, float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float endAngle, float[] color) { }
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
}
