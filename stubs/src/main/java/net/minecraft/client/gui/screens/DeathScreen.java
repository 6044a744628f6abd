/* Stand-in for Minecraft (net.minecraft.client.gui.screens), which cannot be had here: the death screen (a title and its cause). */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override public boolean m_6913_() { return false; }
}
