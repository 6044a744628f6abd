/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.utilitymenu), which cannot be had here: what a utility menu tile shows. */
package com.dragonminez.client.gui.utilitymenu;

import net.minecraft.network.chat.Component;

public class ButtonInfo {
    private final Component label, status;
    private final boolean active, visible;

    /** No tile. */
    public ButtonInfo() { this.label = Component.m_237119_(); this.status = Component.m_237119_(); this.active = false; this.visible = false; }
    public ButtonInfo(Component label, Component status, boolean active) { this.label = label; this.status = status; this.active = active; this.visible = true; }

    public Component getLabel() { return label; }
    public Component getStatus() { return status; }
    public boolean isActive() { return active; }
    public boolean isVisible() { return visible; }
}
