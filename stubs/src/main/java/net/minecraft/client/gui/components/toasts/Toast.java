/* Stand-in for Minecraft (net.minecraft.client.gui.components.toasts), which cannot be had here: a toast. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long shownMs);

    default int m_7828_() { return 160; }
    default int m_94899_() { return 32; }
}
