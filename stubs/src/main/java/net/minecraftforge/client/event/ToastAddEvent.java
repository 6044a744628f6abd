/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: a Forge client event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ToastAddEvent extends Event {
    private final Toast toast;

    public ToastAddEvent(Toast toast) {
        super();
        this.toast = toast;
    }

    public Toast getToast() {
        return toast;
    }
}
