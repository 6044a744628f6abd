/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the deep-space target HUD panels (a mixin target). */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class DeepSpaceTargetHud {

    /** The panels for the world below, a targeted world and a targeted asteroid (nothing is drawn here). */
    private static void drawSurfacePanel(GuiGraphics graphics, Font font) { }
    private static void drawPanel(GuiGraphics graphics, Font font, DeepSpacePlanetEntity planet, double yaw, double pitch, boolean scanning) { }
    private static void drawAsteroidPanel(GuiGraphics graphics, Font font, DeepSpaceAsteroidEntity asteroid, double yaw) { }
}
