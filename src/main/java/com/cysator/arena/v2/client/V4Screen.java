/*
 * Base for these screens; it passes the panel size to ArenaScreen and rewords the title text
 * through ArenaLook.words before handing it on.
 */
package com.cysator.arena.v2.client;

import com.cysator.client.ArenaLook;
import com.cysator.client.ArenaScreen;

import net.minecraft.network.chat.Component;

/** This UI's bridge onto the shared themed base; the title is worded through {@link ArenaLook}. */
abstract class V4Screen extends ArenaScreen {

    protected V4Screen(Component title, int panelW, int panelH) {
        super(Component.m_237113_(ArenaLook.words(title.getString())), panelW, panelH);
    }
}
