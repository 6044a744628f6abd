/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CharacterStatsScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    /** Whether the stats are drawn as a hexagon instead of a list. */
    private boolean useHexagonView;

    public CharacterStatsScreen() {
        super(Component.m_237113_(""));
    }
}
