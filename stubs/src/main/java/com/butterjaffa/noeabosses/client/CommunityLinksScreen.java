/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the community links screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CommunityLinksScreen extends Screen {
    private final Screen parent;
    private final boolean fromMenu;

    public CommunityLinksScreen(Screen parent, boolean fromMenu) {
        super(Component.m_237113_("Community Links"));
        this.parent = parent;
        this.fromMenu = fromMenu;
    }

    public Screen parent() { return parent; }
}
