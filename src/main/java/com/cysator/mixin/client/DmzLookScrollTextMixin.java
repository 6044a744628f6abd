/*
 * Sends every fill call in TextUtil's renderScrollableText to DmzFills.list, with the original
 * corners and colour.
 */
package com.cysator.mixin.client;

import com.cysator.client.dmzlook.DmzFills;
import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * DMZLook — the shared scrollable-text list ({@code TextUtil.renderScrollableText}). Its flat
 * {@code fill} calls are swapped in place for the DMZLook list fill (see {@link DmzFills#list}).
 *
 * <p>One redirect on the shared list, bound to its full signature; {@code require = 0} lets it skip
 * quietly if the signature moves.
 */
@Mixin(value = TextUtil.class, remap = false)
public abstract class DmzLookScrollTextMixin {

    /**
     * The handler is static because its target method is static. The full descriptor pins this one
     * overload, and every fill in it is redirected, not only the scrollbar's.
     */
    @Redirect(method = "renderScrollableText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "Ljava/util/List;IIIIFFILnet/minecraft/network/chat/Style;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V", remap = true),
                    require = 0, remap = false)
    private static void cysator$scrollBar(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        DmzFills.list(g, x1, y1, x2, y2, c);
    }
}
