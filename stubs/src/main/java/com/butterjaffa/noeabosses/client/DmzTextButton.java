/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: a text button (a mixin target). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

public abstract class DmzTextButton extends AbstractButton {
    /** Whether the button shows as chosen (never here). */
    private final java.util.function.BooleanSupplier selected = () -> false;

    public DmzTextButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
}
