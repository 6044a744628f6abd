/*
 * Injects at the end of the NPC dialogue screen's button setup and adds one sparring button when
 * the current NPC qualifies. The screen's NPC id and panel fields are read through shadows: the
 * NPC id decides whether a button appears, and the panel fields decide where it goes. The button's
 * place is worked out only after the qualifying checks pass, so layout work runs only for NPCs
 * that get a button. Pressing the button sends the spar request with the screen's NPC id.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.cysator.client.DialogueLayout;
import com.cysator.sparring.SparringRoster;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a sparring button to DragonMineZ's quest NPC dialogue for the NPCs the
 * sparring roster offers. Any failure here only means a missing button, never a
 * broken dialogue.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class SparringButtonMixin extends ScaledScreen {

    @Shadow private String npcId;
    // The dialogue box's position, used to place the button.
    @Shadow private int panelX;
    @Shadow private int panelY;
    /**
     * panelY is needed only for the right-column slot; the fallback spot under the box uses x,
     * width and the UI height.
     */
    @Shadow private int panelW;

    protected SparringButtonMixin(net.minecraft.network.chat.Component titleText) {
        super(titleText);
    }

    /**
     * require = 0 lets Mixin skip this injection quietly if initButtons is not found, so a changed
     * target leaves the dialogue without the button instead of failing to load.
     */
    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void cysator$sparButton(CallbackInfo info) {
        try {
            if (npcId == null) return;
            // The tournament announcer always offers sparring; otherwise the roster decides.
            boolean offers = "tournament_announcer".equalsIgnoreCase(npcId)
                    || SparringRoster.offers(npcId);
            if (!offers) return;
            // NPCs the noeabosses roster spars with itself get no second button here.
            if (com.butterjaffa.noeabosses.SparringRoster.canSparWith(npcId)) return;
            // If no slot is free and null comes back, the indexing below throws and the catch
            // leaves the dialogue without this button.
            int[] spot = cysator$sparButtonSpot();
            this.m_142416_(DialogueLayout.ours(new TexturedTextButton.Builder()
                    .position(spot[0], spot[1])
                    .size(74, 20)
                    .texture(ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "textures/gui/buttons/characterbuttons.png"))
                    .textureCoords(0, 28, 0, 48)
                    .textureSize(74, 20)
                    .message(net.minecraft.network.chat.Component.m_237115_("gui.cysator.sparring.button"))
                    .onPress(b -> {
                        // Request the spar, then close the dialogue.
                        com.cysator.divine.SparkingNetwork.requestSparring(npcId);
                        this.m_7379_();
                    })
                    .build()));
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as the other roster's class failing to
            // load, so none of them reach the dialogue.
            CysaTor.LOGGER.debug("[Sparring] Button not attached: {}", e.toString());
        }
    }

    /**
     * The spar button's place on the dialogue screen: a free slot in the right
     * column if there is one, otherwise the single spot under the dialogue box.
     */
    private int[] cysator$sparButtonSpot() {
        // 74 is the same width given to the button's size, so the two should change together.
        int[] right = DialogueLayout.rightColumnSlot(this.m_6702_(), panelX, panelY, panelW, getUiWidth(), 74);
        return right != null ? right : DialogueLayout.single(this.m_6702_(), panelX, panelW, getUiHeight(), 74);
    }

}
