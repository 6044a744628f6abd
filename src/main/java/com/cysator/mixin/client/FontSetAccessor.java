/*
 * Calling cysator$fontSet on a Font cast to FontSetAccessor runs Font's own private getFontSet
 * for the given id.
 */
package com.cysator.mixin.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link Font}'s private {@code getFontSet(ResourceLocation)} — the same resolver that
 * renders text — so callers can read glyph metrics from the font set for a given font id.
 */
@Mixin(Font.class)
public interface FontSetAccessor {

    /**
     * Mixin supplies this method's body when the class loads.
     */
    @Invoker("getFontSet")
    FontSet cysator$fontSet(ResourceLocation id);
}
