/*
 * Draws a centred panel with two equal panes, each showing the staff from StaffItemClient.staffOf
 * for the local player at three sizes laid left to right along its bottom. The left pane uses
 * GuiGraphics' usual item call. The right pane goes through flat, which renders the GUI model of
 * the stack under its own pose and lighting. Sizes 1 and 2 are fixed, and the third is worked out
 * from the pane size every frame.
 */
package com.cysator.client.staff;

import com.cysator.client.ui.UltraUi;
import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Side-by-side view of the held staff at gui scales 1, 2 and a larger one: the normal item render
 * in one pane and a flat-lit render of the same model in the other.
 */
@OnlyIn(Dist.CLIENT)
public class StaffShowcaseScreen extends Screen {

    /**
     * These are multiples of an 18 px slot; the last entry is only an upper limit for the large
     * copy.
     */
    private static final int[] SIZES = {1, 2, 5};

    public StaffShowcaseScreen() { super(Component.m_237115_("gui.cysator.angel_staff.showcase")); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        // The panel is at most 356x206, and on small windows it keeps a 6 px side margin and a 5
        // px top and bottom margin.
        int w = Math.min(f_96543_ - 12, 356), h = Math.min(f_96544_ - 10, 206);
        int x0 = (f_96543_ - w) / 2, y0 = (f_96544_ - h) / 2;
        UltraUi.pushPalette();
        UltraUi.panel(g, UltraUi.Theme.ANGEL, x0, y0, w, h);
        UltraUi.centered(g, f_96547_, this.f_96539_, f_96543_ / 2, y0 + 12, 0xFFFFD35A);
        ItemStack staff = StaffItemClient.staffOf(Minecraft.m_91087_().f_91074_);
        // The widths add up: 10 + half + 4 + half + 10 = w, with 2 px of slack when w − 24 is odd.
        int half = (w - 24) / 2;
        for (int side = 0; side < 2; side++) {
            int sx = x0 + 10 + side * (half + 4), sy = y0 + 30, sh = h - 42;
            UltraUi.inset(g, sx, sy, half, sh);
            UltraUi.centered(g, f_96547_, Component.m_237115_(side == 0
                            ? "gui.cysator.angel_staff.showcase_now"
                            : "gui.cysator.angel_staff.showcase_before"), sx + half / 2, sy + 6,
                    side == 0 ? 0xFF20E0FF : 0xFF95A1B8);
            // largest scale that still fits the pane, but at least 2
            int widest = Math.min(sh - 30, half - 22 - 18 * (SIZES[0] + SIZES[1]));
            // Example at full size: half 166 and sh 164 give min(134, 166 − 22 − 54 = 90) = 90,
            // and 90/18 = 5, so big = 5. The floor of 2 holds even when that overflows a small
            // pane.
            int big = Math.max(2, Math.min(SIZES[2], widest / 18));
            int cursor = sx + 8;
            for (int i = 0; i < SIZES.length; i++) {
                int s = i == 2 ? big : SIZES[i];
                // Boxes are bottom-aligned 8 px above the pane's lower edge, with 6 px gaps
                // between them.
                int box = 18 * s, bx = cursor, by = sy + sh - 8 - box;
                UltraUi.inset(g, bx, by, box, box);
                g.m_280168_().m_85836_();
                // Offsetting by s centres the 16 px item in its 18·s box, leaving a 1-unit border
                // at any scale.
                g.m_280168_().m_252880_(bx + s, by + s, 0);
                g.m_280168_().m_85841_(s, s, 1);
                if (side == 0) g.m_280480_(staff, 0, 0);
                else flat(g, staff);
                g.m_280168_().m_85849_();
                cursor += box + 6;
            }
        }
        UltraUi.popPalette();
    }

    /**
     * Renders the item's GUI model directly with flat item lighting.
     */
    private static void flat(GuiGraphics g, ItemStack stack) {
        var mc = Minecraft.m_91087_();
        var model = mc.m_91291_().m_115103_().m_109406_(stack);
        g.m_280168_().m_85836_();
        // The pose moves to the centre of a 16 px slot and forward 150 in z before flipping and
        // scaling the unit model up to 16 px.
        g.m_280168_().m_252880_(8, 8, 150);
        // flip y so item space reads right-side up
        g.m_280168_().m_252931_(new Matrix4f().scaling(1, -1, 1));
        g.m_280168_().m_85841_(16, 16, 16);
        g.m_280262_();
        Lighting.m_84930_();
        mc.m_91291_().m_115143_(stack, ItemDisplayContext.GUI, false,
                g.m_280168_(), g.m_280091_(), 15728880, OverlayTexture.f_118083_, model);
        g.m_280262_();
        Lighting.m_84931_();
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() { return false; }
}
