/*
 * Adds a settings button to the party menu after its action buttons are built, and keeps it
 * aligned when the panel slides. The add hook stores the button in an instance field.
 * updatePanelWidgetOffsets later reads that field and moves only its x, using the same base
 * formula plus the panel offset. If creation threw, the field stays null and the slide hook does
 * nothing.
 */
package com.cysator.mixin.client;

import com.cysator.CysaTor;
import com.cysator.client.PartySettingsScreen;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A settings button beside the party's own buttons. It requests the party settings screen and
 *  slides with the panel's offset. Any failure while attaching it leaves the menu stock. */
@Mixin(value = PartyMenuScreen.class, remap = false)
public abstract class PartySettingsButtonMixin extends BaseMenuScreen {

    @Unique
    private static final ResourceLocation CYSATOR$BUTTONS = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/buttons/characterbuttons.png");

    /**
     * Null until the add hook succeeds in building the button.
     */
    @Unique
    private TexturedTextButton cysator$settings;

    protected PartySettingsButtonMixin(Component title) {
        super(title);
    }

    @Inject(method = "initActionButtons", at = @At("TAIL"), require = 0)
    private void cysator$addSettings(CallbackInfo ci) {
        try {
            // Fixed position relative to the party panel's layout.
            int x = this.getUiWidth() - 158 + 35;
            // The vertical position works out to half the UI height plus 111, for example 261 at a
            // UI height of 300. It is never recomputed when the panel slides.
            int y = this.getUiHeight() / 2 - 105 + 216;
            this.cysator$settings = new TexturedTextButton.Builder()
                    .position(x, y)
                    .size(74, 20)
                    .texture(CYSATOR$BUTTONS)
                    .textureCoords(0, 28, 0, 48)
                    .textureSize(74, 20)
                    .message(Component.m_237115_("gui.cysator.party.button"))
                    .onPress(b -> PartySettingsScreen.request())
                    .build();
            this.m_142416_(this.cysator$settings);
        } catch (Throwable t) {
            // Any Throwable, including linkage failures, is logged at debug level only, and the
            // party menu opens without the button.
            CysaTor.LOGGER.debug("[Party] settings button not attached: {}", t.toString());
        }
    }

    @Inject(method = "updatePanelWidgetOffsets", at = @At("TAIL"), require = 0)
    private void cysator$slideSettings(int offsetX, CallbackInfo ci) {
        // With offsetX 0 this gives the same left edge as the add hook, for example 277 at a UI
        // width of 400.
        if (this.cysator$settings != null) {
            // Left edge as set in initActionButtons plus the panel's own offset, so the button
            // moves with the rest of the party panel.
            this.cysator$settings.m_252865_(this.getUiWidth() - 158 + offsetX + 35);
        }
    }
}
