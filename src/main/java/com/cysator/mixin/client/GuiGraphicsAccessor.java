/*
 * Mixin generates both methods as a setter and getter of the private managed field of GuiGraphics,
 * reached by casting a GuiGraphics to this interface.
 */
package com.cysator.mixin.client;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and write access to the {@code managed} flag of {@link GuiGraphics}. */
@Mixin(GuiGraphics.class)
public interface GuiGraphicsAccessor {
    @Accessor("managed")
    void cysator$setManaged(boolean managed);

    @Accessor("managed")
    boolean cysator$isManaged();
}
