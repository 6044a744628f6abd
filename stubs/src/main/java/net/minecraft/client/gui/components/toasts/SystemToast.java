/* Stand-in for Minecraft (net.minecraft.client.gui.components.toasts), which cannot be had here: a toast with a title and a
 * line, shown for five seconds (its text is kept in the frames while shown). */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    public enum SystemToastIds { TUTORIAL_HINT, PERIODIC_NOTIFICATION }

    private final SystemToastIds id;
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastIds id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long shownMs) {
        g.m_280614_(toasts.m_94929_().f_91062_, title, 18, 7, -256, false);
        if (message != null) g.m_280614_(toasts.m_94929_().f_91062_, message, 18, 18, -1, false);
        return shownMs < 5000L ? Visibility.SHOW : Visibility.HIDE;
    }
}
