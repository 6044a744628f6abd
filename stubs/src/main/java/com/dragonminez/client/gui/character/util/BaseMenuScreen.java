/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character.util), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BaseMenuScreen extends com.dragonminez.client.gui.character.util.ScaledScreen {
    public BaseMenuScreen(Component title) {
        super(title);
    }
}
