/*
 * Adds deity service buttons to the quest dialogue screen after its initButtons finishes, but only
 * when npcId maps to a Domains domain. The injector builds a list of Service entries: god services
 * when Domains.isGod holds for the NPC, angel services otherwise. It then asks DialogueLayout for
 * one left-column position per service. If a column fits, each service becomes its own button; if
 * not, one button opens WhisServicesScreen with the whole list and this screen as its parent. Each
 * action either sends a V095Network request, opens the Angel Path screen, or calls cysator$ask,
 * which sends a mode number to the server and closes the dialogue.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.V095Network;
import com.butterjaffa.noeabosses.client.V095ClientDestroyerState;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.Lessons;
import com.cysator.client.AngelPathScreen;
import com.cysator.client.DialogueLayout;
import com.cysator.client.WhisServicesScreen;
import com.cysator.client.divine.DomainClient;
import com.cysator.divine.Demands;
import com.cysator.divine.Domains;
import com.cysator.net.DomainActionC2SPacket;
import com.cysator.net.UltraNetwork;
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
 * The left-hand buttons of a divine encounter, as rectangular text buttons. When the left column has no
 * room, a single button opens the full list of services instead.
 */
@Mixin(value = QuestNPCDialogueScreen.class, remap = false, priority = 1500)
public abstract class DeityDialogueMixin extends ScaledScreen {

    // A rectangular text button, reusing DragonMinEZ's own button atlas.
    @Unique private static final int CYSATOR$BUTTON_W = 74;
    /**
     * Width and height also serve as textureSize in cysator$deityButton, so the sampled region
     * always matches the 74 by 20 button.
     */
    @Unique private static final int CYSATOR$BUTTON_H = 20;
    /**
     * Atlas sampled at the coordinates given in cysator$deityButton.
     */
    @Unique private static final ResourceLocation CYSATOR$BUTTONS = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");

    protected DeityDialogueMixin(net.minecraft.network.chat.Component title) { super(title); }

    /**
     * npcId selects the domain and decides god versus angel, entityId is sent with every server
     * request, and panelX and panelW place the buttons.
     */
    @Shadow private String npcId;
    @Shadow private int entityId;
    @Shadow private int panelX;
    @Shadow private int panelW;

    /**
     * With require = 0, a missing initButtons leaves the dialogue unchanged instead of failing to
     * load.
     */
    @Inject(method = "initButtons", at = @At("TAIL"), require = 0)
    private void cysator$deityButtons(CallbackInfo ci) {
        try {
            Domains.Domain d = Domains.byNpc(npcId);
            // Returns with no buttons added when the NPC has no domain or when f_96541_ or its
            // f_91074_ is null.
            if (d == null || this.f_96541_ == null || this.f_96541_.f_91074_ == null) return;
            boolean god = Domains.isGod(npcId);

            List<WhisServicesScreen.Service> services = god ? cysator$godServices(d) : cysator$angelServices(d);

            // A null column means the services do not fit; otherwise column[i] holds the x and y
            // of service i.
            int[][] column = DialogueLayout.leftColumn(m_6702_(), panelX, getUiHeight(), CYSATOR$BUTTON_W, services.size());
            if (column != null) {
                for (int i = 0; i < services.size(); i++) {
                    WhisServicesScreen.Service sv = services.get(i);
                    AbstractWidget button = cysator$deityButton(column[i][0], column[i][1], sv.label(), sv.active(), sv.action());
                    // Only locked services with a reason get a tooltip; active entries carry a
                    // null reason.
                    if (!sv.active() && sv.lockedWhy() != null) button.m_257544_(Tooltip.m_257550_(sv.lockedWhy()));
                }
            } else {
                // The cast through Object is needed because this class is not the screen type to
                // the compiler; self is captured so the services screen can return to this
                // dialogue.
                QuestNPCDialogueScreen self = (QuestNPCDialogueScreen) (Object) this;
                net.minecraft.network.chat.Component name = (god ? d.god() : d.angel()).display();
                // Unlike leftColumn, single also takes panelW and returns the x and y of one
                // button.
                int[] at = DialogueLayout.single(m_6702_(), panelX, panelW, getUiHeight(), CYSATOR$BUTTON_W);
                cysator$deityButton(at[0], at[1], Component.m_237110_("gui.cysator.deity.more", name), true,
                    () -> Minecraft.m_91087_().m_91152_(new WhisServicesScreen(self, services, name, d.primary(), d.secondary())));
            }
        } catch (Throwable t) {
            // Any failure is logged at debug level and swallowed, so the dialogue still opens;
            // buttons added before the failure stay.
            CysaTor.LOGGER.debug("[Sanctuary] Dialogue buttons not attached: {}", t.toString());
        }
    }

    /** Asks the server for a domain action and closes the dialogue. */
    @Unique private void cysator$ask(int mode) {
        // The modes used in this class are 0 travel, 1 zenos, 2 orbit, 3 spar, 4 demand and 5
        // lesson; the third argument is always 0.
        UltraNetwork.toServer(new DomainActionC2SPacket(mode, entityId, 0));
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * The order is Destroyer path, then pledge or demand, then spar. For example, a rank 1 player
     * holding office in universe 7 who meets universe 11's god, with destroyerPathScreen off, gets
     * path, pledge and spar.
     */
    @Unique private List<WhisServicesScreen.Service> cysator$godServices(Domains.Domain d) {
        List<WhisServicesScreen.Service> list = new ArrayList<>();
        // Copied into a local so every lambda sends the entityId read when the list was built.
        int id = entityId;
        // The Path of the Destroyer is always offered first.
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.destroyer_path"), true, null, () -> V095Network.requestDestroyer(DestroyerAction.OPEN, id, V095ClientDestroyerState.nextSequence())));
        // A rank 1 holding office in another universe may pledge candidacy here.
        if (!UltraClientConfig.destroyerPathScreen() && DomainClient.rank() == 1 && DomainClient.office() != d.universe()) {
            // Pledge and demand exclude each other because office either equals the universe or
            // does not; destroyerPathScreen hides both.
            list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.pledge"), true, null, () -> V095Network.requestDestroyer(DestroyerAction.BEGIN_CANDIDACY, id, V095ClientDestroyerState.nextSequence())));
        }
        // A rank 1 holding office in this universe may make its demand.
        Demands.Demand demand = Demands.entry(d.universe());
        // Demand also needs a Demands entry for this universe; its label comes from that entry.
        if (!UltraClientConfig.destroyerPathScreen() && demand != null && DomainClient.rank() == 1 && DomainClient.office() == d.universe()) {
            list.add(new WhisServicesScreen.Service(demand.action(), true, null, () -> cysator$ask(4)));
        }
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.spar"), true, null, () -> cysator$ask(3)));
        return list;
    }

    /**
     * Order is Angel Path, optional lesson, train, travel, zenos, orbit, spar.
     */
    @Unique private List<WhisServicesScreen.Service> cysator$angelServices(Domains.Domain d) {
        List<WhisServicesScreen.Service> list = new ArrayList<>();
        int id = entityId;
        // The Angel Path is always offered.
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.angel_path.button"), true, null,
            () -> AngelPathScreen.request(AngelPath.Action.OPEN)));
        // A universe's lesson needs a teacher and stays locked once learned.
        if (DomainClient.lessonsGiven() && Lessons.entry(d.universe()) != null) {
            // If learned, the lesson is inactive with a tooltip naming the angel. If not learned
            // but teacher is 0, it is inactive with lesson_locked.
            boolean learned = DomainClient.lessonLearned(d.universe());
            list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.lesson"),
                DomainClient.teacher() != 0 && !learned,
                learned ? Component.m_237110_("gui.cysator.deity.lesson_learned", d.angel().display())
                       : Component.m_237115_("gui.cysator.deity.lesson_locked"),
                () -> cysator$ask(5)));
        }
        // Training is open to rank 1 or 2 holding office in this universe.
        boolean candidate = DomainClient.office() == d.universe() && (DomainClient.rank() == 1 || DomainClient.rank() == 2);
        // Training is always listed; outside candidacy it is inactive with a tooltip naming the
        // god.
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.train"), candidate,
            Component.m_237110_("gui.cysator.deity.train_locked", d.god().display()),
            () -> {
                // The dialogue is closed before the training request is sent.
                Minecraft.m_91087_().m_91152_(null);
                V095Network.requestDestroyer(DestroyerAction.TRAIN_WITH_WHIS, id, V095ClientDestroyerState.nextSequence());
            }));
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.travel"), true, null, () -> cysator$ask(0)));
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.zenos"), true, null, () -> cysator$ask(1)));
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.orbit"), true, null, () -> cysator$ask(2)));
        list.add(new WhisServicesScreen.Service(Component.m_237115_("gui.cysator.deity.spar"), true, null, () -> cysator$ask(3)));
        return list;
    }

    @Unique private AbstractWidget cysator$deityButton(int x, int y, Component label, boolean active, Runnable action) {
        TexturedTextButton btn = new TexturedTextButton.Builder()
            .position(x, y).size(CYSATOR$BUTTON_W, CYSATOR$BUTTON_H)
            .texture(CYSATOR$BUTTONS).textureCoords(0, 28, 0, 48).textureSize(CYSATOR$BUTTON_W, CYSATOR$BUTTON_H)
            .message(label).onPress(b -> action.run()).build();
        // The active flag is written to f_93623_ after build; inactive buttons are the locked
        // services.
        btn.f_93623_ = active;
        // The button passes through DialogueLayout.ours before it is added, and btn itself is
        // returned so the caller can attach a tooltip.
        m_142416_(DialogueLayout.ours(btn));
        return btn;
    }
}
