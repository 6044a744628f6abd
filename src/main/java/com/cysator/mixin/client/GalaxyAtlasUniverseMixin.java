/*
 * Adds a row of universe controls to the Galaxy Atlas screen and draws their decorations and a
 * status line every frame. At the tail of init it places twelve universe buttons and one jump
 * button at offsets from the screen's shadowed left and top, and asks AtlasUniverseClient.opened
 * once per screen instance. At the tail of render, if init has produced the jump button, it
 * refreshes that button's state and label from AtlasUniverseClient. It then draws, under a pose
 * scaled by the shadowed scale, the label, outlines for the current and selected universe, ball
 * markers, domain colour strips and a status line shrunk to fit 474 units. AtlasUniverseClient,
 * SuperBallScanHud, Domains and DomainClient supply all the data; this class keeps only the jump
 * button and the asked flag.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.cysator.CysaTor;
import com.cysator.client.AtlasUniverseClient;
import com.cysator.client.SuperBallScanHud;
import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The universe row along the top of the Galaxy Atlas: one button per universe, a jump button
 * and a status line for the selected universe.
 */
@Mixin(value = GalaxyMapScreen.class, remap = false)
public abstract class GalaxyAtlasUniverseMixin extends Screen {
    @Shadow(remap = false)
    private float scale;
    @Shadow(remap = false)
    private int left;
    @Shadow(remap = false)
    private int top;

    @Unique
    private static final int CYSATOR$CYAN = 0xFF70E9DD;
    @Unique
    private static final int CYSATOR$GOLD = 0xFFFFC786;
    @Unique
    private static final int CYSATOR$MUTED = 0xFF8A9CAD;
    @Unique
    private static final int CYSATOR$REFUSED = 0xFFFFAA8F;

    /** Panel x of the universe label and the status line. */
    @Unique
    private static final int CYSATOR$LABEL_X = 262;
    /** Panel x where the universe buttons begin. */
    @Unique
    private static final int CYSATOR$ROW_X = 318;

    @Unique
    private Button cysator$jump;
    @Unique
    private boolean cysator$asked;

    protected GalaxyAtlasUniverseMixin(Component title) {
        super(title);
    }

    /** Buttons 1..9, then wider ones for 10..12. */
    @Unique
    private static int cysator$buttonX(int id) {
        // Nine buttons 21 wide on a 23 stride, then three 27 wide on a 29 stride; id 1 sits at
        // 318, id 9 at 502 ending at 523, id 10 at 525 and id 12 at 583 ending at 610, before the
        // jump button at 618.
        return CYSATOR$ROW_X + (id <= 9 ? (id - 1) * 23 : 207 + (id - 10) * 29);
    }

    @Unique
    private static int cysator$buttonWidth(int id) {
        return id <= 9 ? 21 : 27;
    }

    @Inject(method = {"init", "m_7856_"}, at = @At("TAIL"), remap = false, require = 0)
    private void cysator$addUniverseRow(CallbackInfo info) {
        try {
            for (int id = 1; id <= 12; id++) {
                // A fresh local per pass, because the lambda cannot capture the changing loop
                // variable.
                int universe = id;
                m_142416_(com.butterjaffa.noeabosses.client.NoeaUi.button(
                        left + cysator$buttonX(id), top + 12, cysator$buttonWidth(id), 17,
                        String.valueOf(id), CYSATOR$CYAN,
                        () -> AtlasUniverseClient.select(universe)));
            }
            cysator$jump = m_142416_(com.butterjaffa.noeabosses.client.NoeaUi.button(
                    left + 618, top + 12, 120, 17, "", CYSATOR$GOLD,
                    AtlasUniverseClient::jump));
            // The jump button starts with this flag false; render overwrites it from canJump every
            // frame.
            cysator$jump.f_93623_ = false;
            // The flag lives on the screen instance, so when init runs again, as on a resize,
            // opened is still called only once for that screen.
            if (!cysator$asked) {
                cysator$asked = true;
                AtlasUniverseClient.opened();
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.warn("[Atlas] The universe row could not be added to Noea's Galaxy Atlas: {}",
                    t.toString());
        }
    }

    @Inject(method = {"render", "m_88315_"}, at = @At("TAIL"), remap = false, require = 0)
    private void cysator$drawUniverseRow(GuiGraphics g, int mouseX, int mouseY, float partial,
                                          CallbackInfo info) {
        // Until init has succeeded the jump button is null, so nothing of the row is drawn.
        if (cysator$jump == null) return;
        int here = AtlasUniverseClient.here();
        int selected = AtlasUniverseClient.selected();
        cysator$jump.f_93623_ = AtlasUniverseClient.canJump();
        // A selection of 0 uses the no-selection label; any other universe number is passed into
        // the jump label.
        cysator$jump.m_93666_(selected == 0
                ? Component.m_237115_("gui.cysator.atlas.jump_none")
                : Component.m_237110_("gui.cysator.atlas.jump", selected));

        // Everything below is drawn in panel units scaled by scale; the matching pop is the last
        // statement of the method.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1f);
        int x = this.left, y = this.top;
        g.m_280614_(this.f_96547_,
                Component.m_237115_("gui.cysator.atlas.universe"),
                x + CYSATOR$LABEL_X, y + 17, CYSATOR$MUTED, false);
        for (int id = 1; id <= 12; id++) {
            int bx = x + cysator$buttonX(id);
            int bw = cysator$buttonWidth(id);
            int by = y + 12;
            if (AtlasUniverseClient.known() && id == here) {
                // The outline sits one unit outside the 17-high button on every side, hence bw + 2
                // wide and 19 high.
                g.m_280637_(bx - 1, by - 1, bw + 2, 19, CYSATOR$CYAN);   // standing here
            }
            // Drawn after the cyan outline, so when the current universe is also the selected one
            // the gold outline covers it.
            if (id == selected) g.m_280637_(bx - 1, by - 1, bw + 2, 19, CYSATOR$GOLD);
            // Marker under the button when a ball is in this universe.
            if (SuperBallScanHud.ballIn(id) != 0) {
                // A 5-wide, 2-high mark centred on the button just below its bottom edge; for a
                // 21-wide button it spans bx + 8 to bx + 13.
                g.m_280509_(bx + bw / 2 - 2, by + 18, bx + bw / 2 + 3, by + 20, CYSATOR$GOLD);
            }
            // The domain's colours as a strip above the button.
            com.cysator.divine.Domains.Domain domain = com.cysator.divine.Domains.of(id);
            if (domain != null) {
                // ORing in 0xFF000000 makes the primary row opaque; the secondary row below it
                // gets 0x80 alpha.
                g.m_280509_(bx + 3, by - 4, bx + bw - 3, by - 3, 0xFF000000 | domain.primary());
                g.m_280509_(bx + 3, by - 3, bx + bw - 3, by - 2, 0x80000000 | domain.secondary());
                // A small mark over the strip once the domain is charted.
                if (com.cysator.client.divine.DomainClient.charted(id)) {
                    int mx = bx + bw / 2;
                    // A 3×3 square tinted by UltraUi.mix of the primary colour with white at 0.6,
                    // crossed by a one-wide white line one unit taller at each end.
                    g.m_280509_(mx - 1, by - 8, mx + 2, by - 5,
                            0xFF000000 | UltraUi.mix(domain.primary(), 0xFFFFFF, 0.6f));
                    g.m_280509_(mx, by - 9, mx + 1, by - 4, 0xFFFFFFFF);
                }
            }
        }
        Component refusal = AtlasUniverseClient.refusal();
        int line = CYSATOR$MUTED;
        Component status;
        // The cases are checked in order, so a refusal is shown only when a known, non-zero
        // universe other than the current one is selected.
        if (!AtlasUniverseClient.known()) status = Component.m_237119_();
        else if (selected == 0) status = Component.m_237110_("gui.cysator.atlas.domain.here",
                com.cysator.divine.Domains.title(here));
        else if (selected == here) status = Component.m_237110_("gui.cysator.atlas.domain.already",
                com.cysator.divine.Domains.title(here));
        else if (refusal != null) { status = refusal; line = CYSATOR$REFUSED; }
        else {
            int charted = AtlasUniverseClient.charted(selected);
            int star = SuperBallScanHud.ballIn(selected);
            Component whose = com.cysator.divine.Domains.title(selected);
            // A negative charted value picks the uncharted message; otherwise the count is passed
            // into the charted message.
            status = charted < 0
                    ? Component.m_237110_("gui.cysator.atlas.domain.uncharted", whose)
                    : Component.m_237110_("gui.cysator.atlas.domain.charted", whose, charted);
            if (com.cysator.divine.Domains.ours(selected)) {
                // Both additions are appended to a mutable copy of the status built so far, and a
                // ball found there also turns the line gold.
                status = status.m_6881_().m_7220_(Component.m_237110_(
                        com.cysator.client.divine.DomainClient.charted(selected)
                                ? "gui.cysator.atlas.domain.sanctuary"
                                : "gui.cysator.atlas.domain.sanctuary_unknown",
                        com.cysator.divine.Domains.of(selected).worldName()));
            }
            if (star != 0) {
                status = status.m_6881_().m_7220_(Component.m_237110_("gui.cysator.atlas.ball", star));
                line = CYSATOR$GOLD;
            }
        }
        int statusWidth = this.f_96547_.m_92852_(status);
        // Text up to 474 wide is drawn at full size; wider text is scaled to 474 / width but never
        // below 0.5, so 600 gives about 0.79 and 1200 gives 0.5.
        float fitted = statusWidth <= 474 ? 1f : Math.max(0.5f, 474f / statusWidth);
        g.m_280168_().m_85836_();
        // Lowering by (1 − fitted) × 4 keeps shrunken text roughly centred on the full-size line;
        // at 0.5 it moves down 2 units.
        g.m_280168_().m_252880_(x + CYSATOR$LABEL_X, y + 34 + (1f - fitted) * 4, 0f);
        g.m_280168_().m_85841_(fitted, fitted, 1f);
        g.m_280614_(this.f_96547_, status, 0, 0, line, false);
        // Two pops: the first undoes the status shift and scale, the second the scale pushed
        // before the row.
        g.m_280168_().m_85849_();
        g.m_280168_().m_85849_();
    }
}
