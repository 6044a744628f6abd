/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BetaAccessVerificationScreen extends net.minecraft.client.gui.screens.Screen {
    public BetaAccessVerificationScreen(Screen parent, String playerName) {
        super(Component.m_237113_(""));
    }
}
