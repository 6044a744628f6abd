/*
 * Restyles NOEA's anonymous text button as glass. While NoeaLook reports the look on, the button's
 * own renderWidget is cancelled and NoeaLook.button draws it instead. That call gets the button's
 * position and size, hover and active state, message text, and an accent colour read by reflection
 * from a field captured by the anonymous class.
 */
package com.cysator.mixin.client;

import com.cysator.client.NoeaLook;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** NOEA's text button, drawn as glass while the glass look is on. */
@Mixin(targets = "com.butterjaffa.noeabosses.client.NoeaUi$1", remap = false)
public abstract class NoeaUiButtonMixin extends Button {

    /**
     * Shared by every instance of the button. It is resolved on the first call to cysator$accent
     * and left null when the field could not be found.
     */
    @Unique
    private static Field cysator$accentField;

    @Unique
    private static boolean cysator$accentLooked;

    /** The accent colour captured by the anonymous button, or a default when it cannot be read. */
    @Unique
    private int cysator$accent() {
        if (!cysator$accentLooked) {
            // Marked before the lookup, so a failed lookup is not retried on later frames.
            cysator$accentLooked = true;
            try {
                Field f = this.getClass().getDeclaredField("val$accent");
                f.setAccessible(true);
                cysator$accentField = f;
            } catch (ReflectiveOperationException | RuntimeException absent) {
                cysator$accentField = null;
            }
        }
        try {
            // The top byte is masked off, so a captured 0xFF112233 yields 0x112233. When there is
            // no field, the fallback colour is returned.
            return cysator$accentField == null ? 0x70E8DD : (cysator$accentField.getInt(this) & 0x00FFFFFF);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return 0x70E8DD;
        }
    }

    protected NoeaUiButtonMixin(int x, int y, int w, int h, Component message, OnPress onPress,
                                CreateNarration narration) {
        super(x, y, w, h, message, onPress, narration);
    }

    @Inject(method = {"renderWidget", "m_87963_"},
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void cysator$glassButton(GuiGraphics g, int mouseX, int mouseY, float partial,
                                      CallbackInfo info) {
        // With the look off, the method returns early and the stock drawing runs untouched.
        if (!NoeaLook.on()) {
            return;
        }
        NoeaLook.button(g, Minecraft.m_91087_().f_91062_, this.m_252754_(), this.m_252907_(),
                this.m_5711_(), this.m_93694_(), cysator$accent(), this.m_198029_(), this.f_93623_,
                this.m_6035_().getString());
        info.cancel();
    }
}
