/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class InstantTransmissionScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public InstantTransmissionScreen(java.util.List<com.dragonminez.common.network.ITTargetEntry> targets, int cost) {
        super(Component.m_237113_(""));
    }
}
