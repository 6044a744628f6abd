/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SpacePodScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public SpacePodScreen() {
        super(Component.m_237113_(""));
    }
}
