/*
 * Draws the staff on the client and picks between the new mesh and the plain item model.
 * inTheRound joins renderer readiness with the config switch, and both the item property and
 * portrait drawing test it. Portrait sizing is worked out from the mesh's orb-to-top reach, or
 * from RING_REACH when no shape exists. portraitUnit, portraitOrbY and portraitRing all share that
 * reach, so screens can line up the ring with the drawn staff. The custom renderer is built lazily
 * through EXTENSIONS.
 */
package com.cysator.client.staff;

import com.cysator.SparkingItems;
import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client side of the staff item: the switch between the new mesh and the
 * plain item model, its registration, and the portrait drawing used by the
 * staff screens.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffItemClient {

    /** Config switch for the new staff model. */
    public static final String OPTION = "staff.newModel";

    /** Item property the staff model tests to pick the new look. */
    public static final ResourceLocation IN_THE_ROUND =
            ResourceLocation.fromNamespaceAndPath("cysator", "staff_in_the_round");

    /** Distance from orb to tip, in model units, used when no mesh shape is available. */
    private static final float RING_REACH = 3.05F;

    private StaffItemClient() {}

    /** Whether the new staff mesh should be drawn. */
    public static boolean inTheRound() {
        // Both must hold, so turning the switch on before the renderer is ready still yields the
        // plain model.
        return StaffItemRenderer.ready() && UltraClientConfig.switchOn(OPTION);
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        /**
         * Registration is queued with enqueueWork rather than run directly on the setup event. The
         * property is read each time the model is chosen, so flipping the switch changes the look
         * without re-registering.
         */
        @SubscribeEvent
        public static void registerStaffLook(final FMLClientSetupEvent event) {
            // 1 when the new model is in use, 0 otherwise.
            event.enqueueWork(() -> ItemProperties.register(SparkingItems.ANGEL_STAFF.get(), IN_THE_ROUND,
                    (stack, level, entity, seed) -> inTheRound() ? 1.0F : 0.0F));
        }

        @SubscribeEvent
        public static void registerStaffMesh(final RegisterClientReloadListenersEvent event) {
            // Reloads of client resources call StaffItemRenderer.reload, which is what ready() and
            // held() draw on.
            event.registerReloadListener((ResourceManagerReloadListener) StaffItemRenderer::reload);
        }
    }

    /**
     * The staff the player holds, main hand first, else a fresh staff stack.
     */
    public static ItemStack staffOf(final Player player) {
        // A null player, or one holding no staff in either checked slot, gets a new stack on every
        // call, not a shared one.
        if (player != null) {
            if (StaffClient.isStaff(player.m_21205_())) return player.m_21205_();
            if (StaffClient.isStaff(player.m_21206_())) return player.m_21206_();
        }
        return new ItemStack(SparkingItems.ANGEL_STAFF.get());
    }

    /**
     * Pixels per model unit for a portrait of the given height and clear
     * width, at least 4.
     */
    private static float portraitUnit(final int height, final int clear) {
        final float reach = ringReach();
        // The smaller of the width fit and the height fit wins, then 4 is the floor. For example,
        // at height 100, clear 80 and reach 3.05: the width fit is 74 / 6.7 ≈ 11.04 and the height
        // fit is 42 / 6.1 ≈ 6.89, so the unit is 6.89.
        return Math.max(4F, Math.min((clear - 6F) / (2F * reach + 0.6F), height * 0.42F / (2F * reach)));
    }

    /**
     * Model units from the staff's orb to its top, falling back to
     * {@link #RING_REACH} when no mesh shape is available.
     */
    private static float ringReach() {
        final Minecraft mc = Minecraft.m_91087_();
        // Fallbacks keep the reach positive even when the client or renderer is missing, so
        // portrait sizing never divides by a zero reach from an absent shape.
        if (mc == null || mc.m_91291_() == null) return RING_REACH;
        final StaffItemRenderer.Shape shape = StaffItemRenderer.held();
        return shape == null ? RING_REACH : shape.top() - shape.orbY();
    }

    /** The pixel row the portrait's orb sits on. */
    public static float portraitOrbY(final int top, final int height, final int clear) {
        // Continuing the example in portraitUnit, the mesh path puts the orb at top + 3 + 3.55 ×
        // 6.89, about top + 27.5.
        final Minecraft mc = Minecraft.m_91087_();
        // The plain item model sits higher in the seat.
        if (mc != null && mc.m_91291_() != null && !inTheRound())
            return top + height * 0.30F;
        // Leave room above the orb for the reach of the staff.
        return top + 3F + (ringReach() + 0.5F) * portraitUnit(height, clear);
    }

    /** The staff's reach in pixels for a portrait of this size. */
    public static float portraitRing(final int height, final int clear) {
        // Uses the same unit as portraitOrbY, so a ring of this radius around the orb meets the
        // drawn tip.
        return ringReach() * portraitUnit(height, clear);
    }

    /**
     * Draw the staff for a portrait: the swaying mesh when the new model is
     * in use, otherwise the item stack scaled to fit.
     */
    public static void portrait(final GuiGraphics graphics, final int cx, final int top, final int height, final int clear,
                                 final Player player, final float seconds) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91291_() == null) return;

        final ItemStack stack = staffOf(player);
        final StaffItemRenderer.Shape shape = StaffItemRenderer.held();
        final PoseStack pose = graphics.m_280168_();
        // The mesh is drawn only when both the switch and a loaded shape agree; otherwise the flat
        // item path below runs.
        if (inTheRound() && shape != null) {
            final float unit = portraitUnit(height, clear);
            final float orbY = portraitOrbY(top, height, clear);
            // Flush pending GUI draws before the mesh.
            graphics.m_280262_();
            pose.m_85836_();
            // After this translate and scale, the later translate by -orbY moves the model's orb
            // onto the pixel row from portraitOrbY at cx.
            pose.m_252880_(cx, orbY, 200F);
            // Flip Y for model space, then sway slowly about the vertical axis.
            pose.m_85841_(unit, -unit, unit);
            // The sway angle is 20 times the function's value at half the elapsed seconds, so it
            // cycles with time rather than frame count.
            pose.m_252781_(Axis.f_252436_.m_252977_(20F * Mth.m_14031_(seconds * 0.5F)));
            pose.m_252880_(0F, -shape.orbY(), 0F);
            Lighting.m_84931_();
            StaffItemRenderer.draw(pose, graphics.m_280091_(), 15728880,
                    OverlayTexture.f_118083_, shape, StaffLook.light(stack),
                    seconds, 0.12F, 0F, 0F);
            // Flushes again so the mesh is finished before the pose is popped and the fade is
            // drawn.
            graphics.m_280262_();
            pose.m_85849_();
            // Fade the bottom of the staff out, drawn in front of the mesh.
            final float fade = Math.min(26F, height * 0.20F);
            pose.m_85836_();
            // Depth is pushed past the mesh's scaled extent of top minus orb plus 2 units, so the
            // gradient covers the staff's lower end rather than sitting behind it. The strip is
            // 4.4 units wide, centred on cx.
            pose.m_252880_(0F, 0F, 200F + (shape.top() - shape.orbY() + 2F) * unit);
            UltraUi.vertical(graphics, cx - 2.2F * unit, top + height - fade, 4.4F * unit, fade,
                    0x000A0E18, 0xF60A0E18);
            pose.m_85849_();
            return;
        }

        // No usable mesh: draw the item stack, scaled to the seat.
        final float scale = Math.min(Math.min(height, clear), 96) / 16F;
        pose.m_85836_();
        pose.m_252880_(cx - 8F * scale, top + (height - 16F * scale) / 2F, 0F);
        pose.m_85841_(scale, scale, 1F);
        graphics.m_280480_(stack, 0, 0);
        pose.m_85849_();
    }

    /** Client extensions giving the staff its custom renderer, created lazily. */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {

        // Built on the first getCustomRenderer call and reused for every later call.
        private StaffItemRenderer renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) renderer = new StaffItemRenderer();
            return renderer;
        }
    };
}
