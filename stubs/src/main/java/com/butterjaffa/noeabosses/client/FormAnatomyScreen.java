/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the form anatomy screen (a mixin target and a screen the look classes name). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FormAnatomyScreen extends Screen {
    public FormAnatomyScreen(Component title) {
        super(title);
    }
}
