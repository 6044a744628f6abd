/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.events), which cannot be had here: the ki sense overlay's events (nothing is drawn here). */
package com.dragonminez.client.events;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public class KiSenseEvent {

    /** Draws a label over an entity (nothing is drawn here). */
    private static void drawText(PoseStack pose, MutableComponent text, float x, float y, int backgroundColor, float alpha, MultiBufferSource.BufferSource buffers) { }

    /** Draws the sensed entity's BattlePower label (nothing is drawn here). */
    private static void renderBPLabel(PoseStack pose, LivingEntity target, float y) { }
}
