/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the boss settings screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class NoeaBossConfigScreen extends Screen {
    private final int boss;
    private final int level;
    private final double health;
    private final double damage;

    public NoeaBossConfigScreen(int boss, int level, double health, double damage) {
        super(Component.m_237113_("Boss Settings"));
        this.boss = boss;
        this.level = level;
        this.health = health;
        this.damage = damage;
    }

    public static void open(int boss, int level, double health, double damage) {
        Minecraft.m_91087_().m_91152_(new NoeaBossConfigScreen(boss, level, health, damage));
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
