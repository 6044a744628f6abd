/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the Super Shenron wish screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SuperShenronWishScreen extends Screen {
    private final int wishes;

    public SuperShenronWishScreen(int wishes) {
        super(Component.m_237113_("Super Shenron"));
        this.wishes = wishes;
    }

    public static void open(int wishes) {
        Minecraft.m_91087_().m_91152_(new SuperShenronWishScreen(wishes));
    }
}
