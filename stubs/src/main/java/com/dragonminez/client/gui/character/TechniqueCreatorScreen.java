/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TechniqueCreatorScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public TechniqueCreatorScreen(Screen parent) {
        super(Component.m_237113_(""));
    }
}
