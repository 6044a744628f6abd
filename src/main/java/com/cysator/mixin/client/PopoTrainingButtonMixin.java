/*
 * Extends the quest dialogue screen's initButtons. For the NPC with id popo, outside training mode
 * and with a client player present, it asks DialogueLayout for a free slot, builds one textured
 * button there and adds it. Whether the player is in the Time Chamber dimension is read once at
 * init. That single value picks both the label and whether pressing the button closes the screen.
 */
package com.cysator.mixin.client;

import com.cysator.CysaTor;
import com.cysator.client.DialogueLayout;
import com.cysator.divine.TimeChamber;
import com.cysator.net.TimeChamberRequestC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a Time Chamber button to the dialogue of the NPC whose id is "popo", outside training
 * mode. The button sends a Time Chamber request to the server; its label depends on whether
 * the player is already in the chamber, and outside the chamber pressing it also closes the
 * screen.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class PopoTrainingButtonMixin extends ScaledScreen {

    private static final ResourceLocation BUTTONS = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/buttons/characterbuttons.png");

    /**
     * Shadowed from the dialogue screen and only read here, to pick the NPC, skip training mode
     * and size the button slot.
     */
    @Shadow private String npcId;
    @Shadow private int panelX;
    @Shadow private int panelW;
    @Shadow private boolean isTrainingMode;

    protected PopoTrainingButtonMixin(Component titleText) {
        super(titleText);
    }

    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void cysator$popoTraining(CallbackInfo ci) {
        try {
            // The comparison ignores case, so POPO also matches. A null npcId simply fails the
            // comparison and skips the button.
            if (!"popo".equalsIgnoreCase(this.npcId) || isTrainingMode) {
                return;
            }
            // Without a client player there is no dimension to test, so no button is added.
            if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
                return;
            }
            // Captured by the press lambda below, so the button keeps the label and behaviour
            // chosen at init even if the dimension changes while the screen is open.
            boolean inside = this.f_96541_.f_91074_.m_9236_().m_46472_()
                    .equals(TimeChamber.DIMENSION);

            // A free slot for one 74-wide button among the dialogue's existing widgets.
            int[] slot = DialogueLayout.single(this.m_6702_(), this.panelX, this.panelW,
                    this.getUiHeight(), 74);
            TexturedTextButton button = new TexturedTextButton.Builder()
                    .position(slot[0], slot[1])
                    .size(74, 20)
                    .texture(BUTTONS)
                    .textureCoords(0, 28, 0, 48)
                    .textureSize(74, 20)
                    .message(Component.m_237115_(inside
                            ? "gui.cysator.time_chamber.train"
                            : "gui.cysator.time_chamber.button"))
                    .onPress(b -> {
                        // The request is sent in both cases; only closing the screen depends on
                        // being outside the chamber.
                        UltraNetwork.toServer(new TimeChamberRequestC2SPacket());
                        if (!inside) {
                            Minecraft.m_91087_().m_91152_(null);
                        }
                    })
                    .build();
            this.m_142416_((TexturedTextButton) DialogueLayout.ours(button));
        } catch (Throwable t) {
            // A failure here must never take the dialogue screen down.
            CysaTor.LOGGER.debug("[TimeChamber] Popo's button not attached: {}", t.toString());
        }
    }
}
