/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;
import com.mojang.blaze3d.vertex.BufferBuilder;
import net.minecraft.client.gui.GuiGraphics;
import org.joml.Matrix4f;

public class QuestTreeScreen extends com.dragonminez.client.gui.character.util.BaseMenuScreen {
    public QuestTreeScreen() {
        super(Component.m_237113_(""));
    }

    /** A saga of the navigator: its id, its name and whether it is still to come. */
    private record SagaCatalogEntry(String id, String displayName, boolean comingSoon) { }

    /** The sagas the navigator lists, in order. */
    private static final java.util.List<SagaCatalogEntry> SAGA_CATALOG = java.util.List.of(new SagaCatalogEntry("saiyan_saga", "Saiyan Saga", false),
            new SagaCatalogEntry("frieza_saga", "Frieza Saga", false), new SagaCatalogEntry("buu_saga", "Buu Saga", false),
            new SagaCatalogEntry("movies_saga", "Movies", true));

    /** The viewer's stats. */
    private com.dragonminez.common.stats.StatsData statsData;

    /** How a quest's node shows in the tree. */
    private enum NodeVisibility { VISIBLE, LOCKED, HIDDEN }

    /** Rebuilds the saga navigator's rows from the saga catalog (no navigator here: the catalog is only walked). */
    private void rebuildNavigatorEntries() { for (SagaCatalogEntry entry : SAGA_CATALOG) { } }

    /** Whether a saga is open because the one before it is done: all are open here. */
    private boolean isSagaUnlockedByPreviousCompletion(Saga saga) { return true; }

    /** The tooltip of a locked saga (an empty one here). */
    private Component getSagaLockTooltip(Saga saga) { return Component.m_237119_(); }

    /** How a quest's node shows: every quest is visible here. */
    private NodeVisibility computeNodeVisibility(Quest quest) { return NodeVisibility.VISIBLE; }

    /** The tree's grid, nodes, links, section boxes, side panel and modal buttons: one fill (and outline) each, drawing nothing. */
    private void renderBackgroundGrid(GuiGraphics graphics) { graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101820); }
    private void renderNode(GuiGraphics graphics, Quest quest, int x, int y) { graphics.m_280509_(x, y, x + 24, y + 24, 0xFF2A2A2A); }
    private void renderConnections(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, 1, 1, 0xFF808080);
        appendLineQuad(com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_(), graphics.m_280168_().m_85850_().m_252922_(), 0, 0, 1, 1, 1.0F, 0xFF808080);
    }
    private void appendLineQuad(BufferBuilder buffer, Matrix4f pose, int x1, int y1, int x2, int y2, float thickness, int color) { }
    private void renderTopSection(GuiGraphics graphics, int x, int y, int width) {
        graphics.m_280509_(x, y, x + width, y + 20, 0xC0000000);
        graphics.m_280637_(x, y, width, 20, 0xFF404040);
    }
    private void renderSidePanelBackground(GuiGraphics graphics, int x, int y, int width, int height) { graphics.m_280509_(x, y, x + width, y + height, 0xC0000000); }
    private void renderModalButton(GuiGraphics graphics, Component label, int x, int y, int width, int height, boolean hovered) {
        graphics.m_280509_(x, y, x + width, y + height, hovered ? 0xFF404040 : 0xFF202020);
        graphics.m_280637_(x, y, width, height, 0xFF808080);
    }
}
