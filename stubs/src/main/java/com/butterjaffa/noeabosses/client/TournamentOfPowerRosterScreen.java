/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the Tournament of Power roster screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class TournamentOfPowerRosterScreen extends Screen {
    private final int universe;
    private final int slots;

    public TournamentOfPowerRosterScreen(int universe, int slots) {
        super(Component.m_237113_("Tournament of Power"));
        this.universe = universe;
        this.slots = slots;
    }

    public static void open(int universe, int slots) {
        Minecraft.m_91087_().m_91152_(new TournamentOfPowerRosterScreen(universe, slots));
    }
}
