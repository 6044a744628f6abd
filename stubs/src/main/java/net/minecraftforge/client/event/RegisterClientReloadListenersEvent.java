/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: reload listener registration; the host keeps what was registered. */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** For the host: the listeners registered. */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
