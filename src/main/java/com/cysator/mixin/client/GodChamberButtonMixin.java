/*
 * Adds Whis's service buttons to the quest dialogue after initButtons has built its own buttons.
 * It acts only when the dialogue's npcId is "whis" and the client player is a LocalPlayer, and
 * first removes any widget whose label reads "Destroyer Path". The service list depends on the
 * player's dimension: inside GodChamberRealm.DIMENSION it offers opening the waves, leaving and
 * the Angel Path; elsewhere it offers optional travel, the God Chamber, Angel Potara and the Angel
 * Path. If DialogueLayout.leftColumn finds room for every service, each gets its own button;
 * otherwise a single button opens WhisServicesScreen with the whole list. Every button is built by
 * the same helper and registered through DialogueLayout.ours.
 */
package com.cysator.mixin.client;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.AngelPathScreen;
import com.cysator.client.DialogueLayout;
import com.cysator.client.GodChamberScreen;
import com.cysator.client.WhisServicesScreen;
import com.cysator.divine.GodChamberRealm;
import com.cysator.net.GodChamberRequestC2SPacket;
import com.dragonminez.client.gui.buttons.TexturedTextButton;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.quest.QuestNPCDialogueScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds Whis's services (God Chamber, travel, Angel Potara, Angel Path) to his quest dialogue.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class GodChamberButtonMixin extends ScaledScreen {
    /**
     * Used as the button size, the texture region size and the column width passed to
     * DialogueLayout.
     */
    private static final int BUTTON_W = 74;
    private static final int BUTTON_H = 20;

    private static final net.minecraft.resources.ResourceLocation BUTTONS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");

    /**
     * Compared case-insensitively with "whis"; the same id is passed to TravelDestinations.
     */
    @Shadow private String npcId;
    @Shadow private int panelX;
    @Shadow private int panelW;

    protected GodChamberButtonMixin(Component label) {
        super(label);
    }

    @Inject(method = "initButtons", at = @At("TAIL"), remap = false, require = 0)
    private void cysator$whisButtons(CallbackInfo info) {
        try {
            // Returns early for other NPCs and while the screen has no client reference, leaving
            // the dialogue unchanged.
            if (!"whis".equalsIgnoreCase(npcId) || this.f_96541_ == null) return;
            Player player = this.f_96541_.f_91074_;
            if (!(player instanceof net.minecraft.client.player.LocalPlayer)) return;

            // Remove the inherited "Destroyer Path" button.
            for (net.minecraft.client.gui.components.events.GuiEventListener widget : java.util.List.copyOf(this.m_6702_())) {
                if (widget instanceof net.minecraft.client.gui.components.AbstractWidget button
                        && "Destroyer Path".equals(button.m_6035_().getString())) {
                    this.m_169411_(button);
                }
            }

            java.util.List<WhisServicesScreen.Service> services = cysator$services(player);
            // An empty list leaves the dialogue with only its own buttons.
            if (services.isEmpty()) return;
            // One button per service in the left column when there is room for all of them.
            int[][] leftPositions = DialogueLayout.leftColumn(
                    this.m_6702_(), this.panelX, this.getUiHeight(), BUTTON_W, services.size());
            // A null result means the column has no room for all of them; each entry otherwise
            // holds an x and a y.
            if (leftPositions != null) {
                for (int i = 0; i < services.size(); i++) {
                    WhisServicesScreen.Service service = services.get(i);
                    net.minecraft.client.gui.components.AbstractWidget button = cysator$button(leftPositions[i][0], leftPositions[i][1], service.label(), service.active(), service.action());
                    // Only an inactive service that carries a reason gets a tooltip; Angel Potara
                    // is the only service built with one.
                    if (!service.active() && service.lockedWhy() != null) {
                        button.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(service.lockedWhy()));
                    }
                }
                // Returning here keeps the single fallback button from being added as well.
                return;
            }

            // Otherwise a single button that opens the services screen.
            QuestNPCDialogueScreen self = (QuestNPCDialogueScreen) (Object) this;
            int[] pos = DialogueLayout.single(this.m_6702_(), this.panelX, this.panelW, this.getUiHeight(), BUTTON_W);
            cysator$button(pos[0], pos[1], Component.m_237115_("gui.cysator.whis_services.button"), true, () -> {
                        net.minecraft.client.Minecraft.m_91087_().m_91152_(new WhisServicesScreen(self, services));
            });
        } catch (Throwable t) {
            com.cysator.CysaTor.LOGGER.debug("[Whis] Buttons not attached: {}", t.toString());
        }
    }

    private java.util.List<WhisServicesScreen.Service> cysator$services(Player player) {
        java.util.List<WhisServicesScreen.Service> services = new java.util.ArrayList<>();
        Component pathLabel = Component.m_237115_("gui.cysator.angel_path.button");
        Runnable openPath = () -> {
            AngelPathScreen.request(AngelPath.Action.OPEN);
        };
        // The dimension decides between the short in-chamber list and the full list below.
        if (player.m_9236_().m_46472_() == GodChamberRealm.DIMENSION) {
            services.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.god_chamber.waves.open"), true, null, GodChamberScreen::request));
            services.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.god_chamber.waves.leave"), true, null, () -> {
                // Sends a chamber action packet with fixed arguments and then closes the screen by
                // setting it to null.
                com.cysator.net.UltraNetwork.toServer(
                        new com.cysator.net.GodChamberActionC2SPacket(1, false, 1, 1, 0, 100));
                net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            }));
            services.add(new WhisServicesScreen.Service(pathLabel, true, null, openPath));
            return services;
        }

        java.util.List<com.cysator.quest.TravelDestinations.Target> destinations =
                com.cysator.quest.TravelDestinations.targetsFor(npcId, player);
        if (!destinations.isEmpty()) {
            // A single destination is labelled with its own text and travels straight away; two or
            // more show "Travel" and open TravelScreen with the list.
            services.add(new WhisServicesScreen.Service(
                    Component.m_237113_(destinations.size() == 1 ? destinations.get(0).label() : "Travel"),
                    true, null, () -> {
                        if (destinations.size() == 1) {
                            com.cysator.divine.SparkingNetwork.travel(destinations.get(0).key());
                            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                            return;
                        }
                        net.minecraft.client.Minecraft.m_91087_().m_91152_(
                                new com.cysator.client.TravelScreen(destinations));
                    }));
        }
        // God ki only changes the label; both labels send the same chamber request and close the
        // screen.
        boolean hasGodKi = com.cysator.divine.GodChamber.hasGodKi(player);
        services.add(new WhisServicesScreen.Service(
                Component.m_237115_(hasGodKi ? "gui.cysator.god_chamber.train"
                        : "gui.cysator.god_chamber.button"),
                true, null, () -> {
                    com.cysator.net.UltraNetwork.toServer(new GodChamberRequestC2SPacket());
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                }));
        boolean unlocked = com.cysator.divine.AngelPotaraShop.unlocked(player);
        // Active only when the shop is unlocked; the locked message goes along as the reason shown
        // for the inactive button.
        services.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.angel_potara.button"),
                unlocked, Component.m_237115_("message.cysator.angel_potara.locked"), () -> {
                    com.cysator.net.UltraNetwork.toServer(new com.cysator.net.AngelPotaraBuyC2SPacket());
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                }));
        // The Angel Path comes last in both lists and shares the same action.
        services.add(new WhisServicesScreen.Service(pathLabel, true, null, openPath));
        return services;
    }

    private net.minecraft.client.gui.components.AbstractWidget cysator$button(
            int x, int y, Component label, boolean active, Runnable action) {
        TexturedTextButton button = new TexturedTextButton.Builder()
                .position(x, y).size(BUTTON_W, BUTTON_H).texture(BUTTONS)
                .textureCoords(0, 28, 0, 48).textureSize(BUTTON_W, BUTTON_H)
                .message(label).onPress(btn -> action.run()).build();
        // Inactive services produce a button whose flag is false but is still added to the screen.
        button.f_93623_ = active;
        // The button passes through DialogueLayout.ours before it is added; the method returns the
        // built button, which the caller uses to set the tooltip.
        this.m_142416_((TexturedTextButton) DialogueLayout.ours(button));
        return button;
    }
}
