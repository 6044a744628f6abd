/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the fusion expert screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import java.util.List;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FusionExpertScreen extends Screen {
    private final int entityId;
    private final long session;
    private final int stage;
    private final List<?> partners;
    private final List<?> offers;

    public FusionExpertScreen(int entityId, long session, int stage, List<?> partners, List<?> offers) {
        super(Component.m_237113_("Fusion Expert"));
        this.entityId = entityId;
        this.session = session;
        this.stage = stage;
        this.partners = List.copyOf(partners);
        this.offers = List.copyOf(offers);
    }

    public static void open(int entityId, long session, int stage, List<?> partners, List<?> offers) {
        Minecraft.m_91087_().m_91152_(new FusionExpertScreen(entityId, session, stage, partners, offers));
    }
}
