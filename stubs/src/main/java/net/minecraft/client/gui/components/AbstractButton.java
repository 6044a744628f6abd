/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: a widget pressed by a click or Enter/Space. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    /** Draws the label in the middle of the button (kept in the frame). */
    public void m_280139_(GuiGraphics g, Font font, int color) {
        g.m_280653_(font, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, color);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) { m_5691_(); }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER) {
            m_5691_();
            return true;
        }
        return false;
    }

    /** renderWidget: the button's label (kept in the frame). */
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280139_(g, net.minecraft.client.Minecraft.m_91087_().f_91062_, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
