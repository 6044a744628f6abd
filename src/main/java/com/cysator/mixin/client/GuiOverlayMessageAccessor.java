/*
 * Mixin generates getters for the Gui's overlay message component and its time counter, read by
 * casting a Gui to this interface.
 */
package com.cysator.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Gui.class)
public interface GuiOverlayMessageAccessor {

    /** overlayMessageString, f_92990_ in the game */
    @Accessor("f_92990_")
    Component cysator$overlayMessage();

    /** overlayMessageTime, f_92991_ in the game */
    @Accessor("f_92991_")
    int cysator$overlayTime();
}
