/* Stand-in for Minecraft Forge (net.minecraftforge.client.gui.overlay), which cannot be had here: the list of HUD overlays in drawing order. */
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class GuiOverlayManager {
    private static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();

    static {
        reset();
    }

    private GuiOverlayManager() {
    }

    /** For the host: all overlays in drawing order (the game's own and the registered ones). */
    public static synchronized List<NamedGuiOverlay> getOverlays() {
        return new ArrayList<>(OVERLAYS);
    }

    public static synchronized NamedGuiOverlay findOverlay(ResourceLocation id) {
        for (NamedGuiOverlay o : OVERLAYS) if (o.id().equals(id)) return o;
        return null;
    }

    /** Back to the game's own overlays only. */
    public static synchronized void reset() {
        OVERLAYS.clear();
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) OVERLAYS.add(v.type());
    }

    static synchronized void insert(int index, NamedGuiOverlay overlay) {
        if (findOverlay(overlay.id()) != null) throw new IllegalStateException("Overlay already registered: " + overlay.id());
        OVERLAYS.add(index, overlay);
    }

    static synchronized int indexOf(ResourceLocation id) {
        for (int i = 0; i < OVERLAYS.size(); i++) if (OVERLAYS.get(i).id().equals(id)) return i;
        return -1;
    }

    static synchronized int size() {
        return OVERLAYS.size();
    }

    /** Adds an overlay above (after) or below (before) the one with id other; at the end / start when other is null. */
    public static synchronized void register(ResourceLocation other, boolean above, NamedGuiOverlay overlay) {
        int at;
        if (other == null) {
            at = above ? OVERLAYS.size() : 0;
        } else {
            int i = indexOf(other);
            if (i < 0) throw new IllegalArgumentException("No overlay " + other + " to register " + overlay.id() + (above ? " above" : " below"));
            at = above ? i + 1 : i;
        }
        insert(at, overlay);
    }
}
