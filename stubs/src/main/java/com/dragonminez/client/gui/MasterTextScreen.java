/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MasterTextScreen extends net.minecraft.client.gui.screens.Screen {
    private final String masterName;

    public MasterTextScreen(String master) {
        super(Component.m_237113_(""));
        this.masterName = master;
    }
}
