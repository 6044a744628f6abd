/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.stats.character.Character;

public class CharacterCustomizationScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public CharacterCustomizationScreen(Screen parent, Character character) {
        super(Component.m_237113_(""));
    }
}
