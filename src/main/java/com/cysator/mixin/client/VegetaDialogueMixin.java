/*
 * Appends service buttons to QuestNPCDialogueScreen once its initButtons has finished. This
 * happens only when npcId maps to a VegetaResidents resident and f_96541_ and its f_91074_ are
 * non-null. The services come from the resident's role. They are laid out either as one button
 * each in the column from DialogueLayout.leftColumn or, when that is null, as one button that
 * opens a WhisServicesScreen holding the same list. Pressing an active service sends a
 * VegetaActionC2SPacket with an option number and entityId to the server, then calls m_91152_ with
 * null.
 */
package com.cysator.mixin.client;

import com.cysator.CysaTor;
import com.cysator.client.DialogueLayout;
import com.cysator.client.WhisServicesScreen;
import com.cysator.net.UltraNetwork;
import com.cysator.net.VegetaActionC2SPacket;
import com.cysator.vegeta.RoyalProving;
import com.cysator.vegeta.VegetaResidents;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds service buttons for the Vegeta residents to the quest NPC dialogue screen.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class VegetaDialogueMixin extends ScaledScreen {

    /** Buttons from DMZ's own texture. */
    @Unique
    private static final int CYSATOR$VEGETA_W = 74;
    @Unique
    private static final int CYSATOR$VEGETA_H = 20;
    /**
     * The button sprites come from a texture in the dragonminez namespace, not this mod's.
     */
    @Unique
    private static final ResourceLocation CYSATOR$VEGETA_BUTTONS =
            ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/gui/buttons/characterbuttons.png");

    /**
     * npcId picks the resident, entityId goes into every request packet, and panelX and panelW
     * place the buttons.
     */
    @Shadow private String npcId;
    @Shadow private int entityId;
    @Shadow private int panelX;
    @Shadow private int panelW;

    /**
     * Exists so the class compiles as a ScaledScreen subclass; the hooks only use the inherited
     * members.
     */
    protected VegetaDialogueMixin(Component title) {
        super(title);
    }

    /** Lays the services out in a left column, or behind a single button when the column doesn't fit. */
    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void cysator$vegetaButtons(CallbackInfo ci) {
        // Any failure while attaching is caught and logged at debug level, so the dialogue keeps
        // its original buttons plus any added before the failure.
        try {
            VegetaResidents.Resident resident = VegetaResidents.byNpc(npcId);
            // No buttons are added when there is no resident for this npcId, or while f_96541_ or
            // its f_91074_ is null.
            if (resident == null || f_96541_ == null || f_96541_.f_91074_ == null) return;
            List<WhisServicesScreen.Service> services = cysator$vegetaServices(resident);
            // column[i] is read as x then y, so a non-null result must hold at least one row per
            // service.
            int[][] column = DialogueLayout.leftColumn(m_6702_(), panelX,
                    getUiHeight(), CYSATOR$VEGETA_W, services.size());
            if (column != null) {
                for (int i = 0; i < services.size(); i++) {
                    WhisServicesScreen.Service s = services.get(i);
                    AbstractWidget w = cysator$vegetaButton(column[i][0], column[i][1],
                            s.label(), s.active(), s.action());
                    // Only services with a lockedWhy text get a tooltip, whether their button is
                    // active or not.
                    if (s.lockedWhy() != null)
                        w.m_257544_(Tooltip.m_257550_(s.lockedWhy()));
                }
            } else {
                // self is captured for the lambda, which runs later when the single button is
                // pressed.
                QuestNPCDialogueScreen self = (QuestNPCDialogueScreen) (Object) this;
                Component name = resident.display();
                int[] slot = DialogueLayout.single(m_6702_(), panelX,
                        panelW, getUiHeight(), CYSATOR$VEGETA_W);
                // The single button is always active and shows the resident's display name through
                // the deity.more key; the two colour ints are passed to WhisServicesScreen as they
                // are.
                cysator$vegetaButton(slot[0], slot[1],
                        Component.m_237110_("gui.cysator.deity.more", name), true,
                        () -> Minecraft.m_91087_().m_91152_(new WhisServicesScreen(
                                self, services, name, 0xD9622E, 0xE6B34A)));
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[Vegeta] Dialogue buttons not attached: {}", t.toString());
        }
    }

    @Unique
    private void cysator$vegetaAsk(int option) {
        // Option numbers sent: 0 proving, 1 begin, 2 spar, 3 orbit, 4 tank and 5 moon, each with
        // the shadowed entityId.
        UltraNetwork.toServer(new VegetaActionC2SPacket(option, entityId));
        Minecraft.m_91087_().m_91152_(null);
    }

    /** The services offered by a resident, depending on its role, followed by sparring. */
    @Unique
    private List<WhisServicesScreen.Service> cysator$vegetaServices(VegetaResidents.Resident resident) {
        List<WhisServicesScreen.Service> list = new ArrayList<>();
        // Roles 0 to 3 add their own services; any other role falls to default and offers sparring
        // alone.
        switch (resident.role()) {
            case 0 -> list.add(new WhisServicesScreen.Service(
                    Component.m_237115_("gui.cysator.vegeta.proving"), true,
                    Component.m_237115_("gui.cysator.vegeta.proving.tip"),
                    () -> cysator$vegetaAsk(0)));
            case 1 -> {
                list.add(new WhisServicesScreen.Service(
                        Component.m_237115_("gui.cysator.vegeta.begin"), true,
                        Component.m_237115_("gui.cysator.vegeta.begin.tip"),
                        () -> cysator$vegetaAsk(1)));
                // The moon service is only available on a full moon night.
                boolean moon = f_96541_.f_91073_ != null && RoyalProving.fullMoonNight(f_96541_.f_91073_);
                // The moon button is built even when unavailable, inactive and with the locked
                // tooltip key, so the list length does not depend on the moon.
                list.add(new WhisServicesScreen.Service(
                        Component.m_237115_("gui.cysator.vegeta.moon"), moon,
                        Component.m_237115_(moon ? "gui.cysator.vegeta.moon.tip" : "gui.cysator.vegeta.moon.locked"),
                        () -> cysator$vegetaAsk(5)));
            }
            case 2 -> list.add(new WhisServicesScreen.Service(
                    Component.m_237115_("gui.cysator.vegeta.orbit"), true,
                    Component.m_237115_("gui.cysator.vegeta.orbit.tip"),
                    () -> cysator$vegetaAsk(3)));
            case 3 -> list.add(new WhisServicesScreen.Service(
                    Component.m_237115_("gui.cysator.vegeta.tank"), true,
                    Component.m_237115_("gui.cysator.vegeta.tank.tip"),
                    () -> cysator$vegetaAsk(4)));
            default -> { }
        }
        // Sparring is appended last for every role, so the list always holds at least one service.
        list.add(new WhisServicesScreen.Service(
                Component.m_237115_("gui.cysator.deity.spar"), true,
                Component.m_237110_("gui.cysator.vegeta.spar.tip", resident.display()),
                () -> cysator$vegetaAsk(2)));
        return list;
    }

    @Unique
    private AbstractWidget cysator$vegetaButton(int x, int y, Component label, boolean active,
                                                 Runnable action) {
        // The press handler ignores the button it receives and just runs the given action.
        TexturedTextButton b = new TexturedTextButton.Builder()
                .position(x, y).size(CYSATOR$VEGETA_W, CYSATOR$VEGETA_H)
                .texture(CYSATOR$VEGETA_BUTTONS)
                .textureCoords(0, 28, 0, 48)
                .textureSize(CYSATOR$VEGETA_W, CYSATOR$VEGETA_H)
                .message(label)
                .onPress(btn -> action.run())
                .build();
        // The active flag is written straight into f_93623_ after building, so an inactive
        // service's button is still added.
        b.f_93623_ = active;
        // The button goes through DialogueLayout.ours before m_142416_ adds it, and the cast
        // expects ours to hand back a TexturedTextButton.
        m_142416_((TexturedTextButton) DialogueLayout.ours(b));
        return b;
    }
}
