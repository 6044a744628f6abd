/* Stand-in for Minecraft (net.minecraft.client.gui.components.toasts), which cannot be had here: the toasts shown, kept for the host. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();
    /** When each toast was added (ms), so that it is told how long it has been shown. */
    private final Map<Toast, Long> shownSince = new HashMap<>();
    /** The slots in use (one per toast shown). */
    private final BitSet occupiedSlots = new BitSet(5);

    public void m_94922_(Toast toast) {
        // As Forge does, a toast is offered to ToastAddEvent first; a cancelled one is not shown.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ToastAddEvent(toast))) return;
        toasts.add(toast);
        shownSince.put(toast, System.currentTimeMillis());
        occupiedSlots.set(toasts.size() - 1);
    }

    public void m_94919_() {
        toasts.clear();
        shownSince.clear();
        occupiedSlots.clear();
    }

    public Minecraft m_94929_() { return Minecraft.m_91087_(); }

    public double m_264542_() { return Minecraft.m_91087_().f_91066_.m_264038_().m_231551_(); }

    /** Host-facing: the toasts shown now. */
    public List<Toast> shown() { return new ArrayList<>(toasts); }

    /** Lets every toast draw itself (its strings land in the frame), told how long it has been shown; one saying HIDE is taken away. */
    public void m_280164_(GuiGraphics g) {
        long now = System.currentTimeMillis();
        for (Toast t : new ArrayList<>(toasts)) {
            if (t.m_7172_(g, this, now - shownSince.getOrDefault(t, now)) == Toast.Visibility.HIDE) {
                toasts.remove(t);
                shownSince.remove(t);
            }
        }
        occupiedSlots.clear();
        occupiedSlots.set(0, toasts.size());
    }
}
