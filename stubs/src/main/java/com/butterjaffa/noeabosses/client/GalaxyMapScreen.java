/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the galaxy map screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import com.butterjaffa.noeabosses.GalaxySnapshotPacket;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GalaxyMapScreen extends Screen {
    public GalaxyMapScreen() {
        super(Component.m_237113_("Galaxy Map"));
    }

    /** The snapshot the map shows, or null before one arrived. */
    public GalaxySnapshotPacket snapshot() { return GalaxyClientState.state; }

    /** The map's zoom, and where a world point lands on the screen (the map centred on the origin). */
    private double zoom = 1.0;

    /** The panel's scale and its top-left corner on the screen. */
    private float scale = 1.0F;
    private int left;
    private int top;

    private double px(double worldX) { return this.f_96543_ / 2.0 + worldX * zoom; }

    private double py(double worldZ) { return this.f_96544_ / 2.0 + worldZ * zoom; }

    @Override
    protected void m_7856_() { super.m_7856_(); }

    /** Draws the map: its pane, title bar and frame, the home star and a route from it (nothing is drawn here). */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280024_(left, top, f_96543_ - left, f_96544_ - top, 0xE0101020, 0xE0000008);
        g.m_280509_(left, top, f_96543_ - left, top + 12, 0xFF202040);
        g.m_280637_(left, top, f_96543_ - 2 * left, f_96544_ - 2 * top, 0xFF4060A0);
        disc(g, (int) px(0), (int) py(0), 4, 0xFFFFE080);
        line(g, px(0), py(0), px(100), py(0), 0xFF808080, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** A round body and a route between two points (nothing is drawn here). */
    private static void disc(net.minecraft.client.gui.GuiGraphics g, int x, int y, int radius, int color) { }
    private static void line(net.minecraft.client.gui.GuiGraphics g, double ax, double ay, double bx, double by, int color, boolean dashed) { }
}
