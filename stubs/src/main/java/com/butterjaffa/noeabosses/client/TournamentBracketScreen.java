/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the tournament bracket screen with its styled button (mixin targets). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TournamentBracketScreen extends Screen {
    public TournamentBracketScreen(Component title) {
        super(title);
    }

    /** The bracket's own button look. */
    public abstract static class StyledButton extends AbstractButton {
        public StyledButton(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }
    }
}
