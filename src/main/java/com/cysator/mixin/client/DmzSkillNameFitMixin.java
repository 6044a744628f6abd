/*
 * Shrinks over-wide skill names by redirecting the first drawStringWithBorder call in
 * renderSkillsList. Each name is measured with the font. At or under ROOM it draws exactly as
 * before; otherwise it is drawn at the origin of an offset, scaled transform on the graphics' pose
 * stack.
 */
package com.cysator.mixin.client;

import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes every skill NAME fit its list slot in DragonMineZ's Master Skills screen and the player's
 * Skills menu, which share the same list drawing.
 *
 * <p>It wraps DragonMineZ's own name draw in a {@link PoseStack} scale, shrinking a too-wide name to
 * fit, anchored at its own draw point and centred on its line. Names that already fit are drawn
 * unchanged.
 *
 * <p>{@code require = 0, expect = 0}: if DragonMineZ ever renames {@code renderSkillsList}, or
 * reorders it so the name draw is no longer the first {@code drawStringWithBorder} call in it, the
 * redirect skips quietly — an overflowing name is cosmetic, never a crash.
 */
@Mixin(targets = {"com.dragonminez.client.gui.MastersSkillsScreen",
                  "com.dragonminez.client.gui.character.SkillsMenuScreen"}, remap = false)
public abstract class DmzSkillNameFitMixin {

    /** DragonMineZ's skill-name slot width (vanilla px) before it starts to clip. */
    private static final int ROOM = 96;

    // The skill name is the first TextUtil.drawStringWithBorder call in renderSkillsList, hence
    // ordinal 0.
    @Redirect(method = "renderSkillsList",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lcom/dragonminez/client/util/TextUtil;drawStringWithBorder("
                            + "Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "Lnet/minecraft/network/chat/Component;III)V"),
            require = 0, expect = 0, remap = false)
    private void cysator$nameFits(GuiGraphics graphics, Font font, Component name,
                                   int x, int y, int color) {
        int width = font.m_92852_(name);
        // Equal to ROOM still counts as fitting, so a name exactly 96 wide draws unscaled.
        if (width <= ROOM) {
            TextUtil.drawStringWithBorder(graphics, font, name, x, y, color);
            return;
        }
        // The scale brings the drawn width to exactly ROOM: a 120-wide name gives 96 / 120 = 0.8.
        float scale = ROOM / (float) width;
        graphics.m_280168_().m_85836_();
        // Moves the origin to the name's draw point. The y part adds f_92710_ × (1 − scale) / 2,
        // half of what scaling removes from that height, so the smaller name stays centred on the
        // original line.
        graphics.m_280168_().m_252880_(x, y + font.f_92710_ * (1.0f - scale) / 2.0f, 0.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        // Drawn at 0, 0 because the translation already carries x and y. Passing them here would
        // scale them too and shift the name.
        TextUtil.drawStringWithBorder(graphics, font, name, 0, 0, color);
        // Closes the transform opened above, so later draws in the list are not scaled.
        graphics.m_280168_().m_85849_();
    }
}
