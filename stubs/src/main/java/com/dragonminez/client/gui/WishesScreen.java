/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WishesScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public WishesScreen(String dragon, int wishes) {
        super(Component.m_237113_(""));
    }
}
