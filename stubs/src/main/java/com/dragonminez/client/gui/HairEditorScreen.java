/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.stats.character.Character;

public class HairEditorScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public HairEditorScreen(Screen parent, Character character) {
        super(Component.m_237113_(""));
    }
}
