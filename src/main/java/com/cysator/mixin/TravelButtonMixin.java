/*
 * Adds a travel button at the end of the NPC dialogue's button setup when the local player has
 * travel targets from the current NPC, except for Whis. The targets are fetched once at setup and
 * captured by the button, so they stay fixed until the buttons are rebuilt. With one target a
 * press travels directly and closes the dialogue; with several it opens a TravelScreen listing
 * them. The button only ever takes the single spot under the dialogue box and is skipped when that
 * spot is unavailable.
 */
package com.cysator.mixin;

import com.cysator.CysaTor;
import com.cysator.client.DialogueLayout;
import com.cysator.client.TravelScreen;
import com.cysator.divine.SparkingNetwork;
import com.cysator.quest.TravelDestinations;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a travel button to DragonMineZ's quest NPC dialogue for every NPC except
 * Whis that offers the player travel targets.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class TravelButtonMixin extends ScaledScreen {

    @Shadow private String npcId;
    // The dialogue box's position, used to place the button (see DialogueLayout).
    @Shadow private int panelX;
    /**
     * Only x and width are shadowed, because the spot under the box needs no panel y.
     */
    @Shadow private int panelW;

    protected TravelButtonMixin(Component titleText) {
        super(titleText);
    }

    /**
     * require = 0 makes the injection optional, so a missing initButtons leaves the dialogue
     * unchanged.
     */
    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void cysator$travelButton(CallbackInfo info) {
        try {
            // equalsIgnoreCase returns false for a null id, so a null id goes on to the target
            // lookup instead of stopping here.
            if ("whis".equalsIgnoreCase(npcId)) return;
            List<TravelDestinations.Target> targets = cysator$offer();
            if (targets.isEmpty()) return;

            // A single target is named on the button; several share a neutral
            // label and open the travel screen.
            String caption = targets.size() == 1 ? targets.get(0).label() : "Travel";
            int[] spot = cysator$travelButtonSpot();
            // No free spot means no button at all.
            if (spot == null) return;
            this.m_142416_(DialogueLayout.ours(new TexturedTextButton.Builder()
                    .position(spot[0], spot[1])
                    .size(74, 20)
                    .texture(ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "textures/gui/buttons/characterbuttons.png"))
                    .textureCoords(0, 28, 0, 48)
                    .textureSize(74, 20)
                    .message(Component.m_237113_(caption))
                    .onPress(b -> {
                        // Tests the same captured list that chose the caption, so the action
                        // always matches what the button says.
                        if (targets.size() == 1) {
                            // Travel right away and close the dialogue.
                            SparkingNetwork.travel(targets.get(0).key());
                            this.m_7379_();
                        } else {
                            // Let the player pick a target.
                            Minecraft.m_91087_().m_91152_(new TravelScreen(targets));
                        }
                    })
                    .build()));
        } catch (Throwable e) {
            // Any failure, including one in the target lookup, only costs the button.
            CysaTor.LOGGER.debug("[TimeMachine] Button not attached: {}", e.toString());
        }
    }

    /**
     * The single spot under the dialogue box, or null if there is no room.
     */
    private int[] cysator$travelButtonSpot() {
        return DialogueLayout.single(this.m_6702_(), panelX, panelW, getUiHeight(), 74);
    }

    /**
     * The travel targets this NPC offers the local player; none without a player.
     */
    private List<TravelDestinations.Target> cysator$offer() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? List.of() : TravelDestinations.targetsFor(npcId, mc.f_91074_);
    }
}
